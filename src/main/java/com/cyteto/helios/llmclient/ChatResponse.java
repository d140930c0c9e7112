package com.cyteto.helios.llmclient;

/**
 * The answer text of a chat request and its token usage (null when the server sent none).
 */
public class ChatResponse {

	private final String text;
	private final TokenUsage tokenUsage;

	public ChatResponse( String text, TokenUsage tokenUsage ) {
		this.text = text;
		this.tokenUsage = tokenUsage;
	}

	public String getText() {
		return text;
	}

	public TokenUsage getTokenUsage() {
		return tokenUsage;
	}
}
