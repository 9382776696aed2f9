/*
 * Describes one claimable skill-tree reward as an immutable value. It holds a type and a numeric
 * value, optional display text and localization keys, and gates that limit where it applies: a
 * combat target or custom combat-skill id, an ability id, and self/target HP fraction windows.
 * Every constructor and static factory ends in the thirteen-argument constructor, which turns
 * empty strings into null and clamps the HP bounds into 0..1. Combat code asks the applies*
 * methods and appliesAtHp whether a hit qualifies, while display code uses getFormattedValue and
 * the resolve*Msg methods. The with* methods return new instances and carry the localization keys
 * along.
 */
package com.eltavan.mmoskilltree.skilltree;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.i18n.LocalizedText;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a reward that can be claimed from the skill tree.
 */
public class SkillReward {

    /**
     * Identity of the reward: equals and hashCode compare only this field, so it must be non-null
     * and unique among rewards held in the same set or map.
     */
    private final String id;
    private final SkillRewardType type;
    private final double value;
    @Nullable private final String displayName;
    @Nullable private final String description;
    /**
     * Not final only so withIcon and withDisplayKeys can set the keys on the fresh copy they
     * build; no other shown code writes them.
     */
    @Nullable private String nameKey;
    @Nullable private String descriptionKey;
    /**
     * Never null after construction, because the constructor turns a null argument into
     * CombatTarget.ALL.
     */
    private final CombatTarget combatTarget;
    /**
     * When non-empty, this id takes precedence over combatTarget in every matching and display
     * method, and it is compared ignoring case.
     */
    @Nullable private final String customCombatTargetId;
    @Nullable private final String abilityIdFilter;
    /**
     * HP gates are fractions of max HP, clamped to 0..1. The open window 0..1 means no gate, which
     * hasHpConstraint and formatHpConstraint rely on.
     */
    private final double selfHpRangeMin;
    private final double selfHpRangeMax;
    private final double targetHpRangeMin;
    private final double targetHpRangeMax;
    private final String icon;

    /**
     * Shorthand constructor: it passes the open HP windows 0..1, no ability filter and no icon.
     */
    public SkillReward(String id, SkillRewardType type, double value,
                       @Nullable String displayName, @Nullable String description,
                       CombatTarget combatTarget) {
        this(id, type, value, displayName, description, combatTarget, null,
             null, 0.0, 1.0, 0.0, 1.0, null);
    }

    public SkillReward(String id, SkillRewardType type, double value,
                       @Nullable String displayName, @Nullable String description,
                       CombatTarget combatTarget, @Nullable String customCombatTargetId) {
        this(id, type, value, displayName, description, combatTarget, customCombatTargetId,
             null, 0.0, 1.0, 0.0, 1.0, null);
    }

    public SkillReward(String id, SkillRewardType type, double value,
                       @Nullable String displayName, @Nullable String description,
                       CombatTarget combatTarget, @Nullable String customCombatTargetId,
                       @Nullable String abilityIdFilter) {
        this(id, type, value, displayName, description, combatTarget, customCombatTargetId,
             abilityIdFilter, 0.0, 1.0, 0.0, 1.0, null);
    }

    public SkillReward(String id, SkillRewardType type, double value,
                       @Nullable String displayName, @Nullable String description,
                       CombatTarget combatTarget, @Nullable String customCombatTargetId,
                       @Nullable String abilityIdFilter,
                       double selfHpRangeMin, double selfHpRangeMax,
                       double targetHpRangeMin, double targetHpRangeMax) {
        this(id, type, value, displayName, description, combatTarget, customCombatTargetId,
             abilityIdFilter, selfHpRangeMin, selfHpRangeMax, targetHpRangeMin, targetHpRangeMax, null);
    }

