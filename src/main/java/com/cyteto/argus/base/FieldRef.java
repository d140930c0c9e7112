package com.cyteto.argus.base;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A reference to a field: {@code [ "$" context "." ] { step "." } name}.
 *
 * <p>Without {@code $} the context is {@code "Local"}. For example {@code $resource.owner.value}
 * has context {@code resource}, steps {@code [owner]} and name {@code value}; steps are link
 * hops taken before the field is read.
 */
public final class FieldRef {

    public final String context;
    public final List<String> steps;
    public final String name;


    private FieldRef( String context, List<String> steps, String name ) {
        this.context = context;
        this.steps = steps;
        this.name = name;
    }


    public static FieldRef parse( String ref ) {
        String context = "Local";
        String rest = ref;
        if ( ref.startsWith( "$" ) ) {
            int dot = ref.indexOf( '.' );
            context = ref.substring( 1, dot );
            rest = ref.substring( dot + 1 );
        }
        List<String> parts = Arrays.asList( rest.split( "\\." ) );
        return new FieldRef( context, Collections.unmodifiableList( parts.subList( 0, parts.size() - 1 ) ),
                parts.get( parts.size() - 1 ) );
    }


    /** The text form; {@link #parse} reads it back. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if ( !"Local".equals( context ) ) sb.append( '$' ).append( context ).append( '.' );
        for ( String step : steps ) sb.append( step ).append( '.' );
        return sb.append( name ).toString();
    }

}
