/*
 * Runs Helios ingestion and hybrid search for one vault, with both using the same Helios and site
 * settings. The constructor reads the Helios file, describes the vault's base directory as the
 * single file source with summaries turned off, and fixes a per-vault temp directory. embedAll
 * clears that temp directory before each ingestion; search opens a fresh Search for every call and
 * closes it afterwards.
 */
package com.cyteto.plutus.helios;

import com.cyteto.helios.api.ContextFilter;
import com.cyteto.helios.api.Ingestion;
import com.cyteto.helios.api.IngestionStatus;
import com.cyteto.helios.api.Search;
import com.cyteto.helios.api.SearchResult;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.site.IngestionConfig;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SourceConfig;
import com.cyteto.plutus.config.VaultConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.cli.ParseException;

public class VaultHelios {

  private final HeliosDeveloperConfig heliosConfig;

  private final SiteConfig siteConfig;

  private final Path tempDir;

  public VaultHelios( VaultConfig config, Path storageDir ) throws IOException {

    this.heliosConfig = HeliosConfigLoader.load( resolveHeliosFile( config ), storageDir );

    SiteConfig site = new SiteConfig();
    site.setName( config.getName() );
    site.setTitle( config.getDescription() );

    SourceConfig source = new SourceConfig();
    source.setUrl( "file://" + resolveBaseDir( config ) );
    source.setDepth( 10 );
    source.setFileExtensions( Arrays.asList( "txt", "pdf", "docx", "xlsx", "md" ) );

    IngestionConfig ingestion = new IngestionConfig();
    ingestion.setSources( List.of( source ) );
    ingestion.setCreateSummaries( false );
    site.setIngestion( ingestion );
    this.siteConfig = site;

    // The vault name keeps each vault's temp files in its own subdirectory of helios-temp, which
    // is the temp dir the loader always sets.
    this.tempDir = storageDir.resolve( "helios-temp" ).resolve( config.getName() );

  }

  public IngestionStatus embedAll() throws ParseException, IOException {

    // Delete the vault's temp dir before ingesting
    if ( Files.exists( tempDir ) ) {
      try (Stream<Path> stream = Files.walk( tempDir )) {
        // Reverse order visits children before their parent directory, so each directory is
        // already empty when it is deleted; failed deletes are skipped, which leaves their parent
        // directories in place.
        stream.sorted( Comparator.reverseOrder() ).forEach( p -> {
          try { Files.delete( p ); } catch ( IOException ignored ) {}
        } );
      }
    }

    return Ingestion.ingest( heliosConfig, siteConfig, false, false, 100, true, false, null, null );

  }

  public List<SearchResult> search( String query, int numResults ) throws IOException {

    // A null filter leaves the Search without a context filter.
    return search( query, numResults, null );

  }

  public List<SearchResult> search( String query, int numResults, ContextFilter filter ) throws IOException {

    Search search = new Search( heliosConfig, siteConfig );
    if ( filter != null ) {
      search.setContextFilter( filter );
    }

    try {
      return search.queryHybrid( query, numResults );
    } finally {
      // Closing in finally releases the Search even when the query throws.
      search.close();
    }

  }

  private static Path resolveHeliosFile( VaultConfig config ) {

    Path f = config.getHeliosFile();
    if ( f == null ) {
      return Path.of( "" ).toAbsolutePath().resolve( ".plutus/helios.yaml" );
    }
    // A relative helios-file resolves against the working directory, so vault/helios.yaml becomes
    // vault/helios.yaml under the current directory.
    return f.isAbsolute() ? f : Path.of( "" ).toAbsolutePath().resolve( f );

  }

  private static Path resolveBaseDir( VaultConfig config ) {

    Path baseDir = config.getBaseDir();
    return baseDir.isAbsolute() ? baseDir : Path.of( "" ).toAbsolutePath().resolve( baseDir );

  }

}
