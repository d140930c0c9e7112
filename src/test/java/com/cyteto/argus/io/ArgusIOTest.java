/*
 * Checks that ArgusIO rejects malformed rules files with readable messages, and that an export
 * followed by an import reproduces the same text. Each import goes into a fresh anonymous
 * BaseArgusManager, and every file lives in the JUnit temporary directory.
 */
package com.cyteto.argus.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.argus.base.BaseArgusManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArgusIOTest {

    @TempDir
    Path dir;

    /**
     * Writes the YAML to a file, imports it into an empty manager and returns the message of the
     * IllegalArgumentException the import has to throw. The test fails if nothing is thrown.
     */
    String importError( String yaml ) throws Exception {
        File f = dir.resolve( "bad.argus" ).toFile();
        Files.writeString( f.toPath(), yaml );
        return assertThrows( IllegalArgumentException.class,
                () -> ArgusIO.importFrom( f, new BaseArgusManager() {
                } ) ).getMessage();
    }

    @Test
    void importErrors() throws Exception {
        // Every case declares circle c first, so the only invalid item in it is the one under
        // test.
        String circle = "circles: [ { circle: c } ]\n";
        assertTrue( importError( circle + "scopes: [ { scope: s, when-resource: { kind: k }, colour: red } ]" )
                .contains( "Unknown key 'colour'" ) );
        assertTrue( importError( circle + "scopes: [ { scope: s, when-resource: { anyOf: [] } } ]" )
                .contains( "did you mean 'oneOf'" ) );
        // Level names are case-sensitive: lowercase 'read' is rejected, and the message lists the
        // valid names starting from NO_ACCESS.
        assertTrue( importError( circle + "scopes: [ { scope: s, when-resource: { kind: k },"
                + " grants: [ { grant: g, circle: c, level: read } ] } ]" )
                .contains( "unknown level 'read'. Valid levels: NO_ACCESS, EXISTENCE, READ" ) );
        assertTrue( importError( circle + "scopes: [ { scope: s, when-resource: { kind: k },"
                + " grants: [ { grant: g, circle: x, level: READ } ] } ]" )
                .contains( "unknown circle 'x'" ) );
    }

    @Test
    void exportImportRoundTrip() throws Exception {
        // The example rules are extended with a field condition, a delegate condition and an allOf
        // of two name patterns. An unknown top-level key, circles2, is also added, and the import
        // must not reject it.
        String yaml = Files.readString( Path.of( "examples/files.argus" ) ) + "  - scope: \"links\"\n"
                + "    when-resource: { field: { name: \"$resource.owner.name\", operator: \"STARTS_WITH\", value: \"a\" } }\n"
                + "  - scope: \"delegated\"\n"
                + "    when-resource: { delegate: { scope: \"links\", via: \"$resource.parent\" } }\n"
                + "  - scope: \"two-patterns\"\n"
                + "    when-resource: { allOf: [ { name-pattern: \"*.xlsx\" }, { name-pattern: \"budget*\" } ] }\n"
                + "circles2: ignored\n";
        // An extra circle is inserted at the head of the circles list. Its oneOf mixes
        // principalIn, navigate and a field comparison against a path.
        yaml = yaml.replace( "circles:\n", "circles:\n  - circle: \"nav\"\n    when-resource:\n"
                + "      oneOf: [ { principalIn: \"managers\" }, { navigate: \"parent\" },"
                + " { field: { name: \"$principal.value\", operator: \"EQUALS\", path: \"$resource.owner\" } } ]\n" );
        File in = dir.resolve( "in.argus" ).toFile();
        File out1 = dir.resolve( "out1.argus" ).toFile();
        File out2 = dir.resolve( "out2.argus" ).toFile();
        Files.writeString( in.toPath(), yaml );
        BaseArgusManager m1 = new BaseArgusManager() {
        };
        ArgusIO.importFrom( in, m1 );
        ArgusIO.export( m1, out1 );
        BaseArgusManager m2 = new BaseArgusManager() {
        };
        ArgusIO.importFrom( out1, m2 );
        ArgusIO.export( m2, out2 );
        // Equal first and second exports show the exported form is stable. The counts (8 scopes, 4
        // circles) show nothing was lost. The text checks show that paths, templates,
        // classifications and patterns survive, with '*.xlsx' quoted but budget* not.
        String text = Files.readString( out1.toPath() );
        assertEquals( text, Files.readString( out2.toPath() ) );
        assertEquals( 8, m2.getAllScopes().size() );
        assertEquals( 4, m2.getAllCircles().size() );
        assertTrue( text.contains( "name: $resource.owner.name" ) && text.contains( "path: $resource.owner" )
                && text.contains( "path-template: /Projekte/{project}" ) && text.contains( "classification: CONFIDENTIAL" )
                && text.contains( "name-pattern: '*.xlsx'" ) && text.contains( "name-pattern: budget*" ) );
    }

}
