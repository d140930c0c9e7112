/*
 * Holds the outcome of one access test for one principal. Each Entry pairs a resource with its
 * expected and actual level, the classic floor, an explanation and any exception thrown while
 * evaluating it. The entries are fixed at construction, and getFailReason folds them into a single
 * verdict by a fixed priority. Two HTML renderers read the same entries: toDetailHtml writes one
 * heading and explanation block per resource, and toSummaryHtml writes a pass/fail table. The
 * table's optional columns depend on the entries, and its footer row shows the overall verdict.
 */
package com.cyteto.argus;

import java.util.Collections;
import java.util.List;

/**
 * Result of an access test: for each tested resource the expected and the
 * actually granted access level, the classic level and the explanation.
 *
 * <h3>Output formats</h3>
 *
 * <table border="1" cellpadding="4">
 *   <tr><th>Method</th><th>use case</th></tr>
 *   <tr style="background:#f0f0f0"><td>{@link #toDetailHtml(boolean)}</td>
 *       <td>Colour-coded detail per resource</td></tr>
 *   <tr><td>{@link #toSummaryHtml(boolean)}</td>
 *       <td>Compact pass/fail table</td></tr>
 * </table>
 */
public class AccessTestResult {


    /**
     * Overall verdict of a test. getFailReason picks exactly one value by priority, and reasonSpan
     * turns each value into a footer badge.
     */
    public enum FailReason {

        /** All expectations were defined and all checks passed. */
        PASSED,

        /** At least one resource did not grant the expected access level. */
        TEST_FAILED,

        /** At least one exception occurred during evaluation. */
        EXCEPTION,

        /** The test contains no entries at all. */
        NO_TESTS_DEFINED,

        /** No entry defines an expected access level. */
        NO_EXPECTATIONS_DEFINED

    }


    // -------------------------------------------------------------------------
    // Entry
    // -------------------------------------------------------------------------

    public static class Entry {

        private final Resource resource;
        /**
         * Used only as display text in the detail bracket and the summary Kind column; null
         * renders as an empty cell.
         */
        private final String kind;
        /**
         * Used only as display text in the detail bracket and the summary Name column; null
         * renders as an empty cell.
         */
        private final String name;
        private final AccessLevel expected;
        /**
         * Not shown when exception is set: both renderers write an ERROR badge instead of this
         * level.
         */
        private final AccessLevel actual;
        private final AccessLevel floor;
        private final String floorExplanation;
        private final boolean showClassic;
        /**
         * Must be present for rendering. toDetailHtml always reads its lines, and toSummaryHtml
         * reads it for non-exception entries outside CLASSIC mode.
         */
        private final SimpleExplanation explanation;
        /**
         * When non-null, the entry fails whatever its levels are, and getFailReason reports
         * EXCEPTION for the whole test.
         */
        private final Exception exception;


        Entry( Resource resource,
                String kind,
                String name,
                AccessLevel expected,
                AccessLevel actual,
                AccessLevel floor,
                String floorExplanation,
                boolean showClassic,
                SimpleExplanation explanation,
                Exception exception ) {
            this.resource         = resource;
            this.kind             = kind;
            this.name             = name;
            this.expected         = expected;
            this.actual           = actual;
            // A null floor becomes NO_ACCESS, so comparing against NO_ACCESS is enough to tell
            // whether a classic level exists.
            this.floor            = floor != null ? floor : AccessLevel.NO_ACCESS;
            this.floorExplanation = floorExplanation;
            this.showClassic      = showClassic;
            this.explanation      = explanation;
            this.exception        = exception;
        }


        public Resource getResource() {
            return resource;
        }


        public String getKind() {
            return kind;
        }


        public String getName() {
            return name;
        }


        /** The expected access level; {@code null} if no expectation was set. */
        public AccessLevel getExpected() {
            return expected;
        }


        /** The access level actually granted. */
        public AccessLevel getActual() {
            return actual;
        }


        public AccessLevel getFloor() {
            return floor;
        }


        public String getFloorExplanation() {
            return floorExplanation;
        }


