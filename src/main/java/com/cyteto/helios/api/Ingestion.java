package com.cyteto.helios.api;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.embedding.VocabularyStats;
import com.cyteto.helios.site.SiteConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Programmatic API for the full ingestion pipeline.
 *
 * <p>Runs the following steps in sequence:
 * <ol>
 *   <li>{@link Discovering} — discover the source URLs</li>
 *   <li>{@link TextExtraction} — fetch and extract text content</li>
 *   <li>{@link Summarization} — optional summaries</li>
 *   <li>{@link Chunking} — split text into chunks</li>
 *   <li>{@link VocabularyBuilding} — build BM25 vocabulary statistics</li>
 *   <li>{@link Embedding} — generate semantic and sparse vectors</li>
 *   <li>{@link Importing} — store embedded chunks in the vector database</li>
 * </ol>
 *
 * <p>Execution stops on the first non-zero return code.
 * The progress tracker is forwarded to each step.</p>
 */
public class Ingestion {

    private static final Logger log = LogManager.getLogger(Ingestion.class);

    /**
     * Perform the full ingestion pipeline.
     *
     * @param developerConfig developer configuration
     * @param siteConfig      the site to ingest
     * @param verbose         whether to print detailed progress messages
     * @param denseOnly       if {@code true}, import dense embeddings only
     * @param batchSize       number of chunks to import at once
     * @param progress        forwarded to the discovery step
     * @param summarize       if {@code true}, create summaries when the site enables them
     * @param logFile         optional file to additionally write the log to; may be {@code null}
     * @param progressTracker forwarded to each pipeline step; may be {@code null}
     * @return the ingestion status; its status code is 0 on success, non-zero on the first failing step
     */
    public static IngestionStatus ingest(HeliosDeveloperConfig developerConfig,
                                          SiteConfig siteConfig,
                                          boolean verbose,
                                          boolean denseOnly,
                                          int batchSize,
                                          boolean progress,
                                          boolean summarize,
                                          File logFile,
                                          ProgressTracker progressTracker) throws ParseException {

        // ── Create base directories ─────────────────────────────────────────
        new File(developerConfig.getTempDir()).mkdirs();
        // Base directories are created first; the site-specific directories below are derived from
        // them.
        new File(developerConfig.getDataDir()).mkdirs();

        String siteName       = siteConfig.getName();
        String collectionName = developerConfig.getCollectionName(siteConfig);
        String tempDirPath    = developerConfig.getSiteTempDir(siteName);
        String dataDirPath    = developerConfig.getSiteDataDir(siteName);

        // Write a copy of the site config to the data directory
        try {
            new File(dataDirPath).mkdirs();
            // The copy is named after the site with a ".site" extension. A failure is only logged
            // and does not stop ingestion.
            Files.writeString(
                    new File(dataDirPath, siteConfig.getName() + ".site").toPath(),
                    siteConfig.toSiteYaml(),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Could not write site config to data directory: " + e.getMessage());
        }

        Map<String, String> extraParams = new LinkedHashMap<>();
        // A LinkedHashMap keeps the extra parameters in insertion order in the parameters file.
        extraParams.put("batchSize", String.valueOf(batchSize));
        try {
            developerConfig.writeParametersFile(
                    new File(tempDirPath, "ingest-parameters.txt"),
                    "ingest", siteName, collectionName,
                    denseOnly, siteConfig.getChatLlmServer(), extraParams
            );
        } catch (IOException e) {
            log.warn("Could not write parameters file: " + e.getMessage());
        }

        IngestionStatus status = new IngestionStatus();
        status.setCollectionName(collectionName);
        status.setLanguage(developerConfig.getLanguage());

        // The total duration is set in the finally block, so it also covers early returns and
        // exceptions.
        long ingestionStart = System.currentTimeMillis();
        int returnCode = 0;

        // Optionally mirror the log output into the given file
        FileAppender fileAppender = null;
        LoggerContext ctx = null;
        if (logFile != null) {
            // The cast requires the Log4j core implementation to be the active logging backend.
            ctx = (LoggerContext) LogManager.getContext(false);
            Configuration logConfig = ctx.getConfiguration();
            PatternLayout layout = PatternLayout.newBuilder()
                    .withPattern("%d{HH:mm:ss.SSS} [%t] %-5level %logger{36} - %msg%n")
                    .withConfiguration(logConfig)
                    .build();
            fileAppender = FileAppender.newBuilder()
                    .setName("IngestionFileAppender")
                    .withFileName(logFile.getAbsolutePath())
                    .setLayout(layout)
                    .setConfiguration(logConfig)
                    .build();
            fileAppender.start();
            // Attached to the root logger at INFO, so the file receives INFO and above from every
            // logger in the process while it is attached, not only from this pipeline.
            logConfig.getRootLogger().addAppender(fileAppender, Level.INFO, null);
            ctx.updateLoggers();
            log.info("Logging to file: " + logFile.getAbsolutePath());
        }

        // The try starts after the appender is attached, so the finally block always detaches it,
        // on early returns and exceptions alike.
        try {
        // ── Step 1: Discover source URLs ────────────────────────────────────
        long stepStart = System.currentTimeMillis();

        returnCode = Discovering.discover(tempDirPath, siteConfig, verbose, progress, progressTracker);

        status.setTaskDuration("Discover", System.currentTimeMillis() - stepStart);

        if (returnCode != 0) {
            status.setStatusCode(returnCode);
            status.setStatusMessage("Discovery failed");
            return status;
        }

        // ── Step 2: Extract text content ────────────────────────────────────
        stepStart = System.currentTimeMillis();

        // Discard phrases are merged across all sources, and duplicates are dropped in first-seen
        // order.
        List<String> discardPhrases = siteConfig.getSources().stream()
                .flatMap(s -> s.getDiscardPhrases().stream())
                .distinct()
                .collect(Collectors.toList());

        // Reads sources.txt from the same directory that discovery was given.
        returnCode = TextExtraction.extract(developerConfig, tempDirPath, tempDirPath + "/sources.txt", discardPhrases, verbose, progressTracker);

        status.setTaskDuration("Text extraction", System.currentTimeMillis() - stepStart);

        if (returnCode != 0) {
            status.setStatusCode(returnCode);
            status.setStatusMessage("Text extraction failed");
            return status;
        }

        // ── Step 2.5: Summarization (optional) ──────────────────────────────
        if (summarize && siteConfig.isCreateSummaries()) {
            stepStart = System.currentTimeMillis();

            // The return code is ignored, so a failed summarization does not stop the pipeline.
            Summarization.summarize(developerConfig, siteConfig, tempDirPath, verbose, progressTracker);

            status.setTaskDuration("Summarization", System.currentTimeMillis() - stepStart);
        }

        // ── Step 3: Chunk the content ───────────────────────────────────────
        stepStart = System.currentTimeMillis();

        // Chunking writes chunks.jsonl into tempDirPath, which the vocabulary and embedding steps
        // read.
        returnCode = Chunking.chunk(developerConfig, tempDirPath, verbose, false, progressTracker);

        status.setTaskDuration("Chunking", System.currentTimeMillis() - stepStart);

        if (returnCode != 0) {
            status.setStatusCode(returnCode);
            status.setStatusMessage("Chunking failed");
            return status;
        }

        File chunksFile = new File(tempDirPath + "/chunks.jsonl");
        // The count covers non-blank lines only and is 0 if the file cannot be read.
        status.setChunkCount(countLines(chunksFile));

        // ── Step 4: Build BM25 vocabulary ───────────────────────────────────
        stepStart = System.currentTimeMillis();

        // The vocabulary must be written to dataDirPath before embedding, because Embedding loads
        // vocab.json from there.
        returnCode = VocabularyBuilding.build(dataDirPath, chunksFile, 100000, developerConfig.getLanguage(), verbose, false, progressTracker);

        status.setTaskDuration("Vocabulary", System.currentTimeMillis() - stepStart);

        if (returnCode != 0) {
            status.setStatusCode(returnCode);
            status.setStatusMessage("Vocabulary building failed");
            return status;
        }

        // Get vocabulary stats for status
        try {
            // Loaded only to fill status fields. A failure is logged and does not affect the
            // return code.
            VocabularyStats vocabStats = VocabularyStats.load(dataDirPath + "/vocab.json");
            status.setVocabSize(vocabStats.getVocabularySize());
            status.setCollectionProperty("Total documents", String.valueOf(vocabStats.getTotalDocuments()));
            status.setCollectionProperty("Avg doc length", String.format("%.1f tokens", vocabStats.getAvgDocLength()));
        } catch (IOException e) {
            log.warn("Could not load vocab stats: " + e.getMessage());
        }

        // ── Step 5: Generate embeddings ─────────────────────────────────────
        stepStart = System.currentTimeMillis();

        // As long as tempDirPath has no file extension, Embedding writes chunks-embedded.jsonl
        // there, which is the name the import step reads. pretty is false to keep one object per
        // line.
        returnCode = Embedding.embed(developerConfig, tempDirPath, dataDirPath,
                tempDirPath + "/chunks.jsonl", developerConfig.getLanguage(), developerConfig.getBm25K1(), developerConfig.getBm25B(),
                verbose, false, progressTracker);

        status.setTaskDuration("Embedding", System.currentTimeMillis() - stepStart);

        if (returnCode != 0) {
            status.setStatusCode(returnCode);
            status.setStatusMessage("Embedding failed");
            return status;
        }

        // ── Step 6: Import into vector database ─────────────────────────────
        stepStart = System.currentTimeMillis();

        File embeddedFile = new File(tempDirPath + "/chunks-embedded.jsonl");
        returnCode = Importing.perform(developerConfig, dataDirPath, embeddedFile, collectionName, batchSize, denseOnly, verbose, progressTracker);

        status.setTaskDuration("Import", System.currentTimeMillis() - stepStart);

        // The import result becomes the final status code. The "Mode" property is set only on
        // success.
        status.setStatusCode(returnCode);
        if (returnCode == 0) {
            status.setStatusMessage("Ingestion completed successfully");
            status.setCollectionProperty("Mode", denseOnly ? "Dense only" : "Hybrid (dense + sparse)");
        } else {
            status.setStatusMessage("Import failed");
        }

        return status;

        } finally {
            status.setTotalDuration(System.currentTimeMillis() - ingestionStart);

            if (fileAppender != null && ctx != null) {
                Configuration logConfig = ctx.getConfiguration();
                // Removal is by name, so this must match the name given to the appender when it
                // was built.
                logConfig.getRootLogger().removeAppender("IngestionFileAppender");
                fileAppender.stop();
                ctx.updateLoggers();
            }
        }
    }

    /**
     * Counts non-blank lines. A read error is logged, and the count so far is returned.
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
