package com.cyteto.plutus.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Configuration for the WebDAV server.
 * <p>
 * Location: ~/.plutus/webdav.yaml
 * <pre>
 * port: 8028
 * global-argus-file: /path/to/webdav.argus.yaml
 * </pre>
 */
public class WebdavConfig {

  /**
   * Used when webdav.yaml is missing, empty or has no port key.
   */
  private static final int DEFAULT_PORT = 8028;

  private final int port;

  private final Path globalArgusFile;

  private WebdavConfig( int port, Path globalArgusFile ) {

    this.port = port;
    this.globalArgusFile = globalArgusFile;

  }

  /**
   * Loads the WebDAV configuration from ~/.plutus/webdav.yaml.
   * Returns default configuration if the file does not exist or is empty.
   */
  public static WebdavConfig load() throws IOException {

    // The location follows PlutusPaths.home(), which is resolved anew on each load.
    Path configFile = PlutusPaths.home().resolve( "webdav.yaml" );
    if ( !Files.exists( configFile ) ) {
      return new WebdavConfig( DEFAULT_PORT, null );
    }

    try (Reader reader = Files.newBufferedReader( configFile )) {
      Map map = new Yaml().load( reader );
      // An empty or comments-only file loads as null and counts as a missing one.
      if ( map == null ) {
        return new WebdavConfig( DEFAULT_PORT, null );
      }
      // The port must be an unquoted YAML integer; a quoted value throws ClassCastException. The
      // value is not range-checked.
      int port = (Integer) map.getOrDefault( "port", DEFAULT_PORT );
      String globalArgusFileName = (String) map.get( "global-argus-file" );
      // Relative paths are kept as written.
      Path globalArgusPath = globalArgusFileName != null ? Path.of( globalArgusFileName ) : null;
      return new WebdavConfig( port, globalArgusPath );
    }

  }

  /**
   * The port to listen on.
   */
  public int getPort() {

    return port;

  }

  /**
   * Path to the global ruleset file, or null if no global rules are configured.
   */
  public Path getGlobalArgusFile() {

    return globalArgusFile;

  }

}
