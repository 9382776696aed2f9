// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.common.semver;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of versions: alternatives separated by {@code ||}, each a space-separated list of
 * comparisons that must all hold ({@code >=2.5.1}, {@code <3}, {@code =1.0.0}, {@code ^1.2},
 * {@code ~1.2.3}, a bare version, or {@code *} for any).
 */
public class SemverRange {

    /** Every version. */
    public static final SemverRange WILDCARD = new SemverRange("*", List.of(List.of()));

    private record Comparison(String op, Semver version) {
        boolean test(Semver v) {
            int c = v.compareTo(version);
            return switch (op) {
                case ">=" -> c >= 0;
                case ">" -> c > 0;
                case "<=" -> c <= 0;
                case "<" -> c < 0;
                default -> c == 0;
            };
        }
    }

    private final String text;
    private final List<List<Comparison>> alternatives;

    private SemverRange(String text, List<List<Comparison>> alternatives) {
        this.text = text;
        this.alternatives = alternatives;
    }

    public static SemverRange fromString(String text) {
        List<List<Comparison>> alternatives = new ArrayList<>();
        for (String alt : text.split("\\|\\|")) {
            List<Comparison> all = new ArrayList<>();
            for (String token : alt.trim().split("\\s+")) {
                if (token.isEmpty() || token.equals("*") || token.equalsIgnoreCase("x")) continue;
                parse(token, all);
            }
            alternatives.add(all);
        }
        return new SemverRange(text.trim(), alternatives);
    }

    private static void parse(String token, List<Comparison> out) {
        String op = "=";
        for (String candidate : new String[]{">=", "<=", ">", "<", "=", "^", "~"}) {
            if (token.startsWith(candidate)) {
                op = candidate;
                break;
            }
        }
        String rest = token.startsWith(op) ? token.substring(op.length()) : token;
        Semver v = Semver.fromString(rest);
        switch (op) {
            case "^" -> {
                out.add(new Comparison(">=", v));
                out.add(new Comparison("<", v.getMajor() > 0 ? new Semver(v.getMajor() + 1, 0, 0, null)
                        : new Semver(0, v.getMinor() + 1, 0, null)));
            }
            case "~" -> {
                out.add(new Comparison(">=", v));
                out.add(new Comparison("<", new Semver(v.getMajor(), v.getMinor() + 1, 0, null)));
            }
            default -> out.add(new Comparison(op, v));
        }
    }

    /** Whether the version lies in this range; an unknown (null) version only satisfies a range without bounds. */
    public boolean satisfies(Semver version) {
        if (version == null) return alternatives.stream().anyMatch(List::isEmpty);
        for (List<Comparison> all : alternatives) {
            if (all.stream().allMatch(c -> c.test(version))) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return text;
    }
}
