package com.eltavan.mmoskilltree.config;

import com.eltavan.common.almanac.page.AlmanacMenuTab;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The per-tab Almanac Menu knobs, expressed as the three words of the {@code MenuTabs} config value.
 *
 * <p>A tab may be shown always, only while live, or hidden. This class is the one place the three words
 * turn into the {@link AlmanacMenuTab.Knobs} the tab record carries, so the config speaks neither the
 * Knobs' vocabulary nor its booleans.
 *
 * <p>An unknown word quietly means {@link #WHENEVER_LISTED}: the worst a bad word can do is keep a tab
 * listed, never hide one.
 */
public final class AlmanacTabSetting {

    /** Show the tab only while live. */
    public static final String WHILE_LIVE = "live";

    /** Never show the tab. */
    public static final String HIDDEN = "hidden";

    /** Always show the tab (the default, and the fallback for a bad word). */
    public static final String WHENEVER_LISTED = "always";

    /**
     * Every accepted word.
     */
    public static final List<String> WORDS = List.of(WHILE_LIVE, HIDDEN, WHENEVER_LISTED);

    /**
     * Not instantiable; the class only holds the word constants and the two static conversions.
     */
    private AlmanacTabSetting() {}

    /**
     * Resolve a config word to its Knobs.
     *
     * @param word a config word; anything unrecognised is treated as {@link #WHENEVER_LISTED}
     * @return the knobs the word stands for
     */
    @Nonnull
    public static AlmanacMenuTab.Knobs knobsFor(@Nullable String word) {
        // A null word becomes the empty string, which falls to the default case, so null also
        // means WHENEVER_LISTED. Trimming and lowercasing let " Live " match WHILE_LIVE.
        String wanted = word == null ? "" : word.trim().toLowerCase(Locale.ROOT);

        AlmanacMenuTab.Knobs knobs;

        switch (wanted) {
            case WHILE_LIVE:
                knobs = new AlmanacMenuTab.Knobs(true, true);

                break;

            case HIDDEN:
                knobs = new AlmanacMenuTab.Knobs(false, false);

                break;

            default:
                // WHENEVER_LISTED, and every unrecognised word.
                knobs = AlmanacMenuTab.Knobs.DEFAULTS;

                break;
        }

        return knobs;
    }

    /**
     * The word a tab's knobs collapse to. A hidden tab is always written as {@link #HIDDEN}.
     *
     * @param knobs a tab's knobs
     * @return the word for those knobs
     */
    @Nonnull
    public static String wordFor(@Nonnull AlmanacMenuTab.Knobs knobs) {
        // Show is checked first, so a tab that is hidden writes back as HIDDEN whatever its
        // onlyWhileLive flag says.
        if (!knobs.show()) {
            return HIDDEN;
        }

        // Round trip: knobsFor("live") gives (true, true), which writes back as "live".
        return knobs.onlyWhileLive() ? WHILE_LIVE : WHENEVER_LISTED;
    }
}
