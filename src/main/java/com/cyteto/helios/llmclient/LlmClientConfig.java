/*
 * Holds the connection settings that the chat clients read: base URL, model, provider, API key,
 * key source and an optional API version. The provider defaults to OLLAMA. Both clients pass this
 * object to ApiKeyResolver when apiKey is null or blank, and they read the key from it again on
 * each request.
 */
package com.cyteto.helios.llmclient;

/**
 * Connection settings of one LLM server.
 */
public class LlmClientConfig {

    private String url;
    private String model;
    private LlmProvider provider = LlmProvider.OLLAMA;
    private String apiKey;
    private String apiKeySource;
    /**
     * OpenAiCompatClient appends this as the api-version query parameter when it is not blank.
     * ClaudeLlmClient does not read it.
     */
    private String apiVersion;

    public String getUrl() {
        return url;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public String getModel() {
        return model;
    }

    public void setModel( String model ) {
        this.model = model;
    }

    public LlmProvider getProvider() {
        return provider;
    }

    public void setProvider( LlmProvider provider ) {
        this.provider = provider;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey( String apiKey ) {
        this.apiKey = apiKey;
    }

    public String getApiKeySource() {
        return apiKeySource;
    }

    public void setApiKeySource( String apiKeySource ) {
        this.apiKeySource = apiKeySource;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion( String apiVersion ) {
        this.apiVersion = apiVersion;
    }
}
