package com.cyteto.plutus.server;

import com.cyteto.argus.files.FileSystemContext;
import com.cyteto.plutus.config.PlutusPaths;
import com.cyteto.plutus.config.VaultConfig;
import com.cyteto.plutus.config.WebdavConfig;
import com.cyteto.plutus.helios.VaultHelios;
import com.cyteto.plutus.vault.Vault;
import com.cyteto.plutus.vault.VaultAccess;
import com.cyteto.plutus.vault.VaultRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import javax.servlet.MultipartConfigElement;

import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

/**
 * Embedded Tomcat server combining the web UI (browser) and per-vault WebDAV.
 *
 *  <ul>
 *    <li>{@code http://localhost:{port}/}        — multi-vault file browser (multipart upload)</li>
 *    <li>{@code http://localhost:{port}/webdav/} — multi-vault WebDAV listing</li>
 *    <li>{@code http://localhost:{port}/webdav/{name}/} — per-vault WebDAV</li>
 *  </ul>
 */
public class PlutusServer {

   /**
    * Created with the server and passed to TokenServlet, so tokens issued through getTokenRegistry
    * are resolvable at /t/{token}.
    */
   private final TokenRegistry tokenRegistry = new TokenRegistry();

   public TokenRegistry getTokenRegistry() {
      return tokenRegistry;
   }

