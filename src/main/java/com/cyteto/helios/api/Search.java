package com.cyteto.helios.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.embedding.BM25Service;
import com.cyteto.helios.embedding.EmbeddingService;
import com.cyteto.helios.embedding.OllamaEmbeddingService;
import com.cyteto.helios.embedding.SparseVector;
import com.cyteto.helios.embedding.VocabularyStats;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.vectordb.VectorDatabase;
import com.cyteto.helios.vectordb.VectorDatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Search service for querying the vector database.
 *
 * Lifecycle:
 * 1. Construct the object
 * 2. call query... methods as desired
 * 3. close() will close all internal resources.
 *
 */
public class Search {

    private static final Logger log = LogManager.getLogger(Search.class);

    private final HeliosRuntimeConfig config;
    private final String dataDir;
    private final String collectionName;
    private final SiteConfig siteConfig;
    private boolean verbose = false;
    /**
     * Candidate multiplier used only when a context filter is set. With limit 10, 30 hits are
     * fetched so that 10 can still survive filtering. If the filter rejects more than two thirds,
     * fewer than limit come back.
     */
    private static final int FILTER_MULTIPLIER = 3;

    private ContextFilter contextFilter;

    private EmbeddingService embeddingService;
    private VectorDatabase vectorDb;
    private BM25Service bm25Service;
    private VocabularyStats vocabStats;

    /**
     * Create a new Search service.
     *
     * @param config The Helios runtime configuration
     * @param siteConfig The site configuration (determines collection name and data directory)
     */
    public Search(HeliosRuntimeConfig config, SiteConfig siteConfig) {
        this.config = config;
        // Data directory and collection name are fixed at construction, so later changes to
        // siteConfig do not affect this instance.
        this.dataDir = config.getSiteDataDir(siteConfig);
        this.collectionName = config.getCollectionName(siteConfig);
        this.siteConfig = siteConfig;
    }

    /**
     * Enable verbose output.
     *
     * @param verbose true to print debug information
     * @return this instance for chaining
     */
    public Search setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * Apply the context filter to search results.
     * The filter is applied to results post-query.
     * when the filter is applied, the search will oversample results
     * to make sure we can find enough chunks for the final filter
     *
     * @param contextFilter the filter, may be null
     * @return this, for method chaining
     */
    public Search setContextFilter(ContextFilter contextFilter) {
        this.contextFilter = contextFilter;
        return this;
    }

    /**
     * Initialize services lazily.
     */
    private void initServices() throws IOException {
        // Services are created on first use and reused afterwards. close() nulls them, so a query
        // after close() creates them again.
        if (embeddingService == null) {
            embeddingService = new OllamaEmbeddingService(config.getEmbeddingServer());
        }

        if (vectorDb == null) {
            this.vectorDb = VectorDatabaseFactory.create( config, dataDir );
        }
    }

    /**
     * Initialize BM25 service for hybrid search.
     */
    private void initBM25Service() throws IOException {
        // The vocabulary is loaded once per instance. A failure to load vocab.json makes
        // queryHybrid throw before any search runs.
        if (bm25Service != null) {
            return;
        }

        String vocabFile = dataDir + "/vocab.json";
        if (verbose) {
            log.info("Loading vocabulary from: " + vocabFile);
        }

        vocabStats = VocabularyStats.load(vocabFile);
        bm25Service = new BM25Service(vocabStats);
    }

