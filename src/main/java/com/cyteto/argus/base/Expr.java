/*
 * Evaluates a circle's resource rule as a tree of nodes built by the static factories, which parse
 * field references with FieldRef.parse up front. Or and And combine their children with
 * short-circuiting. Type, PrincipalIn and Field are leaves that read the resource, its links and
 * its fields through the DomainContext. Navigate and Delegate call Circle.isMember at each linked
 * resource with the depth raised by one, and MAX_DEPTH bounds link cycles. Type, PrincipalIn,
 * Field and each hop report a step to the optional explanation at the current depth, so the
 * explanation's indentation follows the recursion.
 */
package com.cyteto.argus.base;

import com.cyteto.argus.Circle;
import com.cyteto.argus.DomainContext;
import com.cyteto.argus.ExplanationContext;
import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rule tree of a {@link DeclarativeCircle}'s {@code when-resource}: decides whether a
 * principal belongs to the circle at a resource.
 *
 * <p>Field ref contexts: {@code Local} and {@code resource} are the resource, {@code principal}
 * the principal, other names come from {@link DomainContext#getNamedContext}.
 */
public abstract class Expr {

    /** Navigate and delegate stop at this depth, against link cycles. */
    static final int MAX_DEPTH = 32;


    /**
     * Always true. DeclarativeCircle falls back to this when its rule is null, so such a circle
     * admits every principal that passes its principal rule.
     */
    public static Expr any() {
        return new Any();
    }

    public static Expr type( String name ) {
        return new Type( name );
    }

    public static Expr principalIn( String refExpr ) {
        return new PrincipalIn( FieldRef.parse( refExpr ) );
    }

    /**
     * Re-runs the owning circle at each resource the field links to. Membership therefore carries
     * along a link chain until a match, an empty link list or MAX_DEPTH.
     */
    public static Expr navigate( String refExpr ) {
        return new Navigate( FieldRef.parse( refExpr ) );
    }

    /**
     * The circle id is looked up only at evaluation time through the owning circle's resolver, so
     * it may name a circle registered later. An id that resolves to nothing evaluates to false.
     */
    public static Expr delegate( String circleId, String refExpr ) {
        return new Delegate( circleId, FieldRef.parse( refExpr ) );
    }

    /**
     * Or with no children is false and And with no children is true, because their loops then run
     * zero times.
     */
    public static Expr or( Expr... children ) {
        return new Or( Arrays.asList( children ) );
    }

    public static Expr and( Expr... children ) {
        return new And( Arrays.asList( children ) );
    }

    /** Field comparison against a literal value. */
    public static Expr field( String nameRef, FieldOperator op, String literalValue ) {
        // Here value carries the literal and pathRef stays null; fieldVsPath sets them the other
        // way round. Field.evaluate chooses its branch by whether pathRef is null.
        return new Field( FieldRef.parse( nameRef ), op, literalValue, null );
    }

    /** Field comparison against another field. */
    public static Expr fieldVsPath( String nameRef, FieldOperator op, String pathRef ) {
        return new Field( FieldRef.parse( nameRef ), op, null, FieldRef.parse( pathRef ) );
    }


    /**
     * @param principal   the principal asking
     * @param resource    the resource the circle is decided at
     * @param self        the circle whose rule this is
     * @param domain      domain knowledge for links and fields
     * @param explanation receives circle steps; may be {@code null}
     * @param depth       step depth
     */
    public abstract boolean evaluate( Principal principal, Resource resource, DeclarativeCircle self,
            DomainContext domain, ExplanationContext explanation, int depth );


    /**
     * Every reporting node goes through this, so a null explanation simply drops the step.
     */
    static void step( ExplanationContext explanation, int depth, String label, String detail, Boolean result ) {
        if ( explanation != null ) explanation.circleStep( depth, label, detail, result );
    }

    /**
     * Maps a FieldRef context to its starting resource. Local and resource give the accessed
     * resource and principal gives the principal. Any other name must be supplied by the domain,
     * or evaluation throws IllegalArgumentException instead of returning false.
     */
    static Resource resolveContext( String context, Principal principal, Resource resource, DomainContext domain ) {
        if ( "Local".equals( context ) || "resource".equals( context ) ) return resource;
        if ( "principal".equals( context ) ) return principal;
        Resource named = domain.getNamedContext( context );
        if ( named == null ) {
            throw new IllegalArgumentException( "Unknown field ref context '$" + context
                    + "' \u2014 implement DomainContext.getNamedContext(\"" + context + "\")" );
        }
        return named;
    }


    /** Every principal. */
    public static final class Any extends Expr {

        Any() {
        }

        @Override
        public boolean evaluate( Principal principal, Resource resource, DeclarativeCircle self,
                DomainContext domain, ExplanationContext explanation, int depth ) {
            return true;
        }
    }

    /** The resource is of a domain type; false without a type matcher. */
    public static final class Type extends Expr {
        public final String name;

        Type( String name ) {
            this.name = name;
        }

        @Override
        public boolean evaluate( Principal principal, Resource resource, DeclarativeCircle self,
                DomainContext domain, ExplanationContext explanation, int depth ) {
            // The type matcher is set on the circle from outside; while it is null every type test
            // is false.
            boolean result = self.typeMatcher != null && self.typeMatcher.matches( name, resource );
            step( explanation, depth, "type", name, result );
            return result;
        }
    }

    /** The principal is among the resources linked by the field, compared by address. */
    public static final class PrincipalIn extends Expr {
        public final FieldRef field;

        PrincipalIn( FieldRef field ) {
            this.field = field;
        }

        @Override
        public boolean evaluate( Principal principal, Resource resource, DeclarativeCircle self,
                DomainContext domain, ExplanationContext explanation, int depth ) {
            Resource start = resolveContext( field.context, principal, resource, domain );
            boolean result = false;
            // Compares by address, not object identity, so a different instance with the
            // principal's address still counts. For example, links [a, b] with a principal at
            // address b give true at b and stop the loop.
            for ( Resource member : domain.resolveLinks( start, field.name ) ) {
                if ( member.getAddress().equals( principal.getAddress() ) ) {
                    result = true;
                    break;
                }
            }
            step( explanation, depth, "principalIn", field.name, result );
            return result;
        }
    }

    /** The principal is a member of this same circle at one of the linked resources. */
    public static final class Navigate extends Expr {
        public final FieldRef field;

        Navigate( FieldRef field ) {
            this.field = field;
        }

        @Override
        public boolean evaluate( Principal principal, Resource resource, DeclarativeCircle self,
                DomainContext domain, ExplanationContext explanation, int depth ) {
            // Passes self, so the circle's full isMember, principal rule included, runs again at
            // each linked target.
            return anyMember( self, field, principal, resource, domain, explanation, depth );
        }
    }

    /** The principal is a member of another circle at one of the linked resources. */
    public static final class Delegate extends Expr {
        /** Id of the circle delegated to. */
        public final String circleId;
        public final FieldRef field;

        Delegate( String circleId, FieldRef field ) {
            this.circleId = circleId;
            this.field = field;
        }

        @Override
        public boolean evaluate( Principal principal, Resource resource, DeclarativeCircle self,
                DomainContext domain, ExplanationContext explanation, int depth ) {
            // A missing resolver and an unknown id are treated alike: a false step is recorded and
            // the rule fails.
            Circle circle = self.resolver != null ? self.resolver.apply( circleId ) : null;
            if ( circle == null ) {
                step( explanation, depth, "delegate", "unknown circle '" + circleId + "'", false );
                return false;
            }
            return anyMember( circle, field, principal, resource, domain, explanation, depth );
        }
    }

    /**
     * Shared by Navigate and Delegate. It follows the field's links from its context resource and
     * asks the circle at each target with depth plus one. The first member found wins, and later
     * targets are not visited.
     */
    static boolean anyMember( Circle circle, FieldRef field, Principal principal, Resource resource,
            DomainContext domain, ExplanationContext explanation, int depth ) {
        // Depth grows by one per hop, so a cycle such as A linking to B and B back to A yields
        // false after 32 hops instead of recursing without end.
        if ( depth >= MAX_DEPTH ) return false;
        Resource start = resolveContext( field.context, principal, resource, domain );
        for ( Resource target : domain.resolveLinks( start, field.name ) ) {
            // A null result marks the hop as pending. The recursive isMember then records its own
            // steps one level deeper.
            step( explanation, depth, "navigate", field.name + " \u2192 " + target.getDisplayName(), null );
            if ( circle.isMember( principal, target, domain, explanation, depth + 1 ) ) {
                return true;
            }
        }
        // Also reached when there are no links, so an empty link list is logged as no match and
        // gives false.
        step( explanation, depth, "navigate", field.name + " (no match)", false );
        return false;
    }

    public static final class Or extends Expr {
        public final List<Expr> children;

        Or( List<Expr> children ) {
            this.children = children;
        }

        @Override
        public boolean evaluate( Principal principal, Resource resource, DeclarativeCircle self,
                DomainContext domain, ExplanationContext explanation, int depth ) {
            // Stops at the first true child; later children are neither evaluated nor logged.
            for ( Expr child : children ) {
                if ( child.evaluate( principal, resource, self, domain, explanation, depth ) ) return true;
            }
            return false;
        }
    }

    public static final class And extends Expr {
        public final List<Expr> children;

        And( List<Expr> children ) {
            this.children = children;
        }

        @Override
        public boolean evaluate( Principal principal, Resource resource, DeclarativeCircle self,
                DomainContext domain, ExplanationContext explanation, int depth ) {
            // Stops at the first false child, so steps of the remaining children never reach the
            // explanation.
            for ( Expr child : children ) {
                if ( !child.evaluate( principal, resource, self, domain, explanation, depth ) ) return false;
            }
            return true;
        }
    }

    /** Compares a field against a literal value or against another field. */
    public static final class Field extends Expr {
        public final FieldRef nameRef;
        public final FieldOperator operator;
        public final String value; // null if pathRef is set
        public final FieldRef pathRef; // null if value is set

        Field( FieldRef nameRef, FieldOperator operator, String value, FieldRef pathRef ) {
            this.nameRef = nameRef;
            this.operator = operator;
            this.value = value;
            this.pathRef = pathRef;
        }

        @Override
        public boolean evaluate( Principal principal, Resource resource, DeclarativeCircle self,
                DomainContext domain, ExplanationContext explanation, int depth ) {
            // Anchors can fan out through link steps. The test is true if any anchor, or any
            // anchor pair when two fields are compared, satisfies the operator. With no anchors at
            // all the result is false, even for NOT_EQUALS.
            for ( Resource a : anchors( nameRef, principal, resource, domain ) ) {
                Object av = domain.getField( a, nameRef.name );
                if ( pathRef == null ) {
                    // A missing field arrives as null. EQUALS against a null literal is then true,
                    // while CONTAINS, STARTS_WITH and ENDS_WITH are false.
                    boolean result = operator.evaluate( av, value );
                    step( explanation, depth, "field", nameRef.name + " " + operator
                            + " '" + value + "' (actual: '" + av + "')", result );
                    if ( result ) return true;
                    continue;
                }
                for ( Resource b : anchors( pathRef, principal, resource, domain ) ) {
                    Object bv = domain.getField( b, pathRef.name );
                    // The other field's value is turned into a string so both branches use the
                    // same operator. For example, av 5 and bv 5 compare "5" with "5", and EQUALS
                    // is true.
                    boolean result = operator.evaluate( av, bv != null ? bv.toString() : null );
                    step( explanation, depth, "field", nameRef + " " + operator + " " + pathRef, result );
                    if ( result ) return true;
                }
            }
            return false;
        }

        /** The context resource, then each step followed as a link. */
        private static List<Resource> anchors( FieldRef ref, Principal principal, Resource resource,
                DomainContext domain ) {
            // Starts from the single context resource and replaces the list at each step with all
            // resources linked from the previous ones. For example, $resource.owner.team.name
            // follows owner, then team. Two owners with one team each give two anchors whose name
            // field is read.
            List<Resource> current = Collections.singletonList(
                    resolveContext( ref.context, principal, resource, domain ) );
            for ( String step : ref.steps ) {
                List<Resource> next = new ArrayList<>();
                // Duplicates are kept, so a resource reached along two paths becomes two anchors
                // and is compared twice.
                for ( Resource r : current ) next.addAll( domain.resolveLinks( r, step ) );
                current = next;
            }
            return current;
        }
    }

}
