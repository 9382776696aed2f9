package com.eltavan.mmoskilltree.ability.util;

import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;

import javax.annotation.Nullable;

/**
 * Resolves the ms a thrown entity needs to fall {@code H} blocks under a projectile config's
 * gravity + launch speed.
 */
public final class ProjectileFallTime {

    /**
     * Static-only holder; never instantiated.
     */
    private ProjectileFallTime() {}

    /** The {@link ProjectileConfig} asset for {@code configId}, or {@code null} when it is absent /
     *  blank / unloadable. */
    @Nullable
    public static ProjectileConfig resolve(@Nullable String configId) {
        if (configId == null || configId.isBlank()) return null;
        try {
            // Any lookup failure, including asset-map errors, is folded into null like an absent
            // id.
            return ProjectileConfig.getAssetMap().getAsset(configId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Milliseconds to fall a drop {@code height} under {@code cfg}'s gravity and launch force;
     * {@code 0} for a null config.
     */
    public static long millisToFall(double height, @Nullable ProjectileConfig cfg) {
        if (cfg == null) return 0L;
        // The config's launch force is used as the initial downward speed.
        return millisToFall(height, cfg.getPhysicsConfig().getGravity(), cfg.getLaunchForce());
    }

    /**
     * Milliseconds to fall {@code height} starting at {@code launchSpeed} downward under constant
     * {@code gravity}: solves {@code h = v*t + g*t^2/2} for {@code t}, or {@code h/v} without gravity.
     * Negative inputs are clamped to 0; returns {@code 0} for a non-positive height or when neither
     * gravity nor speed moves the entity.
     */
    public static long millisToFall(double height, double gravity, double launchSpeed) {
        // The negated test also returns 0 for a NaN height.
        if (!(height > 0.0)) return 0L;
        double v = Math.max(0.0, launchSpeed);
        double g = Math.max(0.0, gravity);
        double seconds;
        if (g > 0.0) {
            // Positive root of h = v*t + g*t^2/2. Example: h=2, v=0, g=4 gives sqrt(16)/4 = 1 s,
            // so 1000 ms.
            seconds = (Math.sqrt(v * v + 2.0 * g * height) - v) / g;
        } else {
            // With no gravity and no speed the entity never arrives, so 0 is returned instead of
            // an infinite time.
            if (!(v > 0.0)) return 0L;
            seconds = height / v;
        }
        // Rounds to the nearest ms; the max guards against a negative result.
        return Math.max(0L, Math.round(seconds * 1000.0));
    }
}
