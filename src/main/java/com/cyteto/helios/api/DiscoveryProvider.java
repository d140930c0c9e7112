package com.cyteto.helios.api;

import java.util.Set;

/**
 * Finds the URIs of the documents behind one kind of source, e.g. a folder or a web site.
 */
public interface DiscoveryProvider {

	String getId();

	String getName();

	String getDescription();

	boolean supports( String sourceUri );

	/**
	 * @return the discovered URIs in first-found order
	 */
	Set<String> discover( DiscoveryContext context ) throws DiscoveryException;
}
