/*
 * Holds the parsed ingestion: settings: the source list, whether summaries are created, and the
 * summarizer LLM client config alongside the file path it comes from. The loader sets the path
 * while parsing and only later resolves it into the config object.
 */
package com.cyteto.helios.site;

import com.cyteto.helios.llmclient.LlmClientConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for the ingestion section of a site.
 */
public class IngestionConfig {

    /**
     * Starts empty, and setSources swaps a null argument for a new empty list, so getSources never
     * returns null.
     */
    private List<SourceConfig> sources = new ArrayList<>();
    /**
     * Stays true unless the loader finds a create-summaries key.
     */
    private boolean createSummaries = true;
    /**
     * Null until the loader resolves summarizerLlmServerFile against site.yaml's directory.
     */
    private LlmClientConfig summarizerLlmServer;
    private String summarizerLlmServerFile;

    /**
     * Returns the stored list itself, so a caller's changes show up in this config.
     */
    public List<SourceConfig> getSources() {
        return sources;
    }

    public void setSources( List<SourceConfig> sources ) {
        this.sources = sources != null ? sources : new ArrayList<>();
    }

    public boolean isCreateSummaries() {
        return createSummaries;
    }

    public void setCreateSummaries( boolean createSummaries ) {
        this.createSummaries = createSummaries;
    }

    public LlmClientConfig getSummarizerLlmServer() {
        return summarizerLlmServer;
    }

    public void setSummarizerLlmServer( LlmClientConfig summarizerLlmServer ) {
        this.summarizerLlmServer = summarizerLlmServer;
    }

    public String getSummarizerLlmServerFile() {
        return summarizerLlmServerFile;
    }

    public void setSummarizerLlmServerFile( String summarizerLlmServerFile ) {
        this.summarizerLlmServerFile = summarizerLlmServerFile;
    }

    @Override
    public String toString() {
        // Reports only the number of sources, not their contents.
        return "IngestionConfig{" +
                "sources=" + sources.size() +
                ", createSummaries=" + createSummaries +
                '}';
    }
}
