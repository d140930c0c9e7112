/*
 * Sends a chat to the Anthropic Messages endpoint. It builds a JSON body with the model,
 * max_tokens, an optional top-level system prompt, and the history plus the new user turn. It
 * POSTs this with the version header and x-api-key, then joins the text blocks of the answer. It
 * reuses OpenAiCompatClient's static message builder and send helper, so HTTP errors and
 * interruption are reported the same way for both providers.
 */
package com.cyteto.helios.llmclient;

import com.cyteto.helios.llm.Message;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.Collections;
import java.util.List;

/**
 * Chat client for Anthropic's Messages API: POST {url}/messages.
 */
public class ClaudeLlmClient implements LlmClient {

	/**
	 * The API requires max_tokens and the config has no field for it.
	 */
	private static final int MAX_TOKENS = 4096;

	private final LlmClientConfig config;
	/**
	 * One HttpClient per client instance, reused for every chat call.
	 */
	private final HttpClient httpClient = HttpClient.newHttpClient();

	public ClaudeLlmClient( LlmClientConfig config ) {
		this.config = config;
		// Only a null or blank key is handed to ApiKeyResolver. Later, the request sends x-api-key
		// only if a non-blank key is set by then.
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
		// History goes in as given. The system prompt is not added as a message here because it is
		// sent as the top-level system field.
		if ( history != null )
			for ( Message m : history )
				messages.add( OpenAiCompatClient.message( m.getRole().getValue(), m.getContent() ) );
		messages.add( OpenAiCompatClient.message( "user", userPrompt ) );

		JsonObject body = new JsonObject();
		body.addProperty( "model", config.getModel() );
		body.addProperty( "max_tokens", MAX_TOKENS );
		if ( systemPrompt != null && ! systemPrompt.isBlank() )
			body.addProperty( "system", systemPrompt );
		body.add( "messages", messages );

		// Trailing slashes are stripped first, so a base ending in "/v1/" gives "/v1/messages" and
		// not "/v1//messages".
		String url = config.getUrl().replaceAll( "/+$", "" ) + "/messages";
		HttpRequest.Builder request = HttpRequest.newBuilder()
			.uri( URI.create( url ) )
			.header( "content-type", "application/json" )
			.header( "anthropic-version", "2023-06-01" )
			.POST( HttpRequest.BodyPublishers.ofString( body.toString() ) );
		if ( config.getApiKey() != null && ! config.getApiKey().isBlank() )
			request.header( "x-api-key", config.getApiKey() );

		JsonObject json = OpenAiCompatClient.send( httpClient, request.build(), url );
		StringBuilder text = new StringBuilder();
		// The answer's content is a list of typed blocks. Only blocks of type text are joined, in
		// order; the others are skipped.
		for ( JsonElement block : json.getAsJsonArray( "content" ) ) {
			JsonObject b = block.getAsJsonObject();
			if ( "text".equals( b.get( "type" ).getAsString() ) )
				text.append( b.get( "text" ).getAsString() );
		}
		TokenUsage usage = null;
		JsonObject u = json.getAsJsonObject( "usage" );
		// Usage is optional. When it is present, input_tokens and output_tokens fill the prompt
		// and completion counts.
		if ( u != null )
			usage = new TokenUsage( u.get( "input_tokens" ).getAsInt(), u.get( "output_tokens" ).getAsInt() );
		return new ChatResponse( text.toString(), usage );
	}
}
