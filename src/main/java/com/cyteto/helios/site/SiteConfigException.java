package com.cyteto.helios.site;

/**
 * A site or LLM server file that can't be read as configuration.
 */
public class SiteConfigException extends Exception {

    public SiteConfigException( String message ) {
        super( message );
    }
}
