package com.cyteto.argus;

/**
 * Collects how an access level was decided. Callers pass {@code null} when no explanation is
 * wanted.
 */
public interface ExplanationContext {

    /** The final level, after the inherited floor and the classification caps. */
    public void result( AccessLevel level );


    public void scopeTested( Scope scope, Resource resource, boolean member );


    public void grantTested( Grant grant, Principal principal, Resource resource, boolean hit );


    /** A rule step of a scope membership test; {@code result} is null when not yet known. */
    public void scopeMembershipStep( int depth, String label, String detail, Boolean result );


    /** A rule step of a circle membership test; {@code result} is null when not yet known. */
    public void circleStep( int depth, String label, String detail, Boolean result );

}
