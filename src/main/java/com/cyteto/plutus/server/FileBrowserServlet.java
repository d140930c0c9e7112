/*
 * Serves a single-page file browser and a JSON API over a fixed set of configured directory trees
 * called vaults, plus vector search, background embedding, document preview and per-session chat
 * through each vault's VaultHelios and VaultChat. Every request is routed by the URI part after
 * the context path; login stores a principal string in the HTTP session, and most handlers read it
 * back and ask the vault's VaultAccess whether the principal may read, write or delete the target.
 * User-supplied paths go through sanitize, are resolved against the vault base and normalized, and
 * must still lie under that base before any file is touched. Responses are hand-built JSON strings
 * escaped by js, and the page itself is the embedded HTML constant whose script calls these
 * endpoints.
 */
package com.cyteto.plutus.server;

import com.cyteto.argus.AccessLevel;
import com.cyteto.helios.api.Answer;
import com.cyteto.helios.api.ContextFilter;
import com.cyteto.helios.api.IngestionStatus;
import com.cyteto.helios.api.SearchResult;
import com.cyteto.helios.config.HeliosDeveloperConfig;
import com.cyteto.helios.extractor.DocxExtractor;
import com.cyteto.helios.extractor.ExcelExtractor;
import com.cyteto.helios.extractor.ExtractedDocument;
import com.cyteto.helios.extractor.PdfExtractor;
import com.cyteto.helios.extractor.TextExtractor;
import com.cyteto.helios.extractor.TextFileExtractor;
import com.cyteto.helios.llmclient.LlmClientConfig;
import com.cyteto.plutus.config.VaultConfig;
import com.cyteto.plutus.helios.HeliosConfigLoader;
import com.cyteto.plutus.helios.VaultChat;
import com.cyteto.plutus.helios.VaultHelios;
import com.cyteto.plutus.vault.VaultAccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.commons.text.StringEscapeUtils;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Single-servlet file browser and Helios vector-search UI.
 *
 * <h3>Endpoints</h3>
 * <pre>
 * GET  /                       → HTML frontend
 * GET  /static/**              → bundled static resources
 * GET  /api/vaults             → [{name, description}]
 * GET  /api/browse?vault=N&path=     → [{name,type,path,size,browsable,downloadable,deletable,access,accessBg,accessFg}]
 * GET  /api/download?vault=N&path=   → file stream
 * POST /api/upload?vault=N&path=     → multipart/form-data (files written into vault dir)
 * DELETE /api/delete?vault=N&path=   → delete file or directory
 * GET  /api/search?vault=N&q=        → [{score,document,source,text}]
 * GET  /api/embed?vault=N            → embed all docs, returns {started:true}
 * GET  /api/preview?vault=N&path=   → {type:"text"|"html"|"iframe", content:"…"}
 * </pre>
 */
public class FileBrowserServlet extends HttpServlet {

    /**
     * Configured vaults in their given order; that order sets the list returned by /api/vaults,
     * and vault() returns the first entry whose name matches. List.copyOf gives an unmodifiable
     * copy, so later changes to the caller's list have no effect here.
     */
    private final List<VaultConfig> vaults;
    /**
     * Search engine per vault name; a vault with no entry answers search and embed with 400 and
     * never gets a chat session object.
     */
    private final Map<String, VaultHelios> heliosMap;
    /**
     * Access rules per vault name; the same immutable-copy rule applies, and a vault absent here
     * is hidden from the vault list and refused with 403 by vault().
     */
    private final Map<String, VaultAccess> accessMap;
    /**
     * Passed unchanged to every VaultChat this servlet creates; the servlet itself never reads or
     * writes under it.
     */
    private final Path workDir;

    /**
     * Maximum number of chars a text preview keeps before truncate cuts it and appends a marker.
     */
    private static final int PREVIEW_LIMIT = 20_000;

    /**
     * Shared Markdown parser with the table extension, so pipe tables in .md files become HTML
     * tables; built once and reused by every preview request.
     */
    private static final Parser MD_PARSER = Parser.builder()
        .extensions(List.of(TablesExtension.create()))
        .build();
    /**
     * Escapes raw HTML found in the Markdown source instead of passing it through, and sanitizes
     * link and image URLs; the rendered output is later placed into the page with innerHTML by the
     * preview script.
     */
    private static final HtmlRenderer MD_RENDERER = HtmlRenderer.builder()
        .extensions(List.of(TablesExtension.create()))
        .escapeHtml(true)
        .sanitizeUrls(true)
        .build();

    /**
     * All four collaborators are fixed at construction; the maps must be keyed by the same names
     * that VaultConfig.getName returns, because every lookup goes through that name.
     */
    public FileBrowserServlet(List<VaultConfig> vaults,
                              Map<String, VaultHelios> heliosMap,
                              Map<String, VaultAccess> accessMap,
                              Path workDir) {
        // Map.copyOf and List.copyOf reject null elements, keys and values, so a null entry in any
        // argument fails here with an exception.
        this.vaults = List.copyOf(vaults);
        this.heliosMap = Map.copyOf(heliosMap);
        this.accessMap = Map.copyOf(accessMap);
        this.workDir = workDir;
    }

    /**
     * Static resources and the login page are answered before the session check so that a browser
     * without a session can still load the login form and its logo image.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Path used for routing, e.g. "/api/browse" for a request to
        // "<context>/api/browse?vault=x"; the query string is not part of it.
        String apiPath = apiPath(request);
        // Any path under /static/ is looked up on the classpath, with or without a session.
        if (apiPath.startsWith("/static/")) { serveStatic(apiPath, response); return; }
        if ("/login".equals(apiPath)) { serveLogin(response); return; }

        // All other GETs require a session
        if (sessionPrincipal(request) == null) {
            response.sendRedirect(request.getContextPath() + "/login");
            return;
        }

        // Exact string match only, so "/api/browse/" or any other variant falls through to 404.
        switch (apiPath) {
            // "" occurs when the request URI equals the context path with no trailing slash.
            case "/", ""      -> serveHtml(request, response);
            case "/api/vaults" -> apiVaults(request, response);
            case "/api/browse" -> apiBrowse(request, response);
            case "/api/download" -> apiDownload(request, response);
            case "/api/search" -> apiSearch(request, response);
            case "/api/embed" -> apiEmbed(request, response);
            case "/api/preview" -> apiPreview(request, response);
            // The same /api/chat path is split by method: GET reports whether chat is available,
            // POST sends a message and DELETE clears history.
            case "/api/chat" -> apiChatEnabled(request, response);
            default            -> response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Login and logout must be reachable without a session; every other POST without one gets 401
     * instead of a redirect, since these calls come from script fetches, not page loads.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String apiPath = apiPath(request);
        if ("/api/login".equals(apiPath))  { apiLogin(request, response); return; }
        if ("/api/logout".equals(apiPath)) { apiLogout(request, response); return; }

        if (sessionPrincipal(request) == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // Unknown POST paths from a logged-in session answer 404.
        if ("/api/upload".equals(apiPath)) apiUpload(request, response);
        else if ("/api/chat".equals(apiPath)) apiChat(request, response);
        else response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * The session check comes first here, so an unknown DELETE path without a session yields 401
     * rather than 404.
     */
    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        if (sessionPrincipal(request) == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String apiPath = apiPath(request);
        if ("/api/delete".equals(apiPath)) apiDelete(request, response);
        else if ("/api/chat".equals(apiPath)) apiChatClear(request, response);
        else response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    // ── Login ─────────────────────────────────────────────────────────────────

    private void serveLogin(HttpServletResponse response) throws IOException {
        // The login page is a fixed string with no per-request data.
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(LOGIN_HTML);
    }

    /**
     * Accepts any non-blank principal parameter, trimmed, as the session identity; a missing or
     * blank value sends the browser back to the login form.
     */
    private void apiLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String p = request.getParameter("principal");
        if (p != null && !p.isBlank()) {
            String principal = p.trim();
            // getSession(true) creates the session if needed; the "principal" attribute set here
            // is what sessionPrincipal reads for every later authorization check.
            request.getSession(true).setAttribute("principal", principal);
            // A JVM-wide system property, shared by all threads and sessions, so it holds
            // whichever principal logged in most recently.
            System.setProperty("argus.principal", principal);
            // Redirect after the form POST so a browser reload does not resubmit the login.
            response.sendRedirect(request.getContextPath() + "/");
        } else {
            response.sendRedirect(request.getContextPath() + "/login");
        }
    }

