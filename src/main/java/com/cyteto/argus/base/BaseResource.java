package com.cyteto.argus.base;

import com.cyteto.argus.Resource;

/**
 * A resource with a fixed address, display name and kind.
 */
public class BaseResource implements Resource {

    private final String address;
    private final String displayName;
    private final String kind;


    /** A resource without a kind. */
    public BaseResource( String address, String displayName ) {
        this( address, displayName, null, displayName );
    }


    public BaseResource( String address, String displayName, String kind, String name ) {
        this.address = address;
        this.displayName = displayName;
        this.kind = kind;
    }


    @Override
    public String getAddress() {
        return address;
    }


    @Override
    public String getDisplayName() {
        return displayName;
    }


    /** Kind of the resource, or {@code null} if it has none. */
    public String getKind() {
        return kind;
    }

}
