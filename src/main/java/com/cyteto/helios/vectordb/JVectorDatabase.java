/*
 * Keeps named collections of fixed-size float vectors with JSON payloads, answering
 * nearest-neighbour queries through a JVector graph index and, for hybrid collections, a
 * brute-force sparse dot-product search fused with the dense results by Reciprocal Rank Fusion.
 * Each collection lives in a directory under baseDir holding metadata.json, payloads.jsonl and
 * index.jvector, and is mirrored in memory as a CollectionData. Imports only append to the
 * in-memory lists and mark the collection dirty. saveCollection later rewrites the payload file
 * and rebuilds the whole graph index. A collection must be created or loaded in this instance
 * before chunks can be imported, while searches and lookups load it from disk on demand; close
 * saves dirty collections and releases every open index.
 */
package com.cyteto.helios.vectordb;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.jbellis.jvector.disk.ReaderSupplier;
import io.github.jbellis.jvector.disk.SimpleMappedReader;
import io.github.jbellis.jvector.graph.GraphIndexBuilder;
import io.github.jbellis.jvector.graph.GraphSearcher;
import io.github.jbellis.jvector.graph.ListRandomAccessVectorValues;
import io.github.jbellis.jvector.graph.OnHeapGraphIndex;
import io.github.jbellis.jvector.graph.RandomAccessVectorValues;
import io.github.jbellis.jvector.graph.SearchResult;
import io.github.jbellis.jvector.graph.disk.OnDiskGraphIndex;
import io.github.jbellis.jvector.graph.similarity.BuildScoreProvider;
import io.github.jbellis.jvector.util.Bits;
import io.github.jbellis.jvector.vector.VectorSimilarityFunction;
import io.github.jbellis.jvector.vector.VectorizationProvider;
import io.github.jbellis.jvector.vector.types.VectorFloat;
import io.github.jbellis.jvector.vector.types.VectorTypeSupport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JVector implementation of VectorDatabase interface.
 * Uses an on-disk graph index for vector search.
 *
 * For hybrid collections, stores a separate sparse embedding
 * and uses Reciprocal Rank Fusion (RRF) to combine results.
 */
public class JVectorDatabase implements VectorDatabase {

  /**
   * Shared by every collection to create the float vectors used for stored embeddings, imports and
   * queries.
   */
  private static final VectorTypeSupport vectorTypeSupport =
    VectorizationProvider.getInstance().getVectorTypeSupport();

  private final String baseDir;
  private final Gson gson;
  /**
   * Holds the in-memory state of each collection that has been created or loaded, keyed by
   * collection name; close empties it.
   */
  private final Map<String, CollectionData> collections;

  /**
   * Data for a single collection.
   */
  private static class CollectionData {
    /**
     * Dimension fixed when the collection is created; every stored vector, embedding and query is
     * read with exactly this many entries.
     */
    int vectorSize;
    boolean hybrid;
    /**
     * Set only after a graph has been loaded or built from index.jvector, and null otherwise;
     * search returns no results while it is null.
     */
    OnDiskGraphIndex onDiskIndex;
    ReaderSupplier readerSupplier;
    /**
     * Wraps the vectors list so the graph builder and searcher can fetch vectors by ordinal; it is
     * rebuilt whenever the index is rebuilt.
     */
    RandomAccessVectorValues vectorValues;
    /**
     * vectors and payloads are parallel lists indexed by ordinal, and idToOrdinal maps each chunk
     * ID to that shared index, so all three must grow together.
     */
    List<VectorFloat<?>> vectors;
    List<JsonObject> payloads;
    Map<String, Integer> idToOrdinal;
    // Sparse vectors stored separately, keyed by chunk ID
    Map<String, SparseVectorData> sparseVectors;
    /**
     * Set by importChunk and cleared by saveCollection; search checks it to rebuild the index
     * before querying.
     */
    boolean isDirty;

    CollectionData(int vectorSize, boolean hybrid) {
      this.vectorSize = vectorSize;
      this.hybrid = hybrid;
      this.vectors = new ArrayList<>();
      this.payloads = new ArrayList<>();
      this.idToOrdinal = new HashMap<>();
      this.sparseVectors = new HashMap<>();
      this.isDirty = false;
    }
  }

