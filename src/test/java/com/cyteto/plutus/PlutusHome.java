/*
 * Lays out a complete home in a given directory: two vault base directories with sample files, an
 * access-rules file, vault descriptors, helios.yaml and webdav.yaml, and then repoints user.home
 * at it. create must run before anything reads user.home or port, because both are set there. port
 * is a mutable static that tests read after create to reach the server.
 */
package com.cyteto.plutus;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A Plutus home for tests: vault "docs" with rules (everyone READ, "private" and "*.draft" hidden, "reports"
 * writable, alice DELETE, "old/kept.txt" only READ), vault "notes" without rules, helios.yaml on the LLM stand-in
 * and webdav.yaml on a free port. It is found through {@code user.home}, so PLUTUS_HOME must be unset.
 */
public class PlutusHome {

  /**
   * Appended to the sample texts so that they reach the length the ingestion step requires.
   */
  public static final String FILLER = " The rest of this paragraph only makes the file long enough to be ingested, since texts under"
      + " two hundred characters are skipped by the extraction step of every ingestion run.";

  /**
   * The rules layer scopes matched by kind, exact path, glob and name pattern; the trailing empty
   * string makes join end the text with a newline.
   */
  public static final String RULES = String.join( "\n",
      "circles:",
      "  - circle: everyone",
      "  - circle: alice",
      "    when-principal: { field: { name: value, operator: EQUALS, value: alice } }",
      "scopes:",
      "  - scope: vault",
      "    when-resource: { kind: vault }",
      "    grants:",
      "      - { grant: all-read, circle: everyone, level: READ }",
      "      - { grant: alice-delete, circle: alice, level: DELETE }",
      "  - scope: private",
      "    when-resource: { path: /private }",
      "    grants:",
      "      - { grant: hidden, circle: everyone, level: NO_ACCESS }",
      "      - { grant: alice-private, circle: alice, level: DELETE }",
      "  - scope: reports",
      "    when-resource: { path: '/reports/**' }",
      "    grants:",
      "      - { grant: reports-write, circle: everyone, level: WRITE }",
      "      - { grant: alice-reports, circle: alice, level: DELETE }",
      "  - scope: kept",
      "    when-resource: { path: /old/kept.txt }",
      "    grants:",
      "      - { grant: kept-read, circle: everyone, level: READ }",
      "  - scope: drafts",
      "    when-resource: { name-pattern: '*.draft' }",
      "    grants:",
      "      - { grant: drafts-hidden, circle: everyone, level: NO_ACCESS }", "" );

  /**
   * Written by create and read by tests to build server URLs; it holds the last value chosen.
   */
  public static int port;

  /**
   * Writes the home under {@code dir} and points {@code user.home} at it; returns the docs vault's base dir.
   */
  public static Path create( Path dir, int llmPort ) throws IOException {

    // The .plutus directory sits directly in dir, matching the user.home value set at the end.
    Path home = Files.createDirectories( dir.resolve( ".plutus" ) );
    Path docs = Files.createDirectories( dir.resolve( "docs" ) );
    Files.createDirectories( docs.resolve( "private" ) );
    Files.createDirectories( docs.resolve( "reports" ) );
    Files.createDirectories( dir.resolve( "notes" ) );
    Files.writeString( docs.resolve( "readme.txt" ), "Lunch is served at noon in the blue canteen." + FILLER );
    Files.writeString( docs.resolve( "private/secrets.txt" ), "The vault password rotates every Friday." + FILLER );
    Files.writeString( docs.resolve( "reports/roadmap.md" ), "# Roadmap\n\nThe **beta** ships in June." + FILLER );
    Files.writeString( home.resolve( "docs.argus" ), RULES );
    Files.createDirectories( home.resolve( "vaults" ) );
    // The descriptor uses absolute paths for the base dir, rules file and helios file, so it does
    // not depend on the working directory.
    Files.writeString( home.resolve( "vaults/docs.yaml" ), "name: docs\ndescription: Team documents\nbase-dir: " + docs
        + "\nargus-file: " + home.resolve( "docs.argus" ) + "\nhelios-file: " + home.resolve( "helios.yaml" ) + "\n" );
    // The notes vault uses the .yml extension and has no rules or helios file, so both extensions
    // and the bare form are exercised.
    Files.writeString( home.resolve( "vaults/notes.yml" ), "name: notes\nbase-dir: " + dir.resolve( "notes" ) + "\n" );
    String llm = "http://127.0.0.1:" + llmPort;
    // Embedding and chat both point at the local LLM server on llmPort.
    Files.writeString( home.resolve( "helios.yaml" ), "embedding-url: " + llm + "/api/embed\nembedding-model: standin-model\n"
        + "chat-llm-url: " + llm + "/v1\nchat-llm-model: standin-model\nchat-llm-provider: ollama\n" );
    // Binding to port 0 and closing at once yields a port that was free a moment ago; the server
    // is then configured to use it.
    try (ServerSocket socket = new ServerSocket( 0 )) {
      port = socket.getLocalPort();
    }
    Files.writeString( home.resolve( "webdav.yaml" ), "port: " + port + "\n" );
    // Done last, so user.home points at a home that is already complete.
    System.setProperty( "user.home", dir.toString() );
    return docs;

  }

}
