/*
 * Stores chunk JSON objects as points in Qdrant collections and searches them, sending JSON over
 * HTTP. All requests share one HttpClient and a base URL kept without trailing slashes. call turns
 * any non-2xx status into an IOException, while exists treats 404 as an answer. Imports split each
 * chunk into named vectors plus a payload that holds the rest of the chunk. Searches map points
 * back to id/score/payload results, and hybridSearch merges one dense and one sparse search by
 * rank.
 */
package com.cyteto.helios.vectordb;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Qdrant implementation of VectorDatabase over Qdrant's REST API.
 * Collections hold a named dense vector "dense" and, when hybrid, a named sparse vector "sparse".
 * Hybrid search fuses one dense and one sparse search with Reciprocal Rank Fusion here on the
 * client, as JVectorDatabase does.
 */
public class QdrantVectorDatabase implements VectorDatabase {

  private final String url;
  private final HttpClient client = HttpClient.newHttpClient();

  public QdrantVectorDatabase(String url) {
    // Trailing slashes are stripped because every path appended later starts with "/", so a base
    // given as ".../" or ".//" still joins without a double slash.
    this.url = url.replaceAll("/+$", "");
  }

  /**
   * Sends one request and parses the reply body as a JSON object; a null body is sent as an empty
   * body. Any status outside 200-299 becomes an IOException carrying the server's reply text, so a
   * failed reply never reaches callers as data.
   */
  private JsonObject call(String method, String path, JsonObject body) throws IOException {
    HttpRequest.Builder request = HttpRequest.newBuilder().uri(URI.create(url + path))
        .header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body.toString()));
    try {
      HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() / 100 != 2) {
        throw new IOException("Qdrant returned HTTP " + response.statusCode() + " for " + method + " " + path
            + ": " + response.body());
      }
      return JsonParser.parseString(response.body()).getAsJsonObject();
    } catch (InterruptedException e) {
      // The interrupt flag is restored before wrapping, so code further up the stack can still see
      // that the thread was interrupted.
      Thread.currentThread().interrupt();
      throw new IOException("Request interrupted", e);
    }
  }

  /**
   * Probes the collection with a GET. 404 means absent and other 2xx means present; any other
   * status is thrown rather than read as false.
   */
  private boolean exists(String collectionName) throws IOException {
    try {
      HttpResponse<String> response = client.send(HttpRequest.newBuilder()
          .uri(URI.create(url + "/collections/" + collectionName)).GET().build(),
          HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() == 404) {
        return false;
      }
      if (response.statusCode() / 100 != 2) {
        throw new IOException("Qdrant returned HTTP " + response.statusCode() + ": " + response.body());
      }
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Request interrupted", e);
    }
  }

  /**
   * Returns early when the collection already exists, so an existing collection's vector size or
   * sparse setting is neither checked nor changed. Hybrid collections also declare the sparse
   * vector "sparse" with an empty configuration object.
   */
  private void create(String collectionName, int vectorSize, boolean hybrid) throws IOException {
    if (exists(collectionName)) {
      return;
    }
    JsonObject dense = new JsonObject();
    dense.addProperty("size", vectorSize);
    dense.addProperty("distance", "Cosine");
    JsonObject vectors = new JsonObject();
    vectors.add("dense", dense);
    JsonObject body = new JsonObject();
    body.add("vectors", vectors);
    if (hybrid) {
      JsonObject sparse = new JsonObject();
      sparse.add("sparse", new JsonObject());
      body.add("sparse_vectors", sparse);
    }
    call("PUT", "/collections/" + collectionName, body);
  }

  @Override
  public void createCollectionIfNotExists(String collectionName, int vectorSize) throws IOException {
    create(collectionName, vectorSize, false);
  }

  /**
   * Only collections made this way have the "sparse" slot that importHybridChunksBatch fills and
   * sparseSearch queries.
   */
  @Override
  public void createHybridCollectionIfNotExists(String collectionName, int denseVectorSize) throws IOException {
    create(collectionName, denseVectorSize, true);
  }

  /**
   * Chunk ids are not valid Qdrant ids, so the point id is a UUID derived from the chunk id.
   */
  private JsonObject toPoint(JsonObject chunk) throws IOException {
    JsonArray embedding = chunk.getAsJsonArray("embedding");
    // getAsJsonArray returns null when the field is absent, which is turned into an IOException
    // here.
    if (embedding == null) {
      throw new IOException("Chunk does not have an embedding field");
    }
    JsonObject vector = new JsonObject();
    vector.add("dense", embedding);
    if (chunk.has("sparseVector")) {
      vector.add("sparse", chunk.get("sparseVector"));
    }
    // The deep copy leaves the caller's chunk untouched while the stored payload loses both vector
    // fields.
    JsonObject payload = chunk.deepCopy();
    payload.remove("embedding");
    payload.remove("sparseVector");
    JsonObject point = new JsonObject();
    // nameUUIDFromBytes gives a name-based UUID, so the same chunk id always maps to the same
    // point and re-importing overwrites it instead of adding a duplicate. A chunk without an id
    // gets a random UUID and is added anew on every import.
    point.addProperty("id", chunk.has("id")
        ? UUID.nameUUIDFromBytes(chunk.get("id").getAsString().getBytes(StandardCharsets.UTF_8)).toString()
        : UUID.randomUUID().toString());
    point.add("vector", vector);
    point.add("payload", payload);
    return point;
  }

  /**
   * All chunks are converted before the single PUT, so a chunk without an embedding aborts the
   * whole batch before anything is written. wait=true makes Qdrant reply only once the points are
   * applied, so a search right afterwards sees them.
   */
  private void upsert(String collectionName, JsonArray chunks, boolean hybrid) throws IOException {
    JsonArray points = new JsonArray();
    for (JsonElement chunk : chunks) {
      JsonObject point = toPoint(chunk.getAsJsonObject());
      if (!hybrid) {
        // Plain imports drop a sparse vector the chunk may carry, since a collection made without
        // sparse_vectors has no "sparse" slot.
        point.getAsJsonObject("vector").remove("sparse");
      }
      points.add(point);
    }
    JsonObject body = new JsonObject();
    body.add("points", points);
    call("PUT", "/collections/" + collectionName + "/points?wait=true", body);
  }

  @Override
  public void importChunk(String collectionName, JsonObject chunk) throws IOException {
    JsonArray chunks = new JsonArray();
    chunks.add(chunk);
    upsert(collectionName, chunks, false);
  }

  @Override
  public void importChunksBatch(String collectionName, JsonArray chunks) throws IOException {
    upsert(collectionName, chunks, false);
  }

  @Override
  public void importHybridChunksBatch(String collectionName, JsonArray chunks) throws IOException {
    upsert(collectionName, chunks, true);
  }

  /**
   * Results carry the chunk id from the payload when there is one, else the point id.
   */
  private JsonArray toResults(JsonArray points, boolean withScore) {
    JsonArray results = new JsonArray();
    for (JsonElement element : points) {
      JsonObject point = element.getAsJsonObject();
      // A missing or non-object payload becomes an empty object, so every result has a payload
      // object.
      JsonObject payload = point.has("payload") && point.get("payload").isJsonObject()
          ? point.getAsJsonObject("payload") : new JsonObject();
      JsonObject result = new JsonObject();
      // With no chunk id in the payload the point's UUID is returned instead.
      result.addProperty("id", payload.has("id") ? payload.get("id").getAsString() : point.get("id").getAsString());
      if (withScore) {
        // Scroll results carry no score, so they are converted with withScore false.
        result.add("score", point.get("score"));
      }
      result.add("payload", payload);
      results.add(result);
    }
    return results;
  }

  /**
   * One body shape serves both vector kinds: a plain number array for "dense", or the caller's
   * sparse vector object for "sparse".
   */
  private JsonArray searchNamed(String collectionName, String name, JsonElement vector, int limit) throws IOException {
    JsonObject named = new JsonObject();
    named.addProperty("name", name);
    named.add("vector", vector);
    JsonObject body = new JsonObject();
    body.add("vector", named);
    body.addProperty("limit", limit);
    body.addProperty("with_payload", true);
    JsonObject response = call("POST", "/collections/" + collectionName + "/points/search", body);
    return toResults(response.getAsJsonArray("result"), true);
  }

  @Override
  public JsonArray search(String collectionName, double[] queryVector, int limit, boolean verbose) throws IOException {
    JsonArray vector = new JsonArray();
    for (double v : queryVector) {
      vector.add(v);
    }
    return searchNamed(collectionName, "dense", vector, limit);
  }

  @Override
  public JsonArray sparseSearch(String collectionName, JsonObject sparseVector, int limit) throws IOException {
    return searchNamed(collectionName, "sparse", sparseVector, limit);
  }

  @Override
  public JsonArray hybridSearch(String collectionName, double[] denseVector, JsonObject sparseVector,
      int limit, boolean verbose) throws IOException {
    // Each list asks for twice the limit, so an id ranked low in one list but high in the other
    // can still reach the fused top limit.
    JsonArray denseResults = search(collectionName, denseVector, limit * 2, verbose);
    JsonArray sparseResults = sparseSearch(collectionName, sparseVector, limit * 2);

    // Reciprocal Rank Fusion with k = 60; the dense payload wins when an id is in both lists.
    Map<String, Double> rrfScores = new HashMap<>();
    Map<String, JsonObject> payloads = new HashMap<>();
    for (JsonArray list : new JsonArray[] {denseResults, sparseResults}) {
      for (int i = 0; i < list.size(); i++) {
        JsonObject result = list.get(i).getAsJsonObject();
        String id = result.get("id").getAsString();
        // An id scores 1/(60 + rank) in each list, with rank counting from 1, and the two scores
        // add. First in both lists gives 1/61 + 1/61 ≈ 0.0328. First in the dense list only gives
        // 1/61 ≈ 0.0164. Agreement between the searches therefore outranks a single top hit.
        rrfScores.merge(id, 1.0 / (60.0 + i + 1), Double::sum);
        payloads.putIfAbsent(id, result.getAsJsonObject("payload"));
      }
    }
    List<Map.Entry<String, Double>> sorted = new ArrayList<>(rrfScores.entrySet());
    // The sort is stable, so tied scores keep the HashMap's iteration order, which is unspecified.
    sorted.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));

    JsonArray results = new JsonArray();
    for (int i = 0; i < Math.min(limit, sorted.size()); i++) {
      JsonObject result = new JsonObject();
      result.addProperty("id", sorted.get(i).getKey());
      // This is the fused value, not a similarity, so it cannot be compared with scores from
      // search or sparseSearch.
      result.addProperty("score", sorted.get(i).getValue());
      result.add("payload", payloads.get(sorted.get(i).getKey()));
      results.add(result);
    }
    return results;
  }

  @Override
  public JsonArray getChunksBySequence(String collectionName, String documentName,
      int minSeq, int maxSeq) throws IOException {
    // The payload fields source.documentName (exact match) and source.sequenceNumber (inclusive
    // range) are combined under must, so a point must satisfy both.
    JsonObject docMatch = new JsonObject();
    docMatch.addProperty("value", documentName);
    JsonObject docCondition = new JsonObject();
    docCondition.addProperty("key", "source.documentName");
    docCondition.add("match", docMatch);
    JsonObject range = new JsonObject();
    range.addProperty("gte", minSeq);
    range.addProperty("lte", maxSeq);
    JsonObject seqCondition = new JsonObject();
    seqCondition.addProperty("key", "source.sequenceNumber");
    seqCondition.add("range", range);
    JsonArray must = new JsonArray();
    must.add(docCondition);
    must.add(seqCondition);
    JsonObject filter = new JsonObject();
    filter.add("must", must);

    JsonArray results = new JsonArray();
    JsonElement offset = null;
    do {
      JsonObject body = new JsonObject();
      body.add("filter", filter);
      // The page size is the width of the range, at least 1. For example, minSeq 3 and maxSeq 7
      // ask for 5 points per page, and an inverted range asks for 1.
      body.addProperty("limit", Math.max(1, maxSeq - minSeq + 1));
      body.addProperty("with_payload", true);
      body.addProperty("with_vector", false);
      if (offset != null) {
        body.add("offset", offset);
      }
      JsonObject result = call("POST", "/collections/" + collectionName + "/points/scroll", body)
          .getAsJsonObject("result");
      results.addAll(toResults(result.getAsJsonArray("points"), false));
      // The loop ends when next_page_offset is absent or JSON null, so all matches are collected
      // even if more points match than fit on one page. The results are not sorted by sequence
      // number here.
      offset = result.get("next_page_offset");
    } while (offset != null && !offset.isJsonNull());
    return results;
  }

  @Override
  public void close() throws IOException {
    // Nothing is held on the server side.
  }
}
