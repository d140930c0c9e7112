/*
 * Builds an OpenAI-style chat completions request with streaming off. The messages are the
 * optional system prompt, then the history, then the new user prompt, in that order. The URL gets
 * an api-version query when one is configured. The key goes out as a Bearer token, plus an api-key
 * header for COPILOT. The static send and message helpers serve both this class and
 * ClaudeLlmClient, and the answer's first choice and usage are read back into a ChatResponse.
 */
package com.cyteto.helios.llmclient;

import com.cyteto.helios.llm.Message;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;

/**
 * Chat client for OpenAI-compatible servers (Ollama's /v1, OpenAI, Azure): POST {url}/chat/completions.
 */
public class OpenAiCompatClient implements LlmClient {

	private final LlmClientConfig config;
	private final HttpClient httpClient = HttpClient.newHttpClient();

	public OpenAiCompatClient( LlmClientConfig config ) {
		this.config = config;
		if ( config.getApiKey() == null || config.getApiKey().isBlank() )
			ApiKeyResolver.resolveApiKey( config );
	}

	@Override
	public ChatResponse chat( String systemPrompt, String userPrompt ) throws IOException {
		return chat( systemPrompt, Collections.emptyList(), userPrompt );
	}

	@Override
	public ChatResponse chat( String systemPrompt, List<Message> history, String userPrompt ) throws IOException {
		JsonArray messages = new JsonArray();
		// A null or blank system prompt adds no system message at all.
		if ( systemPrompt != null && ! systemPrompt.isBlank() )
			messages.add( message( "system", systemPrompt ) );
		if ( history != null )
			for ( Message m : history )
				messages.add( message( m.getRole().getValue(), m.getContent() ) );
		messages.add( message( "user", userPrompt ) );

		JsonObject body = new JsonObject();
		body.addProperty( "model", config.getModel() );
		// Streaming is off so the whole answer comes back as one JSON object that send can parse.
		body.addProperty( "stream", false );
		body.add( "messages", messages );

		// Trailing slashes are removed before the path is added, so a base ending in "/v1/" gives
		// "/v1/chat/completions".
		String url = config.getUrl().replaceAll( "/+$", "" ) + "/chat/completions";
		if ( config.getApiVersion() != null && ! config.getApiVersion().isBlank() )
			url += "?api-version=" + config.getApiVersion();
		HttpRequest.Builder request = HttpRequest.newBuilder()
			.uri( URI.create( url ) )
			.header( "Content-Type", "application/json" )
			.POST( HttpRequest.BodyPublishers.ofString( body.toString() ) );
		String apiKey = config.getApiKey();
		if ( apiKey != null && ! apiKey.isBlank() ) {
			request.header( "Authorization", "Bearer " + apiKey );
			// COPILOT requests carry the key in two headers, Authorization and api-key.
			if ( config.getProvider() == LlmProvider.COPILOT )
				request.header( "api-key", apiKey );
		}

		JsonObject json = send( httpClient, request.build(), url );
		// Only the message content of the first choice is read as the answer text.
		String text = json.getAsJsonArray( "choices" ).get( 0 ).getAsJsonObject()
			.getAsJsonObject( "message" ).get( "content" ).getAsString();
		TokenUsage usage = null;
		JsonObject u = json.getAsJsonObject( "usage" );
		// Usage is optional. When it is present, prompt_tokens and completion_tokens fill the two
		// counts.
		if ( u != null )
			usage = new TokenUsage( u.get( "prompt_tokens" ).getAsInt(), u.get( "completion_tokens" ).getAsInt() );
		return new ChatResponse( text, usage );
	}

	/**
	 * Shared with ClaudeLlmClient, whose messages use the same role and content fields.
	 */
	static JsonObject message( String role, String content ) {
		JsonObject m = new JsonObject();
		m.addProperty( "role", role );
		m.addProperty( "content", content );
		return m;
	}

	/**
	 * Sends the request; a non-2xx answer becomes an IOException carrying the body.
	 */
	static JsonObject send( HttpClient httpClient, HttpRequest request, String url ) throws IOException {
		try {
			HttpResponse<String> response = httpClient.send( request, HttpResponse.BodyHandlers.ofString() );
			// Integer division keeps the first digit, so 200 through 299 pass. A 404 gives 4 and
			// is raised with the status, URL and body.
			if ( response.statusCode() / 100 != 2 )
				throw new IOException( "LLM server returned HTTP " + response.statusCode() + " for URL: " + url + " - " + response.body() );
			return JsonParser.parseString( response.body() ).getAsJsonObject();
		}
		catch ( InterruptedException e ) {
			// The interrupt flag is set again before wrapping, so callers further up can still see
			// that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new IOException( "Request interrupted", e );
		}
	}
}
