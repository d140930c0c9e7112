package com.cyteto.argus;

import java.util.List;

/**
 * Registry of scopes and circles that resolves access levels.
 */
public interface ArgusManager {


    /**
     * Type, kind, name and path matchers are each exposed as a get/set property pair.
     */
    public TypeMatcher getTypeMatcher();


    public void setTypeMatcher( TypeMatcher typeMatcher );


    public KindMatcher getKindMatcher();


    public void setKindMatcher( KindMatcher kindMatcher );


    public NameMatcher getNameMatcher();


    public void setNameMatcher( NameMatcher nameMatcher );


    /**
     * See PathMatcher: it maps a resource to its path string.
     */
    public PathMatcher getPathMatcher();


    public void setPathMatcher( PathMatcher pathMatcher );


    /**
     * What kind should be assigned to a resource if it has no explicit kind?
     */
    public String getDefaultKind();


    public void setDefaultKind( String defaultKind );


    /**
     * Determine the access level granted to the principal.
     *
     * @param principal         the principal to check
     * @param resource          the target resource
     * @param context           domain knowledge used by circle-local traversal
     * @param extraExplanations context for collecting explanations
     * @param classicFloor      the classic level
     * @return the resolved access level
     */
    public AccessLevel getAccessLevel( Principal principal,
            Resource resource,
            DomainContext context,
            ExplanationContext extraExplanations,
            AccessLevel classicFloor );


    /**
     * Scopes and circles are registered and looked up by string id.
     */
    public void addScope( Scope scope );


    public Scope getScope( String id );


    /**
     * Returns all registered scopes.
     */
    public List<Scope> getAllScopes();


    /**
     * Removes the scope registered under this id.
     */
    public void removeScope( String id );


    public void addCircle( Circle circle );


    public Circle getCircle( String id );


    /**
     * Returns all registered circles.
     */
    public List<Circle> getAllCircles();


    /**
     * Removes the circle registered under this id.
     */
    public void removeCircle( String id );

}
