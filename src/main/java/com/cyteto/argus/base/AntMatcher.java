package com.cyteto.argus.base;

/**
 * Ant-style glob pattern matching.
 *
 * <h2>Rules</h2>
 * <ul>
 *   <li>Patterns and paths are split on {@code '/'}</li>
 *   <li>{@code **} matches zero or more path segments</li>
 *   <li>{@code *} matches any characters within a single segment (no {@code '/'})</li>
 *   <li>{@code ?} matches exactly one character within a segment</li>
 *   <li>Patterns NOT starting with {@code '/'} auto-prepend {@code **\/}, so they match
 *       at any depth (e.g. {@code "*.java"} matches {@code "foo/bar.java"})</li>
 *   <li>Matching is case-sensitive</li>
 * </ul>
 */
public final class AntMatcher {

    private AntMatcher() {}

    /**
     * Returns {@code true} if {@code path} matches {@code antPattern}.
     *
     * @param antPattern Ant-style glob (e.g. {@code "/componentSchema/**\/*.yml"})
     * @param path       actual path (e.g. {@code "/componentSchema/widgets/Button.yml"})
     */
    public static boolean matches(final String antPattern, final String path) {
        if (antPattern == null || path == null) return false;
        final String pattern = antPattern.startsWith("/") ? antPattern : "**/" + antPattern;
        // The limit of -1 keeps trailing empty segments, so "a/" splits into ["a", ""] and does
        // not match the pattern "a".
        final String[] patternSegs = pattern.split("/", -1);
        final String[] pathSegs = path.split("/", -1);
        return matchSegs(patternSegs, 0, pathSegs, 0);
    }

    private static boolean matchSegs(final String[] pat, int pi,
                                     final String[] ps, int si) {
        while (pi < pat.length) {
            final String seg = pat[pi];
            if ("**".equals(seg)) {
                // Skip all consecutive **
                while (pi < pat.length && "**".equals(pat[pi])) pi++;
                if (pi == pat.length) return true; // ** at end matches everything
                // Try matching rest of pattern at every subsequent position
                for (int i = si; i <= ps.length; i++) {
                    if (matchSegs(pat, pi, ps, i)) return true;
                }
                return false;
            }
            if (si >= ps.length) return false;
            if (!matchSeg(seg, ps[si])) return false;
            pi++;
            si++;
        }
        // The whole path must be consumed. A path longer than a pattern with no ** never matches.
        return si == ps.length;
    }

    /** Matches a single path segment against a pattern segment containing {@code *} wildcards. */
    private static boolean matchSeg(final String pat, final String str) {
        return matchChars(pat, 0, str, 0);
    }

    private static boolean matchChars(final String pat, int pi,
                                      final String str, int si) {
        while (pi < pat.length()) {
            final char pc = pat.charAt(pi);
            if (pc == '*') {
                // Skip consecutive *
                while (pi < pat.length() && pat.charAt(pi) == '*') pi++;
                if (pi == pat.length()) return true; // * at end matches rest of segment
                // Try matching the rest at every subsequent position
                for (int i = si; i <= str.length(); i++) {
                    if (matchChars(pat, pi, str, i)) return true;
                }
                return false;
            }
            if (si >= str.length()) return false;
            // '?' matches any single character but needs one to be present. Every other character
            // must be equal, case included.
            if (pc != '?' && pc != str.charAt(si)) return false;
            pi++;
            si++;
        }
        return si == str.length();
    }

}
