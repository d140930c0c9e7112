package com.cyteto.plutus.server;

import com.cyteto.argus.AccessLevel;
import com.cyteto.plutus.vault.Vault;
import com.cyteto.plutus.vault.VaultAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.catalina.servlets.WebdavServlet;
import org.w3c.dom.Element;

/**
 * WebDAV servlet for a single vault.
 *
 * <p>Wraps Tomcat's {@link WebdavServlet} with two responsibilities:
 * <ul>
 *   <li><b>Argus access control</b> — requests without a principal return 401,
 *       operations that the user is not allowed to perform return 403.</li>
 *   <li><b>Helios notification</b> — PUT/DELETE operations fire
 *       {@link #onDocumentAdded} / {@link #onDocumentRemoved} which currently
 *       only log.</li>
 * </ul>
 */
public class VaultWebdavServlet extends WebdavServlet {

   private final Vault vault;
   private final VaultAccess access;

   public VaultWebdavServlet(Vault vault, VaultAccess access) {
      this.vault = vault;
      this.access = access;
   }

   // ── Dispatch ──────────────────────────────────────────────────────────────

   @Override
   protected void service(HttpServletRequest req, HttpServletResponse resp)
         throws IOException, ServletException {

      if (access != null) {
         if (!access.isActive()) {
            System.out.println("[webdav] UNAUTHORIZED — no principal set");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED,
                  "No principal set — log in via the web UI first");
            return;
         }
         var method = req.getMethod().toUpperCase();
         var path = requestPath(req);
         var file = (path != null) ? vault.resolve(path).toFile()
               : vault.getConfig().getBaseDir().toFile();
         var actor = System.getProperty("argus.principal", "?");
         System.out.println("[webdav] " + method + " /" +
               (path != null ? path : "") + " principal=" + actor);

         // Map WebDAV methods to required AccessLevel:
         //   PROPFIND  on a directory → READ   (directory listing is a content operation)
         //   PROPFIND  on a file      → EXISTENCE (stat only)
         //   PROPPATCH on a directory → READ
         //   PROPPATCH on a file      → EXISTENCE (property metadata only)
         //   GET/HEAD                 → READ
         //   PUT/MKCOL/LOCK/UNLOCK    → WRITE
         //   COPY                     → READ (source must be readable)
         //   MOVE/DELETE              → DELETE
         //   COPY/MOVE Destination    → WRITE (on its folder while it does not exist)
         //   OPTIONS / other          → not checked
         AccessLevel required = switch (method) {
            case "PROPFIND", "PROPPATCH" ->
               file.isDirectory() ? AccessLevel.READ : AccessLevel.EXISTENCE;
            case "GET", "HEAD" -> AccessLevel.READ;
            case "PUT", "MKCOL", "LOCK", "UNLOCK" -> AccessLevel.WRITE;
            case "COPY" -> AccessLevel.READ;
            case "MOVE", "DELETE" -> AccessLevel.DELETE;
            default -> null;
         };

         if (required != null) {
            var target = (method.equals("PUT") || method.equals("MKCOL")) && !file.exists()
                  ? file.getParentFile() : file;
            var granted = access.getAccessLevel(target);
            if (!granted.grants(required)) {
               System.out.println("[webdav] DENIED " + method + " /" +
                     (path != null ? path : "") + " principal=" + actor +
                     " granted=" + granted + " required=" + required);
               resp.sendError(HttpServletResponse.SC_FORBIDDEN,
                     required.name() + " access required");
               return;
            }
         }
         if (method.equals("COPY") || method.equals("MOVE")) {
            var dest = destinationPath(req);
            var destFile = (dest != null) ? vault.resolve(dest).toFile() : null;
            if (destFile == null || !access.getAccessLevel(destFile.exists() ? destFile
                  : destFile.getParentFile()).grants(AccessLevel.WRITE)) {
               System.out.println("[webdav] DENIED " + method + " /" + (path != null ? path : "")
                     + " to " + req.getHeader("Destination") + " principal=" + actor);
               resp.sendError(HttpServletResponse.SC_FORBIDDEN, "WRITE access required at the destination");
               return;
            }
         }

         // Filter PROPFIND directory listings to hide NO_ACCESS entries.
         // Only intercept when Depth != "0" (Depth: 0 = the resource itself, no children)
         if ("PROPFIND".equals(method) && file.isDirectory()) {
            var depth = req.getHeader("Depth");
            if (depth == null || !depth.equals("0")) {
               var buffer = new BufferingResponse(resp);
               super.service(req, buffer);
               var xmlBytes = filterPropfind(buffer.toByteArray(), req.getContextPath());
               resp.setContentLength(xmlBytes.length);
               resp.getOutputStream().write(xmlBytes);
               return;
            }
         }
      } else {
         // No access object means the vault's rules could not be read: refuse rather than allow all
         resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access rules could not be read");
         return;
      }

