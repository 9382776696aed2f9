package com.eltavan.mmoskilltree.ability.util;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.instance.effect.EntityEffectService;
import com.eltavan.mmoskilltree.ability.modifier.AbilityChannels;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Status-effect attachment with optional caster-driven duration scaling; failures report false
 * instead of throwing.
 */
public final class AbilityStatusEffectUtil {

    private AbilityStatusEffectUtil() {}

    /**
     * Multiplier on a status {@code durationSeconds} from the caster's {@code effect-duration}
     * channel, resolved through {@link SkillTreeService#resolveEffectDurationBonus} and applied via
     * {@link AbilityChannels#applyDurationBonusPercent}. 1.0 (unchanged) when the store or caster is
     * missing, the caster ref is invalid, or the read fails.
     */
    public static float durationMultiplierFor(@Nullable Store<EntityStore> store,
                                              @Nullable Ref<EntityStore> caster) {
        // Returns the neutral multiplier so callers can multiply unconditionally without their own
        // null checks.
        if (store == null || caster == null || !caster.isValid()) return 1f;
        try {
            // A null third argument is passed through to the resolver unchanged.
            double bonus = SkillTreeService.resolveEffectDurationBonus(store, caster, null);
            return (float) AbilityChannels.applyDurationBonusPercent(1.0, bonus);
        } catch (Throwable t) {
            SafeLog.fine("AbilityStatusEffectUtil: effect-duration channel read failed: " + t.getMessage());
            // A failed channel read falls back to 1, the unscaled duration, instead of failing the
            // attach.
            return 1f;
        }
    }

    /**
     * Apply a status effect to {@code target}, scaling {@code durationSeconds} by the caster's
     * {@code effect-duration} channel when a {@code caster} ref is supplied (see
     * {@link #durationMultiplierFor}); no caster argument applies the duration unchanged. The
     * timed apply itself is delegated to {@link EntityEffectService#applyTimed} with the given
     * {@code overlap}. Returns {@code false} for a null/empty asset id or when the effect did not apply.
     */
    public static boolean tryAttach(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> target,
                                    @Nullable String assetId,
                                    float durationSeconds,
                                    @Nonnull OverlapBehavior overlap,
                                    @Nullable Ref<EntityStore> caster) {
        // Checked before the duration read, so an empty id never touches the skill-tree service.
        if (assetId == null || assetId.isEmpty()) return false;
        // Scale by the caster's effect-duration channel before applying.
        float effectiveDuration = durationSeconds * durationMultiplierFor(store, caster);
        // A false result covers a missing asset, a missing controller or an engine reject; the log
        // line lists these together.
        boolean applied = EntityEffectService.applyTimed(target, assetId, effectiveDuration, overlap, store);
        if (!applied) {
            SafeLog.fine("AbilityStatusEffectUtil: attach '" + assetId
                    + "' did not apply (missing asset, no controller, or engine reject)");
        }
        return applied;
    }

    /** Convenience overload: caster-advancement duration scale OFF, caller-supplied overlap. */
    public static boolean tryAttach(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> target,
                                    @Nullable String assetId,
                                    float durationSeconds,
                                    @Nonnull OverlapBehavior overlap) {
        // A null caster makes durationMultiplierFor return 1, so the duration is applied as given.
        return tryAttach(store, target, assetId, durationSeconds, overlap, null);
    }

    /**
     * Caster-scaled convenience overload (overlap {@link OverlapBehavior#EXTEND}): fold the caster's
     * {@code effect-duration} channel into {@code durationSeconds}.
     */
    public static boolean tryAttach(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> target,
                                    @Nullable String assetId,
                                    float durationSeconds,
                                    @Nullable Ref<EntityStore> caster) {
        // EXTEND is the default overlap for the caster-scaled form.
        return tryAttach(store, target, assetId, durationSeconds, OverlapBehavior.EXTEND, caster);
    }

    /** Convenience overload: caster-advancement duration scale OFF, overlap {@link OverlapBehavior#EXTEND}. */
    public static boolean tryAttach(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> target,
                                    @Nullable String assetId,
                                    float durationSeconds) {
        // Unscaled duration, EXTEND overlap.
        return tryAttach(store, target, assetId, durationSeconds, OverlapBehavior.EXTEND, null);
    }

    /**
     * CommandBuffer overload for callers that run inside an ECS system tick (deferred mutation).
     * No caster duration scale here. Caller threads the {@code OverlapBehavior} explicitly.
     * Delegates to the same {@link EntityEffectService#applyTimed} as the Store overload.
     */
    public static boolean tryAttach(@Nonnull CommandBuffer<EntityStore> cb,
                                    @Nonnull Ref<EntityStore> target,
                                    @Nullable String assetId,
                                    float durationSeconds,
                                    @Nonnull OverlapBehavior overlap) {
        // No caster scaling on this path; callers inside a system tick must pre-scale
        // durationSeconds themselves if they want the channel applied.
        if (assetId == null || assetId.isEmpty()) return false;
        boolean applied = EntityEffectService.applyTimed(target, assetId, durationSeconds, overlap, cb);
        if (!applied) {
            SafeLog.fine("AbilityStatusEffectUtil: attach '" + assetId
                    + "' did not apply (missing asset, no controller, or engine reject)");
        }
        return applied;
    }
}
