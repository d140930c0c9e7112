/*
 * Serves a browser UI for editing an Argus rule set held in memory and for running a test rig
 * against the saved rules. GET requests either stream a PNG or CSS resource from the classpath or
 * render a full HTML page, chosen by the section and tab query parameters. POST requests pass
 * through dispatch to one write action and always end in a redirect, which carries saved or error
 * flags into the next GET. Circle, scope and grant actions change the shared manager built in the
 * constructor, and only the save action exports it to the rules file. The test dashboard builds a
 * separate manager from the rules file on every visit, so it sees only what was last saved.
 */
package com.cyteto.argus.ui;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.ArgusManager;
import com.cyteto.argus.Circle;
import com.cyteto.argus.Grant;
import com.cyteto.argus.Scope;
import com.cyteto.argus.base.BaseArgusManager;
import com.cyteto.argus.base.BaseGrant;
import com.cyteto.argus.base.DeclarativeCircle;
import com.cyteto.argus.base.DeclarativeScope;
import com.cyteto.argus.io.ArgusIO;
import com.cyteto.argus.testrig.Assertion;
import com.cyteto.argus.testrig.AssertionResult;
import com.cyteto.argus.testrig.TestRig;
import com.cyteto.argus.testrig.TestRigContext;
import com.cyteto.argus.testrig.TestRigLoader;
import com.cyteto.argus.testrig.TestRigRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Single-servlet web application for managing Argus access rules and test rigs.
 *
 * <p>Circle, scope and grant edits change the in-memory rules; they are
 * written to the rules file only when saved.  Saving the test rig writes it
 * to disk directly.  Navigate with GET + {@code ?section=…}, mutate
 * with POST then redirect.
 *
 * <p>The index page ({@code ?section=home}) shows a splash screen with three
 * navigation buttons for the Access Rules, Sample Data, and Test Rules
 * sections.
 *
 * <p>Style is delegated to Bootstrap 5 (CDN) plus a single
 * {@code /css/argus-ui.css} stylesheet served from the classpath root.
 */
public class ArgusUiServlet extends HttpServlet {

   /**
    * Rules file: imported once in the constructor, overwritten by the save action, and imported
    * again into a fresh manager for every test run.
    */
   private final File argusFile;
   /**
    * Test rig file, read again on each Sample and Test render and overwritten by the test rig save
    * action; it need not exist.
    */
   private final File testRigFile;
   /**
    * The in-memory rule set that all circle, scope and grant actions edit and that every Access
    * Rules page shows; one instance lives as long as the servlet and is shared by all requests.
    */
   private final BaseArgusManager manager;


   /**
    * Stores both paths and builds an empty manager; the rules file is imported only when it
    * already exists, so a missing file gives an empty rule set instead of an error.
    */
   public ArgusUiServlet( File argusFile, File testRigFile ) throws IOException {
      this.argusFile = argusFile;
      this.testRigFile = testRigFile;
      this.manager = new BaseArgusManager() {};
      if ( argusFile.exists() ) {
         ArgusIO.importFrom( argusFile, manager );
      }
   }


   // ── GET ──────────────────────────────────────────────────────────────────

   @Override
   protected void doGet( HttpServletRequest req, HttpServletResponse resp )
         throws IOException {
      // A missing path info is treated as the root, so the prefix checks below always work on a
      // non-null string.
      String path = coalesce( req.getPathInfo(), "/" );
      // Only PNGs under /images/ and stylesheets under /css/ are served as static content; every
      // other path falls through to page rendering.
      if ( ( path.startsWith( "/images/" ) && path.endsWith( ".png" ) )
            || ( path.startsWith( "/css/" ) && path.endsWith( ".css" ) ) ) {
         // The leading slash in the path makes the lookup start at the classpath root; a resource
         // that isn't found answers 404 with no page.
         try ( InputStream is = getClass().getResourceAsStream( path ) ) {
            if ( is == null ) { resp.sendError( HttpServletResponse.SC_NOT_FOUND ); return; }
            resp.setContentType( path.endsWith( ".css" ) ? "text/css" : "image/png" );
            // Copies the resource in 4 KB chunks until read returns -1 at end of stream;
            // try-with-resources closes the stream afterwards, including after the 404 return.
            byte[] buf = new byte[ 4096 ]; int n;
            while ( (n = is.read( buf )) != -1 ) resp.getOutputStream().write( buf, 0, n );
         }
         return;
      }
      // Empty or absent parameters fall back to defaults, so a bare "/" or "?section=" shows the
      // home page and the rules section opens on the circles tab.
      String section  = coalesce( req.getParameter( "section" ), "home" );
      String tab      = coalesce( req.getParameter( "tab" ), "circles" );
      // saved and error arrive from the redirect that ends each POST; they only add a badge or an
      // alert to this render and change no state.
      String saved    = req.getParameter( "saved" );
      String error    = req.getParameter( "error" );
      resp.setContentType( "text/html; charset=UTF-8" );
      PrintWriter out = resp.getWriter();
      renderPage( out, section, tab, saved, error );
   }


