/*
 * Holds the settings of one ingestion source as plain getters and setters. Each list setter turns
 * null into a new empty list. The list fields also start as empty lists, so the four list getters
 * never return null and callers can iterate over them without checks.
 */
package com.cyteto.helios.site;

import java.util.ArrayList;
import java.util.List;

/**
 * One source of a site's ingestion: a folder, a web site or a SharePoint library.
 */
public class SourceConfig {

    private String url;
    /**
     * Stored as given. This class applies no range check, and the value stays 0 unless it is set.
     */
    private int depth;
    private List<String> fileExtensions = new ArrayList<>();
    private List<String> urlExcludes = new ArrayList<>();
    private List<String> sameSiteExcludes = new ArrayList<>();
    private String accessToken;
    private List<String> discardPhrases = new ArrayList<>();

    public String getUrl() {
        return url;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth( int depth ) {
        this.depth = depth;
    }

    public List<String> getFileExtensions() {
        return fileExtensions;
    }

    public void setFileExtensions( List<String> fileExtensions ) {
        // Null becomes an empty list. A non-null list is stored by reference, so later changes the
        // caller makes to it show through this object.
        this.fileExtensions = fileExtensions != null ? fileExtensions : new ArrayList<>();
    }

    public List<String> getUrlExcludes() {
        return urlExcludes;
    }

    public void setUrlExcludes( List<String> urlExcludes ) {
        this.urlExcludes = urlExcludes != null ? urlExcludes : new ArrayList<>();
    }

    public List<String> getSameSiteExcludes() {
        return sameSiteExcludes;
    }

    public void setSameSiteExcludes( List<String> sameSiteExcludes ) {
        this.sameSiteExcludes = sameSiteExcludes != null ? sameSiteExcludes : new ArrayList<>();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken( String accessToken ) {
        this.accessToken = accessToken;
    }

    public List<String> getDiscardPhrases() {
        return discardPhrases;
    }

    public void setDiscardPhrases( List<String> discardPhrases ) {
        this.discardPhrases = discardPhrases != null ? discardPhrases : new ArrayList<>();
    }
}