  /**
   * Stores sparse vector data (indices and values) for a chunk.
   */
  private static class SparseVectorData {
    /**
     * indices and values pair up by position; sparseDotProduct expects the indices in ascending
     * order.
     */
    int[] indices;
    float[] values;

    SparseVectorData(int[] indices, float[] values) {
      this.indices = indices;
      this.values = values;
    }
  }

  /**
   * The result of mkdirs is not checked, so a directory that cannot be created only surfaces later
   * as an IOException from file operations.
   */
  public JVectorDatabase(String baseDir) {
    this.baseDir = baseDir;
    this.gson = new Gson();
    this.collections = new ConcurrentHashMap<>();

    // Ensure base directory exists
    new File(baseDir).mkdirs();
  }

  private Path getCollectionDir(String collectionName) {
    return Paths.get(baseDir, collectionName);
  }

  private Path getIndexPath(String collectionName) {
    return getCollectionDir(collectionName).resolve("index.jvector");
  }

  /**
   * Holds one JSON record per line with the keys id, payload, vector and, when present,
   * sparseVector.
   */
  private Path getPayloadsPath(String collectionName) {
    return getCollectionDir(collectionName).resolve("payloads.jsonl");
  }

  private Path getMetadataPath(String collectionName) {
    return getCollectionDir(collectionName).resolve("metadata.json");
  }

  /**
   * When metadata.json already exists the collection is loaded from disk, and the vectorSize
   * argument is not used; the stored size applies.
   */
  @Override
  public void createCollectionIfNotExists(String collectionName, int vectorSize) throws IOException {
    // A collection already in memory is left untouched, so repeated calls never reset or reload
    // it.
    if (collections.containsKey(collectionName)) {
      return;
    }

    Path collectionDir = getCollectionDir(collectionName);
    Path metadataPath = getMetadataPath(collectionName);

    if (Files.exists(metadataPath)) {
      // Load existing collection
      loadCollection(collectionName);
    } else {
      // Create new collection
      Files.createDirectories(collectionDir);

      // The collection is registered in memory before its metadata is written, so imports work
      // straight away; the payload and index files only appear on the first save.
      CollectionData data = new CollectionData(vectorSize, false);
      collections.put(collectionName, data);

      // Save metadata
      JsonObject metadata = new JsonObject();
      metadata.addProperty("vectorSize", vectorSize);
      metadata.addProperty("hybrid", false);
      Files.writeString(metadataPath, gson.toJson(metadata));
    }
  }

  /**
   * Same flow as createCollectionIfNotExists, except that a new collection is marked hybrid; an
   * existing collection keeps whatever hybrid flag its metadata records.
   */
  @Override
  public void createHybridCollectionIfNotExists(String collectionName, int denseVectorSize) throws IOException {
    if (collections.containsKey(collectionName)) {
      return;
    }

    Path collectionDir = getCollectionDir(collectionName);
    Path metadataPath = getMetadataPath(collectionName);

    if (Files.exists(metadataPath)) {
      // Load existing collection
      loadCollection(collectionName);
    } else {
      // Create new hybrid collection
      Files.createDirectories(collectionDir);

      CollectionData data = new CollectionData(denseVectorSize, true);
      collections.put(collectionName, data);

      // Save metadata
      JsonObject metadata = new JsonObject();
      metadata.addProperty("vectorSize", denseVectorSize);
      metadata.addProperty("hybrid", true);
      Files.writeString(metadataPath, gson.toJson(metadata));
    }
  }

