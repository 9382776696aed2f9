// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.effect.buff;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A buff with an end time, shown on the player's buff rail as the entity effect {@code effectId} (the
 * library's default buff effect when null) until {@code endsAtMs}.
 */
public record TimedBuff(@Nonnull String key, @Nullable String effectId, @Nonnull BuffScope scope, long endsAtMs) {

    /** Seconds left at {@code nowMs}, 0 when over. */
    public float secondsLeft(long nowMs) {
        return Math.max(0f, (endsAtMs - nowMs) / 1000f);
    }
}