        public boolean isShowClassic() {
            return showClassic;
        }


        /** Explanation of how the access level was determined. */
        public SimpleExplanation getExplanation() {
            return explanation;
        }


        /**
         * The exception that occurred while evaluating this resource, or {@code null}
         * if evaluation completed normally.
         */
        public Exception getException() {
            return exception;
        }


        /** {@code true} if this entry did not throw and the access matched the expectation. */
        public boolean passed() {
            // An exception fails the entry even when it has no expectation.
            if( exception != null ) {
                return false;
            }
            // With no expectation the entry counts as passed. Otherwise the levels are compared as
            // enum constants. Example: expected null gives true; expected X with actual X gives
            // true; expected X with actual Y gives false.
            return expected == null || actual == expected;
        }

    }


    // -------------------------------------------------------------------------
    // Instance state
    // -------------------------------------------------------------------------

    private final String description;
    private final Principal principal;
    private final ArgusMode mode;
    private final List<Entry> entries;


    AccessTestResult( String description,
            Principal principal,
            ArgusMode mode,
            List<Entry> entries ) {
        this.description = description;
        this.principal   = principal;
        this.mode        = mode;
        // The caller's list is wrapped, not copied. Users of the result cannot modify it, but
        // later changes the caller makes to its own list would show through.
        this.entries     = Collections.unmodifiableList( entries );
    }


    // -------------------------------------------------------------------------
    // Queries
    // -------------------------------------------------------------------------

    public String getDescription() {
        return description;
    }


    public Principal getPrincipal() {
        return principal;
    }


    public ArgusMode getMode() {
        return mode;
    }


    public List<Entry> getEntries() {
        return entries;
    }


    /**
     * Returns the reason why this test failed, or {@link FailReason#PASSED} if it succeeded.
     *
     * <p>Priority: {@code EXCEPTION} &gt; {@code NO_TESTS_DEFINED} &gt;
     * {@code NO_EXPECTATIONS_DEFINED} &gt; {@code TEST_FAILED}.
     */
    public FailReason getFailReason() {
        // The three flags are collected in a single pass and then tested in priority order below.
        boolean anyException      = false;
        boolean anyExpectation    = false;
        boolean anyWrongAccess    = false;

        for( Entry e : entries ) {
            if( e.exception != null ) {
                anyException = true;
            }
            if( e.expected != null ) {
                anyExpectation = true;
            }
            // Exception entries also set this flag, but EXCEPTION is tested first, so they never
            // show up as TEST_FAILED.
            if( !e.passed() ) {
                anyWrongAccess = true;
            }
        }

        if( anyException ) {
            return FailReason.EXCEPTION;
        }
        // An empty list leaves every flag false. This test must come before the expectation test,
        // or an empty test would be reported as NO_EXPECTATIONS_DEFINED.
        if( entries.isEmpty() ) {
            return FailReason.NO_TESTS_DEFINED;
        }
        // Entries without an expectation always pass, so without this test a run that checked
        // nothing would report PASSED.
        if( !anyExpectation ) {
            return FailReason.NO_EXPECTATIONS_DEFINED;
        }
        // Example: one entry with no expectation plus one expecting X but granted Y sets
        // anyExpectation and anyWrongAccess, so the result is TEST_FAILED. If the second entry
        // were granted X instead, the result would be PASSED.
        if( anyWrongAccess ) {
            return FailReason.TEST_FAILED;
        }
        return FailReason.PASSED;
    }


    /** {@code true} if {@link #getFailReason()} is {@link FailReason#PASSED}. */
    public boolean allPassed() {
        // Recomputes the verdict from the entries on every call.
        return getFailReason() == FailReason.PASSED;
    }


    // -------------------------------------------------------------------------
    // HTML rendering
    // -------------------------------------------------------------------------


