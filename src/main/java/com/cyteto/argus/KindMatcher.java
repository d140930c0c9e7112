package com.cyteto.argus;

/**
 * Maps a resource to its kind; {@code null} means unknown.
 */
public interface KindMatcher {

    public String getKind( Resource resource );

}
