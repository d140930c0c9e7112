/*
 * Reads a vault's YAML settings into an immutable VaultConfig through the static load factory, the
 * only place the private constructor is called. The getters return values as read. Relative
 * base-dir, argus-file and helios-file paths stay relative here, and callers such as VaultChat and
 * VaultHelios resolve them against the working directory.
 */
package com.cyteto.plutus.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class VaultConfig {

  private final String name;

  private final String description;

  private final Path baseDir;

  private final Path argusFile;

  private final Path heliosFile;

  private final String chatPrompt;

  private VaultConfig( String name, String description, Path baseDir, Path argusFile, Path heliosFile, String chatPrompt ) {

    this.name = name;
    this.description = description;
    this.baseDir = baseDir;
    this.argusFile = argusFile;
    this.heliosFile = heliosFile;
    this.chatPrompt = chatPrompt;

  }

  public static VaultConfig load( Path path ) throws IOException {

    try (Reader reader = Files.newBufferedReader( path )) {

      // Each key must hold a YAML string when present, because the casts below throw
      // ClassCastException otherwise; description falls back to an empty string.
      Map map = new Yaml().load( reader );
      String name = (String) map.get( "name" );
      String description = (String) map.getOrDefault( "description", "" );
      // normalize drops redundant parts, so a base-dir of ./docs/../vault becomes vault.
      Path baseDir = Path.of( (String) map.get( "base-dir" ) ).normalize();
      String argusFileName = (String) map.get( "argus-file" );
      String heliosFileName = (String) map.get( "helios-file" );
      String chatPrompt = (String) map.get( "chat-prompt" );
      // Absent file keys stay null, which the getters report as not configured.
      Path argusPath = argusFileName != null ? Path.of( argusFileName ) : null;
      Path heliosPath = heliosFileName != null ? Path.of( heliosFileName ) : null;
      return new VaultConfig( name, description, baseDir, argusPath, heliosPath, chatPrompt );

    }

  }

  public String getName() {

    return name;

  }

  public String getDescription() {

    return description;

  }

  public Path getBaseDir() {

    return baseDir;

  }

  /**
   * Path to the ruleset file, or null if no vault-specific rules are configured.
   */
  public Path getArgusFile() {

    return argusFile;

  }

  /**
   * Path to the Helios.yaml file, or null if not configured.
   */
  public Path getHeliosFile() {

    return heliosFile;

  }

  /**
   * Custom prompt for the chat agent, or null if not configured.
   */
  public String getChatPrompt() {

    return chatPrompt;

  }

}
