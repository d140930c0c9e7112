package com.cyteto.helios.vectordb;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * A store of chunk vectors with dense, sparse and hybrid search.
 * Search results are [{"id", "score", "payload"}]; the payload is the chunk without its vectors.
 */
public interface VectorDatabase {

  void createCollectionIfNotExists(String collectionName, int vectorSize) throws IOException;

  void createHybridCollectionIfNotExists(String collectionName, int denseVectorSize) throws IOException;

  void importChunk(String collectionName, JsonObject chunk) throws IOException;

  void importChunksBatch(String collectionName, JsonArray chunks) throws IOException;

  void importHybridChunksBatch(String collectionName, JsonArray chunks) throws IOException;

  JsonArray search(String collectionName, double[] queryVector, int limit, boolean verbose) throws IOException;

  JsonArray hybridSearch(String collectionName, double[] denseVector, JsonObject sparseVector,
      int limit, boolean verbose) throws IOException;

  JsonArray sparseSearch(String collectionName, JsonObject sparseVector, int limit) throws IOException;

  /**
   * Chunks of one document with sequence numbers from minSeq to maxSeq (inclusive), as [{"id", "payload"}].
   */
  JsonArray getChunksBySequence(String collectionName, String documentName, int minSeq, int maxSeq) throws IOException;

  void close() throws IOException;
}
