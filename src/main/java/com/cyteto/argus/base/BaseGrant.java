/*
 * Holds the four parts of a grant (id, description, circle and access level) in final fields that
 * are set once in the constructor and returned unchanged by the Grant getters. No argument is
 * checked, so a null circle or level is stored as given.
 */
package com.cyteto.argus.base;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.Circle;
import com.cyteto.argus.Grant;

/**
 * An immutable grant of a level to a circle.
 */
public class BaseGrant implements Grant {

    private final String id;
    private final String description;
    private final Circle circle;
    private final AccessLevel level;


    public BaseGrant( String id, String description, Circle circle, AccessLevel level ) {
        this.id = id;
        this.description = description;
        this.circle = circle;
        this.level = level;
    }


    @Override
    public String getId() {
        return id;
    }


    @Override
    public String getDescription() {
        return description;
    }


    @Override
    public Circle getCircle() {
        return circle;
    }


    @Override
    public AccessLevel getAccessLevel() {
        return level;
    }

}
