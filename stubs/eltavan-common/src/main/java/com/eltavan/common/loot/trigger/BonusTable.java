// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bonus rows by moment, matched by name pattern (case-insensitive, {@code *} matches any run). The best match is
 * the exact name, else the pattern with the most literal characters; ties go to the earlier row.
 */
public final class BonusTable<E extends BonusEntry> {

    /** One row: its pattern and entry. */
    public record Row<E extends BonusEntry>(@Nonnull String pattern, @Nonnull E entry) {
        @Nonnull
        public static <E extends BonusEntry> Row<E> of(@Nonnull String pattern, @Nonnull E entry) {
            return new Row<>(pattern, entry);
        }
    }

    private final List<Row<E>> rows;
    private final List<Pattern> compiled;

    private BonusTable(@Nonnull List<Row<E>> rows) {
        this.rows = Collections.unmodifiableList(rows);
        List<Pattern> c = new ArrayList<>(rows.size());
        for (Row<E> r : rows) c.add(compile(r.pattern()));
        this.compiled = c;
    }

    @Nonnull
    public static <E extends BonusEntry> BonusTable<E> fold(@Nonnull List<Row<E>> rows) {
        List<Row<E>> kept = new ArrayList<>();
        for (Row<E> r : rows) if (r != null && !r.pattern().isBlank()) kept.add(r);
        return new BonusTable<>(kept);
    }

    /** The pattern as a regex, or null when it is blank. */
    @Nullable
    static Pattern compile(@Nonnull String pattern) {
        String p = pattern.trim().toLowerCase(Locale.ROOT);
        if (p.isEmpty()) return null;
        StringBuilder re = new StringBuilder();
        String[] parts = p.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) re.append(".*");
            re.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(re.toString());
    }

    /** The best row of {@code moment} for {@code name}, or null. */
    @Nullable
    public E bestFor(@Nonnull BonusMoment moment, @Nullable String name) {
        if (name == null || name.isBlank()) return null;
        String n = name.toLowerCase(Locale.ROOT);
        E best = null;
        int bestScore = -1;
        for (int i = 0; i < rows.size(); i++) {
            Row<E> r = rows.get(i);
            Pattern p = compiled.get(i);
            if (r.entry().moment() != moment || p == null || !p.matcher(n).matches()) continue;
            String pat = r.pattern().trim();
            int score = pat.contains("*") ? pat.replace("*", "").length() : Integer.MAX_VALUE;
            if (score > bestScore) {
                best = r.entry();
                bestScore = score;
            }
        }
        return best;
    }

    @Nonnull
    public List<Row<E>> rows() {
        return rows;
    }

    @Nonnull
    public List<E> entries() {
        List<E> out = new ArrayList<>(rows.size());
        for (Row<E> r : rows) out.add(r.entry());
        return out;
    }

    public int size() {
        return rows.size();
    }
}
