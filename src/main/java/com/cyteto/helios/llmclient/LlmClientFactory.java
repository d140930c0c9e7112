/*
 * Maps the configured provider to a client: OLLAMA, CHATGPT and COPILOT share OpenAiCompatClient,
 * CLAUDE gets ClaudeLlmClient, and any other value throws IllegalArgumentException.
 */
package com.cyteto.helios.llmclient;

public class LlmClientFactory {

	public static LlmClient create( LlmClientConfig config ) {
		switch ( config.getProvider() ) {
			case OLLAMA:
			case CHATGPT:
			case COPILOT:
				return new OpenAiCompatClient( config );
			case CLAUDE:
				return new ClaudeLlmClient( config );
			default:
				throw new IllegalArgumentException( "Unknown provider: " + config.getProvider() );
		}
	}

}
