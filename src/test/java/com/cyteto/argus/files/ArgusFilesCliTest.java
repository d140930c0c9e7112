/*
 * Runs the command-line tool in-process on the example rules and vault and checks its printed
 * lines for two principals, in tree mode and in search mode. It also checks that a vault root
 * given in relative or absolute form still ends the scope walk.
 */
package com.cyteto.argus.files;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Both modes of the command-line tool, on the shipped example rules and vault.
 */
class ArgusFilesCliTest {

    /** Runs the tool and returns its output lines after the header, with padding collapsed. */
    static List<String> run( String... args ) throws Exception {
        // System.out is swapped for a buffer and restored in finally, so a failing run cannot
        // leave later output captured.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut( new PrintStream( buf, true, "UTF-8" ) );
        try {
            ArgusFilesCli.main( args );
        } finally {
            System.setOut( old );
        }
        String out = buf.toString( "UTF-8" );
        // Everything up to the first blank line is dropped as header. Each line is trimmed and
        // runs of spaces are collapsed, so the assertions do not depend on column widths or
        // indentation.
        return out.substring( out.indexOf( "\n\n" ) + 2 ).lines()
                .map( l -> l.trim().replaceAll( " +", " " ) ).collect( Collectors.toList() );
    }

    @Test
    void treeModeListsEveryEntryWithItsLevel() throws Exception {
        List<String> alice = run( "examples/files.argus", "examples/vault", "alice" );
        // subList(1, 10) skips the first line after the header and takes nine entries. Folders end
        // in "/", and each entry carries the level the principal gets.
        assertEquals( List.of( "Projekte/ [EXISTENCE]", "Apollo/ [WRITE]", "Plan.pdf [READ]",
                "notes.txt [WRITE]", "Secret/ [NO_ACCESS]", "Plan.pdf [NO_ACCESS]",
                "budget.xlsx [NO_ACCESS]", "Public/ [READ]", "readme.txt [READ]" ), alice.subList( 1, 10 ) );
        List<String> bob = run( "examples/files.argus", "examples/vault", "bob" );
        assertEquals( List.of( "Projekte/ [CHANGE_RIGHTS]", "Apollo/ [CHANGE_RIGHTS]", "Plan.pdf [READ]",
                "notes.txt [CHANGE_RIGHTS]", "Secret/ [DELETE]", "Plan.pdf [READ]",
                "budget.xlsx [DELETE]", "Public/ [READ]", "readme.txt [READ]" ), bob.subList( 1, 10 ) );
    }

    @Test
    void searchModeListsAccessibleFilesMatchingThePattern() throws Exception {
        // Only files are listed, as vault paths, and only where access is above NO_ACCESS. Without
        // a pattern, alice still does not see the two Secret files.
        assertEquals( List.of( "/Projekte/Apollo/Plan.pdf [READ]" ),
                run( "examples/files.argus", "examples/vault", "alice", "--search", "*.pdf" ) );
        assertEquals( List.of( "/Projekte/Apollo/Plan.pdf [READ]", "/Projekte/Apollo/notes.txt [WRITE]",
                "/Public/readme.txt [READ]" ), run( "examples/files.argus", "examples/vault", "alice", "--search" ) );
    }

    @Test
    void vaultRootEndsTheScopeWalkWhetherGivenRelativeOrAbsolute() {
        File root = new File( "examples/vault" );
        // The resource is built from the absolute root while the context holds the relative one.
        // Its scope parent must still be recognised as the vault, and so must a root resource
        // whose vault is given in absolute form.
        FileResource parent = (FileResource) new FileSystemContext( root )
                .getScopeParent( new FileResource( new File( root.getAbsoluteFile(), "Public" ), root ) );
        assertEquals( "vault", parent.getKind() );
        assertEquals( "vault", new FileResource( root, root.getAbsoluteFile() ).getKind() );
    }

}
