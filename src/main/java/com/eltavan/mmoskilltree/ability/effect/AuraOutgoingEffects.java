package com.eltavan.mmoskilltree.ability.effect;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.effect.grid.EffectBodies;
import com.eltavan.common.effect.grid.RuntimeEffectGrid;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runtime effects that raise every damage hit an entity deals by a set
 * percent while the effect is active — the delivery half of toggled buff
 * auras. One invisible timed effect is generated per channel and whole
 * percent, whose damage modifiers scale outgoing damage.
 *
 * <h3>Channels — one effect per slot</h3>
 * The channel is the aura's sanitized arm slot, or {@code "aura"} when no
 * slot is given. Granting on a channel replaces that channel's previous
 * effect.
 *
 * <h3>Duration</h3>
 * The caller passes the seconds left to {@link #apply}, and the effect is
 * granted for that long, so it lapses at the aura's window end. An
 * already-expired window grants nothing.
 *
 * <h3>Tuning contract</h3>
 * Balance lives in the ability's authored Multiplier, never in these assets:
 * bonuses are bucketed to whole percents, and below +1% no effect is
 * granted at all.
 *
 */
public final class AuraOutgoingEffects {

    /** Generated asset id prefix. */
    public static final String PREFIX = "MMO_AuraOutgoing_";

    /** Pack key the generated effects are registered under. */
    private static final String PACK_KEY = "mmoskilltree";

    /** Root damage causes the bonus applies to. */
    private static final List<String> ROOT_CAUSES =
            List.of("Physical", "Projectile", "Elemental");

    private static final String COMMENT =
            "Runtime-generated buff aura bonus: an invisible timed effect raising every hit its "
                    + "carrier deals by this percent while it lasts. One asset per aura slot and value, "
                    + "shared by everyone on that value. Tune an aura through its ability's Multiplier, "
                    + "never by overriding this asset.";

    @Nonnull
    private static final RuntimeEffectGrid GRID = new RuntimeEffectGrid(PREFIX, PACK_KEY,
            bucket -> EffectBodies.damageModifiers("OutgoingDamage", ROOT_CAUSES,
                    "Percent", bucket.value() / 100.0, COMMENT, false));

    private AuraOutgoingEffects() {}

    /** Whole-percent bonus bucket for a damage multiplier. */
    public static int percentFor(double multiplier) {
        // The bonus is the part above 1.0, in percent. Example: 1.25 gives 25, and anything at or
        // below 1.0 clamps to 0 and grants nothing.
        return RuntimeEffectGrid.bucketFor((multiplier - 1.0) * 100.0, 0,
                Integer.MAX_VALUE);
    }

    /** Sanitized channel for an arm slot; {@code "aura"} when the slot is
     *  empty. */
    @Nonnull
    public static String channelFor(@Nullable String slot) {
        if (slot == null || slot.isBlank()) return "aura";
        // Lowercases and maps every other character to underscore, so "Dodge-2" and "dodge_2"
        // share one channel and thus one effect.
        return slot.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * Grant + refresh the outgoing-damage bonus for {@code seconds} on the
     * given channel (slot). Percents under the first whole bucket and
     * already-expired windows grant nothing.
     */
    public static void apply(@Nonnull ComponentAccessor<EntityStore> accessor,
                             @Nonnull Store<EntityStore> store,
                             @Nonnull Ref<EntityStore> targetRef,
                             @Nullable String slot, double multiplier, float seconds) {
        int percent = percentFor(multiplier);
        if (percent <= 0 || seconds <= 0f) return;
        RuntimeEffectGrid.Bucket bucket = new RuntimeEffectGrid.Bucket(channelFor(slot), percent);
        // Captured before the first grant so the world-thread callback can subtract the time spent
        // waiting for it.
        long startedAt = System.currentTimeMillis();
        try {
            // The world-thread re-apply recomputes the remaining window, so
            // time spent queued is not granted on top of it.
            Runnable onLanded = RuntimeEffectGrid.onWorldThread(
                    store.getExternalData().getWorld(), () -> {
                float left = seconds - (System.currentTimeMillis() - startedAt) / 1000.0f;
                if (left > 0f) GRID.applyTimedExclusive(store, targetRef, bucket, left, null);
            });
            // Grants the full window through the caller's accessor now; onLanded then re-grants
            // only the remainder through the store on the world thread.
            GRID.applyTimedExclusive(accessor, targetRef, bucket, seconds, onLanded);
        } catch (Throwable t) {
            SafeLog.fine("AuraOutgoingEffects: apply '" + GRID.effectId(bucket)
                    + "' failed: " + t.getMessage());
        }
    }
}
