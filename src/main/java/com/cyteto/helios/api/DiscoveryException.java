package com.cyteto.helios.api;

/**
 * Thrown when a {@link DiscoveryProvider} cannot discover the URIs of a source.
 */
public class DiscoveryException extends Exception {

	public DiscoveryException( String message ) {
		super( message );
	}

	public DiscoveryException( String message, Throwable cause ) {
		super( message, cause );
	}
}
