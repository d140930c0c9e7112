/*
 * Serves a rig's sample data as a domain. The constructor indexes each declared resource by its
 * "<type>:<id>" address and each principal's fields by id, and the lookups, type matching, parent
 * and link resolution and field reads all answer from those maps. Classification scopes are built
 * anew on each call from the rig's classifications, each clearance becoming a grant to a circle of
 * one principal. An undeclared resource address resolves to null, or to an empty list for links,
 * rather than failing.
 */
package com.cyteto.argus.testrig;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.Circle;
import com.cyteto.argus.DomainContext;
import com.cyteto.argus.ExplanationContext;
import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;
import com.cyteto.argus.Scope;
import com.cyteto.argus.TypeMatcher;
import com.cyteto.argus.base.BaseGrant;
import com.cyteto.argus.base.BaseResource;
import com.cyteto.argus.base.BaseScope;
import com.cyteto.argus.base.SimplePrincipal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The {@link DomainContext} over a rig's sample data. Rig resources have the address
 * {@code "<type>:<id>"}, kind = type and name = id; principals are {@link SimplePrincipal}s
 * (address {@code "principal:<id>"}), declared or not.
 */
public class TestRigContext implements DomainContext {

    private final TestRig rig;
    /** Rig resources by address. */
    private final Map<String, Resource> byAddress = new HashMap<>();
    /**
     * Resource definitions under the same addresses as byAddress, so type, parent, links and
     * fields can be read back for a resource.
     */
    private final Map<String, TestRig.ResourceDef> defs = new HashMap<>();
    /**
     * Declared principal fields by principal id; undeclared principals have no entry, and a
     * repeated id keeps the fields of its last declaration.
     */
    private final Map<String, Map<String, Object>> principalFields = new HashMap<>();


    public TestRigContext( TestRig rig ) {
        this.rig = rig;
        for ( TestRig.ResourceDef d : rig.resources ) {
            String address = d.type() + ":" + d.id();
            // Passes the rig name, or the address when the rig gives none; a repeated type and id
            // replaces the earlier entry in both maps.
            byAddress.put( address, new BaseResource( address, d.name() != null ? d.name() : address, d.type(), d.id() ) );
            defs.put( address, d );
        }
        for ( TestRig.PrincipalDef p : rig.principals ) {
            principalFields.put( p.id(), p.fields() );
        }
    }


    public Resource getResource( String type, String id ) {
        return byAddress.get( type + ":" + id );
    }


    public Principal getPrincipal( String id ) {
        // Any id gives a new principal, declared or not; fields for it are found only when
        // principalFields has its id.
        return new SimplePrincipal( id );
    }


    /** True if the resource is a rig resource of that type. */
    public TypeMatcher getTypeMatcher() {
        // Looks the resource up by its address, not by its own kind, so a resource from outside
        // the rig never matches any type.
        return ( type, r ) -> defs.containsKey( r.getAddress() ) && defs.get( r.getAddress() ).type().equals( type );
    }


    /**
     * One classification scope per rig classification, with id
     * {@code testrig:classification:<label>}; each clearance is a grant to a circle of that one
     * principal.
     */
    public Iterable<? extends Scope> getClassificationScopes() {
        List<Scope> scopes = new ArrayList<>();
        for ( TestRig.Classification c : rig.classifications ) {
            // A set for lookups by address; the loader has already checked that each member ref
            // names a declared resource.
            Set<String> members = new HashSet<>( c.resources() );
            BaseScope scope = new BaseScope( "testrig:classification:" + c.label(), "Classification " + c.label() ) {
                @Override
                public boolean isMember( Resource resource, DomainContext domain ) {
                    // Membership goes by address alone, so any resource object carrying a member's
                    // address counts as a member.
                    return members.contains( resource.getAddress() );
                }

                @Override
                public boolean isMember( Resource resource, DomainContext domain, ExplanationContext explanation ) {
                    // The explaining variant adds nothing to the explanation and answers as the
                    // plain check does.
                    return isMember( resource, domain );
                }
            };
            scope.setClassification( c.label() );
            for ( Map.Entry<String, AccessLevel> e : c.clearance().entrySet() ) {
                // For example, a clearance for principal "alice" becomes grant "clearance:alice"
                // to circle "testrig:principal:alice" at the listed level.
                scope.getGrants().add( new BaseGrant( "clearance:" + e.getKey(), null,
                        principalCircle( e.getKey() ), e.getValue() ) );
            }
            scopes.add( scope );
        }
        return scopes;
    }


    private static Circle principalCircle( String principalId ) {
        return new Circle() {
            @Override
            public String getId() {
                return "testrig:principal:" + principalId;
            }

            @Override
            public String getDescription() {
                return "Principal " + principalId;
            }

            @Override
            public boolean isMember( Principal principal, Resource resource, DomainContext domain,
                    ExplanationContext explanation, int depth ) {
                // Only the principal's address is compared; resource, domain, explanation and
                // depth play no part.
                return principal.getAddress().equals( "principal:" + principalId );
            }
        };
    }


    @Override
    public Resource getScopeParent( Resource child ) {
        TestRig.ResourceDef d = defs.get( child.getAddress() );
        // Null when the child is not a rig resource or has no parent; the loader has checked that
        // a parent ref names a declared resource.
        return d != null && d.parent() != null ? byAddress.get( d.parent() ) : null;
    }


    @Override
    public List<Resource> resolveLinks( Resource resource, String field ) {
        List<Resource> result = new ArrayList<>();
        TestRig.ResourceDef d = defs.get( resource.getAddress() );
        if ( d == null ) return result;
        List<String> refs = d.links().get( field );
        // A field "parent" with no explicit link of that name falls back to the declared parent,
        // so rules can follow it as a link too; an explicit "parent" link takes precedence.
        if ( refs == null && "parent".equals( field ) && d.parent() != null ) refs = List.of( d.parent() );
        if ( refs == null ) return result;
        for ( String ref : refs ) {
            // Refs starting with "principal:" become principals; others are looked up by address
            // and give null if undeclared.
            result.add( ref.startsWith( "principal:" ) ? getPrincipal( ref.substring( "principal:".length() ) )
                    : byAddress.get( ref ) );
        }
        return result;
    }


    @Override
    public Object getField( Resource resource, String fieldName ) {
        TestRig.ResourceDef d = defs.get( resource.getAddress() );
        if ( d != null ) {
            switch ( fieldName ) {
                // These three names take precedence over same-named entries in the rig's fields;
                // "name" here is the rig value and may be null, even though the resource's display
                // name fell back to the address.
                case "type": return d.type();
                case "id":   return d.id();
                case "name": return d.name();
                default:     return d.fields().get( fieldName );
            }
        }
        // A principal's address is not among the resource definitions, so it reaches this branch;
        // "value" and "id" both give its id.
        if ( resource instanceof SimplePrincipal ) {
            String id = ( (SimplePrincipal) resource ).getValue();
            if ( "value".equals( fieldName ) || "id".equals( fieldName ) ) return id;
            Map<String, Object> fields = principalFields.get( id );
            return fields != null ? fields.get( fieldName ) : null;
        }
        return null;
    }


    @Override
    public Resource getNamedContext( String context ) {
        // A rig declares no named contexts, so every name resolves to null.
        return null;
    }

}