    /**
     * Detailed diagnostic HTML.
     *
     * <p>Shows one heading per resource with actual, classic and expected level,
     * followed by the exception (if any) and the full explanation.
     *
     * @param fullDocument wrap in {@code <html><body>} when {@code true}
     */
    public String toDetailHtml( boolean fullDocument ) {
        // Both flags are constant true, so every heading carries a '[kind / name]' bracket. A null
        // kind or name leaves its side of the bracket empty.
        boolean showKind = true;
        boolean showName = true;
        StringBuilder sb = new StringBuilder();
        if( fullDocument ) {
            sb.append( "<html><body style='font-family:monospace'>\n" );
        }
        sb.append( "<h2>Access test for <em>" )
          .append( esc( principal.getDisplayName() ) )
          .append( "</em>" )
          .append( " &ldquo;" ).append( esc( description ) ).append( "&rdquo; &mdash; Details</h2>\n" );
        // Badge naming the mode the test was run in.
        sb.append( modeSubtitle() );

        // 1-based counter that numbers the headings in entry order; the summary table numbers its
        // rows the same way.
        int idx = 0;
        for( Entry e : entries ) {
            sb.append( "<h3>" ).append( ++idx ).append( ". <em>" )
              .append( esc( e.resource.getDisplayName() ) ).append( "</em>" );
            // always show kind and name in the detail header
            if( showKind || showName ) {
                sb.append( " <span style='font-size:0.8em;color:#666;font-weight:normal'>[" );
                if( showKind ) {
                    sb.append( e.kind != null ? esc( e.kind ) : "" );
                }
                if( showKind && showName ) {
                    sb.append( " / " );
                }
                if( showName ) {
                    sb.append( e.name != null ? esc( e.name ) : "" );
                }
                sb.append( "]</span>" );
            }
            sb.append( " &rarr; " );

            // With an exception, the actual level is replaced by an ERROR badge, and any
            // expectation is marked FAIL, which agrees with passed().
            if( e.exception != null ) {
                sb.append( errorSpan() );
                if( e.expected != null ) sb.append( " &nbsp; expected: " ).append( levelSpan( e.expected ) ).append( " " ).append( passSpan( false ) );
            }
            else {
                sb.append( levelSpan( e.actual ) );
                // The classic level appears only when the entry asks for it and its floor is not
                // NO_ACCESS, which is the same test the summary uses for its Classic column.
                if( e.showClassic && e.floor != null && e.floor != AccessLevel.NO_ACCESS ) {
                    sb.append( " &nbsp; classic: " );
                    // Unlike AccessReport, this uses the test-wide mode rather than a per-entry
                    // mode. In ARGUS mode the floor badge is italic and carries a display-only
                    // tooltip.
                    if( mode == ArgusMode.ARGUS ) sb.append( "<em title='display only'>" );
                    sb.append( levelSpan( e.floor ) );
                    if( mode == ArgusMode.ARGUS ) sb.append( "</em>" );
                    if( e.floorExplanation != null ) {
                        sb.append( " <span style='color:#666;font-size:0.85em'>(" ).append( esc( e.floorExplanation ) ).append( ")</span>" );
                    }
                }
                // The PASS/FAIL badge appears only next to an expectation. An entry without one
                // shows no result badge here, even though it counts as passed.
                if( e.expected != null ) sb.append( " &nbsp; expected: " ).append( levelSpan( e.expected ) ).append( " " ).append( passSpan( e.passed() ) );
            }
            sb.append( "</h3>\n" );
            sb.append( "<pre>\n" );
            // The exception text and each stack frame are written in red at the top of the pre
            // block, before the explanation lines.
            if( e.exception != null ) {
                sb.append( "<span style='color:#cc2222'>" ).append( esc( e.exception.toString() ) ).append( "</span>\n" );
                for( StackTraceElement ste : e.exception.getStackTrace() ) {
                    sb.append( "<span style='color:#cc2222'>  at " ).append( esc( ste.toString() ) ).append( "</span>\n" );
                }
            }
            // indented lines below a "[ ]" header are grayed out until the next header
            boolean inGray = false;
            for( String line : e.explanation.getLines() ) {
                // A header is a non-empty line not starting with a space. Empty lines keep the
                // current gray state.
                boolean isHeader = !line.isEmpty() && line.charAt( 0 ) != ' ';
                if( isHeader ) {
                    // Only headers switch the gray state: a '[ ]' header turns it on for the
                    // indented lines after it, and any other header turns it off.
                    inGray = line.startsWith( "[ ]" );
                }
                // Headers are always coloured by their own marker, while indented lines inside a
                // gray block are gray whatever marker they carry.
                sb.append( (inGray && !isHeader) ? htmlLineGray( line ) : htmlLine( line ) ).append( "\n" );
            }
            sb.append( "</pre>\n" );
        }

        if( fullDocument ) {
            sb.append( "</body></html>\n" );
        }
        return sb.toString();
    }


