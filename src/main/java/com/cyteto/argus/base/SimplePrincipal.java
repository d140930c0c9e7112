/*
 * Principal resource holding one string value; the constructor hands BaseResource a
 * "principal:"-prefixed form and the raw value.
 */
package com.cyteto.argus.base;

import com.cyteto.argus.Principal;

/**
 * Principal identified by a single string value.
 */
public class SimplePrincipal extends BaseResource implements Principal {

    private final String value;


    public SimplePrincipal( String value ) {
        super( "principal:" + value, value );
        this.value = value;
    }


    public String getValue() {
        return value;
    }

}
