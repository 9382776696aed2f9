// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.title;

import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.progress.runtime.ProgressionRuntime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The titles players can wear: every published achievement tagged {@value #TAG}; unlocking the achievement earns
 * its title (its title text). Rebuilt when the achievement catalog is republished.
 */
public final class TitleConfig {

    public static final String TAG = "title";

    private static final TitleConfig INSTANCE = new TitleConfig();

    private Collection<Achievement> builtFrom;
    private List<Achievement> titles = List.of();

    private TitleConfig() {}

    @Nonnull
    public static TitleConfig getInstance() {
        return INSTANCE;
    }

    /** The title achievements, in catalog order (rebuilt when the catalog changed). */
    @Nonnull
    public synchronized List<Achievement> titles() {
        Collection<Achievement> catalog = ProgressionRuntime.achievements().achievements();
        if (catalog != builtFrom) rebuild(catalog);
        return titles;
    }

    /** Builds the title list from the current catalog now. */
    public synchronized void rebuild() {
        rebuild(ProgressionRuntime.achievements().achievements());
    }

    private void rebuild(@Nonnull Collection<Achievement> catalog) {
        List<Achievement> out = new ArrayList<>();
        for (Achievement a : catalog) {
            for (String tag : a.tags()) {
                if (TAG.equals(tag.trim().toLowerCase(Locale.ROOT))) {
                    out.add(a);
                    break;
                }
            }
        }
        titles = List.copyOf(out);
        builtFrom = catalog;
    }

    @Nullable
    public Achievement title(@Nullable String id) {
        for (Achievement a : titles()) if (a.id().equals(id)) return a;
        return null;
    }

    /** Whether any title can be earned on this server. */
    public boolean anyOnOffer() {
        for (Achievement a : titles()) if (a.available()) return true;
        return false;
    }
}