   // ── POST ─────────────────────────────────────────────────────────────────

   @Override
   protected void doPost( HttpServletRequest req, HttpServletResponse resp )
         throws IOException {
      // Same null-to-root rule as doGet, so a POST to the servlet root reaches the default case of
      // dispatch.
      String pathInfo = req.getPathInfo();
      if ( pathInfo == null ) pathInfo = "/";
      try {
         // Each POST ends in a redirect, so reloading the resulting page repeats a harmless GET
         // and not the edit.
         resp.sendRedirect( dispatch( pathInfo, req ) );
      }
      catch ( Exception e ) {
         // Any failure from an action, such as an unknown scope, a bad level name or non-map YAML,
         // becomes a redirect to the home page with the message URL-encoded in error; a null
         // message is replaced so the alert is never blank.
         resp.sendRedirect( "/?error=" + urlEncode( coalesce( e.getMessage(), "Unknown error" ) ) );
      }
   }


   /**
    * Runs the action for the POST path and only then returns the redirect target, so an action
    * that throws never yields its normal target and the exception reaches doPost instead. Unknown
    * paths change nothing and go to the root.
    */
   private String dispatch( String path, HttpServletRequest req ) throws Exception {
      switch ( path ) {
         case "/circles/add":      addCircle( req );      return "/?section=rules&tab=circles";
         case "/circles/delete":   deleteCircle( req );   return "/?section=rules&tab=circles";
         case "/scopes/add":       addScope( req );       return "/?section=rules&tab=scopes";
         case "/scopes/delete":    deleteScope( req );    return "/?section=rules&tab=scopes";
         // Grants are edited inside scope cards, so both grant actions return to the scopes tab.
         case "/grants/add":       addGrant( req );       return "/?section=rules&tab=scopes";
         case "/grants/delete":    deleteGrant( req );    return "/?section=rules&tab=scopes";
         // Returns to whichever tab the navbar save form reported and adds saved=1 for the badge;
         // a missing tab means circles.
         case "/save":             save();                return "/?section=rules&tab=" + coalesce( req.getParameter( "tab" ), "circles" ) + "&saved=1";
         case "/testrig/save":     saveTestRig( req );    return "/?section=sample&saved=1";
         default:                  return "/";
      }
   }


   // ── Write actions ────────────────────────────────────────────────────────

   private void addCircle( HttpServletRequest req ) {
      // p trims each value and turns a missing field into an empty string, so none of these three
      // is ever null.
      String id = p( req, "id" );
      String description = p( req, "description" );
      String ruleYaml = p( req, "rule" );

      // SafeConstructor limits the YAML to plain maps, lists and scalars; if the rule is, say, a
      // bare list, the Map cast below throws ClassCastException, which surfaces as an error
      // redirect.
      Object parsed = new Yaml( new SafeConstructor( new LoaderOptions() ) ).load( ruleYaml );
      //noinspection unchecked
      DeclarativeCircle circle = new DeclarativeCircle( id, description, ArgusIO.parseExpr( (Map<String, Object>) parsed ) );
      // The circle is registered before its resolver is set; the resolver is a method reference to
      // the shared manager, so any lookup happens when it runs and can find circles added after
      // this one.
      manager.addCircle( circle );
      circle.setResolver( manager::getCircle );
   }

   private void deleteCircle( HttpServletRequest req ) {
      // Passes the trimmed id straight to the manager; what happens for an unknown id is up to
      // removeCircle.
      manager.removeCircle( p( req, "id" ) );
   }

   private void addScope( HttpServletRequest req ) {
      String id = p( req, "id" );
      String description = p( req, "description" );
      String ruleYaml = p( req, "rule" );

      // Same YAML handling as addCircle, but the map goes to parseScopeExpr and the resolver looks
      // up scopes instead of circles.
      Object parsed = new Yaml( new SafeConstructor( new LoaderOptions() ) ).load( ruleYaml );
      //noinspection unchecked
      DeclarativeScope scope = new DeclarativeScope( id, description, ArgusIO.parseScopeExpr( (Map<String, Object>) parsed ) );
      manager.addScope( scope );
      scope.setResolver( manager::getScope );
   }

   private void deleteScope( HttpServletRequest req ) {
      manager.removeScope( p( req, "id" ) );
   }

   private void addGrant( HttpServletRequest req ) {
      String scopeId  = p( req, "scopeId" );
      // Both the scope and the circle must already exist; an unknown id throws, and doPost shows
      // the message on the home page.
      Scope scope = manager.getScope( scopeId );
      if ( scope == null ) throw new IllegalArgumentException( "Unknown scope: " + scopeId );

      String circleId = p( req, "circle" );
      Circle circle = manager.getCircle( circleId );
      if ( circle == null ) throw new IllegalArgumentException( "Unknown circle: " + circleId );

      // AccessLevel.valueOf needs the exact constant name, which the level select in
      // renderScopeCard supplies; any other text, including an empty field, throws
      // IllegalArgumentException.
      BaseGrant grant = new BaseGrant(
         p( req, "id" ), p( req, "description" ),
         circle, AccessLevel.valueOf( p( req, "level" ) ) );
      // The grant goes into the list the scope returns from getGrants; like every rule edit it
      // stays in memory until save runs.
      scope.getGrants().add( grant );
   }

