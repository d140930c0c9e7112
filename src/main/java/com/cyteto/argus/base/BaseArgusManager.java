/*
 * Works out a principal's access level on a resource by walking from the resource up through
 * domain.getScopeParent until some scope matching a node decides, then adjusts the result for
 * inherited access and classification caps. On each node, grants from non-classification scopes
 * take precedence, and classification scopes decide only when none of those hit. Scopes and
 * circles live in persistent maps behind atomic references, so each evaluation reads one snapshot
 * while add and remove swap in new maps. Matcher strategies are copied into declarative scopes and
 * circles when they are added, so the setters must run before addScope and addCircle.
 */
package com.cyteto.argus.base;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.ArgusManager;
import com.cyteto.argus.Circle;
import com.cyteto.argus.DomainContext;
import com.cyteto.argus.ExplanationContext;
import com.cyteto.argus.Grant;
import com.cyteto.argus.KindMatcher;
import com.cyteto.argus.NameMatcher;
import com.cyteto.argus.PathMatcher;
import com.cyteto.argus.Principal;
import com.cyteto.argus.Resource;
import com.cyteto.argus.Scope;
import com.cyteto.argus.TypeMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.pcollections.HashTreePMap;
import org.pcollections.PMap;

public abstract class BaseArgusManager implements ArgusManager {

    /**
     * Persistent maps: plus and minus return new maps and leave the old one intact, so a snapshot
     * read with get() never changes under a running evaluation.
     */
    private final AtomicReference<PMap<String, Scope>>  scopes  = new AtomicReference<>(HashTreePMap.empty());
    private final AtomicReference<PMap<String, Circle>> circles = new AtomicReference<>(HashTreePMap.empty());

    /**
     * Plain fields, read only at add time; setting a matcher after addScope leaves scopes already
     * added with the earlier value.
     */
    private TypeMatcher typeMatcher;
    private KindMatcher kindMatcher;
    private NameMatcher nameMatcher;
    private PathMatcher pathMatcher;
    private String      defaultKind;

    @Override
    public TypeMatcher getTypeMatcher() { return typeMatcher; }

    @Override
    public void setTypeMatcher(final TypeMatcher m) { this.typeMatcher = m; }

    @Override
    public KindMatcher getKindMatcher() { return kindMatcher; }

    @Override
    public void setKindMatcher(final KindMatcher m) { this.kindMatcher = m; }

    @Override
    public NameMatcher getNameMatcher() { return nameMatcher; }

    @Override
    public void setNameMatcher(final NameMatcher m) { this.nameMatcher = m; }

    @Override
    public PathMatcher getPathMatcher() { return pathMatcher; }

    @Override
    public void setPathMatcher(final PathMatcher m) { this.pathMatcher = m; }

    @Override
    public String getDefaultKind() { return defaultKind; }

    @Override
    public void setDefaultKind(final String k) { this.defaultKind = k; }

    // ── Access evaluation (hierarchical resolution) ───────────────────────────

    @Override
    public AccessLevel getAccessLevel(final Principal principal, final Resource resource,
                                      final DomainContext domain, final ExplanationContext explanation,
                                      final AccessLevel inheritedAccess) {
        // One snapshot serves the whole walk and the cap step, so scopes added or removed
        // meanwhile are not seen by this call.
        final PMap<String, Scope> allScopes = scopes.get();
        Resource current = resource;
        Optional<AccessLevel> levelOpt = Optional.empty();
        // One-element arrays act as out-parameters that collectGrantsForResource sets for its
        // caller.
        final boolean[] decisionIsClassified = {false};
        final boolean[] hadClassificationNoMatch = {false};

        // For example, a file node with no matching scope yields empty, and its parent folder with
        // a scope whose grant hits READ ends the walk with READ.
        while (current != null && levelOpt.isEmpty()) {
            levelOpt = collectGrantsForResource(
                    principal, current, allScopes, domain, explanation,
                    decisionIsClassified, hadClassificationNoMatch);
            if (levelOpt.isEmpty()) {
                // The walk stops only on a decision or a null parent, so getScopeParent must reach
                // null for resources no scope decides.
                current = domain.getScopeParent(current);
            }
        }

        // No scope matched on any node up to the top, so access defaults to NO_ACCESS.
        AccessLevel level = levelOpt.orElse(AccessLevel.NO_ACCESS);

        // Inherited access: raise to the inherited level when it is higher, but only
        // when the decision did not come from a classification scope.
        if (!decisionIsClassified[0]
                && inheritedAccess != null
                && inheritedAccess.getLevel() > level.getLevel()) {
            // With levels numbered, a decided level of 1 and an inherited level of 3 yield 3; a
            // classification decision of 1 stays 1.
            level = inheritedAccess;
        }

        // Classification cap: trim to each matching classification scope's maximum.
        // Skipped when no scope decided or the decision was already a classification one.
        final Resource capResource = (current != null) ? current : resource;
        // Runs after the inherited raise, so an inherited level can still be trimmed by
        // classification scopes on the deciding node, which collectGrantsForResource skipped there
        // because a non-classification grant hit.
        if (levelOpt.isPresent() && !decisionIsClassified[0]) {
            level = applyClassificationCaps(level, principal, capResource,
                    allScopes, domain, explanation);
        }

        // Reported after all adjustments, so the explanation records the final returned level.
        if (explanation != null) explanation.result(level);
        return level;
    }

