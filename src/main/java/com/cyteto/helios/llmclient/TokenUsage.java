/*
 * Holds the two token counts a server reported for one request and computes their sum on each
 * call. Both chat clients build it from the usage object of the answer.
 */
package com.cyteto.helios.llmclient;

/**
 * Token counts the LLM server reported for one request.
 */
public class TokenUsage {

	private final int promptTokens;
	private final int completionTokens;

	public TokenUsage( int promptTokens, int completionTokens ) {
		this.promptTokens = promptTokens;
		this.completionTokens = completionTokens;
	}

	public int getPromptTokens() {
		return promptTokens;
	}

	public int getCompletionTokens() {
		return completionTokens;
	}

	public int getTotalTokens() {
		// Plain int addition: 1200 prompt tokens and 300 completion tokens give 1500.
		return promptTokens + completionTokens;
	}

	@Override
	public String toString() {
		return "prompt=" + promptTokens + ", completion=" + completionTokens + ", total=" + getTotalTokens();
	}
}
