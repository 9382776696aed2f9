package com.eltavan.mmoskilltree.content.objective;

import javax.annotation.Nullable;

/**
 * A REACH_LOCATION target: a sphere around {@code x,y,z}, optionally bound to one world.
 * Written {@code x,y,z[,radius]} or {@code world:x,y,z[,radius]}.
 */
public record LocationTarget(@Nullable String world, double x, double y, double z, double radius) {

    /** Radius used when the target gives none. */
    public static final double DEFAULT_RADIUS = 5.0;

    /** The parsed target, or null when the text is not of the written form. */
    @Nullable
    public static LocationTarget parse(@Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String text = raw.trim();
        String world = null;
        // Only the first colon splits off the world; anything after it must still parse as the
        // coordinates.
        int colon = text.indexOf(':');
        if (colon >= 0) {
            world = text.substring(0, colon).trim();
            text = text.substring(colon + 1);
            // A colon with nothing before it, as in ":1,2,3", is rejected rather than read as no
            // world.
            if (world.isEmpty()) {
                return null;
            }
        }
        String[] parts = text.split(",");
        if (parts.length != 3 && parts.length != 4) {
            return null;
        }
        try {
            double x = Double.parseDouble(parts[0].trim());
            double y = Double.parseDouble(parts[1].trim());
            double z = Double.parseDouble(parts[2].trim());
            double radius = parts.length == 4 ? Double.parseDouble(parts[3].trim()) : DEFAULT_RADIUS;
            // !(radius > 0) also rejects a NaN radius. Summing catches any NaN or infinite part in
            // one test, and also rejects finite values whose sum overflows.
            if (!(radius > 0) || !Double.isFinite(x + y + z + radius)) {
                return null;
            }
            return new LocationTarget(world, x, y, z, radius);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean contains(double px, double py, double pz) {
        double dx = px - x;
        double dy = py - y;
        double dz = pz - z;
        // Compares squared distances so no square root is needed; the edge counts as inside.
        // Radius 5 with offset (3,4,0) gives 25 <= 25.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /** True when this target names a world and the player's world is another one. */
    public boolean excludesWorld(@Nullable String worldName) {
        // A target without a world, or an unknown player world, never excludes. Names compare
        // ignoring case.
        return world != null && worldName != null && !world.equalsIgnoreCase(worldName);
    }
}
