// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.title;

import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Audits the titles: a title achievement must name a title, and one that can never be earned is reported. */
public final class TitleValidator {

    public static final String DOMAIN = "title";

    private TitleValidator() {}

    /** Audits the titles as last built. */
    @Nonnull
    public static List<Finding> audit() {
        List<Finding> out = new ArrayList<>();
        for (Achievement a : TitleConfig.getInstance().titles()) {
            String label = "Title achievement '" + a.id() + "'";
            if (a.text() == null || a.text().title() == null) {
                out.add(Finding.error(DOMAIN, "NO_TITLE_TEXT", label + " names no title text, so the title shows as "
                        + "its id", a.id()));
            }
            if (!a.available()) {
                out.add(Finding.warning(DOMAIN, "TITLE_UNAVAILABLE", label + " is not available, so nobody can "
                        + "earn its title", a.id()));
            }
        }
        return out;
    }

    /** Rebuilds the titles from the catalog first (the boot audit runs before anything asked for them). */
    @Nonnull
    public static List<Finding> auditForcingBuild() {
        TitleConfig.getInstance().rebuild();
        return audit();
    }
}
