package com.cyteto.helios.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SiteConfigLoader;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LlmServerStandIn;

public class AgentConversationTest {

	/**
	 * Public so MainTest can look for this exact sentence in the printed answer.
	 */
	public static final String MOMO = "Our cat Momo eats salmon every Friday evening.";
	/**
	 * Appended to each document to push it past a minimum extracted-text length.
	 */
	private static final String FILLER = " This note was written for the conversation test and holds enough further words to pass the minimum length of an extracted text, which is two hundred characters long.";

	@TempDir
	Path tmp;

	private HttpServer server;
	private HeliosDeveloperConfig config;

	@BeforeEach
	void setUp() throws Exception {
		// The config is built after the server starts because its embedding URL needs the port
		// actually bound.
		server = LlmServerStandIn.start( 0 );
		config = config( tmp, server );
	}

	@AfterEach
	void tearDown() {
		server.stop( 0 );
	}

	/** A config with the stand-in as embedding server and its data and work dirs under dir. */
	public static HeliosDeveloperConfig config( Path dir, HttpServer server ) {
		LlmClientConfig embedding = new LlmClientConfig();
		embedding.setUrl( "http://127.0.0.1:" + server.getAddress().getPort() + "/api/embed" );
		embedding.setModel( LlmServerStandIn.MODEL );
		HeliosDeveloperConfig config = new HeliosDeveloperConfig();
		config.setEmbeddingServer( embedding );
		// Data and work dirs are placed under the given dir, so each test gets its own index and
		// scratch files.
		config.setDataDir( dir.resolve( "data" ).toString() );
		config.setTempDir( dir.resolve( "work" ).toString() );
		return config;
	}

	/**
	 * Writes docs/our cats.txt and docs/bikes.md, an .llmserver file for the stand-in and a site file
	 * naming both under dir, ingests the site and returns the site file.
	 */
	public static Path ingestedSite( Path dir, HeliosDeveloperConfig config, HttpServer server ) throws Exception {
		Path docs = Files.createDirectories( dir.resolve( "docs" ) );
		Files.writeString( docs.resolve( "our cats.txt" ), MOMO + FILLER );
		Files.writeString( docs.resolve( "bikes.md" ), "The red bicycle in the garage belongs to Anna." + FILLER );
		Files.writeString( dir.resolve( "local.llmserver" ), "llm-server: {provider: ollama, url: \"http://127.0.0.1:"
				+ server.getAddress().getPort() + "/v1\", model: " + LlmServerStandIn.MODEL + "}\n" );
		Path siteFile = dir.resolve( "docs.site" );
		Files.writeString( siteFile, "name: docs\nchat:\n  llm-server: local.llmserver\ningestion:\n  create-summaries: false\n"
				+ "  sources:\n    - url: file://" + docs + "\n      depth: 1\n" );
		// A status code of 0 means success; the message is passed as the failure text so a failed
		// ingest explains itself.
		IngestionStatus status = Ingestion.ingest( config, SiteConfigLoader.loadSite( siteFile.toFile() ), false, false, 100, false, false, null, null );
		assertEquals( 0, status.getStatusCode(), status.getStatusMessage() );
		return siteFile;
	}

	@Test
	void answersTwoTurnsWithSources() throws Exception {
		SiteConfig site = SiteConfigLoader.loadSite( ingestedSite( tmp, config, server ).toFile() );
		// toUri encodes the space in "our cats.txt" as %20, which is how sources are expected to
		// be reported.
		String cats = tmp.resolve( "docs/our cats.txt" ).toUri().toString();
		AgentConversation chat = new AgentConversation( config, site, false, false );

		AgentAnswer first = chat.ask( "What does Momo eat?", null );
		assertEquals( MOMO, first.getText() );
		assertTrue( first.getSources().contains( cats ), first.getSources().toString() );
		assertNotNull( first.getTokenUsage() );
		assertEquals( LlmServerStandIn.MODEL, first.getModelsUsed().get( "chat" ) );

		// The second turn uses the same conversation and must find its answer in bikes.md, not in
		// the file used for the first turn.
		AgentAnswer second = chat.ask( "Who owns the red bicycle in the garage?", null );
		assertEquals( "The red bicycle in the garage belongs to Anna.", second.getText() );
		assertTrue( second.getSources().contains( tmp.resolve( "docs/bikes.md" ).toUri().toString() ) );
	}

	@Test
	void filterKeepsARefusedFileOutOfTheAnswer() throws Exception {
		SiteConfig site = SiteConfigLoader.loadSite( ingestedSite( tmp, config, server ).toFile() );
		String cats = tmp.resolve( "docs/our cats.txt" ).toUri().toString();
		AgentConversation chat = new AgentConversation( config, site, false, false );
		// The filter gets each source URL and keeps it on true; here only the cats file is
		// refused.
		chat.setContextFilter( source -> !source.equals( cats ) );

		AgentAnswer answer = chat.ask( "What does Momo eat?", null );
		// Other sources still appear, but nothing from the refused file, so "salmon" must not be
		// in the text.
		assertFalse( answer.getSources().isEmpty() );
		assertFalse( answer.getSources().contains( cats ) );
		assertFalse( answer.getText().contains( "salmon" ), answer.getText() );
	}
}
