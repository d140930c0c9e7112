/*
 * Makes diagnostic HTTP calls against a configured LLM server: listing available model ids and
 * probing an embedding endpoint for its vector size. listModels dispatches by provider, treating a
 * null provider as OLLAMA, and OLLAMA goes through the same OpenAI-compatible path as the default
 * case. All requests share one static HttpClient, and each call turns a non-200 status or a body
 * without the expected array into an LlmException that carries the response text.
 */
package com.cyteto.helios.llmclient;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LlmProviderTools {

	/**
	 * One client is reused by every static call here rather than being built per request.
	 */
	private static final HttpClient httpClient = HttpClient.newHttpClient();

	public static List<String> listModels( LlmClientConfig config ) throws IOException, InterruptedException, LlmException {
		LlmProvider provider = config.getProvider();
		if ( provider == null )
			provider = LlmProvider.OLLAMA;
		switch ( provider ) {
			case OLLAMA:
				return listOllamaModels( config );
			case CLAUDE:
				return listClaudeModels( config );
			default:
				return listOpenAiCompatModels( config );
		}
	}

	/**
	 * Tests the embedding server by sending a minimal embed request and returning
	 * the dimension (number of floats) of the returned vector.
	 *
	 * Supports responses of the form {@code "embedding": [...]} and
	 * {@code "embeddings": [[...]]}.
	 */
	public static int testEmbeddingServer( LlmClientConfig config ) throws IOException, InterruptedException, LlmException {
		// The configured URL is used exactly as given, with no suffix appended, so it must point
		// at the embedding endpoint itself.
		String url = config.getUrl();
		if ( url == null || url.isBlank() )
			throw new LlmException( "No embedding URL configured" );

		JsonObject requestBody = new JsonObject();
		requestBody.addProperty( "model", config.getModel() );
		// A one-word input keeps the request minimal; only the length of the returned vector is
		// used.
		requestBody.addProperty( "input", "test" );
		String requestJson = new Gson().toJson( requestBody );

		HttpResponse<String> response = httpClient.send(
			HttpRequest.newBuilder()
				.uri( URI.create( url ) )
				.header( "Content-Type", "application/json" )
				.POST( HttpRequest.BodyPublishers.ofString( requestJson ) )
				.build(),
			HttpResponse.BodyHandlers.ofString()
		);

		if ( response.statusCode() != 200 )
			throw new LlmException( "Embedding server returned HTTP " + response.statusCode() + " for URL: " + url + " - " + response.body() );

		JsonObject json = JsonParser.parseString( response.body() ).getAsJsonObject();

		// Ollama: {"embeddings": [[f1, f2, ...]]}
		// Single embedding: {"embedding": [f1, f2, ...]}
		JsonArray vector = json.getAsJsonArray( "embedding" );
		// Falls back to the nested form and takes its first inner array, so {"embeddings": [[0.1,
		// 0.2, 0.3]]} yields a size of 3.
		if ( vector == null ) {
			JsonArray embeddings = json.getAsJsonArray( "embeddings" );
			if ( embeddings != null && embeddings.size() > 0 )
				vector = embeddings.get( 0 ).getAsJsonArray();
		}

		// An empty outer array and an empty vector both end here, so a dimension of zero is never
		// returned.
		if ( vector == null || vector.size() == 0 )
			throw new LlmException( "No embedding vector in response: " + response.body() );

		return vector.size();
	}

	/**
	 * Lists models from an Anthropic-native server: GET {base}/models.
	 */
	public static List<String> listClaudeModels( LlmClientConfig config ) throws IOException, InterruptedException, LlmException {

		// Trailing slashes are stripped first, so a URL ending in '/v1/' is queried as
		// '.../v1/models' without a double slash.
		String base = baseUrl( config.getUrl() );
		String url = base + "/models";

		String apiKey = config.getApiKey();
		// Unlike the OpenAI-compatible path, a key is mandatory here, and the error names the
		// properties key and environment variable that ApiKeyResolver checks.
		if ( apiKey == null || apiKey.isBlank() )
			throw new LlmException( "No API key configured for Claude. " +
				"Set " + ApiKeyResolver.propertyKey( LlmProvider.CLAUDE ) + " in ~/.helios/api-keys.properties " +
				"or the " + ApiKeyResolver.envVar( LlmProvider.CLAUDE ) + " environment variable." );

		HttpResponse<String> response = httpClient.send(
			HttpRequest.newBuilder()
				.uri( URI.create( url ) )
				.GET()
				.header( "x-api-key", apiKey )
				.header( "anthropic-version", "2023-06-01" )
				.build(),
			HttpResponse.BodyHandlers.ofString()
		);

		if ( response.statusCode() != 200 )
			throw new LlmException( "Claude models API returned HTTP " + response.statusCode() + " for URL: " + url + " - " + response.body() );

		JsonObject json = JsonParser.parseString( response.body() ).getAsJsonObject();
		JsonArray data = json.getAsJsonArray( "data" );
		if ( data == null )
			throw new LlmException( "Unexpected response: no 'data' array" );

		List<String> ids = new ArrayList<>();
		for ( JsonElement element : data ) {
			ids.add( element.getAsJsonObject().get( "id" ).getAsString() );
		}
		// Ids are sorted alphabetically so the listing order does not depend on the server.
		Collections.sort( ids );
		return ids;
	}

	/**
	 * Lists models from an OpenAI-compatible server: GET {base}/models.
	 * Supports auth header for cloud providers. Works for Ollama and Copilot.
	 */
	public static List<String> listOpenAiCompatModels( LlmClientConfig config ) throws IOException, InterruptedException, LlmException {

		String base = baseUrl( config.getUrl() );
		String url = base + "/models";

		HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
			.uri( URI.create( url ) )
			.GET();

		String apiKey = config.getApiKey();
		// The Authorization header is added only when a key exists, so keyless local servers are
		// queried without one.
		if ( apiKey != null && !apiKey.isBlank() ) {
			requestBuilder.header( "Authorization", "Bearer " + apiKey );
		}

		HttpResponse<String> response = httpClient.send(
			requestBuilder.build(),
			HttpResponse.BodyHandlers.ofString()
		);

		if ( response.statusCode() != 200 )
			throw new LlmException( "Models API returned HTTP " + response.statusCode() + " for URL: " + url + " - " + response.body() );

		JsonObject json = JsonParser.parseString( response.body() ).getAsJsonObject();
		JsonArray data = json.getAsJsonArray( "data" );
		if ( data == null )
			throw new LlmException( "Unexpected response: no 'data' array" );

		List<String> ids = new ArrayList<>();
		for ( JsonElement element : data ) {
			ids.add( element.getAsJsonObject().get( "id" ).getAsString() );
		}
		Collections.sort( ids );
		return ids;
	}

	/**
	 * Lists models from an Ollama server via its OpenAI-compatible API.
	 */
	public static List<String> listOllamaModels( LlmClientConfig config ) throws IOException, InterruptedException, LlmException {
		// OLLAMA exposes the same /models listing with a 'data' array, so no separate parsing is
		// needed.
		return listOpenAiCompatModels( config );
	}

	private static String baseUrl( String url ) throws LlmException {
		if ( url == null || url.isBlank() )
			throw new LlmException( "No URL configured" );
		// A loop rather than a single check, so several trailing slashes, as in '.../v1///', are
		// all removed.
		while ( url.endsWith( "/" ) )
			url = url.substring( 0, url.length() - 1 );
		return url;
	}

}