  /**
   * Load an existing collection from disk.
   */
  private void loadCollection(String collectionName) throws IOException {
    // Rebuilds a CollectionData from metadata.json and payloads.jsonl and maps the saved index if
    // one exists; the result replaces any entry of the same name in the map.
    Path metadataPath = getMetadataPath(collectionName);
    Path payloadsPath = getPayloadsPath(collectionName);
    Path indexPath = getIndexPath(collectionName);

    // Load metadata
    JsonObject metadata = JsonParser.parseString(Files.readString(metadataPath)).getAsJsonObject();
    // vectorSize is the only required metadata key; a missing hybrid key makes the collection
    // non-hybrid.
    JsonElement vectorSizeEl = metadata.get("vectorSize");
    if (vectorSizeEl == null) {
      throw new IOException("Malformed metadata.json for collection '" + collectionName
          + "': missing 'vectorSize'");
    }
    int vectorSize = vectorSizeEl.getAsInt();
    boolean hybrid = metadata.has("hybrid") && metadata.get("hybrid").getAsBoolean();

    CollectionData data = new CollectionData(vectorSize, hybrid);

    // Load payloads and vectors
    if (Files.exists(payloadsPath)) {
      try (BufferedReader reader = Files.newBufferedReader(payloadsPath)) {
        String line;
        // Ordinals follow line order in the file and skip blank lines, which keeps them equal to
        // positions in the vectors and payloads lists.
        int ordinal = 0;
        while ((line = reader.readLine()) != null) {
          if (line.trim().isEmpty()) continue;

          JsonObject record = JsonParser.parseString(line).getAsJsonObject();
          JsonObject payload = record.getAsJsonObject("payload");
          JsonArray vectorArray = record.getAsJsonArray("vector");
          String id = record.get("id").getAsString();

          // Parse vector
          VectorFloat<?> vector = vectorTypeSupport.createFloatVector(vectorSize);
          // Reads exactly vectorSize entries, so a shorter saved vector throws and any extra
          // entries are ignored.
          for (int i = 0; i < vectorSize; i++) {
            vector.set(i, vectorArray.get(i).getAsFloat());
          }

          data.vectors.add(vector);
          data.payloads.add(payload);
          // If the file holds the same id twice, the later line wins in idToOrdinal, but both
          // records stay in the lists.
          data.idToOrdinal.put(id, ordinal);

          // Load sparse vector if present (for hybrid collections)
          if (record.has("sparseVector")) {
            // The indices and values arrays are read pairwise using the indices length, so both
            // must have the same size.
            JsonObject sparseObj = record.getAsJsonObject("sparseVector");
            JsonArray indicesArray = sparseObj.getAsJsonArray("indices");
            JsonArray valuesArray = sparseObj.getAsJsonArray("values");
            int[] indices = new int[indicesArray.size()];
            float[] values = new float[valuesArray.size()];
            for (int i = 0; i < indices.length; i++) {
              indices[i] = indicesArray.get(i).getAsInt();
              values[i] = valuesArray.get(i).getAsFloat();
            }
            data.sparseVectors.put(id, new SparseVectorData(indices, values));
          }

          ordinal++;
        }
      }
    }

    // Load index if it exists
    if (Files.exists(indexPath) && data.vectors.size() > 0) {
      // The index is mapped only when both the file and at least one vector exist; vectorValues
      // must be set from the same list so graph ordinals resolve to the right vectors.
      data.vectorValues = new ListRandomAccessVectorValues(data.vectors, vectorSize);
      data.readerSupplier = new SimpleMappedReader.Supplier(indexPath);
      data.onDiskIndex = OnDiskGraphIndex.load(data.readerSupplier);
    }

    collections.put(collectionName, data);
  }

  /**
   * Ensure a collection is loaded (either from memory or disk).
   */
  private CollectionData ensureCollectionLoaded(String collectionName) throws IOException {
    // Unlike importChunk, this falls back to disk, so search and lookup methods work on a
    // collection that this instance has not created yet.
    CollectionData data = collections.get(collectionName);
    if (data != null) {
      return data;
    }

    Path metadataPath = getMetadataPath(collectionName);
    if (Files.exists(metadataPath)) {
      loadCollection(collectionName);
      return collections.get(collectionName);
    }

    return null;
  }

