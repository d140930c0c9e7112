package com.cyteto.helios.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.cyteto.helios.cli.InputHelper;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.embedding.BM25Service;
import com.cyteto.helios.embedding.EmbeddingService;
import com.cyteto.helios.embedding.OllamaEmbeddingService;
import com.cyteto.helios.embedding.SparseVector;
import com.cyteto.helios.embedding.StopwordLoader;
import com.cyteto.helios.embedding.VocabularyStats;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Programmatic API for embedding generation (semantic + textual embeddings).
 *
 * <p>Generates semantic embeddings via Ollama and textual embeddings via BM25
 * for all chunks in the input file. Adds both vectors to each JSON object
 * before writing to the output file.</p>
 *
 * <p>A {@link StopProgressException} raised by the progress tracker is
 * rethrown wrapped in a {@link RuntimeException}.</p>
 */
public class Embedding {

    private static final Logger log = LogManager.getLogger(Embedding.class);

    /**
     * Perform embedding generation.
     *
     * <p>Calls the {@code OllamaEmbeddingService} for the semantic vector and
     * {@code BM25Service} for the sparse vector of each chunk.  The vocabulary
     * ({@code vocab.json}) must have been built by {@code VocabularyBuilding} first.</p>
     *
     * @param config          developer configuration (embedding server)
     * @param tempDir         output directory, or output file path if it has a file extension
     * @param dataDir         site-specific data directory (contains vocab.json)
     * @param input           path to chunks.jsonl (output of {@code Chunking})
     * @param language        stopword language code
     * @param bm25K1          BM25 k1 parameter
     * @param bm25B           BM25 b parameter
     * @param verbose         whether to print detailed progress messages
     * @param pretty          whether to pretty-print JSON output
     * @param progressTracker optional GUI callback; may be {@code null}
     * @return 0 on success, 2 on processing error
     */
    public static int embed(HeliosDeveloperConfig config, String tempDir, String dataDir,
                            String input, String language, double bm25K1, double bm25B,
                            boolean verbose, boolean pretty,
                            ProgressTracker progressTracker) {
        log.info("==============================================");
        log.info("embed - Create semantic and textual embeddings");
        log.info("==============================================");

        try {
            File inputFile = new File(input);
            String filename = inputFile.getName();

            String outputPath = tempDir;
            File outputDir = new File(outputPath);
            // When tempDir has no file extension it is treated as a directory: it is created and
            // the output name is derived from the input name. Otherwise tempDir is used as the
            // output file path as given.
            if (!InputHelper.hasFileExtension(outputPath)) {
                outputDir.mkdirs();
                String baseName;
                if (filename.endsWith(".jsonl")) {
                    // 6 is the length of ".jsonl", so the extension is replaced rather than
                    // doubled: "chunks.jsonl" becomes "chunks-embedded.jsonl". A name without that
                    // suffix, such as "data", becomes "data-embedded.jsonl".
                    baseName = filename.substring(0, filename.length() - 6) + "-embedded.jsonl";
                } else {
                    baseName = filename + "-embedded.jsonl";
                }
                outputPath = new File(outputDir, baseName).getPath();
            }

            EmbeddingService embeddingService = new OllamaEmbeddingService(
                    config.getEmbeddingServer()
            );

            String vocabPath = dataDir + "/vocab.json";
            if (verbose) {
                log.info("Loading vocabulary from: " + vocabPath);
                log.info("Language: " + language);
            }
            // A missing or unreadable vocab.json lands in the IOException handler and returns 2
            // before any output file is opened.
            VocabularyStats vocabStats = VocabularyStats.load(vocabPath);
            BM25Service bm25Service = new BM25Service(
                    vocabStats, bm25K1, bm25B,
                    StopwordLoader.getStopwords(language)
            );
            if (verbose) {
                log.info("Vocabulary size: " + vocabStats.getVocabularySize());
                log.info("BM25 parameters: k1=" + bm25K1 + ", b=" + bm25B);
            }

            if (verbose) {
                log.info("\nProcessing: " + filename);
            }

            processJsonlFile(inputFile.getAbsolutePath(), outputPath, embeddingService,
                    verbose, bm25Service, pretty, progressTracker);

            log.info("  -> " + outputPath);
            return 0;

        } catch (IOException e) {
            log.error("processing file: " + e.getMessage());
            return 2;
        }
    }

