package com.cyteto.helios.api;

/**
 * Content fetched by a {@link ContentProvider}.
 */
public class FetchedContent {

	private final byte[] content;
	private final String contentType;
	private final String suggestedFilename;
	private final String fileExtension;

	/**
	 * @param suggestedFilename file name without path separators or colons; names the output text
	 * @param fileExtension extension without the dot, or null
	 * @param contentType content type, possibly with a charset parameter, or null
	 */
	public FetchedContent( byte[] content, String contentType, String suggestedFilename, String fileExtension ) {
		this.content = content;
		this.contentType = contentType;
		this.suggestedFilename = suggestedFilename;
		this.fileExtension = fileExtension;
	}

	public byte[] getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public String getSuggestedFilename() {
		return suggestedFilename;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public long getContentLength() {
		return content.length;
	}
}
