package com.cyteto.helios.api;

/**
 * Fetches the content behind a URI for text extraction.
 */
public interface ContentProvider {

	String getId();

	String getName();

	boolean supports( String uri );

	FetchedContent fetch( String uri ) throws ContentFetchException;
}
