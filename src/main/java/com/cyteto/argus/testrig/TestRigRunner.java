package com.cyteto.argus.testrig;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.ArgusManager;
import com.cyteto.argus.SimpleExplanation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a rig's assertions, in order, against a manager.
 */
public class TestRigRunner {

    /**
     * @param rig     the assertions
     * @param manager the rules, with the rig's classification scopes added
     * @param ctx     the rig's domain
     * @return one result per assertion, with the explanation of its decision
     */
    public static List<AssertionResult> run( TestRig rig, ArgusManager manager, TestRigContext ctx ) {
        List<AssertionResult> results = new ArrayList<>();
        for ( Assertion a : rig.getAssertions() ) {
            SimpleExplanation explanation = new SimpleExplanation();
            AccessLevel actual = manager.getAccessLevel( ctx.getPrincipal( a.getPrincipalId() ),
                    ctx.getResource( a.getResourceType(), a.getResourceId() ), ctx, explanation, AccessLevel.NO_ACCESS );
            results.add( new AssertionResult( a, actual, explanation.getLines() ) );
        }
        return results;
    }

}