   public void start() throws Exception {

      var config = WebdavConfig.load();
      var registry = new VaultRegistry();
      List<VaultConfig> vaults = registry.list();

      // Returning here means Tomcat is never created or started.
      if (vaults.isEmpty()) {
         System.out.println("No vaults found — nothing to serve.");
         return;
      }

      // The work directory serves as Tomcat's base dir, the docBase of the non-vault contexts, the
      // multipart temp location and the workspace for VaultHelios and the browser.
      var workDir = PlutusPaths.home().toAbsolutePath().resolve("work");
      Files.createDirectories(workDir);

      // Per-vault Helios instances
      var heliosMap = new HashMap<String, VaultHelios>();
      for (var cfg : vaults) {
         // Helios is set up only for vaults that name a helios file; a failure leaves that vault
         // without a heliosMap entry but does not stop startup.
         if (cfg.getHeliosFile() != null) {
            try {
               heliosMap.put(cfg.getName(), new VaultHelios(cfg, workDir));
            } catch (Exception e) {
               System.err.println("Warning: could not init helios for vault "
                     + cfg.getName() + ": " + e.getMessage());
            }
         }
      }

      // Global argus
      var globalArgusPath = config.getGlobalArgusFile();
      // A relative path resolves against the current working directory; "rules/global" started
      // from /srv/plutus becomes /srv/plutus/rules/global.
      var globalArgusFile = globalArgusPath == null ? null
            : (globalArgusPath.isAbsolute() ? globalArgusPath
                  : Path.of("").toAbsolutePath().resolve(globalArgusPath))
                  .toFile();

      // VaultAccess per vault
      var accessMap = new HashMap<String, VaultAccess>();
      for (var cfg : vaults) {
         try {
            var ctx = new FileSystemContext(VaultAccess.resolveBase(cfg.getBaseDir()).toFile());
            // The global rules are used only if the file exists at startup; otherwise each vault
            // gets a plain VaultAccess.
            var access = (globalArgusFile != null && globalArgusFile.exists())
                  ? VaultAccess.withGlobalArgus(cfg, ctx, globalArgusFile)
                  : new VaultAccess(cfg, ctx);
            accessMap.put(cfg.getName(), access);
         } catch (IOException e) {
            System.err.println("Warning: could not read argus file for vault "
                  + cfg.getName() + ": " + e.getMessage());
         }
      }

      if (globalArgusFile != null && globalArgusFile.exists())
         System.out.println("Global argus: " + globalArgusFile);

      // Tomcat
      var tomcat = new Tomcat();
      tomcat.setPort(config.getPort());
      tomcat.setBaseDir(workDir.toString());
      // This must follow setPort, because the connector takes the port that is set when it is
      // created.
      tomcat.getConnector(); // creates the default connector

      // ── Browser context on "/" ─────────────────────────────────────────────
      var browserCtx = tomcat.addContext("", workDir.toString());
      Wrapper browserWrapper = Tomcat.addServlet(browserCtx,
            "browser",
            new FileBrowserServlet(vaults, heliosMap, accessMap, workDir));

      // Enable multipart file uploads (2 GB max per file and request, 10 MB threshold)
      long maxSize = 2L * 1024 * 1024 * 1024;
      // The arguments are location, max file size, max request size and size threshold. 2L forces
      // long arithmetic, giving 2,147,483,648; in int, 2*1024*1024*1024 overflows to
      // -2,147,483,648. Parts above 10,485,760 bytes are spooled to workDir.
      browserWrapper.setMultipartConfigElement(
            new MultipartConfigElement(workDir.toString(), maxSize, maxSize, 10 * 1024 * 1024));

      browserCtx.addServletMappingDecoded("/*", "browser");

      // ── Token login at /t/{token} ──────────────────────────────────────────
      Tomcat.addServlet(browserCtx, "token", new TokenServlet(tokenRegistry));
      browserCtx.addServletMappingDecoded("/t/*", "token");

      // ── Multi-vault root collection at "/webdav" ───────────────────────────
      var rootCtx = tomcat.addContext("/webdav", workDir.toString());
      Tomcat.addServlet(rootCtx, "root", new MultiVaultRootServlet(vaults, accessMap));
      // Tomcat chooses the context with the longest matching path, so /webdav/docs/x goes to the
      // docs vault context and only other /webdav paths reach this servlet.
      rootCtx.addServletMappingDecoded("/*", "root");

      // ── Per-vault WebDAV at "/webdav/{name}" ──────────────────────────────
      for (var cfg : vaults) {
         // Relative vault directories resolve against the working directory, the same rule used
         // for the global argus file.
         var docBase = resolveDocBase(cfg.getBaseDir());
         var ctx = tomcat.addContext("/webdav/" + cfg.getName(), docBase.toString());
         // accessMap.get returns null for a vault whose rules failed to load, and that null is
         // passed to the servlet.
         var webdavWrapper = Tomcat.addServlet(ctx, "webdav",
               new VaultWebdavServlet(new Vault(cfg), accessMap.get(cfg.getName())));
         // readonly=false lets Tomcat's WebdavServlet accept write methods, and listings=true
         // enables its directory listings.
         webdavWrapper.addInitParameter("readonly", "false");
         webdavWrapper.addInitParameter("listings", "true");
         ctx.addServletMappingDecoded("/*", "webdav");
      }

      tomcat.start();

      var port = config.getPort();
      System.out.println("Plutus server — port " + port);
      System.out.println();
      System.out.println("  Web UI   http://localhost:" + port + "/");
      System.out.println("  Token    http://localhost:" + port + "/t/{token}");
      System.out.println();
      System.out.println("  WebDAV (multi-vault):  http://localhost:" + port + "/webdav/");
      for (var cfg : vaults)
         System.out.printf("    %-20s  http://localhost:%d/webdav/%s/%n",
               cfg.getName(), port, cfg.getName());
      System.out.println();
      System.out.println("Press Ctrl+C to stop.");

      // This keeps the calling thread, and thus start, blocked until the Tomcat server is stopped.
      tomcat.getServer().await();
   }

   private static Path resolveDocBase(Path baseDir) {

      // An absolute base directory is returned unchanged; "vaults/docs" started from /home/u
      // becomes /home/u/vaults/docs.
      var cwd = Path.of("").toAbsolutePath();
      return baseDir.isAbsolute() ? baseDir : cwd.resolve(baseDir);
   }
}
