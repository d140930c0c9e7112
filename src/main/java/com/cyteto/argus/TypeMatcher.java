package com.cyteto.argus;

/**
 * Tells whether a resource is of a named domain type.
 */
public interface TypeMatcher {

    public boolean matches( String typeName, Resource resource );

}
