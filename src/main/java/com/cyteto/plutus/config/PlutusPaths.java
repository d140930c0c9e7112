package com.cyteto.plutus.config;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Resolves the Plutus home directory (~/.plutus by default, overridable by PLUTUS_HOME).
 */
public class PlutusPaths {

  private static final String ENV_VAR = "PLUTUS_HOME";

  private static final String DIR_NAME = ".plutus";

  /**
   * Returns the Plutus home directory.
   * <p>
   * Resolution order:
   * <ol>
   *   <li>PLUTUS_HOME environment variable</li>
   *   <li>./.plutus in the current working directory</li>
   *   <li>{@code ~/.plutus} in the user's home directory</li>
   * </ol>
   */
  public static Path home() {
    String envHome = System.getenv( ENV_VAR );
    // A blank PLUTUS_HOME counts as unset, so lookup falls through to the local directory.
    if ( envHome != null && !envHome.isBlank() ) {
      return Path.of( envHome );
    }
    // A relative path, resolved against the working directory, and used only if that directory
    // already exists.
    Path localHome = Path.of( DIR_NAME );
    if ( Files.isDirectory( localHome ) ) {
      return localHome;
    }
    // Returned even if it does not exist yet.
    return Path.of( System.getProperty( "user.home" ), DIR_NAME );
  }

  /**
   * Returns the vaults directory (~/.plutus/vaults).
   */
  public static Path vaultsDir() {
    // home() is evaluated on every call, so this follows changes to the environment and working
    // directory.
    return home().resolve( "vaults" );
  }

  /**
   * Returns the current-vault marker file (~/.plutus/current-vault).
   */
  public static Path currentVaultFile() {
    return home().resolve( "current-vault" );
  }

}
