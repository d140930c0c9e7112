package com.cyteto.helios.api;

import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.helios.pack.HeliosPackLoader;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SiteConfigException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Facade for the most common cross-module workflows in Helios.
 *
 * <p>Provides static convenience methods that glue together site-config
 * operations, agent construction, Q&A, and search without instantiating
 * the individual API classes directly.</p>
 */
public class HeliosUtils {

    /**
     * Static methods only; the class is never instantiated.
     */
    private HeliosUtils() {}

    // -------------------------------------------------------------------------
    // Pack
    // -------------------------------------------------------------------------

    /**
     * Pack a site into a self-contained {@code .helios} bundle.
     *
     * @param siteConfig site configuration
     * @param config     developer configuration
     * @param targetDir  directory to write the bundle into
     * @return the created bundle file
     */
    public static File packTexto(SiteConfig siteConfig,
                                  HeliosDeveloperConfig config,
                                  File targetDir) throws IOException, SiteConfigException {
        return HeliosPackLoader.pack(siteConfig, config, targetDir);
    }

    // -------------------------------------------------------------------------
    // Agent
    // -------------------------------------------------------------------------

    /**
     * Load a site from a {@code .helios} file and return an interactive agent.
     *
     * @param chatLlmServerOverride chat LLM server config (overrides the value in the .helios)
     * @param plannerLlmServerOverride planner LLM server config (overrides the value in the .helios)
     * @param config     developer configuration
     * @return ready {@link AgentConversation}
     */
    public static AgentConversation agentFromTexto(File heliosFile,
                                                     LlmClientConfig chatLlmServerOverride,
                                                     LlmClientConfig plannerLlmServerOverride,
                                                     HeliosDeveloperConfig config) throws IOException, SiteConfigException {
        // Both overrides are applied unconditionally and replace the servers stored in the bundle,
        // chat first, then planner.
        SiteConfig siteConfig = HeliosPackLoader.load(heliosFile, config);
        siteConfig.getChat().setChatLlmServer(chatLlmServerOverride);
        siteConfig.getChat().setPlannerLlmServer(plannerLlmServerOverride);
        return new AgentConversation(config, siteConfig, false, false);
    }

    // -------------------------------------------------------------------------
    // Ask
    // -------------------------------------------------------------------------

    /**
     * Load a site from a {@code .helios} file and answer a single question.
     *
     * @param chatLlmServerOverride chat LLM server config (overrides the value in the .helios)
     * @param question   the question text
     * @param config     developer configuration
     * @return the {@link Answer}
     */
    public static Answer askTexto(File heliosFile,
                                   LlmClientConfig chatLlmServerOverride,
                                   String question,
                                   HeliosDeveloperConfig config) throws IOException, SiteConfigException {
        SiteConfig siteConfig = HeliosPackLoader.load(heliosFile, config);
        // Only the chat server is overridden here. The planner server stays as configured in the
        // bundle.
        siteConfig.getChat().setChatLlmServer(chatLlmServerOverride);
        return new Question().perform(config, siteConfig, question, false, false);
    }

    // -------------------------------------------------------------------------
    // Search
    // -------------------------------------------------------------------------

    /**
     * Load a site from a {@code .helios} file and perform a hybrid search.
     *
     * @param query      natural language query
     * @param topK       maximum number of results to return
     * @param config     developer configuration
     * @return list of matching {@link SearchResult}s
     */
    public static List<SearchResult> searchTexto(File heliosFile,
                                                   String query,
                                                   int topK,
                                                   HeliosDeveloperConfig config) throws IOException, SiteConfigException {
        SiteConfig siteConfig = HeliosPackLoader.load(heliosFile, config);
        // No LLM override is applied for search; the bundle's configuration is used as loaded.
        Search searcher = new Search(config, siteConfig);
        try {
            return searcher.queryHybrid(query, topK);
        } finally {
            // Closing in finally releases the searcher even when queryHybrid throws.
            searcher.close();
        }
    }
}