   private void deleteGrant( HttpServletRequest req ) {
      String scopeId = p( req, "scopeId" );
      Scope scope = manager.getScope( scopeId );
      if ( scope == null ) throw new IllegalArgumentException( "Unknown scope: " + scopeId );
      String grantId = p( req, "grantId" );
      // Removes every grant in this scope whose id equals the trimmed grantId; when nothing
      // matches, the list is left unchanged and no error is raised.
      scope.getGrants().removeIf( g -> g.getId().equals( grantId ) );
   }

   private void save() throws IOException {
      // The only place the in-memory rules reach disk; until it runs, edits are neither kept in
      // the file nor seen by test runs.
      ArgusIO.export( manager, argusFile );
   }

   private void saveTestRig( HttpServletRequest req ) throws IOException {
      String yaml = req.getParameter( "yaml" );
      // A missing field writes an empty file instead of failing.
      if ( yaml == null ) yaml = "";
      // Files.write with no open options creates the file or truncates it first, so the posted
      // text replaces the whole rig.
      Files.write( testRigFile.toPath(), yaml.getBytes( StandardCharsets.UTF_8 ) );
   }


   // ── HTML render ──────────────────────────────────────────────────────────

   private void renderPage( PrintWriter out, String section, String tab, String saved, String error ) {
      // Writes the whole document in order: head, navbar, an optional error alert, then the
      // section body inside one container, then the Bootstrap script.
      out.println( "<!DOCTYPE html>" );
      out.println( "<html lang='en'>" );
      head( out );
      out.println( "<body class='bg-light'>" );
      navbar( out, section, tab, saved );
      // The error text comes from the query string, so it is escaped with h before it is written
      // into the page.
      if ( error != null && !error.isEmpty() ) {
         out.println( "<div class='container-fluid mt-2'>" );
         out.println( "  <div class='alert alert-danger alert-dismissible mb-0'>" );
         out.println( "    <strong>Error:</strong> " + h( error ) );
         out.println( "    <button type='button' class='btn-close' data-bs-dismiss='alert'></button>" );
         out.println( "  </div>" );
         out.println( "</div>" );
      }
      out.println( "<div class='container-fluid mt-3'>" );
      // Unknown section names fall back to the home page, matching the default applied in doGet.
      switch ( section ) {
         case "rules": renderRules( out, tab ); break;
         case "sample":renderSample( out ); break;
         case "test":  renderTest( out ); break;
         default:      renderHome( out ); break;
      }
      out.println( "</div>" );
      out.println( "<script src='https://cdn.jsdelivr.net/npm/bootstrap@5.3.3/dist/js/bootstrap.bundle.min.js' crossorigin='anonymous'></script>" );
      out.println( "<script></script>" );
      out.println( "</body></html>" );
   }

   private void head( PrintWriter out ) {
      out.println( "<head>" );
      out.println( "  <meta charset='UTF-8'>" );
      out.println( "  <meta name='viewport' content='width=device-width, initial-scale=1'>" );
      // Both the title and the navbar show only the rules file name, escaped, not its full path.
      out.println( "  <title>Argus \u2013 " + h( argusFile.getName() ) + "</title>" );
      out.println( "  <link rel='stylesheet' href='https://cdn.jsdelivr.net/npm/bootstrap@5.3.3/dist/css/bootstrap.min.css' crossorigin='anonymous'>" );
      out.println( "  <link rel='stylesheet' href='https://cdn.jsdelivr.net/npm/bootstrap-icons@1.11.3/font/bootstrap-icons.min.css' crossorigin='anonymous'>" );
      out.println( "  <link rel='stylesheet' href='/css/argus-ui.css'>" );
      out.println( "</head>" );
   }

   /**
    * Marks the current section's link as active, shows the rules file name and, after a redirect
    * with saved=1, a success badge.
    */
   private void navbar( PrintWriter out, String section, String tab, String saved ) {
      out.println( "<nav class='navbar navbar-expand navbar-dark bg-dark sticky-top px-3'>" );
      out.println( "  <a class='navbar-brand d-flex align-items-center' href='/'><img src='images/argus-icon.png' height='28' class='me-2'>Argus</a>" );
      out.println( "  <div class='navbar-nav me-auto'>" );
      navLink( out, section, "rules",    "Access Rules" );
      navLink( out, section, "sample",   "Sample Data" );
      navLink( out, section, "test",     "Test Rules" );
      out.println( "  </div>" );
      out.println( "  <span class='text-white-50 small text-truncate me-3 argus-navbar-filename'>" + h( argusFile.getName() ) + "</span>" );
      if ( "1".equals( saved ) ) {
         out.println( "  <span class='badge bg-success me-3 fs-6'>\u2713 Saved</span>" );
      }
      // The save form appears only in the rules section and posts the current tab, so dispatch can
      // send the user back to the same tab.
      if ( "rules".equals( section ) ) {
         out.println( "  <form method='post' action='/save' class='d-flex'>" );
         out.println( "    <input type='hidden' name='tab' value='" + h( tab ) + "'>" );
         out.println( "    <button class='btn btn-success btn-sm'>Save Access Rules</button>" );
         out.println( "  </form>" );
      }
      out.println( "</nav>" );
   }

