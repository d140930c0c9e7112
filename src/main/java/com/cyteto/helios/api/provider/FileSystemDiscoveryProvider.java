package com.cyteto.helios.api.provider;

import com.cyteto.helios.api.DiscoveryContext;
import com.cyteto.helios.api.DiscoveryException;
import com.cyteto.helios.api.StopProgressException;
import com.cyteto.helios.api.provider.sample.AbstractDiscoveryProvider;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Walks a folder given as {@code file://} URI and emits its regular files as encoded {@code file:} URIs.
 * The listing of the folder itself is depth 0.
 */
public class FileSystemDiscoveryProvider extends AbstractDiscoveryProvider {

	private static final String PREFIX = "file:";

	@Override
	public String getId() {
		return "file";
	}

	@Override
	public String getName() {
		return "File system";
	}

	@Override
	public String getDescription() {
		return "Discovers files in a local folder";
	}

	@Override
	protected List<String> getSupportedPrefixes() {
		return Collections.singletonList(PREFIX);
	}

	@Override
	protected void discoverResources(DiscoveryContext context, DiscoveryCallback callback)
			throws DiscoveryException, StopProgressException {
		Path root = toPath(context.getSourceUri());
		if (Files.isRegularFile(root)) {
			visitFile(root, 0, callback);
		} else if (Files.isDirectory(root)) {
			walk(root, 0, callback);
		} else {
			throw new DiscoveryException("Folder not found: " + root);
		}
	}

	private void walk(Path dir, int depth, DiscoveryCallback callback) throws DiscoveryException, StopProgressException {
		callback.reportProgress("Listing: " + dir);
		List<Path> entries;
		try (Stream<Path> stream = Files.list(dir)) {
			entries = stream.sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new DiscoveryException("Could not list " + dir, e);
		}
		for (Path entry : entries) {
			if (Files.isRegularFile(entry)) {
				visitFile(entry, depth, callback);
			} else if (Files.isDirectory(entry) && depth < callback.getMaxDepth()) {
				walk(entry, depth + 1, callback);
			}
		}
	}

	private void visitFile(Path file, int depth, DiscoveryCallback callback) {
		String uri = file.toUri().toString();
		if (callback.shouldVisit(uri, depth)) {
			callback.markVisited(uri);
			callback.addDiscovered(uri);
		}
	}

	/**
	 * Brings the raw source URI ({@code "file://" + path}, possibly with spaces) and the encoded
	 * file URIs to the one encoded form, so that the same-site prefix check works.
	 */
	@Override
	protected String normalizeUri(String uri) {
		return toPath(uri).toUri().toString();
	}

	private static Path toPath(String uri) {
		try {
			return Paths.get(new URI(uri));
		} catch (Exception e) {
			// Not a valid URI, e.g. an unencoded path with spaces
			String path = uri.substring(PREFIX.length());
			return Paths.get(path.startsWith("//") ? path.substring(2) : path);
		}
	}
}