  /**
   * Save collection data to disk.
   */
  private void saveCollection(String collectionName) throws IOException {
    // Does nothing for unknown or clean collections, so close and search can call it freely.
    CollectionData data = collections.get(collectionName);
    if (data == null || !data.isDirty) {
      return;
    }

    Path payloadsPath = getPayloadsPath(collectionName);
    Path indexPath = getIndexPath(collectionName);

    // Save payloads
    try (BufferedWriter writer = Files.newBufferedWriter(payloadsPath)) {
      // The payload file is truncated and fully rewritten on every save, one line per ordinal in
      // list order.
      for (int i = 0; i < data.payloads.size(); i++) {
        JsonObject record = new JsonObject();
        record.add("payload", data.payloads.get(i));

        // Find ID for this ordinal
        String id = null;
        // Recovers the ID by scanning idToOrdinal for the entry whose value equals i, so each
        // record costs a pass over the whole map.
        for (Map.Entry<String, Integer> entry : data.idToOrdinal.entrySet()) {
          if (entry.getValue() == i) {
            id = entry.getKey();
            break;
          }
        }
        record.addProperty("id", id);

        // Save vector
        VectorFloat<?> vec = data.vectors.get(i);
        JsonArray vectorArray = new JsonArray();
        // Stores every component of the dense vector as a JSON number, which loadCollection reads
        // back in the same order.
        for (int j = 0; j < data.vectorSize; j++) {
          vectorArray.add(vec.get(j));
        }
        record.add("vector", vectorArray);

        // Save sparse vector if present (for hybrid collections)
        if (id != null && data.sparseVectors.containsKey(id)) {
          SparseVectorData sparse = data.sparseVectors.get(id);
          JsonObject sparseObj = new JsonObject();
          JsonArray indicesArray = new JsonArray();
          JsonArray valuesArray = new JsonArray();
          for (int idx : sparse.indices) {
            indicesArray.add(idx);
          }
          for (float val : sparse.values) {
            valuesArray.add(val);
          }
          sparseObj.add("indices", indicesArray);
          sparseObj.add("values", valuesArray);
          record.add("sparseVector", sparseObj);
        }

        writer.write(gson.toJson(record));
        writer.newLine();
      }
    }

    // Build/rebuild index
    if (data.vectors.size() > 0) {
      // The whole graph is rebuilt from scratch over all vectors with cosine similarity, which
      // must match the function that search uses.
      data.vectorValues = new ListRandomAccessVectorValues(data.vectors, data.vectorSize);
      BuildScoreProvider bsp = BuildScoreProvider.randomAccessScoreProvider(
        data.vectorValues, VectorSimilarityFunction.COSINE);

      // Close old index
      if (data.onDiskIndex != null) {
        // The old index and its mapped reader are closed before the new index is written to the
        // same path, and then they are reopened.
        data.onDiskIndex.close();
        data.onDiskIndex = null;
      }
      if (data.readerSupplier != null) {
        data.readerSupplier.close();
        data.readerSupplier = null;
      }

      // Build new index
      try (GraphIndexBuilder builder = new GraphIndexBuilder(bsp, data.vectorSize, 16, 100, 1.2f, 1.2f)) {
        OnHeapGraphIndex index = builder.build(data.vectorValues);
        // Writes the graph together with the vectors, so graph node numbers are the list ordinals
        // used for payload lookup.
        OnDiskGraphIndex.write(index, data.vectorValues, indexPath);
      }

      // Reopen index
      data.readerSupplier = new SimpleMappedReader.Supplier(indexPath);
      data.onDiskIndex = OnDiskGraphIndex.load(data.readerSupplier);
    }

    // Cleared only after writing and rebuilding succeed; if either throws, the collection stays
    // dirty and the next save retries.
    data.isDirty = false;
  }

  @Override
  public void importChunk(String collectionName, JsonObject chunk) throws IOException {
    // Uses only the in-memory map, so the collection must first be created or loaded in this
    // instance or an IOException is thrown.
    CollectionData data = collections.get(collectionName);
    if (data == null) {
      throw new IOException("Collection does not exist: " + collectionName);
    }

    JsonArray embeddingArray = chunk.getAsJsonArray("embedding");
    if (embeddingArray == null) {
      throw new IOException("Chunk does not have an embedding field");
    }

    // Get chunk ID
    String chunkId = chunk.has("id") ? chunk.get("id").getAsString() : UUID.randomUUID().toString();

    // Check if already exists
    if (data.idToOrdinal.containsKey(chunkId)) {
      // A chunk whose id is already stored is skipped silently, keeping the first copy; chunks
      // without an id get a random UUID and are never treated as duplicates.
      return;
    }

    // Create vector
    VectorFloat<?> vector = vectorTypeSupport.createFloatVector(data.vectorSize);
    // The embedding must have at least vectorSize entries; shorter arrays throw and extra entries
    // are dropped.
    for (int i = 0; i < data.vectorSize; i++) {
      vector.set(i, embeddingArray.get(i).getAsFloat());
    }

    // Create payload (remove embedding and sparseVector, keep the rest)
    JsonObject payload = chunk.deepCopy();
    // The payload is a deep copy of the chunk without the two vector fields; other fields,
    // including id, stay in it.
    payload.remove("embedding");
    payload.remove("sparseVector");

    // Add to collection
    int ordinal = data.vectors.size();
    // The ordinal is taken as the current list size before appending, so the new entry sits at the
    // same position in vectors and payloads.
    data.vectors.add(vector);
    data.payloads.add(payload);
    data.idToOrdinal.put(chunkId, ordinal);
    data.isDirty = true;

    // Store sparse vector if present (for hybrid collections)
    if (data.hybrid && chunk.has("sparseVector")) {
      // Sparse vectors are kept only for hybrid collections; in a plain collection the
      // sparseVector field is dropped.
      JsonObject sparseObj = chunk.getAsJsonObject("sparseVector");
      JsonArray indicesArray = sparseObj.getAsJsonArray("indices");
      JsonArray valuesArray = sparseObj.getAsJsonArray("values");
      int[] indices = new int[indicesArray.size()];
      float[] values = new float[valuesArray.size()];
      for (int i = 0; i < indices.length; i++) {
        indices[i] = indicesArray.get(i).getAsInt();
        values[i] = valuesArray.get(i).getAsFloat();
      }
      data.sparseVectors.put(chunkId, new SparseVectorData(indices, values));
    }
  }