      super.service(req, resp);
   }

   // ── Directory listings ────────────────────────────────────────────────────

   /**
    * Removes {@code <D:response>} blocks for children with access level
    * {@link AccessLevel#NO_ACCESS} from a PROPFIND multistatus XML body.
    * Falls back to the unmodified bytes on any parsing error.
    */
   private byte[] filterPropfind(byte[] xmlBytes, String contextPath) {

      try {
         var factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         // No DTDs or external entities are needed to parse a multistatus body
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         factory.setExpandEntityReferences(false);
         var doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes));
         var responses = doc.getElementsByTagNameNS("DAV:", "response");
         var baseDir = vault.getConfig().getBaseDir().toAbsolutePath().toFile();

         for (int i = responses.getLength() - 1; i >= 0; i--) {
            var response = (Element) responses.item(i);
            var hrefNodes = response.getElementsByTagNameNS("DAV:", "href");
            if (hrefNodes.getLength() == 0)
               continue;
            var href = hrefNodes.item(0).getTextContent().trim();
            // Strip context path prefix
            if (href.startsWith(contextPath))
               href = href.substring(contextPath.length());
            // Strip trailing slash, then decode %XX and UTF-8 as a URI path (a '+' stays a '+')
            var hrefPath = new URI(href.replaceAll("/+$", "")).getPath();
            if (hrefPath.isEmpty() || hrefPath.equals("/"))
               continue;
            var entryFile = new File(baseDir, hrefPath.replaceFirst("^/+", ""));
            if (access.getAccessLevel(entryFile) == AccessLevel.NO_ACCESS) {
               System.out.println("[webdav] PROPFIND hidden (NO_ACCESS): " + hrefPath);
               response.getParentNode().removeChild(response);
            }
         }

         var out = new ByteArrayOutputStream();
         TransformerFactory.newInstance().newTransformer()
               .transform(new DOMSource(doc), new StreamResult(out));
         return out.toByteArray();
      } catch (Exception e) {
         System.err.println("[webdav] PROPFIND filter error (returning unfiltered): " + e.getMessage());
         return xmlBytes;
      }
   }

   /**
    * Servlet response wrapper that buffers all output so it can be post-processed
    * before being sent to the client.
    */
   private static final class BufferingResponse extends HttpServletResponseWrapper {

      private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
      private final ServletOutputStream stream = new ServletOutputStream() {
         @Override
         public void write(int b) {
            buf.write(b);
         }

         @Override
         public void write(byte[] b, int off, int len) {
            buf.write(b, off, len);
         }

         @Override
         public boolean isReady() {
            return true;
         }

         @Override
         public void setWriteListener(WriteListener l) {
         }
      };
      private PrintWriter writer;

      BufferingResponse(HttpServletResponse inner) {
         super(inner);
      }

      @Override
      public ServletOutputStream getOutputStream() {
         return stream;
      }

      @Override
      public PrintWriter getWriter() {
         if (writer == null)
            writer = new PrintWriter(new OutputStreamWriter(stream, Charset.forName(getCharacterEncoding())));
         return writer;
      }

      @Override
      public void setContentLength(int len) {
      }

      @Override
      public void setContentLengthLong(long len) {
      }

      byte[] toByteArray() {
         if (writer != null)
            writer.flush();
         return buf.toByteArray();
      }
   }

   /**
    * Intercepts GET on directories to return a filtered HTML listing.
    * GET on files is delegated to Tomcat's built-in handler.
    */
   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp)
         throws IOException, ServletException {

      var path = requestPath(req);
      var file = (path != null) ? vault.resolve(path).toFile()
            : vault.getConfig().getBaseDir().toFile();
      if (file.isDirectory())
         renderFilteredListing(req, resp, file, path);
      else
         super.doGet(req, resp);
   }

   private void renderFilteredListing(HttpServletRequest req, HttpServletResponse resp,
         File dir, Path relPath) throws IOException {

      var entries = dir.listFiles();
      var dirPath = (relPath != null) ? "/" + relPath : "/";
      var ctx = req.getContextPath();
      var sb = new StringBuilder();
      sb.append("<!DOCTYPE html><html><head><meta charset='UTF-8'><title>")
            .append(esc(vault.getConfig().getName())).append(esc(dirPath))
            .append("</title></head><body><h2>").append(esc(dirPath)).append("</h2><ul>");
      if (relPath != null) {
         var parent = (relPath.getParent() != null) ? relPath.getParent().toString() : "";
         sb.append("<li><a href='").append(esc(ctx + "/" + parent)).append("'>..</a></li>");
      }
      if (entries != null) {
         Arrays.sort(entries,
               Comparator.comparing((File f) -> !f.isDirectory())
                     .thenComparing(f -> f.getName().toLowerCase()));
         for (var file : entries) {
            if (access == null || access.getAccessLevel(file) != AccessLevel.NO_ACCESS) {
               var name = file.getName();
               var href = ctx + "/" + (relPath != null ? relPath + "/" : "") + name;
               var label = file.isDirectory() ? name + "/" : name;
               sb.append("<li><a href='").append(esc(href)).append("'>")
                     .append(esc(label)).append("</a></li>");
            }
         }
      }
      sb.append("</ul></body></html>");
      resp.setContentType("text/html;charset=UTF-8");
      resp.getWriter().write(sb.toString());
   }

   private static String esc(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
            .replace("'", "&#39;");
   }

   // ── Helios hooks ──────────────────────────────────────────────────────────

   @Override
   protected void doPut(HttpServletRequest req, HttpServletResponse resp)
         throws IOException, ServletException {

      super.doPut(req, resp);
      if (resp.getStatus() < 400) {
         var path = requestPath(req);
         if (path != null)
            onDocumentAdded(path);
      }
   }

   @Override
   protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
         throws IOException, ServletException {

      var path = requestPath(req);
      super.doDelete(req, resp);
      if (resp.getStatus() < 400 && path != null)
         onDocumentRemoved(path);
   }

   /**
    * Called after a document is successfully written or overwritten.
    * Override point for Helios/embed integration.
    *
    * @param relativePath path relative to the vault base directory
    */
   protected void onDocumentAdded(Path relativePath) {
      System.out.println("[embed] + " + vault.getConfig().getName() + ": " + relativePath);
   }

   /**
    * Called after a document is successfully deleted.
    * Override point for Helios/embed integration.
    *
    * @param relativePath path relative to the vault base directory
    */
   protected void onDocumentRemoved(Path relativePath) {
      System.out.println("[embed] - " + vault.getConfig().getName() + ": " + relativePath);
   }

   // ── Helpers ───────────────────────────────────────────────────────────────

   /**
    * Extracts the vault-relative path from the request URI.
    * Returns {@code null} when the request points at the vault root.
    *
    * <p>URI layout: {@code {contextPath}/{relativePath}}, with the servlet mapped to {@code /*}
    * → the decoded path info.
    */
   private static Path requestPath(HttpServletRequest req) {

      var info = req.getPathInfo();
      // The per-vault context path already contains the vault name,
      // so the path info after it is the vault-relative path
      var after = (info != null ? info : "").replaceFirst("^/+", "");
      return after.isEmpty() ? null : Path.of(after);
   }

   /**
    * Extracts the vault-relative path from the Destination header of COPY and MOVE, decoded as
    * the request path; the empty path is the vault root. Returns {@code null} when the header
    * names no place in this vault.
    */
   private static Path destinationPath(HttpServletRequest req) {

      var dest = req.getHeader("Destination");
      var ctx = req.getContextPath() + "/";
      try {
         var path = (dest != null) ? new URI(dest).getPath() : null;
         return (path != null && path.startsWith(ctx))
               ? Path.of(path.substring(ctx.length()).replaceFirst("^/+", "")) : null;
      } catch (URISyntaxException e) {
         return null;
      }
   }
}
