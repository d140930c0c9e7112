/*
 * Loads the example rig with one extra assertion and wires its type matcher and classification
 * scopes into a manager that holds the example rules. It then checks the runner's pass/fail
 * results and the explanation lines the manager writes. Setup happens in the constructor, which
 * JUnit calls afresh for each test method, so the tests share no manager state.
 */
package com.cyteto.argus.testrig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.Scope;
import com.cyteto.argus.SimpleExplanation;
import com.cyteto.argus.base.BaseArgusManager;
import com.cyteto.argus.io.ArgusIO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The example rig (a typed resource tree with a classification) against the example rules.
 */
class TestRigRunnerTest {

    TestRig rig;
    TestRigContext ctx;
    BaseArgusManager manager = new BaseArgusManager() {
    };

    TestRigRunnerTest() throws Exception {
        // The appended assertion expects READ for alice on Document:plan. The rules give
        // NO_ACCESS, so this becomes the failing result at index 3.
        String yaml = Files.readString( Path.of( "examples/rig.yaml" ) )
                + "  - { principal: \"alice\", resource: \"Document:plan\", expect: \"READ\" }\n";
        rig = TestRigLoader.load( new ByteArrayInputStream( yaml.getBytes( StandardCharsets.UTF_8 ) ) );
        ctx = new TestRigContext( rig );
        // The type matcher comes from the rig context, so "type Project" conditions in the rules
        // are judged against the rig's typed resources.
        manager.setTypeMatcher( ctx.getTypeMatcher() );
        ArgusIO.importFrom( new File( "examples/rig.argus" ), manager );
        // Classification scopes are built by the rig context rather than read from the rules file,
        // and are added after the import.
        for ( Scope s : ctx.getClassificationScopes() ) manager.addScope( s );
    }

    @Test
    void runnerGivesPassAndFail() {
        List<AssertionResult> results = TestRigRunner.run( rig, manager, ctx );
        // Results follow the order of the rig's assertions, with the appended one last.
        assertEquals( List.of( true, true, true, false ),
                results.stream().map( AssertionResult::passed ).collect( Collectors.toList() ) );
        assertEquals( List.of( AccessLevel.CHANGE_RIGHTS, AccessLevel.NO_ACCESS, AccessLevel.READ, AccessLevel.NO_ACCESS ),
                results.stream().map( AssertionResult::getActual ).collect( Collectors.toList() ) );
        assertEquals( "alice on Document:plan", results.get( 3 ).getAssertion().getLabel() );
    }

    SimpleExplanation explain( String principal, String id ) {
        SimpleExplanation explanation = new SimpleExplanation();
        // The explanation records one line per check while the level is resolved. As in the rules
        // tests, null is passed as the floor.
        manager.getAccessLevel( ctx.getPrincipal( principal ), ctx.getResource( "Document", id ), ctx, explanation, null );
        return explanation;
    }

    @Test
    void explanationLinesForGrantedAndDenied() {
        SimpleExplanation granted = explain( "bob", "plan" );
        // The walk starts at the document, where nothing decides, and moves up to Project:apollo,
        // where the pm-all grant decides. "[ ]" marks a check that missed and "[+]" a hit, and
        // indentation nests conditions under their scope or grant.
        assertEquals( List.of(
                "[ ] scope 'projects' does not match Plan.pdf",
                "  [ ] type Project",
                "[ ] scope 'testrig:classification:CONFIDENTIAL' does not match Plan.pdf",
                "[+] scope 'projects' matches Project:apollo",
                "  [+] type Project",
                "  [+] grant 'pm-all' \u2192 circle 'project-managers' gives CHANGE_RIGHTS",
                "    [+] principalIn managers",
                "[ ] scope 'testrig:classification:CONFIDENTIAL' does not match Project:apollo",
                "=> CHANGE_RIGHTS" ), granted.getLines() );
        assertEquals( AccessLevel.CHANGE_RIGHTS, granted.getArgusGrantLevel() );
        assertEquals( "grant 'pm-all' of scope 'projects' (circle 'project-managers') on Project:apollo \u2192 CHANGE_RIGHTS",
                granted.getArgusDetail() );

        SimpleExplanation denied = explain( "alice", "budget" );
        // Here the classification scope, marked "[!]", matches the document itself and decides
        // without a grant hit. Alice is not in bob's clearance circle, so the walk ends at once
        // with NO_ACCESS.
        assertEquals( List.of(
                "[ ] scope 'projects' does not match Document:budget",
                "  [ ] type Project",
                "[!] classification scope 'testrig:classification:CONFIDENTIAL' (CONFIDENTIAL) matches Document:budget",
                "  [ ] grant 'clearance:bob' \u2192 circle 'testrig:principal:bob': alice not a member",
                "=> NO_ACCESS" ), denied.getLines() );
        assertEquals( AccessLevel.NO_ACCESS, denied.getArgusGrantLevel() );
        assertEquals( "no grant hit \u2192 NO_ACCESS", denied.getArgusDetail() );
    }

}
