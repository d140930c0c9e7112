/*
 * Turns a piece of text into a numeric vector by POSTing a JSON body with the configured model
 * name and the text to the configured URL, then reading the vector out of the JSON reply. One
 * HttpClient, created in the constructor, is reused by every call to embed. A status other than
 * 200, a reply with no usable vector, and an interrupted send all reach the caller as IOException.
 */
package com.cyteto.helios.embedding;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyteto.helios.llmclient.LlmClientConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OllamaEmbeddingService implements EmbeddingService {

  private static final Logger log = LogManager.getLogger( OllamaEmbeddingService.class );

  private final LlmClientConfig embeddingServer;
  private final HttpClient client;

  public OllamaEmbeddingService( LlmClientConfig embeddingServer ) {
    this.embeddingServer = embeddingServer;
    // Built once per service instance and shared by every embed call rather than created per
    // request.
    this.client = HttpClient.newHttpClient();
  }

  @Override
  public double[] embed( String text ) throws IOException {
    // Request body: { "model": "...", "input": "..." }
    JsonObject requestBody = new JsonObject();
    requestBody.addProperty( "model", embeddingServer.getModel() );
    requestBody.addProperty( "input", text );

    Gson gson = new Gson();
    String json = gson.toJson( requestBody );

    // Math.min keeps substring in range for short input, so a 40-character text logs all 40
    // characters and a longer one only the first 150.
    log.debug( "Embedding Request for text: \"" + text.substring( 0, Math.min( 150, text.length() ) ) + "...\"" );
    log.debug( "Request JSON: " + json );

    HttpRequest request = HttpRequest.newBuilder()
        .uri( URI.create( embeddingServer.getUrl() ) )
        .header( "Content-Type", "application/json" )
        .POST( HttpRequest.BodyPublishers.ofString( json ) )
        .build();

    try {
      HttpResponse<String> response = client.send( request, HttpResponse.BodyHandlers.ofString() );
      // Only exactly 200 counts as success; any other code, including other 2xx codes, is logged
      // with a text preview and thrown with the response body in the message.
      if( response.statusCode() != 200 ) {
        log.error( "Embedding request failed!" );
        log.error( "Status code: " + response.statusCode() );
        log.error( "Response body: " + response.body() );
        log.error( "Text length: " + text.length() + " characters" );
        log.error( "Text preview: " + text.substring( 0, Math.min( 200, text.length() ) ) );
        throw new IOException( "Embedding service returned status " + response.statusCode() + ": " + response.body() );
      }

      // A body that is not a JSON object makes Gson throw an unchecked exception here rather than
      // an IOException.
      JsonObject jsonResponse = JsonParser.parseString( response.body() ).getAsJsonObject();

      log.debug( "Response status: " + response.statusCode() );

      // Single vector under "embedding": [ ... ]
      JsonArray vectorArray = jsonResponse.getAsJsonArray( "embedding" );

      // These debug lines cover only a vector found under "embedding", printing at most its first
      // five values to four decimals.
      if( vectorArray != null && vectorArray.size() > 0 ) {
        log.debug( "Embedding vector size: " + vectorArray.size() );
        log.debug( "First 5 values: [" );
        for( int i = 0; i < Math.min( 5, vectorArray.size() ); i++ ) {
          if( i > 0 ) {
            log.debug( ", " );
          }
          log.debug( String.format( "%.4f", vectorArray.get( i ).getAsDouble() ) );
        }
        log.debug( "]" );
      }

      // Fallback: If "embedding" is missing, try "embeddings" (list of lists)
      if( vectorArray == null ) {
        // "embeddings" holds a list of vectors and only the first is used, so
        // {"embeddings":[[0.1,0.2],[0.3]]} yields [0.1, 0.2].
        JsonArray embeddingArray = jsonResponse.getAsJsonArray( "embeddings" );
        if( embeddingArray != null && embeddingArray.size() > 0 ) {
          vectorArray = embeddingArray.get( 0 ).getAsJsonArray();
        }
      }

      // An empty array counts the same as a missing one.
      if( vectorArray == null || vectorArray.size() == 0 ) {
        throw new IOException( "No embedding returned from service. Response: " + response.body() );
      }

      double[] embedding = new double[ vectorArray.size() ];
      for( int i = 0; i < vectorArray.size(); i++ ) {
        embedding[ i ] = vectorArray.get( i ).getAsDouble();
      }

      return embedding;

    } catch( InterruptedException e ) {
      // Restores the interrupt flag so code further up can still see it, then wraps the interrupt
      // so the method keeps IOException as its only checked exception.
      Thread.currentThread().interrupt();
      throw new IOException( "Request interrupted", e );
    }
  }
}
