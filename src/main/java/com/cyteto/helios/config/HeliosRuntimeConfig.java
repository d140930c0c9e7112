/*
 * Holds the settings shared by every mode: embedding server, vector database choice, context
 * window, BM25 parameters and the data and temp directories, each starting from a built-in
 * default. The directory setters expand ${key} placeholders from system properties or environment
 * variables. The per-site helpers build paths by appending the site name and fixed subfolders to
 * the stored directories. printHeliosConfig and writeParametersFile report the current values.
 * File writing is split into a public method that opens the file and a protected writeParametersTo
 * that subclasses call to reuse the common sections before appending their own.
 */
package com.cyteto.helios.config;

import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.site.SiteConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * Shared configuration for both standard and developer CLI modes.
 *
 * This mode provides RAG engine settings without developer-oriented
 * preprocessing configuration (chunking, extraction, encoding).
 *
 * Base fields are loaded from config.properties in the current working directory.
 * Developer workflows use {@link HeliosDeveloperConfig} which extends this class.
 */
public class HeliosRuntimeConfig {

  // ==================== LLM/Embedding Server Configuration ====================
  private LlmClientConfig embeddingServer = defaultEmbeddingServer();

  /**
   * The field initializer runs this factory once per instance, so each config owns its own
   * LlmClientConfig, and changes made through getEmbeddingServer stay local to that config.
   */
  private static LlmClientConfig defaultEmbeddingServer() {
    LlmClientConfig server = new LlmClientConfig();
    server.setUrl( "http://localhost:11434/api/embed" );
    server.setModel( "nomic-embed-text" );
    return server;
  }

  // ==================== Vector Database Configuration ====================
  private String vectorDatabase = "jvector";  // Options: "qdrant" or "jvector"

  /**
   * This URL is only written to the parameters file when vectorDatabase is exactly qdrant.
   */
  private String qdrantUrl = "http://localhost:6333";

  // ==================== RAG Configuration ====================
  private int contextWindow = 5;

  // ==================== BM25 / Hybrid Search Configuration ====================
  private String language = "en";

  /**
   * The BM25 k1 and b parameters are not read by ConfigLoader, so only setBm25K1 and setBm25B
   * change them from 1.5 and 0.75.
   */
  private double bm25K1 = 1.5;

  private double bm25B = 0.75;

  // ==================== Directory Configuration ====================
  private String dataDir = "data/helios/sites";
  /**
   * These defaults are assigned directly, so they bypass the placeholder expansion that setDataDir
   * and setTempDir apply.
   */
  private String tempDir = "data/helios/work";

  // ==================== Getters/Setters ====================

  public LlmClientConfig getEmbeddingServer() {
    return embeddingServer;
  }

  public void setEmbeddingServer( LlmClientConfig embeddingServer ) {
    this.embeddingServer = embeddingServer;
  }

  public String getVectorDatabase() {
    return vectorDatabase;
  }

  public void setVectorDatabase( String vectorDatabase ) {
    this.vectorDatabase = vectorDatabase;
  }

  public String getQdrantUrl() {
    return qdrantUrl;
  }

  public void setQdrantUrl( String qdrantUrl ) {
    this.qdrantUrl = qdrantUrl;
  }

  /**
   * Return the store name: "collection" for JVector, the site name for any other database.
   */
  public String getCollectionName( SiteConfig siteConfig ) {
    // The match is exact and case-sensitive: jvector gives collection, while qdrant, JVector or
    // any other value gives the site name, e.g. docs for a site named docs. siteConfig is only
    // dereferenced in that second branch.
    return "jvector".equals( vectorDatabase ) ? "collection" : siteConfig.getName();
  }

  /**
   * Return the JVector index directory below the data directory.
   */
  public String getJvectorDataDir() {
    // With the default dataDir this is data/helios/sites/jvector, a single directory that is not
    // tied to any site, unlike getSiteJvectorDataDir.
    return dataDir + "/jvector";
  }