   private void navLink( PrintWriter out, String current, String name, String label ) {
      // Exactly the link whose name equals the current section becomes active; on the home page
      // none does.
      String cssClass = name.equals( current ) ? "nav-link active" : "nav-link";
      out.println( "    <a class='" + cssClass + "' href='/?section=" + name + "'>" + label + "</a>" );
   }


   // ── Home / splash ────────────────────────────────────────────────────────

   private void renderHome( PrintWriter out ) {
      // Two-column splash: the logo on one side, and on the other three links, each with a live
      // summary, followed by both file names.
      out.println( "<div class='row mt-5 align-items-center'>" );

      // Logo column
      out.println( "  <div class='col-md-5 text-center mb-4 mb-md-0'>" );
      out.println( "    <img src='/images/argus-logo.png' alt='Argus' class='img-fluid argus-home-logo'>" );
      out.println( "    <p class='text-muted argus-home-tagline'>Argus Document Policy Enforcement</p>" );
      out.println( "  </div>" );

      // Buttons column
      out.println( "  <div class='col-md-5 offset-md-1'>" );
      out.println( "    <div class='list-group'>" );
      // Counts come from the in-memory manager, so they include edits that are not yet saved.
      homeMenuItem( out, "/?section=rules",  "bi-shield-lock",   "primary",   "Access Rules",
                               manager.getAllScopes().size() + " scope(s) &middot; "
                               + manager.getAllCircles().size() + " circle(s)" );
      homeMenuItem( out, "/?section=sample", "bi-database",      "secondary", "Sample Data",
                               testRigFile.exists() ? h( testRigFile.getName() ) : "No test rig file found" );
      homeMenuItem( out, "/?section=test",   "bi-check2-circle", "success",   "Test Rules",
                               "Run assertions and verify your rules" );
      out.println( "    </div>" );
      out.println( "    <p class='text-muted mt-4 small'>"
                   + h( argusFile.getName() ) + " &middot; " + h( testRigFile.getName() ) + "</p>" );
      out.println( "  </div>" );

      out.println( "</div>" );
   }

   private void homeMenuItem( PrintWriter out, String href, String icon, String color,
                                                          String title, String subtitle ) {
      // Writes one list-group link; title and subtitle are written as given, so callers pass ready
      // HTML, which is why the rules summary can contain &middot; and the rig name is escaped at
      // the call.
      out.println( "      <a href='" + href + "'" +
                          " class='list-group-item list-group-item-action d-flex align-items-center py-3'>" );
      out.println( "        <i class='bi " + icon + " fs-3 me-3 text-" + color + "'></i>" );
      out.println( "        <div class='flex-grow-1'>" );
      out.println( "          <div class='fw-semibold'>" + title + "</div>" );
      out.println( "          <small class='text-muted'>" + subtitle + "</small>" );
      out.println( "        </div>" );
      out.println( "        <i class='bi bi-chevron-right text-muted'></i>" );
      out.println( "      </a>" );
   }


   // ── Access Rules ─────────────────────────────────────────────────────────

   private void renderRules( PrintWriter out, String tab ) {
      // Draws the two tabs with counts, then the body of the chosen tab; any tab value other than
      // scopes shows circles.
      out.println( "<ul class='nav nav-tabs'>" );
      rulesTab( out, tab, "circles", "Circles", manager.getAllCircles().size() );
      rulesTab( out, tab, "scopes",  "Scopes",  manager.getAllScopes().size() );
      out.println( "</ul>" );
      out.println( "<div class='bg-white border border-top-0 rounded-bottom p-4'>" );
      switch ( tab ) {
         case "scopes": renderScopes( out ); break;
         default:        renderCircles( out ); break;
      }
      out.println( "</div>" );
   }

   private void rulesTab( PrintWriter out, String current, String name, String label, int count ) {
      // Same active-link rule as navLink, applied to the tab name.
      String cssClass = name.equals( current ) ? "nav-link active" : "nav-link";
      out.println( "  <li class='nav-item'><a class='" + cssClass + "' href='/?section=rules&tab=" + name + "'>"
                   + label + " <span class='badge bg-secondary'>" + count + "</span></a></li>" );
   }


