package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;

import javax.annotation.Nullable;

/**
 * How a {@link SkillReward} is shown as a short chip on the skill-card rewards strip, and whether
 * it can be rolled up into a skill's summary. Holds only the compact value/label forms and the
 * summable/color metadata.
 */
public final class RewardChipFormatter {
    private RewardChipFormatter() {}

    /**
     * Whether a reward rolls up into a skill's summed rewards. Only unconditioned rewards qualify;
     * HP-gated and ability-filtered rewards are conditional and excluded.
     * {@link SkillRewardType#SCHOOL_RESIST} is never summable onto a skill. Otherwise the reward must
     * target all skills or the given skill (custom combat target id or enum target name).
     */
    public static boolean isSummableOnSkillCard(SkillReward reward, String normalizedSkillId) {
        // Conditional rewards only apply in some situations, so folding them into a fixed summary
        // would overstate the skill's bonus.
        if (reward.hasHpConstraint() || reward.hasAbilityIdFilter()) return false;
        // School resistance is excluded before any target check, so even an ALL-targeted resist
        // never sums.
        if (reward.getType() == SkillRewardType.SCHOOL_RESIST) {
            return false;
        }
        // A custom combat target id takes precedence over the enum target; when present, the enum
        // target is not consulted at all.
        if (reward.hasCustomCombatTarget()) {
            return reward.getCustomCombatTargetId().equalsIgnoreCase(normalizedSkillId);
        }
        CombatTarget target = reward.getCombatTarget();
        // ALL matches every skill; otherwise the enum constant name is compared
        // case-insensitively, e.g. a target named MINING matches the id "mining".
        return target == CombatTarget.ALL || target.name().equalsIgnoreCase(normalizedSkillId);
    }

    /**
     * Compact chip label for the skill-card rewards strip, or null for a type that has no short
     * form. A negative value uses the key's {@code _negative} variant with the unsigned magnitude.
     * Built from {@link StatValueText}'s percent points for percentage types.
     */
    @Nullable
    public static Message formatRewardShortMsg(SkillRewardType type, double value) {
        // Negative zero compares equal to 0.0, so -0.0 takes the positive key.
        boolean negative = value < 0.0;
        double magnitude = Math.abs(value);
        // Types without a case here, including SCHOOL_RESIST and ABILITY_UNLOCK, return null, so
        // callers must handle a missing chip.
        switch (type) {
            case STAT_HEALTH:             return flat("reward.short.stat_health", negative, magnitude);
            case STAT_STAMINA:            return flat("reward.short.stat_stamina", negative, magnitude);
            case STAT_MANA:               return flat("reward.short.stat_mana", negative, magnitude);
            case STAT_DAMAGE:             return percent("reward.short.stat_damage", negative, magnitude);
            case STAT_DEFENSE:            return percent("reward.short.stat_defense", negative, magnitude);
            case STAT_SPEED:              return percent("reward.short.stat_speed", negative, magnitude);
            case CRITICAL_CHANCE:         return percent("reward.short.critical_chance", negative, magnitude);
            case LIFESTEAL:               return percent("reward.short.lifesteal", negative, magnitude);
            case LUCK:                    return percent("reward.short.luck", negative, magnitude);
            case BONUS_XP:                return percent("reward.short.bonus_xp", negative, magnitude);
            case COMBO_DAMAGE:            return percent("reward.short.combo_damage", negative, magnitude);
            case DODGE_COUNTERATTACK:     return percent("reward.short.dodge_counterattack", negative, magnitude);
            case KNOCKBACK_RESISTANCE:    return percent("reward.short.knockback_resistance", negative, magnitude);
            case HASTE:                   return percent("reward.short.haste", negative, magnitude);
            case FORTUNE:                 return percent("reward.short.fortune", negative, magnitude);
            // Vein miner is a count, so it uses the whole-number form rather than percent points.
            case VEIN_MINER:              return flat("reward.short.vein_miner", negative, magnitude);
            case FALL_DAMAGE_REDUCTION:   return percent("reward.short.fall_damage_reduction", negative, magnitude);
            case EFFECT_DURATION:         return percent("reward.short.effect_duration", negative, magnitude);
            case COOLDOWN_REDUCTION:      return percent("reward.short.cooldown_reduction", negative, magnitude);
            case PARRY_COUNTERATTACK:     return percent("reward.short.parry_counterattack", negative, magnitude);
            case PARRY_REFLECT:           return percent("reward.short.parry_reflect", negative, magnitude);
            case PARRY_STAMINA_DRAIN:     return percent("reward.short.parry_stamina_drain", negative, magnitude);
            case PARRY_STUN_DAMAGE:       return percent("reward.short.parry_stun_damage", negative, magnitude);
            case HEALTH_REGEN:            return percent("reward.short.health_regen", negative, magnitude);
            case MANA_REGEN:              return percent("reward.short.mana_regen", negative, magnitude);
            case FLAT_DAMAGE:             return flat("reward.short.flat_damage", negative, magnitude);
            case FLAT_LIFESTEAL:          return flat("reward.short.flat_lifesteal", negative, magnitude);
            case FLAT_COMBO_DAMAGE:       return flat("reward.short.flat_combo_damage", negative, magnitude);
            // Returning null rather than a generic label lets the caller omit the chip for a type
            // with no short form.
            default:                      return null;
        }
    }