    public SkillReward(String id, SkillRewardType type, double value,
                       @Nullable String displayName, @Nullable String description,
                       CombatTarget combatTarget, @Nullable String customCombatTargetId,
                       @Nullable String abilityIdFilter,
                       double selfHpRangeMin, double selfHpRangeMax,
                       double targetHpRangeMin, double targetHpRangeMax,
                       @Nullable String icon) {
        this.id = id;
        this.type = type;
        this.value = value;
        // Empty strings are stored as null so that readers only need a null check. abilityIdFilter
        // and icon follow the same rule, but customCombatTargetId is stored as given, which is why
        // hasCustomCombatTarget also tests isEmpty.
        this.displayName = (displayName != null && !displayName.isEmpty()) ? displayName : null;
        this.description = (description != null && !description.isEmpty()) ? description : null;
        this.combatTarget = combatTarget != null ? combatTarget : CombatTarget.ALL;
        this.customCombatTargetId = customCombatTargetId;
        this.abilityIdFilter = (abilityIdFilter != null && !abilityIdFilter.isEmpty()) ? abilityIdFilter : null;
        // Example: -0.2 becomes 0.0 and 1.5 becomes 1.0. Min and max are clamped independently and
        // never reordered.
        this.selfHpRangeMin = clamp01(selfHpRangeMin);
        this.selfHpRangeMax = clamp01(selfHpRangeMax);
        this.targetHpRangeMin = clamp01(targetHpRangeMin);
        this.targetHpRangeMax = clamp01(targetHpRangeMax);
        this.icon = (icon != null && !icon.isEmpty()) ? icon : null;
    }

    /**
     * Builds a reward from an authored combat-target string. A recognized {@link CombatTarget} name becomes the
     * combat target; any other non-blank token becomes an uppercased custom combat-skill id with target
     * {@code ALL}; a blank or null token applies to everything.
     */
    @Nonnull
    public static SkillReward forAuthoredTarget(@Nonnull String id, @Nonnull SkillRewardType type, double value,
                                                @Nullable String displayName, @Nullable String description,
                                                @Nullable String targetString) {
        // Example: " my_skill " trims to "my_skill"; if fromString yields null for it, the reward
        // gets the custom id "MY_SKILL" and target ALL. A blank token never becomes a custom id,
        // and a null target for it is turned into ALL by the constructor.
        String token = targetString == null ? "" : targetString.trim();
        CombatTarget target = CombatTarget.fromString(token);
        String customTargetId = null;
        if (target == null && !token.isEmpty()) {
            // Locale.ROOT keeps the uppercased id independent of the server's default locale, so
            // the same authored text always gives the same id.
            customTargetId = token.toUpperCase(java.util.Locale.ROOT);
            target = CombatTarget.ALL;
        }
        return new SkillReward(id, type, value, displayName, description, target, customTargetId);
    }

    public SkillReward withIcon(String icon) {
        // Rebuilds through the full constructor, which normalizes every field again. The keys are
        // copied by hand because no constructor takes them. Passing null or "" clears the icon.
        SkillReward copy = new SkillReward(id, type, value, displayName, description,
            combatTarget, customCombatTargetId, abilityIdFilter,
            selfHpRangeMin, selfHpRangeMax, targetHpRangeMin, targetHpRangeMax, icon);
        copy.nameKey = this.nameKey;
        copy.descriptionKey = this.descriptionKey;
        return copy;
    }

    /** Attach optional localization keys. Returns a copy. */
    public SkillReward withDisplayKeys(@Nullable String nameKey, @Nullable String descriptionKey) {
        // Starting from withIcon copies every other field, including the current keys. Here blank
        // keys such as "  " also become null, a stricter test than the isEmpty used for the other
        // strings.
        SkillReward copy = withIcon(this.icon);
        copy.nameKey = (nameKey != null && !nameKey.isBlank()) ? nameKey : null;
        copy.descriptionKey = (descriptionKey != null && !descriptionKey.isBlank()) ? descriptionKey : null;
        return copy;
    }

    /** Localization key for the name, or null. */
    @Nullable public String getNameKey() { return nameKey; }

    /** Localization key for the description, or null. */
    @Nullable public String getDescriptionKey() { return descriptionKey; }

