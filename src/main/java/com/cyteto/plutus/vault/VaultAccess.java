package com.cyteto.plutus.vault;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.base.BaseArgusManager;
import com.cyteto.argus.base.SimplePrincipal;
import com.cyteto.argus.files.FileResource;
import com.cyteto.argus.files.FileSystemContext;
import com.cyteto.argus.io.ArgusIO;
import com.cyteto.plutus.config.VaultConfig;

/**
 * The access rules of one vault: the levels its argus file (and optionally the global rules) give a principal on its
 * files.
 * <p>
 * The principal of the one-argument forms is the JVM property {@code argus.principal}, which the web login sets. No
 * principal means the local owner, and a vault without rules has none: both get {@link AccessLevel#CHANGE_RIGHTS}.
 */
public class VaultAccess {

  private static final String PRINCIPAL_PROPERTY = "argus.principal";

  private final FileSystemContext context;

  private final File root;

  /** Null when the vault has no rules at all. */
  private BaseArgusManager manager;

  public VaultAccess( VaultConfig config, FileSystemContext context ) throws IOException {

    this( config, context, null );

  }

  private VaultAccess( VaultConfig config, FileSystemContext context, File globalArgusFile ) throws IOException {

    this.context = context;
    this.root = resolveBase( config.getBaseDir() ).toFile();
    if ( globalArgusFile != null ) {
      load( globalArgusFile );
    }
    if ( config.getArgusFile() != null ) {
      load( config.getArgusFile().toFile() );
    }

  }

  /**
   * The vault's rules together with the global rules file; the vault's rules are read last.
   */
  public static VaultAccess withGlobalArgus( VaultConfig config, FileSystemContext context, File globalArgusFile )
      throws IOException {

    return new VaultAccess( config, context, globalArgusFile );

  }

  /**
   * The absolute, normalised form of a vault base directory.
   */
  public static Path resolveBase( Path baseDir ) {

    return baseDir.toAbsolutePath().normalize();

  }

  public boolean isActive() {

    return isActive( System.getProperty( PRINCIPAL_PROPERTY ) );

  }

  public boolean isActive( String principal ) {

    return principal != null && !principal.isBlank();

  }

  public AccessLevel getAccessLevel( File file ) {

    return getAccessLevel( file, System.getProperty( PRINCIPAL_PROPERTY ) );

  }

  public AccessLevel getAccessLevel( File file, String principal ) {

    if ( !isActive( principal ) || manager == null ) {
      return AccessLevel.CHANGE_RIGHTS;
    }
    FileResource resource = new FileResource( file.toPath().toAbsolutePath().normalize().toFile(), root );
    return manager.getAccessLevel( new SimplePrincipal( principal ), resource, context, null, AccessLevel.NO_ACCESS );

  }

  public boolean canRead( File file ) {

    return getAccessLevel( file ).grants( AccessLevel.READ );

  }

  public boolean canRead( File file, String principal ) {

    return getAccessLevel( file, principal ).grants( AccessLevel.READ );

  }

  public boolean canWrite( File file ) {

    return getAccessLevel( file ).grants( AccessLevel.WRITE );

  }

  public boolean canWrite( File file, String principal ) {

    return getAccessLevel( file, principal ).grants( AccessLevel.WRITE );

  }

  public boolean canDelete( File file ) {

    return getAccessLevel( file ).grants( AccessLevel.DELETE );

  }

  public boolean canDelete( File file, String principal ) {

    return getAccessLevel( file, principal ).grants( AccessLevel.DELETE );

  }

  public boolean isAccessible( File file ) {

    return getAccessLevel( file ) != AccessLevel.NO_ACCESS;

  }

  public boolean isAccessible( Path path, String principal ) {

    return getAccessLevel( path.toFile(), principal ) != AccessLevel.NO_ACCESS;

  }

  /**
   * Reads a rules file into the manager, made on first use with the matchers of ArgusFilesCli.
   */
  private void load( File argusFile ) throws IOException {

    if ( manager == null ) {
      manager = new BaseArgusManager() {
      };
      manager.setKindMatcher( r -> r instanceof FileResource ? ( (FileResource) r ).getKind() : null );
      manager.setNameMatcher( r -> r instanceof FileResource ? ( (FileResource) r ).getFile().getName() : null );
      manager.setPathMatcher( r -> r instanceof FileResource ? ( (FileResource) r ).getVaultPath() : null );
    }
    ArgusIO.importFrom( argusFile, manager );

  }

}
