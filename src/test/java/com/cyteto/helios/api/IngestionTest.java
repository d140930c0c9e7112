/*
 * Runs the whole ingestion against LlmServerStandIn. It builds text, Markdown, PDF and DOCX files
 * in one folder, ingests them and runs hybrid searches with and without a context filter. It also
 * covers several other cases: a failing step stops ingestion with a code for that step, a page
 * with an unknown charset fails only that page in TextExtraction, and title and greeting survive a
 * site YAML round trip. The embedding config comes from AgentConversationTest.config and the site
 * from the DiscoveringTest helpers.
 */
package com.cyteto.helios.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SiteConfigLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LlmServerStandIn;

class IngestionTest {

	/**
	 * Pads each document past the minimum extracted-text length; only the first sentence differs
	 * between documents.
	 */
	private static final String FILLER = " It is written for the ingestion test and holds enough words to pass the minimum length of an extracted text, which is two hundred characters. Only the first sentence tells the documents apart from each other.";

	@TempDir
	Path tmp;

	private HttpServer server;
	private HeliosDeveloperConfig config;

	@BeforeEach
	void setUp() throws Exception {
		server = LlmServerStandIn.start( 0 );
		config = AgentConversationTest.config( tmp, server );
	}

	@AfterEach
	void tearDown() {
		server.stop( 0 );
	}

	@Test
	void ingestFolderThenSearch() throws Exception {
		// The space in the folder name is carried into the file URIs the search results are
		// compared to.
		Path docs = Files.createDirectories( tmp.resolve( "my docs" ) );
		Files.writeString( docs.resolve( "cats.txt" ), "Cats purr and sleep on warm windowsills." + FILLER );
		Files.writeString( docs.resolve( "bikes.md" ), "# Bicycles\n\nA bicycle chain needs oil and a tyre needs air." + FILLER );
		// A one-page PDF is written with PDFBox, so the PDF path of text extraction is used.
		try ( PDDocument pdf = new PDDocument() ) {
			PDPage page = new PDPage();
			pdf.addPage( page );
			try ( PDPageContentStream text = new PDPageContentStream( pdf, page ) ) {
				text.beginText();
				text.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 10 );
				text.newLineAtOffset( 20, 700 );
				text.showText( "Volcanoes erupt lava and ash." + FILLER );
				text.endText();
			}
			pdf.save( docs.resolve( "volcano.pdf" ).toFile() );
		}
		// The DOCX is written with POI, giving a fourth file format in the same folder.
		try ( XWPFDocument docx = new XWPFDocument(); OutputStream out = Files.newOutputStream( docs.resolve( "chess.docx" ) ) ) {
			docx.createParagraph().createRun().setText( "Chess players castle the king and promote a pawn." + FILLER );
			docx.write( out );
		}
		SiteConfig site = DiscoveringTest.site( DiscoveringTest.source( "file://" + docs, 1 ) );

		IngestionStatus status = Ingestion.ingest( config, site, false, false, 100, false, false, null, null );
		assertEquals( 0, status.getStatusCode(), status.getStatusMessage() );
		// Four documents of this size give one chunk each.
		assertEquals( 4, status.getChunkCount() );