    /**
     * Compact summary HTML — pass/fail table, no explanations.
     *
     * <p>Always shows resource, kind and name columns; classic column only when
     * at least one result has a meaningful classic/floor level; classic details
     * only when additionally a floor explanation exists.
     *
     * @param fullDocument wrap in {@code <html><body>} when {@code true}
     */
    public String toSummaryHtml( boolean fullDocument ) {
        boolean showKind = true;
        boolean showName = true;
        // The Classic column appears when at least one entry would show a classic level, using the
        // same test as the detail view.
        boolean showClassic = entries.stream().anyMatch(
            e -> e.showClassic && e.floor != null && e.floor != AccessLevel.NO_ACCESS );
        // Classic Details needs the Classic column plus at least one floor explanation. That
        // explanation may belong to an entry whose own classic level stays hidden.
        boolean showClassicDetails = showClassic &&
            entries.stream().anyMatch( e -> e.floorExplanation != null );

        StringBuilder sb = new StringBuilder();
        if( fullDocument ) {
            sb.append( "<html><body style='font-family:monospace'>\n" );
        }
        sb.append( "<h2>Access test for <em>" )
          .append( esc( principal.getDisplayName() ) )
          .append( "</em>" )
          .append( " &ldquo;" ).append( esc( description ) ).append( "&rdquo; &mdash; Summary</h2>\n" );
        sb.append( modeSubtitle() );

        sb.append( "<table border='1' cellpadding='4' cellspacing='0' style='border-collapse:collapse'>\n" );

        // The # and Resource columns come first, then the optional columns in a fixed order. Every
        // row and the footer must follow the same order.
        sb.append( "<tr><th>#</th><th>Resource</th>" );
        if( showKind )           {
            sb.append( "<th>Kind</th>" );
        }
        if( showName )           {
            sb.append( "<th>Name</th>" );
        }
        if( showClassic )        {
            sb.append( "<th>Classic</th>" );
        }
        if( showClassicDetails ) {
            sb.append( "<th>Classic Details</th>" );
        }
        // The four fixed trailing columns. The footer's cell count below relies on this layout.
        sb.append( "<th>Actual</th>" )
          .append( "<th>Argus Details</th>" )
          .append( "<th>Expected</th>" )
          .append( "<th>Result</th>" )
          .append( "</tr>\n" );

        int idx = 0;
        for( Entry e : entries ) {
            sb.append( "<tr>" );
            // Row number is 1-based, in the same order as the detail view's headings.
            sb.append( "<td style='text-align:right'>" ).append( ++idx ).append( "</td>" );
            sb.append( "<td>" ).append( esc( e.resource.getDisplayName() ) ).append( "</td>" );
            if( showKind )           sb.append( "<td>" ).append( e.kind != null ? esc( e.kind ) : "" ).append( "</td>" );
            if( showName )           sb.append( "<td>" ).append( e.name != null ? esc( e.name ) : "" ).append( "</td>" );
            // Every row writes a cell for each optional column, empty if needed, so the columns
            // stay aligned.
            if( showClassic ) {
                if( e.showClassic && e.floor != null && e.floor != AccessLevel.NO_ACCESS ) {
                    String flooredStr = levelSpan( e.floor );
                    if( mode == ArgusMode.ARGUS ) flooredStr = "<em title='display only'>" + flooredStr + "</em>";
                    sb.append( "<td>" ).append( flooredStr ).append( "</td>" );
                } else {
                    sb.append( "<td></td>" );
                }
            }
            if( showClassicDetails ) sb.append( "<td>" ).append( e.floorExplanation != null ? esc( e.floorExplanation ) : "" ).append( "</td>" );

            // An exception row writes ERROR plus an empty Argus Details cell, keeping the same two
            // cells as a normal row.
            if( e.exception != null ) {
                sb.append( "<td>" ).append( errorSpan() ).append( "</td>" );
                sb.append( "<td></td>" );
            }
            else {
                sb.append( "<td>" ).append( levelSpan( e.actual ) ).append( "</td>" );
                String detailStr;
                // CLASSIC mode always shows the classic explanation. A null explanation leaves
                // just 'Classic: '.
                if( mode == ArgusMode.CLASSIC ) {
                    detailStr = "Classic: " + (e.floorExplanation != null ? e.floorExplanation : "");
                }
                else if( mode == ArgusMode.COMBINE && e.floor != AccessLevel.NO_ACCESS && e.floor.getLevel() > e.explanation.getArgusGrantLevel().getLevel()) {
                    detailStr = "Classic: " + (e.floorExplanation != null ? e.floorExplanation : "");
                }
                else {
                    detailStr = e.explanation.getArgusDetail();
                }
                sb.append( "<td style='font-size:0.85em;color:#444'>" ).append( esc( detailStr ) ).append( "</td>" );
            }
            // Result cell: FAIL on an exception, the badge from passed() when there is an
            // expectation, and empty otherwise.
            sb.append( "<td>" ).append( e.expected != null ? levelSpan( e.expected ) : "" ).append( "</td>" )
              .append( "<td>" ).append( e.exception != null ? passSpan( false ) : (e.expected != null ? passSpan( e.passed() ) : "" ) ).append( "</td>" )
              .append( "</tr>\n" );
        }
        // footer row: separator | reason on last Result column
        int colSpanBeforeReason = (showKind ? 1 : 0)
            + (showName             ? 1 : 0)
            + (showClassic          ? 1 : 0)
            + (showClassicDetails   ? 1 : 0)
            + 1   // Actual
            ;
        // The footer writes two empty cells for # and Resource, one per optional column plus
        // Actual, then two for Argus Details and Expected, so the verdict lands in the Result
        // column. Example: Classic shown without details gives 2 + 4 + 2 = 8 empty cells, with the
        // badge in the ninth, matching the nine header cells.
        sb.append( "<tr><td></td><td></td>" );
        for( int i = 0; i < colSpanBeforeReason; i++ ) sb.append( "<td></td>" );
        sb.append( "<td></td><td></td>" )
          .append( "<td>" ).append( reasonSpan( getFailReason() ) ).append( "</td>" )
          .append( "</tr>\n" );

        sb.append( "</table>\n" );
        if( fullDocument ) {
            sb.append( "</body></html>\n" );
        }
        return sb.toString();
    }