  // ==================== RAG Getters/Setters ====================

  public int getContextWindow() {
    return contextWindow;
  }

  public void setContextWindow( int contextWindow ) {
    this.contextWindow = contextWindow;
  }

  // ==================== BM25 / Hybrid Search Getters/Setters ====================

  public String getLanguage() {
    return language;
  }

  public void setLanguage( String language ) {
    this.language = language;
  }

  public double getBm25K1() {
    return bm25K1;
  }

  public void setBm25K1( double bm25K1 ) {
    this.bm25K1 = bm25K1;
  }

  public double getBm25B() {
    return bm25B;
  }

  public void setBm25B( double bm25B ) {
    this.bm25B = bm25B;
  }

  // ==================== Directory Getters/Setters ====================

  public String getDataDir() {
    return dataDir;
  }

  public void setDataDir( String dataDir ) {
    // Stores the expanded value, so getDataDir returns the resolved path and later reads see no
    // placeholders.
    this.dataDir = substitute( dataDir );
  }

  public String getTempDir() {
    return tempDir;
  }

  public void setTempDir( String tempDir ) {
    this.tempDir = substitute( tempDir );
  }

  // Replaces ${key} placeholders with system properties, falling back to environment variables
  private static String substitute( String value ) {
    // Null passes through unchanged, which lets a setter clear the directory to null.
    if ( value == null ) {
      return null;
    }
    // StringSubstitutor replaces ${key} with the lookup result and leaves a placeholder as written
    // when the lookup returns null. A system property is tried before an environment variable of
    // the same name. For example, ${HOME}/helios becomes /home/u/helios when HOME is /home/u and
    // no HOME system property exists.
    return new StringSubstitutor( key -> {
      String v = System.getProperty( key );
      return v != null ? v : System.getenv( key );
    } ).replace( value );
  }

  // ==================== Per-site helpers ====================

  public String getSiteDataDir( String siteName ) {
    // The path is built by plain string joining with a slash: site docs with the default dataDir
    // gives data/helios/sites/docs, and separators are not normalised.
    return dataDir + "/" + siteName;
  }

  public String getSiteTempDir( String siteName ) {
    return tempDir + "/" + siteName;
  }

  public String getSiteJvectorDataDir( String siteName ) {
    // Builds on getSiteDataDir, giving for example data/helios/sites/docs/jvector.
    return getSiteDataDir( siteName ) + "/jvector";
  }

  public String getSiteDataDir( SiteConfig siteConfig ) {
    return getSiteDataDir( siteConfig.getName() );
  }

  public String getSiteTempDir( SiteConfig siteConfig ) {
    return getSiteTempDir( siteConfig.getName() );
  }

  public String getSiteJvectorDataDir( SiteConfig siteConfig ) {
    return getSiteJvectorDataDir( siteConfig.getName() );
  }

  // ==================== Debugging ====================

  /**
   * Print all runtime configuration settings to stdout for debugging.
   */
  public void printHeliosConfig() {
    System.out.println( "HeliosRuntimeConfig settings:" );
    System.out.println( "  Directories:" );
    System.out.println( "    dataDir = " + dataDir );
    System.out.println( "    tempDir = " + tempDir );
    System.out.println( "  Embedding:" );
    // embeddingServer is null-checked because setEmbeddingServer accepts null, so the line prints
    // null instead of throwing.
    System.out.println( "    embeddingUrl = " + (embeddingServer != null ? embeddingServer.getUrl() : null) );
    System.out.println( "    embeddingModel = " + (embeddingServer != null ? embeddingServer.getModel() : null) );
    System.out.println( "  Vector Database:" );
    System.out.println( "    vectorDatabase = " + vectorDatabase );
    System.out.println( "    qdrantUrl = " + qdrantUrl );
    System.out.println( "    jvectorDataDir = " + getJvectorDataDir() );
    System.out.println( "  RAG:" );
    System.out.println( "    contextWindow = " + contextWindow );
    System.out.println( "  BM25:" );
    System.out.println( "    language = " + language );
    System.out.println( "    bm25K1 = " + bm25K1 );
    System.out.println( "    bm25B = " + bm25B );
    System.out.println();
  }

