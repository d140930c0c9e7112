package com.cyteto.helios.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.embedding.BM25Service;
import com.cyteto.helios.embedding.EmbeddingService;
import com.cyteto.helios.embedding.OllamaEmbeddingService;
import com.cyteto.helios.embedding.SparseVector;
import com.cyteto.helios.embedding.VocabularyStats;
import com.cyteto.helios.llm.Message;
import com.cyteto.helios.llmclient.ChatResponse;
import com.cyteto.helios.llmclient.LlmClient;
import com.cyteto.helios.llmclient.LlmClientFactory;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.vectordb.VectorDatabase;
import com.cyteto.helios.vectordb.VectorDatabaseFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages a multi-turn conversation with stateless retrieval.
 * Each question triggers a fresh vector DB search; only the conversation
 * history (user question + assistant answer pairs) is retained.
 */
public class Conversation {

    private static final Logger log = LogManager.getLogger(Conversation.class);

    private final HeliosRuntimeConfig config;
    private final boolean verbose;
    private final boolean denseOnly;
    private final List<Message> history = new ArrayList<>();
    private final SiteConfig siteConfig;

    private ProgressTracker progressTracker;

    // Fine-grained context filter (optional). Restricts retrieval to sources
    // it allows. When null, no filtering is applied.
    private ContextFilter contextFilter;

    // Lazily initialized services
    private boolean parametersWritten = false;
    private EmbeddingService embeddingService;
    private VectorDatabase vectorDb;
    private LlmClient llmService;
    private BM25Service bm25Service;  // null if denseOnly or no vocab available

    public Conversation(HeliosRuntimeConfig config, SiteConfig siteConfig,
                        boolean verbose, boolean denseOnly) {
        this(config, siteConfig, verbose, denseOnly, null);
    }

    public Conversation(HeliosRuntimeConfig config, SiteConfig siteConfig,
                        boolean verbose, boolean denseOnly, ProgressTracker progressTracker) {
        this.config = config;
        this.siteConfig = siteConfig;
        this.verbose = verbose;
        this.denseOnly = denseOnly;
        this.progressTracker = progressTracker;
    }

    public void setProgressTracker(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }

    /**
     * Sets an optional fine-grained context filter.
     */
    public void setContextFilter(ContextFilter contextFilter) {
        this.contextFilter = contextFilter;
    }

    /**
     * Initializes services needed for search. Idempotent — only initializes once.
     */
    private void initServices() throws IOException {
        if (embeddingService == null) {
            embeddingService = new OllamaEmbeddingService(config.getEmbeddingServer());
        }

        if (vectorDb == null) {
            vectorDb = VectorDatabaseFactory.create(config, config.getSiteDataDir(siteConfig));
        }

        if (llmService == null) {
            llmService = LlmClientFactory.create(siteConfig.getChatLlmServer());
        }

        if (bm25Service == null && !denseOnly) {
            String vocabFile = config.getSiteDataDir(siteConfig) + "/vocab.json";
            if (new File(vocabFile).exists()) {
                VocabularyStats vocabStats = VocabularyStats.load(vocabFile);
                bm25Service = new BM25Service(vocabStats);
            }
        }
    }