    /**
     * Search for similar chunks (dense-only mode).
     *
     * @param queryText The search query
     * @param limit Maximum number of results
     * @return List of search results ordered by relevance
     * @throws IOException if search fails
     */
    public List<SearchResult> query(String queryText, int limit) throws IOException {
        // Services are initialised before the parameters file is written, so an initialisation
        // failure leaves no file behind.
        initServices();

        writeParametersFile( queryText, limit, "dense" );

        if (verbose) {
            log.info("Searching for: \"" + queryText + "\"");
            log.info("Collection: " + collectionName);
            log.info("Generating embedding for query...");
        }

        // Generate query embedding
        double[] queryEmbedding = embeddingService.embed(queryText);
        if (verbose) {
            log.info("Embedding size: " + queryEmbedding.length);
        }

        // Without a filter, the database limit is the caller's limit and applyFilter returns the
        // list unchanged.
        int fetchLimit = contextFilter!=null ? limit * FILTER_MULTIPLIER : limit;
        JsonArray results = vectorDb.search(collectionName, queryEmbedding, fetchLimit, verbose);

        // Post-process results
        return applyFilter( parseResults( results ), limit );
    }

    /**
     * Perform hybrid search combining dense and sparse vectors.
     *
     * Hybrid search combines:
     * - Dense vectors (semantic similarity from embeddings)
     * - Sparse vectors (keyword matching using BM25)
     *
     * @param queryText The search query
     * @param limit Maximum number of results
     * @return List of search results ordered by relevance
     * @throws IOException if search fails
     */
    public List<SearchResult> queryHybrid(String queryText, int limit) throws IOException {
        initServices();
        initBM25Service();

        // The parameters file is written before the embedding call, so it reflects the query even
        // if the search then fails.
        writeParametersFile( queryText, limit, "hybrid" );

        if (verbose) {
            log.info("Searching for: \"" + queryText + "\"");
            log.info("Collection: " + collectionName);
            log.info("Mode: Hybrid (dense + sparse vectors)");
            log.info("Generating embedding for query...");
        }

        // Generate query embedding
        double[] queryEmbedding = embeddingService.embed(queryText);

        // Generate sparse vector from query
        SparseVector sparseVector = bm25Service.generateSparseVector(queryText);
        if (verbose) {
            log.info("Embedding size: " + queryEmbedding.length);
            log.info("Sparse vector size: " + sparseVector.size());
        }

        // Convert sparse vector to JSON
        Gson gson = new Gson();
        // The sparse vector must serialise to a JSON object, otherwise getAsJsonObject throws.
        JsonObject sparseVectorJson = gson.toJsonTree(sparseVector.toQdrantFormat()).getAsJsonObject();

        int fetchLimit = contextFilter!=null ? limit * FILTER_MULTIPLIER : limit;
        // The hybrid search returns a single fused score per hit. The separate dense and sparse
        // scores below are only for reporting on each result.
        JsonArray results = vectorDb.hybridSearch(collectionName, queryEmbedding, sparseVectorJson, fetchLimit, verbose);

        // Fetch dense and sparse rankings separately (larger limit to capture documents
        // that scored low on one signal but high on the other)
        int scoreLookupLimit = fetchLimit * 3;
        Map<String, Double> denseScores = buildScoreMap(
                vectorDb.search(collectionName, queryEmbedding, scoreLookupLimit, false));
        Map<String, Double> sparseScores = buildScoreMap(
                vectorDb.sparseSearch(collectionName, sparseVectorJson, scoreLookupLimit));

        return applyFilter( parseResults( results, denseScores, sparseScores ), limit );
    }

    /**
     * Build a map of point ID → score from a Qdrant vector search result array.
     */
    private Map<String, Double> buildScoreMap(JsonArray results) {
        // If an id occurs twice, the later score replaces the earlier one.
        Map<String, Double> map = new HashMap<>();
        for (int i = 0; i < results.size(); i++) {
            JsonObject r = results.get(i).getAsJsonObject();
            // Ids are read as strings so the keys match the pointId lookup in parseResults,
            // whether the id is numeric or textual.
            String id = r.get("id").getAsString();
            double score = r.get("score").getAsDouble();
            map.put(id, score);
        }
        return map;
    }
    