		String volcano = docs.resolve( "volcano.pdf" ).toUri().toString();
		Search search = new Search( config, site );
		try {
			List<SearchResult> results = search.queryHybrid( "lava from volcanoes", 5 );
			// The volcano PDF must rank first for a query about lava.
			assertEquals( volcano, results.get( 0 ).getSourceUrl() );
			assertTrue( results.get( 0 ).getText().contains( "Volcanoes erupt" ) );
			// After the volcano source is filtered out, other results must still come back, and
			// none of them from that file.
			search.setContextFilter( source -> !source.equals( volcano ) );
			results = search.queryHybrid( "lava from volcanoes", 5 );
			assertFalse( results.isEmpty() );
			assertTrue( results.stream().noneMatch( r -> volcano.equals( r.getSourceUrl() ) ) );
		} finally {
			// The search is closed in finally so it is released even when an assertion fails.
			search.close();
		}
	}

	@Test
	void failedStepStopsIngestion() throws Exception {
		Path docs = Files.createDirectories( tmp.resolve( "docs" ) );
		Files.writeString( docs.resolve( "good.txt" ), "A good text." + FILLER );
		// A .pdf file holding plain text makes text extraction fail, which stops ingestion with
		// code 1.
		Files.writeString( docs.resolve( "broken.pdf" ), "this is no pdf" );

		IngestionStatus status = Ingestion.ingest( config, DiscoveringTest.site( DiscoveringTest.source( "file://" + docs, 1 ) ),
				false, false, 100, false, false, null, null );
		assertEquals( 1, status.getStatusCode() );
		assertEquals( "Text extraction failed", status.getStatusMessage() );

		Files.delete( docs.resolve( "broken.pdf" ) );
		server.stop( 0 );
		status = Ingestion.ingest( config, DiscoveringTest.site( DiscoveringTest.source( "file://" + docs, 1 ) ),
				false, false, 100, false, false, null, null );
		assertEquals( 2, status.getStatusCode() );
		assertEquals( "Embedding failed", status.getStatusMessage() );
	}

	@Test
	void charsetOfContentTypeIsUnquotedAndABadOneFailsOnlyItsPage() throws Exception {
		HttpServer web = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		web.createContext( "/", ex -> {
			// The body is ISO-8859-1 bytes, so the umlauts only read correctly if the declared
			// charset is used.
			byte[] body = ("Grüße aus Köln." + FILLER).getBytes( StandardCharsets.ISO_8859_1 );
			// bad.txt declares an unknown charset; every other path declares ISO-8859-1 in quotes,
			// which must be unquoted before use.
			ex.getResponseHeaders().add( "Content-Type", ex.getRequestURI().getPath().equals( "/bad.txt" )
					? "text/plain; charset=no-such-charset" : "text/plain; charset=\"ISO-8859-1\"" );
			ex.sendResponseHeaders( 200, body.length );
			ex.getResponseBody().write( body );
			ex.close();
		} );
		web.start();
		try {
			String base = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
			Files.writeString( tmp.resolve( "sources.txt" ), base + "bad.txt\n" + base + "latin.txt\n" );
			// The return value 1 reports the failed page, yet latin.txt must still be extracted
			// and written.
			assertEquals( 1, TextExtraction.extract( config, tmp.toString(), tmp.resolve( "sources.txt" ).toString(), false, null ) );
			try ( Stream<Path> texts = Files.list( tmp.resolve( "texts" ) ) ) {
				// Only .txt files in the texts dir are counted, so other files kept there do not
				// affect the count.
				List<Path> written = texts.filter( f -> f.toString().endsWith( ".txt" ) ).collect( Collectors.toList() );
				assertEquals( 1, written.size() );
				assertTrue( Files.readString( written.get( 0 ) ).startsWith( "Grüße aus Köln." ) );
			}
		} finally {
			web.stop( 0 );
		}
	}

	@Test
	void siteCopyReadsBackTitleAndGreeting() throws Exception {
		SiteConfig site = new SiteConfig();
		site.setName( "docs" );
		// The colon and the # would be misread in YAML if written plainly, so toSiteYaml must
		// quote them for these values to read back unchanged.
		site.setTitle( "Team documents: shared # files" );
		site.getChat().setGreeting( "Hello: ask me # anything" );

		SiteConfig back = SiteConfigLoader.loadSite( site.toSiteYaml().getBytes( StandardCharsets.UTF_8 ), tmp.toFile() );
		assertEquals( "Hello: ask me # anything", back.getChat().getGreeting() );
		assertEquals( "Team documents: shared # files", back.getTitle() );
	}
}
