package com.cyteto.helios.vectordb;

import com.cyteto.helios.config.HeliosRuntimeConfig;

/**
 * Factory for creating VectorDatabase instances based on configuration.
 */
public class VectorDatabaseFactory {

  /**
   * Lowercase, because the configured type is lowercased before matching.
   */
  public static final String QDRANT = "qdrant";
  public static final String JVECTOR = "jvector";

  /**
   * Create a VectorDatabase instance based on the runtime configuration.
   *
   * @param config The runtime configuration
   * @return VectorDatabase instance (QdrantVectorDatabase or JVectorDatabase)
   */
  public static VectorDatabase create(HeliosRuntimeConfig config) {
    // With no data directory, the JVector path comes from the configuration.
    return create(config, null);
  }

  /**
   * Create a VectorDatabase instance with an optional data directory.
   *
   * @param config The runtime configuration
   * @param dataDir Additional data directory used by JVector, or null for the configured one
   * @return VectorDatabase instance
   */
  public static VectorDatabase create(HeliosRuntimeConfig config, String dataDir) {
    String dbType = config.getVectorDatabase();

    // Matching ignores case; a null type throws NullPointerException.
    switch (dbType.toLowerCase()) {
      case QDRANT:
        return new QdrantVectorDatabase(config.getQdrantUrl());

      case JVECTOR:
        // A given data directory gets a "jvector" subdirectory; the configured path is used as is.
        String jvectorDir = dataDir != null ? dataDir + "/jvector" : config.getJvectorDataDir();
        // Each call returns a new instance with its own cache, so two instances on one directory
        // do not see each other's unsaved imports.
        return new JVectorDatabase(jvectorDir);

      default:
        throw new IllegalArgumentException("Unknown vector database type: " + dbType +
            ". Supported types: " + QDRANT + ", " + JVECTOR);
    }
  }

  /**
   * Create a VectorDatabase instance with explicit configuration.
   *
   * @param type Database type (qdrant or jvector)
   * @param url Connection URL (for Qdrant) or data path (for JVector)
   * @return VectorDatabase instance
   */
  public static VectorDatabase create(String type, String url) {
    switch (type.toLowerCase()) {
      case QDRANT:
        return new QdrantVectorDatabase(url);

      case JVECTOR:
        // For JVector, url is used directly as the base directory.
        return new JVectorDatabase(url);

      default:
        throw new IllegalArgumentException("Unknown vector database type: " + type);
    }
  }

}
