// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cast;

import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/** Steps along a ray through the world's blocks to find where it first meets a solid block. */
public final class BlockRaystep {

    private BlockRaystep() {}

    /**
     * How far along the ray one can travel before meeting a block, pulled back by {@code pullback} from the
     * block (never below 0); {@code maxDistance} when the ray stays clear.
     */
    public static double clearDistance(@Nonnull World world, @Nonnull Vector3d origin, @Nonnull Vector3d direction,
                                       double maxDistance, double step, double pullback) {
        double hit = firstBlockDistance(world, origin, direction, maxDistance, step);
        return hit < 0.0 ? maxDistance : Math.max(0.0, hit - pullback);
    }

    /** The point where the ray meets the first block, or the ray's end point when it stays clear. */
    @Nonnull
    public static Vector3d hitPosition(@Nonnull World world, @Nonnull Vector3d origin, @Nonnull Vector3d direction,
                                       double maxDistance, double step) {
        double hit = firstBlockDistance(world, origin, direction, maxDistance, step);
        double t = hit < 0.0 ? maxDistance : hit;
        return new Vector3d(direction).normalize().mul(t).add(origin);
    }

    /** The distance of the first step inside a block, or -1. */
    private static double firstBlockDistance(World world, Vector3d origin, Vector3d direction, double maxDistance,
                                             double step) {
        if (direction.lengthSquared() == 0.0 || maxDistance <= 0.0) return -1.0;
        Vector3d dir = new Vector3d(direction).normalize();
        double inc = step > 0.0 ? step : 0.25;
        for (double t = 0.0; t <= maxDistance; t += inc) {
            int x = (int) Math.floor(origin.x + dir.x * t);
            int y = (int) Math.floor(origin.y + dir.y * t);
            int z = (int) Math.floor(origin.z + dir.z * t);
            if (world.getBlock(x, y, z) != null) return t;
        }
        return -1.0;
    }
}
