package com.cyteto.helios.api;

/**
 * Decides which sources may be used in search results and conversation context.
 */
@FunctionalInterface
public interface ContextFilter {

	/**
	 * @param source the source URL of a chunk (or its document name when it has no URL)
	 * @return true to keep the chunk
	 */
	boolean allowSource( String source );
}
