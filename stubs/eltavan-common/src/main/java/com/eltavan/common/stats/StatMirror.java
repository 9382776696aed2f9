// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.stats;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mirrors a value into a stat channel: the value is held as an additive MAX modifier under a caller key, so
 * several writers can share one stat and each replaces only its own share. Unknown stat ids are ignored.
 */
public final class StatMirror {

    private StatMirror() {}

    /** Writes {@code amount} under {@code key}; a zero amount removes the channel. */
    public static void set(@Nonnull ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> ref,
                           @Nonnull String statId, @Nonnull String key, double amount) {
        if (amount == 0.0) {
            remove(accessor, ref, statId, key);
            return;
        }
        StatChannels.put(accessor, ref, statId, key, amount);
    }

    public static void remove(@Nonnull ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> ref,
                              @Nonnull String statId, @Nonnull String key) {
        StatChannels.remove(accessor, ref, statId, key);
    }
}
