/*
 * Runs one hybrid dense-and-sparse scenario against both VectorDatabase types made by
 * VectorDatabaseFactory: "qdrant" points at a local HTTP server started for each run, and
 * "jvector" at a temporary directory. Four one-hot chunks are imported, then dense, sparse, hybrid
 * and sequence-window lookups are checked. A search after close is expected to fail.
 */
package com.cyteto.helios.vectordb;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import stubs.QdrantStandIn;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class VectorDatabasesTest {

  /**
   * Builds the JSON by string concatenation, so id and doc must not contain quotes, and embedding
   * and sparse are spliced in as raw JSON; the chunk text is always "text " plus the id.
   */
  static JsonObject chunk(String id, String doc, int seq, String embedding, String sparse) {
    return JsonParser.parseString("{\"id\":\"" + id + "\",\"text\":\"text " + id + "\",\"documentName\":\"" + doc
        + "\",\"source\":{\"documentName\":\"" + doc + "\",\"sequenceNumber\":" + seq + "},\"embedding\":" + embedding
        + ",\"sparseVector\":" + sparse + "}").getAsJsonObject();
  }

  static JsonObject sparse(String json) {
    return JsonParser.parseString(json).getAsJsonObject();
  }

  static String top(JsonArray results) {
    return results.get(0).getAsJsonObject().get("id").getAsString();
  }

  @ParameterizedTest
  @ValueSource(strings = {"qdrant", "jvector"})
  void hybridChunksAreFoundByEverySearch(String type, @TempDir Path dir) throws IOException {
    HttpServer qdrant = QdrantStandIn.start(0);
    // The qdrant server starts even for jvector, so the finally block can always stop it.
    String url = type.equals("qdrant") ? "http://127.0.0.1:" + qdrant.getAddress().getPort() : dir.toString();
    try {
      VectorDatabase db = VectorDatabaseFactory.create(type, url);
      db.createHybridCollectionIfNotExists("docs", 4);
      // A second create on an existing collection must not throw.
      db.createHybridCollectionIfNotExists("docs", 4);
      JsonArray chunks = new JsonArray();
      chunks.add(chunk("c1", "a", 0, "[1,0,0,0]", "{\"indices\":[0],\"values\":[1.0]}"));
      chunks.add(chunk("c2", "a", 1, "[0,1,0,0]", "{\"indices\":[1],\"values\":[1.0]}"));
      chunks.add(chunk("c3", "a", 2, "[0,0,1,0]", "{\"indices\":[2],\"values\":[1.0]}"));
      // c4 shares sequence number 1 with c2 but sits in document "b", and it shares sparse index 0
      // with c1 at half the weight.
      chunks.add(chunk("c4", "b", 1, "[0,0,0,1]", "{\"indices\":[0,3],\"values\":[0.5,1.0]}"));
      db.importHybridChunksBatch("docs", chunks);

      // Dense ranks c2 over c1, sparse ranks c1 over c4; fused, c1 comes first.
      double[] dense = {0.6, 0.8, 0, 0};
      JsonObject query = sparse("{\"indices\":[0],\"values\":[1.0]}");
      // Dense scores against the query are c1 0.6, c2 0.8, and 0 for c3 and c4.
      assertEquals("c2", top(db.search("docs", dense, 2, false)));
      JsonArray sparseHits = db.sparseSearch("docs", query, 5);
      assertEquals("c1", top(sparseHits));
      // Only c1 (1.0) and c4 (0.5) have index 0, so two hits come back although five are allowed.
      assertEquals(2, sparseHits.size());
      JsonArray hybrid = db.hybridSearch("docs", dense, query, 3, false);
      assertEquals("c1", top(hybrid));
      // Hybrid hits carry the chunk text under "payload".
      assertEquals("text c1", hybrid.get(0).getAsJsonObject().getAsJsonObject("payload").get("text").getAsString());

      Set<String> window = new HashSet<>();
      // The range 1 to 2 in document "a" yields c2 and c3 but not c4, so both bounds count and the
      // document filters.
      db.getChunksBySequence("docs", "a", 1, 2).forEach(r -> window.add(r.getAsJsonObject().get("id").getAsString()));
      assertEquals(Set.of("c2", "c3"), window);
      db.close();
      assertThrows(IOException.class, () -> db.search("missing", dense, 2, false));
    } finally {
      qdrant.stop(0);
    }
  }
}