  @Override
  public void importChunksBatch(String collectionName, JsonArray chunks) throws IOException {
    // Chunks are imported one at a time and the collection is saved once at the end, so a failing
    // chunk leaves the earlier ones imported in memory but unsaved.
    for (int i = 0; i < chunks.size(); i++) {
      importChunk(collectionName, chunks.get(i).getAsJsonObject());
    }
    // Save to disk after batch import
    saveCollection(collectionName);
  }

  /**
   * For a non-hybrid collection this behaves as a plain batch import and ignores sparse vectors.
   */
  @Override
  public void importHybridChunksBatch(String collectionName, JsonArray chunks) throws IOException {
    // Sparse vectors are stored by importChunk for hybrid collections, so the regular batch import suffices.
    importChunksBatch(collectionName, chunks);
  }

  @Override
  public JsonArray search(String collectionName, double[] queryVector, int limit, boolean verbose) throws IOException {
    // Missing collections are loaded from disk here, so search works after a restart without a
    // create call.
    CollectionData data = ensureCollectionLoaded(collectionName);
    if (data == null) {
      throw new IOException("Collection does not exist: " + collectionName);
    }

    // Ensure index is built
    if (data.isDirty) {
      // A pending import triggers a full save and index rebuild, so the first search after new
      // imports pays the build cost.
      saveCollection(collectionName);
    }

    // An empty collection, or one whose index was never built or found on disk, returns an empty
    // array and does not throw.
    if (data.vectors.isEmpty() || data.onDiskIndex == null) {
      return new JsonArray();
    }

    // Convert query vector
    VectorFloat<?> queryVec = vectorTypeSupport.createFloatVector(data.vectorSize);
    // queryVector must have at least vectorSize entries; the doubles are narrowed to float.
    for (int i = 0; i < data.vectorSize; i++) {
      queryVec.set(i, (float) queryVector[i]);
    }

    // Search
    SearchResult result = GraphSearcher.search(
      queryVec,
      limit,
      data.vectorValues,
      VectorSimilarityFunction.COSINE,
      data.onDiskIndex,
      Bits.ALL
    );

    // Convert results
    JsonArray results = new JsonArray();
    for (SearchResult.NodeScore ns : result.getNodes()) {
      JsonObject resultObj = new JsonObject();

      // Get ID for this ordinal
      String id = getIdForOrdinal(data, ns.node);
      // The graph node number is the ordinal, so it resolves both the ID and the payload; the
      // score is the cosine similarity and the payload is a copy.
      resultObj.addProperty("id", id);
      resultObj.addProperty("score", ns.score);

      // Get payload
      JsonObject payload = data.payloads.get(ns.node).deepCopy();
      resultObj.add("payload", payload);

      results.add(resultObj);
    }

    return results;
  }