    /**
     * Any mode other than CLASSIC or ARGUS takes the default branch and is labelled combine.
     */
    private String modeSubtitle() {
        String modeStr;
        String color;
        switch( mode ) {
            case CLASSIC: modeStr = "classic"; color = "#5572a8"; break;
            case ARGUS:   modeStr = "argus";   color = "#2e7d32"; break;
            default:      modeStr = "combine"; color = "#7b5ea7"; break;
        }
        return "<p style='margin-top:0'>"
            + "<span style='color:#555'>Combine with classic: </span>"
            + "<span style='background:" + color + ";color:white;padding:2px 10px;"
            + "border-radius:4px;font-weight:bold'>" + modeStr + "</span></p>\n";
    }


    /**
     * Package-private, unlike the other badge helpers. PASS is green, the two failure reasons are
     * red with their cause, and the two missing-definition reasons are gray.
     */
    static String reasonSpan( FailReason reason ) {
        switch( reason ) {
            case PASSED:
                return "<span style='background:#2e7d32;color:white;padding:2px 8px;border-radius:999px;font-weight:bold'>&#10003; PASS</span>";
            case TEST_FAILED:
                return "<span style='background:#c62828;color:white;padding:2px 8px;border-radius:999px;font-weight:bold'>&#10007; FAIL &mdash; Test failed</span>";
            case EXCEPTION:
                return "<span style='background:#c62828;color:white;padding:2px 8px;border-radius:999px;font-weight:bold'>&#10007; FAIL &mdash; Exception occurred</span>";
            case NO_TESTS_DEFINED:
                return "<span style='background:#757575;color:white;padding:2px 8px;border-radius:999px;font-weight:bold'>&mdash; No tests defined</span>";
            case NO_EXPECTATIONS_DEFINED:
                return "<span style='background:#757575;color:white;padding:2px 8px;border-radius:999px;font-weight:bold'>&mdash; No expectations defined</span>";
            default:
                // Every FailReason value has its own case, so this branch is only reached for a
                // value outside them and yields no badge.
                return "";
        }
    }


