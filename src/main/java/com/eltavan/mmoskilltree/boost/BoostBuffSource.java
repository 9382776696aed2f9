package com.eltavan.mmoskilltree.boost;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.effect.buff.BuffScope;
import com.eltavan.common.effect.buff.TimedBuff;
import com.eltavan.common.effect.buff.TimedBuffSource;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The XP boosts rendered onto the buff rail via the shared timed-buff runtime: one timed buff per
 * active boost of the viewer, as reported by {@link XpBoostService}, ending at the boost's expiry.
 */
final class BoostBuffSource implements TimedBuffSource {

    /** Key prefix for the boost buffs. */
    static final String KEY_PREFIX = "mmoskilltree:boost:";

    /** Boost {@code effect} ids already warned about — warn once per bad id, not once per viewer per poll. */
    private static final Set<String> WARNED_EFFECTS = ConcurrentHashMap.newKeySet();

    @Override
    @Nonnull
    public Collection<TimedBuff> buffsOf(@Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref) {
        // The skill component may be absent; the boost service receives it as it is.
        SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, SkillComponent.TYPE);
        List<TimedBuff> buffs = new ArrayList<>();
        for (ActiveBoost boost : XpBoostService.getInstance().getActiveBoosts(skills)) {
            // Keyed by boost id.
            buffs.add(new TimedBuff(
                    KEY_PREFIX + boost.getBoostId(),
                    knownEffect(boost.getEffect()),
                    scopeOf(boost.getScope()),
                    boost.getStartTime() + boost.getDurationMs()));
        }
        return buffs;
    }

    /**
     * Only an {@code ALL_PLAYERS} boost is server-wide; every other scope is personal.
     */
    @Nonnull
    static BuffScope scopeOf(@Nonnull BoostScope scope) {
        return scope == BoostScope.ALL_PLAYERS ? BuffScope.SERVER : BuffScope.PERSONAL;
    }

    /**
     * Resolve a boost's authored {@code effect} id against the loaded {@code EntityEffect} registry.
     * An unknown id WARNs once and falls back to the default tile ({@code null}).
     */
    @Nullable
    private static String knownEffect(@Nullable String effect) {
        if (effect == null) return null;
        // The asset map returns Integer.MIN_VALUE for an id it does not hold.
        if (EntityEffect.getAssetMap().getIndex(effect) != Integer.MIN_VALUE) return effect;
        // Deduplicated case-insensitively, so "Fire" and "fire" warn once between them; the set is
        // never cleared.
        if (WARNED_EFFECTS.add(effect.toLowerCase(Locale.ROOT))) {
            SafeLog.warn(
                    "[boost] a boost names the effect '" + effect + "', which no loaded pack ships; "
                    + "it shows on the default boost tile instead");
        }
        return null;
    }
}
