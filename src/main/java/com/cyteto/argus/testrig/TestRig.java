package com.cyteto.argus.testrig;

import com.cyteto.argus.AccessLevel;

import java.util.List;
import java.util.Map;

/**
 * A test rig: sample principals, resources and classifications, and the assertions to run
 * against access rules. Read by {@link TestRigLoader}.
 */
public class TestRig {

    record PrincipalDef( String id, Map<String, Object> fields ) {
    }

    /** Links map a link name to refs {@code "<Type>:<id>"} or {@code "principal:<id>"}. */
    record ResourceDef( String type, String id, String name, String parent,
            Map<String, Object> fields, Map<String, List<String>> links ) {
    }

    /** Resources are refs; clearance maps a principal id to its level. */
    record Classification( String label, List<String> resources, Map<String, AccessLevel> clearance ) {
    }

    final List<PrincipalDef> principals;
    final List<ResourceDef> resources;
    final List<Classification> classifications;
    private final List<Assertion> assertions;


    TestRig( List<PrincipalDef> principals, List<ResourceDef> resources,
            List<Classification> classifications, List<Assertion> assertions ) {
        this.principals = principals;
        this.resources = resources;
        this.classifications = classifications;
        this.assertions = assertions;
    }


    public List<Assertion> getAssertions() {
        return assertions;
    }

}
