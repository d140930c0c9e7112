/*
 * Builds one HTML page that lists an ArgusManager's circles and scopes, with the stylesheet
 * inlined. The writer overload of render fetches both lists once, writes the head, two summary
 * tables, a rule, then one detail card per circle and per scope, and closes the page. Summary rows
 * and grant rows link to cards through the ids "circle-" or "scope-" plus the escaped id, which
 * the detail methods emit the same way. Model strings pass through h before output, and rule
 * expressions are exported by ArgusIO and dumped as block YAML by one shared Yaml instance.
 */
package com.cyteto.argus.ui;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.ArgusManager;
import com.cyteto.argus.Circle;
import com.cyteto.argus.Grant;
import com.cyteto.argus.Scope;
import com.cyteto.argus.base.DeclarativeCircle;
import com.cyteto.argus.base.DeclarativeScope;
import com.cyteto.argus.base.Expr;
import com.cyteto.argus.io.ArgusIO;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Generates a self-contained HTML page describing all circles and scopes of an
 * {@link ArgusManager}. No JavaScript, no external CSS, no external images.
 *
 * <pre>
 * String html = ArgusHtmlReport.render( manager, "My App." );
 * </pre>
 *
 */
public class ArgusHtmlReport {

    /**
     * Returns the whole page as a string. PrintWriter writes straight into the StringWriter, so
     * the text is complete without a flush.
     */
    public static String render( ArgusManager manager, String title ) {
        StringWriter sw = new StringWriter();
        render( manager, title, new PrintWriter( sw ) );
        return sw.toString();
    }

    /**
     * The caller owns out; this method neither flushes nor closes it. Circles and scopes are read
     * once, so the counts, the tables and the cards all describe the same lists.
     */
    public static void render( ArgusManager manager, String title, PrintWriter out ) {
        // One Yaml is built per call and passed to both detail sections.
        Yaml yaml = blockYaml();
        List<Circle> circles = manager.getAllCircles();
        List<Scope>  scopes  = manager.getAllScopes();

        head( out, title );
        out.println( "<div class='argus-report'>" );
        out.println( "<h1>" + h( title ) + "</h1>" );
        // With 3 circles and 2 scopes this prints "3 circle(s) · 2 scope(s)".
        out.println( "<p class='subtitle'>" + circles.size() + " circle(s) &middot; " +
                     scopes.size() + " scope(s)</p>" );

        // Summaries come before the rule and details after it, and each summary link targets an id
        // that a later detail card emits.
        circleSummary( out, circles );
        scopeSummary( out, scopes );
        out.println( "<hr>" );
        circleDetails( out, circles, yaml );
        scopeDetails( out, scopes, yaml );

        out.println( "</div>" );
        out.println( "</body></html>" );
    }

    // -------------------------------------------------------------------------
    // summary tables
    // -------------------------------------------------------------------------

    private static void circleSummary( PrintWriter out, List<Circle> circles ) {
        out.println( "<h2>Circles</h2>" );
        // An empty list gets a muted note and no table; circleDetails then writes nothing, so no
        // link is left without a card.
        if( circles.isEmpty() ) {
            out.println( "<p class='muted'>No circles defined.</p>" );
            return;
        }
        out.println( "<table>" );
        out.println( "<thead><tr><th>ID</th><th>Description</th></tr></thead><tbody>" );
        for( Circle c : circles ) {
            // The id is escaped in both the href and the visible text, so a quote in an id becomes
            // &#39; and cannot end the single-quoted attribute early.
            out.println( "<tr>" +
                "<td><a href='#circle-" + h( c.getId() ) + "'><code>" + h( c.getId() ) + "</code></a></td>" +
                "<td>" + h( c.getDescription() ) + "</td>" +
                "</tr>" );
        }
        out.println( "</tbody></table>" );
    }

    private static void scopeSummary( PrintWriter out, List<Scope> scopes ) {
        out.println( "<h2>Scopes</h2>" );
        if( scopes.isEmpty() ) {
            out.println( "<p class='muted'>No scopes defined.</p>" );
            return;
        }
        out.println( "<table>" );
        out.println( "<thead><tr><th>ID</th><th>Description</th><th>Classification</th></tr></thead><tbody>" );
        for( Scope s : scopes ) {
            // A null classification shows as a muted dash, built by classifBadge.
            out.println( "<tr>" +
                "<td><a href='#scope-" + h( s.getId() ) + "'><code>" + h( s.getId() ) + "</code></a></td>" +
                "<td>" + h( s.getDescription() ) + "</td>" +
                "<td>" + classifBadge( s.getClassification() ) + "</td>" +
                "</tr>" );
        }
        out.println( "</tbody></table>" );
    }

    // -------------------------------------------------------------------------
    // detail cards
    // -------------------------------------------------------------------------

