package com.cyteto.helios.api;

/**
 * Thrown when a {@link ContentProvider} cannot fetch the content of a URI.
 */
public class ContentFetchException extends Exception {

	public ContentFetchException( String message ) {
		super( message );
	}

	public ContentFetchException( String message, Throwable cause ) {
		super( message, cause );
	}
}
