/*
 * STAND-IN, not the real thing: a small local replacement for an LLM server (Ollama's embedding
 * endpoint, the OpenAI chat API and the Anthropic Messages API), so that Helios can be run and
 * tested without one. Written for this project from the calls its clients make.
 *
 *   POST /api/embed            {"model","input"}  -> {"embeddings":[[…]]}  hashed bag of words, L2-normalised
 *   POST /v1/chat/completions  OpenAI shape       -> reply computed from the request, real word counts as usage
 *   POST /v1/messages          Anthropic shape    -> the same reply in Anthropic's shape
 *   GET  /v1/models                               -> {"object":"list","data":[{"id":…}]}
 *
 * The reply is the sentence of the system prompt and earlier messages that shares the most words
 * with the last user message (rarer words weigh more), or a "no answer found" sentence.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LlmServerStandIn {

	/** Dimension of the embedding vectors. */
	public static final int DIMENSION = 256;
	public static final String MODEL = "standin-model";
	public static final String NO_ANSWER = "No answer found in the given context.";

	/**
	 * Starts the stand-in on 127.0.0.1 at the given port (0 = any free port); the port is
	 * {@code server.getAddress().getPort()}, and {@code server.stop( 0 )} ends it.
	 */
	public static HttpServer start( int port ) throws IOException {
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/", LlmServerStandIn::handle );
		server.start();
		return server;
	}

	public static void main( String[] args ) throws IOException {
		HttpServer server = start( args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 11434 );
		int port = server.getAddress().getPort();
		System.out.println( "LLM stand-in: embeddings at http://127.0.0.1:" + port + "/api/embed, chat at http://127.0.0.1:" + port + "/v1" );
	}

	private static void handle( HttpExchange exchange ) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		try {
			if ( method.equals( "GET" ) && path.equals( "/v1/models" ) ) {
				JsonObject model = new JsonObject();
				model.addProperty( "id", MODEL );
				model.addProperty( "object", "model" );
				JsonArray data = new JsonArray();
				data.add( model );
				JsonObject list = new JsonObject();
				list.addProperty( "object", "list" );
				list.add( "data", data );
				send( exchange, 200, list );
				return;
			}
			if ( ! method.equals( "POST" ) ) {
				send( exchange, 404, error( "not found: " + method + " " + path ) );
				return;
			}
			JsonObject request = JsonParser.parseString( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) ).getAsJsonObject();
			switch ( path ) {
				case "/api/embed": send( exchange, 200, embed( request ) ); break;
				case "/v1/chat/completions": send( exchange, 200, openAiChat( request ) ); break;
				case "/v1/messages": send( exchange, 200, anthropicChat( request ) ); break;
				default: send( exchange, 404, error( "not found: " + path ) );
			}
		}
		catch ( RuntimeException e ) {
			send( exchange, 400, error( "bad request: " + e ) );
		}
	}

	private static JsonObject embed( JsonObject request ) {
		JsonElement input = request.get( "input" );
		JsonArray texts = input.isJsonArray() ? input.getAsJsonArray() : new JsonArray();
		if ( ! input.isJsonArray() )
			texts.add( input );
		JsonArray embeddings = new JsonArray();
		for ( JsonElement text : texts ) {
			JsonArray vector = new JsonArray();
			for ( double v : embedding( text.getAsString() ) )
				vector.add( v );
			embeddings.add( vector );
		}
		JsonObject response = new JsonObject();
		response.addProperty( "model", request.has( "model" ) ? request.get( "model" ).getAsString() : MODEL );
		response.add( "embeddings", embeddings );
		return response;
	}

	/**
	 * Each word counts into a bucket chosen by its hash; the counts are L2-normalised. A text without
	 * words gets the first unit vector, since a zero vector has no cosine.
	 */
	static double[] embedding( String text ) {
		double[] vector = new double[ DIMENSION ];
		for ( String word : words( text ) )
			vector[ Math.floorMod( word.hashCode(), DIMENSION ) ] += 1;
		double norm = 0;
		for ( double v : vector )
			norm += v * v;
		if ( norm == 0 ) {
			vector[ 0 ] = 1;
			return vector;
		}
		norm = Math.sqrt( norm );
		for ( int i = 0; i < DIMENSION; i++ )
			vector[ i ] /= norm;
		return vector;
	}

	/** The last message when it is the user's; every other message goes to the context. */
	private static String question( JsonArray messages, List<String> context ) {
		String question = "";
		for ( int i = 0; i < messages.size(); i++ ) {
			JsonObject m = messages.get( i ).getAsJsonObject();
			String content = text( m.get( "content" ) );
			if ( i == messages.size() - 1 && m.get( "role" ).getAsString().equals( "user" ) )
				question = content;
			else
				context.add( content );
		}
		return question;
	}

	private static JsonObject openAiChat( JsonObject request ) {
		List<String> context = new ArrayList<>();
		String question = question( request.getAsJsonArray( "messages" ), context );
		String answer = answer( context, question );

		JsonObject message = new JsonObject();
		message.addProperty( "role", "assistant" );
		message.addProperty( "content", answer );
		JsonObject choice = new JsonObject();
		choice.addProperty( "index", 0 );
		choice.add( "message", message );
		choice.addProperty( "finish_reason", "stop" );
		JsonArray choices = new JsonArray();
		choices.add( choice );
		int promptTokens = wordCount( context ) + words( question ).size();
		int completionTokens = words( answer ).size();
		JsonObject usage = new JsonObject();
		usage.addProperty( "prompt_tokens", promptTokens );
		usage.addProperty( "completion_tokens", completionTokens );
		usage.addProperty( "total_tokens", promptTokens + completionTokens );
		JsonObject response = new JsonObject();
		response.addProperty( "id", "chatcmpl-standin" );
		response.addProperty( "object", "chat.completion" );
		response.addProperty( "model", request.has( "model" ) ? request.get( "model" ).getAsString() : MODEL );
		response.add( "choices", choices );
		response.add( "usage", usage );
		return response;
	}

	private static JsonObject anthropicChat( JsonObject request ) {
		List<String> context = new ArrayList<>();
		if ( request.has( "system" ) )
			context.add( text( request.get( "system" ) ) );
		String question = question( request.getAsJsonArray( "messages" ), context );
		String answer = answer( context, question );

		JsonObject block = new JsonObject();
		block.addProperty( "type", "text" );
		block.addProperty( "text", answer );
		JsonArray content = new JsonArray();
		content.add( block );
		JsonObject usage = new JsonObject();
		usage.addProperty( "input_tokens", wordCount( context ) + words( question ).size() );
		usage.addProperty( "output_tokens", words( answer ).size() );
		JsonObject response = new JsonObject();
		response.addProperty( "id", "msg_standin" );
		response.addProperty( "type", "message" );
		response.addProperty( "role", "assistant" );
		response.addProperty( "model", request.has( "model" ) ? request.get( "model" ).getAsString() : MODEL );
		response.add( "content", content );
		response.addProperty( "stop_reason", "end_turn" );
		response.add( "usage", usage );
		return response;
	}

	/**
	 * The context sentence sharing the most question words, each shared word weighted by how rare
	 * it is among the sentences; the first one wins a tie.
	 */
	static String answer( List<String> context, String question ) {
		List<String> sentences = new ArrayList<>();
		for ( String c : context )
			for ( String s : c.split( "(?<=[.!?])\\s+|\\n+" ) )
				if ( ! s.isBlank() )
					sentences.add( s.trim() );
		Map<String, Integer> df = new HashMap<>();
		for ( String s : sentences )
			for ( String w : new HashSet<>( words( s ) ) )
				df.merge( w, 1, Integer::sum );
		Set<String> asked = new HashSet<>( words( question ) );
		String best = null;
		double bestScore = 0;
		for ( String s : sentences ) {
			double score = 0;
			for ( String w : new HashSet<>( words( s ) ) )
				if ( asked.contains( w ) )
					score += Math.log( 1.0 + (double) sentences.size() / df.get( w ) );
			if ( score > bestScore ) {
				bestScore = score;
				best = s;
			}
		}
		return best != null ? best : NO_ANSWER;
	}

	/** Content as a string, or the text blocks of an Anthropic content list joined. */
	private static String text( JsonElement content ) {
		if ( content == null || content.isJsonNull() )
			return "";
		if ( ! content.isJsonArray() )
			return content.getAsString();
		StringBuilder sb = new StringBuilder();
		for ( JsonElement block : content.getAsJsonArray() )
			if ( block.getAsJsonObject().has( "text" ) )
				sb.append( block.getAsJsonObject().get( "text" ).getAsString() ).append( "\n" );
		return sb.toString();
	}

	static List<String> words( String text ) {
		List<String> words = new ArrayList<>();
		for ( String w : text.toLowerCase( Locale.ROOT ).split( "[^\\p{L}\\p{N}]+" ) )
			if ( ! w.isEmpty() )
				words.add( w );
		return words;
	}

	private static int wordCount( List<String> texts ) {
		int n = 0;
		for ( String t : texts )
			n += words( t ).size();
		return n;
	}

	static JsonObject error( String message ) {
		JsonObject error = new JsonObject();
		error.addProperty( "error", message );
		return error;
	}

	static void send( HttpExchange exchange, int status, JsonObject body ) throws IOException {
		byte[] bytes = body.toString().getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type", "application/json" );
		exchange.sendResponseHeaders( status, bytes.length );
		try ( OutputStream out = exchange.getResponseBody() ) {
			out.write( bytes );
		}
	}
}
