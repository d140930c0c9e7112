package com.cyteto.argus.base;

import com.cyteto.argus.Circle;
import com.cyteto.argus.DomainContext;
import com.cyteto.argus.ExplanationContext;
import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;
import com.cyteto.argus.TypeMatcher;

import java.util.function.Function;

/**
 * A {@link Circle} defined by rules: an optional principal rule ({@code when-principal}, a
 * {@link ScopeExpr} evaluated with the principal as candidate) and a resource rule
 * ({@code when-resource}, an {@link Expr}). A principal is a member when both hold.
 */
public class DeclarativeCircle implements Circle {

    private final String id;
    private final String description;
    private final Expr rule;
    private ScopeExpr principalRule;
    /** Resolves circle ids for delegates; set after all circles are registered. */
    Function<String, Circle> resolver;
    /** Set by the manager at addCircle(). */
    TypeMatcher typeMatcher;


    public DeclarativeCircle( String id, String description, Expr rule ) {
        this.id = id;
        this.description = description;
        this.rule = rule != null ? rule : Expr.any();
    }


    @Override
    public String getId() {
        return id;
    }


    @Override
    public String getDescription() {
        return description;
    }


    public Expr getRule() {
        return rule;
    }


    /** The principal rule, or {@code null} if every principal passes it. */
    public ScopeExpr getPrincipalRule() {
        return principalRule;
    }


    public void setPrincipalRule( ScopeExpr principalRule ) {
        this.principalRule = principalRule;
    }


    public void setResolver( Function<String, Circle> resolver ) {
        this.resolver = resolver;
    }


    public void setTypeMatcher( TypeMatcher typeMatcher ) {
        this.typeMatcher = typeMatcher;
    }


    @Override
    public boolean isMember( Principal principal, Resource resource, DomainContext domain,
            ExplanationContext explanation, int depth ) {
        if ( principalRule != null ) {
            // The principal is the candidate; $resource anchors on the accessed resource. No
            // scopes resolve here, so navigate and delegate in a principal rule fail.
            ScopeEvalContext ctx = new ScopeEvalContext( domain, typeMatcher, null, null, id,
                    scopeId -> null, resource, explanation, depth );
            if ( !principalRule.evaluate( principal, ctx ) ) return false;
        }
        return rule.evaluate( principal, resource, this, domain, explanation, depth );
    }

}
