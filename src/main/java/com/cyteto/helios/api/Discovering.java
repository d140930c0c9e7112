/*
 * For each configured source in turn, picks the first of three discovery providers that supports
 * its URL, builds a DiscoveryContext from the source's settings, and gathers the found URIs into
 * one insertion-ordered set, so a URI found by several sources is kept once at its first position.
 * The file is written only after every source has succeeded; an unsupported source or a failed
 * discovery returns 1 at once and writes nothing.
 */
package com.cyteto.helios.api;

import com.cyteto.helios.api.provider.FileSystemDiscoveryProvider;
import com.cyteto.helios.api.provider.SharePointDiscoveryProvider;
import com.cyteto.helios.api.provider.WebDiscoveryProvider;
import com.cyteto.helios.site.SiteConfig;
import com.cyteto.helios.site.SourceConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Discovers the URIs of all sources of a site and writes them to {@code sources.txt}.
 */
public class Discovering {

	private static final Logger log = LogManager.getLogger( Discovering.class );

	/**
	 * Writes the discovered URIs, one per line in first-found order, to {@code <workdir>/sources.txt}.
	 *
	 * @param progress if true, the number of URIs found per source is logged
	 * @return 0 on success, 1 when a source has no provider or its discovery failed
	 */
	public static int discover( String workdir, SiteConfig siteConfig, boolean verbose, boolean progress, ProgressTracker tracker ) {
		// List order decides which provider wins when more than one supports a URL.
		List<DiscoveryProvider> providers = List.of( new FileSystemDiscoveryProvider(), new WebDiscoveryProvider(), new SharePointDiscoveryProvider() );
		Set<String> uris = new LinkedHashSet<>();

		for ( SourceConfig source : siteConfig.getSources() ) {
			String url = source.getUrl();
			DiscoveryProvider provider = providers.stream().filter( p -> p.supports( url ) ).findFirst().orElse( null );
			if ( provider == null ) {
				log.error( "No discovery provider for source: " + url );
				return 1;
			}

			// An invalid exclude regex throws PatternSyntaxException out of this method instead of
			// returning 1.
			List<Pattern> excludes = source.getUrlExcludes().stream().map( Pattern::compile ).collect( Collectors.toList() );
			Map<String, String> properties = new HashMap<>();
			// The access token is the only entry placed in properties, under "accessToken";
			// providers read it through getProperty.
			if ( source.getAccessToken() != null ) {
				properties.put( "accessToken", source.getAccessToken() );
			}
			DiscoveryContext context = new DiscoveryContext( url, source.getDepth(), excludes, source.getSameSiteExcludes(),
					new LinkedHashSet<>( source.getFileExtensions() ), properties, verbose, tracker );

			log.info( "Discovering " + url + " with " + provider.getName() );
			try {
				Set<String> found = provider.discover( context );
				if ( progress ) {
					log.info( "  " + found.size() + " URIs found in " + url );
				}
				uris.addAll( found );
			} catch ( DiscoveryException e ) {
				log.error( "Discovery failed: " + e.getMessage() + (e.getCause() != null ? " (" + e.getCause() + ")" : "") );
				return 1;
			}
		}

		// The mkdirs result is ignored; if the folder cannot be created, the write below fails and
		// returns 1.
		new File( workdir ).mkdirs();
		File sourcesFile = new File( workdir, "sources.txt" );
		try {
			// Default options create the file or truncate it, so an earlier sources.txt is
			// replaced.
			Files.write( sourcesFile.toPath(), uris, StandardCharsets.UTF_8 );
		} catch ( IOException e ) {
			log.error( "Could not write " + sourcesFile + ": " + e.getMessage() );
			return 1;
		}
		log.info( uris.size() + " URIs written to " + sourcesFile );
		return 0;
	}
}