   // ── Sample Data ──────────────────────────────────────────────────────────

   private void renderSample( PrintWriter out ) {
      // Shows the full path of the rig file above an editor that holds its current text.
      out.println( "<h5>Test Rig <small class='text-muted fs-6'>" + h( testRigFile.getAbsolutePath() ) + "</small></h5>" );
      String content = "";
      if ( testRigFile.exists() ) {
         try {
            // Reads the whole file as UTF-8; if reading fails, content stays empty and only an
            // alert above the editor reports it.
            content = new String( Files.readAllBytes( testRigFile.toPath() ), StandardCharsets.UTF_8 );
         }
         catch ( IOException e ) {
            out.println( "<div class='alert alert-danger'>Cannot read file: " + h( e.getMessage() ) + "</div>" );
         }
      }
      else {
         out.println( "<div class='alert alert-info'>File does not exist yet. Save to create it.</div>" );
      }
      out.println( "<form method='post' action='/testrig/save'>" );
      // Escaping lets the browser restore the exact text inside the textarea, so posting the form
      // sends it back unchanged as the yaml field.
      out.println( "  <textarea name='yaml' class='form-control font-monospace mb-3' rows='30' spellcheck='false'>"
                   + h( content ) + "</textarea>" );
      out.println( "  <button class='btn btn-primary'>Save Test Rig</button>" );
      out.println( "  <a href='/?section=test' class='btn btn-outline-success ms-2'>Run Tests \u2192</a>" );
      out.println( "</form>" );
   }


   // ── Test Rules ───────────────────────────────────────────────────────────

   private void renderTest( PrintWriter out ) {
      out.println( "<h5>Assertion Dashboard</h5>" );
      // Each step below stops with an alert on failure, so the result table appears only when the
      // rig file exists, loads, has assertions and runs.
      if ( ! testRigFile.exists() ) {
         out.println( "<div class='alert alert-warning'>No test rig file found at <code>"
                      + h( testRigFile.getAbsolutePath() ) + "</code>. "
                      + "<a href='/?section=sample'>Create one in the Sample section.</a></div>" );
         return;
      }
      TestRig rig;
      // The rig is parsed again on every visit, so a saved rig edit shows up on the next refresh.
      try ( InputStream is = Files.newInputStream( testRigFile.toPath() ) ) {
         rig = TestRigLoader.load( is );
      }
      catch ( Exception e ) {
         out.println( "<div class='alert alert-danger'>Failed to parse test rig: " + h( e.getMessage() ) + "</div>" );
         return;
      }
      if ( rig.getAssertions().isEmpty() ) {
         out.println( "<div class='alert alert-info'>No assertions defined in the test rig. "
                      + "Add an <code>assertions:</code> section to <a href='/?section=sample'>"
                      + h( testRigFile.getName() ) + "</a>.</div>" );
         return;
      }
      TestRigContext ctx = new TestRigContext( rig );
      ArgusManager runMgr;
      try {
         // A fresh manager built from the rules file, not the shared one, so only saved rules are
         // tested; the rig's type matcher is set on it first, before the import.
         BaseArgusManager m = new BaseArgusManager() {};
         m.setTypeMatcher( ctx.getTypeMatcher() );
         ArgusIO.importFrom( argusFile, m );
         runMgr = m;
      }
      catch ( Exception e ) {
         out.println( "<div class='alert alert-danger'>Failed to build manager for test run: " + h( e.getMessage() ) + "</div>" );
         return;
      }
      // Scopes from the rig context are added to this run's manager only and never reach the
      // shared rule set.
      for ( Scope scope : ctx.getClassificationScopes() ) {
         runMgr.addScope( scope );
      }
      List<AssertionResult> results;
      try {
         results = TestRigRunner.run( rig, runMgr, ctx );
      }
      catch ( Exception e ) {
         out.println( "<div class='alert alert-danger'>Error running assertions: " + h( e.getMessage() ) + "</div>" );
         return;
      }
      // Counts passing results; for 3 of 5 passing the badge is warning and the text reads "2
      // assertion(s) failing", for 0 of 5 danger, for 5 of 5 success.
      long passed = results.stream().filter( AssertionResult::passed ).count();
      long total  = results.size();
      String badgeClass = passed == total ? "success" : ( passed == 0 ? "danger" : "warning text-dark" );
      // The alert itself has only two colours: success when every result passes, warning
      // otherwise.
      out.println( "<div class='alert alert-" + ( passed == total ? "success" : "warning" ) + " d-flex align-items-center mb-3'>" );
      out.println( "  <span class='badge bg-" + badgeClass + " fs-5 me-3'>" + passed + " / " + total + "</span>" );
      out.println( "  " + ( passed == total ? "All assertions pass." : (total - passed) + " assertion(s) failing." ) );
      out.println( "  <a href='/?section=test' class='btn btn-sm btn-outline-secondary ms-auto'>Refresh</a>" );
      out.println( "</div>" );

      out.println( "<table class='table table-sm table-hover align-middle'>" );
      out.println( "<thead class='table-dark'><tr>" );
      out.println( "  <th>Result</th><th>Label</th><th>Principal</th><th>Resource</th><th>Expected</th><th>Actual</th><th></th>" );
      out.println( "</tr></thead><tbody>" );
      for ( int i = 0; i < results.size(); i++ ) {
         AssertionResult r = results.get( i );
         Assertion a = r.getAssertion();
         String rowClass = r.passed() ? "table-success" : "table-danger";
         String icon     = r.passed() ? "\u2713" : "\u2717";
         String iconCls  = r.passed() ? "text-success" : "text-danger";
         // The row index gives each details row a distinct id, so each Show details button's
         // data-bs-target opens only its own row.
         String exId     = "ex-" + i;
         out.println( "<tr class='" + rowClass + "'>" );
         out.println( "  <td class='fw-bold " + iconCls + "'>" + icon + "</td>" );
         out.println( "  <td>" + h( a.getLabel() ) + "</td>" );
         out.println( "  <td><code>" + h( a.getPrincipalId() ) + "</code></td>" );
         out.println( "  <td><code>" + h( a.getResourceType() ) + ":" + h( a.getResourceId() ) + "</code></td>" );
         out.println( "  <td>" + levelBadge( a.getExpectedAccess() ) + "</td>" );
         out.println( "  <td>" + levelBadge( r.getActual() ) + "</td>" );
         out.println( "  <td class='text-end'>"
                      + "<button class='btn btn-outline-secondary btn-sm' data-bs-toggle='collapse' data-bs-target='#" + exId + "'>"
                      + "Show details\u2026</button></td>" );
         out.println( "</tr>" );
         out.println( "<tr class='collapse' id='" + exId + "'>" );
         out.println( "  <td colspan='7' class='p-0'>" );
         out.println( "    <div class='px-3 py-2 bg-light border-bottom font-monospace small'>" );
         // Indented lines below a top-level "[ ]" line are shown muted
         boolean nested = false;
         // nested is carried from line to line: it is reset at each top-level line and keeps its
         // value through the indented lines that follow.
         for ( String line : r.getExplanationLines() ) {
            // A line is top level when it is non-empty and starts with a non-space; empty lines
            // count as indented.
            boolean isTopLevel = !line.isEmpty() && line.charAt( 0 ) != ' ';
            if ( isTopLevel ) nested = line.startsWith( "[ ]" );
            String lineClass;
            // Example: after "[ ] grant g" every indented line, even "  [+] circle c", is muted; a
            // later "[+] grant h" clears nested and is coloured as a success.
            if ( nested && !isTopLevel ) {
               lineClass = "text-muted";
            } else {
               lineClass = explanationLineClass( line );
            }
            out.println( "      <div class='" + lineClass + "'>" + h( line ) + "</div>" );
         }
         out.println( "    </div>" );
         out.println( "  </td>" );
         out.println( "</tr>" );
      }
      out.println( "</tbody></table>" );
      out.println( "<p class='text-muted small'>Test rig: <code>" + h( testRigFile.getAbsolutePath() ) + "</code></p>" );
   }

