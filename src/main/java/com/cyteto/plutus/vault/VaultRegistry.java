package com.cyteto.plutus.vault;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.cyteto.plutus.config.PlutusPaths;
import com.cyteto.plutus.config.VaultConfig;

/**
 * The vaults configured in the Plutus home, one YAML file each.
 */
public class VaultRegistry {

  /**
   * Reads every vault YAML in the vaults directory, sorted by name; empty when the directory is missing.
   */
  public List<VaultConfig> list() throws IOException {

    Path dir = PlutusPaths.vaultsDir();
    List<VaultConfig> vaults = new ArrayList<>();
    if ( !Files.isDirectory( dir ) ) {
      return vaults;
    }
    try (Stream<Path> files = Files.list( dir )) {
      for ( Path file : (Iterable<Path>) files::iterator ) {
        String fileName = file.getFileName().toString();
        if ( fileName.endsWith( ".yaml" ) || fileName.endsWith( ".yml" ) ) {
          vaults.add( VaultConfig.load( file ) );
        }
      }
    }
    vaults.sort( Comparator.comparing( VaultConfig::getName ) );
    return vaults;

  }

  public Vault open( String name ) throws IOException {

    for ( VaultConfig config : list() ) {
      if ( config.getName().equals( name ) ) {
        return new Vault( config );
      }
    }
    throw new IOException( "Unknown vault: " + name );

  }

}
