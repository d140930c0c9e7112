package com.cyteto.helios.api.provider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyteto.helios.api.ContentFetchException;
import com.cyteto.helios.api.ContentProvider;
import com.cyteto.helios.api.FetchedContent;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Fetches the {@code sharepoint://me/drive/items/<id>} URIs that {@link SharePointDiscoveryProvider}
 * emits, through Microsoft Graph with the {@code SHAREPOINT_ACCESS_TOKEN} environment variable.
 */
public class SharePointContentProvider implements ContentProvider {

	private static final String GRAPH_API_BASE = "https://graph.microsoft.com/v1.0/";
	private static final String PREFIX = "sharepoint://";

	@Override
	public String getId() {
		return "sharepoint";
	}

	@Override
	public String getName() {
		return "SharePoint / OneDrive (Graph API)";
	}

	@Override
	public boolean supports(String uri) {
		return uri != null && uri.toLowerCase().startsWith(PREFIX);
	}

	@Override
	public FetchedContent fetch(String uri) throws ContentFetchException {
		// The token is read on each fetch; when it is missing or empty, the fetch fails before any
		// request is sent.
		String accessToken = System.getenv("SHAREPOINT_ACCESS_TOKEN");
		if (accessToken == null || accessToken.isEmpty()) {
			throw new ContentFetchException("No access token for SharePoint. Set the SHAREPOINT_ACCESS_TOKEN environment variable.");
		}
		// The download URL redirects to the file's storage.
		HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		String itemUrl = GRAPH_API_BASE + uri.substring(PREFIX.length());

		try {
			// The item id in the URI carries no file name, so the metadata call is needed for the
			// name and extension.
			HttpResponse<String> item = client.send(request(itemUrl, accessToken), HttpResponse.BodyHandlers.ofString());
			if (item.statusCode() != 200) {
				throw new ContentFetchException("Graph API returned HTTP " + item.statusCode() + " for " + itemUrl);
			}
			JsonObject json = JsonParser.parseString(item.body()).getAsJsonObject();
			// When the reply has no "name", get returns null and the call throws a
			// NullPointerException, which the RuntimeException catch turns into a
			// ContentFetchException.
			String name = json.get("name").getAsString();

			HttpResponse<byte[]> content = client.send(request(itemUrl + "/content", accessToken), HttpResponse.BodyHandlers.ofByteArray());
			if (content.statusCode() != 200) {
				throw new ContentFetchException("Graph API returned HTTP " + content.statusCode() + " for " + itemUrl + "/content");
			}

			int dot = name.lastIndexOf('.');
			String extension = dot > 0 ? name.substring(dot + 1) : null;
			// The item id keeps files of the same name in different folders apart.
			String base = (dot > 0 ? name.substring(0, dot) : name).replaceAll("[^\\w.-]", "_");
			// Example: an item named "Q3 Report.docx" gives "Q3_Report_<hex hash of the
			// uri>.docx".
			String suggested = base + "_" + Integer.toHexString(uri.hashCode()) + (extension != null ? "." + extension : "");
			String contentType = content.headers().firstValue("Content-Type").orElse(null);
			return new FetchedContent(content.body(), contentType, suggested, extension);
		} catch (IOException | RuntimeException e) {
			throw new ContentFetchException("Could not fetch " + uri + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ContentFetchException("Interrupted while fetching " + uri, e);
		}
	}

	/**
	 * Builds the authenticated GET used for both Graph calls.
	 */
	private static HttpRequest request(String url, String accessToken) {
		return HttpRequest.newBuilder()
			.uri(URI.create(url))
			.header("Authorization", "Bearer " + accessToken)
			.GET()
			.build();
	}
}
