package com.eltavan.mmoskilltree.reward;

import com.eltavan.mmoskilltree.reward.effects.AbilityUnlockEffect;
import com.eltavan.mmoskilltree.reward.effects.NoOpEffect;
import com.eltavan.mmoskilltree.reward.effects.PassiveEffect;
import com.eltavan.mmoskilltree.reward.effects.StatHealthEffect;
import com.eltavan.mmoskilltree.reward.effects.StatManaEffect;
import com.eltavan.mmoskilltree.reward.effects.StatStaminaEffect;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Singleton registry for reward effect handlers.
 * Manages built-in handlers for each reward type.
 */
public class RewardEffectRegistry {

    /**
     * Lazy initialisation without synchronisation: concurrent first calls to getInstance could
     * each build a registry, and one thread's registerHandler calls could then be lost.
     */
    private static RewardEffectRegistry instance;

    /**
     * EnumMap keeps one handler per reward type, so registering a type again replaces the earlier
     * handler; a type never registered yields null, not a default handler.
     */
    private final Map<SkillRewardType, RewardEffectHandler> handlers = new EnumMap<>(SkillRewardType.class);

    private RewardEffectRegistry() {
        registerDefaultHandlers();
    }

    public static RewardEffectRegistry getInstance() {
        if (instance == null) {
            instance = new RewardEffectRegistry();
        }
        return instance;
    }

    /**
     * Register the default handlers for built-in reward types.
     */
    private void registerDefaultHandlers() {
        // A single PassiveEffect instance is shared by every passive type, so it must keep no
        // per-reward state.
        PassiveEffect passive = new PassiveEffect();

        // Passive stat effects.
        handlers.put(SkillRewardType.BONUS_XP, passive);
        handlers.put(SkillRewardType.STAT_DAMAGE, passive);
        handlers.put(SkillRewardType.STAT_DEFENSE, passive);
        handlers.put(SkillRewardType.LUCK, passive);
        handlers.put(SkillRewardType.CRITICAL_CHANCE, passive);
        handlers.put(SkillRewardType.LIFESTEAL, passive);
        handlers.put(SkillRewardType.COMBO_DAMAGE, passive);
        handlers.put(SkillRewardType.DODGE_COUNTERATTACK, passive);
        handlers.put(SkillRewardType.FALL_DAMAGE_REDUCTION, passive);
        handlers.put(SkillRewardType.PARRY_COUNTERATTACK, passive);
        handlers.put(SkillRewardType.PARRY_REFLECT, passive);
        handlers.put(SkillRewardType.PARRY_STAMINA_DRAIN, passive);
        handlers.put(SkillRewardType.PARRY_STUN_DAMAGE, passive);
        handlers.put(SkillRewardType.HEALTH_REGEN, passive);
        handlers.put(SkillRewardType.MANA_REGEN, passive);

        handlers.put(SkillRewardType.FLAT_DAMAGE, passive);
        handlers.put(SkillRewardType.FLAT_LIFESTEAL, passive);
        handlers.put(SkillRewardType.FLAT_COMBO_DAMAGE, passive);
        // Ability modifiers (cooldown / effect duration / ability mod).
        handlers.put(SkillRewardType.COOLDOWN_REDUCTION, passive);
        handlers.put(SkillRewardType.EFFECT_DURATION, passive);
        handlers.put(SkillRewardType.ABILITY_MOD, passive);
        // Entity-stat rewards.
        handlers.put(SkillRewardType.STAT_HEALTH, new StatHealthEffect());
        handlers.put(SkillRewardType.STAT_STAMINA, new StatStaminaEffect());
        handlers.put(SkillRewardType.STAT_MANA, new StatManaEffect());

        // Ability unlocks get their own handler and are not treated as passive, unlike
        // ABILITY_MOD.
        handlers.put(SkillRewardType.ABILITY_UNLOCK, new AbilityUnlockEffect());
        handlers.put(SkillRewardType.SCHOOL_RESIST, passive);

        // Reward types handled by a no-op effect.
        NoOpEffect noOp = new NoOpEffect();
        handlers.put(SkillRewardType.STAT_SPEED, noOp);
        handlers.put(SkillRewardType.KNOCKBACK_RESISTANCE, noOp);
        handlers.put(SkillRewardType.HASTE, noOp);
        handlers.put(SkillRewardType.FORTUNE, noOp);
        handlers.put(SkillRewardType.VEIN_MINER, noOp);
    }

    /**
     * Register a custom handler for a reward type.
     *
     * @param type The reward type
     * @param handler The handler to use
     */
    public void registerHandler(@Nonnull SkillRewardType type, @Nonnull RewardEffectHandler handler) {
        // This can also override a built-in default, including the shared passive handler for one
        // type.
        handlers.put(type, handler);
    }

    /**
     * Get the handler for a reward type.
     *
     * @param type The reward type
     * @return The handler, or null if none registered
     */
    public RewardEffectHandler getHandler(@Nonnull SkillRewardType type) {
        return handlers.get(type);
    }

    /**
     * Apply a reward's effect.
     *
     * @param ctx The effect context
     * @param reward The reward to apply
     */
    public void applyEffect(@Nonnull RewardEffectContext ctx, @Nonnull SkillReward reward) {
        RewardEffectHandler handler = handlers.get(reward.getType());
        // A type with no handler is skipped silently, with nothing logged.
        if (handler != null) {
            try {
                handler.onClaim(ctx, reward);
            } catch (Exception e) {
                SafeLog.severe("Failed to apply effect for reward " + reward.getId() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Remove a reward's effect.
     *
     * @param ctx The effect context
     * @param reward The reward to remove
     */
    public void removeEffect(@Nonnull RewardEffectContext ctx, @Nonnull SkillReward reward) {
        RewardEffectHandler handler = handlers.get(reward.getType());
        if (handler != null) {
            try {
                handler.onRemove(ctx, reward);
            } catch (Exception e) {
                SafeLog.severe("Failed to remove effect for reward " + reward.getId() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Cache all stat indices.
     */
    public void cacheStatIndices() {
        StatModifierUtil.cacheIndices();
    }
}