    /**
     * Same styling as reasonSpan's PASS and FAIL badges, but without the reason text; used per
     * entry rather than for the whole test.
     */
    private static String passSpan( boolean pass ) {
        if( pass ) {
            return "<span style='background:#2e7d32;color:white;padding:2px 8px;border-radius:999px;font-weight:bold'>&#10003; PASS</span>";
        } else {
            return "<span style='background:#c62828;color:white;padding:2px 8px;border-radius:999px;font-weight:bold'>&#10007; FAIL</span>";
        }
    }


    private static String errorSpan() {
        return "<span style='background:#c62828;color:white;padding:2px 8px;border-radius:999px;font-weight:bold'>&#10007; ERROR</span>";
    }


    /**
     * The badge shows the constant name followed by its numeric level; the colours come from the
     * level itself.
     */
    private static String levelSpan( AccessLevel level ) {
        return "<span style='background:" + level.getColor() + ";color:" + level.getTextColor() + ";"
            + "padding:2px 10px;border-radius:999px;font-weight:bold;white-space:nowrap'>"
            + esc( level.name() ) + " (" + level.getLevel() + ")</span>";
    }


    /** Explanation line — always gray. */
    private static String htmlLineGray( String line ) {
        return "<span style='color:#999'>" + esc( line ) + "</span>";
    }


    /**
     * Uses the same marker rules as in AccessReport, but here '[+]' and '[!]' are bold, and '(→)'
     * is bold green instead of blue. '=>' lines turn a valid level name into a badge and otherwise
     * stay bold text.
     */
    private static String htmlLine( String line ) {
        String e = esc( line );
        String trimmed = line.replaceAll( "^\\s+", "" );
        if( trimmed.startsWith( "[+]" ) ) {
            return "<span style='color:#1a7f1a;font-weight:bold'>" + e + "</span>";
        }
        if( trimmed.startsWith( "[!]" ) ) {
            return "<span style='color:#cc2222;font-weight:bold'>" + e + "</span>";
        }
        if( trimmed.startsWith( "[ ]" ) ) {
            return "<span style='color:#999'>" + e + "</span>";
        }
        if( trimmed.startsWith( "(→)" ) ) {
            return "<span style='color:#1a7f1a;font-weight:bold'>" + e + "</span>";
        }
        if( trimmed.startsWith( "=>" ) ) {
            int idx = line.indexOf( "=>" );
            String prefix = esc( line.substring( 0, idx + 2 ) );
            String levelName = line.substring( idx + 2 ).trim();
            try {
                AccessLevel lvl = AccessLevel.valueOf( levelName );
                return "<strong>" + prefix + " " + levelSpan( lvl ) + "</strong>";
            }
            catch( IllegalArgumentException ignored ) {
                return "<strong>" + e + "</strong>";
            }
        }
        return e;
    }


    /**
     * '&' is replaced first, so the entities inserted for '<' and '>' are not escaped again.
     * Quotes are left as they are, because the results are only placed in element text.
     */
    private static String esc( String s ) {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

}
