package com.eltavan.mmoskilltree.xptoken;

import com.eltavan.mmoskilltree.boost.BoostScope;
import com.eltavan.mmoskilltree.boost.BoostTarget;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable definition data for an XP or boost token item.
 * Loaded from config defaults and per-token config overrides.
 */
public class XpTokenDefinition {

    /**
     * Also the key in XpTokenDefaults and the base of the item file name and translation keys, so
     * the generator can read a tier from its suffix.
     */
    private final String itemId;
    private final XpTokenType type;

    // Flat XP fields (used when type == FLAT_XP)
    @Nullable
    private final String skillId;       // Skill ID (Mining, Smithing, etc.)
    /**
     * Zero for boost tokens; only meaningful when type is FLAT_XP.
     */
    private final long xpAmount;

    // Boost fields (used when type == TIMED_BOOST)
    @Nullable
    private final String boostTarget;   // BoostTarget permission value
    /**
     * Multiplier and duration are zero for flat XP tokens, since flatXpByName fills them that way.
     */
    private final double multiplier;
    private final int durationMinutes;
    @Nullable
    private final BoostScope scope;

    // Shared
    private final boolean disabled;

    /**
     * Private so that the factory methods are the only way to set type, and each type gets only
     * its own fields filled.
     */
    private XpTokenDefinition(@Nonnull String itemId, @Nonnull XpTokenType type,
                              @Nullable String skillId, long xpAmount,
                              @Nullable String boostTarget, double multiplier,
                              int durationMinutes, @Nullable BoostScope scope,
                              boolean disabled) {
        this.itemId = itemId;
        this.type = type;
        this.skillId = skillId;
        this.xpAmount = xpAmount;
        this.boostTarget = boostTarget;
        this.multiplier = multiplier;
        this.durationMinutes = durationMinutes;
        this.scope = scope;
        this.disabled = disabled;
    }

    /**
     * Create a flat XP token definition (by skill ID string).
     */
    public static XpTokenDefinition flatXpByName(@Nonnull String itemId, @Nonnull String skillId, long xpAmount) {
        return new XpTokenDefinition(itemId, XpTokenType.FLAT_XP, skillId, xpAmount,
                null, 0.0, 0, null, false);
    }

    /**
     * Create a timed XP boost token definition.
     */
    public static XpTokenDefinition timedBoost(@Nonnull String itemId, @Nonnull String boostTarget,
                                               @Nonnull BoostScope scope, double multiplier,
                                               int durationMinutes) {
        return new XpTokenDefinition(itemId, XpTokenType.TIMED_BOOST, null, 0,
                boostTarget, multiplier, durationMinutes, scope, false);
    }

    /**
     * Returns a new definition with config overrides applied.
     * Only non-null overrides are applied; null means "use existing value".
     */
    public XpTokenDefinition withOverrides(@Nullable Long overrideXp, @Nullable Double overrideMult,
                                           @Nullable Integer overrideDuration, @Nullable Boolean overrideDisabled) {
        // Type, skill, boost target and scope are always kept from this instance; overrides can
        // only change amounts, timing and the disabled flag. An XP override on a boost token is
        // still stored, though nothing here reads it for that type.
        return new XpTokenDefinition(
                itemId, type, skillId,
                overrideXp != null ? overrideXp : xpAmount,
                boostTarget,
                overrideMult != null ? overrideMult : multiplier,
                overrideDuration != null ? overrideDuration : durationMinutes,
                scope,
                overrideDisabled != null ? overrideDisabled : disabled
        );
    }

    @Nonnull public String getItemId() { return itemId; }
    @Nonnull public XpTokenType getType() { return type; }
    @Nullable public String getSkillId() { return skillId; }
    public long getXpAmount() { return xpAmount; }
    @Nullable public String getBoostTarget() { return boostTarget; }
    public double getMultiplier() { return multiplier; }
    public int getDurationMinutes() { return durationMinutes; }
    @Nullable public BoostScope getScope() { return scope; }
    public boolean isDisabled() { return disabled; }

    /**
     * Resolve the BoostTarget enum from the string identifier.
     */
    @Nullable
    public BoostTarget resolveBoostTarget() {
        // A flat XP token has no boost target, so this returns null for it rather than passing
        // null to the lookup.
        if (boostTarget == null) return null;
        return BoostTarget.fromPermissionValue(boostTarget);
    }

    @Override
    public String toString() {
        // Any type other than FLAT_XP is printed in the boost form.
        if (type == XpTokenType.FLAT_XP) {
            String skillName = getSkillId() != null ? getSkillId() : "Unknown";
            return "XpTokenDef{" + itemId + ", FLAT_XP, " + skillName + ", " + xpAmount + " XP}";
        }
        return "XpTokenDef{" + itemId + ", BOOST, " + boostTarget + ", "
                + multiplier + "x, " + durationMinutes + "m, " + scope + "}";
    }
}