    private static void processJsonlFile(String inputPath, String outputPath,
                                          EmbeddingService embeddingService, boolean verbose,
                                          BM25Service bm25Service, boolean pretty,
                                          ProgressTracker progressTracker) throws IOException {
        File inputFile = new File(inputPath);
        if (!inputFile.exists()) {
            throw new IOException("Input file does not exist: " + inputPath);
        }

        File outputFile = new File(outputPath);
        File outputFileParent = outputFile.getParentFile();
        if (outputFileParent != null) {
            outputFileParent.mkdirs();
        }

        // Only non-blank lines are counted, matching the loop below. Lines that fail to parse
        // still count toward the total but never produce a step, so the tracker can finish short
        // of its total.
        int totalLines = countLines(inputFile);
        if (progressTracker != null) {
            progressTracker.start(totalLines);
        }

        Gson gson;
        if (pretty) {
            gson = new GsonBuilder().setPrettyPrinting().create();
        } else {
            gson = new Gson();
        }
        int processedCount = 0;
        int errorCount = 0;

        // The writer truncates any existing output file. If the run stops part way, the file keeps
        // only the chunks written so far.
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(inputPath));
             BufferedWriter writer = Files.newBufferedWriter(Paths.get(outputPath))) {

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                try {
                    JsonObject jsonObject = gson.fromJson(line, JsonObject.class);

                    // A line without a "text" field throws here. The handler below counts it as an
                    // error, and the chunk is left out of the output.
                    String text = jsonObject.get("text").getAsString();
                    if (verbose) {
                        log.info("Embedding chunk " + (processedCount + 1) + ": " + text);
                    }

                    // The dense vector is computed before the sparse one. A failure in either
                    // skips the whole chunk, so no record is written with only one vector.
                    double[] embedding = embeddingService.embed(text);
                    jsonObject.add("embedding", gson.toJsonTree(embedding));

                    SparseVector sparseVector = bm25Service.generateSparseVector(text);
                    JsonObject sparseJson = new JsonObject();
                    sparseJson.add("indices", gson.toJsonTree(sparseVector.getIndices()));
                    sparseJson.add("values", gson.toJsonTree(sparseVector.getValues()));
                    jsonObject.add("sparseVector", sparseJson);

                    // With pretty printing each object spans several lines, so the file can no
                    // longer be read one object per line as Importing reads it. Ingestion passes
                    // false.
                    writer.write(gson.toJson(jsonObject));
                    writer.newLine();

                    processedCount++;

                    log.info("Embedded chunk " + processedCount + "/" + totalLines);
                    if (progressTracker != null) {
                        progressTracker.step("Embedding chunk " + processedCount + "/" + totalLines);
                    }

                } catch (StopProgressException e) {
                    throw new RuntimeException("Embedding was stopped by user.", e);
                } catch (Exception e) {
                    // Falls back to the class name for exceptions that carry no message.
                    String errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
                    // processedCount + 1 numbers the chunk among successful ones, so after earlier
                    // errors it no longer matches the input line.
                    log.error("Error processing chunk " + (processedCount + 1) + ": " + errorMessage);
                    errorCount++;
                }
            }
        }

        if (progressTracker != null) {
            progressTracker.complete();
        }

        log.info("  Generated " + processedCount + " embeddings");
        if (errorCount > 0) {
            log.info("  Failed to process " + errorCount + " chunks");
        }
        if (processedCount == 0 && errorCount > 0) {
            throw new IOException("No chunk could be embedded");
        }
    }

    /**
     * Counts non-blank lines. On a read error it logs a warning and returns the count reached so
     * far, possibly 0, instead of failing.
     */
    private static int countLines(File file) {
        int count = 0;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    count++;
                }
            }
        } catch (IOException e) {
            log.warn("Could not count lines in " + file + ": " + e.getMessage());
        }
        return count;
    }

}