    /**
     * This is a side record only. It is skipped without a site config, and write failures are
     * logged rather than thrown, so the search still proceeds.
     */
    private void writeParametersFile( String queryText, int limit, String searchMode ) {
        if ( siteConfig == null ) {
            return;
        }
        Map<String,String> extraParams = new LinkedHashMap<>();
        extraParams.put( "query", queryText );
        extraParams.put( "limit", String.valueOf( limit ) );
        extraParams.put( "searchMode", searchMode );
        try {
            // The boolean argument is true only for dense mode.
            config.writeParametersFile(
                new File( config.getSiteTempDir( siteConfig ), "search-parameters.txt" ),
                "search",
                siteConfig.getName(),
                collectionName,
                "dense".equals( searchMode ),
                siteConfig.getChatLlmServer(),
                extraParams );
        } catch ( IOException e ) {
            log.warn( "Could not write parameters file: " + e.getMessage() );
        }
    }

    /**
     * Keep only results whose source passes the context filter, up to the limit.
     */
    private List<SearchResult> applyFilter(List<SearchResult> results, int limit) {
        if (contextFilter == null) {
            return results;
        }
        List<SearchResult> filtered = new ArrayList<>();
        for (SearchResult r : results) {
            // The source URL is preferred and the document name is the fallback. A result with
            // neither is kept, not dropped.
            String url = r.getSourceUrl() != null ? r.getSourceUrl() : r.getDocumentName();
            if (url == null || contextFilter.allowSource(url)) {
                filtered.add(r);
            }
            // The size is checked after each add, so iteration stops as soon as limit results have
            // passed; the original order is preserved.
            if (filtered.size() == limit) {
                break;
            }
        }
        return filtered;
    }

    /**
     * Parse Qdrant search results into domain objects.
     */
    private List<SearchResult> parseResults(JsonArray results) {
        return parseResults(results, null, null);
    }

    private List<SearchResult> parseResults(JsonArray results, Map<String, Double> denseScores, Map<String, Double> sparseScores) {
        List<SearchResult> searchResults = new ArrayList<>();

        for (int i = 0; i < results.size(); i++) {
            JsonObject result = results.get(i).getAsJsonObject();
            double score = result.get("score").getAsDouble();
            // Every hit is expected to carry a payload object. Absent payload fields simply stay
            // null on the result.
            JsonObject payload = result.getAsJsonObject("payload");

            SearchResult.Builder builder = SearchResult.builder().score(score);

            String pointId = result.get("id").getAsString();
            // The score maps are null in dense mode, leaving both sub-scores null. In hybrid mode
            // a point outside a lookup also yields null.
            if (denseScores != null) builder.denseScore(denseScores.get(pointId));
            if (sparseScores != null) builder.sparseScore(sparseScores.get(pointId));

            if (payload.has("text")) {
                builder.text(payload.get("text").getAsString());
            }

            if (payload.has("documentName")) {
                builder.documentName(payload.get("documentName").getAsString());
            }

            if (payload.has("id")) {
                builder.chunkId(payload.get("id").getAsString());
            }

            if (payload.has("source")) {
                // When "source" is present it must be a JSON object.
                JsonObject source = payload.getAsJsonObject("source");
                if (source.has("sourceUrl")) {
                    builder.sourceUrl(source.get("sourceUrl").getAsString());
                }
                if (source.has("sequenceNumber")) {
                    builder.sequenceNumber(source.get("sequenceNumber").getAsInt());
                }
            }

            if (payload.has("chapterTitle")) {
                builder.chapterTitle(payload.get("chapterTitle").getAsString());
            }

            if (payload.has("lineNumber")) {
                builder.lineNumber(payload.get("lineNumber").getAsInt());
            }

            searchResults.add(builder.build());
        }

        return searchResults;
    }

    /**
     * Close the vector database connection and release resources.
     * This method should be called when the Search object is no longer needed.
     */
    public void close() {
        // vectorDb is nulled even if closing fails, so repeated close() calls are harmless.
        if (vectorDb != null) {
            try {
                vectorDb.close();
            } catch (IOException e) {
                log.warn("Error closing vector database: " + e.getMessage());
            }
            vectorDb = null;
        }
        embeddingService = null;
        bm25Service = null;
        vocabStats = null;
    }
}
