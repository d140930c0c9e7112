/*
 * Streams a JSONL file of embedded chunks into a vector database collection, batching the upserts.
 * perform gets a database handle from the factory, hands it to importJsonlFile and closes it
 * afterwards. The first chunk that carries an embedding sets the vector size and the dense or
 * hybrid mode, and the collection is created at that point. A chunk that cannot be read or stored
 * is logged and counted, and the loop goes on. A stop request from the progress tracker ends the
 * run as a RuntimeException.
 */
package com.cyteto.helios.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.vectordb.VectorDatabase;
import com.cyteto.helios.vectordb.VectorDatabaseFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Programmatic API for importing embeddings into the vector database.
 *
 * <p>Reads {@code chunks-embedded.jsonl} and writes chunks into the
 * vector database.  Supports both dense-only and hybrid (dense + sparse) modes.</p>
 *
 * <p>A {@link StopProgressException} raised by the progress tracker is
 * rethrown wrapped in a {@link RuntimeException}.</p>
 */
public class Importing {

    private static final Logger log = LogManager.getLogger(Importing.class);

    /**
     * Perform the import step.
     *
     * @param config          developer configuration
     * @param dataDir         site-specific data directory (passed to the vector database factory)
     * @param input           embedded chunks file to import ({@code chunks-embedded.jsonl})
     * @param collectionName  target collection name
     * @param batchSize       number of chunks to upsert at once
     * @param denseOnly       if {@code true}, import dense embeddings only (no BM25/sparse)
     * @param verbose         whether to print detailed progress messages
     * @param progressTracker optional GUI callback; may be {@code null}
     * @return 0 on success, 2 on processing error
     */
    public static int perform(HeliosDeveloperConfig config, String dataDir,
                               File input, String collectionName, int batchSize,
                               boolean denseOnly, boolean verbose,
                               ProgressTracker progressTracker) {
        log.info("===============================================");
        log.info("import - Import embeddings into vector database");
        log.info("===============================================");

        try {
            String filename = input.getName();

            VectorDatabase vectorDb = VectorDatabaseFactory.create(config, dataDir);

            log.info("\nProcessing: " + filename);
            log.info("Collection: " + collectionName);
            if (verbose) {
                log.info("Mode: " + (denseOnly ? "Dense vectors only" : "Hybrid (dense + sparse vectors, default)"));
            }

            // The finally block closes the handle whether the import returns, throws an
            // IOException or is stopped through a RuntimeException.
            try {
                importJsonlFile(input.getAbsolutePath(), collectionName, vectorDb, batchSize, denseOnly, verbose, progressTracker);
            } finally {
                vectorDb.close();
            }
            return 0;

        } catch (IOException e) {
            // A missing input file or a failure while reading it ends here with return code 2.
            log.error("importing file: " + e.getMessage());
            return 2;
        }
    }

    private static void importJsonlFile(String inputPath, String collectionName,
                                         VectorDatabase vectorDb, int batchSize,
                                         boolean denseOnly, boolean verbose,
                                         ProgressTracker progressTracker) throws IOException {
        File inputFile = new File(inputPath);
        if (!inputFile.exists()) {
            throw new IOException("Input file does not exist: " + inputPath);
        }

        // The total counts the same non-blank lines the loop reads, so the progress numerator and
        // denominator line up. Rejected lines still count toward the total: with 10 non-blank
        // lines and 2 without an embedding, the progress figures stop at 8/10.
        int totalLines = countLines(inputFile);
        if (progressTracker != null) {
            progressTracker.start(totalLines);
        }

        Gson gson = new Gson();
        int importedCount = 0;
        int errorCount = 0;
        JsonArray batch = new JsonArray();
        // A vectorSize of -1 and a null useHybrid together mean no chunk with an embedding has
        // been seen yet. Both are set at once on the first accepted chunk.
        int vectorSize = -1;
        Boolean useHybrid = null;

        // Files.newBufferedReader without a charset reads UTF-8, which matches countLines.
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(inputPath))) {
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                try {
                    // A malformed line makes Gson throw here, and the generic handler below counts
                    // it as a failed chunk.
                    JsonObject chunk = gson.fromJson(line, JsonObject.class);

                    // A chunk without an embedding counts as an error and never decides the vector
                    // size or the mode.
                    if (!chunk.has("embedding")) {
                        log.error("Skipping chunk without embedding");
                        errorCount++;
                        continue;
                    }

                    // Size and mode are decided once, from the first chunk with an embedding, and
                    // apply to every later batch.
                    if (vectorSize == -1) {
                        vectorSize = chunk.getAsJsonArray("embedding").size();

                        boolean hasSparseVectors = chunk.has("sparseVector");
                        // Hybrid mode needs both denseOnly to be false and the first chunk to
                        // carry sparseVector. With denseOnly false and no sparseVector, a dense
                        // collection is created.
                        useHybrid = !denseOnly && hasSparseVectors;

                        if (verbose) {
                            log.info("Vector size: " + vectorSize);
                            log.info("Sparse vectors detected: " + hasSparseVectors);
                            log.info("Using hybrid mode: " + useHybrid);
                        }

                        if (useHybrid) {
                            vectorDb.createHybridCollectionIfNotExists(collectionName, vectorSize);
                        } else {
                            vectorDb.createCollectionIfNotExists(collectionName, vectorSize);
                        }
                    }

                    batch.add(chunk);

                    // With a batchSize of 100 and 250 accepted chunks, this sends two batches of
                    // 100, and the remaining 50 are sent after the loop. A batchSize of 1 or less
                    // sends every chunk as soon as it is added.
                    if (batch.size() >= batchSize) {
                        if (useHybrid) {
                            vectorDb.importHybridChunksBatch(collectionName, batch);
                        } else {
                            vectorDb.importChunksBatch(collectionName, batch);
                        }
                        importedCount += batch.size();
                        if (verbose) {
                            log.info("Imported " + importedCount + " chunks...");
                        }

                        if (progressTracker != null) {
                            progressTracker.step("Imported " + importedCount + "/" + totalLines + " chunks");
                        }

                        batch = new JsonArray();
                    }

                } catch (StopProgressException e) {
                    // This catch has to come before the generic Exception handler. Otherwise a
                    // stop raised by step() would be counted as a chunk error and the loop would
                    // carry on.
                    throw new RuntimeException("Import was stopped by user.", e);
                } catch (Exception e) {
                    // The simple class name stands in when the exception has no message.
                    String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    log.error("Error processing chunk " + (importedCount + 1) + ": " + msg, e);
                    errorCount++;
                }
            }

            // Leftover chunks are sent here with no progress step, and complete() follows.
            // useHybrid is set before the first chunk is added, so it is non-null whenever the
            // batch holds chunks. The null checks keep the Boolean from being unboxed while still
            // null.
            if (batch.size() > 0) {
                if (useHybrid != null && useHybrid) {
                    vectorDb.importHybridChunksBatch(collectionName, batch);
                } else if (useHybrid != null) {
                    vectorDb.importChunksBatch(collectionName, batch);
                }
                importedCount += batch.size();
            }
        }

        if (progressTracker != null) {
            progressTracker.complete();
        }

        log.info("  Imported " + importedCount + " chunks to collection '" + collectionName + "'");
        if (errorCount > 0) {
            log.info("  Failed to import " + errorCount + " chunks");
        }
    }

    /**
     * Counts non-blank UTF-8 lines. On a read failure it logs a warning and returns the partial
     * count, which is 0 if the file cannot be opened, so the tracker may be started with 0.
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
