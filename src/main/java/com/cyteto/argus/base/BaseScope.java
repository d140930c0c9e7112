package com.cyteto.argus.base;

import com.cyteto.argus.Grant;
import com.cyteto.argus.Scope;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A scope with an id, a description, an optional classification label and a mutable grant
 * list; subclasses decide membership.
 */
public abstract class BaseScope implements Scope {

    private final String id;
    private final String description;
    /** Copy-on-write: the UI edits the list while evaluations iterate over it. */
    private final List<Grant> grants;
    private String classification;


    /**
     * @param id          scope id
     * @param description the description of the scope
     * @param grants      initial grants, copied
     */
    public BaseScope( String id, String description, Grant... grants ) {
        this.id = id;
        this.description = description;
        this.grants = new CopyOnWriteArrayList<>( Arrays.asList( grants ) );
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
    public String getClassification() {
        return classification;
    }


    /** A non-null label makes this a classification scope. */
    public void setClassification( String classification ) {
        this.classification = classification;
    }


    @Override
    public boolean isClassification() {
        return classification != null;
    }


    @Override
    public List<Grant> getGrants() {
        return grants;
    }

}