    /**
     * Collects grants from non-classification scopes on {@code root}.
     * Falls through to classification scopes on the same node if no non-classification
     * grant matched. Returns the result with {@code decisionIsClassified[0]} set when
     * the decisive scopes were classification scopes.
     */
    private Optional<AccessLevel> collectGrantsForResource(
            final Principal principal, final Resource root,
            final PMap<String, Scope> allScopes,
            final DomainContext domain, final ExplanationContext explanation,
            final boolean[] decisionIsClassified,
            final boolean[] hadClassificationNoMatch) {
        // Prefer explicit grants (non-classification) scopes on this node
        AccessLevel best = AccessLevel.NO_ACCESS;
        // Kept apart from best because a hit grant of NO_ACCESS still counts as a decision and
        // stops the walk at this node.
        boolean found    = false;
        // Every matching non-classification scope contributes, and the highest hit level wins, so
        // map order affects only the order of explanation events.
        for (final Scope scope : allScopes.values()) {
            if (scope.isClassification()) continue;
            final Map<String, String> vars = matchScope(scope, root, domain, explanation);
            final boolean member = vars != null;
            if (explanation != null) explanation.scopeTested(scope, root, member);
            if (!member) continue;
            // A match with no captures reuses the caller's domain; captures are wrapped so link
            // resolution in the grant's circle sees them.
            final DomainContext grantDomain = vars.isEmpty()
                    ? domain : new TemplateVarContext(domain, vars);
            for (final Grant grant : scope.getGrants()) {
                final boolean hit = grant.getCircle().isMember(
                        principal, root, grantDomain, explanation, 0);
                if (explanation != null) explanation.grantTested(grant, principal, root, hit);
                if (hit) {
                    found = true;
                    if (grant.getAccessLevel().getLevel() > best.getLevel())
                        best = grant.getAccessLevel();
                }
            }
        }
        // Classification scopes on this node are not consulted here when an explicit grant hit;
        // the caller's cap step handles them.
        if (found) return Optional.of(best);

        // No explicit grants — evaluate classification scopes as a fallback.
        AccessLevel classMax = null;
        // A matching classification scope decides the node even if none of its grants hit, which
        // yields NO_ACCESS and stops the walk.
        boolean anyClassificationMember = false;
        for (final Scope scope : allScopes.values()) {
            if (!scope.isClassification()) continue;
            final Map<String, String> vars = matchScope(scope, root, domain, explanation);
            final boolean member = vars != null;
            if (explanation != null) explanation.scopeTested(scope, root, member);
            if (!member) continue;
            anyClassificationMember = true;
            final DomainContext grantDomain = vars.isEmpty()
                    ? domain : new TemplateVarContext(domain, vars);
            for (final Grant grant : scope.getGrants()) {
                final boolean hit = grant.getCircle().isMember(
                        principal, root, grantDomain, explanation, 0);
                if (explanation != null) explanation.grantTested(grant, principal, root, hit);
                if (hit && (classMax == null
                        || grant.getAccessLevel().getLevel() > classMax.getLevel()))
                    classMax = grant.getAccessLevel();
            }
        }
        // Neither kind of scope matched this node, so the caller moves on to the parent.
        if (!anyClassificationMember) return Optional.empty();

        decisionIsClassified[0] = true;
        if (classMax == null) hadClassificationNoMatch[0] = true;
        // classMax is null when scopes matched but no grant hit, giving NO_ACCESS.
        return Optional.of(classMax != null ? classMax : AccessLevel.NO_ACCESS);
    }