   /**
    * Maps an explanation line's marker to CSS classes: [+] success, [!] bold danger, [ ] and (→)
    * muted, => bold.
    */
   private static String explanationLineClass( String line ) {
      // Leading whitespace is stripped first, so indented lines are classified by the same markers
      // as top-level ones.
      String trimmed = line.replaceAll( "^\\s+", "" );
      if ( trimmed.startsWith( "[+]" ) )   return "text-success";
      if ( trimmed.startsWith( "[!]" ) )   return "text-danger fw-bold";
      if ( trimmed.startsWith( "[ ]" )
            || trimmed.startsWith( "(\u2192)" ) ) return "text-muted";
      if ( trimmed.startsWith( "=>" ) )    return "fw-bold";
      // Lines with no known marker get an empty class and render plain.
      return "";
   }


   // ── Circles ──────────────────────────────────────────────────────────────

   private void renderCircles( PrintWriter out ) {
      // Lists circles with a delete button each, then a form whose rule field takes the YAML that
      // addCircle parses.
      List<Circle> circles = manager.getAllCircles();
      out.println( "<h5>Circles</h5>" );
      if ( circles.isEmpty() ) {
         out.println( "<p class='text-muted'>No circles defined.</p>" );
      }
      else {
         out.println( "<table class='table table-sm table-striped table-hover align-middle'>" );
         out.println( "<thead class='table-dark'><tr><th>ID</th><th>Description</th><th></th></tr></thead><tbody>" );
         for ( Circle c : circles ) {
            out.print( "<tr>" );
            out.print( "<td><code>" + h( c.getId() ) + "</code></td>" );
            out.print( "<td>" + h( c.getDescription() ) + "</td>" );
            // The confirm label names the circle by id; deleteBtn escapes it for both JavaScript
            // and HTML.
            out.println( "<td class='text-end'>"
                         + deleteBtn( "/circles/delete", "id", c.getId(), "circle '" + c.getId() + "'" )
                         + "</td></tr>" );
         }
         out.println( "</tbody></table>" );
      }
      out.println( "<hr><h6>Add Circle</h6>" );
      out.println( "<form method='post' action='/circles/add'>" );
      out.println( "  <div class='row g-2 mb-2'>" );
      out.println( "    <div class='col-md-3'><input name='id' class='form-control form-control-sm' placeholder='ID' required></div>" );
      out.println( "    <div class='col-md-9'><input name='description' class='form-control form-control-sm' placeholder='Description'></div>" );
      out.println( "  </div>" );
      out.println( "  <div class='mb-2'>" );
      out.println( "    <label class='form-label small text-muted'>Members (YAML)</label>" );
      out.println( "    <textarea name='rule' class='form-control form-control-sm font-monospace' rows='4'"
                   + " placeholder='oneOf:\n  - principalIn: managers\n  - navigate: parent' required></textarea>" );
      out.println( "  </div>" );
      out.println( "  <button class='btn btn-primary btn-sm'>Add Circle</button>" );
      out.println( "</form>" );
   }