  @Override
  public JsonArray hybridSearch(String collectionName, double[] denseVector, JsonObject sparseVector,
      int limit, boolean verbose) throws IOException {
    // Each side is asked for twice the limit so that the fusion has more candidates than the final
    // result holds.
    CollectionData data = ensureCollectionLoaded(collectionName);
    if (data == null) {
      throw new IOException("Collection does not exist: " + collectionName);
    }

    // Run dense search
    JsonArray denseResults = search(collectionName, denseVector, limit * 2, verbose);

    // Run sparse search using stored sparse vectors
    JsonArray sparseResults = sparseSearch(data, sparseVector, limit * 2);

    // Combine with Reciprocal Rank Fusion (RRF)
    Map<String, Double> rrfScores = new HashMap<>();
    // Collects one payload per ID for the output; a dense result's payload takes precedence over
    // the sparse one for the same ID.
    Map<String, JsonObject> payloads = new HashMap<>();

    // RRF parameter
    double k = 60.0;

    // Process dense results
    for (int i = 0; i < denseResults.size(); i++) {
      JsonObject result = denseResults.get(i).getAsJsonObject();
      String id = result.get("id").getAsString();
      // Rank i contributes 1/(60 + i + 1): first place gives 1/61 ≈ 0.01639, and an ID ranked
      // first in dense and third in sparse scores 1/61 + 1/63 ≈ 0.03226.
      double rrfScore = 1.0 / (k + i + 1);
      rrfScores.merge(id, rrfScore, Double::sum);
      payloads.put(id, result.getAsJsonObject("payload"));
    }

    // Process sparse results
    for (int i = 0; i < sparseResults.size(); i++) {
      JsonObject result = sparseResults.get(i).getAsJsonObject();
      String id = result.get("id").getAsString();
      double rrfScore = 1.0 / (k + i + 1);
      rrfScores.merge(id, rrfScore, Double::sum);
      // IDs found only by the sparse search still enter the fusion with their sparse payload.
      if (!payloads.containsKey(id)) {
        payloads.put(id, result.getAsJsonObject("payload"));
      }
    }

    // Sort by RRF score descending
    List<Map.Entry<String, Double>> sorted = new ArrayList<>(rrfScores.entrySet());
    // The output score is the fused RRF sum, not a similarity, and ties keep no defined order
    // because the entries come from a HashMap.
    sorted.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));

    // Build results
    JsonArray results = new JsonArray();
    // For a non-hybrid collection the sparse side is empty, so the ranking follows the dense order
    // alone.
    for (int i = 0; i < Math.min(limit, sorted.size()); i++) {
      Map.Entry<String, Double> entry = sorted.get(i);
      JsonObject resultObj = new JsonObject();
      resultObj.addProperty("id", entry.getKey());
      resultObj.addProperty("score", entry.getValue());
      resultObj.add("payload", payloads.get(entry.getKey()));
      results.add(resultObj);
    }

    return results;
  }

  /**
   * Loads the collection from disk when needed; a collection without sparse vectors returns an
   * empty array.
   */
  @Override
  public JsonArray sparseSearch(String collectionName, JsonObject sparseVector, int limit) throws IOException {
    CollectionData data = ensureCollectionLoaded(collectionName);
    if (data == null) {
      throw new IOException("Collection does not exist: " + collectionName);
    }

    return sparseSearch(data, sparseVector, limit);
  }

  /**
   * Internal sparse search using CollectionData.
   */
  private JsonArray sparseSearch(CollectionData data, JsonObject sparseVector, int limit) {
    // Parse query sparse vector
    JsonArray indicesArray = sparseVector.getAsJsonArray("indices");
    JsonArray valuesArray = sparseVector.getAsJsonArray("values");

    int[] queryIndices = new int[indicesArray.size()];
    float[] queryValues = new float[valuesArray.size()];
    // The indices and values arrays are read pairwise by the indices length, and the indices must
    // be ascending for sparseDotProduct.
    for (int i = 0; i < queryIndices.length; i++) {
      queryIndices[i] = indicesArray.get(i).getAsInt();
      queryValues[i] = valuesArray.get(i).getAsFloat();
    }

    // Compute sparse dot product with all stored sparse vectors
    List<Map.Entry<String, Float>> scores = new ArrayList<>();
    // Scores every stored sparse vector with no index, so the cost grows with the collection size.
    for (Map.Entry<String, SparseVectorData> entry : data.sparseVectors.entrySet()) {
      float score = sparseDotProduct(queryIndices, queryValues, entry.getValue().indices, entry.getValue().values);
      // Only positive scores count as matches, so vectors with no shared index, or with a net zero
      // or negative product, are left out.
      if (score > 0) {
        scores.add(Map.entry(entry.getKey(), score));
      }
    }

    // Sort by score descending
    scores.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));

    // Build results
    JsonArray results = new JsonArray();
    for (int i = 0; i < Math.min(limit, scores.size()); i++) {
      Map.Entry<String, Float> entry = scores.get(i);
      String id = entry.getKey();
      Integer ordinal = data.idToOrdinal.get(id);
      // IDs without an ordinal are skipped, which can return fewer than limit results.
      if (ordinal != null) {
        JsonObject resultObj = new JsonObject();
        resultObj.addProperty("id", id);
        resultObj.addProperty("score", entry.getValue());
        resultObj.add("payload", data.payloads.get(ordinal).deepCopy());
        results.add(resultObj);
      }
    }

    return results;
  }

  /**
   * Compute sparse dot product between two sparse vectors.
   * Both vectors must have sorted indices.
   */
  private float sparseDotProduct(int[] indices1, float[] values1, int[] indices2, float[] values2) {
    // Merges the two sorted index lists in one pass; for indices [2,5,9] with values [1,2,3] and
    // indices [5,9,11] with values [4,1,7], the matches at 5 and 9 give 2*4 + 3*1 = 11.
    float result = 0;
    int i = 0, j = 0;

    // The walk stops when either list runs out, since no further index can then match.
    while (i < indices1.length && j < indices2.length) {
      if (indices1[i] == indices2[j]) {
        result += values1[i] * values2[j];
        i++;
        j++;
      } else if (indices1[i] < indices2[j]) {
        i++;
      } else {
        j++;
      }
    }

    return result;
  }

  /**
   * Get the ID for a given ordinal in the collection.
   */
  private String getIdForOrdinal(CollectionData data, int ordinal) {
    // Linear scan of idToOrdinal, so each lookup costs time proportional to the collection size.
    for (Map.Entry<String, Integer> entry : data.idToOrdinal.entrySet()) {
      if (entry.getValue() == ordinal) {
        return entry.getKey();
      }
    }
    // When no ID maps to the ordinal, the ordinal itself is returned as the ID.
    return String.valueOf(ordinal);
  }

  @Override
  public JsonArray getChunksBySequence(String collectionName, String documentName,
      int minSeq, int maxSeq) throws IOException {
    // Scans every payload in ordinal order and returns those whose source.documentName matches and
    // whose source.sequenceNumber lies in the inclusive range minSeq to maxSeq.
    CollectionData data = ensureCollectionLoaded(collectionName);
    if (data == null) {
      throw new IOException("Collection does not exist: " + collectionName);
    }

    JsonArray results = new JsonArray();

    // Payloads without a source object, or whose source lacks either field, are skipped.
    for (int i = 0; i < data.payloads.size(); i++) {
      JsonObject payload = data.payloads.get(i);

      if (payload.has("source")) {
        JsonObject source = payload.getAsJsonObject("source");
        if (source.has("documentName") && source.has("sequenceNumber")) {
          String docName = source.get("documentName").getAsString();
          int seqNum = source.get("sequenceNumber").getAsInt();

          if (docName.equals(documentName) && seqNum >= minSeq && seqNum <= maxSeq) {
            JsonObject resultObj = new JsonObject();
            resultObj.addProperty("id", getIdForOrdinal(data, i));
            resultObj.add("payload", payload.deepCopy());
            results.add(resultObj);
          }
        }
      }
    }

    return results;
  }

  @Override
  public void close() throws IOException {
    // Save all dirty collections
    for (String collectionName : collections.keySet()) {
      // Every collection is saved before any index is closed, since a save may rebuild and reopen
      // the index.
      saveCollection(collectionName);
    }

    // Close all indexes
    for (CollectionData data : collections.values()) {
      // Closes the index and its mapped reader for each collection.
      if (data.onDiskIndex != null) {
        data.onDiskIndex.close();
      }
      if (data.readerSupplier != null) {
        data.readerSupplier.close();
      }
    }

    // After clearing, importChunk fails until the collection is created again, while search and
    // lookups reload it from disk.
    collections.clear();
  }

}
