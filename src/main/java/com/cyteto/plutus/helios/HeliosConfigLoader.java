/*
 * Turns a vault's Helios YAML file into Helios library settings. load always starts from
 * directories derived from the storage path and the jvector vector database, then overlays the
 * embedding, vector-database and language keys when the file holds a mapping. loadChatLlm reads
 * the chat model keys from the same kind of file into a separate client config. A missing file is
 * not an error for either method.
 */
package com.cyteto.plutus.helios;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.llmclient.LlmProvider;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class HeliosConfigLoader {

  public static HeliosDeveloperConfig load( Path yamlFile, Path storageDir ) throws IOException {

    HeliosDeveloperConfig config = new HeliosDeveloperConfig();
    // With storageDir /data, the data dir becomes /data/helios and the temp dir /data/helios-temp;
    // these defaults survive a missing or empty file because they are set first.
    config.setDataDir( storageDir.resolve( "helios" ).toString() );
    config.setTempDir( storageDir.resolve( "helios-temp" ).toString() );
    config.setVectorDatabase( "jvector" );

    if ( !Files.exists( yamlFile ) ) {
      return config;
    }

    try (Reader reader = Files.newBufferedReader( yamlFile )) {

      Map map = new Yaml().load( reader );
      // An empty or comments-only file loads as null and counts as a missing one.
      if ( map == null ) {
        return config;
      }
      String embeddingUrl = (String) map.get( "embedding-url" );
      String embeddingModel = (String) map.get( "embedding-model" );
      String vectorDatabase = (String) map.get( "vector-database" );
      String language = (String) map.get( "language" );

      // The embedding server is configured only once a mapping has been read; absent keys default
      // to a local embedding endpoint and the nomic-embed-text model.
      LlmClientConfig embeddingConfig = new LlmClientConfig();
      embeddingConfig.setUrl( embeddingUrl != null ? embeddingUrl : "http://localhost:11434/api/embed" );
      embeddingConfig.setModel( embeddingModel != null ? embeddingModel : "nomic-embed-text" );
      config.setEmbeddingServer( embeddingConfig );

      if ( vectorDatabase != null ) {
        config.setVectorDatabase( vectorDatabase );
      }
      if ( language != null ) {
        config.setLanguage( language );
      }

    }

    return config;

  }

  /**
   * Returns null when the file is missing, empty or has no chat-llm-url. Model and provider are
   * set only when present.
   */
  public static LlmClientConfig loadChatLlm( Path yamlFile ) throws IOException {

    if ( !Files.exists( yamlFile ) ) {
      return null;
    }

    try (Reader reader = Files.newBufferedReader( yamlFile )) {

      Map map = new Yaml().load( reader );
      // An empty or comments-only file loads as null and counts as a missing one.
      String chatUrl = map != null ? (String) map.get( "chat-llm-url" ) : null;

      if ( chatUrl == null ) {
        return null;
      }

      String chatModel = (String) map.get( "chat-llm-model" );
      String chatProvider = (String) map.get( "chat-llm-provider" );

      LlmClientConfig chatConfig = new LlmClientConfig();
      chatConfig.setUrl( chatUrl );
      if ( chatModel != null ) {
        chatConfig.setModel( chatModel );
      }
      if ( chatProvider != null ) {
        // The provider name is upper-cased before the enum lookup, so a lower-case value in the
        // YAML matches its constant; an unknown name makes valueOf throw IllegalArgumentException.
        chatConfig.setProvider( LlmProvider.valueOf( chatProvider.toUpperCase() ) );
      }

      return chatConfig;

    }

  }

}
