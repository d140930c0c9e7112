/*
 * Holds one source's discovery settings exactly as passed in, without copying or checking them;
 * providers read them through the getters, and read extra named settings through getProperty with
 * a fallback.
 */
package com.cyteto.helios.api;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The settings of one source for a {@link DiscoveryProvider} run.
 */
public class DiscoveryContext {

	private final String sourceUri;
	private final int maxDepth;
	private final List<Pattern> excludePatterns;
	private final List<String> sameSiteExcludes;
	private final Set<String> fileExtensions;
	/**
	 * Extra named settings; Discovering places only "accessToken" here, and only when the source
	 * has one.
	 */
	private final Map<String, String> properties;
	private final boolean verbose;
	private final ProgressTracker progressTracker;

	public DiscoveryContext( String sourceUri, int maxDepth, List<Pattern> excludePatterns, List<String> sameSiteExcludes,
			Set<String> fileExtensions, Map<String, String> properties, boolean verbose, ProgressTracker progressTracker ) {
		this.sourceUri = sourceUri;
		this.maxDepth = maxDepth;
		this.excludePatterns = excludePatterns;
		this.sameSiteExcludes = sameSiteExcludes;
		this.fileExtensions = fileExtensions;
		this.properties = properties;
		this.verbose = verbose;
		this.progressTracker = progressTracker;
	}

	public String getSourceUri() {
		return sourceUri;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public List<Pattern> getExcludePatterns() {
		return excludePatterns;
	}

	public List<String> getSameSiteExcludes() {
		return sameSiteExcludes;
	}

	public Set<String> getFileExtensions() {
		return fileExtensions;
	}

	public String getProperty( String name, String defaultValue ) {
		String value = properties.get( name );
		// A missing name and a name mapped to null both give the default.
		return value != null ? value : defaultValue;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public ProgressTracker getProgressTracker() {
		return progressTracker;
	}
}