    // Percent / flat parts. A negative value selects the key's `_negative` variant; the magnitude
    // passed to the translation is always unsigned.
    private static Message percent(String baseKey, boolean negative, double fraction) {
        // The fraction is converted to percent points before translation, so the key receives
        // points such as 15 for 0.15, not the raw fraction.
        return signed(baseKey, negative, StatValueText.percentPoints(fraction));
    }

    private static Message flat(String baseKey, boolean negative, double magnitude) {
        // The cast truncates toward zero, so a magnitude of 2.9 shows as 2; the sign is carried by
        // the key instead.
        return signed(baseKey, negative, (long) magnitude);
    }

    private static Message signed(String baseKey, boolean negative, Number magnitude) {
        // Each base key needs a matching "_negative" translation, since negative values always
        // look it up.
        return negative
                ? Msg.tr(baseKey + "_negative", magnitude)
                : Msg.tr(baseKey, magnitude);
    }

    /**
     * Accent color for a reward type's chip; types without a dedicated color get a neutral
     * blue-grey.
     */
    public static String getRewardColor(SkillRewardType type) {
        // Several types share a color with a related type, such as FLAT_DAMAGE with STAT_DAMAGE
        // and MANA_REGEN with STAT_MANA.
        switch (type) {
            case STAT_HEALTH: return "#ff6b6b";
            case STAT_STAMINA: return "#6bdfff";
            case STAT_MANA: return "#bf7fff";
            case STAT_DAMAGE: return "#ff7f7f";
            case STAT_DEFENSE: return "#7fafff";
            case STAT_SPEED: return "#7fffbf";
            case CRITICAL_CHANCE: return "#ffbb5f";
            case LIFESTEAL: return "#8fff8f";
            case LUCK: return "#4affe0";
            case BONUS_XP: return "#ffff7f";
            case COMBO_DAMAGE: return "#ff9f5f";
            case DODGE_COUNTERATTACK: return "#c0ff7f";
            case KNOCKBACK_RESISTANCE: return "#d0a0ff";
            case HASTE: return "#ffe07f";
            case FORTUNE: return "#ffd94a";
            case VEIN_MINER: return "#c8a878";
            case FALL_DAMAGE_REDUCTION: return "#87ceeb";
            case EFFECT_DURATION: return "#7fd0ff";
            case COOLDOWN_REDUCTION: return "#5fdfff";
            case PARRY_COUNTERATTACK: return "#e0a0ff";
            case PARRY_REFLECT: return "#ff9090";
            case PARRY_STAMINA_DRAIN: return "#90d0ff";
            case PARRY_STUN_DAMAGE: return "#ffd070";
            case HEALTH_REGEN: return "#ff9090";
            case MANA_REGEN: return "#bf7fff";
            case FLAT_DAMAGE: return "#ff7f7f";
            case FLAT_LIFESTEAL: return "#8fff8f";
            case FLAT_COMBO_DAMAGE: return "#ff9f5f";
            // Any type not listed, including new enum constants, falls back to this neutral color.
            default:                      return "#a0b8d0";
        }
    }
}
