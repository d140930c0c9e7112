/*
 * Parses the YAML with SnakeYAML's safe constructor into plain maps and lists, rejects unknown
 * top-level keys, then builds the rig section by section. Resources are read first and their
 * "<type>:<id>" refs collected, so parents, links, classification members and assertion resources
 * can all be checked against them, and levels are parsed by enum name. Unknown sections, refs and
 * levels throw IllegalArgumentException with a message listing the valid choices.
 */
package com.cyteto.argus.testrig;

import com.cyteto.argus.AccessLevel;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Reads a test rig from UTF-8 YAML with the optional top-level sections {@code principals},
 * {@code resources}, {@code classifications} and {@code assertions} (see the README).
 * Unknown top-level keys, resource refs and levels are errors.
 */
public class TestRigLoader {

    /**
     * The only accepted top-level keys; the error for an unknown key lists them.
     */
    private static final List<String> SECTIONS = List.of( "principals", "resources", "classifications", "assertions" );


    @SuppressWarnings("unchecked")
    public static TestRig load( InputStream in ) {
        Object doc = new Yaml( new SafeConstructor( new LoaderOptions() ) )
                .load( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
        // An empty document gives an empty rig; a top level that is not a map fails with
        // ClassCastException.
        Map<String, Object> root = doc != null ? (Map<String, Object>) doc : Collections.emptyMap();
        for ( String key : root.keySet() ) {
            if ( !SECTIONS.contains( key ) ) {
                throw new IllegalArgumentException( "Unknown test rig section '" + key + "'. Known sections: " + SECTIONS );
            }
        }

        List<TestRig.PrincipalDef> principals = new ArrayList<>();
        for ( Map<String, Object> m : list( root, "principals" ) ) {
            principals.add( new TestRig.PrincipalDef( str( m, "id" ), map( m, "fields" ) ) );
        }

        List<TestRig.ResourceDef> resources = new ArrayList<>();
        Set<String> refs = new HashSet<>();
        for ( Map<String, Object> m : list( root, "resources" ) ) {
            Map<String, List<String>> links = new LinkedHashMap<>();
            // A single link value is wrapped in a one-element list, and every value becomes its
            // string form, so a scalar and a one-item list give the same refs.
            map( m, "links" ).forEach( ( name, v ) -> links.put( name,
                    ( v instanceof List ? (List<Object>) v : List.of( v ) ).stream()
                            .map( String::valueOf ).collect( Collectors.toList() ) ) );
            TestRig.ResourceDef r = new TestRig.ResourceDef( str( m, "type" ), str( m, "id" ), str( m, "name" ),
                    str( m, "parent" ), map( m, "fields" ), links );
            resources.add( r );
            // Refs are checked only after every resource is read, so a parent or link may name a
            // resource declared later in the file.
            refs.add( r.type() + ":" + r.id() );
        }
        for ( TestRig.ResourceDef r : resources ) {
            // Parents must be declared resources, while links may also point at principals.
            if ( r.parent() != null ) checkRef( refs, r.parent(), false );
            r.links().values().forEach( l -> l.forEach( ref -> checkRef( refs, ref, true ) ) );
        }

        List<TestRig.Classification> classifications = new ArrayList<>();
        for ( Map<String, Object> m : list( root, "classifications" ) ) {
            List<String> members = new ArrayList<>();
            // A missing "resources" key gives a classification with no members; each entry becomes
            // its string form before the check.
            for ( Object ref : (List<Object>) m.getOrDefault( "resources", List.of() ) ) {
                members.add( checkRef( refs, String.valueOf( ref ), false ) );
            }
            Map<String, AccessLevel> clearance = new LinkedHashMap<>();
            for ( Map<String, Object> c : list( m, "clearance" ) ) {
                // A principal listed twice keeps its first position in the map but the last level
                // given.
                clearance.put( str( c, "principal" ), level( str( c, "level" ) ) );
            }
            classifications.add( new TestRig.Classification( str( m, "label" ), members, clearance ) );
        }

        List<Assertion> assertions = new ArrayList<>();
        for ( Map<String, Object> m : list( root, "assertions" ) ) {
            // Every declared ref contains a colon, so the split below never sees -1; it splits at
            // the first colon, giving type before it and id after it.
            String ref = checkRef( refs, str( m, "resource" ), false );
            int colon = ref.indexOf( ':' );
            assertions.add( new Assertion( str( m, "label" ), str( m, "principal" ),
                    ref.substring( 0, colon ), ref.substring( colon + 1 ), level( str( m, "expect" ) ) ) );
        }
        return new TestRig( principals, resources, classifications, assertions );
    }


    /** A ref must name a declared resource, or be a {@code principal:<id>} where allowed. */
    private static String checkRef( Set<String> refs, String ref, boolean principalAllowed ) {
        // && binds tighter than ||: a ref passes when declared, or when principals are allowed and
        // it starts with "principal:"; null always fails.
        if ( ref == null || !( refs.contains( ref ) || principalAllowed && ref.startsWith( "principal:" ) ) ) {
            throw new IllegalArgumentException( "Unknown resource ref '" + ref + "'; declared: " + refs );
        }
        return ref;
    }


    private static AccessLevel level( String name ) {
        try {
            // A missing level becomes the text "null", which is reported as an unknown level
            // instead of raising a NullPointerException; matching is case-sensitive.
            return AccessLevel.valueOf( String.valueOf( name ) );
        } catch ( IllegalArgumentException e ) {
            throw new IllegalArgumentException( "Unknown level '" + name + "'. Valid levels: "
                    + Arrays.stream( AccessLevel.values() ).map( AccessLevel::name ).collect( Collectors.joining( ", " ) ) );
        }
    }


    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list( Map<String, Object> m, String key ) {
        Object v = m.get( key );
        // A missing key gives an empty list; the unchecked cast means a wrongly shaped value fails
        // only when its elements are used.
        return v != null ? (List<Map<String, Object>>) v : Collections.emptyList();
    }


    @SuppressWarnings("unchecked")
    private static Map<String, Object> map( Map<String, Object> m, String key ) {
        Object v = m.get( key );
        return v != null ? (Map<String, Object>) v : Collections.emptyMap();
    }


    private static String str( Map<String, Object> m, String key ) {
        Object v = m.get( key );
        // Non-string scalars become text, so an id of 7 becomes "7"; a missing key gives null.
        return v != null ? v.toString() : null;
    }

}
