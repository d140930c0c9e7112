/*
 * Provides shared scaffolding for discovery providers: URI matching by prefix, a discover entry
 * point, and a callback that filters candidate URIs and collects results. discover builds a fresh
 * DefaultDiscoveryCallback per call and passes it to the subclass's discoverResources. That method
 * reports progress and offers URIs through shouldVisit and addDiscovered, and the collected set is
 * returned afterwards. The callback is an inner class, so its checks call the provider's
 * overridable normalizeUri, matchesExcludePattern, matchesSameSite, isExemptFromSameSite and
 * matchesExtensionFilter; a subclass changes filtering by overriding those hooks.
 */
package com.cyteto.helios.api.provider.sample;

import com.cyteto.helios.api.DiscoveryContext;
import com.cyteto.helios.api.DiscoveryException;
import com.cyteto.helios.api.DiscoveryProvider;
import com.cyteto.helios.api.ProgressTracker;
import com.cyteto.helios.api.StopProgressException;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractDiscoveryProvider implements DiscoveryProvider {

	protected final Logger log = LogManager.getLogger(getClass());

	protected abstract List<String> getSupportedPrefixes();

	protected abstract void discoverResources(DiscoveryContext context, DiscoveryCallback callback)
		throws DiscoveryException, StopProgressException;

	@Override
	public boolean supports(String sourceUri) {
		if (sourceUri == null) {
			return false;
		}
		String lower = sourceUri.toLowerCase();

		for (String prefix : getSupportedPrefixes()) {
			if (lower.startsWith(prefix.toLowerCase())) {
				return true;
			}
		}

		return supportsNonPrefixUri(sourceUri);
	}

	protected boolean supportsNonPrefixUri(String sourceUri) {
		return false;
	}

	@Override
	public Set<String> discover(DiscoveryContext context) throws DiscoveryException {
		String sourceUri = context.getSourceUri();

		try {
			// A new callback per call keeps the visited and discovered sets from carrying over
			// between runs.
			DefaultDiscoveryCallback callback = new DefaultDiscoveryCallback(context);
			discoverResources(context, callback);
			return callback.getDiscovered();
		} catch (DiscoveryException e) {
			throw e;
		} catch (Exception e) {
			throw new DiscoveryException(getId() + " discovery failed for " + sourceUri, e);
		}
	}

	public interface DiscoveryCallback {

		boolean shouldVisit(String uri, int depth);

		void markVisited(String uri);

		boolean addDiscovered(String uri);

		void reportProgress(String message) throws StopProgressException;

		void logVerbose(String message);

		boolean isVerbose();

		String getBaseUri();

		int getMaxDepth();
	}

	protected class DefaultDiscoveryCallback implements DiscoveryCallback {

		private final DiscoveryContext context;
		private final Set<String> visited = new HashSet<>();
		/**
		 * Insertion-ordered, so the returned set lists URIs in the order they were found.
		 */
		private final Set<String> discovered = new LinkedHashSet<>();
		private final String baseUri;

		public DefaultDiscoveryCallback(DiscoveryContext context) {
			this.context = context;
			// Normalized once here so the same-site check compares normalized URIs on both sides.
			this.baseUri = normalizeUri(context.getSourceUri());
		}

		@Override
		public boolean shouldVisit(String uri, int depth) {
			if (uri == null) {
				return false;
			}

			String normalized = normalizeUri(uri);

			if (visited.contains(normalized)) {
				return false;
			}

			if (depth > context.getMaxDepth()) {
				return false;
			}

			// Patterns must match the whole normalized URI, not just part of it.
			if (matchesExcludePattern(normalized, context.getExcludePatterns())) {
				if (context.isVerbose()) {
					log.info("  Skipped (exclude pattern): {}", normalized);
				}
				return false;
			}

			boolean matchesSameSite = matchesSameSite(normalized, baseUri);
			boolean exemptFromSameSite = isExemptFromSameSite(normalized, context.getSameSiteExcludes());

			if (!matchesSameSite && !exemptFromSameSite) {
				return false;
			}

			if (!matchesExtensionFilter(normalized, context.getFileExtensions())) {
				return false;
			}

			return true;
		}

		@Override
		public void markVisited(String uri) {
			if (uri != null) {
				visited.add(normalizeUri(uri));
			}
		}

		@Override
		public boolean addDiscovered(String uri) {
			if (uri != null) {
				String normalized = normalizeUri(uri);
				boolean isNew = discovered.add(normalized);
				if (isNew) {
					if (context.isVerbose()) {
						log.info("  Found: {}", normalized);
					}
				}
				return isNew;
			}
			return false;
		}

		@Override
		public void reportProgress(String message) throws StopProgressException {
			// Without a tracker, progress is dropped; with one, step may throw
			// StopProgressException to end discovery.
			ProgressTracker tracker = context.getProgressTracker();
			if (tracker != null) {
				tracker.step(message);
			}
		}

		@Override
		public void logVerbose(String message) {
			if (context.isVerbose()) {
				log.info(message);
			}
		}

		@Override
		public boolean isVerbose() {
			return context.isVerbose();
		}

		@Override
		public String getBaseUri() {
			return baseUri;
		}

		@Override
		public int getMaxDepth() {
			return context.getMaxDepth();
		}

		public Set<String> getDiscovered() {
			// Returns the live set held by this callback, not a copy.
			return discovered;
		}
	}

	protected String normalizeUri(String uri) {
		// Identity by default; subclasses can override it so that equivalent URIs compare equal in
		// visited, discovered and the same-site check.
		return uri;
	}

	protected boolean matchesExcludePattern(String uri, List<Pattern> excludePatterns) {
		if (excludePatterns == null || excludePatterns.isEmpty()) {
			return false;
		}
		for (Pattern pattern : excludePatterns) {
			// matches() needs a full match: a pattern such as .*\.tmp excludes a/b.tmp, while the
			// pattern tmp excludes only the URI tmp itself.
			if (pattern.matcher(uri).matches()) {
				return true;
			}
		}
		return false;
	}

	protected boolean matchesSameSite(String uri, String baseUri) {
		// Plain case-sensitive prefix test against the normalized base URI.
		return uri.startsWith(baseUri);
	}

	protected boolean isExemptFromSameSite(String uri, List<String> sameSiteExcludes) {
		if (sameSiteExcludes == null || sameSiteExcludes.isEmpty()) {
			return false;
		}
		for (String exclude : sameSiteExcludes) {
			if (uri.startsWith(exclude)) {
				return true;
			}
		}
		return false;
	}

	protected boolean matchesExtensionFilter(String uri, Set<String> extensions) {
		// A null or empty set accepts everything. Extensions are given without the dot and
		// compared case-insensitively: with {"PDF"}, doc/A.pdf lowercases to doc/a.pdf, which ends
		// with .pdf and passes.
		if (extensions == null || extensions.isEmpty()) {
			return true;
		}
		String lowerUri = uri.toLowerCase();
		for (String ext : extensions) {
			if (lowerUri.endsWith("." + ext.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
