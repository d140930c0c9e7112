package com.cyteto.argus;

/**
 * The party asking for access; circles evaluate it as a resource.
 */
public interface Principal extends Resource {
}
