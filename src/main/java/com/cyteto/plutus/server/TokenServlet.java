package com.cyteto.plutus.server;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles {@code /t/{token}} — an alternative login entry point that validates
 * the token, stores the associated principal in the session, and redirects to
 * the file browser.
 */
public class TokenServlet extends HttpServlet {

   private final TokenRegistry registry;

   public TokenServlet(TokenRegistry registry) {
      this.registry = registry;
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp)
         throws IOException {

      var tokenVal = token(req);

      if (tokenVal == null) {
         resp.sendRedirect("/login");
         return;
      }

      var principal = registry.resolve(tokenVal);
      if (principal.isEmpty()) {
         System.out.println("[token] invalid or expired: " + tokenVal);
         resp.sendRedirect("/login");
         return;
      }

      req.getSession(true).setAttribute("principal", principal.get());
      System.out.println("[token] login principal=" + principal.get());
      resp.sendRedirect("/");
   }

   private static String token(HttpServletRequest req) {
      var path = req.getRequestURI()
            .substring(req.getContextPath().length() + req.getServletPath().length())   // → /{token} or /{token}/
            .replaceFirst("^/+", "");                   // → {token} or {token}/
      var parts = path.split("/"); // ["{token}"] or ["{token}", ...]
      var t = parts[0];
      return t.isBlank() ? null : t;
   }
}
