/*
 * Reads the bytes of a file: URI from disk and returns them with the probed content type, the
 * extension and a file name for the texts folder that differs for each source folder.
 */
package com.cyteto.helios.api.provider;

import com.cyteto.helios.api.ContentFetchException;
import com.cyteto.helios.api.ContentProvider;
import com.cyteto.helios.api.FetchedContent;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads {@code file:} URIs from the local file system.
 */
public class FileSystemContentProvider implements ContentProvider {

	@Override
	public String getId() {
		return "file";
	}

	@Override
	public String getName() {
		return "File system";
	}

	@Override
	public boolean supports(String uri) {
		return uri != null && uri.toLowerCase().startsWith("file:");
	}

	@Override
	public FetchedContent fetch(String uri) throws ContentFetchException {
		Path path;
		try {
			// URI.create and Paths.get throw IllegalArgumentException for a malformed URI or one
			// they cannot map to a path, and it becomes a ContentFetchException.
			path = Paths.get(URI.create(uri));
		} catch (IllegalArgumentException e) {
			throw new ContentFetchException("Invalid file URI: " + uri, e);
		}
		try {
			byte[] content = Files.readAllBytes(path);
			String fileName = path.getFileName().toString();
			int dot = fileName.lastIndexOf('.');
			// dot > 0 keeps a leading dot, so ".profile" gets no extension and keeps its whole
			// name as the base.
			String extension = dot > 0 ? fileName.substring(dot + 1) : null;
			String contentType = Files.probeContentType(path);
			// The folder's hash keeps a/x.md and b/x.md (and x.md and x.txt) apart in the texts folder.
			String base = (dot > 0 ? fileName.substring(0, dot) : fileName).replaceAll("[^\\w.-]", "_");
			// Example: /docs/a/x.md gives "x_md_<hex hash of /docs/a>.md", and a file without an
			// extension gets no "_ext" part and no suffix.
			String suggested = base + "_" + (extension != null ? extension + "_" : "") + Integer.toHexString(String.valueOf(path.getParent()).hashCode())
					+ (extension != null ? "." + extension : "");
			return new FetchedContent(content, contentType, suggested, extension);
		} catch (IOException e) {
			throw new ContentFetchException("Could not read " + path + ": " + e.getMessage(), e);
		}
	}
}
