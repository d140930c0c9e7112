/*
 * Collects one principal's access results, one per resource, and renders them as plain text or
 * HTML. Package code creates the report and calls add once per resource. Each call appends an
 * immutable Entry in call order, and both renderers walk that list in the same order. The static
 * toHtml(List) puts the fragments of several reports inside one html/body wrapper. The private
 * helpers escape text, colour explanation lines by their leading marker and draw the level badges.
 */
package com.cyteto.argus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-resource access levels of one principal together with the
 * {@link SimpleExplanation} of how each level was determined.
 *
 * <p>Can be rendered as plain text ({@link #toText()}) or as HTML
 * ({@link #toHtml(boolean)}, {@link #toHtml(List)}).
 */
public class AccessReport {


    /**
     * Immutable row of the report. The enclosing renderers read its fields directly, and the
     * getters serve outside callers.
     */
    public static class Entry {

        private final Resource resource;
        private final AccessLevel level;
        /** Classic level; {@code NO_ACCESS} if none was given. */
        private final AccessLevel floor;
        /** How the classic level was derived; may be {@code null}. */
        private final String floorExplanation;
        /**
         * Controls whether the classic level is labelled display only; both renderers add that
         * label only for ARGUS.
         */
        private final ArgusMode mode;
        /** True when the report should display the classic/floor level. */
        private final boolean showClassic;
        /**
         * Must be non-null when rendering, because toText and toHtml call getLines on it without a
         * check.
         */
        private final SimpleExplanation explanation;


        Entry( Resource resource,
                AccessLevel level,
                AccessLevel floor,
                String floorExplanation,
                ArgusMode mode,
                boolean showClassic,
                SimpleExplanation explanation ) {
            this.resource         = resource;
            this.level            = level;
            // A null floor is stored as NO_ACCESS, so the renderers only need to compare against
            // NO_ACCESS and never meet null.
            this.floor            = floor != null ? floor : AccessLevel.NO_ACCESS;
            this.floorExplanation = floorExplanation;
            this.mode             = mode;
            this.showClassic      = showClassic;
            this.explanation      = explanation;
        }


        public Resource getResource() {
            return resource;
        }


        public AccessLevel getLevel() {
            return level;
        }


        public AccessLevel getFloor() {
            return floor;
        }


        public String getFloorExplanation() {
            return floorExplanation;
        }


        public ArgusMode getMode() {
            return mode;
        }


        public boolean isShowClassic() {
            return showClassic;
        }


        public SimpleExplanation getExplanation() {
            return explanation;
        }

    }


    private final Principal principal;
    /**
     * Entries in insertion order. Only add appends to this list, and nothing removes from it.
     */
    private final List<Entry> entries = new ArrayList<>();


    /** Package-private. */
    AccessReport( Principal principal ) {
        this.principal = principal;
    }


    /**
     * Wraps the arguments in a new Entry without any deduplication, so adding the same resource
     * twice gives two rows.
     */
    void add( Resource resource,
            AccessLevel level,
            AccessLevel floor,
            String floorExplanation,
            ArgusMode mode,
            boolean showClassic,
            SimpleExplanation explanation ) {
        entries.add( new Entry( resource, level, floor, floorExplanation, mode, showClassic, explanation ) );
    }


    public Principal getPrincipal() {
        return principal;
    }


    public List<Entry> getEntries() {
        // Read-only view over the live list. Callers cannot change it, but entries added later
        // still show through it.
        return Collections.unmodifiableList( entries );
    }


    // -------------------------------------------------------------------------
    // Text rendering
    // -------------------------------------------------------------------------

    /** Plain-text representation with ASCII separators. */
    public String toText() {
        StringBuilder sb = new StringBuilder();
        sb.append( "Access report for principal '" ).append( principal.getDisplayName() ).append( "'\n" );
        // Underlines the title with 60 '=' characters.
        for( int i = 0; i < 60; i++ ) sb.append( '=' );
        sb.append( "\n" );
        for( Entry e : entries ) {
            sb.append( "\n" )
              .append( e.resource.getDisplayName() )
              .append( "  =>  " )
              .append( e.level );
            // Show the classic level when requested and present
            if( e.showClassic && e.floor != AccessLevel.NO_ACCESS ) {
                // Example: with mode ARGUS, floor X and floor explanation 'via group', the line
                // gets '  (classic [display only]: X — via group)'. A null floor explanation drops
                // the dash part.
                sb.append( "  (classic" )
                  .append( e.mode == ArgusMode.ARGUS ? " [display only]" : "" )
                  .append( ": " ).append( e.floor );
                if( e.floorExplanation != null ) {
                    sb.append( " — " ).append( e.floorExplanation );
                }
                sb.append( ")" );
            }
            sb.append( "\n" );
            // Each explanation line is indented two spaces below the resource line.
            for( String line : e.explanation.getLines() ) {
                sb.append( "  " ).append( line ).append( "\n" );
            }
        }
        return sb.toString();
    }


    /**
     * HTML report with colour-coded access-level badges.
     *
     * @param fullDocument if {@code true} wraps the content in
     *                     {@code <html><body>…</body></html>}; pass {@code false}
     *                     when embedding in a larger document or when using
     *                     {@link #toHtml(List)}.
     */
    public String toHtml( boolean fullDocument ) {
        StringBuilder sb = new StringBuilder();
        if( fullDocument ) {
            sb.append( "<html><body style='font-family:monospace'>\n" );
        }
        sb.append( "<h2>Access report for principal <em>" )
          .append( esc( principal.getDisplayName() ) )
          .append( "</em></h2>\n" );
        for( Entry e : entries ) {
            // The resource name is escaped, and the granted level becomes a badge from levelSpan.
            sb.append( "<h3><em>" ).append( esc( e.resource.getDisplayName() ) ).append( "</em>" )
              .append( " &rarr; " )
              .append( levelSpan( e.level ) );
            // Show classic/floor level when it is relevant
            if( e.showClassic && e.floor != AccessLevel.NO_ACCESS ) {
                String tag = e.mode == ArgusMode.ARGUS ? "classic (display only)" : "classic";
                sb.append( " &nbsp; <span style='color:#666;font-size:0.85em'>" )
                  .append( tag ).append( ": " );
                // The floor badge is italic only in ARGUS mode, which matches the display-only tag
                // written just before it.
                if( e.mode == ArgusMode.ARGUS ) {
                    sb.append( "<em>" );
                }
                sb.append( levelSpan( e.floor ) );
                if( e.mode == ArgusMode.ARGUS ) {
                    sb.append( "</em>" );
                }
                if( e.floorExplanation != null ) {
                    sb.append( " (" ).append( esc( e.floorExplanation ) ).append( ")" );
                }
                sb.append( "</span>" );
            }
            sb.append( "</h3>\n" );
            sb.append( "<pre>\n" );
            // indented lines below a "[ ]" header are grayed out
            boolean inGray = false;
            for( String line : e.explanation.getLines() ) {
                // A header is any non-empty line whose first character is not a space. An empty
                // line is never a header, so it keeps the current gray state.
                boolean isHeader = !line.isEmpty() && line.charAt( 0 ) != ' ';
                if( isHeader ) {
                    // Only headers switch the gray state: a header starting with '[ ]' turns it
                    // on, and any other header turns it off.
                    inGray = line.startsWith( "[ ]" );
                }
                // Headers always go through htmlLine, so a '[ ]' header is gray because of its own
                // marker. The indented lines below it are gray whatever marker they carry.
                // Example: '[ ] A', '  [+] b', '[+] C' render gray, gray, green.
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
     * Multi-report HTML document.
     *
     * <p>Renders several {@link AccessReport}s one below the other, in list order.
     *
     * @param reports the reports to include
     */
    public static String toHtml( List<AccessReport> reports ) {
        // Each report adds its own h2 section. An empty list gives only the html/body wrapper.
        StringBuilder sb = new StringBuilder();
        sb.append( "<html><body style='font-family:monospace'>\n" );
        for( AccessReport r : reports ) {
            // Each report is a self-contained fragment (fullDocument=false avoids nested <html>)
            sb.append( r.toHtml( false ) );
        }
        sb.append( "</body></html>\n" );
        return sb.toString();
    }


    private static String htmlLineGray( String line ) {
        return "<span style='color:#999'>" + esc( line ) + "</span>";
    }


    /**
     * Chooses a colour from the marker that remains after leading whitespace is stripped; the
     * first matching marker wins. The escaped text comes from the untrimmed line, so indentation
     * survives inside the pre block.
     */
    private static String htmlLine( String line ) {
        String e = esc( line );
        String trimmed = line.replaceAll( "^\\s+", "" );
        if( trimmed.startsWith( "[+]" ) ) {
            return "<span style='color:#1a7f1a'>" + e + "</span>";
        }
        if( trimmed.startsWith( "[!]" ) ) {
            return "<span style='color:#cc2222'>" + e + "</span>";
        }
        if( trimmed.startsWith( "[ ]" ) ) {
            return "<span style='color:#999'>" + e + "</span>";
        }
        if( trimmed.startsWith( "(→)" ) ) {
            return "<span style='color:#5588cc'>" + e + "</span>";
        }
        if( trimmed.startsWith( "=>" ) ) {
            // The text after the arrow is parsed as an AccessLevel constant name. Example: '  =>
            // NO_ACCESS' keeps '  =>' as the escaped prefix and replaces the name with a badge.
            int idx = line.indexOf( "=>" );
            String prefix = esc( line.substring( 0, idx + 2 ) );
            String levelName = line.substring( idx + 2 ).trim();
            try {
                AccessLevel lvl = AccessLevel.valueOf( levelName );
                return "<strong>" + prefix + " " + levelSpan( lvl ) + "</strong>";
            }
            catch( IllegalArgumentException ignored ) {
                // A name that is not an enum constant, including an empty one, leaves the whole
                // line as bold escaped text.
                return "<strong>" + e + "</strong>";
            }
        }
        return e;
    }


    /**
     * The badge shows the constant name followed by its numeric level in parentheses; both colours
     * come from the level itself.
     */
    private static String levelSpan( AccessLevel level ) {
        String bg = level.getColor();
        String fg = level.getTextColor();
        return "<span style='background:" + bg + ";color:" + fg + ";padding:2px 10px;"
            + "border-radius:999px;font-weight:bold;white-space:nowrap'>"
            + esc( level.name() ) + " (" + level.getLevel() + ")</span>";
    }


    /**
     * Quotes are not replaced. Every call site here puts the result in element text, never inside
     * an attribute value.
     */
    private static String esc( String s ) {
        // "&" is replaced first, so the "&" of the inserted &lt; and &gt; is not escaped a second
        // time.
        return s.replace( "&", "&amp;" )
                .replace( "<", "&lt;" )
                .replace( ">", "&gt;" );
    }

}
