package com.cyteto.argus.base;

import com.cyteto.argus.DomainContext;
import com.cyteto.argus.ExplanationContext;
import com.cyteto.argus.Grant;
import com.cyteto.argus.KindMatcher;
import com.cyteto.argus.NameMatcher;
import com.cyteto.argus.PathMatcher;
import com.cyteto.argus.Resource;
import com.cyteto.argus.Scope;
import com.cyteto.argus.TypeMatcher;

import java.util.Map;
import java.util.function.Function;

/**
 * A {@link Scope} whose membership is defined by a {@link ScopeExpr} rule tree.
 *
 * <p>The root {@link ScopeExpr} node is evaluated as a predicate for each
 * candidate resource.
 *
 * <p>A resolver function ({@code String scopeId → Scope}) must be injected via
 * {@link #setResolver} before any evaluation; otherwise an
 * {@link IllegalStateException} is thrown.
 *
 * <p>Named context resolution is delegated to the {@link DomainContext} at
 * evaluation time via {@code domain.getNamedContext(name)}, supporting
 * {@code $-prefixed context refs} in field-based expressions.
 */
public class DeclarativeScope extends BaseScope {

    /**
     * The root of the rule tree. It is evaluated with resource as the candidate on every
     * membership test.
     */
    private final ScopeExpr rule;

    /** Resolves scope IDs to scopes; must be set via {@link #setResolver}. */
    private Function<String, Scope> resolver;

    /** Inherited naming strategies — injected by the manager at addScope() time. */
    private TypeMatcher typeMatcher;
    private KindMatcher kindMatcher;
    private NameMatcher nameMatcher;
    private PathMatcher pathMatcher;

    public DeclarativeScope(final String id, final String description,
                             final ScopeExpr rule, final Grant... grants) {
        super(id, description, grants);
        this.rule = rule;
    }

    /** Returns the rule tree. */
    public ScopeExpr getRule() { return rule; }

    /**
     * This must be called before any evaluation. All three evaluation entry points throw
     * IllegalStateException while it is null.
     */
    public void setResolver(final Function<String, Scope> resolver) {
        this.resolver = resolver;
    }

    /**
     * BaseArgusManager.addScope sets these matchers. On a scope not added through a manager, they
     * stay null.
     */
    public void setTypeMatcher(final TypeMatcher tm)    { this.typeMatcher = tm; }
    public void setKindMatcher(final KindMatcher km)    { this.kindMatcher = km; }
    public void setNameMatcher(final NameMatcher nm)    { this.nameMatcher = nm; }
    public void setPathMatcher(final PathMatcher pm)    { this.pathMatcher = pm; }

    /**
     * Evaluates this scope against {@code resource}, returning any captured
     * template variables on match or {@code null} on no-match.
     *
     * <p>Used by {@link BaseArgusManager#getAccessLevel} so that grants inside
     * this scope are evaluated within the scope's variable frame. An empty map
     * means the scope matched but produced no captures; {@code null} means no match.
     */
    public Map<String, String> matchAndExtract(final Resource resource,
                                                final DomainContext domain,
                                                final ExplanationContext explanation) {
        if (resolver == null) {
            throw new IllegalStateException(
                "Resolver not set on DeclarativeScope '" + getId() + "' \u2014 call setResolver() first");
        }
        // A fresh context per call gives a new variable map, so captures never carry over between
        // evaluations. Here the resource is also the root.
        final ScopeEvalContext ctx = new ScopeEvalContext(
            domain, typeMatcher, kindMatcher, nameMatcher, pathMatcher, getId(), resolver, resource, explanation, 0, true);
        // Returns the same map the rule tree wrote into. It is empty, not null, when the scope
        // matched without capturing anything.
        return rule.evaluate(resource, ctx) ? ctx.extractedVars : null;
    }

    // ── Scope ─────────────────────────────────────────────────────────────────

    @Override
    public boolean isMember(final Resource resource, final DomainContext domain) {
        // Behaves the same as the explaining variant but records no explanation steps.
        return isMember(resource, domain, null);
    }

    @Override
    public boolean isMember(final Resource resource, final DomainContext domain,
                             final ExplanationContext explanation) {
        if (resolver == null) {
            throw new IllegalStateException(
                "Resolver not set on DeclarativeScope '" + getId() + "' \u2014 call setResolver() first");
        }
        final ScopeEvalContext ctx = new ScopeEvalContext(
            domain, typeMatcher, kindMatcher, nameMatcher, pathMatcher, getId(), resolver, resource, explanation, 0, true);
        // Captured variables are discarded here; use matchAndExtract to keep them.
        return rule.evaluate(resource, ctx);
    }

    /**
     * Evaluates this scope for a specific candidate {@code resource} with a fixed
     * {@code root} in the evaluation context. Explanation steps are reported as
     * circle steps rather than scope-membership steps.
     */
    public boolean isMemberWithRoot(final Resource resource, final DomainContext domain,
                                     final Resource root) {
        return isMemberWithRoot(resource, domain, root, null, 0);
    }

    public boolean isMemberWithRoot(final Resource resource, final DomainContext domain,
                                     final Resource root,
                                     final ExplanationContext explanation, final int depth) {
        if (resolver == null) {
            throw new IllegalStateException(
                "Resolver not set on DeclarativeScope '" + getId() + "' \u2014 call setResolver() first");
        }
        // The root is fixed by the caller instead of being the candidate. isScopeMembership is
        // false so steps are reported as circle steps, and depth continues the caller's depth.
        final ScopeEvalContext ctx = new ScopeEvalContext(
            domain, typeMatcher, kindMatcher, nameMatcher, pathMatcher, getId(), resolver, root, explanation, depth, false);
        return rule.evaluate(resource, ctx);
    }
}
