/*
 * STAND-IN, not the real thing: a small in-memory replacement for a Qdrant server's REST API, so
 * that QdrantVectorDatabase can be run and tested without one. Written for this project from the
 * calls that client makes.
 *
 *   GET  /collections/{c}                exists (200) or 404
 *   PUT  /collections/{c}                create with named dense vectors (and sparse_vectors)
 *   PUT  /collections/{c}/points         upsert, replacing points by id
 *   POST /collections/{c}/points/search  brute-force cosine for a dense name, dot product for a sparse one
 *   POST /collections/{c}/points/scroll  filter "must" with match.value / range.gte,lte on dotted payload keys
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QdrantStandIn {

	/** Collection name to points by id; each point is {"id","vector":{name: …},"payload"}. */
	private final Map<String, Map<String, JsonObject>> collections = new LinkedHashMap<>();

	/**
	 * Starts an empty stand-in on 127.0.0.1 at the given port (0 = any free port); the port is
	 * {@code server.getAddress().getPort()}, and {@code server.stop( 0 )} ends it.
	 */
	public static HttpServer start( int port ) throws IOException {
		QdrantStandIn store = new QdrantStandIn();
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/", store::handle );
		server.start();
		return server;
	}

	public static void main( String[] args ) throws IOException {
		HttpServer server = start( args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 6333 );
		System.out.println( "Qdrant stand-in at http://127.0.0.1:" + server.getAddress().getPort() );
	}

	private synchronized void handle( HttpExchange exchange ) throws IOException {
		String method = exchange.getRequestMethod();
		String[] parts = exchange.getRequestURI().getPath().replaceAll( "^/+|/+$", "" ).split( "/" );
		try {
			String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
			JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString( body ).getAsJsonObject();
			if ( parts.length < 2 || ! parts[ 0 ].equals( "collections" ) ) {
				LlmServerStandIn.send( exchange, 404, LlmServerStandIn.error( "not found" ) );
				return;
			}
			String name = parts[ 1 ];
			if ( parts.length == 2 && method.equals( "PUT" ) ) {
				// Creating an existing collection succeeds here and keeps its points, whereas
				// Qdrant rejects a second create of the same name with an error.
				collections.putIfAbsent( name, new LinkedHashMap<>() );
				LlmServerStandIn.send( exchange, 200, ok( new JsonPrimitive( true ) ) );
				return;
			}
			Map<String, JsonObject> points = collections.get( name );
			if ( points == null ) {
				LlmServerStandIn.send( exchange, 404, LlmServerStandIn.error( "Collection `" + name + "` doesn't exist" ) );
				return;
			}
			String action = method + " " + String.join( "/", Arrays.copyOfRange( parts, 2, parts.length ) );
			switch ( action ) {
				case "GET ":
					JsonObject info = new JsonObject();
					// Collection info holds only points_count here, while Qdrant also returns the
					// collection's status and config.
					info.addProperty( "points_count", points.size() );
					LlmServerStandIn.send( exchange, 200, ok( info ) );
					break;
				case "PUT points":
					for ( JsonElement p : request.getAsJsonArray( "points" ) )
						points.put( p.getAsJsonObject().get( "id" ).getAsString(), p.getAsJsonObject() );
					LlmServerStandIn.send( exchange, 200, ok( new JsonPrimitive( true ) ) );
					break;
				case "POST points/search":
					LlmServerStandIn.send( exchange, 200, ok( search( points, request ) ) );
					break;
				case "POST points/scroll":
					JsonArray found = new JsonArray();
					for ( JsonObject p : points.values() )
						if ( matches( p.getAsJsonObject( "payload" ), request.getAsJsonObject( "filter" ) ) )
							found.add( result( p, null ) );
					JsonObject page = new JsonObject();
					page.add( "points", found );
					// Scroll here returns every matching point in one page with no next offset and
					// ignores any limit, while Qdrant pages the results, ten per page by default.
					page.add( "next_page_offset", null );
					LlmServerStandIn.send( exchange, 200, ok( page ) );
					break;
				default:
					LlmServerStandIn.send( exchange, 404, LlmServerStandIn.error( "not found: " + action ) );
			}
		}
		catch ( RuntimeException e ) {
			LlmServerStandIn.send( exchange, 400, LlmServerStandIn.error( "bad request: " + e ) );
		}
	}

	private static JsonArray search( Map<String, JsonObject> points, JsonObject request ) {
		JsonObject query = request.getAsJsonObject( "vector" );
		String name = query.get( "name" ).getAsString();
		JsonElement q = query.get( "vector" );
		List<JsonObject> scored = new ArrayList<>();
		for ( JsonObject p : points.values() ) {
			JsonElement v = p.getAsJsonObject( "vector" ).get( name );
			if ( v == null )
				continue;
			double score = q.isJsonArray() ? cosine( q.getAsJsonArray(), v.getAsJsonArray() ) : dot( q.getAsJsonObject(), v.getAsJsonObject() );
			if ( ! q.isJsonArray() && score <= 0 )
				continue;
			// Search results here always carry the payload, while Qdrant's search leaves it out
			// unless with_payload is set.
			scored.add( result( p, score ) );
		}
		scored.sort( ( a, b ) -> Double.compare( b.get( "score" ).getAsDouble(), a.get( "score" ).getAsDouble() ) );
		JsonArray results = new JsonArray();
		int limit = request.has( "limit" ) ? request.get( "limit" ).getAsInt() : 10;
		for ( int i = 0; i < Math.min( limit, scored.size() ); i++ )
			results.add( scored.get( i ) );
		return results;
	}

	private static double cosine( JsonArray a, JsonArray b ) {
		double dot = 0, na = 0, nb = 0;
		for ( int i = 0; i < Math.min( a.size(), b.size() ); i++ ) {
			double x = a.get( i ).getAsDouble(), y = b.get( i ).getAsDouble();
			dot += x * y;
			na += x * x;
			nb += y * y;
		}
		return na == 0 || nb == 0 ? 0 : dot / Math.sqrt( na * nb );
	}

	private static double dot( JsonObject a, JsonObject b ) {
		Map<Integer, Double> values = new LinkedHashMap<>();
		JsonArray ai = a.getAsJsonArray( "indices" ), av = a.getAsJsonArray( "values" );
		for ( int i = 0; i < ai.size(); i++ )
			values.put( ai.get( i ).getAsInt(), av.get( i ).getAsDouble() );
		JsonArray bi = b.getAsJsonArray( "indices" ), bv = b.getAsJsonArray( "values" );
		double dot = 0;
		for ( int i = 0; i < bi.size(); i++ )
			dot += values.getOrDefault( bi.get( i ).getAsInt(), 0.0 ) * bv.get( i ).getAsDouble();
		return dot;
	}

	/** True when the payload meets every "must" condition of the filter (no filter: all). */
	private static boolean matches( JsonObject payload, JsonObject filter ) {
		if ( filter == null || ! filter.has( "must" ) )
			return true;
		for ( JsonElement c : filter.getAsJsonArray( "must" ) ) {
			JsonObject condition = c.getAsJsonObject();
			JsonElement value = payload;
			for ( String key : condition.get( "key" ).getAsString().split( "\\." ) )
				value = value != null && value.isJsonObject() ? value.getAsJsonObject().get( key ) : null;
			if ( value == null || value.isJsonNull() )
				return false;
			if ( condition.has( "match" ) && ! condition.getAsJsonObject( "match" ).get( "value" ).equals( value ) )
				return false;
			if ( condition.has( "range" ) ) {
				JsonObject range = condition.getAsJsonObject( "range" );
				double v = value.getAsDouble();
				if ( range.has( "gte" ) && v < range.get( "gte" ).getAsDouble() )
					return false;
				if ( range.has( "lte" ) && v > range.get( "lte" ).getAsDouble() )
					return false;
			}
		}
		return true;
	}

	private static JsonObject result( JsonObject point, Double score ) {
		JsonObject result = new JsonObject();
		result.add( "id", point.get( "id" ) );
		if ( score != null )
			result.addProperty( "score", score );
		result.add( "payload", point.has( "payload" ) ? point.get( "payload" ) : new JsonObject() );
		return result;
	}

	private static JsonObject ok( JsonElement result ) {
		JsonObject response = new JsonObject();
		response.add( "result", result );
		response.addProperty( "status", "ok" );
		return response;
	}
}