    private static void circleDetails( PrintWriter out, List<Circle> circles, Yaml yaml ) {
        // Unlike the summary, an empty list here prints no heading at all.
        if( circles.isEmpty() ) return;
        out.println( "<h2>Circle Details</h2>" );
        for( Circle c : circles ) {
            out.println( "<div id='circle-" + h( c.getId() ) + "' class='detail-card'>" );
            // Circles pass a null classification, so their headers carry no badge.
            cardHeader( out, c.getId(), null );
            out.println( "  <div class='card-body'>" );
            descPara( out, c.getDescription() );
            // Circles that are not DeclarativeCircle show only the header and description.
            if( c instanceof DeclarativeCircle ) {
                DeclarativeCircle dc = (DeclarativeCircle) c;
                // A rule that is an Expr.Any gets no block; any other rule is exported by ArgusIO
                // and rendered as YAML.
                if( !( dc.getRule() instanceof Expr.Any ) ) {
                    ruleBlock( out, "When-Resource Rule",
                        yaml.dump( ArgusIO.exportExpr( dc.getRule() ) ) );
                }
                // The principal rule is optional and is exported with exportScopeExpr, not
                // exportExpr as the resource rule is.
                if( dc.getPrincipalRule() != null ) {
                    ruleBlock( out, "When-Principal Rule",
                        yaml.dump( ArgusIO.exportScopeExpr( dc.getPrincipalRule() ) ) );
                }
            }
            out.println( "  </div>" );
            out.println( "</div>" );
        }
    }

    private static void scopeDetails( PrintWriter out, List<Scope> scopes, Yaml yaml ) {
        if( scopes.isEmpty() ) return;
        out.println( "<h2>Scope Details</h2>" );
        for( Scope s : scopes ) {
            out.println( "<div id='scope-" + h( s.getId() ) + "' class='detail-card'>" );
            cardHeader( out, s.getId(), s.getClassification() );
            out.println( "  <div class='card-body'>" );
            descPara( out, s.getDescription() );
            if( s instanceof DeclarativeScope ) {
                DeclarativeScope ds = (DeclarativeScope) s;
                // A declarative scope's rule is always shown, with no Expr.Any check as circles
                // have.
                ruleBlock( out, "When-Resource Rule",
                    yaml.dump( ArgusIO.exportScopeExpr( ds.getRule() ) ) );
            }
            // The grants table appears only when there are grants. Each grant needs a non-null
            // circle and access level, since both are read without checks.
            List<Grant> grants = s.getGrants();
            if( !grants.isEmpty() ) {
                out.println( "    <p class='rule-label'>Grants</p>" );
                out.println( "    <table>" );
                out.println( "    <thead><tr><th>Grant ID</th><th>Description</th><th>Circle</th><th>Level</th></tr></thead><tbody>" );
                for( Grant g : grants ) {
                    out.println( "    <tr>" +
                        "<td><code>" + h( g.getId() ) + "</code></td>" +
                        "<td>" + h( g.getDescription() ) + "</td>" +
                        "<td><a href='#circle-" + h( g.getCircle().getId() ) + "'><code>" + h( g.getCircle().getId() ) + "</code></a></td>" +
                        "<td>" + levelBadge( g.getAccessLevel() ) + "</td>" +
                        "</tr>" );
                }
                out.println( "    </tbody></table>" );
            }
            out.println( "  </div>" );
            out.println( "</div>" );
        }
    }

    // -------------------------------------------------------------------------
    // HTML fragment helpers
    // -------------------------------------------------------------------------

    private static void cardHeader( PrintWriter out, String id, String classification ) {
        // Both circle and scope cards build their headers here.
        out.println( "  <div class='card-header'>" );
        out.println( "    <div>" );
        out.println( "      <strong><code>" + h( id ) + "</code></strong>" );
        if( classification != null ) {
            out.println( "      " + classifBadge( classification ) );
        }
        out.println( "    </div>" );
        // Jumps back to the body, which head gives the id top.
        out.println( "    <a href='#top' class='top-link'>&uarr; top</a>" );
        out.println( "  </div>" );
    }

    private static void descPara( PrintWriter out, String description ) {
        // A null or empty description writes no paragraph.
        if( description != null && !description.isEmpty() ) {
            out.println( "    <p class='desc'>" + h( description ) + "</p>" );
        }
    }

    private static void ruleBlock( PrintWriter out, String label, String yamlText ) {
        // The label is written unescaped, so callers must pass fixed text only; both current
        // callers pass string literals.
        out.println( "    <p class='rule-label'>" + label + "</p>" );
        // trim drops the trailing newline that a YAML dump ends with, so the pre block has no
        // blank last line; the YAML itself is escaped.
        out.println( "    <pre class='rule-block'>" + h( yamlText.trim() ) + "</pre>" );
    }

    /**
     * Returns a fragment for inline use in table cells and card headers.
     */
    private static String classifBadge( String classification ) {
        return classification != null
            ? "<span class='badge-classif'>" + h( classification ) + "</span>"
            : "<span class='muted'>—</span>";
    }

    private static String levelBadge( AccessLevel level ) {
        // The colours from AccessLevel go into the style attribute unescaped, while the name is
        // escaped; a level named X with getLevel() 2 shows as "X (2)".
        return "<span style='background:" + level.getColor() + ";color:" + level.getTextColor() +
               ";padding:2px 8px;border-radius:999px;font-weight:600;font-size:.85em;white-space:nowrap'>" +
               h( level.name() ) + " (" + level.getLevel() + ")</span>";
    }

