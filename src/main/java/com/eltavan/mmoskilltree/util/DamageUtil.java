package com.eltavan.mmoskilltree.util;

import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Damage cause helpers. Causes are resolved from the damage's cause index through the engine's
 * asset map rather than compared by hardcoded index.
 */
public final class DamageUtil {

    private DamageUtil() {}

    /**
     * The {@link DamageCause} a {@link Damage} carries, or {@code null} when the index resolves to no asset.
     */
    @javax.annotation.Nullable
    public static DamageCause causeOf(@Nonnull Damage damage) {
        // The cause is looked up by index in the engine's asset map each time.
        return DamageCause.getAssetMap().getAsset(damage.getDamageCauseIndex());
    }

    /**
     * True when the damage's resolved cause id equals {@code expectedId} (case-insensitive).
     * Returns false when the cause cannot be resolved.
     *
     * @param expectedId The cause id to match (e.g. {@code "Drowning"}).
     */
    public static boolean isCause(Damage damage, String expectedId) {
        // Any exception from resolving the cause is treated as no match, and the method returns
        // false.
        try {
            DamageCause cause = causeOf(damage);
            if (cause == null) return false;
            String id = cause.getId();
            // A null expectedId throws here, and the catch turns that into false.
            return id != null && expectedId.equalsIgnoreCase(id);
        } catch (Exception e) {
            return false;
        }
    }
}
