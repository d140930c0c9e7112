package com.cyteto.helios.llmclient;

/**
 * An LLM server that can't be used as configured.
 */
public class LlmException extends Exception {

	public LlmException( String message ) {
		super( message );
	}
}
