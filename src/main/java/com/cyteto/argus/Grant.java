package com.cyteto.argus;

/**
 * Gives the members of a circle an access level within a scope.
 */
public interface Grant {

    public String getId();


    public String getDescription();


    public Circle getCircle();


    public AccessLevel getAccessLevel();

}
