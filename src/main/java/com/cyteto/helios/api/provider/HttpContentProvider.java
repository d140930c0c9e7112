/*
 * Downloads an http or https URI with one GET that follows redirects, and accepts only 2xx
 * replies. The extension comes from the Content-Type first and from the URL path only after that.
 * The suggested name adds a hash of the full URI to the last path segment, so the returned
 * FetchedContent carries the body, type, name and extension.
 */
package com.cyteto.helios.api.provider;

import com.cyteto.helios.api.ContentFetchException;
import com.cyteto.helios.api.ContentProvider;
import com.cyteto.helios.api.FetchedContent;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Fetches {@code http:} and {@code https:} URIs with a GET request.
 */
public class HttpContentProvider implements ContentProvider {

	/**
	 * One client per provider instance serves every fetch; NORMAL follows redirects except from
	 * https to http.
	 */
	private final HttpClient client = HttpClient.newBuilder()
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();

	@Override
	public String getId() {
		return "http";
	}

	@Override
	public String getName() {
		return "HTTP(S)";
	}

	@Override
	public boolean supports(String uri) {
		// A null uri becomes "", so supports returns false instead of throwing.
		String lower = uri == null ? "" : uri.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	@Override
	public FetchedContent fetch(String uri) throws ContentFetchException {
		HttpResponse<byte[]> response;
		try {
			HttpRequest request = HttpRequest.newBuilder().uri(URI.create(uri)).GET().build();
			response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException | IllegalArgumentException e) {
			throw new ContentFetchException("Could not fetch " + uri + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up still see the interrupt.
			Thread.currentThread().interrupt();
			throw new ContentFetchException("Interrupted while fetching " + uri, e);
		}
		// Integer division takes the status class: 200 and 204 pass, while 404 and 500 fail.
		if (response.statusCode() / 100 != 2) {
			throw new ContentFetchException("HTTP " + response.statusCode() + " for " + uri);
		}

		String contentType = response.headers().firstValue("Content-Type").orElse(null);
		return new FetchedContent(response.body(), contentType, suggestedFilename(uri, contentType), extension(uri, contentType));
	}

	/**
	 * The last path segment without its extension, a hash of the whole URI so that pages of the same
	 * name in different folders stay apart, and the extension.
	 */
	private static String suggestedFilename(String uri, String contentType) {
		String path = URI.create(uri).getPath();
		String segment = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
		int dot = segment.lastIndexOf('.');
		String base = dot > 0 ? segment.substring(0, dot) : segment;
		base = base.replaceAll("[^\\w.-]", "_");
		if (base.isEmpty()) {
			base = "index";
		}
		String extension = extension(uri, contentType);
		return base + "_" + Integer.toHexString(uri.hashCode()) + (extension != null ? "." + extension : "");
	}

	/**
	 * The content type wins, as a page like {@code view.php} is HTML; else the file name's extension.
	 */
	private static String extension(String uri, String contentType) {
		// Parameters such as "; charset=utf-8" are dropped, and the type is lower-cased before the
		// match.
		String type = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
		switch (type) {
			case "text/html":
			case "application/xhtml+xml":
				return "html";
			case "text/plain":
				return "txt";
			case "text/markdown":
				return "md";
			case "application/pdf":
				return "pdf";
			default:
				break;
		}
		String path = URI.create(uri).getPath();
		String segment = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
		int dot = segment.lastIndexOf('.');
		// Example: ".../report.PDF" served as application/octet-stream gives "pdf", and a segment
		// without a dot gives null.
		return dot > 0 ? segment.substring(dot + 1).toLowerCase() : null;
	}
}
