/*
 * Runs the CLI through Main.run in-process, with System.in and System.out replaced by in-memory
 * streams, and checks the exit code and printed text. An ingested site is used to check that ask
 * prints the answer and its sources. A scripted session is used to check that llmchat keeps its
 * history and that /clear empties it. Missing arguments and missing files are checked to give exit
 * code 2.
 */
package com.cyteto.helios.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyteto.helios.api.AgentConversationTest;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.LlmServerStandIn;

class MainTest {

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

	/** Runs the main class with the given input and returns its exit code and output. */
	private String run( String input, String... args ) {
		// The real streams are saved and put back in finally, even if Main.run throws.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			System.setIn( new ByteArrayInputStream( input.getBytes( StandardCharsets.UTF_8 ) ) );
			// The print stream flushes on each line and writes UTF-8, so the buffer holds all
			// output when it is read.
			System.setOut( new PrintStream( buffer, true, StandardCharsets.UTF_8 ) );
			int code = Main.run( args, config );
			// The exit code comes first on its own line, so the tests check it with startsWith,
			// e.g. "0\n".
			return code + "\n" + buffer.toString( StandardCharsets.UTF_8 );
		} finally {
			System.setIn( in );
			System.setOut( out );
		}
	}

	@Test
	void askPrintsTheAnswerAndItsSources() throws Exception {
		String site = AgentConversationTest.ingestedSite( tmp, config, server ).toString();

		// The question is passed as separate words after the site file.
		String out = run( "", "ask", site, "What", "does", "Momo", "eat?" );
		assertTrue( out.startsWith( "0\n" ), out );
		assertTrue( out.contains( AgentConversationTest.MOMO ), out );
		// Each source is printed on its own line, indented with "  - ".
		assertTrue( out.contains( "  - " + tmp.resolve( "docs/our cats.txt" ).toUri() ), out );

		// A site without a question and a site file that does not exist both give exit code 2.
		assertTrue( run( "", "ask", site ).startsWith( "2\n" ) );
		assertTrue( run( "", "ask", tmp.resolve( "missing.site" ).toString(), "hi" ).startsWith( "2\n" ) );
	}

	@Test
	void llmchatKeepsAndClearsTheHistory() throws Exception {
		String serverFile = Files.writeString( tmp.resolve( "local.llmserver" ), "llm-server: {provider: ollama, url: \"http://127.0.0.1:"
				+ this.server.getAddress().getPort() + "/v1\", model: m}\n" ).toString();

		// Two turns, history shown, cleared, shown again (empty), then /quit; one line per
		// command.
		String out = run( "My cat is called Momo.\nWhat is my cat called?\n/history\n/clear\n/history\n/quit\n", "llmchat", serverFile );
		assertTrue( out.startsWith( "0\n" ), out );
		assertTrue( out.contains( "[ASSISTANT] My cat is called Momo." ), out );
		assertTrue( out.contains( "[USER] What is my cat called?" ), out );
		assertTrue( out.contains( "No conversation history yet." ), out );

		assertTrue( run( "", "llmchat", tmp.resolve( "missing.llmserver" ).toString() ).startsWith( "2\n" ) );
		// No arguments at all, and "chat" with nothing after it, both give exit code 2.
		assertTrue( run( "" ).startsWith( "2\n" ) );
		assertTrue( run( "", "chat" ).startsWith( "2\n" ) );
	}
}
