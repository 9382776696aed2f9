package com.eltavan.mmoskilltree.item;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.loot.stamp.StatNamer;
import com.eltavan.common.loot.stamp.StatNamerRegistry;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link StatNamer} for this plugin's stat ids: every {@code MMO_}-prefixed stat and the per-school bonus/resist
 * stats recognized by {@link DamageSchools}. All of them are named through
 * {@link ItemEnhanceDisplay#statLineMsg}; any other id is left to other namers.
 */
public final class MmoStatNames implements StatNamer {

    /** The owned-family prefix. */
    private static final String OWNED_PREFIX = "MMO_";

    private MmoStatNames() {}

    /** Registers this namer with the {@link StatNamerRegistry}. */
    public static void install() {
        // The namer must be registered before stat lines are named, or these ids fall through to
        // other namers.
        StatNamerRegistry.register(new MmoStatNames());
    }

    @Override
    public @Nullable Message name(@Nonnull String statId, double points) {
        // Per-school bonus/resist families are open-ended, so they're claimed by school parse rather than a closed set.
        if (statId.startsWith(OWNED_PREFIX)
                || DamageSchools.schoolOfBonusStat(statId) != null
                || DamageSchools.schoolOfResistStat(statId) != null) {
            // Returning null for any other id lets the registry try the next namer.
            return ItemEnhanceDisplay.statLineMsg(statId, points);
        }
        return null;
    }
}
