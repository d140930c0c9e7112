package com.cyteto.argus.base;

/**
 * Comparison of a field value with an expected string; both sides may be null.
 */
public enum FieldOperator {

    EQUALS, NOT_EQUALS, CONTAINS, STARTS_WITH, ENDS_WITH;


    /**
     * @param actual   field value, compared by its {@code toString()}; may be null
     * @param expected literal or other field's value; may be null
     */
    public boolean evaluate( Object actual, String expected ) {
        String a = actual != null ? actual.toString() : null;
        switch ( this ) {
            case EQUALS:
                return a == null ? expected == null : a.equals( expected );
            case NOT_EQUALS:
                return !EQUALS.evaluate( actual, expected );
            default:
                if ( a == null || expected == null ) return false;
                if ( this == CONTAINS ) return a.contains( expected );
                if ( this == STARTS_WITH ) return a.startsWith( expected );
                return a.endsWith( expected );
        }
    }

}
