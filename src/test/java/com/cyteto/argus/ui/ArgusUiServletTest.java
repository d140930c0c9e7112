/*
 * Starts ArgusUiServlet in an embedded Tomcat for each test and drives it over HTTP. The servlet
 * works on a fresh copy of examples/rig.argus as its rules file and on a temporary rig.yaml. get
 * returns a page body. post sends URL-encoded form pairs, requires a 302 and returns the Location
 * header. The tests cover three things: rule edits saved and read back through ArgusIO, the rig
 * YAML stored byte for byte, and a test run that lists passing and failing cases.
 */
package com.cyteto.argus.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.argus.base.BaseArgusManager;
import com.cyteto.argus.io.ArgusIO;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The servlet's screen jobs, hosted as in examples/ArgusUi.java.
 */
class ArgusUiServletTest {

    @TempDir
    Path dir;
    File rules;
    File rig;
    Tomcat tomcat;
    String base;
    HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        rules = dir.resolve( "rules.argus" ).toFile();
        rig = dir.resolve( "rig.yaml" ).toFile();
        // Copying the example into the per-test temp dir means edits and saves in one test never
        // reach the example file or another test.
        Files.copy( Path.of( "examples/rig.argus" ), rules.toPath() );
        tomcat = new Tomcat();
        // Port 0 makes the OS choose a free port; the real port is only known after start, which
        // is why base is built at the end.
        tomcat.setPort( 0 );
        tomcat.setBaseDir( dir.resolve( "tomcat" ).toString() );
        // getConnector creates the default connector when none exists, so a port is bound on
        // start.
        tomcat.getConnector();
        Context ctx = tomcat.addContext( "", dir.toString() );
        // Form bodies are decoded as UTF-8; rigSave relies on this for the non-ASCII "zoë" to
        // arrive intact.
        ctx.setRequestCharacterEncoding( "UTF-8" );
        Tomcat.addServlet( ctx, "argus-ui", new ArgusUiServlet( rules, rig ) );
        ctx.addServletMappingDecoded( "/*", "argus-ui" );
        tomcat.start();
        base = "http://localhost:" + tomcat.getConnector().getLocalPort();
    }

    @AfterEach
    void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    String get( String path ) throws Exception {
        return http.send( HttpRequest.newBuilder( URI.create( base + path ) ).build(),
                HttpResponse.BodyHandlers.ofString() ).body();
    }

    /** Posts a form and returns the redirect target. */
    String post( String path, String... kv ) throws Exception {
        StringBuilder form = new StringBuilder();
        // kv is read as key/value pairs at even/odd indexes, so an odd count throws; only values
        // are encoded, e.g. ("rule", "type: Document") becomes "rule=type%3A+Document".
        for ( int i = 0; i < kv.length; i += 2 ) {
            form.append( i > 0 ? "&" : "" ).append( kv[i] ).append( '=' )
                    .append( URLEncoder.encode( kv[i + 1], StandardCharsets.UTF_8 ) );
        }
        HttpResponse<String> r = http.send( HttpRequest.newBuilder( URI.create( base + path ) )
                .header( "Content-Type", "application/x-www-form-urlencoded" )
                .POST( HttpRequest.BodyPublishers.ofString( form.toString() ) ).build(),
                HttpResponse.BodyHandlers.ofString() );
        // HttpClient does not follow redirects by default, so the servlet's 302 reaches this check
        // instead of the page it points to.
        assertEquals( 302, r.statusCode() );
        return r.headers().firstValue( "Location" ).orElseThrow();
    }

    @Test
    void rulesAddAndSave() throws Exception {
        // The example rules start with one scope and one circle; the counts after saving below are
        // measured against this.
        assertTrue( get( "/" ).contains( "1 scope(s) &middot; 1 circle(s)" ) );
        post( "/circles/add", "id", "owners", "description", "Owners", "rule", "principalIn: owners" );
        post( "/scopes/add", "id", "docs", "description", "Documents", "rule", "type: Document" );
        post( "/grants/add", "scopeId", "docs", "circle", "owners", "id", "owner-write", "description", "", "level", "WRITE" );
        // Removes grant pm-all from the projects scope; the reload at the end checks that projects
        // is then empty.
        post( "/grants/delete", "scopeId", "projects", "grantId", "pm-all" );
        // A rule that fails to parse is expected to come back as a redirect carrying an error
        // parameter, not as a failed request.
        String error = post( "/scopes/add", "id", "bad", "rule", "type: [" );
        assertTrue( error.contains( "/?error=" ) );
        // Cutting at "/?" keeps only path and query, so this works whether Location is absolute or
        // relative.
        assertTrue( get( error.substring( error.indexOf( "/?" ) ) ).contains( "alert-danger" ) );
        // The save redirect keeps the tab that was passed in and adds saved=1.
        assertTrue( post( "/save", "tab", "scopes" ).endsWith( "/?section=rules&tab=scopes&saved=1" ) );

        // An empty anonymous subclass gives a blank manager for the saved file to be imported
        // into.
        BaseArgusManager m = new BaseArgusManager() {
        };
        ArgusIO.importFrom( rules, m );
        // Two scopes (projects and docs) and two circles (the original and owners): the rejected
        // "bad" scope was not stored.
        assertEquals( 2, m.getAllScopes().size() );
        assertEquals( 2, m.getAllCircles().size() );
        assertEquals( "owners", m.getScope( "docs" ).getGrants().get( 0 ).getCircle().getId() );
        assertTrue( m.getScope( "projects" ).getGrants().isEmpty() );
    }

    @Test
    void rigSave() throws Exception {
        // The saved file must equal the posted text exactly, newline and "ë" included, and the
        // sample page must then show it.
        assertTrue( post( "/testrig/save", "yaml", "principals: [ { id: \"zoë\" } ]\n" ).endsWith( "/?section=sample&saved=1" ) );
        assertEquals( "principals: [ { id: \"zoë\" } ]\n", Files.readString( rig.toPath() ) );
        assertTrue( get( "/?section=sample" ).contains( "zoë" ) );
    }

    @Test
    void testRunShowsPassAndFailRows() throws Exception {
        // Adds a fourth case that expects READ and fails, so the summary reads 3 of 4 and one row
        // is marked as a danger row.
        Files.writeString( rig.toPath(), Files.readString( Path.of( "examples/rig.yaml" ) )
                + "  - { label: \"wrong\", principal: \"alice\", resource: \"Document:plan\", expect: \"READ\" }\n" );
        String page = get( "/?section=test" );
        assertTrue( page.contains( ">3 / 4</span>" ) );
        assertTrue( page.contains( "<tr class='table-danger'>" ) && page.contains( "<td>wrong</td>" ) );
        // &#39; shows that quotes in the grant trace are HTML-escaped in the page.
        assertTrue( page.contains( "<div class='text-success'>  [+] grant &#39;pm-all&#39;" ) );
    }

}
