package com.cyteto.helios.api;

import com.cyteto.helios.config.HeliosRuntimeConfig;
import com.cyteto.helios.site.SiteConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * A conversation that answers with an {@link AgentAnswer}. It hands every call on to a
 * {@link Conversation} built from the same arguments.
 */
public class AgentConversation {

    private final Conversation conv;
    private final SiteConfig siteConfig;

    public AgentConversation(HeliosRuntimeConfig config, SiteConfig siteConfig,
                             boolean verbose, boolean denseOnly) {
        this.conv = new Conversation(config, siteConfig, verbose, denseOnly);
        this.siteConfig = siteConfig;
    }

    /**
     * Restricts the context to sources the filter allows; null removes the filter.
     */
    public void setContextFilter(ContextFilter filter) {
        conv.setContextFilter(filter);
    }

    public void clearHistory() {
        conv.clearHistory();
    }

    /**
     * Asks a question within the conversation. The tracker may be null.
     */
    public AgentAnswer ask(String question, ProgressTracker tracker) {
        conv.setProgressTracker(tracker);
        Answer answer = conv.ask(question);
        // The chat model may be null (no chat-llm-model set), which Map.of would refuse.
        Map<String, String> modelsUsed = new HashMap<>();
        modelsUsed.put("chat", siteConfig.getChatLlmServer().getModel());
        return new AgentAnswer(null, answer.getText(), answer.getSources(), answer.getTokenUsage(), modelsUsed);
    }
}
