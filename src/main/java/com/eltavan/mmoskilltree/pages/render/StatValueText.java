package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.reward.StatSourceAggregator;

import javax.annotation.Nonnull;

/**
 * Typed, translated rendering for stat-source magnitudes.
 *
 * <p>Values are rounded to a fixed grain and passed as typed {@link Number}
 * arguments (a {@code long} when whole, so no {@code .0} is rendered) into the
 * {@code ui.statsource.value_*} keys. A negative value switches to the
 * matching {@code *_negative} key with the magnitude as argument.
 */
public final class StatValueText {

    private StatValueText() {}

    /**
     * A typed {@code ui.statsource.*} spelling: the key plus the {@link Number}
     * args for its tokens.
     */
    record Spelling(@Nonnull String key, @Nonnull Number... args) {

        /** The translated message with the typed args. */
        @Nonnull
        Message message() {
            // The cast spreads the args as varargs instead of passing the array as a single
            // argument.
            return Msg.tr(key, (Object[]) args);
        }

        /**
         * The same key/args rendered to one flat English String, with each
         * argument formatted as a decimal.
         */
        @Nonnull
        String plain() {
            Object[] text = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                // Each number is reformatted as a decimal string because this English-only
                // rendering takes text arguments.
                text[i] = NumberFormatter.decimal(args[i].doubleValue());
            }
            return Messages.getForLang("en", key, text);
        }
    }

    /**
     * Translated, signed stat value: percent or flat depending on the key's
     * percent policy, with the {@code *_negative} key for reductions.
     *
     * @param value the stat value
     * @param key   the {@link StatSourceAggregator.StatKey} (carries the percent policy)
     */
    @Nonnull
    public static Message signed(double value, @Nonnull StatSourceAggregator.StatKey key) {
        return signedSpelling(value, key).message();
    }

    /**
     * The PERCENT fork of {@link #signed}: the fraction is scaled ×100 to percent
     * points before rounding.
     */
    @Nonnull
    public static Message signedPercent(double fraction) {
        return signedPercentSpelling(fraction).message();
    }

    /**
     * The FLAT fork of {@link #signed}: the value is rounded unscaled.
     */
    @Nonnull
    public static Message signedFlat(double value) {
        return signedFlatSpelling(value).message();
    }

    /**
     * Unsigned variant of {@link #signed} using the {@code *_bare} keys.
     */
    @Nonnull
    public static Message bare(double value, @Nonnull StatSourceAggregator.StatKey key) {
        return bareSpelling(value, key).message();
    }

    /** The typed spelling behind {@link #signed(double, StatSourceAggregator.StatKey)}. */
    @Nonnull
    static Spelling signedSpelling(double value, @Nonnull StatSourceAggregator.StatKey key) {
        return key.isPercent() ? signedPercentSpelling(value) : signedFlatSpelling(value);
    }

    /** The typed spelling behind {@link #signedPercent}. */
    @Nonnull
    static Spelling signedPercentSpelling(double fraction) {
        // Rounding uses the magnitude, and the sign is carried by choosing the key, so the key
        // text supplies the minus sign.
        Number magnitude = percentPoints(Math.abs(fraction));
        return isNegative(fraction, magnitude)
                ? new Spelling("ui.statsource.value_pct_negative", magnitude)
                : new Spelling("ui.statsource.value_pct", magnitude);
    }

    /** The typed spelling behind {@link #signedFlat}. */
    @Nonnull
    static Spelling signedFlatSpelling(double value) {
        Number magnitude = typed(Math.abs(value));
        return isNegative(value, magnitude)
                ? new Spelling("ui.statsource.value_flat_negative", magnitude)
                : new Spelling("ui.statsource.value_flat", magnitude);
    }

    /** A reduction iff negative AND not rounded to zero, so a tiny negative renders as plain "0". */
    private static boolean isNegative(double value, @Nonnull Number magnitude) {
        // For example -0.00001 rounds to 0, so it takes the plain key and does not render as a
        // negative zero.
        return value < 0.0 && magnitude.doubleValue() != 0.0;
    }

    /** The typed spelling behind {@link #bare}. */
    @Nonnull
    static Spelling bareSpelling(double value, @Nonnull StatSourceAggregator.StatKey key) {
        // Bare keys pass the signed value directly, so a negative value keeps its minus sign in
        // the argument.
        return key.isPercent()
                ? new Spelling("ui.statsource.value_pct_bare", percentPoints(value))
                : new Spelling("ui.statsource.value_flat_bare", typed(value));
    }

    /**
     * A flat/raw magnitude as a typed argument, rounded to a 0.1 grain and
     * finalized to {@code long} when whole.
     */
    @Nonnull
    public static Number typed(double value) {
        return rounded(value, 10.0);
    }

    /**
     * A factor as a typed argument, rounded to a 0.01 grain
     * ({@code 1.518} → {@code 1.52}) and finalized to {@code long} when whole.
     */
    @Nonnull
    public static Number factor(double value) {
        return rounded(value, 100.0);
    }

    /** Rounds to a 1/{@code scale} grain, finalized so whole values carry no {@code .0}. */
    @Nonnull
    private static Number rounded(double value, double scale) {
        // Example: 1.518 at scale 100 gives 151.8, rounds to 152 and becomes 1.52; Math.round
        // rounds halves upward.
        double rounded = Math.round(value * scale) / scale;
        // A whole result is narrowed to long so that, for instance, 20.0 renders as "20".
        return rounded == Math.rint(rounded) ? (Number) (long) rounded : (Number) rounded;
    }

    /**
     * A fraction as percent points ({@code 0.2} → {@code 20}), rounded like
     * {@link #typed}.
     */
    @Nonnull
    public static Number percentPoints(double fraction) {
        // Scaling comes before rounding, so 0.1234 becomes 12.34 and then 12.3 percent points.
        return typed(fraction * 100.0);
    }

}
