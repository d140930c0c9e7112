package com.cyteto.helios.api.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyteto.helios.api.DiscoveryContext;
import com.cyteto.helios.api.DiscoveryException;
import com.cyteto.helios.api.StopProgressException;
import com.cyteto.helios.api.provider.sample.AbstractDiscoveryProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SharePointDiscoveryProvider extends AbstractDiscoveryProvider {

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
	public String getDescription() {
		return "Discovers documents from SharePoint / OneDrive via Microsoft Graph API";
	}

	@Override
	protected List<String> getSupportedPrefixes() {
		return Collections.singletonList(PREFIX);
	}

	@Override
	protected void discoverResources(DiscoveryContext context, DiscoveryCallback callback)
			throws DiscoveryException, StopProgressException {

		// An empty token counts as missing, so the run fails before any HTTP request is made.
		String accessToken = resolveAccessToken(context);
		if (accessToken == null || accessToken.isEmpty()) {
			throw new DiscoveryException(
				"No access token configured for SharePoint. " +
				"Set 'access-token' in the source config or the SHAREPOINT_ACCESS_TOKEN environment variable.");
		}

		HttpClient client = HttpClient.newHttpClient();
		String graphUrl = toGraphUrl(context.getSourceUri());

		discoverFromUrl(graphUrl, accessToken, client, 0, context, callback);
	}

	private void discoverFromUrl(String graphUrl, String accessToken, HttpClient client,
			int depth, DiscoveryContext context, DiscoveryCallback callback)
			throws DiscoveryException, StopProgressException {

		String url = graphUrl;
		// Loops over result pages: each response may carry @odata.nextLink, and the loop ends once
		// a page has none or it is JSON null.
		while (url != null) {
			callback.reportProgress("Listing: " + url);
			if (callback.isVerbose()) {
				log.info("Calling Graph API [depth={}]: {}", depth, url);
			}

			try {
				HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(url))
					.header("Authorization", "Bearer " + accessToken)
					.header("Accept", "application/json")
					.GET()
					.build();

				HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

				// Any status other than 200, including other 2xx codes, aborts the whole discovery
				// with the response body in the message.
				if (response.statusCode() != 200) {
					throw new DiscoveryException(
						"Graph API returned HTTP " + response.statusCode() + " for " + url + ": " + response.body());
				}

				JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();

				JsonArray items = json.getAsJsonArray("value");
				// A response without a value array is treated as an empty page rather than an
				// error.
				if (items != null) {
					for (var element : items) {
						JsonObject item = element.getAsJsonObject();
						processItem(item, accessToken, client, depth, context, callback);
					}
				}

				JsonElement nextLink = json.get("@odata.nextLink");
				url = (nextLink != null && !nextLink.isJsonNull()) ? nextLink.getAsString() : null;

			} catch (DiscoveryException | StopProgressException e) {
				throw e;
			} catch (Exception e) {
				throw new DiscoveryException("Failed to list SharePoint items from " + url, e);
			}
		}
	}

	private void processItem(JsonObject item, String accessToken, HttpClient client,
			int depth, DiscoveryContext context, DiscoveryCallback callback)
			throws DiscoveryException, StopProgressException {

		// An item without id or name throws here, and the catch in discoverFromUrl turns that into
		// a DiscoveryException.
		String itemId = item.get("id").getAsString();
		String name = item.get("name").getAsString();
		// The URI is built from the item id rather than its path, so the same file reached twice
		// yields the same URI and addDiscovered rejects the second.
		String sharepointUri = PREFIX + "me/drive/items/" + itemId;

		if (item.has("file")) {
			if (callback.shouldVisit(sharepointUri, depth) && callback.addDiscovered(sharepointUri)) {
				if (callback.isVerbose()) {
					log.info("  Found file: {} ({})", name, sharepointUri);
				}
			}
		} else if (item.has("folder")) {
			// Folders are expanded only while depth is below the limit: with a max depth of 2,
			// folders at depths 0 and 1 are listed, files at depth 2 are still recorded, and
			// folders at depth 2 are skipped. Items that are neither file nor folder are ignored.
			if (depth < callback.getMaxDepth()) {
				String childrenUrl = GRAPH_API_BASE + "me/drive/items/" + itemId + "/children";
				if (callback.isVerbose()) {
					log.info("  Found folder: {} - recursing", name);
				}
				discoverFromUrl(childrenUrl, accessToken, client, depth + 1, context, callback);
			} else {
				if (callback.isVerbose()) {
					log.info("  Found folder: {} - skipping (max depth reached)", name);
				}
			}
		}
	}

	private String toGraphUrl(String sharepointUri) {
		String path = sharepointUri.substring(PREFIX.length());
		return GRAPH_API_BASE + path;
	}

	private String resolveAccessToken(DiscoveryContext context) {
		// A non-empty context property wins; otherwise the environment variable is used, which may
		// itself be null.
		String token = context.getProperty("accessToken", null);
		if (token != null && !token.isEmpty()) {
			return token;
		}

		return System.getenv("SHAREPOINT_ACCESS_TOKEN");
	}

	@Override
	protected boolean matchesExtensionFilter(String uri, Set<String> extensions) {
		return true;
	}
}
