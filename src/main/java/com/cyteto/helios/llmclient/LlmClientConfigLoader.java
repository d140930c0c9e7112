/*
 * Parses a YAML document whose 'llm-server' map holds provider, url, model, an optional
 * api-version and an optional api-key into an LlmClientConfig. Both load overloads funnel into
 * parseRoot, which throws SiteConfigException for empty content, a missing or non-map root
 * element, an unknown provider, or a missing url or model. For any provider other than OLLAMA the
 * key is then resolved through ApiKeyResolver.
 */
package com.cyteto.helios.llmclient;

import com.cyteto.helios.site.SiteConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class LlmClientConfigLoader {

	public static LlmClientConfig load( File file ) throws IOException, SiteConfigException {
		try ( FileInputStream fis = new FileInputStream( file ) ) {
			return load( fis );
		}
	}

	public static LlmClientConfig load( InputStream inputStream ) throws SiteConfigException {
		Yaml yaml = new Yaml();
		@SuppressWarnings( "unchecked" )
		Map<String, Object> root = yaml.load( inputStream );
		return parseRoot( root );
	}

	private static LlmClientConfig parseRoot( Map<String, Object> root ) throws SiteConfigException {
		if ( root == null )
			throw new SiteConfigException( "Empty YAML content" );
		Object serverObj = root.get( "llm-server" );
		if ( serverObj == null )
			throw new SiteConfigException( "Missing 'llm-server' root element" );
		if ( !( serverObj instanceof Map ) )
			throw new SiteConfigException( "'llm-server' must be a map" );
		@SuppressWarnings( "unchecked" )
		Map<String, Object> serverMap = (Map<String, Object>) serverObj;

		LlmClientConfig config = new LlmClientConfig();

		Object providerObj = serverMap.get( "provider" );
		if ( providerObj != null ) {
			try {
				// Matching ignores case and surrounding spaces, so ' claude ' selects CLAUDE; any
				// name outside the enum becomes a SiteConfigException listing the accepted values.
				config.setProvider( LlmProvider.valueOf( providerObj.toString().trim().toUpperCase() ) );
			}
			catch ( IllegalArgumentException e ) {
				throw new SiteConfigException( "Unknown provider '" + providerObj + "'. Valid values: ollama, chatgpt, copilot, claude" );
			}
		}
		else {
			// Without a provider entry the config defaults to OLLAMA, which also skips key
			// resolution below.
			config.setProvider( LlmProvider.OLLAMA );
		}

		Object urlObj = serverMap.get( "url" );
		if ( urlObj == null )
			throw new SiteConfigException( "Missing 'url' in llm-server config" );
		config.setUrl( urlObj.toString().trim() );

		Object modelObj = serverMap.get( "model" );
		if ( modelObj == null )
			throw new SiteConfigException( "Missing 'model' in llm-server config" );
		config.setModel( modelObj.toString().trim() );

		Object apiVersionObj = serverMap.get( "api-version" );
		if ( apiVersionObj != null )
			config.setApiVersion( apiVersionObj.toString().trim() );

		// Resolve API key: config file value > ~/.helios/api-keys.properties > env var
		String configFileKey = null;
		// A YAML null api-key counts as absent, so the lookup falls through to the properties file
		// and then the environment.
		if ( serverMap.containsKey( "api-key" ) && serverMap.get( "api-key" ) != null )
			configFileKey = serverMap.get( "api-key" ).toString();
		if ( config.getProvider() != LlmProvider.OLLAMA ) {
			String[] resolved = ApiKeyResolver.resolve( config.getProvider(), configFileKey );
			if ( resolved != null ) {
				config.setApiKey( resolved[ 0 ] );
				config.setApiKeySource( resolved[ 1 ] );
			}
		}

		return config;
	}

}
