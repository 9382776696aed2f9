/*
 * Holds the values of one boost permission template in final fields. It is built from a
 * BoostPermission by fromPermission and changed only by withOverrides, which returns a new
 * instance. toBoostPermission turns the current values back into a dotted permission node and
 * reparses it with BoostPermission.parseFromPermission, so that node string is the only way back
 * to a permission. The stored permissionNode is copied unchanged by withOverrides, so after
 * overrides it can differ from the node that toBoostPermission builds. The disabled flag is not
 * part of the rebuilt node.
 */
package com.eltavan.mmoskilltree.boost;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolved boost template definition.
 * Holds the values of a permission template, optionally with overrides applied.
 */
public class BoostTemplateDefinition {

    private final String permissionNode;
    private final BoostTarget target;
    private final BoostScope scope;
    private final double multiplier;
    private final int durationMinutes;
    private final int cooldownMinutes;
    private final boolean disabled;

    private BoostTemplateDefinition(
            @Nonnull String permissionNode,
            @Nonnull BoostTarget target,
            @Nonnull BoostScope scope,
            double multiplier,
            int durationMinutes,
            int cooldownMinutes,
            boolean disabled) {
        this.permissionNode = permissionNode;
        this.target = target;
        this.scope = scope;
        this.multiplier = multiplier;
        this.durationMinutes = durationMinutes;
        this.cooldownMinutes = cooldownMinutes;
        this.disabled = disabled;
    }

    /**
     * Creates a definition from a permission template (no overrides).
     */
    @Nonnull
    public static BoostTemplateDefinition fromPermission(@Nonnull BoostPermission bp) {
        // A definition made from a permission starts with disabled set to false; only
        // withOverrides can turn it on.
        return new BoostTemplateDefinition(
                bp.getPermissionNode(),
                bp.getTarget(),
                bp.getScope(),
                bp.getMultiplier(),
                bp.getDurationMinutes(),
                bp.getCooldownMinutes(),
                false);
    }

    /**
     * Creates an overridden copy of this definition.
     * Non-null parameters override the current values.
     */
    @Nonnull
    public BoostTemplateDefinition withOverrides(
            @Nullable Double overrideMultiplier,
            @Nullable Integer overrideDuration,
            @Nullable Integer overrideCooldown,
            @Nullable Boolean overrideDisabled) {
        // Each nullable argument falls back to the current value, so passing four nulls gives a
        // copy with equal values, while node, target and scope are always carried over unchanged.
        return new BoostTemplateDefinition(
                permissionNode,
                target,
                scope,
                overrideMultiplier != null ? overrideMultiplier : multiplier,
                overrideDuration != null ? overrideDuration : durationMinutes,
                overrideCooldown != null ? overrideCooldown : cooldownMinutes,
                overrideDisabled != null ? overrideDisabled : disabled);
    }

    /**
     * Converts the (potentially overridden) definition back to a {@link BoostPermission}.
     */
    @Nullable
    public BoostPermission toBoostPermission() {
        // The segment order here is target, scope, multiplier, duration and cooldown, after the
        // fixed prefix; parseFromPermission reads the node back in that order.
        String multStr = formatMultiplier(multiplier);
        // Reconstruct the permission node segments from the current (possibly overridden) values
        String rebuiltNode = "mmoskilltree.xpboosts."
                + target.toPermissionValue() + "."
                + scope.getPermissionValue() + "."
                + multStr + "."
                + durationMinutes + "."
                + cooldownMinutes;
        // Marked nullable, so callers must handle the case where the rebuilt node does not parse
        // into a permission.
        return BoostPermission.parseFromPermission(rebuiltNode);
    }

    /**
     * Writes the multiplier with trailing fractional zeros stripped and the dot replaced, for
     * example 1.5 becomes "1_5", 1.25 becomes "1_25" and 2.0 becomes "2." and then "2_0".
     */
    private static String formatMultiplier(double mult) {
        String formatted = String.valueOf(mult);
        if (formatted.contains(".")) {
            formatted = formatted.replaceAll("0+$", "");
            // Puts back one zero when stripping removed the whole fraction, so the segment never
            // ends in a bare separator.
            if (formatted.endsWith(".")) {
                formatted = formatted + "0";
            }
        }
        // A dot would be read as a segment boundary in the permission node, so the decimal point
        // is written as an underscore.
        return formatted.replace('.', '_');
    }

    // ==================== GETTERS ====================

    @Nonnull
    public String getPermissionNode() {
        return permissionNode;
    }

    @Nonnull
    public BoostTarget getTarget() {
        return target;
    }

    @Nonnull
    public BoostScope getScope() {
        return scope;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public int getCooldownMinutes() {
        return cooldownMinutes;
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public String toString() {
        // Prints the stored node rather than a rebuilt one, so after overrides the node shown may
        // not match the multiplier, duration and cooldown printed beside it.
        return "BoostTemplateDef{" + permissionNode
                + ", " + multiplier + "x"
                + ", " + durationMinutes + "m"
                + ", cd=" + cooldownMinutes + "m"
                + ", " + scope.getDisplayName()
                + ", " + target.getDisplayName()
                + (disabled ? ", DISABLED" : "") + "}";
    }
}