    private void apiLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getSession(false) avoids creating a new session just to invalidate it.
        HttpSession session = request.getSession(false);
        if (session != null) session.invalidate();
        // Clears the process-wide property regardless of which session logs out.
        System.clearProperty("argus.principal");
        response.sendRedirect(request.getContextPath() + "/login");
    }

    // ── HTML ──────────────────────────────────────────────────────────────────

    private void serveHtml(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The principal is HTML-escaped before it replaces the placeholder in the page; with no
        // principal the placeholder becomes empty.
        String principal = sessionPrincipal(request);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(HTML.replace("%%PRINCIPAL%%", principal != null ? StringEscapeUtils.escapeHtml4(principal) : ""));
    }

    /**
     * resourcePath keeps its leading "/", so getResourceAsStream treats it as an absolute
     * classpath path, e.g. "/static/images/x.png" is read from the root of the classpath rather
     * than relative to this class's package.
     */
    private void serveStatic(String resourcePath, HttpServletResponse response) throws IOException {
        try (InputStream in = getClass().getResourceAsStream(resourcePath)) {
            // A missing resource gives 404 before any header is set.
            if (in == null) { response.sendError(HttpServletResponse.SC_NOT_FOUND); return; }
            // Content type comes only from the file extension; unknown extensions are sent as
            // application/octet-stream.
            response.setContentType(mime(resourcePath));
            in.transferTo(response.getOutputStream());
        }
    }

    // ── Vaults ────────────────────────────────────────────────────────────────

    private void apiVaults(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Lists only vaults the current principal can reach, as a JSON array of name and
        // description objects.
        String principal = sessionPrincipal(request);
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (VaultConfig vc : vaults) {
            VaultAccess vAccess = accessMap.get(vc.getName());
            // A vault without an access object is one whose rules could not be read: it is hidden
            if (vAccess == null) continue;
            Path baseDir = VaultAccess.resolveBase(vc.getBaseDir());
            // isAccessible decides visibility on the resolved base directory for this principal;
            // vaults failing it are skipped entirely rather than listed as disabled.
            if (!vAccess.isAccessible(baseDir, principal)) continue;
            // The comma is written only once an entry is known to be included, so skipped vaults
            // never leave an empty slot or trailing comma.
            if (!first) sb.append(",");
            first = false;
            sb.append("{\"name\":").append(js(vc.getName()))
              .append(",\"description\":").append(js(vc.getDescription()))
              .append("}");
        }
        sb.append("]");
        // With no visible vault the body is "[]", which the page script treats as nothing to open.
        json(response, sb.toString());
    }

    // ── Browse ────────────────────────────────────────────────────────────────

    private void apiBrowse(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // vault() has already sent the error response when it returns null, so each handler just
        // returns.
        VaultConfig vc = vault(request, response); if (vc == null) return;
        String principal = sessionPrincipal(request);

        // Client-supplied folder relative to the vault root; absent or blank means the root
        // itself.
        String relPath = sanitize(request.getParameter("path"));
        Path base = base(vc);
        // Containment is checked after normalizing; e.g. path "../other" stays "../other" after
        // sanitize, resolves to a sibling of the base, fails startsWith and gets 404.
        // Path.startsWith compares whole name elements, so "/data/vault2" is not treated as inside
        // "/data/vault".
        Path dir  = base.resolve(relPath).normalize();
        if (!dir.startsWith(base) || !Files.isDirectory(dir)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND); return;
        }

        VaultAccess vaultAccess = accessMap.get(vc.getName());
        // The folder itself needs READ before any of its entries are listed.
        if (vaultAccess != null && !vaultAccess.canRead(dir.toFile(), principal)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "READ access required");
            return;
        }

        StringBuilder sb = new StringBuilder("[");
        try (Stream<Path> entries = Files.list(dir)) {
            // Directories first, since comparing on !isDirectory puts false before true, then
            // case-insensitive by name; e.g. "b", "A.txt", "docs" become "docs", "A.txt", "b".
            List<Path> sorted = entries
                .sorted(Comparator.<Path, Boolean>comparing(p -> !Files.isDirectory(p))
                                  .thenComparing(p -> p.getFileName().toString().toLowerCase()))
                .toList();

            boolean first = true;
            for (Path entry : sorted) {
                // Per-entry level decides visibility and the badge; without an access object every
                // entry is shown at CHANGE_RIGHTS.
                AccessLevel level = vaultAccess != null
                    ? vaultAccess.getAccessLevel(entry.toFile(), principal)
                    : AccessLevel.CHANGE_RIGHTS;
                // Entries the principal may not access at all are omitted from the listing, not
                // just greyed out.
                if (level == AccessLevel.NO_ACCESS) continue;

                if (!first) sb.append(",");
                first = false;

                String name      = entry.getFileName().toString();
                // Path returned to the client for later browse, download, preview or delete calls;
                // it is relative to the vault root and joined with "/".
                String entryPath = relPath.isEmpty() ? name : relPath + "/" + name;
                boolean isDir    = Files.isDirectory(entry);

                // Files are always marked browsable; a directory needs READ on itself to be opened
                // from the list.
                boolean isBrowsable = !isDir || vaultAccess == null
                        || vaultAccess.canRead(entry.toFile(), principal);
                // Each flag here is computed on the server so the page only renders what it
                // receives; the same checks are repeated when the corresponding action request
                // arrives.
                sb.append("{")
                  .append("\"name\":").append(js(name))
                  .append(",\"type\":\"").append(isDir ? "dir" : "file").append("\"")
                  .append(",\"path\":").append(js(entryPath))
                  .append(",\"size\":").append(isDir ? 0 : Files.size(entry))
                  .append(",\"browsable\":").append(isBrowsable)
                  .append(",\"downloadable\":").append(!isDir && (vaultAccess == null || vaultAccess.canRead(entry.toFile(), principal)))
                  .append(",\"deletable\":").append(vaultAccess == null || vaultAccess.canDelete(entry.toFile(), principal))
                  .append(",\"access\":").append(js(level.name()))
                  .append(",\"accessBg\":").append(js(level.getColor()))
                  .append(",\"accessFg\":").append(js(level.getTextColor()))
                  .append("}");
            }
        }
        sb.append("]");
        json(response, sb.toString());
    }

    // ── Download ──────────────────────────────────────────────────────────────

    private void apiDownload(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Download repeats the path and READ checks independently of what the browse listing said.
        VaultConfig vc = vault(request, response); if (vc == null) return;
        String principal = sessionPrincipal(request);

        Path base = base(vc);
        Path file = base.resolve(sanitize(request.getParameter("path"))).normalize();
        // Only regular files can be downloaded; a directory or missing path gives 404, the same as
        // a path outside the vault.
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND); return;
        }

        VaultAccess vaultAccess = accessMap.get(vc.getName());
        if (vaultAccess != null && !vaultAccess.canRead(file.toFile(), principal)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "READ access required");
            return;
        }

        // Headers must be set before the body is streamed; Content-Length comes from the file size
        // read just before copying.
        response.setContentType(mime(file.getFileName().toString()));
        response.setContentLengthLong(Files.size(file));
        // Content-Disposition uses the file's own name and "attachment", so browsers save the file
        // rather than display it.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        Files.copy(file, response.getOutputStream());
    }

    // ── Upload ────────────────────────────────────────────────────────────────

    private void apiUpload(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Uploads go into the folder named by the path parameter, which is created if missing.
        VaultConfig vc = vault(request, response); if (vc == null) return;
        String principal = sessionPrincipal(request);

        Path base = base(vc);
        Path dir  = base.resolve(sanitize(request.getParameter("path"))).normalize();
        // A target folder outside the vault is a bad request here rather than 404, since the
        // folder need not exist yet.
        if (!dir.startsWith(base)) { response.sendError(HttpServletResponse.SC_BAD_REQUEST); return; }

        VaultAccess vaultAccess = accessMap.get(vc.getName());
        // WRITE is checked on the target folder before anything is created, so a refused request
        // leaves the file system unchanged.
        if (vaultAccess != null && !vaultAccess.canWrite(dir.toFile(), principal)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "WRITE access required");
            return;
        }
        // Creates the folder and any missing parents; a no-op when it already exists.
        Files.createDirectories(dir);

        // Every multipart part is examined; parts without a submitted file name, such as plain
        // form fields, are skipped.
        for (Part part : request.getParts()) {
            String filename = part.getSubmittedFileName();
            if (filename == null || filename.isBlank()) continue;
            // The submitted name is resolved under the target folder and normalized; a name such
            // as "../x.txt" lands outside it and that part is silently skipped while the other
            // parts are still written.
            Path target = dir.resolve(filename).normalize();
            if (!target.startsWith(dir)) continue;
            try (InputStream in = part.getInputStream()) {
                // REPLACE_EXISTING means an upload with an existing name overwrites that file
                // without any further check.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Log line for each written file, showing the vault and the path relative to its root.
            System.out.println("[embed] + " + vc.getName() + ": " + base.relativize(target));
        }
        // Success is a bare 200 with an empty body; the page reloads the folder listing
        // afterwards.
        response.setStatus(HttpServletResponse.SC_OK);
    }

    // ── Delete ────────────────────────────────────────────────────────────────

    private void apiDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
        VaultConfig vc = vault(request, response); if (vc == null) return;
        String principal = sessionPrincipal(request);

        Path base = base(vc);
        // An empty or blank path resolves to the base itself, which the next check rejects.
        Path target = base.resolve(sanitize(request.getParameter("path"))).normalize();
        // Deleting the vault root is refused, as is any path that normalizes outside it.
        if (!target.startsWith(base) || target.equals(base)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST); return;
        }
        if (!Files.exists(target)) { response.sendError(HttpServletResponse.SC_NOT_FOUND); return; }

        VaultAccess vaultAccess = accessMap.get(vc.getName());
        // DELETE on the named target is checked first; for a directory each contained path is
        // checked again below.
        if (vaultAccess != null && !vaultAccess.canDelete(target.toFile(), principal)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "DELETE access required");
            return;
        }
        if (Files.isDirectory(target)) {
            try (Stream<Path> s = Files.walk(target)) {
                // Reverse order puts every path after its children, e.g. "d/a/f", "d/a", "d", so
                // Files.delete always meets an already emptied directory.
                List<Path> paths = s.sorted(Comparator.reverseOrder()).toList();
                // All-or-nothing check: if any single file or folder in the tree is not deletable,
                // nothing is deleted and 403 is returned.
                if (vaultAccess != null && !paths.stream().allMatch(p -> vaultAccess.canDelete(p.toFile(), principal))) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "DELETE access required");
                    return;
                }
                // An IOException partway through stops the loop, leaving the entries already
                // deleted gone and the rest in place.
                for (Path p : paths) Files.delete(p);
            }
        } else {
            Files.delete(target);
        }
        // Logged once per request for the target path, not for each deleted child.
        System.out.println("[embed] - " + vc.getName() + ": " + base.relativize(target));
        response.setStatus(HttpServletResponse.SC_OK);
    }

    // ── Search ────────────────────────────────────────────────────────────────

    private void apiSearch(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Returns at most ten results as JSON objects with score, document, source and text.
        VaultConfig vc = vault(request, response); if (vc == null) return;
        String principal = sessionPrincipal(request);
        String q = request.getParameter("q");

        // An empty query answers an empty array rather than an error, so the page can show "No
        // results".
        if (q == null || q.isBlank()) { json(response, "[]"); return; }

        VaultHelios vh = heliosMap.get(vc.getName());
        // Vaults without a search engine answer 400 with a JSON error, which the page shows in the
        // result area.
        if (vh == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            json(response, "{\"error\":\"Search not configured for this vault\"}");
            return;
        }

        VaultAccess vaultAccess = accessMap.get(vc.getName());
        Path base = base(vc);

        // A per-result filter is passed only when the vault's access rules are active for this
        // principal; otherwise null is passed and every result from the engine is returned.
        ContextFilter filter = (vaultAccess != null && vaultAccess.isActive(principal))
            ? source -> {
                try {
                    File f = source.startsWith("file://")
                        ? new File(new URI(source))
                        : new File(source);
                    if (!f.isAbsolute()) f = base.resolve(sanitize(source)).normalize().toFile();
                    return f.exists() && vaultAccess.canRead(f, principal);
                } catch (Exception e) { return false; }
            }
            : null;

        try {
            // The query is trimmed and the result count fixed at 10; filtering happens inside the
            // engine call through the supplied filter.
            List<SearchResult> results = vh.search(q.trim(), 10, filter);
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < results.size(); i++) {
                SearchResult r = results.get(i);
                if (i > 0) sb.append(",");
                sb.append("{")
                  .append("\"score\":").append(String.format(Locale.ROOT, "%.4f", r.getScore()))
                  .append(",\"document\":").append(js(vaultRelative(base, r.getDocumentName())))
                  .append(",\"source\":").append(js(vaultRelative(base, r.getSourceUrl())))
                  .append(",\"text\":").append(js(r.getText()))
                  .append("}");
            }
            sb.append("]");
            json(response, sb.toString());
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            json(response, "{\"error\":" + js(e.getMessage()) + "}");
        }
    }

    // ── Embed ─────────────────────────────────────────────────────────────────

    private void apiEmbed(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Only the presence of a search engine is checked here; no per-path access check applies
        // to embedding.
        VaultConfig vc = vault(request, response); if (vc == null) return;
        VaultHelios vh = heliosMap.get(vc.getName());
        if (vh == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            json(response, "{\"error\":\"Search not configured for this vault\"}");
            return;
        }
        // Embedding runs on a new thread named after the vault so the HTTP response returns at
        // once; nothing tracks running embeds, so each request starts another thread.
        Thread t = new Thread(() -> {
            try {
                System.out.println("[embed] starting embed-all for vault '" + vc.getName() + "'");
                // The ingestion status and any failure are only written to the server console,
                // never back to the client.
                IngestionStatus status = vh.embedAll();
                System.out.println("[embed] done for vault '" + vc.getName() + "': " + status);
            } catch (Exception e) {
                System.err.println("[embed] failed for vault '" + vc.getName() + "': " + e.getMessage());
            }
        }, "embed-" + vc.getName());
        t.start();
        // The response only confirms the thread was started, not that embedding succeeded.
        json(response, "{\"started\":true}");
    }

    // ── Chat ──────────────────────────────────────────────────────────────────

    private void apiChatEnabled(HttpServletRequest request, HttpServletResponse response) throws IOException {
        VaultConfig vc = vault(request, response); if (vc == null) return;
        // Availability is decided solely by whether chatLlm can load a chat model configuration
        // for this vault.
        boolean enabled = chatLlm(vc) != null;
        json(response, "{\"enabled\":" + enabled + "}");
    }

    private void apiChat(HttpServletRequest request, HttpServletResponse response) throws IOException {
        VaultConfig vc = vault(request, response); if (vc == null) return;
        // The message arrives as a form parameter; the page sends it URL-encoded in the POST body.
        String q = request.getParameter("message");
        if (q == null || q.isBlank()) { response.sendError(HttpServletResponse.SC_BAD_REQUEST, "message required"); return; }

        String principal = sessionPrincipal(request);
        // A session exists here already because doPost required a principal; getSession(true) only
        // returns it.
        HttpSession session = request.getSession(true);

        VaultChat chat;
        try {
            // An IOException here comes from creating the VaultChat and is reported as a 500 with
            // its message.
            chat = getOrCreateChat(session, vc);
        } catch (IOException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            json(response, "{\"error\":" + js(e.getMessage()) + "}");
            return;
        }
        // null means the vault has no search engine or no loadable chat configuration, reported as
        // 503.
        if (chat == null) {
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            json(response, "{\"error\":\"Chat not configured for this vault\"}");
            return;
        }

        try {
            // The principal is passed to the chat so it can apply access rules; the answer's HTML
            // is sent as a JSON string and inserted into the page as markup.
            Answer answer = chat.ask(q, principal);
            StringBuilder sb = new StringBuilder("{");
            sb.append("\"answer\":").append(js(answer.getHtml()));
            sb.append(",\"sources\":[");
            List<String> sources = answer.getSources();
            for (int i = 0; i < sources.size(); i++) {
                if (i > 0) sb.append(",");
                // base(vc) is recomputed for each source; sources outside the vault are sent
                // unchanged.
                sb.append(js(vaultRelative(base(vc), sources.get(i))));
            }
            sb.append("]}");
            json(response, sb.toString());
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            json(response, "{\"error\":" + js(e.getMessage()) + "}");
        }
    }

    /**
     * Clearing is best effort: with no session or no chat for this vault nothing happens, and the
     * response is 200 either way.
     */
    private void apiChatClear(HttpServletRequest request, HttpServletResponse response) throws IOException {
        VaultConfig vc = vault(request, response); if (vc == null) return;
        HttpSession session = request.getSession(false);
        if (session != null) {
            VaultChat chat = (VaultChat) session.getAttribute("chat:" + vc.getName());
            if (chat != null) chat.clearHistory();
        }
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * One VaultChat per session and vault, stored under "chat:" plus the vault name, so
     * conversation history survives between requests until cleared or the session ends.
     */
    private VaultChat getOrCreateChat(HttpSession session, VaultConfig vc) throws IOException {
        String key = "chat:" + vc.getName();
        VaultChat chat = (VaultChat) session.getAttribute(key);
        if (chat == null) {
            VaultHelios vh = heliosMap.get(vc.getName());
            // Both a search engine and a chat model configuration are required before a chat is
            // created; otherwise null tells the caller chat is unavailable.
            if (vh == null) return null;
            LlmClientConfig llmConfig = chatLlm(vc);
            if (llmConfig == null) return null;
            chat = new VaultChat(vc, workDir, llmConfig, accessMap.get(vc.getName()));
            // Only a successfully created chat is cached; a failed lookup is retried on the next
            // request.
            session.setAttribute(key, chat);
        }
        return chat;
    }

    /**
     * Reads the YAML file on every call, so each GET /api/chat and each new chat reloads it from
     * disk. A relative heliosFile, and the default ".plutus/helios.yaml", are resolved against the
     * process working directory, not the vault base.
     */
    private LlmClientConfig chatLlm(VaultConfig vc) {
        Path heliosConfPath;
        if (vc.getHeliosFile() != null) {
            Path f = vc.getHeliosFile();
            heliosConfPath = f.isAbsolute() ? f : Path.of("").toAbsolutePath().resolve(f);
        } else {
            heliosConfPath = Path.of("").toAbsolutePath().resolve(".plutus/helios.yaml");
        }
        try {
            return HeliosConfigLoader.loadChatLlm(heliosConfPath);
        } catch (IOException e) {
            // Load errors are logged and turned into null, which the callers treat as chat
            // disabled.
            System.err.println("[chat] could not load chat LLM config: " + e.getMessage());
            return null;
        }
    }

    // ── Preview ───────────────────────────────────────────────────────────────

    private void apiPreview(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Returns a JSON object whose type tells the page how to show content: plain text,
        // rendered HTML, or a document for a sandboxed iframe.
        VaultConfig vc = vault(request, response); if (vc == null) return;
        String principal = sessionPrincipal(request);

        Path base = base(vc);
        Path file = base.resolve(sanitize(request.getParameter("path"))).normalize();
        // Same containment and regular-file rule as download; anything else is 404.
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND); return;
        }

        VaultAccess vaultAccess = accessMap.get(vc.getName());
        // A READ refusal here is a bare 403 with no reason text.
        if (vaultAccess != null && !vaultAccess.canRead(file.toFile(), principal)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN); return;
        }

        String filename = file.getFileName().toString();
        // Case-insensitive extension after the last dot; e.g. "Report.PDF" gives "pdf", "a.tar.gz"
        // gives "gz", and a name with no dot gives "" and falls to the default branch.
        String ext = ext(filename);
        String type, content;

        try {
            switch (ext) {
                // readString decodes as UTF-8 and throws on malformed input, which the catch below
                // turns into a preview error message.
                case "txt" -> {
                    type = "text";
                    content = truncate(Files.readString(file));
                }
                // Markdown is rendered to HTML in full with the shared parser and renderer; it is
                // not truncated.
                case "md", "markdown" -> {
                    type = "html";
                    String source = Files.readString(file);
                    content = MD_RENDERER.render(MD_PARSER.parse(source));
                }
                // HTML files are sent raw and untruncated; the page places them in an iframe's
                // srcdoc.
                case "html", "htm" -> {
                    type = "iframe";
                    content = Files.readString(file);
                }
                // Everything else goes through heliosExtract and is then cut to the preview limit.
                default -> {
                    type = "text";
                    // pdf, docx and Excel use dedicated extractors, everything else is read as text
                    content = truncate(heliosExtract(file, ext));
                }
            }
        } catch (Exception e) {
            type = "text";
            content = "Preview failed: " + e.getMessage();
        }

        json(response, "{\"type\":" + js(type) + ",\"content\":" + js(content) + "}");
    }

    /** Extract text with the Helios extractor matching the file extension. */
    private static String heliosExtract(Path file, String ext) {
        // A fresh configuration and extractor are built for every call, with whitespace
        // normalizing, paragraph keeping and control-char removal enabled.
        HeliosDeveloperConfig config = new HeliosDeveloperConfig();
        config.setNormalizeWhitespace(true);
        config.setPreserveParagraphs(true);
        config.setRemoveControlChars(true);
        // The extractor is chosen only by extension: pdf, docx, and xlsx or xls have their own;
        // all other extensions use the plain text-file extractor.
        TextExtractor extractor = switch (ext) {
            case "pdf"  -> new PdfExtractor(config);
            case "docx" -> new DocxExtractor(config);
            case "xlsx", "xls" -> new ExcelExtractor(config);
            default     -> new TextFileExtractor(config);
        };
        try {
            // Extraction errors are returned as text rather than thrown, so the caller shows them
            // as preview content; a null full text becomes "".
            ExtractedDocument doc = extractor.extract(file.toFile());
            String text = doc.getFullText();
            return text != null ? text : "";
        } catch (Exception e) {
            return "Extraction failed: " + e.getMessage();
        }
    }

    /**
     * Keeps strings up to PREVIEW_LIMIT chars unchanged; e.g. a 25,000-char text becomes its first
     * 20,000 chars plus a blank line and "[truncated]". null becomes "".
     */
    private static String truncate(String s) {
        if (s == null) return "";
        if (s.length() <= PREVIEW_LIMIT) return s;
        return s.substring(0, PREVIEW_LIMIT) + "\n\n[truncated]";
    }

    /**
     * Lowercases with the default locale; returns "" when there is no dot, and also for a name
     * ending in a dot.
     */
    private static String ext(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot >= 0 ? filename.substring(dot + 1).toLowerCase() : "";
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String sessionPrincipal(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) return null;
        return (String) session.getAttribute("principal");
    }

    /**
     * Resolves the vault query parameter and sends the error itself: 400 when missing or blank,
     * 403 when the vault has no access object, 404 when the name is unknown. Callers must stop
     * without writing when it returns null.
     */
    private VaultConfig vault(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getParameter("vault");
        if (name == null || name.isBlank()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "vault required"); return null;
        }
        // Names are compared exactly and case-sensitively, and the first configured vault with
        // that name wins.
        for (VaultConfig vc : vaults) if (vc.getName().equals(name)) {
            // A vault whose rules could not be read has no access object and is refused
            if (accessMap.get(name) != null) return vc;
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "access rules could not be read"); return null;
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "vault not found: " + name);
        return null;
    }

    /**
     * A relative base directory is resolved against the process working directory; an absolute one
     * is used as configured.
     */
    private static Path base(VaultConfig vc) {
        Path p = vc.getBaseDir();
        return p.isAbsolute() ? p : Path.of("").toAbsolutePath().resolve(p);
    }

    private static String vaultRelative(Path base, String value) {
        if (value == null) return null;
        try {
            Path p = value.startsWith("file:") ? Path.of(URI.create(value)) : Path.of(value);
            if (p.isAbsolute() && p.startsWith(base)) {
                return base.relativize(p).toString();
            }
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * Leading slashes are stripped because Path.resolve with an absolute argument would discard
     * the vault base. normalize then collapses "." and inner ".." segments, e.g.
     * "///docs/./x/../y" becomes "docs/y", while leading ".." segments remain and are left for the
     * callers' startsWith check.
     */
    private static String sanitize(String raw) {
        if (raw == null || raw.isBlank()) return "";
        return Path.of(raw.replaceFirst("^/+", "")).normalize().toString();
    }

    /**
     * Sets a UTF-8 JSON content type and writes the body through the response writer.
     */
    private static void json(HttpServletResponse r, String body) throws IOException {
        r.setContentType("application/json;charset=UTF-8");
        r.getWriter().write(body);
    }

    private static String js(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"'  -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default   -> { if (c < 0x20) sb.append(String.format("\\u%04x", (int)c)); else sb.append(c); }
            }
        }
        sb.append("\""); return sb.toString();
    }

    /**
     * getRequestURI excludes the query string and is not percent-decoded; e.g. context "/app" and
     * URI "/app/api/browse" give "/api/browse".
     */
    private static String apiPath(HttpServletRequest r) {
        return r.getRequestURI().substring(r.getContextPath().length());
    }

    /**
     * Maps a name's extension, case-insensitively, to a Content-Type; a missing or unknown
     * extension yields application/octet-stream.
     */
    private static String mime(String filename) {
        int dot = filename.lastIndexOf('.');
        if (dot < 0) return "application/octet-stream";
        return switch (filename.substring(dot + 1).toLowerCase()) {
            case "pdf"  -> "application/pdf";
            case "txt"  -> "text/plain;charset=UTF-8";
            case "html", "htm" -> "text/html;charset=UTF-8";
            case "css"  -> "text/css;charset=UTF-8";
            case "js"   -> "text/javascript;charset=UTF-8";
            case "png"  -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "svg"  -> "image/svg+xml";
            case "ico"  -> "image/x-icon";
            case "gif"  -> "image/gif";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "zip"  -> "application/zip";
            default     -> "application/octet-stream";
        };
    }

    /**
     * The whole single-page client; %%PRINCIPAL%% is replaced per request by serveHtml. Its script
     * keeps the current vault and folder in the URL hash as "#vault/path!highlight", fetches
     * vaults, listings, search, preview and chat from the /api routes above, and calls them and
     * the static image with root-relative URLs, which match these routes when the context path is
     * empty. User data is escaped by its esc and jsq helpers before insertion, while chat answers
     * and rendered Markdown are inserted as HTML.
     */
    private static final String HTML = """
        <!DOCTYPE html>
        <html lang="en">
        <head>
        <meta charset="UTF-8">
        <title>Plutus</title>
        <style>
        *{box-sizing:border-box;margin:0;padding:0}
        body{font:14px/1.5 system-ui,sans-serif;height:100vh;display:flex;flex-direction:column;background:#f8f8f8}
        header{background:#2c2c2c;color:#fff;padding:.7rem 1.2rem;display:flex;align-items:center;gap:.6rem;flex-shrink:0}
        header h1{font-size:1rem;font-weight:600;letter-spacing:.03em}
        .search-box{flex:1;max-width:420px;margin-left:.5rem}
        .search-box input{width:100%;padding:.32rem .75rem;border:1px solid #555;background:#3c3c3c;color:#fff;border-radius:5px;font-size:.85rem;outline:none}
        .search-box input::placeholder{color:#999}
        .search-box input:focus{border-color:#7799ff;background:#444}
        .search-results{flex:1;overflow-y:auto;padding:1rem}
        .result-card{background:#fff;border-radius:6px;padding:.75rem 1rem;margin-bottom:.65rem;border:1px solid #e8e8e8}
        .result-header{display:flex;justify-content:space-between;align-items:baseline;margin-bottom:.3rem}
        .result-doc{font-weight:600;font-size:.87rem;color:#222;text-decoration:none}
        .result-doc.result-link{color:#3451b2}
        .result-doc.result-link:hover{text-decoration:underline}
        .result-source{font-size:.75rem;color:#888;word-break:break-all;margin-top:.1rem}
        .result-score{font-size:.72rem;color:#bbb;font-family:monospace}
        .result-actions{display:flex;gap:.5rem}
        .result-link{font-size:.75rem;color:#3451b2;text-decoration:none;white-space:nowrap}
        .result-link:hover{text-decoration:underline}
        .result-text{font-size:.83rem;color:#555;line-height:1.5;white-space:pre-wrap;word-break:break-word;max-height:120px;overflow:hidden}
        .layout{display:flex;flex:1;overflow:hidden}
        nav{width:190px;background:#fff;border-right:1px solid #e4e4e4;display:flex;flex-direction:column;flex-shrink:0}
        nav h2{font-size:.7rem;text-transform:uppercase;letter-spacing:.1em;color:#aaa;padding:.9rem 1rem .4rem}
        .vault-btn{display:block;width:100%;text-align:left;padding:.5rem 1rem;border:none;background:none;cursor:pointer;font-size:.88rem;color:#333}
        .vault-btn:hover{background:#f4f4f4}
        .vault-btn.active{background:#eef2ff;color:#3451b2;font-weight:600;border-left:3px solid #3451b2}
        main{flex:1;display:flex;flex-direction:column;overflow:hidden}
        .toolbar{display:flex;align-items:center;gap:.75rem;padding:.6rem 1rem;background:#fff;border-bottom:1px solid #e4e4e4;flex-shrink:0}
        .breadcrumb{flex:1;font-size:.85rem;color:#555}
        .crumb{cursor:pointer;color:#3451b2}
        .crumb:hover{text-decoration:underline}
        .sep{color:#ccc;margin:0 .3rem}
        button{padding:.35rem .8rem;border:1px solid #d0d0d0;background:#fff;border-radius:5px;cursor:pointer;font-size:.82rem;color:#333}
        button:hover{background:#f0f0f0}
        .btn-upload{background:#3451b2;color:#fff;border-color:#3451b2;font-weight:500}
        .btn-upload:hover{background:#2b44a0}
        .btn-del{color:#b00;border-color:#f0c0c0;padding:.25rem .55rem;font-size:.78rem}
        .btn-del:hover{background:#fff0f0}
        .file-area{flex:1;overflow-y:auto}
        table{width:100%;border-collapse:collapse}
        th{text-align:left;padding:.45rem 1rem;font-size:.75rem;text-transform:uppercase;letter-spacing:.07em;color:#999;border-bottom:2px solid #eee;background:#fff;position:sticky;top:0}
        td{padding:.45rem 1rem;border-bottom:1px solid #f2f2f2;font-size:.87rem;background:#fff}
        tr:hover td{background:#fafbff}
        tr.row-highlight td{background:#fffbe6;outline:2px solid #f0c040;outline-offset:-2px}
        .name-file{cursor:pointer;color:#3451b2}
        .name-file:hover{text-decoration:underline}
        .name-dir{cursor:pointer;font-weight:500}
        .name-dir:hover{text-decoration:underline}
        .col-size{color:#aaa;width:90px}
        .col-access{width:120px}
        .col-act{width:70px;text-align:right}
        .access-badge{display:inline-block;padding:2px 8px;border-radius:999px;font-weight:600;font-size:.78em;white-space:nowrap}
        .empty{padding:3rem;text-align:center;color:#bbb;font-size:.9rem}
        #status{font-size:.8rem;color:#888;min-width:120px;text-align:right}
        .user-info{font-size:.78rem;color:#aaa;display:flex;align-items:center;gap:.4rem;white-space:nowrap}
        .btn-logout{padding:.2rem .55rem;font-size:.75rem;border-color:#555;background:#3c3c3c;color:#ccc}
        .btn-logout:hover{background:#505050;color:#fff}
        .btn-chat{background:#e8edff;color:#3451b2;border-color:#c0ccff}
        .btn-chat:hover{background:#d0dbff}
        .btn-chat.active{background:#3451b2;color:#fff;border-color:#3451b2}
        #chat-panel{display:flex;flex-direction:column;height:340px;background:#fff;border-top:1px solid #e4e4e4;flex-shrink:0}
        #chat-history{flex:1;overflow-y:auto;padding:.75rem 1rem;display:flex;flex-direction:column;gap:.5rem}
        .chat-bubble{max-width:82%;padding:.5rem .85rem;border-radius:12px;font-size:.85rem;line-height:1.5;word-break:break-word}
        .chat-user{align-self:flex-end;background:#3451b2;color:#fff}
        .chat-assistant{align-self:flex-start;background:#f0f0f0;color:#222}
        .chat-assistant p{margin:.2rem 0}
        .chat-assistant ul,.chat-assistant ol{margin:.2rem 0 .2rem 1.2rem}
        .chat-error{align-self:flex-start;background:#ffeaea;color:#b00;border:1px solid #f0c0c0;font-size:.82rem}
        .chat-sources{margin-top:.4rem;display:flex;flex-wrap:wrap;gap:.3rem}
        .chat-src-chip{font-size:.72rem;background:#e8edff;color:#3451b2;padding:2px 8px;border-radius:999px;text-decoration:none;cursor:pointer}
        .chat-src-chip:hover{background:#d0dbff;text-decoration:underline}
        .chat-input-row{display:flex;gap:.5rem;padding:.5rem 1rem;border-top:1px solid #e4e4e4;background:#fafafa;flex-shrink:0}
        .chat-input-row textarea{flex:1;resize:none;border:1px solid #d0d0d0;border-radius:5px;padding:.4rem .65rem;font:inherit;font-size:.87rem;outline:none;height:52px}
        .chat-input-row textarea:focus{border-color:#3451b2}
        /* ── preview modal ──────────────────────────────────────────────── */
        #preview-overlay{position:fixed;inset:0;background:rgba(0,0,0,.55);z-index:1000;display:none;align-items:center;justify-content:center}
        #preview-overlay.open{display:flex}
        #preview-box{background:#fff;border-radius:8px;box-shadow:0 8px 40px rgba(0,0,0,.3);display:flex;flex-direction:column;width:min(860px,94vw);max-height:88vh;overflow:hidden}
        #preview-header{display:flex;align-items:center;gap:.6rem;padding:.65rem 1rem;border-bottom:1px solid #e4e4e4;background:#f7f7f7}
        #preview-title{flex:1;font-size:.9rem;font-weight:600;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
        #preview-close{cursor:pointer;font-size:1.2rem;color:#666;border:none;background:none;padding:.1rem .4rem;border-radius:4px}
        #preview-close:hover{background:#e8e8e8;color:#222}
        #preview-body{flex:1;overflow:auto;padding:1rem 1.2rem;font-size:.875rem;line-height:1.6}
        #preview-body pre{margin:0;white-space:pre-wrap;font-family:monospace;font-size:.82rem}
        #preview-body iframe{width:100%;height:calc(88vh - 90px);border:none}
        .btn-dl{background:none;border:none;cursor:pointer;font-size:.95rem;padding:0 .2rem;opacity:.6}
        .btn-dl:hover{opacity:1}
        </style>
        </head>
        <body>
        <header>
          <img src="/static/images/plutus-white-small.png" alt="Plutus" style="height:24px;vertical-align:middle">
          <h1>Projectile Plutus</h1>
          <div class="search-box">
            <input type="search" id="search-input" placeholder="Search documents…" autocomplete="off">
          </div>
          <span id="status"></span>
          <div class="user-info">
            <span>%%PRINCIPAL%%</span>
            <form method="POST" action="/api/logout" style="margin:0">
              <button class="btn-logout" type="submit">Logout</button>
            </form>
          </div>
        </header>
        <div class="layout">
          <nav>
            <h2>Vaults</h2>
            <div id="vault-list"></div>
          </nav>
          <main>
            <div class="toolbar">
              <div class="breadcrumb" id="breadcrumb"></div>
              <button class="btn-upload" id="upload-btn">+ Upload</button>
              <input type="file" id="file-input" multiple hidden>
              <button id="embed-btn" title="Re-embed all documents for search">⟳ Embed</button>
              <button id="chat-btn" class="btn-chat" title="Chat with AI about vault documents" hidden>💬 Chat</button>
            </div>
            <div class="file-area" id="file-area">
              <table id="file-table">
                <thead><tr><th>Name</th><th class="col-size">Size</th><th class="col-access">Access</th><th class="col-act"></th></tr></thead>
                <tbody id="file-list"></tbody>
              </table>
              <div id="empty-msg" class="empty" hidden>This folder is empty</div>
            </div>
            <div class="search-results" id="search-results" hidden>
              <div id="result-list"></div>
            </div>
            <div id="chat-panel" hidden>
              <div id="chat-history"></div>
              <div class="chat-input-row">
                <textarea id="chat-input" placeholder="Ask a question about the documents…" rows="2"></textarea>
                <button id="chat-send-btn">Send</button>
                <button id="chat-clear-btn" title="Clear chat history">Clear</button>
              </div>
            </div>
          </main>
        </div>
        <!-- preview modal -->
        <div id="preview-overlay">
          <div id="preview-box">
            <div id="preview-header">
              <span id="preview-title"></span>
              <a id="preview-dl" download style="font-size:.8rem;padding:.2rem .65rem;border:1px solid #d0d0d0;border-radius:4px;text-decoration:none;color:#333;background:#fff">⬇ Download</a>
              <button id="preview-close" title="Close">✕</button>
            </div>
            <div id="preview-body"></div>
          </div>
        </div>
        <script>
        let vault=null, path='';

        // ── Hash routing ──────────────────────────────────────────────────
        // Format: #<vault>/<path>!<highlight>  e.g. #sample/crm/reports!file.txt
        function pushHash(v,p,hl){
          let h='#'+enc(v)+(p?'/'+p.split('/').map(enc).join('/'):'');
          if(hl) h+='!'+enc(hl);
          history.pushState(null,'',h);
        }

        function parseHash(){
          let h=decodeURIComponent(location.hash.slice(1));
          if(!h) return {v:null,p:'',hl:''};
          let hl='';
          const bang=h.indexOf('!');
          if(bang>=0){hl=h.slice(bang+1);h=h.slice(0,bang);}
          const slash=h.indexOf('/');
          return slash<0?{v:h,p:'',hl}:{v:h.slice(0,slash),p:h.slice(slash+1),hl};
        }

        window.addEventListener('popstate',()=>{
          const {v,p,hl}=parseHash();
          if(!v) return;
          if(v!==vault) applyVault(v,false);
          applyBrowse(p,hl,false);
        });

        async function loadVaults(){
          const vs=await(await fetch('/api/vaults')).json();
          const el=document.getElementById('vault-list');
          el.innerHTML=vs.map(v=>`<button class="vault-btn" id="vb-${esc(v.name)}" onclick="selectVault(${jsq(v.name)})">${esc(v.name)}</button>`).join('');
          const {v,p,hl}=parseHash();
          const first=v&&vs.find(x=>x.name===v)?v:(vs.length?vs[0].name:null);
          if(!first) return;
          const initPath=v===first?p:'';
          const initHl=v===first?hl:'';
          history.replaceState(null,'', '#'+enc(first)+(initPath?'/'+initPath.split('/').map(enc).join('/'):'')+( initHl?'!'+enc(initHl):''));
          applyVault(first,false); applyBrowse(initPath,initHl,false);
        }

        function applyVault(name,push){
          document.querySelectorAll('.vault-btn').forEach(b=>b.classList.remove('active'));
          const b=document.getElementById('vb-'+name);
          if(b) b.classList.add('active');
          vault=name;
          if(push){path='';searchInput.value='';clearSearch();pushHash(vault,path,'');}
          checkChatEnabled();
        }

        function selectVault(name){ applyVault(name,true); applyBrowse('','',true); }

        async function applyBrowse(p,hl,push){
          path=p;
          if(push) pushHash(vault,path,hl);
          const files=await(await fetch('/api/browse?vault='+enc(vault)+'&path='+enc(p))).json();
          renderBreadcrumb(); renderFiles(files,hl);
        }

        async function browse(p){ searchInput.value=''; clearSearch(); applyBrowse(p,'',true); }

        function renderBreadcrumb(){
          const parts=path?path.split('/'):[],el=document.getElementById('breadcrumb');
          let h=`<span class="crumb" onclick="browse('')">${esc(vault)}</span>`;
          parts.forEach((part,i)=>{
            const sub=parts.slice(0,i+1).join('/');
            h+=`<span class="sep">/</span><span class="crumb" onclick="browse(${jsq(sub)})">${esc(part)}</span>`;
          });
          el.innerHTML=h;
        }

        function accessBadge(f){
          if(!f.access) return '<span class="access-badge" style="background:#eee;color:#999">—</span>';
          return `<span class="access-badge" style="background:${esc(f.accessBg)};color:${esc(f.accessFg)}">${esc(f.access)}</span>`;
        }

        function renderFiles(files,highlight){
          const tbody=document.getElementById('file-list');
          const empty=document.getElementById('empty-msg');
          if(!files.length){tbody.innerHTML='';empty.hidden=false;return;}
          empty.hidden=true;
          tbody.innerHTML=files.map(f=>{
            const hl=highlight&&f.name===highlight;
            const delBtn=f.deletable
              ?`<button class="btn-del" onclick="del(${jsq(f.path)},${jsq(f.name)})">Delete</button>`
              :`<span style="color:#ccc;font-size:.78em">Delete</span>`;
            if(f.type==='dir'){
              const name=f.browsable
                ?`<span class="name-dir" onclick="browse(${jsq(f.path)})">📁 ${esc(f.name)}</span>`
                :`<span style="color:#aaa;cursor:default">📁 ${esc(f.name)}</span>`;
              return `<tr${hl?' class="row-highlight" id="hl-row"':''}><td>${name}</td><td class="col-size">—</td><td class="col-access">${accessBadge(f)}</td><td class="col-act">${delBtn}</td></tr>`;
            } else {
              const name=f.downloadable
                ?`<span class="name-file" onclick="previewFile(${jsq(f.path)},${jsq(f.name)})">${esc(f.name)}</span>`
                :`<span style="color:#aaa;cursor:default">${esc(f.name)}</span>`;
              const dlBtn=f.downloadable
                ?`<button class="btn-dl" onclick="dl(${jsq(f.path)},${jsq(f.name)})" title="Download">⬇</button>`
                :`<span style="display:inline-block;width:1.6rem"></span>`;
              return `<tr${hl?' class="row-highlight" id="hl-row"':''}><td>${name}</td><td class="col-size">${fmt(f.size)}</td><td class="col-access">${accessBadge(f)}</td><td class="col-act" style="display:flex;gap:.3rem;align-items:center">${dlBtn}${delBtn}</td></tr>`;
            }
          }).join('');
          if(highlight) document.getElementById('hl-row')?.scrollIntoView({block:'center'});
        }

        function dl(fp,name){
          const a=document.createElement('a');
          a.href='/api/download?vault='+enc(vault)+'&path='+enc(fp);
          a.download=name; a.click();
        }

        async function del(fp,name){
          if(!confirm('Delete "'+name+'"?')) return;
          await fetch('/api/delete?vault='+enc(vault)+'&path='+enc(fp),{method:'DELETE'});
          browse(path);
        }

        // ── preview modal ────────────────────────────────────────────────────
        const previewOverlay=document.getElementById('preview-overlay');
        const previewBody=document.getElementById('preview-body');
        const previewTitle=document.getElementById('preview-title');
        const previewDl=document.getElementById('preview-dl');
        document.getElementById('preview-close').onclick=closePreview;
        previewOverlay.addEventListener('click',e=>{ if(e.target===previewOverlay) closePreview(); });
        document.addEventListener('keydown',e=>{ if(e.key==='Escape'&&previewOverlay.classList.contains('open')) closePreview(); });

        function closePreview(){
          previewOverlay.classList.remove('open');
          previewBody.innerHTML='';
        }

        async function previewFile(fp,name){
          previewTitle.textContent=name;
          previewDl.href='/api/download?vault='+enc(vault)+'&path='+enc(fp);
          previewDl.download=name;
          previewBody.innerHTML='<p style="color:#888">Loading…</p>';
          previewOverlay.classList.add('open');
          try{
            const res=await(await fetch('/api/preview?vault='+enc(vault)+'&path='+enc(fp))).json();
            previewBody.innerHTML='';
            if(res.type==='text'){
              const pre=document.createElement('pre');
              pre.textContent=res.content;
              previewBody.appendChild(pre);
            } else if(res.type==='html'){
              previewBody.innerHTML=res.content;
            } else if(res.type==='iframe'){
              const fr=document.createElement('iframe');
              fr.sandbox='allow-same-origin';
              fr.srcdoc=res.content;
              previewBody.appendChild(fr);
            }
          }catch(e){
            previewBody.innerHTML='<p style="color:#b00">Preview failed</p>';
          }
        }

        document.getElementById('upload-btn').onclick=()=>document.getElementById('file-input').click();
        document.getElementById('file-input').onchange=async e=>{
          const files=[...e.target.files];
          status('Uploading '+files.length+' file(s)…');
          for(const f of files){
            const fd=new FormData(); fd.append('file',f);
            await fetch('/api/upload?vault='+enc(vault)+'&path='+enc(path),{method:'POST',body:fd});
          }
          e.target.value=''; status(''); browse(path);
        };

        // ── search ────────────────────────────────────────────────────────
        const searchInput=document.getElementById('search-input');
        const fileArea=document.getElementById('file-area');
        const searchResults=document.getElementById('search-results');

        searchInput.addEventListener('keydown',async e=>{
          if(e.key==='Enter'){
            const q=searchInput.value.trim();
            if(q) await doSearch(q); else clearSearch();
          } else if(e.key==='Escape'){
            searchInput.value=''; clearSearch();
          }
        });

        async function doSearch(q){
          if(!vault) return;
          status('Searching…');
          try{
            const res=await(await fetch('/api/search?vault='+enc(vault)+'&q='+enc(q))).json();
            status('');
            fileArea.hidden=true; searchResults.hidden=false;
            renderResults(res);
          }catch(e){status('Search error');}
        }

        function clearSearch(){
          fileArea.hidden=false; searchResults.hidden=true;
          document.getElementById('result-list').innerHTML='';
        }

        function renderResults(results){
          const el=document.getElementById('result-list');
          if(results.error){el.innerHTML=`<div class="empty">${esc(results.error)}</div>`;return;}
          if(!results.length){el.innerHTML='<div class="empty">No results found</div>';return;}
          el.innerHTML=results.map(r=>{
            const filePath=r.source||r.document||'';
            const slash=filePath.lastIndexOf('/');
            const folderPath=slash>0?filePath.substring(0,slash):'';
            const fileName=slash>0?filePath.slice(slash+1):filePath;
            const folderHash='#'+enc(vault)+(folderPath?'/'+folderPath:'')+'!'+enc(fileName);
            const dlUrl='/api/download?vault='+enc(vault)+'&path='+enc(filePath);
            const folderBtn=filePath?`<a class="result-link" href="${esc(folderHash)}" onclick="clearSearch();applyBrowse(${jsq(folderPath)},${jsq(fileName)},true);return false;">📁</a>`:'';
            const nameEl=filePath?`<a class="result-doc result-link" href="${esc(folderHash)}" onclick="clearSearch();applyBrowse(${jsq(folderPath)},${jsq(fileName)},true);return false;">${esc(r.document||r.source||'—')}</a>`
                                  :`<span class="result-doc">${esc(r.document||r.source||'—')}</span>`;
            return `<div class="result-card">
              <div class="result-header">
                <span style="display:flex;align-items:center;gap:.4rem">${folderBtn}${nameEl}</span>
                <span class="result-score">${r.score}</span>
              </div>
              <div class="result-text">${esc(r.text||'')}</div>
            </div>`;
          }).join('');
        }

        function enc(s){return encodeURIComponent(s||'')}
        function esc(s){return(s||'').replace(/&/g,'&amp;').replace(/</g,'&lt;').replace(/"/g,'&quot;')}
        function jsq(s){return esc(JSON.stringify(s||''))}
        function fmt(b){if(b<1024)return b+' B';if(b<1048576)return(b/1024).toFixed(1)+' KB';return(b/1048576).toFixed(1)+' MB'}
        function status(msg){document.getElementById('status').textContent=msg}

        document.getElementById('embed-btn').onclick=async()=>{
          if(!vault) return;
          status('Embedding…');
          document.getElementById('embed-btn').disabled=true;
          try{
            await fetch('/api/embed?vault='+enc(vault));
            status('Embedding started — check server log for progress');
          }catch(e){status('Embed error');}
          setTimeout(()=>{
            document.getElementById('embed-btn').disabled=false;
            status('');
          }, 3000);
        };

        // ── chat ──────────────────────────────────────────────────────────────
        const chatBtn=document.getElementById('chat-btn');
        const chatPanel=document.getElementById('chat-panel');
        const chatInput=document.getElementById('chat-input');
        let chatOpen=false;

        chatBtn.onclick=()=>{ chatOpen=!chatOpen; chatPanel.hidden=!chatOpen; chatBtn.classList.toggle('active',chatOpen); if(chatOpen) chatInput.focus(); };

        async function checkChatEnabled(){
          if(!vault){chatBtn.hidden=true;return;}
          try{
            const r=await(await fetch('/api/chat?vault='+enc(vault))).json();
            chatBtn.hidden=!r.enabled;
            if(!r.enabled&&chatOpen){chatOpen=false;chatPanel.hidden=true;chatBtn.classList.remove('active');}
          }catch(e){chatBtn.hidden=true;}
        }

        document.getElementById('chat-send-btn').onclick=sendChat;
        chatInput.addEventListener('keydown',e=>{ if(e.key==='Enter'&&!e.shiftKey){e.preventDefault();sendChat();} });
        document.getElementById('chat-clear-btn').onclick=async()=>{
          await fetch('/api/chat?vault='+enc(vault),{method:'DELETE'});
          document.getElementById('chat-history').innerHTML='';
        };

        async function sendChat(){
          const msg=chatInput.value.trim();
          if(!msg||!vault) return;
          chatInput.value='';
          appendChatBubble('user',msg);
          status('Thinking…');
          try{
            const body=new URLSearchParams({message:msg,vault});
            const res=await(await fetch('/api/chat?vault='+enc(vault),{method:'POST',body})).json();
            status('');
            if(res.error) appendChatBubble('error',res.error);
            else appendChatBubble('assistant',res.answer,res.sources);
          }catch(e){status('');appendChatBubble('error','Request failed');}
        }

        function appendChatBubble(role,content,sources){
          const el=document.getElementById('chat-history');
          const wrap=document.createElement('div');
          wrap.className='chat-bubble chat-'+role;
          if(role==='assistant') wrap.innerHTML=content;
          else wrap.textContent=content;
          if(sources&&sources.length){
            const s=document.createElement('div');
            s.className='chat-sources';
            s.innerHTML=sources.map(src=>{
              const slash=src.lastIndexOf('/');
              const fn=slash>=0?src.slice(slash+1):src;
              const folder=slash>=0?src.slice(0,slash):'';
              const hash='#'+enc(vault)+(folder?'/'+folder:'')+'!'+enc(fn);
              return `<a class="chat-src-chip" href="${esc(hash)}" title="${esc(src)}" onclick="clearSearch();applyBrowse(${jsq(folder)},${jsq(fn)},true);return false;">📄 ${esc(fn)}</a>`;
            }).join('');
            wrap.appendChild(s);
          }
          el.appendChild(wrap);
          el.scrollTop=el.scrollHeight;
        }

        loadVaults();
        </script>
        </body>
        </html>
        """;

    /**
     * Login form posting the principal field to /api/login, whose handler validates only that
     * field and redirects to the page or back here.
     */
    private static final String LOGIN_HTML = """
        <!DOCTYPE html>
        <html lang="en">
        <head>
        <meta charset="UTF-8">
        <title>Plutus — Login</title>
        <style>
        *{box-sizing:border-box;margin:0;padding:0}
        body{font:14px/1.5 system-ui,sans-serif;height:100vh;display:flex;align-items:center;justify-content:center;background:#f8f8f8}
        .box{background:#fff;border:1px solid #e4e4e4;border-radius:8px;padding:2.5rem 2rem;width:320px;text-align:center;box-shadow:0 2px 12px rgba(0,0,0,.06)}
        .logo{height:40px;margin-bottom:1rem}
        h1{font-size:1.1rem;font-weight:600;margin-bottom:.25rem}
        p{color:#888;font-size:.82rem;margin-bottom:1.5rem}
        label{display:block;text-align:left;font-size:.8rem;color:#555;margin-bottom:.3rem;font-weight:500}
        input{width:100%;padding:.45rem .75rem;border:1px solid #d0d0d0;border-radius:5px;font-size:.9rem;outline:none;margin-bottom:1rem}
        input:focus{border-color:#3451b2;box-shadow:0 0 0 2px rgba(52,81,178,.12)}
        button{width:100%;padding:.5rem;background:#3451b2;color:#fff;border:none;border-radius:5px;cursor:pointer;font-size:.9rem;font-weight:500}
        button:hover{background:#2b44a0}
        </style>
        </head>
        <body>
        <div class="box">
          <img src="/static/images/plutus-white-small.png" alt="Plutus" style="height:72px;padding:5px;vertical-align:middle;background-color:black;">
          <h1>Projectile Plutus</h1>
          <p>Enter your principal to continue</p>
          <form method="POST" action="/api/login">
            <label for="p">Principal</label>
            <input id="p" name="principal" type="text" autofocus placeholder="e.g. P1, c-level, crm" required>
            <label for="pw">Password</label>
            <input id="pw" name="password" type="password" placeholder="••••••••">
            <button type="submit">Login</button>
          </form>
        </div>
        </body>
        </html>
        """;
}
