package com.cyteto.argus;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects an explanation as text lines in the marker format the renderers read back:
 * a header per tested scope at column 0 ({@code [+]} matches, {@code [!]} classification
 * scope matches, {@code [ ]} does not match), indented grant lines and rule steps
 * ({@code [+]} true, {@code [ ]} false, {@code (→)} not yet known) and a last line
 * {@code => LEVEL}.
 *
 * <p>One instance per decision; not thread-safe.
 */
public class SimpleExplanation implements ExplanationContext {

    private final List<String> lines = new ArrayList<>();
    /** Steps arrive before the scope or grant they belong to is reported. */
    private final List<String> pending = new ArrayList<>();
    private Scope currentScope;
    /** Address of the first resource where a grant hit; the decision is made there. */
    private String decidedAddress;
    private AccessLevel ordinaryLevel;
    private String ordinaryDetail;
    private AccessLevel classificationLevel;
    private String classificationDetail;


    public SimpleExplanation() {
    }


    /** The lines so far; never null. */
    public List<String> getLines() {
        return lines;
    }


    /**
     * The level the grants gave before the inherited floor and the classification caps: the
     * best grant hit at the deciding resource, {@code NO_ACCESS} if none hit.
     */
    public AccessLevel getArgusGrantLevel() {
        if ( ordinaryLevel != null ) return ordinaryLevel;
        return classificationLevel != null ? classificationLevel : AccessLevel.NO_ACCESS;
    }


    /** Which grant gave {@link #getArgusGrantLevel()}. */
    public String getArgusDetail() {
        if ( ordinaryDetail != null ) return ordinaryDetail;
        return classificationDetail != null ? classificationDetail : "no grant hit \u2192 NO_ACCESS";
    }


    @Override
    public void result( AccessLevel level ) {
        flush();
        lines.add( "=> " + level.name() );
    }


    @Override
    public void scopeTested( Scope scope, Resource resource, boolean member ) {
        currentScope = scope;
        String res = resource.getDisplayName();
        if ( !member ) {
            lines.add( "[ ] scope '" + scope.getId() + "' does not match " + res );
        } else if ( scope.isClassification() ) {
            lines.add( "[!] classification scope '" + scope.getId() + "' (" + scope.getClassification()
                    + ") matches " + res );
        } else {
            lines.add( "[+] scope '" + scope.getId() + "' matches " + res );
        }
        flush();
    }


    @Override
    public void grantTested( Grant grant, Principal principal, Resource resource, boolean hit ) {
        AccessLevel level = grant.getAccessLevel();
        String circle = grant.getCircle().getId();
        if ( hit ) {
            lines.add( "  [+] grant '" + grant.getId() + "' \u2192 circle '" + circle + "' gives " + level.name() );
            record( grant, resource, level );
        } else {
            lines.add( "  [ ] grant '" + grant.getId() + "' \u2192 circle '" + circle + "': "
                    + principal.getDisplayName() + " not a member" );
        }
        flush();
    }


    private void record( Grant grant, Resource resource, AccessLevel level ) {
        if ( decidedAddress == null ) decidedAddress = resource.getAddress();
        if ( !decidedAddress.equals( resource.getAddress() ) ) return;
        String detail = "grant '" + grant.getId() + "' of scope '" + ( currentScope != null ? currentScope.getId() : "?" )
                + "' (circle '" + grant.getCircle().getId() + "') on " + resource.getDisplayName() + " \u2192 " + level.name();
        if ( currentScope != null && currentScope.isClassification() ) {
            if ( classificationLevel == null || level.getLevel() > classificationLevel.getLevel() ) {
                classificationLevel = level;
                classificationDetail = detail;
            }
        } else if ( ordinaryLevel == null || level.getLevel() > ordinaryLevel.getLevel() ) {
            ordinaryLevel = level;
            ordinaryDetail = detail;
        }
    }


    @Override
    public void scopeMembershipStep( int depth, String label, String detail, Boolean result ) {
        pending.add( "  ".repeat( 1 + depth ) + marker( result ) + " " + label + " " + detail );
    }


    @Override
    public void circleStep( int depth, String label, String detail, Boolean result ) {
        pending.add( "  ".repeat( 2 + depth ) + marker( result ) + " " + label + " " + detail );
    }


    private static String marker( Boolean result ) {
        if ( result == null ) return "(\u2192)";
        return result ? "[+]" : "[ ]";
    }


    private void flush() {
        lines.addAll( pending );
        pending.clear();
    }

}
