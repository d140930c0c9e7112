package com.cyteto.helios.llmclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Resolves API keys for cloud LLM providers from (in order):
 * <ol>
 *   <li>Config file / default value (if explicitly set)</li>
 *   <li>{@code ~/.helios/api-keys.properties} (dot-separated keys, e.g. {@code openai.api-key})</li>
 *   <li>Environment variables (e.g. {@code OPENAI_API_KEY})</li>
 * </ol>
 */
public class ApiKeyResolver {

	/**
	 * Resolved once at class load, so a later change to user.home is not seen.
	 */
	private static final String API_KEYS_FILE = System.getProperty( "user.home" ) + "/.helios/api-keys.properties";

	/**
	 * Resolve the API key for the given provider.
	 *
	 * @param provider      The LLM provider.
	 * @param configFileKey The api-key value from the config file, or {@code null} if not set.
	 * @return A two-element array [key, source], or {@code null} if no key was found.
	 */
	public static String[] resolve( LlmProvider provider, String configFileKey ) {
		// A blank value counts as unset and falls through to the next source; "  abc  " resolves
		// to "abc".
		if ( configFileKey != null && ! configFileKey.trim().isEmpty() )
			return new String[]{ configFileKey.trim(), "config file" };
		String propKey = propertyKey( provider );
		if ( propKey != null ) {
			File apiKeysFile = new File( API_KEYS_FILE );
			if ( apiKeysFile.exists() ) {
				// The file is re-read on every call. If it cannot be read, it is ignored and the
				// environment variable is tried next.
				try ( FileInputStream fis = new FileInputStream( apiKeysFile ) ) {
					Properties props = new Properties();
					props.load( fis );
					String key = props.getProperty( propKey );
					if ( key != null && ! key.trim().isEmpty() )
						return new String[]{ key.trim(), "~/.helios/api-keys.properties" };
				}
				catch ( IOException ignored ) {}
			}
		}
		String envVar = envVar( provider );
		if ( envVar != null ) {
			String key = System.getenv( envVar );
			if ( key != null && ! key.trim().isEmpty() )
				return new String[]{ key.trim(), "env:" + envVar };
		}
		return null;
	}

	/**
	 * Resolve and apply the API key onto the given config (mutates apiKey and apiKeySource fields).
	 *
	 * @param config The LLM client config to populate.
	 */
	public static void resolveApiKey( LlmClientConfig config ) {
		// Ollama needs no key. A null provider would reach the switch in propertyKey and throw
		// NullPointerException, so both cases leave the config unchanged.
		if ( config.getProvider() == null || config.getProvider() == LlmProvider.OLLAMA )
			return;
		String[] resolved = resolve( config.getProvider(), config.getApiKey() );
		// When nothing resolves, the config keeps its existing apiKey, even a blank one.
		if ( resolved != null ) {
			config.setApiKey( resolved[ 0 ] );
			config.setApiKeySource( resolved[ 1 ] );
		}
	}

	/**
	 * Properties file key for the given provider, or {@code null} for Ollama.
	 */
	public static String propertyKey( LlmProvider provider ) {
		// Switching on a null provider throws NullPointerException; the same holds for envVar.
		switch ( provider ) {
			case CHATGPT: return "openai.api-key";
			case COPILOT: return "azure.api-key";
			case CLAUDE:  return "anthropic.api-key";
			default:      return null;
		}
	}

	/**
	 * Environment variable name for the given provider, or {@code null} for Ollama.
	 */
	public static String envVar( LlmProvider provider ) {
		switch ( provider ) {
			case CHATGPT: return "OPENAI_API_KEY";
			case COPILOT: return "AZURE_API_KEY";
			case CLAUDE:  return "ANTHROPIC_API_KEY";
			default:      return null;
		}
	}

}
