package com.cyteto.plutus.vault;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.cyteto.plutus.config.VaultConfig;

/**
 * The files of one vault, addressed by paths relative to its base directory.
 */
public class Vault {

  private final VaultConfig config;

  public Vault( VaultConfig config ) {

    this.config = config;

  }

  public VaultConfig getConfig() {

    return config;

  }

  /**
   * Resolves a vault-relative path against the base directory, in the form the base directory is configured.
   */
  public Path resolve( Path relative ) {

    return config.getBaseDir().resolve( relative ).normalize();

  }

  /**
   * Lists the entries of a vault directory as vault-relative paths, sorted by name.
   */
  public List<Path> list( Path dir ) throws IOException {

    try (Stream<Path> entries = Files.list( resolve( dir ) )) {
      return entries.map( p -> dir.resolve( p.getFileName() ) ).sorted().collect( Collectors.toList() );
    }

  }

  /**
   * Copies a file into the vault, creating the folders of the target.
   */
  public void add( Path source, Path target ) throws IOException {

    Path dest = resolve( target );
    if ( dest.getParent() != null ) {
      Files.createDirectories( dest.getParent() );
    }
    Files.copy( source, dest, StandardCopyOption.REPLACE_EXISTING );

  }

  public void remove( Path relative ) throws IOException {

    Files.delete( resolve( relative ) );

  }

}
