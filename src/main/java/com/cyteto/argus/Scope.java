package com.cyteto.argus;

import java.util.List;

/**
 * A set of resources with the grants that apply to them.
 */
public interface Scope {

    public String getId();


    public String getDescription();


    /**
     * Label of a classification scope, or {@code null} for an ordinary scope.
     */
    public String getClassification();


    public boolean isClassification();


    /**
     * The live, mutable list of grants.
     */
    public List<Grant> getGrants();


    public boolean isMember( Resource resource, DomainContext domain );


    public boolean isMember( Resource resource, DomainContext domain, ExplanationContext explanation );

}
