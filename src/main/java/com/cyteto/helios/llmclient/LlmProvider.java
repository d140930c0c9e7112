package com.cyteto.helios.llmclient;

/**
 * The kinds of LLM server a client can talk to.
 */
public enum LlmProvider {
    OLLAMA, CHATGPT, COPILOT, CLAUDE
}