  /**
   * Write runtime parameters to the given file in a sectioned key = value format.
   */
  public void writeParametersFile( File file, String operation, String siteName, String collectionName,
      boolean denseOnly, LlmClientConfig chatLlmServer, Map<String, String> extraParams) throws IOException {
    File parent = file.getParentFile();
    // Creates any missing parent directories; a bare file name has no parent and needs none.
    if ( parent != null ) {
      parent.mkdirs();
    }
    // try-with-resources flushes and closes the writer even when a write throws, and the default
    // open options truncate any existing file.
    try ( BufferedWriter w = Files.newBufferedWriter( file.toPath(), StandardCharsets.UTF_8 ) ) {
      writeParametersTo( w, operation, siteName, collectionName, denseOnly, chatLlmServer, extraParams );
    }
  }

  protected void writeParametersTo( BufferedWriter w, String operation, String siteName, String collectionName,
      boolean denseOnly, LlmClientConfig chatLlmServer, Map<String, String> extraParams) throws IOException {
    w.write( "# helios parameters\n" );
    w.write( "# operation: " + operation + "\n" );
    // The timestamp is local time in ISO_LOCAL_DATE_TIME form, with no zone or offset.
    w.write( "# timestamp: " + LocalDateTime.now().format( DateTimeFormatter.ISO_LOCAL_DATE_TIME ) + "\n" );
    w.write( "\n" );

    w.write( "[site]\n" );
    w.write( "name = " + siteName + "\n" );
    w.write( "collection = " + collectionName + "\n" );
    w.write( "\n" );

    w.write( "[directories]\n" );
    w.write( "dataDir = " + dataDir + "\n" );
    w.write( "tempDir = " + tempDir + "\n" );
    w.write( "\n" );

    w.write( "[embedding]\n" );
    w.write( "embeddingUrl = " + (embeddingServer != null ? embeddingServer.getUrl() : null) + "\n" );
    w.write( "embeddingModel = " + (embeddingServer != null ? embeddingServer.getModel() : null) + "\n" );
    w.write( "\n" );

    w.write( "[vectorDatabase]\n" );
    w.write( "vectorDatabase = " + vectorDatabase + "\n" );
    // The match is exact, so qdrantUrl is omitted for jvector and for any other spelling.
    if ( "qdrant".equals( vectorDatabase ) ) {
      w.write( "qdrantUrl = " + qdrantUrl + "\n" );
    }
    w.write( "\n" );

    // The [llm] section appears only when a chat server is passed; callers without a chat model
    // pass null.
    if ( chatLlmServer != null ) {
      w.write( "[llm]\n" );
      w.write( "llmUrl = " + chatLlmServer.getUrl() + "\n" );
      w.write( "llmModel = " + chatLlmServer.getModel() + "\n" );
      w.write( "\n" );
    }

    w.write( "[rag]\n" );
    w.write( "contextWindow = " + contextWindow + "\n" );
    w.write( "denseOnly = " + denseOnly + "\n" );
    w.write( "\n" );

    w.write( "[bm25]\n" );
    w.write( "language = " + language + "\n" );
    w.write( "bm25K1 = " + bm25K1 + "\n" );
    // No blank line follows this section, so any appended section must start with its own newline,
    // as the [operation] block below and the developer subclass do.
    w.write( "bm25B = " + bm25B + "\n" );

    // A null or empty extraParams leaves [bm25] as the last section.
    if ( extraParams != null && !extraParams.isEmpty() ) {
      w.write( "\n" );
      w.write( "[operation]\n" );
      for ( Map.Entry<String, String> entry : extraParams.entrySet() ) {
        w.write( entry.getKey() + " = " + entry.getValue() + "\n" );
      }
    }
  }
}