   // ── Scopes ───────────────────────────────────────────────────────────────

   private void renderScopes( PrintWriter out ) {
      // Renders one card per scope, then a form whose YAML goes to parseScopeExpr via addScope.
      List<Scope>  scopes  = manager.getAllScopes();
      List<Circle> circles = manager.getAllCircles();
      out.println( "<h5>Scopes</h5>" );
      for ( Scope s : scopes ) {
         renderScopeCard( out, s, circles );
      }
      // Checked after the loop, which draws nothing when the list is empty.
      if ( scopes.isEmpty() ) {
         out.println( "<p class='text-muted'>No scopes defined.</p>" );
      }
      out.println( "<hr><h6>Add Scope</h6>" );
      out.println( "<form method='post' action='/scopes/add'>" );
      out.println( "  <div class='row g-2 mb-2'>" );
      out.println( "    <div class='col-md-3'><input name='id' class='form-control form-control-sm' placeholder='ID' required></div>" );
      out.println( "    <div class='col-md-9'><input name='description' class='form-control form-control-sm' placeholder='Description'></div>" );
      out.println( "  </div>" );
      out.println( "  <div class='mb-2'>" );
      out.println( "    <label class='form-label small text-muted'>Members (YAML)</label>" );
      out.println( "    <textarea name='rule' class='form-control form-control-sm font-monospace' rows='4'"
                   + " placeholder='oneOf:\n  - type: Project\n  - allOf:\n      - type: Job\n      - navigate: project' required></textarea>" );
      out.println( "  </div>" );
      out.println( "  <button class='btn btn-primary btn-sm'>Add Scope</button>" );
      out.println( "</form>" );
   }

