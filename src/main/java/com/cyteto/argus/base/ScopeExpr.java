/*
 * Builds boolean predicate trees over resources through the static factories and evaluates them
 * recursively, with each node answering evaluate for one resource against a shared
 * ScopeEvalContext. Matcher leaves ask the context's kind, type, name and path matchers about the
 * resource. Link-following leaves start from ctx.resolveContext and expand field names through
 * ctx.domain.resolveLinks. Or and And pass the same context to their children in list order and
 * stop at the first deciding result. Because the context is shared, variables a path template
 * extracts stay in ctx.extractedVars for later nodes that receive the same context, and the
 * matcher leaves, Navigate and Field report each check through ctx.step.
 */
package com.cyteto.argus.base;

import com.cyteto.argus.Resource;
import com.cyteto.argus.Scope;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base type for all scope expression AST nodes.
 *
 * <p>Leaf nodes (matchers):
 * <ul>
 *   <li>{@link Kind} — kind matcher (exact)
 *   <li>{@link Type} — TypeMatcher
 *   <li>{@link Name} — NameMatcher (exact)
 *   <li>{@link NamePattern} — NameMatcher (Ant wildcard)
 *   <li>{@link Path} — PathMatcher (Ant wildcard)
 *   <li>{@link PathTemplateNode} — PathMatcher (path template)
 *   <li>{@link PrincipalIn} — membership check
 *   <li>{@link Navigate} — in-line sub-expression on resolved targets
 *   <li>{@link Delegate} — delegate to another scope
 *   <li>{@link Field} — field comparison
 * </ul>
 *
 * <p>Composite nodes:
 * <ul>
 *   <li>{@link Or} — OR
 *   <li>{@link And} — AND
 * </ul>
 */
public abstract class ScopeExpr {

    // -----------------------------------------------------------------------
    // Factory methods
    // -----------------------------------------------------------------------

    public static ScopeExpr kind( String name ) {
        return new Kind( name );
    }

    public static ScopeExpr type( String name ) {
        return new Type( name );
    }

    public static ScopeExpr name( String name ) {
        return new Name( name );
    }

    public static ScopeExpr namePattern( String pattern ) {
        return new NamePattern( pattern );
    }

    public static ScopeExpr path( String pattern ) {
        return new Path( pattern );
    }

    public static ScopeExpr pathTemplate( String template ) {
        return new PathTemplateNode( template );
    }

    /**
     * The reference text is parsed once here, when the tree is built, and the resulting FieldRef
     * is reused on every evaluation.
     */
    public static ScopeExpr principalIn( String refExpr ) {
        return new PrincipalIn( FieldRef.parse( refExpr ) );
    }

    public static ScopeExpr navigate( String refExpr ) {
        return new Navigate( FieldRef.parse( refExpr ) );
    }

    public static ScopeExpr delegate( String scopeId, String refExpr ) {
        return new Delegate( scopeId, FieldRef.parse( refExpr ) );
    }

    public static ScopeExpr or( ScopeExpr... children ) {
        // Arrays.asList wraps the varargs array without copying, so an array passed in directly
        // stays shared with the node, and the list cannot grow or shrink.
        return new Or( java.util.Arrays.asList( children ) );
    }

    public static ScopeExpr and( ScopeExpr... children ) {
        return new And( java.util.Arrays.asList( children ) );
    }

    /** Field comparison against a literal value. */
    public static ScopeExpr field( String nameRef, FieldOperator op, String literalValue ) {
        // A non-null value with a null pathRef selects the literal branch of Field.evaluate.
        return new Field( FieldRef.parse( nameRef ), op, literalValue, null );
    }

    /** Field comparison against another field path. */
    public static ScopeExpr fieldVsPath( String nameRef, FieldOperator op, String pathRef ) {
        // Leaving the literal null and setting pathRef selects the field-versus-field branch,
        // where both references are resolved from the same evaluated resource.
        return new Field( FieldRef.parse( nameRef ), op, null, FieldRef.parse( pathRef ) );
    }

    // -----------------------------------------------------------------------
    // Evaluate
    // -----------------------------------------------------------------------

