/*
 * Plays a sound event at a world position after resolving its id through the SoundEvent asset map.
 * The four-argument overload is quiet: an id missing from the map returns silently and failures
 * log at fine level. Passing warnOnMissing true turns both into warnings. contextLabel prefixes
 * every log line so the calling ability can be told apart.
 */
package com.eltavan.mmoskilltree.ability.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

public final class AbilitySoundUtil {

    private AbilitySoundUtil() {}

    public static void playSound(@Nullable String soundEventId,
                                 @Nonnull Vector3d position,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull String contextLabel) {
        // Defaults warnOnMissing to false, the quiet mode.
        playSound(soundEventId, position, store, contextLabel, false);
    }

    public static void playSound(@Nullable String soundEventId,
                                 @Nonnull Vector3d position,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull String contextLabel,
                                 boolean warnOnMissing) {
        // Only null is rejected here; an empty string still goes through the asset-map lookup.
        if (soundEventId == null) return;
        try {
            int soundIdx = SoundEvent.getAssetMap().getIndex(soundEventId);
            // Integer.MIN_VALUE marks an id missing from the asset map.
            if (soundIdx == Integer.MIN_VALUE) {
                if (warnOnMissing) {
                    SafeLog.warn(contextLabel + " sound '" + soundEventId
                            + "' not in SoundEvent registry");
                }
                return;
            }
            // The filter lambda returns true for every ref, so no entity is excluded from hearing
            // the sound.
            SoundUtil.playSoundEvent3d(soundIdx,
                    position.x, position.y, position.z,
                    ref -> true, store);
        } catch (Throwable t) {
            String msg = contextLabel + " sound (" + soundEventId + ") failed: " + t.getMessage();
            // Errors follow the same switch as the missing-id case: warning when warnOnMissing is
            // set, fine otherwise.
            if (warnOnMissing) SafeLog.warn(msg); else SafeLog.fine(msg);
        }
    }

}
