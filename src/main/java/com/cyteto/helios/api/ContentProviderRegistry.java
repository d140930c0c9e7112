package com.cyteto.helios.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The content providers of this JVM, asked in registration order.
 */
public class ContentProviderRegistry {

	private static final ContentProviderRegistry INSTANCE = new ContentProviderRegistry();

	private final List<ContentProvider> providers = new CopyOnWriteArrayList<>();

	public static ContentProviderRegistry getInstance() {
		return INSTANCE;
	}

	public boolean hasProvider( String id ) {
		return providers.stream().anyMatch( p -> p.getId().equals( id ) );
	}

	public void registerLast( ContentProvider provider ) {
		providers.add( provider );
	}

	/**
	 * @return the first provider that supports the URI, or null
	 */
	public ContentProvider getProviderFor( String uri ) {
		for ( ContentProvider provider : providers ) {
			if ( provider.supports( uri ) ) {
				return provider;
			}
		}
		return null;
	}
}