    /**
     * Applies classification caps: for each classification scope matching
     * {@code root}, if the user's level there is below the current level,
     * trim the current level down to the user's.
     */
    private AccessLevel applyClassificationCaps(
            final AccessLevel level, final Principal principal, final Resource root,
            final PMap<String, Scope> allScopes,
            final DomainContext domain, final ExplanationContext explanation) {
        // The result is the minimum of the incoming level and each matching scope's best hit
        // level; for example, level 3 with scopes allowing 2 and 1 ends at 1.
        AccessLevel current = level;
        for (final Scope scope : allScopes.values()) {
            if (!scope.isClassification()) continue;
            final Map<String, String> vars = matchScope(scope, root, domain, explanation);
            final boolean member = vars != null;
            if (explanation != null) explanation.scopeTested(scope, root, member);
            if (!member) continue;
            final DomainContext classDomain = vars.isEmpty()
                    ? domain : new TemplateVarContext(domain, vars);
            // Starts at NO_ACCESS, so a matching classification scope where no grant hits trims
            // the level to NO_ACCESS.
            AccessLevel userMax = AccessLevel.NO_ACCESS;
            for (final Grant grant : scope.getGrants()) {
                final boolean hit = grant.getCircle().isMember(
                        principal, root, classDomain, explanation, 0);
                if (explanation != null) explanation.grantTested(grant, principal, root, hit);
                if (hit && grant.getAccessLevel().getLevel() > userMax.getLevel())
                    userMax = grant.getAccessLevel();
            }
            // Only ever lowers the level; a scope allowing more than current leaves it unchanged.
            if (userMax.getLevel() < current.getLevel()) current = userMax;
        }
        return current;
    }

    /**
     * Tests a scope against {@code root}. Returns the captured template variables when
     * the scope matches (empty for non-declarative scopes), or {@code null} when
     * the scope does not match.
     */
    private static Map<String, String> matchScope(
            final Scope scope, final Resource root, final DomainContext domain,
            final ExplanationContext explanation) {
        // Declarative scopes return their own capture map, empty or filled; other scopes report
        // only yes or no, mapped to an empty map or null.
        if (scope instanceof DeclarativeScope d) {
            return d.matchAndExtract(root, domain, explanation);
        }
        return scope.isMember(root, domain, explanation) ? Collections.emptyMap() : null;
    }

    // ── Scope management ─────────────────────────────────────────────────────

    @Override
    public void addScope(final Scope scope) {
        // Whatever matchers are set now are copied, including null ones.
        if (scope instanceof DeclarativeScope d) {
            d.setTypeMatcher(typeMatcher);
            d.setKindMatcher(kindMatcher);
            d.setNameMatcher(nameMatcher);
            d.setPathMatcher(pathMatcher);
        }
        // updateAndGet may rerun the lambda under contention, which is harmless since plus has no
        // side effects; a scope with an existing ID replaces the old one.
        scopes.updateAndGet(m -> m.plus(scope.getId(), scope));
    }

    @Override
    public Scope getScope(final String id) { return scopes.get().get(id); }

    /**
     * A copy of the current snapshot; later add or remove calls do not show in it.
     */
    @Override
    public List<Scope> getAllScopes() { return new ArrayList<>(scopes.get().values()); }

    /**
     * Removing an unknown ID leaves the map unchanged.
     */
    @Override
    public void removeScope(final String id) { scopes.updateAndGet(m -> m.minus(id)); }

    // ── Circle management ─────────────────────────────────────────────────────

    @Override
    public void addCircle(final Circle circle) {
        // Circles receive only the type matcher, unlike scopes, which get all four.
        if (circle instanceof DeclarativeCircle d) {
            d.setTypeMatcher(typeMatcher);
        }
        circles.updateAndGet(m -> m.plus(circle.getId(), circle));
    }

    @Override
    public Circle getCircle(final String id) { return circles.get().get(id); }

    @Override
    public List<Circle> getAllCircles() { return new ArrayList<>(circles.get().values()); }

    @Override
    public void removeCircle(final String id) { circles.updateAndGet(m -> m.minus(id)); }

    // ── Default DomainContext wrapper used during evaluation ─────────────────

    /** Wraps a {@link DomainContext} with the template variables captured by a scope match;
     *  link resolution without explicit variables uses them. */
    private static final class TemplateVarContext implements DomainContext {

        /**
         * Every call is forwarded here, and only the two-argument resolveLinks substitutes the
         * captured variables.
         */
        private final DomainContext       delegate;
        private final Map<String, String> vars;

        TemplateVarContext(final DomainContext delegate, final Map<String, String> vars) {
            this.delegate = delegate;
            this.vars     = vars;
        }

        @Override
        public Resource getScopeParent(final Resource resource) {
            return delegate.getScopeParent(resource);
        }

        @Override
        public List<Resource> resolveLinks(final Resource resource, final String linkName) {
            // Links resolved without explicit variables use the ones captured by the scope match.
            return delegate.resolveLinks(resource, linkName, vars);
        }

        @Override
        public List<Resource> resolveLinks(final Resource resource, final String linkName,
                                           final Map<String, String> linkVars) {
            // Explicit variables from the caller pass through unchanged and are not merged with
            // the captured ones.
            return delegate.resolveLinks(resource, linkName, linkVars);
        }

        @Override
        public Object getField(final Resource resource, final String fieldName) {
            return delegate.getField(resource, fieldName);
        }

        @Override
        public Resource getNamedContext(final String name) {
            return delegate.getNamedContext(name);
        }
    }

}
