package com.cyteto.argus.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Path template matching with variable capture.
 *
 * <h2>Template syntax</h2>
 * <ul>
 *   <li>{@code {name}} — captures the entire path segment as variable {@code name}</li>
 *   <li>Works within segments too — e.g. {@code {name}.java} captures the name
 *       portion before the {@code .java} suffix</li>
 *   <li>Non-template segments ({@code **}, {@code *}, literals) match as in
 *       {@link AntMatcher}</li>
 * </ul>
 */
public final class PathTemplate {

    /**
     * Matches "{name}" where the name is non-empty and contains no '}'. Only the first variable in
     * a segment is captured, because find() is called once.
     */
    private static final Pattern VAR = Pattern.compile("\\{([^}]+)}");

    private PathTemplate() {}

    /** Returns {@code true} if {@code relPath} matches {@code pattern} (variables match any segment). */
    public static boolean matches(final String pattern, final String relPath) {
        return AntMatcher.matches(toAntPattern(pattern), relPath);
    }

    /**
     * Returns captured variables if {@code relPath} matches {@code pattern}, or {@code null}.
     * Variables are extracted segment by segment using same-structure template comparison.
     */
    public static Map<String, String> extract(final String pattern, final String relPath) {
        // AntMatcher has already checked the structure, so this loop only aligns segments index by
        // index from the start of both strings.
        if (!matches(pattern, relPath)) return null;
        final Map<String, String> vars = new LinkedHashMap<>();
        final String[] pp = pattern.split("/", -1);
        final String[] ps = relPath.split("/", -1);
        int pi = 0, di = 0;
        while (pi < pp.length && di < ps.length) {
            final String seg = pp[pi];
            // Segments after a ** cannot be aligned one-to-one, so variables there are matched but
            // never captured.
            if ("**".equals(seg)) break; // can't extract variables across ** boundaries
            final Matcher m = VAR.matcher(seg);
            if (m.find()) {
                final String varName = m.group(1);
                final String prefix  = seg.substring(0, m.start());
                final String suffix  = seg.substring(m.end());
                final String value   = ps[di];
                if (value.startsWith(prefix) && value.endsWith(suffix)) {
                    // Example: for segment "{name}.java" and value "Button.java", end = 11 - 5 =
                    // 6, so name = "Button".
                    final int end = value.length() - suffix.length();
                    // prefix and suffix must not overlap
                    if (end >= prefix.length())
                        vars.put(varName, value.substring(prefix.length(), end));
                }
            }
            pi++;
            di++;
        }
        return vars;
    }

    /** Replaces all {@code {var}} segments with {@code '*'} to produce an Ant pattern. */
    static String toAntPattern(final String pattern) {
        return VAR.matcher(pattern).replaceAll("*");
    }

}