   /**
    * Draws one scope as a card: the header with id, optional description and delete button, then
    * the grant table and a form for adding a grant.
    */
   private void renderScopeCard( PrintWriter out, Scope scope, List<Circle> allCircles ) {
      out.println( "<div class='card mb-3'>" );
      out.println( "  <div class='card-header d-flex justify-content-between align-items-start'>" );
      out.println( "    <div>" );
      out.println( "      <strong><code>" + h( scope.getId() ) + "</code></strong>" );
      String desc = scope.getDescription();
      if ( desc != null && !desc.isEmpty() ) {
         out.println( " \u2013 " + h( desc ) );
      }
      out.println( "    </div>" );
      out.println( "    " + deleteBtn( "/scopes/delete", "id", scope.getId(), "scope '" + scope.getId() + "'" ) );
      out.println( "  </div>" );
      out.println( "  <div class='card-body'>" );

      List<Grant> grants = scope.getGrants();
      if ( grants.isEmpty() ) {
         out.println( "    <p class='text-muted small mb-2'>No access grants on this scope.</p>" );
      }
      else {
         out.println( "    <table class='table table-sm mb-2'>" );
         out.println( "    <thead class='table-light'><tr>"
                      + "<th>Grant ID</th><th>Description</th><th>Circle</th><th>Level</th><th></th></tr></thead><tbody>" );
         for ( Grant g : grants ) {
            out.println( "    <tr>" );
            out.println( "      <td><code>" + h( g.getId() ) + "</code></td>" );
            out.println( "      <td>" + h( g.getDescription() ) + "</td>" );
            // The circle column shows the id of the circle each grant refers to.
            out.println( "      <td><code>" + h( g.getCircle().getId() ) + "</code></td>" );
            out.println( "      <td>" + levelBadge( g.getAccessLevel() ) + "</td>" );
            out.println( "      <td class='text-end'>" );
            out.println( "        <form method='post' action='/grants/delete' class='d-inline'>" );
            // Hidden fields carry both ids, because deleteGrant first looks up the scope and then
            // removes the grant by id within it.
            out.println( "          <input type='hidden' name='scopeId' value='" + h( scope.getId() ) + "'>" );
            out.println( "          <input type='hidden' name='grantId' value='" + h( g.getId() ) + "'>" );
            out.println( "          <button class='btn btn-outline-danger btn-sm'"
                         + " onclick=\"return confirm('Delete grant?')\">Delete</button>" );
            out.println( "        </form>" );
            out.println( "      </td>" );
            out.println( "    </tr>" );
         }
         out.println( "    </tbody></table>" );
      }

      // Without circles the grant form is left out, since its circle select would have no options
      // to offer.
      if ( allCircles.isEmpty() ) {
         out.println( "    <p class='text-muted small'>Create circles first to add grants.</p>" );
      }
      else {
         out.println( "    <form method='post' action='/grants/add' class='row g-1 align-items-center'>" );
         out.println( "      <input type='hidden' name='scopeId' value='" + h( scope.getId() ) + "'>" );
         out.println( "      <div class='col-md-2'>"
                      + "<input name='id' class='form-control form-control-sm' placeholder='Grant ID' required></div>" );
         out.println( "      <div class='col-md-3'>"
                      + "<input name='description' class='form-control form-control-sm' placeholder='Description'></div>" );
         out.println( "      <div class='col-md-3'><select name='circle' class='form-select form-select-sm' required>" );
         // Option values are circle ids, which addGrant looks up with getCircle.
         for ( Circle c : allCircles ) {
            out.println( "        <option value='" + h( c.getId() ) + "'>"
                         + h( c.getId() ) + " \u2013 " + h( c.getDescription() ) + "</option>" );
         }
         out.println( "      </select></div>" );
         out.println( "      <div class='col-md-2'><select name='level' class='form-select form-select-sm' required>" );
         // Option values are the AccessLevel constant names, exactly what AccessLevel.valueOf in
         // addGrant accepts.
         for ( AccessLevel lvl : AccessLevel.values() ) {
            out.println( "        <option value='" + lvl.name() + "'>" + lvl.name() + "</option>" );
         }
         out.println( "      </select></div>" );
         out.println( "      <div class='col-md-2'>"
                      + "<button class='btn btn-outline-primary btn-sm w-100'>+ Grant</button></div>" );
         out.println( "    </form>" );
      }
      out.println( "  </div>" );
      out.println( "</div>" );
   }


   // ── Helpers ──────────────────────────────────────────────────────────────

   private static String deleteBtn( String path, String idField, String idVal, String label ) {
      // The label sits inside a single-quoted JS string, so escape it for JS before HTML
      String jsLabel = label.replace( "\\", "\\\\" ).replace( "'", "\\'" );
      // Example: label circle 'a' becomes circle \'a\' for JavaScript, then circle \&#39;a\&#39;
      // for HTML; the browser decodes the attribute back to circle \'a\' before the script runs.
      // The id value itself needs only HTML escaping.
      return "<form method='post' action='" + path + "' class='d-inline'>"
             + "<input type='hidden' name='" + idField + "' value='" + h( idVal ) + "'>"
             + "<button class='btn btn-outline-danger btn-sm'"
             + " onclick=\"return confirm('Delete " + h( jsLabel ) + "?')\">Delete</button></form>";
   }

   /**
    * Builds a pill whose background and text colours come from the level, labelled with its name
    * and numeric level, for example NAME (2).
    */
   private static String levelBadge( AccessLevel level ) {
      return "<span style='background:" + level.getColor()
             + ";color:" + level.getTextColor()
             + ";padding:2px 10px;border-radius:999px;font-weight:bold;white-space:nowrap'>"
             + h( level.name() ) + " (" + level.getLevel() + ")"
             + "</span>";
   }

   /**
    * Escapes the five HTML-special characters so text can go into element content or single- or
    * double-quoted attributes; & is replaced first so the entities added later are not escaped
    * again. null gives an empty string.
    */
   private static String h( String s ) {
      if ( s == null ) return "";
      return s.replace( "&", "&amp;" ).replace( "<", "&lt;" )
              .replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" );
   }

   /**
    * Treats empty the same as null, so "?tab=" falls back to the default just like a missing
    * parameter.
    */
   private static String coalesce( String s, String def ) {
      return ( s != null && !s.isEmpty() ) ? s : def;
   }

   /**
    * Returns the trimmed parameter, or an empty string when it is absent, so action methods never
    * see null.
    */
   private static String p( HttpServletRequest req, String name ) {
      String v = req.getParameter( name );
      return v != null ? v.trim() : "";
   }

   /**
    * URLEncoder.encode with a charset name declares UnsupportedEncodingException, an IOException;
    * UTF-8 is always supported, so in practice the encoded form is returned.
    */
   private static String urlEncode( String s ) {
      try { return URLEncoder.encode( s, "UTF-8" ); }
      catch ( IOException e ) { return s; }
   }

}
