/*
 * Crawls breadth-first from the source page by draining a queue of url and depth pairs. Each url
 * that the callback accepts at its depth is marked visited, fetched and recorded as discovered.
 * When the page is HTML and lies below the maximum depth, its links are queued at depth + 1. Only
 * a failed fetch of the source page ends the crawl with an error, and later fetch or parse errors
 * are logged and skipped. matchesSameSite narrows the same-site test to the folder of the source
 * page.
 */
package com.cyteto.helios.api.provider;

import com.cyteto.helios.api.DiscoveryContext;
import com.cyteto.helios.api.DiscoveryException;
import com.cyteto.helios.api.StopProgressException;
import com.cyteto.helios.api.provider.sample.AbstractDiscoveryProvider;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Crawls a web site from the source page: the page and its same-site links up to the source depth,
 * the source page being depth 0.
 */
public class WebDiscoveryProvider extends AbstractDiscoveryProvider {

	@Override
	public String getId() {
		return "web";
	}

	@Override
	public String getName() {
		return "Web site";
	}

	@Override
	public String getDescription() {
		return "Discovers web pages by following same-site links";
	}

	@Override
	protected List<String> getSupportedPrefixes() {
		return List.of("http://", "https://");
	}

	@Override
	protected void discoverResources(DiscoveryContext context, DiscoveryCallback callback)
			throws DiscoveryException, StopProgressException {
		// Each entry holds the url and its depth as a string, which is parsed back when the entry
		// is polled.
		Deque<String[]> queue = new ArrayDeque<>();
		queue.add(new String[] { context.getSourceUri(), "0" });

		while (!queue.isEmpty()) {
			String[] next = queue.poll();
			String url = next[0];
			int depth = Integer.parseInt(next[1]);
			// Urls are checked when polled, not when queued, so the queue may hold repeats;
			// whether a repeat is fetched again is up to shouldVisit.
			if (!callback.shouldVisit(url, depth)) {
				continue;
			}
			callback.markVisited(url);
			callback.reportProgress("Fetching: " + url);

			Connection.Response response;
			try {
				// ignoreContentType lets PDFs and other non-HTML replies be fetched and recorded
				// instead of rejected.
				response = Jsoup.connect(url).ignoreContentType(true).execute();
			} catch (IOException e) {
				if (depth == 0) {
					throw new DiscoveryException("Could not fetch " + url, e);
				}
				log.warn("  Could not fetch {}: {}", url, e.getMessage());
				continue;
			}
			callback.addDiscovered(url);

			String contentType = response.contentType();
			// Pages at the maximum depth are still recorded but not parsed, so a maximum depth of
			// 0 yields only the source page.
			if (depth >= callback.getMaxDepth() || contentType == null || !contentType.contains("html")) {
				continue;
			}
			try {
				for (Element link : response.parse().select("a[href]")) {
					String href = link.absUrl("href");
					int hash = href.indexOf('#');
					if (hash >= 0) {
						// Cutting fragments makes "page.html#a" and "page.html#b" the same url;
						// absUrl gives an empty string for links it cannot resolve, and those are
						// skipped below.
						href = href.substring(0, hash);
					}
					if (!href.isEmpty()) {
						queue.add(new String[] { href, String.valueOf(depth + 1) });
					}
				}
			} catch (IOException e) {
				log.warn("  Could not parse {}: {}", url, e.getMessage());
			}
		}
	}

	/**
	 * Same site means under the folder of the source page, so that a source like
	 * {@code https://host/manual/index.html} also takes in {@code https://host/manual/intro.html}.
	 */
	@Override
	protected boolean matchesSameSite(String uri, String baseUri) {
		try {
			URI base = URI.create(baseUri);
			String path = base.getRawPath() == null || base.getRawPath().isEmpty() ? "/" : base.getRawPath();
			String folder = base.getScheme() + "://" + base.getRawAuthority() + path.substring(0, path.lastIndexOf('/') + 1);
			return uri.equals(baseUri) || uri.startsWith(folder);
		} catch (IllegalArgumentException e) {
			// When baseUri cannot be parsed, a plain prefix test is used instead.
			return uri.startsWith(baseUri);
		}
	}
}
