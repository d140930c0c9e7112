package com.cyteto.argus;

/**
 * Anything access is decided on; principals are resources too.
 */
public interface Resource {

    /** Identity of the resource; resources with the same address are the same. */
    public String getAddress();


    /** Name shown in reports and explanations. */
    public String getDisplayName();

}
