package com.cyteto.argus.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.files.FileResource;
import com.cyteto.argus.files.FileSystemContext;
import com.cyteto.argus.io.ArgusIO;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The resolution rules of BaseArgusManager on the example rules and vault, and the matchers.
 */
class ArgusRulesTest {

    static final File VAULT = new File( "examples/vault" );

    static AccessLevel level( String principal, String path, AccessLevel floor ) throws Exception {
        BaseArgusManager m = new BaseArgusManager() {
        };
        m.setKindMatcher( r -> ( (FileResource) r ).getKind() );
        m.setNameMatcher( r -> ( (FileResource) r ).getFile().getName() );
        m.setPathMatcher( r -> ( (FileResource) r ).getVaultPath() );
        ArgusIO.importFrom( new File( "examples/files.argus" ), m );
        return m.getAccessLevel( new SimplePrincipal( principal ), new FileResource( new File( VAULT, path ), VAULT ),
                new FileSystemContext( VAULT ), null, floor );
    }

    @Test
    void walkStopsAtTheFirstDecidingNode() throws Exception {
        // The pdf grant decides at the file; bob's CHANGE_RIGHTS on the vault is not reached.
        assertEquals( AccessLevel.READ, level( "bob", "Projekte/Apollo/Plan.pdf", null ) );
        // Nothing decides at the file: the project folder does.
        assertEquals( AccessLevel.WRITE, level( "alice", "Projekte/Apollo/notes.txt", null ) );
        // A scope that matches without a grant hit does not decide: the vault does.
        assertEquals( AccessLevel.EXISTENCE, level( "nobody", "Projekte/Apollo/notes.txt", null ) );
    }

    @Test
    void classificationFallbackAndCaps() throws Exception {
        // No ordinary grant: the classification scope decides, with or without a hit.
        assertEquals( AccessLevel.DELETE, level( "bob", "Projekte/Secret/budget.xlsx", null ) );
        assertEquals( AccessLevel.NO_ACCESS, level( "alice", "Projekte/Secret/budget.xlsx", null ) );
        // The pdf grant decides, then the classification caps it to the principal's clearance.
        assertEquals( AccessLevel.NO_ACCESS, level( "alice", "Projekte/Secret/Plan.pdf", null ) );
        assertEquals( AccessLevel.READ, level( "bob", "Projekte/Secret/Plan.pdf", null ) );
    }

    @Test
    void inheritedFloorRaisesOrdinaryDecisionsOnly() throws Exception {
        assertEquals( AccessLevel.WRITE, level( "alice", "Public/readme.txt", AccessLevel.WRITE ) );
        assertEquals( AccessLevel.NO_ACCESS, level( "alice", "Projekte/Secret/budget.xlsx", AccessLevel.WRITE ) );
        assertEquals( AccessLevel.NO_ACCESS, level( "alice", "Projekte/Secret/Plan.pdf", AccessLevel.WRITE ) );
    }

    @Test
    void antMatcherAndPathTemplate() {
        assertTrue( AntMatcher.matches( "/Public/**", "/Public" ) );
        assertTrue( AntMatcher.matches( "/Public/**", "/Public/a/b.txt" ) );
        assertTrue( AntMatcher.matches( "*.pdf", "/a/b/Plan.pdf" ) );
        assertTrue( AntMatcher.matches( "/a/?.txt", "/a/x.txt" ) );
        assertFalse( AntMatcher.matches( "/a/?.txt", "/a/xy.txt" ) );
        assertFalse( AntMatcher.matches( "*.pdf", "Plan.PDF" ) );
        assertFalse( AntMatcher.matches( "/Public/*", "/Public/a/b.txt" ) );
        assertEquals( Map.of( "project", "Apollo" ), PathTemplate.extract( "/Projekte/{project}", "/Projekte/Apollo" ) );
        assertEquals( Map.of( "p", "Apollo", "f", "Plan" ),
                PathTemplate.extract( "/Projekte/{p}/{f}.pdf", "/Projekte/Apollo/Plan.pdf" ) );
        assertNull( PathTemplate.extract( "/Projekte/{project}", "/Projekte/Apollo/Plan.pdf" ) );
    }

}
