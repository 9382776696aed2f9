package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.reward.StatCeilings;
import com.eltavan.mmoskilltree.reward.StatSourceAggregator;

import javax.annotation.Nonnull;

/**
 * The capped spelling of a stat value for anywhere a {@link StatCeilings}
 * ceiling is reached. Falls back to {@link StatValueText}'s plain spelling
 * whenever there is no ceiling for the key, or the ceiling is not reached,
 * so it can be passed unconditionally.
 */
public final class CappedStatText {

    private CappedStatText() {}

    /**
     * The signed spelling.
     */
    @Nonnull
    public static Message of(double value, @Nonnull StatSourceAggregator.StatKey key) {
        return spelling(value, key, false).message();
    }

    /**
     * The bare spelling for contexts that already carry a sign/verb of their
     * own.
     */
    @Nonnull
    public static Message bare(double value, @Nonnull StatSourceAggregator.StatKey key) {
        return spelling(value, key, true).message();
    }

    /**
     * The plain string counterpart of {@link #of}.
     */
    @Nonnull
    public static String plain(double value, @Nonnull StatSourceAggregator.StatKey key) {
        return spelling(value, key, false).plain();
    }

    /**
     * Picks the capped spelling when the key has a ceiling that value reaches, else the plain
     * signed or bare spelling.
     */
    @Nonnull
    private static StatValueText.Spelling spelling(double value,
                                                   @Nonnull StatSourceAggregator.StatKey key,
                                                   boolean bare) {
        Double ceiling = StatCeilings.of(key);
        // The ceiling value is read separately because the capped spelling shows both the value
        // and the ceiling; a null ceiling always takes the plain spelling.
        if (ceiling != null && StatCeilings.reached(key, value)) {
            // The capped spelling has its own bare and signed keys so a capped value matches the
            // sign convention of the caller's context.
            String localizationKey = bare ? "ui.statsource.value_capped_bare"
                : "ui.statsource.value_capped";
            // Both numbers go through percentPoints, so the capped text shows value and ceiling on
            // the same scale.
            return new StatValueText.Spelling(localizationKey,
                StatValueText.percentPoints(value),
                StatValueText.percentPoints(ceiling));
        }
        return bare ? StatValueText.bareSpelling(value, key)
            : StatValueText.signedSpelling(value, key);
    }
}
