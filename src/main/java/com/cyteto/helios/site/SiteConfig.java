/*
 * Models a whole site.yaml: three global strings, a chat section and an optional ingestion
 * section. The convenience accessors read through to those sections and fall back to null, an
 * empty list or the section defaults when a section is missing. toSiteYaml writes the global
 * fields and the chat section back out as YAML. Ingestion settings and resolved LLM configs are
 * never written; only the chat file references are.
 */
package com.cyteto.helios.site;

import com.cyteto.helios.llmclient.LlmClientConfig;

import java.util.Collections;
import java.util.List;

import org.yaml.snakeyaml.Yaml;

/**
 * Represents a site.yaml configuration file.
 * It combines global site settings with chat and ingestion configurations.
 */
public class SiteConfig {

    private String name;
    private String title;
    private String topic;
    /**
     * Starts as a default ChatConfig, but setChat accepts null, which is why each chat accessor
     * below checks for it.
     */
    private ChatConfig chat = new ChatConfig();
    /**
     * Null unless the loaded YAML had an ingestion: mapping.
     */
    private IngestionConfig ingestion;

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic( String topic ) {
        this.topic = topic;
    }

    public ChatConfig getChat() {
        return chat;
    }

    public void setChat( ChatConfig chat ) {
        this.chat = chat;
    }

    public IngestionConfig getIngestion() {
        return ingestion;
    }

    public void setIngestion( IngestionConfig ingestion ) {
        this.ingestion = ingestion;
    }

    // Convenience accessors

    public LlmClientConfig getChatLlmServer() {
        return chat != null ? chat.getChatLlmServer() : null;
    }

    public LlmClientConfig getPlannerLlmServer() {
        // Delegates to ChatConfig.getPlannerLlmServer, which falls back to the chat server when no
        // planner server was loaded.
        return chat != null ? chat.getPlannerLlmServer() : null;
    }

    public String getPrePrompt() {
        return chat != null ? chat.getPrePrompt() : null;
    }

    public boolean isAllowWorldKnowledge() {
        return chat != null && chat.isAllowWorldKnowledge();
    }

    public boolean isUseRag() {
        // Returns true when chat is null, matching ChatConfig's own useRag default, while
        // isAllowWorldKnowledge above returns false, matching its default.
        return chat == null || chat.isUseRag();
    }

    public String getGreeting() {
        return chat != null ? chat.getGreeting() : null;
    }

    public String getAvatar() {
        return chat != null ? chat.getAvatar() : null;
    }

    public String getToolProviderClass() {
        return chat != null ? chat.getToolProviderClass() : null;
    }

    public int getMaxToolRounds() {
        // 5 is ChatConfig's default, the same value appendChatSection leaves out of the YAML.
        return chat != null ? chat.getMaxToolRounds() : 5;
    }

    public List<SourceConfig> getSources() {
        // Collections.emptyList is immutable, so a caller can only add sources when an ingestion
        // section exists.
        return ingestion != null ? ingestion.getSources() : Collections.emptyList();
    }

    public boolean isCreateSummaries() {
        // Returns false without an ingestion section, even though a fresh IngestionConfig defaults
        // to true.
        return ingestion != null && ingestion.isCreateSummaries();
    }

    public LlmClientConfig getSummarizerLlmServer() {
        return ingestion != null ? ingestion.getSummarizerLlmServer() : null;
    }

    /**
     * Serializes this site config (global fields plus chat: section) to site.yaml format.
     */
    public String toSiteYaml() {
        // Keys come out in a fixed order: name, title, topic, then chat:.
        StringBuilder sb = new StringBuilder();
        appendGlobalField( sb, "name", name );
        appendGlobalField( sb, "title", title );
        appendGlobalField( sb, "topic", topic );
        if( chat != null ) {
            // The leading newline leaves a blank line before chat:. If no chat field is set, the
            // output ends with a bare chat: line, which the loader reads back as null and so as a
            // default ChatConfig.
            sb.append( "\nchat:\n" );
            chat.appendChatSection( sb );
        }
        return sb.toString();
    }

    private static void appendGlobalField( StringBuilder sb, String key, String value ) {
        // A null value writes no key; for name, that output would fail to load with the missing
        // 'name' error.
        if( value != null ) {
            // Written as ChatConfig writes its fields, quoted where plain text would not read back the same
            sb.append( new Yaml( ChatConfig.FIELD_OPTIONS ).dump( Collections.singletonMap( key, value ) ) );
        }
    }

    @Override
    public String toString() {
        // Omits topic and both sections.
        return "SiteConfig{" +
                "name='" + name + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
