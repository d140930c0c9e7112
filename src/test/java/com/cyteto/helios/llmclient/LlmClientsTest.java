/*
 * Checks the LLM client layer against one local HTTP server shared by the whole class: chat
 * through clients built by LlmClientFactory, embeddings from OllamaEmbeddingService, IOException
 * on URLs the server does not serve, and parsing by LlmClientConfigLoader. The server and its base
 * URL are static, so start must run before any test and stop after all of them. Every client is
 * built from config, which fixes model and key so that only provider and URL differ between cases.
 */
package com.cyteto.helios.llmclient;

import com.cyteto.helios.embedding.OllamaEmbeddingService;
import com.cyteto.helios.llm.Message;
import com.cyteto.helios.site.SiteConfigException;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import stubs.LlmServerStandIn;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LlmClientsTest {

	static HttpServer server;
	static String base;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the operating system choose a free port, which is then read back from the
		// server address to build the base URL.
		server = LlmServerStandIn.start( 0 );
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop( 0 );
	}

	/**
	 * Sets a key as well as provider and URL, so clients that send a key header have one to send.
	 */
	static LlmClientConfig config( LlmProvider provider, String url ) {
		LlmClientConfig config = new LlmClientConfig();
		config.setProvider( provider );
		config.setUrl( url );
		config.setModel( "m" );
		config.setApiKey( "test-key" );
		return config;
	}

	@ParameterizedTest
	@EnumSource( value = LlmProvider.class, names = { "OLLAMA", "CLAUDE" } )
	void chatSendsContextAndHistory( LlmProvider provider ) throws IOException {
		// Both providers get the same base plus "/v1/" URL, and the test expects each
		// factory-built client to reach the server from it.
		LlmClient client = LlmClientFactory.create( config( provider, base + "/v1/" ) );
		String system = "Answer from the context. The warehouse opens at eight. Deliveries arrive on Tuesdays.";
		List<Message> history = List.of( Message.user( "Where is the forklift key?" ), Message.assistant( "The forklift key hangs by the door." ) );

		// The answer is expected to come from the matching sentence in the system context, not
		// from the history.
		ChatResponse fromContext = client.chat( system, history, "When do deliveries arrive?" );
		assertEquals( "Deliveries arrive on Tuesdays.", fromContext.getText() );
		TokenUsage usage = fromContext.getTokenUsage();
		// The prompt count above 20 shows that system text and history were counted, and the 4
		// equals the word count of the expected answer.
		assertTrue( usage.getPromptTokens() > 20 && usage.getCompletionTokens() == 4 );
		assertEquals( usage.getPromptTokens() + 4, usage.getTotalTokens() );

		// This question can only be answered from the earlier assistant turn, so a correct reply
		// proves the history was sent.
		assertEquals( "The forklift key hangs by the door.", client.chat( system, history, "Which door has the forklift key?" ).getText() );
		// With an empty system prompt and no history there is nothing to answer from, so the
		// server's NO_ANSWER text is expected.
		assertEquals( LlmServerStandIn.NO_ANSWER, client.chat( "", "When does the warehouse open?" ).getText() );
	}

	@Test
	void embeddingsOfTextsSharingWordsAreNearer() throws IOException {
		OllamaEmbeddingService service = new OllamaEmbeddingService( config( LlmProvider.OLLAMA, base + "/api/embed" ) );
		double[] a = service.embed( "the cat sat on the mat" );
		double[] b = service.embed( "a cat on a mat" );
		double[] c = service.embed( "quarterly revenue grew strongly" );
		// The dot product is used as the similarity: a and b share "cat", "on" and "mat", while c
		// shares no word with a.
		assertTrue( dot( a, b ) > dot( a, c ) );
	}

	/**
	 * Iterates over x.length, so y must be at least as long as x.
	 */
	static double dot( double[] x, double[] y ) {
		double d = 0;
		for ( int i = 0; i < x.length; i++ )
			d += x[ i ] * y[ i ];
		return d;
	}

	@Test
	void wrongUrlIsAnIOException() {
		// Each client gets a path the server does not serve: "/wrong", the bare base, and
		// "/v1/embed"; each failure must surface as an IOException rather than as a result.
		assertThrows( IOException.class, () -> new OpenAiCompatClient( config( LlmProvider.OLLAMA, base + "/wrong" ) ).chat( "", "hi" ) );
		assertThrows( IOException.class, () -> new ClaudeLlmClient( config( LlmProvider.CLAUDE, base ) ).chat( "", "hi" ) );
		assertThrows( IOException.class, () -> new OllamaEmbeddingService( config( LlmProvider.OLLAMA, base + "/v1/embed" ) ).embed( "hi" ) );
	}

	static LlmClientConfig load( String yaml ) throws SiteConfigException {
		// Wraps the YAML text in a UTF-8 stream so the loader reads it as it would a file.
		return LlmClientConfigLoader.load( new ByteArrayInputStream( yaml.getBytes( StandardCharsets.UTF_8 ) ) );
	}

	@Test
	void configLoaderReadsAndRejects() throws SiteConfigException {
		// The padded, mixed-case provider ' Claude ' is expected to map to CLAUDE, and a key given
		// in the YAML is reported with the source "config file".
		LlmClientConfig config = load( "llm-server: {provider: ' Claude ', url: 'http://h/v1', model: m, api-key: k, api-version: '2024-10-21'}" );
		assertEquals( LlmProvider.CLAUDE, config.getProvider() );
		assertEquals( "k", config.getApiKey() );
		assertEquals( "config file", config.getApiKeySource() );
		assertEquals( "2024-10-21", config.getApiVersion() );
		// Without a provider or an api-key the load still succeeds, and the key stays null.
		assertNull( load( "llm-server: {url: u, model: m, api-key: k}" ).getApiKey() );

		// The rejected inputs are an empty document, no llm-server section, a scalar section, no
		// model, no url, and an unknown provider; each string is also the failure message.
		for ( String bad : new String[]{ "", "other: 1", "llm-server: x", "llm-server: {url: u}", "llm-server: {model: m}", "llm-server: {provider: gemini, url: u, model: m}" } )
			assertThrows( SiteConfigException.class, () -> load( bad ), bad );
	}
}
