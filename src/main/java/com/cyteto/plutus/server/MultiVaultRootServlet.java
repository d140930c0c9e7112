/*
 * Serves the root of the /webdav context as a virtual WebDAV collection whose children are the
 * vaults the current principal may see. service picks a handler from the HTTP method. PROPFIND
 * hand-builds a 207 multistatus XML body, GET and HEAD write an HTML list of links, OPTIONS
 * advertises the supported methods, and anything else gets 405. Both listings pass each vault
 * through isAccessible, which looks up that vault's VaultAccess in the map captured at
 * construction. The principal comes from the JVM-wide system property argus.principal, not from
 * the request.
 */
package com.cyteto.plutus.server;

import com.cyteto.plutus.config.VaultConfig;
import com.cyteto.plutus.vault.VaultAccess;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the {@code /webdav} context that serves a virtual collection
 * listing all accessible vaults.
 *
 * <p>This makes {@code /webdav/} itself a WebDAV collection whose children are
 * the vault names. Requests that fall under {@code /webdav/{vault}/...} are
 * handled by the per-vault context.
 */
public class MultiVaultRootServlet extends HttpServlet {

   private final List<VaultConfig> vaults;
   private final Map<String, VaultAccess> accessMap;

   public MultiVaultRootServlet(List<VaultConfig> vaults,
         Map<String, VaultAccess> accessMap) {

      // List.copyOf and Map.copyOf take unmodifiable snapshots, so later changes to the caller's
      // collections do not reach this servlet; both throw NullPointerException on null elements,
      // keys or values.
      this.vaults = List.copyOf(vaults);
      this.accessMap = Map.copyOf(accessMap);
   }

   @Override
   protected void service(HttpServletRequest req, HttpServletResponse resp)
         throws IOException {

      // Upper-casing makes method matching case-insensitive, so "propfind" also reaches
      // handlePropfind.
      switch (req.getMethod().toUpperCase()) {
         case "PROPFIND" -> handlePropfind(req, resp);
         case "GET", "HEAD" -> handleGet(req, resp);
         case "OPTIONS" -> handleOptions(resp);
         default -> resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      }
   }

   // ── PROPFIND ──────────────────────────────────────────────────────────────

   private void handlePropfind(HttpServletRequest req, HttpServletResponse resp)
         throws IOException {

      var depthHdr = req.getHeader("Depth");
      // Only a literal "0" limits the reply to the root entry; "1", "infinity" or no header all
      // add one entry per visible vault.
      int depth = "0".equals(depthHdr) ? 0 : 1; // treat absent / infinity as 1

      var ctxPath = req.getContextPath();
      // With no default, an unset property passes null as the principal here, while handleGet
      // passes an empty string.
      var principal = System.getProperty("argus.principal");
      var sb = new StringBuilder();
      sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      sb.append("<D:multistatus xmlns:D=\"DAV:\">\n");

      // The /webdav/ collection itself
      sb.append(collectionEntry(ctxPath + "/", "Vaults"));

      if (depth >= 1) {
         for (var cfg : vaults) {
            if (!isAccessible(cfg, principal))
               continue;
            // With context /webdav and a vault named docs, the href is /webdav/docs/; the trailing
            // slash marks a collection, and the name is XML-escaped but not percent-encoded.
            sb.append(collectionEntry(ctxPath + "/" + cfg.getName() + "/", cfg.getName()));
         }
      }

      sb.append("</D:multistatus>");

      // Encoding before setting the length makes Content-Length the UTF-8 byte count rather than
      // the char count; "é" is one char but two bytes.
      var bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
      // 207 is WebDAV Multi-Status, the status a multistatus body requires.
      resp.setStatus(207);
      resp.setContentType("application/xml; charset=UTF-8");
      resp.setContentLength(bytes.length);
      resp.getOutputStream().write(bytes);
   }

   // ── GET / HEAD ────────────────────────────────────────────────────────────

   private void handleGet(HttpServletRequest req, HttpServletResponse resp)
         throws IOException {

      var principal = System.getProperty("argus.principal", "");
      var ctxPath = req.getContextPath();
      var sb = new StringBuilder();
      sb.append("<!DOCTYPE html><html><head><meta charset='UTF-8'><title>Vaults</title></head><body>");
      sb.append("<h2>Vaults</h2><ul>");
      for (var cfg : vaults) {
         if (!isAccessible(cfg, principal))
            continue;
         var href = ctxPath + "/" + cfg.getName() + "/";
         sb.append("<li><a href='").append(esc(href)).append("'>")
               .append(esc(cfg.getName())).append("/</a>");
         // The description is added only when it is present and not blank, so the separator never
         // appears alone.
         if (cfg.getDescription() != null && !cfg.getDescription().isBlank())
            sb.append(" — ").append(esc(cfg.getDescription()));
         sb.append("</li>");
      }
      sb.append("</ul></body></html>");

      resp.setContentType("text/html;charset=UTF-8");
      resp.getWriter().write(sb.toString());
   }

   // ── OPTIONS ───────────────────────────────────────────────────────────────

   private void handleOptions(HttpServletResponse resp) {

      // Allow names exactly the methods service dispatches; the DAV header claims compliance
      // classes 1 and 2.
      resp.setHeader("Allow", "OPTIONS, GET, HEAD, PROPFIND");
      resp.setHeader("DAV", "1, 2");
      resp.setStatus(HttpServletResponse.SC_OK);
   }

   // ── Helpers ───────────────────────────────────────────────────────────────

   private boolean isAccessible(VaultConfig cfg, String principal) {

      // The map is keyed by vault name, so a vault left out of it is hidden from both listings.
      var access = accessMap.get(cfg.getName());
      // No access object means the vault's rules could not be read: hidden rather than allowed
      if (access == null)
         return false;
      // The vault's base directory is normalised by VaultAccess.resolveBase before the rules are
      // checked against it.
      return access.isAccessible(VaultAccess.resolveBase(cfg.getBaseDir()), principal);
   }

   private static String collectionEntry(String href, String displayName) {

      // Every entry reports the same fixed properties: a collection resource type, length 0 and a
      // 200 propstat.
      return "  <D:response>\n"
            + "    <D:href>" + esc(href) + "</D:href>\n"
            + "    <D:propstat>\n"
            + "      <D:prop>\n"
            + "        <D:displayname>" + esc(displayName) + "</D:displayname>\n"
            + "        <D:resourcetype><D:collection/></D:resourcetype>\n"
            + "        <D:getcontentlength>0</D:getcontentlength>\n"
            + "      </D:prop>\n"
            + "      <D:status>HTTP/1.1 200 OK</D:status>\n"
            + "    </D:propstat>\n"
            + "  </D:response>\n";
   }

   private static String esc(String s) {

      // '&' must be replaced first; otherwise "<" would become "&lt;" and then "&amp;lt;".
      return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
            .replace("'", "&#39;");
   }
}
