/*
 * Pairs one assertion with the access level the rules actually gave and the explanation lines of
 * that decision; it passes when that level equals the assertion's expected level.
 */
package com.cyteto.argus.testrig;

import com.cyteto.argus.AccessLevel;

import java.util.List;

/**
 * The level an assertion got, with the explanation lines of the decision.
 */
public class AssertionResult {

    private final Assertion assertion;
    private final AccessLevel actual;
    private final List<String> explanationLines;


    public AssertionResult( Assertion assertion, AccessLevel actual, List<String> explanationLines ) {
        this.assertion = assertion;
        this.actual = actual;
        // Keeps an unmodifiable copy, so later changes to the caller's list do not reach the
        // result; a null list or a null line throws here.
        this.explanationLines = List.copyOf( explanationLines );
    }


    public boolean passed() {
        return actual == assertion.getExpectedAccess();
    }


    public Assertion getAssertion() {
        return assertion;
    }


    public AccessLevel getActual() {
        return actual;
    }


    public Iterable<String> getExplanationLines() {
        return explanationLines;
    }

}
