package com.cyteto.argus.base;

import com.cyteto.argus.Resource;

/**
 * A resource with a fixed address, display name, kind and name.
 */
public class BaseResource implements Resource {

    private final String address;
    private final String displayName;
    private final String kind;
    private final String name;


    /** A resource without a kind; its name is the display name. */
    public BaseResource( String address, String displayName ) {
        this( address, displayName, null, displayName );
    }


    public BaseResource( String address, String displayName, String kind, String name ) {
        this.address = address;
        this.displayName = displayName;
        this.kind = kind;
        this.name = name;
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


    public String getName() {
        return name;
    }

}