    /**
     * The display name: the translated {@code nameKey} when it resolves, otherwise the composed fallback.
     * Never null.
     */
    @Nonnull
    public Message resolveNameMsg() {
        // If LocalizedText cannot resolve the key it yields null, and the code falls through to
        // the text Messages builds from this reward, so a missing translation does not leave the
        // name empty.
        if (nameKey != null) {
            Message keyed = LocalizedText.resolveMsg(nameKey, null, null);
            if (keyed != null) {
                return keyed;
            }
        }
        return Messages.rewardDisplayMsg(this, null);
    }

    /** The description: the translated {@code descriptionKey} when it resolves, otherwise the composed fallback. */
    @Nonnull
    public Message resolveDescriptionMsg() {
        // Same fallback order as resolveNameMsg, using the description key.
        if (descriptionKey != null) {
            Message keyed = LocalizedText.resolveMsg(descriptionKey, null, null);
            if (keyed != null) {
                return keyed;
            }
        }
        return Messages.rewardDescriptionMsg(this, null);
    }

    public String getIcon() {
        return icon;
    }

    private static double clamp01(double v) {
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    public SkillReward(String id, SkillRewardType type, double value,
                       @Nullable String displayName, @Nullable String description) {
        this(id, type, value, displayName, description, CombatTarget.ALL, null,
             null, 0.0, 1.0, 0.0, 1.0, null);
    }

    /** Targets a custom skill id, with combat target {@code ALL}. */
    public SkillReward(String id, SkillRewardType type, double value,
                       @Nullable String displayName, @Nullable String description,
                       @Nullable String targetSkillId) {
        // The string fills customCombatTargetId as given, without the trimming and uppercasing
        // that forAuthoredTarget applies.
        this(id, type, value, displayName, description, CombatTarget.ALL, targetSkillId,
             null, 0.0, 1.0, 0.0, 1.0, null);
    }

    public SkillReward(String id, SkillRewardType type, double value) {
        this(id, type, value, null, null, CombatTarget.ALL, null,
             null, 0.0, 1.0, 0.0, 1.0, null);
    }

    public static SkillReward forAbility(String id, SkillRewardType type, double value,
                                          @Nullable String displayName, @Nullable String description,
                                          @Nullable String abilityIdFilter) {
        // An empty filter string becomes null in the constructor, which yields a reward that
        // applies to every ability.
        return new SkillReward(id, type, value, displayName, description, CombatTarget.ALL, null,
                               abilityIdFilter, 0.0, 1.0, 0.0, 1.0, null);
    }

    /** Reward only applies against targets at or below targetMaxPct. */
    public static SkillReward forExecute(String id, SkillRewardType type, double value,
                                          @Nullable String displayName, @Nullable String description,
                                          CombatTarget combatTarget, @Nullable String customCombatTargetId,
                                          double targetMaxPct) {
        // Only the target maximum moves. Example: with targetMaxPct 0.3 a target at 0.3 qualifies
        // and one at 0.31 does not; 1.2 clamps to 1.0, which removes the gate.
        return new SkillReward(id, type, value, displayName, description, combatTarget, customCombatTargetId,
                               null, 0.0, 1.0, 0.0, targetMaxPct, null);
    }

    /** Reward only applies while the player's own HP is at or below selfMaxPct. */
    public static SkillReward forLowHp(String id, SkillRewardType type, double value,
                                        @Nullable String displayName, @Nullable String description,
                                        CombatTarget combatTarget, @Nullable String customCombatTargetId,
                                        double selfMaxPct) {
        // A selfMaxPct of 0 or below clamps to a window of exactly 0.0, which formatHpConstraint
        // renders as "at 0 HP".
        return new SkillReward(id, type, value, displayName, description, combatTarget, customCombatTargetId,
                               null, 0.0, selfMaxPct, 0.0, 1.0, null);
    }

    /** Reward only applies while the player is at or above selfMinPct. */
    public static SkillReward forFullHp(String id, SkillRewardType type, double value,
                                         @Nullable String displayName, @Nullable String description,
                                         CombatTarget combatTarget, @Nullable String customCombatTargetId,
                                         double selfMinPct) {
        // A selfMinPct of 1.0 or above leaves only exactly full HP, rendered as "at full HP".
        return new SkillReward(id, type, value, displayName, description, combatTarget, customCombatTargetId,
                               null, selfMinPct, 1.0, 0.0, 1.0, null);
    }

    /** Reward only applies against targets at or below targetMaxPct, while using the named ability. */
    public static SkillReward forAbilityExecute(String id, SkillRewardType type, double value,
                                                 @Nullable String displayName, @Nullable String description,
                                                 @Nullable String abilityIdFilter, double targetMaxPct) {
        // Both gates must pass: the ability filter through appliesToAbility and the target window
        // through appliesAtHp.
        return new SkillReward(id, type, value, displayName, description, CombatTarget.ALL, null,
                               abilityIdFilter, 0.0, 1.0, 0.0, targetMaxPct, null);
    }

    public String getId() {
        return id;
    }

    public SkillRewardType getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    @Nullable public String getDisplayName() { return displayName; }
    @Nullable public String getDescription() { return description; }

    public CombatTarget getCombatTarget() {
        return combatTarget;
    }

    @Nullable
    public String getCustomCombatTargetId() {
        return customCombatTargetId;
    }

    @Nullable
    public String getAbilityIdFilter() {
        return abilityIdFilter;
    }

    public double getSelfHpRangeMin() { return selfHpRangeMin; }

    public double getSelfHpRangeMax() { return selfHpRangeMax; }

    public double getTargetHpRangeMin() { return targetHpRangeMin; }

    public double getTargetHpRangeMax() { return targetHpRangeMax; }

    /**
     * True when any bound differs from the open window 0..1; getFormattedValue uses it to decide
     * whether to append the HP text.
     */
    public boolean hasHpConstraint() {
        return selfHpRangeMin > 0.0 || selfHpRangeMax < 1.0
            || targetHpRangeMin > 0.0 || targetHpRangeMax < 1.0;
    }

    /** True iff the supplied self/target HP fractions (0.0-1.0) fall inside this reward's gate window. */
    public boolean appliesAtHp(double selfHpPct, double targetHpPct) {
        // Every bound is inclusive. Example: a forExecute reward at 0.25 accepts targetHpPct 0.25
        // and rejects 0.26, for any self HP in 0..1. The inputs are not clamped, so a value above
        // 1.0 fails even the open window.
        return selfHpPct >= selfHpRangeMin && selfHpPct <= selfHpRangeMax
            && targetHpPct >= targetHpRangeMin && targetHpPct <= targetHpRangeMax;
    }

    public boolean hasCustomCombatTarget() {
        return customCombatTargetId != null && !customCombatTargetId.isEmpty();
    }

    public boolean hasAbilityIdFilter() {
        return abilityIdFilter != null && !abilityIdFilter.isEmpty();
    }

    public boolean appliesToAbility(String abilityId) {
        if (!hasAbilityIdFilter()) {
            return true;
        }
        // A null ability id matches only when no filter is set. The comparison ignores case, so a
        // filter "dash" matches "DASH".
        return abilityId != null && abilityIdFilter.equalsIgnoreCase(abilityId);
    }

    public boolean appliesToCombatSkill(CombatWeaponUtil.CombatSkillResult result) {
        if (result == null) {
            return false;
        }
        // A custom id replaces the combat-target rule entirely: only the result's skill id is
        // compared, ignoring case.
        if (hasCustomCombatTarget()) {
            return customCombatTargetId.equalsIgnoreCase(result.getSkillId());
        }
        return combatTarget.appliesTo(result);
    }

    public boolean appliesToCombatSkillByName(String skillId) {
        if (skillId == null) {
            return false;
        }
        // Name-based counterpart of appliesToCombatSkill for callers that hold only a skill id,
        // with the same precedence of the custom id over combatTarget.
        if (hasCustomCombatTarget()) {
            return customCombatTargetId.equalsIgnoreCase(skillId);
        }
        return combatTarget.appliesToByName(skillId);
    }

    /**
     * Returns the custom id, else the enum name, else null for ALL, so a null result means the
     * reward is unrestricted.
     */
    public String getTargetString() {
        if (hasCustomCombatTarget()) {
            return customCombatTargetId;
        }
        return combatTarget != CombatTarget.ALL ? combatTarget.name() : null;
    }

    public String getTargetDisplayName() {
        if (hasCustomCombatTarget()) {
            // Custom ids are looked up in the SkillRegistry singleton, while enum targets supply
            // their own display name.
            return SkillRegistry.getInstance().getDisplayName(customCombatTargetId);
        }
        return combatTarget.getDisplayName();
    }

    public String getAbilityFilterDisplayName() {
        if (!hasAbilityIdFilter()) {
            return null;
        }
        // Turns the id into title-cased words. Each '_' or '-' becomes a space and makes the next
        // letter uppercase, and every other letter is lowercased; e.g. "whirl_wind-SLASH" gives
        // "Whirl Wind Slash". Repeated separators leave repeated spaces.
        StringBuilder sb = new StringBuilder(abilityIdFilter.length());
        boolean upper = true;
        for (int i = 0; i < abilityIdFilter.length(); i++) {
            char c = abilityIdFilter.charAt(i);
            if (c == '_' || c == '-') {
                sb.append(' ');
                upper = true;
            } else {
                if (upper) {
                    sb.append(Character.toUpperCase(c));
                    upper = false;
                } else {
                    sb.append(Character.toLowerCase(c));
                }
            }
        }
        return sb.toString();
    }

    /** True for reward types that apply to combat hits. */
    public boolean isCombatReward() {
        // Any type missing from this list reports false, so a new hit-based type has to be added
        // here as well as to the enum.
        return type == SkillRewardType.STAT_DAMAGE
            || type == SkillRewardType.CRITICAL_CHANCE
            || type == SkillRewardType.LIFESTEAL
            || type == SkillRewardType.COMBO_DAMAGE
            || type == SkillRewardType.FLAT_DAMAGE
            || type == SkillRewardType.FLAT_LIFESTEAL
            || type == SkillRewardType.FLAT_COMBO_DAMAGE
            || type == SkillRewardType.PARRY_COUNTERATTACK
            || type == SkillRewardType.PARRY_REFLECT
            || type == SkillRewardType.PARRY_STAMINA_DRAIN
            || type == SkillRewardType.PARRY_STUN_DAMAGE;
    }

    public String getFormattedValue() {
        return getFormattedValue(true);
    }

    public String getFormattedValue(boolean includeAbilityFilter) {
        // This switch expression must name every SkillRewardType, so a newly added enum constant
        // fails to compile until it gets a case here.
        String baseValue = switch (type) {
            case STAT_HEALTH, STAT_STAMINA, STAT_MANA,
                 FLAT_DAMAGE, FLAT_LIFESTEAL, FLAT_COMBO_DAMAGE -> {
                // Flat types print the raw value: 5.0 gives "+5" and 2.5 gives "+2.5".
                yield "+" + formatFlat(value);
            }
            case STAT_DAMAGE, STAT_DEFENSE, STAT_SPEED, LUCK, BONUS_XP,
                 CRITICAL_CHANCE, LIFESTEAL, COMBO_DAMAGE,
                 DODGE_COUNTERATTACK, KNOCKBACK_RESISTANCE,
                 HASTE, FORTUNE, FALL_DAMAGE_REDUCTION,
                 EFFECT_DURATION, COOLDOWN_REDUCTION,
                 PARRY_COUNTERATTACK, PARRY_REFLECT, PARRY_STAMINA_DRAIN, PARRY_STUN_DAMAGE,
                 HEALTH_REGEN, MANA_REGEN, SCHOOL_RESIST -> {
                // Fractions are shown as percentages: 0.25 gives "+25%" and 0.125 gives "+12.5%".
                // A whole percent drops the decimal.
                double percent = value * 100.0;
                String pctStr = (percent == (int) percent)
                    ? String.valueOf((int) percent)
                    : String.format(java.util.Locale.ROOT, "%.1f", percent);
                yield "+" + pctStr + "%";
            }
            // The cast truncates, so 3.9 shows as "+3 blocks".
            case VEIN_MINER -> "+" + (int) value + " blocks";
            // Ability types have no number, so the result is either empty or begins with a suffix.
            case ABILITY_UNLOCK, ABILITY_MOD -> "";
        };

        // Suffixes are added in a fixed order: target, then ability, then HP. Example: a 0.25
        // STAT_DAMAGE reward built with forExecute at 0.5 and target ALL reads "+25% (vs <50%
        // HP)".
        if (hasCustomCombatTarget() || combatTarget != CombatTarget.ALL) {
            baseValue += " (" + getTargetDisplayName() + ")";
        }

        if (includeAbilityFilter && hasAbilityIdFilter()) {
            baseValue += " (" + getAbilityFilterDisplayName() + ")";
        }

        if (hasHpConstraint()) {
            baseValue += " (" + formatHpConstraint() + ")";
        }

        return baseValue;
    }

    /** Renders a flat-integer value as {@code "8.0"} -> {@code "8"}, otherwise a one-decimal locale-stable string. */
    private static String formatFlat(double v) {
        return (v == (int) v) ? String.valueOf((int) v) : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    private String formatHpConstraint() {
        StringBuilder sb = new StringBuilder();
        // The target part shows only one side. An upper bound below 1.0 takes precedence over a
        // lower bound, so a 0.2..0.6 window reads "vs <60% HP".
        if (targetHpRangeMax < 1.0) {
            sb.append("vs <").append((int) (targetHpRangeMax * 100)).append("% HP");
        } else if (targetHpRangeMin > 0.0) {
            sb.append("vs >").append((int) (targetHpRangeMin * 100)).append("% HP");
        }
        // Self HP uses the most specific phrase. A minimum of 1.0 means full HP and a maximum of
        // 0.0 means zero HP. When both bounds are set the text is a range such as "HP 20-80%";
        // otherwise only one side is shown. Percentages are truncated by the int cast.
        if (selfHpRangeMin > 0.0 || selfHpRangeMax < 1.0) {
            if (sb.length() > 0) sb.append(", ");
            if (selfHpRangeMin >= 1.0) sb.append("at full HP");
            else if (selfHpRangeMax <= 0.0) sb.append("at 0 HP");
            else if (selfHpRangeMin > 0.0 && selfHpRangeMax < 1.0)
                sb.append("HP ").append((int) (selfHpRangeMin * 100)).append("-").append((int) (selfHpRangeMax * 100)).append("%");
            else if (selfHpRangeMin > 0.0) sb.append("HP >").append((int) (selfHpRangeMin * 100)).append("%");
            else sb.append("HP <").append((int) (selfHpRangeMax * 100)).append("%");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // The HP windows and the icon are left out of this text.
        String targetStr = hasCustomCombatTarget() ? ", customTarget=" + customCombatTargetId
                            : combatTarget != CombatTarget.ALL ? ", combatTarget=" + combatTarget : "";
        String abilityStr = hasAbilityIdFilter() ? ", abilityIdFilter=" + abilityIdFilter : "";
        return "SkillReward{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", value=" + value +
                targetStr +
                abilityStr +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone: two rewards with the same id but different values or gates are
        // equal, and a HashSet keeps only one of them. The exact class comparison keeps subclass
        // instances unequal to plain rewards.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SkillReward that = (SkillReward) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id to stay consistent with equals; a null id throws here.
        return id.hashCode();
    }
}
