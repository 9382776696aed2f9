// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.asset;

import com.eltavan.common.npc.placement.runtime.NpcPlacementReconciler;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3f;

/** Writes a stationary placement where an admin stands (into {@link NpcPlacementOverrides}) and stands it up. */
public final class NpcPlacementAuthoring {

    public enum Outcome { PLACED, ID_TAKEN, ROLE_NOT_SPAWNABLE, WRITE_FAILED }

    /** What {@link #place} did, and the values it wrote. */
    public record Result(@Nonnull Outcome outcome, @Nonnull String id, @Nonnull String role, @Nonnull String worldName,
                         double x, double y, double z, float yaw) {}

    private NpcPlacementAuthoring() {}

    @Nonnull
    public static Result place(@Nonnull World world, @Nonnull Store<EntityStore> store, @Nonnull String role,
                               @Nonnull String id, @Nullable String dialogue, @Nonnull String worldName,
                               double x, double y, double z, float yaw) {
        String trimmedId = id.trim();
        String trimmedRole = role.trim();
        if (NpcPlacementConfig.getInstance().has(trimmedId) || NpcPlacementOverrides.getInstance().hasPlacement(trimmedId)) {
            return new Result(Outcome.ID_TAKEN, trimmedId, trimmedRole, worldName, x, y, z, yaw);
        }
        if (!NPCPlugin.get().hasRoleName(trimmedRole)) {
            return new Result(Outcome.ROLE_NOT_SPAWNABLE, trimmedId, trimmedRole, worldName, x, y, z, yaw);
        }
        NpcPlacementAsset asset = NpcPlacementAsset.stationary(trimmedId, trimmedRole, dialogue, worldName, x, y, z, yaw);
        if (!NpcPlacementOverrides.getInstance().addPlacement(asset)) {
            return new Result(Outcome.WRITE_FAILED, trimmedId, trimmedRole, worldName, x, y, z, yaw);
        }
        NpcPlacementReconciler.clearDebounce(world);
        NpcPlacementReconciler.sweep(world, store);
        return new Result(Outcome.PLACED, trimmedId, trimmedRole, worldName, x, y, z, yaw);
    }

    /** The value rounded half-up to {@code places} decimals. */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /** The yaw (degrees, 0..360, one decimal) of an entity's body rotation (radians, yaw in y). */
    public static float capturedYaw(@Nullable Vector3f rotation) {
        if (rotation == null) return 0f;
        double deg = Math.toDegrees(rotation.y) % 360.0;
        if (deg < 0) deg += 360.0;
        return (float) round(deg, 1);
    }
}
