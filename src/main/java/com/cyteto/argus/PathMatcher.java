package com.cyteto.argus;

/**
 * Maps a resource to a path string; ArgusManager stores one through setPathMatcher.
 */
public interface PathMatcher
{

    /**
     * Returns the path of the resource.
     *
     * @param resource resource to return the path for
     * @return path
     */
    public String getPath( Resource resource );

}
