package com.cyteto.argus;

/**
 * Maps a resource to its name; {@code null} means unknown.
 */
public interface NameMatcher {

    public String getName( Resource resource );

}