    // -------------------------------------------------------------------------
    // HTML scaffold
    // -------------------------------------------------------------------------

    private static void head( PrintWriter out, String title ) {
        // Opens the page up to the body tag; render writes the matching closing tags.
        out.println( "<!DOCTYPE html>" );
        out.println( "<html lang='en'>" );
        out.println( "<head>" );
        out.println( "  <meta charset='UTF-8'>" );
        out.println( "  <meta name='viewport' content='width=device-width, initial-scale=1'>" );
        out.println( "  <title>" + h( title ) + "</title>" );
        out.println( "  <style>" );
        // The stylesheet is inlined so the page needs no external files.
        out.println( CSS );
        out.println( "  </style>" );
        out.println( "</head>" );
        out.println( "<body id='top'>" );
    }

    /**
     * .rule-block uses white-space:pre to keep YAML indentation, and scroll-margin-top keeps a
     * card's header in view after an anchor jump.
     */
    private static final String CSS =
        "body{font-family:system-ui,-apple-system,sans-serif;font-size:14px;color:#333;background:#f5f5f5;margin:0;padding:0}\n" +
        ".argus-report{max-width:960px;margin:2rem auto;padding:0 1.5rem}\n" +
        "h1{margin:0 0 .25rem}\n" +
        "h2{margin:2rem 0 .75rem;border-bottom:2px solid #ddd;padding-bottom:.3rem}\n" +
        "hr{border:none;border-top:2px solid #ddd;margin:2.5rem 0}\n" +
        "p.subtitle{color:#888;font-size:.9em;margin:0 0 2rem}\n" +
        "p.desc{color:#666;margin:.25rem 0 .75rem}\n" +
        "p.rule-label{font-size:.8em;font-weight:600;color:#666;text-transform:uppercase;letter-spacing:.05em;margin:.75rem 0 .2rem}\n" +
        "p.muted{color:#999}\n" +
        "a{color:#1a56a0;text-decoration:none}\n" +
        "a:hover{text-decoration:underline}\n" +
        "code{font-family:monospace;font-size:.9em;background:#efefef;padding:1px 4px;border-radius:3px}\n" +
        "table{border-collapse:collapse;width:100%;margin-bottom:2rem}\n" +
        "th{background:#444;color:#fff;text-align:left;padding:.4rem .7rem;font-weight:600;font-size:.85em}\n" +
        "td{padding:.35rem .7rem;border-bottom:1px solid #e4e4e4;vertical-align:top}\n" +
        "tbody tr:hover td{background:#fafafa}\n" +
        ".detail-card{background:#fff;border:1px solid #ddd;border-radius:4px;margin-bottom:1.5rem;scroll-margin-top:1.5rem}\n" +
        ".card-header{background:#f0f0f0;border-bottom:1px solid #ddd;padding:.5rem 1rem;display:flex;justify-content:space-between;align-items:center}\n" +
        ".card-header strong code{font-size:1rem;background:none;padding:0}\n" +
        ".card-body{padding:.75rem 1rem}\n" +
        ".card-body table{margin-bottom:.5rem}\n" +
        ".top-link{font-size:.8em;color:#aaa}\n" +
        ".top-link:hover{color:#333;text-decoration:none}\n" +
        ".rule-block{background:#f8f8f8;border-left:3px solid #bbb;font-family:monospace;font-size:.85em;padding:.6rem 1rem;margin:.25rem 0 1rem;white-space:pre;overflow-x:auto}\n" +
        ".badge-classif{background:#f0a500;color:#333;font-size:.75em;padding:2px 8px;border-radius:999px;font-weight:600;margin-left:.4rem}\n" +
        ".muted{color:#aaa}\n";

    // -------------------------------------------------------------------------
    // YAML formatter — block style, no YAML document header
    // -------------------------------------------------------------------------

    private static Yaml blockYaml() {
        // Block style puts each nested map or list entry on its own line, indented by two spaces,
        // rather than inline braces; setPrettyFlow only affects collections that are still dumped
        // in flow style.
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle( DumperOptions.FlowStyle.BLOCK );
        opts.setIndent( 2 );
        opts.setPrettyFlow( true );
        return new Yaml( opts );
    }

    // -------------------------------------------------------------------------
    // utilities
    // -------------------------------------------------------------------------

    private static String h( String s ) {
        // A null input gives an empty string, so missing fields yield empty cells rather than
        // "null".
        if( s == null ) return "";
        // The ampersand must be replaced first: "a<b" becomes "a&lt;b", whereas replacing it last
        // would turn that into "a&amp;lt;b". Quotes are escaped because values also go into
        // single-quoted attributes.
        return s.replace( "&", "&amp;" )
                .replace( "<", "&lt;" )
                .replace( ">", "&gt;" )
                .replace( "\"", "&quot;" )
                .replace( "'", "&#39;" );
    }

}
