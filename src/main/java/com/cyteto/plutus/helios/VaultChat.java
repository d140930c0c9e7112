/*
 * Answers questions about a vault's files through one Helios AgentConversation, built in the
 * constructor from the vault's Helios file and a single file source at its base directory. Each
 * ask first installs or clears a context filter on that shared agent and then asks it, so canRead
 * decides which retrieved sources a filtered user may see. Both public methods are synchronized
 * because the filter and the conversation history live on the agent across calls.
 */
package com.cyteto.plutus.helios;

import com.cyteto.helios.api.AgentAnswer;
import com.cyteto.helios.api.AgentConversation;
import com.cyteto.helios.api.Answer;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.site.IngestionConfig;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SourceConfig;
import com.cyteto.plutus.config.VaultConfig;
import com.cyteto.plutus.vault.VaultAccess;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class VaultChat {

  private final AgentConversation agent;

  private final VaultAccess access;

  private final Path baseDir;

  public VaultChat( VaultConfig config,
                    Path storageDir,
                    LlmClientConfig chatLlmConfig,
                    VaultAccess access ) throws IOException {

    HeliosDeveloperConfig heliosConfig = HeliosConfigLoader.load( resolveHeliosFile( config ), storageDir );

    SiteConfig siteConfig = new SiteConfig();
    siteConfig.setName( config.getName() );
    siteConfig.setTitle( config.getDescription() );

    SourceConfig sourceConfig = new SourceConfig();
    sourceConfig.setUrl( "file://" + resolveBaseDir( config ) );
    sourceConfig.setDepth( 10 );
    sourceConfig.setFileExtensions( Arrays.asList( "txt", "pdf", "docx", "xlsx", "md" ) );

    IngestionConfig ingestionConfig = new IngestionConfig();
    ingestionConfig.setSources( List.of( sourceConfig ) );
    siteConfig.setIngestion( ingestionConfig );
    siteConfig.getChat().setChatLlmServer( chatLlmConfig );

    if ( config.getChatPrompt() != null ) {
      siteConfig.getChat().setPrePrompt( config.getChatPrompt() );
    }

    this.agent = new AgentConversation( heliosConfig, siteConfig, false, false );
    this.access = access;
    Path baseDir = config.getBaseDir();
    // Kept for canRead, which resolves relative source paths against it the same way
    // resolveBaseDir does.
    this.baseDir = baseDir.isAbsolute() ? baseDir : Path.of( "" ).toAbsolutePath().resolve( baseDir );

  }

  /**
   * Asks a question. If userId is non-null and access permissions are active,
   * only files the user can read are used for context.
   * Null userId means local owner (no filtering).
   */
  public synchronized Answer ask( String question, String userId ) throws Exception {

    // Setting the filter and asking must happen under the same lock; otherwise another caller's
    // filter could apply to this question.
    if ( access != null && access.isActive( userId ) ) {
      agent.setContextFilter( source -> canRead( source, userId ) );
    } else {
      agent.setContextFilter( null );
    }

    AgentAnswer answer = agent.ask( question, null );
    return new Answer( answer.getText(), answer.getSources() );

  }

  public synchronized void clearHistory() {

    agent.clearHistory();

  }

  private boolean canRead( String sourceUri, String userId ) {

    try {
      File file;
      if ( sourceUri.startsWith( "file://" ) ) {
        file = new File( URI.create( sourceUri ) );
      } else {
        file = new File( sourceUri );
      }
      // A relative source such as notes/a.md resolves to baseDir/notes/a.md before the access
      // check.
      if ( !file.isAbsolute() ) {
        file = baseDir.resolve( sourceUri ).normalize().toFile();
      }
      return access.canRead( file, userId );
    } catch ( Exception e ) {
      return false;
    }

  }

  private static Path resolveHeliosFile( VaultConfig config ) {

    Path f = config.getHeliosFile();
    if ( f == null ) {
      // Without a helios-file, the loader reads .plutus/helios.yaml under the current working
      // directory.
      return Path.of( "" ).toAbsolutePath().resolve( ".plutus/helios.yaml" );
    }
    return f.isAbsolute() ? f : Path.of( "" ).toAbsolutePath().resolve( f );

  }

  private static Path resolveBaseDir( VaultConfig config ) {

    Path baseDir = config.getBaseDir();
    return baseDir.isAbsolute() ? baseDir : Path.of( "" ).toAbsolutePath().resolve( baseDir );

  }

}
