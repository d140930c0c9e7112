/*
 * Reads config.properties from the working directory into a Properties object and copies the
 * recognised keys onto a newly built config, keeping the built-in default for any key that is
 * absent. load() fills a runtime config. loadDeveloper() first runs the same runtime pass on a
 * developer config, then runs a second pass for the developer-only keys, and it reads the file
 * once for each pass. Numbers go through Integer.parseInt, so a malformed number raises
 * NumberFormatException to the caller. Flags go through Boolean.parseBoolean, so any value it does
 * not recognise reads as false.
 */
package com.cyteto.helios.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads configuration from a project-level config file (config.properties)
 * and applies values onto a config instance.
 *
 * config.properties is looked up in the current working directory only.
 */
public class ConfigLoader {

  /**
   * This is a relative name, so java.io.File resolves it against the process working directory
   * (the user.dir system property).
   */
  private static final String PROJECT_CONFIG_FILE = "config.properties";

  /**
   * Load runtime configuration from config.properties in the current working directory.
   * Returns defaults if the file is absent.
   */
  public static HeliosRuntimeConfig load() {
    HeliosRuntimeConfig config = new HeliosRuntimeConfig();
    loadProjectConfig( config );
    return config;
  }

  /**
   * Load developer configuration from config.properties in the current working directory.
   * Returns defaults if the file is absent.
   */
  public static HeliosDeveloperConfig loadDeveloper() {
    HeliosDeveloperConfig config = new HeliosDeveloperConfig();
    // This call works because HeliosDeveloperConfig extends HeliosRuntimeConfig: the shared keys
    // land on the same object before the developer keys are applied.
    loadProjectConfig( config );
    applyDeveloperProperties( loadProperties(), config );
    return config;
  }

  private static Properties loadProperties() {
    File projectConfigFile = new File( PROJECT_CONFIG_FILE );
    // A missing file is not an error: an empty Properties makes every apply step a no-op, so all
    // defaults stand.
    if ( !projectConfigFile.exists() ) {
      return new Properties();
    }
    Properties props = new Properties();
    try ( FileInputStream fis = new FileInputStream( projectConfigFile ) ) {
      props.load( fis );
    } catch ( IOException e ) {
      // The failure is only reported, and the Properties object is still returned, so any keys
      // parsed before the failure are applied and the rest keep their defaults.
      System.err.println( "Warning: Could not load config file: " + projectConfigFile.getAbsolutePath() );
    }
    return props;
  }

  private static void loadProjectConfig( HeliosRuntimeConfig config ) {
    applyRuntimeProperties( loadProperties(), config );
  }

  private static void applyRuntimeProperties( Properties props, HeliosRuntimeConfig config ) {
    // Each key is guarded by containsKey, so an absent key never overwrites a default; a key
    // present with an empty value is applied as an empty string, or fails parsing if it is
    // numeric.
    if ( props.containsKey( "embeddingUrl" ) ) {
      // This changes the embedding server object held by the config in place rather than replacing
      // it.
      config.getEmbeddingServer().setUrl( props.getProperty( "embeddingUrl" ) );
    }
    if ( props.containsKey( "embeddingModel" ) ) {
      config.getEmbeddingServer().setModel( props.getProperty( "embeddingModel" ) );
    }
    if ( props.containsKey( "vectorDatabase" ) ) {
      config.setVectorDatabase( props.getProperty( "vectorDatabase" ) );
    }
    if ( props.containsKey( "qdrantUrl" ) ) {
      config.setQdrantUrl( props.getProperty( "qdrantUrl" ) );
    }
    if ( props.containsKey( "contextWindow" ) ) {
      config.setContextWindow( Integer.parseInt( props.getProperty( "contextWindow" ) ) );
    }
    if ( props.containsKey( "language" ) ) {
      config.setLanguage( props.getProperty( "language" ) );
    }
    if ( props.containsKey( "dataDir" ) ) {
      // setDataDir and setTempDir expand ${...} placeholders, so a value such as
      // ${user.home}/helios is resolved at this point.
      config.setDataDir( props.getProperty( "dataDir" ) );
    }
    if ( props.containsKey( "tempDir" ) ) {
      config.setTempDir( props.getProperty( "tempDir" ) );
    }
    // workdir is checked after tempDir and writes the same field, so when both keys are present
    // workdir wins: tempDir=/a plus workdir=/b leaves tempDir as /b.
    if ( props.containsKey( "workdir" ) ) {
      config.setTempDir( props.getProperty( "workdir" ) );
    }
  }

  private static void applyDeveloperProperties( Properties props, HeliosDeveloperConfig config ) {
    if ( props.containsKey( "maxChunkTokens" ) ) {
      config.setMaxChunkTokens( Integer.parseInt( props.getProperty( "maxChunkTokens" ) ) );
    }
    if ( props.containsKey( "overlapTokens" ) ) {
      config.setOverlapTokens( Integer.parseInt( props.getProperty( "overlapTokens" ) ) );
    }
    if ( props.containsKey( "normalizeWhitespace" ) ) {
      // Boolean.parseBoolean ignores case: TRUE or true gives true, while yes, 1 or any other text
      // gives false.
      config.setNormalizeWhitespace( Boolean.parseBoolean( props.getProperty( "normalizeWhitespace" ) ) );
    }
    if ( props.containsKey( "removeControlChars" ) ) {
      config.setRemoveControlChars( Boolean.parseBoolean( props.getProperty( "removeControlChars" ) ) );
    }
    if ( props.containsKey( "convertTablesToText" ) ) {
      config.setConvertTablesToText( Boolean.parseBoolean( props.getProperty( "convertTablesToText" ) ) );
    }
    if ( props.containsKey( "preserveParagraphs" ) ) {
      config.setPreserveParagraphs( Boolean.parseBoolean( props.getProperty( "preserveParagraphs" ) ) );
    }
    if ( props.containsKey( "singleChunkFile" ) ) {
      config.setSingleChunkFile( Boolean.parseBoolean( props.getProperty( "singleChunkFile" ) ) );
    }
    if ( props.containsKey( "includePageNumbers" ) ) {
      config.setIncludePageNumbers( Boolean.parseBoolean( props.getProperty( "includePageNumbers" ) ) );
    }
    if ( props.containsKey( "includeLineNumbers" ) ) {
      config.setIncludeLineNumbers( Boolean.parseBoolean( props.getProperty( "includeLineNumbers" ) ) );
    }
    if ( props.containsKey( "includeChapterTitles" ) ) {
      config.setIncludeChapterTitles( Boolean.parseBoolean( props.getProperty( "includeChapterTitles" ) ) );
    }
    if ( props.containsKey( "sourceCodeEncoding" ) ) {
      config.setSourceCodeEncoding( props.getProperty( "sourceCodeEncoding" ) );
    }
    if ( props.containsKey( "contentEncoding" ) ) {
      config.setContentEncoding( props.getProperty( "contentEncoding" ) );
    }
    if ( props.containsKey( "maxVocabularySize" ) ) {
      config.setMaxVocabularySize( Integer.parseInt( props.getProperty( "maxVocabularySize" ) ) );
    }
  }
}
