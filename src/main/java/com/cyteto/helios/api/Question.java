package com.cyteto.helios.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.embedding.BM25Service;
import com.cyteto.helios.embedding.EmbeddingService;
import com.cyteto.helios.embedding.OllamaEmbeddingService;
import com.cyteto.helios.embedding.SparseVector;
import com.cyteto.helios.embedding.VocabularyStats;
import com.cyteto.helios.llmclient.ChatResponse;
import com.cyteto.helios.llmclient.LlmClient;
import com.cyteto.helios.llmclient.LlmClientFactory;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.vectordb.VectorDatabase;
import com.cyteto.helios.vectordb.VectorDatabaseFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Question {

  private static final Logger log = LogManager.getLogger( Question.class );

  /**
   * Perform complete RAG query workflow
   *
   * @param config Runtime configuration
   * @param siteConfig Site configuration
   * @param question The question to ask
   * @param verbose Whether to log retrieved context
   * @param denseOnly  When {@code true}, skip BM25 and use dense-only vector search
   */
  public Answer perform( HeliosRuntimeConfig config, SiteConfig siteConfig, String question,
                         boolean verbose, boolean denseOnly ) {

    try {

      // Save run parameters to temp directory
      Map<String, String> extraParams = new LinkedHashMap<>();
      extraParams.put( "question", question );
      extraParams.put( "searchMode", denseOnly ? "dense" : "hybrid" );
      try {
        config.writeParametersFile(
                new File( config.getSiteTempDir( siteConfig ), "question-parameters.txt" ),
                "question", siteConfig.getName(), config.getCollectionName( siteConfig ),
                denseOnly, siteConfig.getChatLlmServer(), extraParams );
      } catch( IOException e ) {
        log.warn( "Could not write parameters file: " + e.getMessage() );
      }

      log.info( "Question: " + question );
      log.info( "" );

      // Services
      EmbeddingService embeddingService = new OllamaEmbeddingService( config.getEmbeddingServer() );
      VectorDatabase vectorDb = VectorDatabaseFactory.create( config, config.getSiteDataDir( siteConfig ) );
      LlmClient llmService = LlmClientFactory.create( siteConfig.getChatLlmServer() );

      // Load vocabulary stats and prepare BM25 service (optional)
      String vocabFile = config.getSiteDataDir( siteConfig ) + "/vocab.json";
      VocabularyStats vocabStats = null;
      BM25Service bm25Service = null;

      if( !denseOnly && new File( vocabFile ).exists() ) {
        vocabStats = VocabularyStats.load( vocabFile );
        bm25Service = new BM25Service( vocabStats );
      }

      // Step 1: Generate embedding for question
      if( verbose ) {
        log.info( "Generating embedding for question..." );
      }
      double[] questionEmbedding = embeddingService.embed( question );

      // Step 2: Search vector database (hybrid if available, otherwise dense-only)
      if( verbose ) {
        log.info( "Retrieving relevant context from collection '" + config.getCollectionName( siteConfig ) + "'..." );
      }

      JsonArray results;
      if( bm25Service != null ) {
        SparseVector sparseVector = bm25Service.generateSparseVector( question );
        Gson gson = new Gson();
        JsonObject sparseVectorJson = gson.toJsonTree( sparseVector.toQdrantFormat() ).getAsJsonObject();
        results = vectorDb.hybridSearch( config.getCollectionName( siteConfig ), questionEmbedding,
                sparseVectorJson, config.getContextWindow(), verbose );
      } else {
        results = vectorDb.search( config.getCollectionName( siteConfig ), questionEmbedding,
                config.getContextWindow(), verbose );
      }

      // Step 3: Extract context from results
      if( results.size() == 0 ) {
        log.info( "No relevant context found in the collection." );
        log.info( "Try ingesting some documents first with: helios ingest <document> -c " + config.getCollectionName( siteConfig ) );
        return new Answer( "No relevant context found in the collection. Try ingesting some documents first with: helios ingest <document> -c " + config.getCollectionName( siteConfig ), Collections.emptyList() );
      }

      // Log retrieved search results if verbose
      if( verbose ) {
        log.info( "" );
        log.info( "========================================" );
        log.info( "Search Results from Vector Database:" );
        log.info( "========================================" );
        for( int i = 0; i < results.size(); i++ ) {
          JsonObject result = results.get( i ).getAsJsonObject();
          double score = result.get( "score" ).getAsDouble();
          JsonObject payload = result.getAsJsonObject( "payload" );

          log.info( "Result " + (i + 1) + ":" );
          log.info( "  Score: " + String.format( "%.4f", score ) );
          if( payload.has( "documentName" ) ) {
            log.info( "  Document: " + payload.get( "documentName" ).getAsString() );
          }
          if( payload.has( "source" ) ) {
            JsonObject source = payload.getAsJsonObject( "source" );
            if( source.has( "sourceUrl" ) ) {
              log.info( "  Source: " + source.get( "sourceUrl" ).getAsString() );
            }
          }
          if( payload.has( "id" ) ) {
            log.info( "  Chunk ID: " + payload.get( "id" ).getAsString() );
          }
          if( payload.has( "text" ) ) {
            String text = payload.get( "text" ).getAsString();
            log.info( "  Text: " + text );
          }
          log.info( "" );
        }
        log.info( "========================================" );
        log.info( "" );

      }

      // Step 3.5: Expand context window around each result
      int windowSize = config.getContextWindow();
      Map<String, JsonObject> expandedChunks = new TreeMap<>();

      for( int i = 0; i < results.size(); i++ ) {
        JsonObject result = results.get( i ).getAsJsonObject();
        JsonObject payload = result.getAsJsonObject( "payload" );

        if( payload.has( "source" ) ) {
          JsonObject source = payload.getAsJsonObject( "source" );
          if( source.has( "documentName" ) && source.has( "sequenceNumber" ) ) {
            String docName = source.get( "documentName" ).getAsString();
            int seq = source.get( "sequenceNumber" ).getAsInt();

            int minSeq = Math.max( 0, seq - windowSize );
            int maxSeq = seq + windowSize;

            if( verbose ) {
              log.info( "Expanding window for chunk seq=" + seq + " to range [" + minSeq + "-" + maxSeq + "]" );
            }

            // Query for chunks in the window
            JsonArray windowChunks = vectorDb.getChunksBySequence( config.getCollectionName( siteConfig ), docName, minSeq, maxSeq );

            // Add to expanded chunks map
            for( int j = 0; j < windowChunks.size(); j++ ) {
              JsonObject chunk = windowChunks.get( j ).getAsJsonObject();
              JsonObject chunkPayload = chunk.getAsJsonObject( "payload" );

              if( chunkPayload.has( "source" ) ) {
                JsonObject chunkSource = chunkPayload.getAsJsonObject( "source" );
                if( chunkSource.has( "sequenceNumber" ) ) {
                  int chunkSeq = chunkSource.get( "sequenceNumber" ).getAsInt();
                  String key = docName + ":" + chunkSeq;
                  expandedChunks.put( key, chunkPayload );
                }
              }
            }
          }
        }
      }

      // Collect unique source URLs
      Set<String> sourceUrls = new LinkedHashSet<>();
      for( JsonObject payload : expandedChunks.values() ) {
        if( payload.has( "source" ) ) {
          JsonObject source = payload.getAsJsonObject( "source" );
          if( source.has( "sourceUrl" ) ) {
            sourceUrls.add( source.get( "sourceUrl" ).getAsString() );
          }
        }
      }

      // Step 4: Build system prompt and save full LLM request to llm-question.txt in temp directory
      String systemPrompt = PromptBuilder.buildAnsweringPrompt( siteConfig, expandedChunks );

      File llmRequestFile = new File( config.getSiteTempDir( siteConfig ), "llm-question.txt" );
      // Ensure the directory exists
      llmRequestFile.getParentFile().mkdirs();

      try( BufferedWriter writer = Files.newBufferedWriter( llmRequestFile.toPath(), StandardCharsets.UTF_8 ) ) {
        // Write system prompt
        writer.write( "=== SYSTEM PROMPT ===\n\n" );
        writer.write( systemPrompt );
        writer.write( "\n" );

        // Write user question
        writer.write( "=== USER QUESTION ===\n\n" );
        writer.write( question );
        writer.write( "\n" );

        // Write source URLs if available
        if( !sourceUrls.isEmpty() ) {
          writer.write( "\n=== SOURCES ===\n\n" );
          for( String url : sourceUrls ) {
            writer.write( "- " + url + "\n" );
          }
        }
      }

      log.info( "LLM request saved to: " + llmRequestFile.getPath() );

      // Write Ollama API request as JSON to {siteTempDir}/llm-question.json
      File llmJsonFile = new File( config.getSiteTempDir( siteConfig ), "llm-question.json" );

      JsonArray messages = new JsonArray();
      JsonObject systemMsg = new JsonObject();
      systemMsg.addProperty( "role", "system" );
      systemMsg.addProperty( "content", systemPrompt );
      messages.add( systemMsg );

      JsonObject userMsg = new JsonObject();
      userMsg.addProperty( "role", "user" );
      userMsg.addProperty( "content", question );
      messages.add( userMsg );

      JsonObject requestBody = new JsonObject();
      requestBody.addProperty( "model", siteConfig.getChatLlmServer().getModel() );
      requestBody.add( "messages", messages );
      requestBody.addProperty( "stream", false );

      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      try( BufferedWriter jsonWriter = Files.newBufferedWriter( llmJsonFile.toPath(), StandardCharsets.UTF_8 ) ) {
        gson.toJson( requestBody, jsonWriter );
      }

      log.info( "Ollama API request saved to: " + llmJsonFile.getPath() );
      log.info( "" );

      // Log retrieved context if verbose
      if( verbose ) {
        log.info( "========================================" );
        log.info( "Retrieved Context:" );
        log.info( "========================================" );
        log.info( systemPrompt );
        log.info( "========================================" );
        log.info( "" );
      }

      // Step 5: Log the LLM request
      if( verbose ) {
        log.info( "========================================" );
        log.info( "Complete LLM Request:" );
        log.info( "========================================" );
        log.info( "SYSTEM PROMPT:" );
        log.info( "----------------------------------------" );
        log.info( systemPrompt );
        log.info( "----------------------------------------" );
        log.info( "" );
        log.info( "USER QUESTION:" );
        log.info( "----------------------------------------" );
        log.info( question );
        log.info( "----------------------------------------" );
        log.info( "" );
        log.info( "Sending to LLM..." );
        log.info( "" );
      }

      // Step 6: Get answer from LLM
      ChatResponse chatResponse = llmService.chat( systemPrompt, question );
      String answer = chatResponse.getText();

      // Step 7: Log source references
      if( !sourceUrls.isEmpty() ) {
        log.info( "" );
        log.info( "Sources:" );
        for( String sourceUrl : sourceUrls ) {
          log.info( "  - " + sourceUrl );
        }
      }

      // Cleanup
      vectorDb.close();

      return new Answer( answer, new ArrayList<>( sourceUrls ), chatResponse.getTokenUsage() );

    } catch( IOException e ) {
      log.error( e.getMessage() );
      throw new RuntimeException( e );
    }

  }

}