    /**
     * Asks a question within the conversation context.
     * If conversation history exists, the query is rewritten for standalone retrieval.
     * The question and answer are added to the conversation history.
     *
     * @param question the user's question
     * @return the LLM's answer
     */
    public Answer ask(String question) {
        try {
            initServices();

            // Write parameters file once at the start of the session
            if (!parametersWritten) {
                parametersWritten = true;
                Map<String, String> extraParams = new LinkedHashMap<>();
                extraParams.put("searchMode", denseOnly ? "dense" : "hybrid");
                try {
                    config.writeParametersFile(
                            new File(config.getSiteTempDir(siteConfig), "conversation-parameters.txt"),
                            "conversation", siteConfig.getName(), config.getCollectionName(siteConfig),
                            denseOnly, siteConfig.getChatLlmServer(), extraParams);
                } catch (IOException e) {
                    log.warn("Could not write parameters file: " + e.getMessage());
                }
            }

            // Calculate total steps (the rewrite step only applies when history exists)
            boolean hasHistory = !history.isEmpty();
            int totalSteps = 4; // embed + search + expand + answer
            if (hasHistory) totalSteps++; // rewrite query
            if (progressTracker != null) {
                progressTracker.start(totalSteps);
            }

            log.info("Question: " + question);
            log.info("");

            // Rewrite query for context if conversation history exists
            String searchQuery = question;
            if (hasHistory) {
                if (progressTracker != null) {
                    progressTracker.step("Rewriting query for context");
                }
                searchQuery = rewriteQuery(question);
                if (verbose) {
                    log.info("Rewritten search query: " + searchQuery);
                }
            }

            // Generate embedding for the search query
            if (progressTracker != null) {
                progressTracker.step("Generating embedding");
            }
            if (verbose) {
                log.info("Generating embedding for question...");
            }
            double[] questionEmbedding = embeddingService.embed(searchQuery);

            // Search vector database for relevant chunks
            if (progressTracker != null) {
                progressTracker.step("Searching vector database");
            }
            if (verbose) {
                log.info("Retrieving relevant context from collection '" + config.getCollectionName(siteConfig) + "'...");
            }

            JsonArray results = search(searchQuery, questionEmbedding);
            appendSearchToLlmLog(searchQuery, bm25Service != null ? "hybrid" : "dense", results);

            // Handle no results
            if (results.size() == 0) {
                log.info("No relevant context found in the collection.");
                log.info("Try ingesting some documents first with: helios ingest <document> -c " + config.getCollectionName(siteConfig));
                if (progressTracker != null) {
                    progressTracker.complete();
                }
                return new Answer("No relevant context found in the collection. Try ingesting some documents first with: helios ingest <document> -c " + config.getCollectionName(siteConfig), Collections.emptyList());
            }

            // Log search results
            if (verbose) {
                logSearchResults(results);
            }

            // Expand context window for each result
            if (progressTracker != null) {
                progressTracker.step("Expanding context window");
            }
            Map<String, JsonObject> expandedChunks = expandChunks(results);

            // Drop any chunks whose source the fine-grained filter does not allow.
            if (contextFilter != null) {
                expandedChunks.entrySet().removeIf(entry -> {
                    JsonObject payload = entry.getValue();
                    if (!payload.has("source")) return false;
                    JsonObject source = payload.getAsJsonObject("source");
                    if (!source.has("sourceUrl")) return false;
                    return !contextFilter.allowSource(source.get("sourceUrl").getAsString());
                });
            }

            // Collect source URLs from chunks (for citation)
            // Use LinkedHashSet to preserve order and deduplicate
            Set<String> sourceUrls = new LinkedHashSet<>();
            for (JsonObject payload : expandedChunks.values()) {
                if (payload.has("source")) {
                    JsonObject source = payload.getAsJsonObject("source");
                    if (source.has("sourceUrl")) {
                        sourceUrls.add(source.get("sourceUrl").getAsString());
                    }
                }
            }

            // Build system prompt with retrieved context
            String systemPrompt = buildSystemPrompt(expandedChunks);

            // Write LLM request to files
            writeLlmRequestFiles(systemPrompt, question, searchQuery, sourceUrls);

            if (verbose) {
                logContext(systemPrompt);
                logLlmRequest(systemPrompt, question);
            }

            // Send to LLM — original question + full conversation history
            if (progressTracker != null) {
                progressTracker.step("Waiting for LLM response");
            }
            ChatResponse chatResponse = llmService.chat(systemPrompt, history, question);
            if (progressTracker != null) {
                progressTracker.complete();
            }
            String answerText = chatResponse.getText();
            appendAnswerToLlmLog(answerText);

            // Update conversation history (original question + answer)
            history.add(Message.user(question));
            history.add(Message.assistant(answerText));

            // Output sources
            if (!sourceUrls.isEmpty()) {
                log.info("");
                log.info("Sources:");
                for (String url : sourceUrls) {
                    log.info("  - " + url);
                }
            }

            return new Answer(answerText, new ArrayList<>(sourceUrls), chatResponse.getTokenUsage());

        } catch (StopProgressException e) {
            throw new RuntimeException("Conversation was stopped by user.", e);
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the conversation history.
     *
     * @return unmodifiable list of messages
     */
    public List<Message> getHistory() {
        return Collections.unmodifiableList(history);
    }

    /**
     * Clears the conversation history, starting a fresh context.
     */
    public void clearHistory() {
        history.clear();
    }

    /**
     * Closes resources held by this conversation (e.g. the vector DB connection).
     * Should be called when the conversation is no longer needed.
     */
    public void close() throws IOException {
        if (vectorDb != null) {
            vectorDb.close();
            vectorDb = null;
        }
    }

    /**
     * Retrieves only the relevant context (matching chunks) for a query,
     * without calling the LLM.
     *
     * @param query the search query
     * @return formatted context string, or empty string if no results
     */
    public String retrieveContext(String query) throws IOException {
        initServices();

        double[] embedding = embeddingService.embed(query);
        JsonArray results = search(query, embedding);

        if (results.size() == 0) {
            return "";
        }

        Map<String, JsonObject> chunks = expandChunks(results);

        StringBuilder sb = new StringBuilder();
        int i = 1;
        for (JsonObject payload : chunks.values()) {
            if (payload.has("text")) {
                sb.append("--- Example ").append(i++).append(" ---\n");
                sb.append(payload.get("text").getAsString()).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Searches the vector database using either hybrid or dense-only search,
     * depending on configuration.
     */
    private JsonArray search(String query, double[] embedding) throws IOException {
        if (bm25Service != null) {
            SparseVector sparseVector = bm25Service.generateSparseVector(query);
            Gson gson = new Gson();
            JsonObject sparseVectorJson = gson.toJsonTree(sparseVector.toQdrantFormat()).getAsJsonObject();
            return vectorDb.hybridSearch(config.getCollectionName(siteConfig), embedding, sparseVectorJson, config.getContextWindow(), verbose);
        } else {
            return vectorDb.search(config.getCollectionName(siteConfig), embedding, config.getContextWindow(), verbose);
        }
    }

    /**
     * Expands the context window for each search result by fetching adjacent chunks.
     */
    private Map<String, JsonObject> expandChunks(JsonArray results) throws IOException {
        int windowSize = config.getContextWindow();
        Map<String, JsonObject> expandedChunks = new TreeMap<>();

        for (int i = 0; i < results.size(); i++) {
            JsonObject result = results.get(i).getAsJsonObject();
            JsonObject payload = result.getAsJsonObject("payload");

            if (payload.has("source")) {
                JsonObject source = payload.getAsJsonObject("source");
                if (source.has("documentName") && source.has("sequenceNumber")) {
                    String docName = source.get("documentName").getAsString();
                    int seq = source.get("sequenceNumber").getAsInt();

                    int minSeq = Math.max(0, seq - windowSize);
                    int maxSeq = seq + windowSize;

                    JsonArray windowChunks = vectorDb.getChunksBySequence(config.getCollectionName(siteConfig), docName, minSeq, maxSeq);

                    for (int j = 0; j < windowChunks.size(); j++) {
                        JsonObject chunk = windowChunks.get(j).getAsJsonObject();
                        JsonObject chunkPayload = chunk.getAsJsonObject("payload");
                        if (chunkPayload.has("source")) {
                            JsonObject chunkSource = chunkPayload.getAsJsonObject("source");
                            if (chunkSource.has("sequenceNumber")) {
                                int chunkSeq = chunkSource.get("sequenceNumber").getAsInt();
                                String key = docName + ":" + chunkSeq;
                                expandedChunks.put(key, chunkPayload);
                            }
                        }
                    }
                }
            }
        }

        return expandedChunks;
    }

    /**
     * Rewrites a follow-up question into a self-contained search query using conversation history.
     */
    private String rewriteQuery(String question) throws IOException {
        StringBuilder userMessage = new StringBuilder();
        userMessage.append("Conversation history:\n");
        for (Message msg : history) {
            userMessage.append(msg.getRole().getValue()).append(": ").append(msg.getContent()).append("\n");
        }
        userMessage.append("\nFollow-up question: ").append(question);

        String rewritten = llmService.chat(
            "Rewrite the following follow-up question into a self-contained search query that resolves all references from the conversation history. Output only the rewritten query, nothing else.",
            userMessage.toString()
        ).getText();

        return rewritten.trim();
    }

    /**
     * Builds the system prompt with retrieved context and source formatting.
     */
    private String buildSystemPrompt(Map<String, JsonObject> expandedChunks) {
        return PromptBuilder.buildAnsweringPrompt(siteConfig, expandedChunks);
    }

    // Logging helpers

    private void logSearchResults(JsonArray results) {
        log.info("");
        log.info("========================================");
        log.info("Search Results from Vector Database:");
        log.info("========================================");
        for (int i = 0; i < results.size(); i++) {
            JsonObject result = results.get(i).getAsJsonObject();
            double score = result.get("score").getAsDouble();
            JsonObject payload = result.getAsJsonObject("payload");

            log.info("Result " + (i + 1) + ":");
            log.info("  Score: " + String.format("%.4f", score));
            if (payload.has("documentName")) {
                log.info("  Document: " + payload.get("documentName").getAsString());
            }
            if (payload.has("source")) {
                JsonObject source = payload.getAsJsonObject("source");
                if (source.has("sourceUrl")) {
                    log.info("  Source: " + source.get("sourceUrl").getAsString());
                }
            }
            if (payload.has("id")) {
                log.info("  Chunk ID: " + payload.get("id").getAsString());
            }
            if (payload.has("text")) {
                String text = payload.get("text").getAsString();
                log.info("  Text: " + text);
            }
            log.info("");
        }
        log.info("========================================");
        log.info("");
    }

    private void logContext(String systemPrompt) {
        log.info("========================================");
        log.info("Retrieved Context:");
        log.info("========================================");
        log.info(systemPrompt);
        log.info("========================================");
        log.info("");
    }

    private void logLlmRequest(String systemPrompt, String question) {
        log.info("========================================");
        log.info("Complete LLM Request:");
        log.info("========================================");
        log.info("SYSTEM PROMPT:");
        log.info("----------------------------------------");
        log.info(systemPrompt);
        log.info("----------------------------------------");
        log.info("");

        if (!history.isEmpty()) {
            log.info("CONVERSATION HISTORY:");
            log.info("----------------------------------------");
            for (Message msg : history) {
                log.info("[" + msg.getRole() + "] " + msg.getContent());
            }
            log.info("----------------------------------------");
            log.info("");
        }

        log.info("USER QUESTION:");
        log.info("----------------------------------------");
        log.info(question);
        log.info("----------------------------------------");
        log.info("");
        log.info("Sending to LLM...");
        log.info("");
    }

    private void writeLlmRequestFiles(String systemPrompt, String originalQuestion,
                                      String rewrittenQuestion, Set<String> sourceUrls) throws IOException {
        // Format 1: Human-readable text file
        File llmRequestFile = new File(config.getSiteTempDir(siteConfig), "llm-question.txt");
        llmRequestFile.getParentFile().mkdirs();

        try (BufferedWriter writer = Files.newBufferedWriter(
                llmRequestFile.toPath(),
                StandardCharsets.UTF_8)) {
            writer.write("=== SYSTEM PROMPT ===\n\n");
            writer.write(systemPrompt);

            if (!history.isEmpty()) {
                writer.write("\n=== CONVERSATION HISTORY ===\n\n");
                for (Message msg : history) {
                    writer.write("[" + msg.getRole() + "] " + msg.getContent() + "\n\n");
                }
            }

            writer.write("\n=== USER QUESTION (original) ===\n\n");
            writer.write(originalQuestion);
            writer.write("\n");

            if (!originalQuestion.equals(rewrittenQuestion)) {
                writer.write("\n=== USER QUESTION (rewritten for search) ===\n\n");
                writer.write(rewrittenQuestion);
                writer.write("\n");
            }

            if (!sourceUrls.isEmpty()) {
                writer.write("\n=== SOURCES ===\n\n");
                for (String url : sourceUrls) {
                    writer.write("- " + url + "\n");
                }
            }
        }

        log.info("LLM request saved to: " + llmRequestFile.getPath());

        // Format 2: Ollama API compatible JSON file
        File llmJsonFile = new File(config.getSiteTempDir(siteConfig), "llm-question.json");
        JsonArray messages = new JsonArray();

        JsonObject systemMsg = new JsonObject();
        systemMsg.addProperty("role", "system");
        systemMsg.addProperty("content", systemPrompt);
        messages.add(systemMsg);

        for (Message msg : history) {
            JsonObject historyMsg = new JsonObject();
            historyMsg.addProperty("role", msg.getRole().getValue());
            historyMsg.addProperty("content", msg.getContent());
            messages.add(historyMsg);
        }

        JsonObject userMsg = new JsonObject();
        userMsg.addProperty("role", "user");
        userMsg.addProperty("content", originalQuestion);
        messages.add(userMsg);

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("model", siteConfig.getChatLlmServer().getModel());
        requestBody.add("messages", messages);
        requestBody.addProperty("stream", false);

        requestBody.addProperty("originalQuestion", originalQuestion);
        if (!originalQuestion.equals(rewrittenQuestion)) {
            requestBody.addProperty("rewrittenQuestion", rewrittenQuestion);
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (BufferedWriter jsonWriter = Files.newBufferedWriter(
                llmJsonFile.toPath(),
                StandardCharsets.UTF_8)) {
            gson.toJson(requestBody, jsonWriter);
        }

        log.info("Ollama API request saved to: " + llmJsonFile.getPath());
        log.info("");

        // Append to unified log
        File logFile = new File(config.getSiteTempDir(siteConfig), "llm.log");
        String ts = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(logFile, true), StandardCharsets.UTF_8))) {
            w.write("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
            w.write("CHAT  SENT  " + ts + "\n");
            w.write("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
            w.write("=== SYSTEM PROMPT ===\n\n");
            w.write(systemPrompt);
            w.write("\n");
            if (!history.isEmpty()) {
                w.write("=== HISTORY ===\n\n");
                for (Message msg : history) {
                    w.write("[" + msg.getRole().getValue() + "] " + msg.getContent() + "\n\n");
                }
            }
            w.write("=== USER QUESTION ===\n\n");
            w.write(originalQuestion);
            w.write("\n");
            if (!originalQuestion.equals(rewrittenQuestion)) {
                w.write("\n=== REWRITTEN QUERY ===\n\n");
                w.write(rewrittenQuestion);
                w.write("\n");
            }
        } catch (IOException e) {
            log.warn("Could not append to llm.log: " + e.getMessage());
        }
    }

    private void appendSearchToLlmLog(String searchQuery, String mode, JsonArray results) {
        File logFile = new File(config.getSiteTempDir(siteConfig), "llm.log");
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(logFile, true), StandardCharsets.UTF_8))) {
            w.write("--- VECTOR DB SEARCH (" + mode + ") ---\n\n");
            w.write("Query: " + searchQuery + "\n");
            w.write("Results: " + results.size() + "\n\n");
            for (int i = 0; i < results.size(); i++) {
                JsonObject result = results.get(i).getAsJsonObject();
                double score = result.get("score").getAsDouble();
                JsonObject payload = result.getAsJsonObject("payload");
                w.write("  [" + (i + 1) + "] score=" + String.format("%.4f", score));
                if (payload.has("source")) {
                    JsonObject source = payload.getAsJsonObject("source");
                    if (source.has("documentName")) w.write("  doc=" + source.get("documentName").getAsString());
                    if (source.has("sequenceNumber")) w.write("  seq=" + source.get("sequenceNumber").getAsInt());
                    if (source.has("sourceUrl")) w.write("  url=" + source.get("sourceUrl").getAsString());
                }
                w.write("\n");
            }
            w.write("\n");
        } catch (IOException e) {
            log.warn("Could not append search results to llm.log: " + e.getMessage());
        }
    }

    private void appendAnswerToLlmLog(String answerText) {
        File logFile = new File(config.getSiteTempDir(siteConfig), "llm.log");
        String ts = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(logFile, true), StandardCharsets.UTF_8))) {
            w.write("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
            w.write("CHAT  RECEIVED  " + ts + "\n");
            w.write("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
            w.write("=== LLM RESPONSE ===\n\n");
            w.write(answerText);
            w.write("\n\n");
        } catch (IOException e) {
            log.warn("Could not append LLM response to llm.log: " + e.getMessage());
        }
    }
}