    /**
     * Evaluates this expression for the given resource in the given context.
     */
    public abstract boolean evaluate( Resource resource, ScopeEvalContext ctx );

    // -----------------------------------------------------------------------
    // Leaf nodes
    // -----------------------------------------------------------------------

    /** Matches the resource kind reported by the context's kind matcher. */
    public static final class Kind extends ScopeExpr {
        public final String name;

        Kind( String name ) {
            this.name = name;
        }

        @Override
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            // A missing kind matcher yields false, and calling equals on the stored name also
            // turns a null kind from the matcher into false rather than an exception.
            boolean result = ctx.kindMatcher != null
                    && name.equals( ctx.kindMatcher.getKind( resource ) );
            ctx.step( "kind", name, result );
            return result;
        }
    }

    /** Matches via {@link com.cyteto.argus.TypeMatcher}. */
    public static final class Type extends ScopeExpr {
        public final String name;

        Type( String name ) {
            this.name = name;
        }

        @Override
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            // Unlike the other matcher leaves there is no null check here, so ctx.typeMatcher must
            // be set before a Type node is evaluated.
            boolean result = ctx.typeMatcher.matches( name, resource );
            ctx.step( "type", name, result );
            return result;
        }
    }

    /** Matches via {@link com.cyteto.argus.NameMatcher}. Exact equality. */
    public static final class Name extends ScopeExpr {
        public final String name;

        Name( String name ) {
            this.name = name;
        }

        @Override
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            // Without a name matcher the node fails, but it still reports the check through
            // ctx.step with a false result.
            if ( ctx.nameMatcher == null ) {
                ctx.step( "name", name, false );
                return false;
            }
            String resourceName = ctx.nameMatcher.getName( resource );
            // Equality is case-sensitive, and a null name from the matcher simply compares
            // unequal.
            boolean result = name.equals( resourceName );
            ctx.step( "name", name, result );
            return result;
        }
    }

    /** Matches via {@link com.cyteto.argus.NameMatcher} + Ant pattern. */
    public static final class NamePattern extends ScopeExpr {
        public final String pattern;

        NamePattern( String pattern ) {
            this.pattern = pattern;
        }

        @Override
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            if ( ctx.nameMatcher == null ) {
                ctx.step( "name-pattern", pattern, false );
                return false;
            }
            String resourceName = ctx.nameMatcher.getName( resource );
            // The null guard keeps AntMatcher from receiving a missing name, so a null name counts
            // as no match.
            boolean result = resourceName != null && AntMatcher.matches( pattern, resourceName );
            ctx.step( "name-pattern", pattern, result );
            return result;
        }
    }

    /** Matches via {@link com.cyteto.argus.PathMatcher} + Ant pattern. */
    public static final class Path extends ScopeExpr {
        public final String pattern;

        Path( String pattern ) {
            this.pattern = pattern;
        }

        @Override
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            if ( ctx.pathMatcher == null ) {
                ctx.step( "path", pattern, false );
                return false;
            }
            String resourcePath = ctx.pathMatcher.getPath( resource );
            // Same null handling as NamePattern, applied to the path the path matcher reports
            // instead of the name.
            boolean result = resourcePath != null && AntMatcher.matches( pattern, resourcePath );
            ctx.step( "path", pattern, result );
            return result;
        }
    }

    /**
     * Matches via {@link com.cyteto.argus.PathMatcher} + path template,
     * and stores extracted variables in {@link ScopeEvalContext#extractedVars}.
     */
    public static final class PathTemplateNode extends ScopeExpr {
        public final String template;

        PathTemplateNode( String template ) {
            this.template = template;
        }

        @Override
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            if ( ctx.pathMatcher == null ) {
                ctx.step( "path-template", template, false );
                return false;
            }
            String resourcePath = ctx.pathMatcher.getPath( resource );
            if ( resourcePath == null ) {
                ctx.step( "path-template", template, false );
                return false;
            }
            // A null map means the template did not match; any non-null map, even an empty one,
            // counts as a match.
            Map<String, String> vars = PathTemplate.extract( template, resourcePath );
            boolean result = vars != null;
            if ( result ) {
                // Extracted variables are merged into the shared map and overwrite any earlier
                // entry with the same key. Nothing in this class removes them if an enclosing And
                // later fails.
                ctx.extractedVars.putAll( vars );
            }
            ctx.step( "path-template", template, result );
            return result;
        }
    }

    /**
     * Checks that the resource is among the resources resolved via a field reference,
     * compared by address.
     */
    public static final class PrincipalIn extends ScopeExpr {
        public final FieldRef field;

        PrincipalIn( FieldRef field ) {
            this.field = field;
        }

        @Override
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            // The reference's context picks where link resolution starts. If it cannot be
            // resolved, the node fails without reporting a step.
            Resource start = ctx.resolveContext( field.context, resource );
            if ( start == null ) {
                return false;
            }
            // Each linked member is compared with the evaluated resource by address, not identity.
            // For example, members with addresses A and B and a resource at B succeed on the
            // second member.
            List<Resource> members = ctx.domain.resolveLinks( start, field.name );
            for ( Resource member : members ) {
                if ( member.getAddress().equals( resource.getAddress() ) ) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Resolves a field reference to target resources, then evaluates the current
     * {@link DeclarativeScope}'s rule tree against them; for other scopes the
     * targets are checked for membership.
     */
    public static final class Navigate extends ScopeExpr {
        public final FieldRef field;

        Navigate( FieldRef field ) {
            this.field = field;
        }

        @Override
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            Resource start = ctx.resolveContext( field.context, resource );
            if ( start == null ) {
                return false;
            }
            // The scope looked up is the one named by ctx.selfId, so a declarative scope reapplies
            // its own rule tree to each linked target, which allows recursion along chains of
            // links.
            Scope scope = ctx.scopeResolver.apply( ctx.selfId );
            if ( scope instanceof DeclarativeScope ) {
                ScopeExpr rule = ( (DeclarativeScope) scope ).getRule();
                List<Resource> targets = ctx.domain.resolveLinks( start, field.name );
                for ( Resource target : targets ) {
                    // A null result marks the step as neither pass nor fail; the nested evaluation
                    // decides the outcome for this target.
                    ctx.step( "navigate", field.name + " → " + target.getDisplayName(), null );
                    // Targets are evaluated with ctx.deeper() rather than ctx, and the first
                    // target that satisfies the rule ends the search.
                    if ( rule.evaluate( target, ctx.deeper() ) ) {
                        return true;
                    }
                }
            } else if ( scope != null ) {
                // For any other scope implementation, the scope itself decides membership against
                // the same domain.
                List<Resource> targets = ctx.domain.resolveLinks( start, field.name );
                for ( Resource target : targets ) {
                    ctx.step( "navigate", field.name + " → " + target.getDisplayName(), null );
                    if ( scope.isMember( target, ctx.domain ) ) {
                        return true;
                    }
                }
            }
            // Reached when no target matches, when the link yields no targets, or when ctx.selfId
            // resolves to no scope.
            ctx.step( "navigate", field.name + " (no match)", false );
            return false;
        }
    }

    /**
     * Resolves a field reference to target resources and checks them against another scope.
     */
    public static final class Delegate extends ScopeExpr {
        public final String scopeId;
        public final FieldRef field;

        Delegate( String scopeId, FieldRef field ) {
            this.scopeId = scopeId;
            this.field = field;
        }

        @Override
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            Resource start = ctx.resolveContext( field.context, resource );
            if ( start == null ) {
                return false;
            }
            // The target scope is looked up by id on each evaluation, and an unknown id makes the
            // node fail.
            Scope scope = ctx.scopeResolver.apply( scopeId );
            if ( scope == null ) {
                return false;
            }
            // A single linked target that is a member is enough; no links means false.
            List<Resource> targets = ctx.domain.resolveLinks( start, field.name );
            for ( Resource target : targets ) {
                if ( scope.isMember( target, ctx.domain ) ) {
                    return true;
                }
            }
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // Composite nodes
    // -----------------------------------------------------------------------

    public static final class Or extends ScopeExpr {
        public final List<ScopeExpr> children;

        Or( List<ScopeExpr> children ) {
            this.children = children;
        }

        @Override
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            // Children run in list order and stop at the first true one, so later children report
            // no steps and extract no variables. An empty Or is false.
            for ( ScopeExpr child : children ) {
                if ( child.evaluate( resource, ctx ) ) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class And extends ScopeExpr {
        public final List<ScopeExpr> children;

        And( List<ScopeExpr> children ) {
            this.children = children;
        }

        @Override
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            // Stops at the first false child, so the order of children decides which steps are
            // reported. An empty And is true.
            for ( ScopeExpr child : children ) {
                if ( !child.evaluate( resource, ctx ) ) {
                    return false;
                }
            }
            return true;
        }
    }

    // -----------------------------------------------------------------------
    // Field comparison
    // -----------------------------------------------------------------------

    /**
     * Compares a resource field against a literal value or another field.
     */
    public static final class Field extends ScopeExpr {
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
        public boolean evaluate( Resource resource, ScopeEvalContext ctx ) {
            // The left side may expand to several resources; if there are none, no comparison is
            // made and the node fails.
            List<Resource> nameAnchors = resolveAnchors( nameRef, resource, ctx );
            if ( nameAnchors.isEmpty() ) return false;

            if ( pathRef != null ) {
                // Field vs field
                List<Resource> pathAnchors = resolveAnchors( pathRef, resource, ctx );
                if ( pathAnchors.isEmpty() ) return false;
                // Every name anchor is paired with every path anchor, and the first pair the
                // operator accepts wins. For example, two name anchors and three path anchors give
                // up to six comparisons.
                for ( Resource a : nameAnchors ) {
                    Object av = ctx.domain.getField( a, nameRef.name );
                    for ( Resource b : pathAnchors ) {
                        Object bv = ctx.domain.getField( b, pathRef.name );
                        // The right side is passed as text via toString, with a missing field kept
                        // as null, while the left value is passed as the raw object.
                        boolean result = operator.evaluate(
                                av, bv != null ? bv.toString() : null );
                        ctx.step( "field", nameRef + " " + operator + " " + pathRef, result );
                        if ( result ) return true;
                    }
                }
            } else {
                // Field vs literal
                for ( Resource a : nameAnchors ) {
                    Object av = ctx.domain.getField( a, nameRef.name );
                    // Each anchor's actual value goes into the step text, and the first anchor
                    // whose value the operator accepts decides the result.
                    boolean result = operator.evaluate( av, value );
                    ctx.step( "field", nameRef.name + " " + operator
                            + " '" + value + "' (actual: '" + av + "')", result );
                    if ( result ) return true;
                }
            }
            return false;
        }

        private static List<Resource> resolveAnchors( FieldRef ref, Resource resource,
                ScopeEvalContext ctx ) {
            // Starts from one resource and expands it one step at a time, collecting every link
            // named by the step from each current resource. With steps a then b, a start linking
            // to two a-resources that each link to three b-resources yields six anchors, with
            // duplicates kept.
            Resource start = resolveStart( ref.context, resource, ctx );
            if ( start == null ) return Collections.emptyList();
            List<Resource> current = Collections.singletonList( start );
            for ( String step : ref.steps ) {
                List<Resource> next = new java.util.ArrayList<>();
                for ( Resource r : current ) {
                    next.addAll( ctx.domain.resolveLinks( r, step ) );
                }
                current = next;
                // Stops early once a step yields nothing, since later steps cannot add resources
                // to an empty set.
                if ( current.isEmpty() ) return current;
            }
            return current;
        }

        private static Resource resolveStart( String context, Resource resource,
                ScopeEvalContext ctx ) {
            // Both "Local" and "principal" start from the evaluated resource itself.
            if ( "Local".equals( context ) || "principal".equals( context ) ) {
                return resource;
            }
            if ( "resource".equals( context ) ) {
                // The "resource" context prefers ctx.root when it is set and falls back to the
                // evaluated resource.
                return ctx.root != null ? ctx.root : resource;
            }
            // Any other context name must be supplied by the domain; an unknown name throws rather
            // than quietly failing the comparison.
            Resource named = ctx.domain.getNamedContext( context );
            if ( named == null ) {
                throw new IllegalArgumentException(
                        "Unknown field ref context '$" + context
                                + "' — implement DomainContext.getNamedContext(\""
                                + context + "\")" );
            }
            return named;
        }
    }
}
