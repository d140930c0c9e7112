package com.cyteto.argus;

/**
 * A group of principals, decided relative to the resource being accessed.
 */
public interface Circle {

    public String getId();


    public String getDescription();


    /**
     * @param principal   the principal asking
     * @param resource    the node being decided
     * @param domain      domain knowledge for links and fields
     * @param explanation collects steps; may be {@code null}
     * @param depth       nesting depth of the evaluation
     * @return true if the principal belongs to this circle at {@code resource}
     */
    public boolean isMember( Principal principal, Resource resource, DomainContext domain,
            ExplanationContext explanation, int depth );

}
