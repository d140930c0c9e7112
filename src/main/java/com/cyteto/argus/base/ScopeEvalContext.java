package com.cyteto.argus.base;

import com.cyteto.argus.DomainContext;
import com.cyteto.argus.ExplanationContext;
import com.cyteto.argus.KindMatcher;
import com.cyteto.argus.NameMatcher;
import com.cyteto.argus.PathMatcher;
import com.cyteto.argus.Resource;
import com.cyteto.argus.Scope;
import com.cyteto.argus.TypeMatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The evaluation context threaded through {@link ScopeExpr#evaluate}.
 * All fields are final; {@link #deeper()} returns a new instance per level
 * that shares the {@link #extractedVars} map.
 *
 * <p>{@link #scopeResolver} looks up other scopes by ID.
 */
public class ScopeEvalContext {

    /**
     * Any of the matchers may be null, because several constructors pass null for those they do
     * not take.
     */
    public final DomainContext             domain;
    public final TypeMatcher               typeMatcher;
    public final KindMatcher               kindMatcher;
    public final NameMatcher               nameMatcher;
    public final PathMatcher               pathMatcher;
    /** ID of the scope currently being evaluated. */
    public final String                    selfId;
    /** Resolves a scope ID to a {@link Scope} instance. */
    public final Function<String, Scope>   scopeResolver;
    /** Root resource of the current evaluation walk. */
    public final Resource                  root;
    /**
     * Template variables captured during the current scope-level evaluation;
     * returned by {@link DeclarativeScope#matchAndExtract} when the scope matches.
     * Shared down the tree via {@link #deeper()}.
     */
    public final Map<String, String>       extractedVars;
    /** Optional explanation collector used by {@link #step}; may be {@code null}. */
    public final ExplanationContext        explanation;
    /** Depth in the current evaluation tree, incremented by {@link #deeper()}. */
    public final int                       depth;
    /**
     * {@code true} when the evaluation was entered as a scope-membership test
     * ({@link DeclarativeScope#isMember}, {@link DeclarativeScope#matchAndExtract});
     * {@code false} otherwise. Decides whether {@link #step} reports scope-membership
     * steps or circle steps.
     */
    public final boolean                   isScopeMembership;

    // ── Primary constructor ────────────────────────────────────────────────────

    public ScopeEvalContext(final DomainContext domain, final TypeMatcher typeMatcher,
                             final KindMatcher kindMatcher, final NameMatcher nameMatcher,
                             final String selfId, final Function<String, Scope> scopeResolver,
                             final Resource root) {
        // Without a path matcher or explanation, the context uses null for both, depth 0, and
        // isScopeMembership false.
        this(domain, typeMatcher, kindMatcher, nameMatcher, null,
            selfId, scopeResolver, root, null, 0, false);
    }

    public ScopeEvalContext(final DomainContext domain, final TypeMatcher typeMatcher,
                             final KindMatcher kindMatcher, final NameMatcher nameMatcher,
                             final String selfId, final Function<String, Scope> scopeResolver,
                             final Resource root, final ExplanationContext explanation,
                             final int depth) {
        this(domain, typeMatcher, kindMatcher, nameMatcher, null,
            selfId, scopeResolver, root, explanation, depth, false);
    }

    public ScopeEvalContext(final DomainContext domain, final TypeMatcher typeMatcher,
                             final KindMatcher kindMatcher, final NameMatcher nameMatcher,
                             final String selfId, final Function<String, Scope> scopeResolver,
                             final Resource root, final ExplanationContext explanation,
                             final int depth, final boolean isScopeMembership) {
        this(domain, typeMatcher, kindMatcher, nameMatcher, null,
            selfId, scopeResolver, root, explanation, depth, isScopeMembership);
    }

    public ScopeEvalContext(final DomainContext domain, final TypeMatcher typeMatcher,
                             final KindMatcher kindMatcher, final NameMatcher nameMatcher,
                             final PathMatcher pathMatcher,
                             final String selfId, final Function<String, Scope> scopeResolver,
                             final Resource root, final ExplanationContext explanation,
                             final int depth, final boolean isScopeMembership) {
        // Every public constructor starts a new HashMap, and only deeper() shares one. That map is
        // plain and mutable, so a context must not be used by several threads at once.
        this(domain, typeMatcher, kindMatcher, nameMatcher, pathMatcher,
            selfId, scopeResolver, root, explanation, depth, isScopeMembership, new HashMap<>());
    }

    private ScopeEvalContext(final DomainContext domain, final TypeMatcher typeMatcher,
                              final KindMatcher kindMatcher, final NameMatcher nameMatcher,
                              final PathMatcher pathMatcher,
                              final String selfId, final Function<String, Scope> scopeResolver,
                              final Resource root, final ExplanationContext explanation,
                              final int depth, final boolean isScopeMembership,
                              final Map<String, String> extractedVars) {
        this.domain           = domain;
        this.typeMatcher      = typeMatcher;
        this.kindMatcher      = kindMatcher;
        this.nameMatcher      = nameMatcher;
        this.pathMatcher      = pathMatcher;
        this.selfId           = selfId;
        this.scopeResolver    = scopeResolver;
        this.root             = root;
        this.explanation      = explanation;
        this.depth            = depth;
        this.isScopeMembership = isScopeMembership;
        this.extractedVars    = extractedVars;
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    /** Returns a new context one level deeper in the evaluation tree.
     *  The {@link #extractedVars} map is shared (not copied), so captures inside
     *  any branch of the tree accumulate visibly to the whole scope evaluation. */
    public ScopeEvalContext deeper() {
        // Every field except depth is carried over unchanged, including root and
        // isScopeMembership.
        return new ScopeEvalContext(domain, typeMatcher, kindMatcher, nameMatcher, pathMatcher,
            selfId, scopeResolver, root, explanation, depth + 1,
            isScopeMembership, extractedVars);
    }

    /** Emits a scope-membership or circle step at this context's depth; no-op if explanation is null. */
    public void step(final String label, final String detail, final Boolean result) {
        if (explanation == null) return;
        // The same step goes to a different explanation callback depending on how the evaluation
        // was entered.
        if (isScopeMembership) explanation.scopeMembershipStep(depth, label, detail, result);
        else                   explanation.circleStep(depth, label, detail, result);
    }

    // ── Convenience constructors ──────────────────────────────────────────────

    public ScopeEvalContext(final DomainContext domain, final TypeMatcher typeMatcher,
                             final String selfId, final Function<String, Scope> scopeResolver,
                             final Resource root) {
        // The kind, name and path matchers are null here, so expressions that need them cannot be
        // evaluated with this context.
        this(domain, typeMatcher, null, null, null, selfId, scopeResolver, root, null, 0, false);
    }

    /** Convenience constructor when root is not yet known. */
    public ScopeEvalContext(final DomainContext domain, final TypeMatcher typeMatcher,
                             final String selfId, final Function<String, Scope> scopeResolver) {
        // root is null, so any expression that reads root receives null.
        this(domain, typeMatcher, null, null, null, selfId, scopeResolver, null, null, 0, false);
    }

    // ── Field-ref context resolution ─────────────────────────────────────────────

    /**
     * Resolves a field ref context name to a Resource.
     *
     * <ul>
     *   <li>{@code "Local"} (capital L) — the {@code current} resource</li>
     *   <li>any other name — delegated to {@link DomainContext#getNamedContext(String)}</li>
     * </ul>
     *
     * @throws IllegalArgumentException if {@code name} is non-Local and the domain does not register it
     */
    public Resource resolveContext(final String name, final Resource current) {
        // The comparison is exact and case-sensitive, so "local" is passed to the domain. "Local"
        // never consults the domain.
        if ("Local".equals(name)) return current;
        final Resource named = domain.getNamedContext(name);
        // An unregistered name throws instead of returning null, so expressions fail loudly rather
        // than treating the context as absent.
        if (named == null) {
            throw new IllegalArgumentException(
                "Unknown field ref context '$" + name
                + "' \u2014 implement DomainContext.getNamedContext(\"" + name + "\")");
        }
        return named;
    }

}
