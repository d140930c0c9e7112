/*
 * Calls Discovering.discover and reads the source URLs it writes to sources.txt in the work dir.
 * One test walks a folder filtered by depth, extension and exclude pattern. Another crawls a local
 * HTTP server whose pages link to each other, and a third checks that a missing folder gives a
 * non-zero result. The static helpers source and site build the minimal config and are reused by
 * IngestionTest.
 */
package com.cyteto.helios.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.cyteto.helios.site.IngestionConfig;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SourceConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscoveringTest {

	@TempDir
	Path tmp;

	@Test
	void folderHonoursDepthExtensionsAndExcludes() throws IOException {
		// The space in the folder name checks that found files are reported as encoded URIs.
		Path root = tmp.resolve( "my vault" );
		// At depth 1, a.txt, b.MD and sub/d.txt are kept; c.bin fails the extension list,
		// sub/deep/e.txt is too deep and drafts/f.txt matches the exclude pattern.
		for ( String f : List.of( "a.txt", "b.MD", "c.bin", "sub/d.txt", "sub/deep/e.txt", "drafts/f.txt" ) ) {
			Files.createDirectories( root.resolve( f ).getParent() );
			Files.writeString( root.resolve( f ), "x" );
		}
		SourceConfig source = source( "file://" + root, 1 );
		// Extensions are matched without regard to case, since b.MD is kept with "md".
		source.setFileExtensions( List.of( "txt", "md" ) );
		source.setUrlExcludes( List.of( ".*/drafts/.*" ) );

		assertEquals( 0, Discovering.discover( tmp.toString(), site( source ), false, false, null ) );
		// The expected list is in sorted path order.
		assertEquals( List.of( root.resolve( "a.txt" ).toUri().toString(), root.resolve( "b.MD" ).toUri().toString(),
				root.resolve( "sub/d.txt" ).toUri().toString() ), Files.readAllLines( tmp.resolve( "sources.txt" ) ) );
	}

	@Test
	void webFollowsSameSiteLinksToDepth() throws IOException {
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", ex -> {
			// Only /docs/a.html links further, to c.html; every other page links to a.html with a
			// fragment, to /docs/b.html and to /other/x.html.
			String page = ex.getRequestURI().getPath().equals( "/docs/a.html" )
					? "<a href='c.html'>deeper</a>"
					: "<a href='a.html#top'>a</a> <a href='/docs/b.html'>b</a> <a href='/other/x.html'>other</a>";
			byte[] body = ("<html><body>" + page + "</body></html>").getBytes( StandardCharsets.UTF_8 );
			ex.getResponseHeaders().add( "Content-Type", "text/html" );
			ex.sendResponseHeaders( 200, body.length );
			ex.getResponseBody().write( body );
			ex.close();
		} );
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/";
			assertEquals( 0, Discovering.discover( tmp.toString(), site( source( base + "index.html", 1 ) ), false, false, null ) );
			// The fragment is dropped from a.html and c.html is two links away; /other/x.html is
			// on the same host but outside /docs/ and is not followed.
			assertEquals( List.of( base + "index.html", base + "a.html", base + "b.html" ), Files.readAllLines( tmp.resolve( "sources.txt" ) ) );
			String root = "http://127.0.0.1:" + server.getAddress().getPort();
			// With depth 0 only the start URL is written, without a slash added.
			assertEquals( 0, Discovering.discover( tmp.toString(), site( source( root, 0 ) ), false, false, null ) );
			assertEquals( List.of( root ), Files.readAllLines( tmp.resolve( "sources.txt" ) ) );
		} finally {
			server.stop( 0 );
		}
	}

	@Test
	void missingFolderFails() {
		// The source folder does not exist, so discover must return a non-zero code.
		assertNotEquals( 0, Discovering.discover( tmp.toString(), site( source( "file://" + tmp.resolve( "none" ), 1 ) ), false, false, null ) );
	}

	static SourceConfig source( String url, int depth ) {
		SourceConfig source = new SourceConfig();
		source.setUrl( url );
		source.setDepth( depth );
		return source;
	}

	static SiteConfig site( SourceConfig... sources ) {
		IngestionConfig ingestion = new IngestionConfig();
		ingestion.setSources( List.of( sources ) );
		SiteConfig site = new SiteConfig();
		site.setName( "test" );
		site.setIngestion( ingestion );
		return site;
	}
}
