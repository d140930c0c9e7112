/*
 * Declares the chat contract: a system and user prompt, optionally with prior message history,
 * produce a ChatResponse.
 */
package com.cyteto.helios.llmclient;

import com.cyteto.helios.llm.Message;

import java.io.IOException;
import java.util.List;

public interface LlmClient {
	ChatResponse chat( String systemPrompt, String userPrompt ) throws IOException;
	ChatResponse chat( String systemPrompt, List<Message> history, String userPrompt ) throws IOException;
}
