package com.eltavan.mmoskilltree.boost;

import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a parsed XP boost permission node.
 *
 * Format: mmoskilltree.xpboosts.{target}.{scope}.{multiplier}.{duration}.{cooldown}
 *
 * Example: mmoskilltree.xpboosts.all.all.2.15.60
 * - Target: all skills
 * - Scope: global (all players)
 * - Multiplier: 2x
 * - Duration: 15 minutes
 * - Cooldown: 60 minutes
 *
 * Fractional multipliers use underscore as decimal separator:
 * - 1_5 = 1.5x
 * - 0_5 = 0.5x
 *
 * Target values:
 * - skill name (lowercase): "mining", "combat", etc.
 * - a skill category
 * - "all": All skills
 *
 * Scope values:
 * - "all": Affects all players (global)
 * - "self": Only affects boost holder's XP gains (personal)
 */
public class BoostPermission {

    public static final String PERMISSION_PREFIX = "mmoskilltree.xpboosts.";

    // Pattern to match boost permissions
    // Groups: 1=target, 2=scope, 3=multiplier, 4=duration, 5=cooldown
    // Multiplier supports underscore as decimal separator (1_5 = 1.5)
    private static final Pattern PERMISSION_PATTERN = Pattern.compile(
        "^mmoskilltree\\.xpboosts\\." +
        "([a-zA-Z_]+)\\." +     // target (skill name, category, or "all")
        "([a-zA-Z]+)\\." +       // scope (all, self)
        "(\\d+_?\\d*)\\." +      // multiplier (supports 1_5 for 1.5)
        "(\\d+)\\." +            // duration in minutes
        "(\\d+)" +               // cooldown in minutes
        "$"
    );

    /**
     * The cooldown may be 0, which hasCooldown treats as no cooldown; duration and multiplier must
     * be positive.
     */
    private final BoostScope scope;
    private final BoostTarget target;
    private final double multiplier;
    private final int durationMinutes;
    private final int cooldownMinutes;
    private final String permissionNode;

    private BoostPermission(@Nonnull BoostScope scope, @Nonnull BoostTarget target,
                            double multiplier, int durationMinutes, int cooldownMinutes,
                            @Nonnull String permissionNode) {
        this.scope = scope;
        this.target = target;
        this.multiplier = multiplier;
        this.durationMinutes = durationMinutes;
        this.cooldownMinutes = cooldownMinutes;
        this.permissionNode = permissionNode;
    }

    /**
     * Parses a permission string into a BoostPermission.
     *
     * @param permission the full permission string
     * @return the parsed BoostPermission, or null if invalid
     */
    @Nullable
    public static BoostPermission parseFromPermission(@Nonnull String permission) {
        Matcher matcher = PERMISSION_PATTERN.matcher(permission);

        if (!matcher.matches()) {
            return null;
        }

        try {
            // Parse target (skill name, category, or all)
            String targetStr = matcher.group(1);
            // A well-formed node with an unknown target or scope still yields null.
            BoostTarget target = BoostTarget.fromPermissionValue(targetStr);
            if (target == null) {
                return null;  // Invalid target
            }

            // Parse scope
            String scopeStr = matcher.group(2);
            BoostScope scope = BoostScope.fromPermissionValue(scopeStr);
            if (scope == null) {
                return null; // Invalid scope
            }

            // Parse multiplier (supports underscore as decimal separator: 1_5 = 1.5)
            String multiplierStr = matcher.group(3).replace('_', '.');
            double multiplier = Double.parseDouble(multiplierStr);
            if (multiplier <= 0) {
                return null; // Invalid multiplier
            }

            // Parse duration
            int durationMinutes = Integer.parseInt(matcher.group(4));
            if (durationMinutes <= 0) {
                return null; // Invalid duration
            }

            // Parse cooldown
            int cooldownMinutes = Integer.parseInt(matcher.group(5));

            return new BoostPermission(scope, target, multiplier,
                                       durationMinutes, cooldownMinutes, permission);

        } catch (NumberFormatException e) {
            return null; // Invalid number format
        }
    }

    /**
     * Checks if a permission string matches the boost permission format.
     */
    public static boolean isBoostPermission(@Nonnull String permission) {
        // The prefix check is a quick reject before the regex, which alone would already decide.
        return permission.startsWith(PERMISSION_PREFIX) && PERMISSION_PATTERN.matcher(permission).matches();
    }

    public BoostScope getScope() {
        return scope;
    }

    public BoostTarget getTarget() {
        return target;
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

    public String getPermissionNode() {
        return permissionNode;
    }

    public boolean hasCooldown() {
        return cooldownMinutes > 0;
    }

    public long getCooldownMs() {
        // Widened to long before multiplying, so large cooldowns do not overflow.
        return cooldownMinutes * 60L * 1000L;
    }

    /**
     * Returns a display-friendly description of this boost.
     * Example: "2x All Skills XP (15m)"
     */
    public String getDisplayDescription() {
        return String.format(Locale.ROOT, "%sx %s XP (%dm)",
            SkillDisplayUtil.formatMultiplier(multiplier),
            target.getDisplayName(),
            durationMinutes);
    }

    /**
     * Returns a unique key for tracking cooldowns in persistent storage.
     */
    public String getCooldownKey() {
        return target.toPermissionValue() + "_" + scope.getPermissionValue() + "_"
             + (int)(multiplier * 10) + "_" + durationMinutes;
    }

    @Override
    public String toString() {
        return "BoostPermission{" + permissionNode + " -> " + getDisplayDescription()
             + ", scope=" + scope + ", cooldown=" + cooldownMinutes + "m}";
    }
}
