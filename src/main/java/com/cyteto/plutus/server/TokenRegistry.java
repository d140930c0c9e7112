/*
 * Holds access tokens in a concurrent map from token to principal and optional expiry. issue
 * creates entries, resolve returns the principal and removes an expired entry when it meets one,
 * and revoke and revokeAll delete entries. An expired token leaves the map only when resolved or
 * revoked.
 */
package com.cyteto.plutus.server;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory registry of access tokens (UUID → principal + optional expiry). */
public class TokenRegistry {

   /**
    * A null expiry means the token never expires.
    */
   private record Entry(String principal, Instant expiry) {
   }

   private final ConcurrentHashMap<String, Entry> tokens = new ConcurrentHashMap<>();

   public String issue(String principal, Duration ttl) {

      // Removing the four hyphens from a random UUID's 36-character form leaves a 32-character hex
      // token.
      var token = UUID.randomUUID().toString().replace("-", "");
      // A null ttl produces a token with no expiry.
      var expiry = ttl != null ? Instant.now().plus(ttl) : null;
      tokens.put(token, new Entry(principal, expiry));
      System.out.println("[token] issued principal=" + principal
            + (expiry != null ? " expires=" + expiry : " no-expiry"));
      return token;
   }

   /** Returns the principal for a valid, unexpired token. */
   public Optional<String> resolve(String token) {

      if (token == null)
         return Optional.empty();
      var e = tokens.get(token);
      if (e == null)
         return Optional.empty();
      // isAfter is strict, so a token is still accepted at exactly its expiry instant.
      if (e.expiry() != null && Instant.now().isAfter(e.expiry())) {
         tokens.remove(token);
         System.out.println("[token] expired principal=" + e.principal());
         return Optional.empty();
      }
      return Optional.of(e.principal());
   }

   public void revoke(String token) {

      var e = tokens.remove(token);
      if (e != null)
         System.out.println("[token] revoked principal=" + e.principal());
   }

   public void revokeAll(String principal) {

      // Removes every token of the principal and logs one line per token removed.
      tokens.entrySet().removeIf(en -> {
         if (en.getValue().principal().equals(principal)) {
            System.out.println("[token] revoked principal=" + principal);
            return true;
         }
         return false;
      });
   }
}
