/*
 * Holds one expected outcome of the test rig: the principal id, the resource given by type and id,
 * and the access level expected there. All fields are final and set once in the constructor, and
 * nothing is validated.
 */
package com.cyteto.argus.testrig;

import com.cyteto.argus.AccessLevel;

/**
 * An expected access level of a principal on a rig resource.
 */
public class Assertion {

    private final String label;
    private final String principalId;
    private final String resourceType;
    private final String resourceId;
    private final AccessLevel expectedAccess;


    public Assertion( String label, String principalId, String resourceType, String resourceId,
            AccessLevel expectedAccess ) {
        // A null label is built from the principal, type and id; for example u1, doc and 7 give
        // "u1 on doc:7". An empty label is kept as given.
        this.label = label != null ? label : principalId + " on " + resourceType + ":" + resourceId;
        this.principalId = principalId;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
        this.expectedAccess = expectedAccess;
    }


    public String getLabel() {
        return label;
    }


    public String getPrincipalId() {
        return principalId;
    }


    public String getResourceType() {
        return resourceType;
    }


    public String getResourceId() {
        return resourceId;
    }


    public AccessLevel getExpectedAccess() {
        return expectedAccess;
    }

}
