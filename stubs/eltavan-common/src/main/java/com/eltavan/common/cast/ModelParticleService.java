// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cast;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Spawns a particle system at a point (as a short-lived model entity that despawns after {@code maxSeconds}).
 * The stand-in has no renderer: it prints what would be shown.
 */
public final class ModelParticleService {

    private ModelParticleService() {}

    public static void spawnAt(@Nonnull Store<EntityStore> store, @Nullable String particleSystemId,
                               @Nonnull Vector3d position, float maxSeconds) {
        if (particleSystemId == null || particleSystemId.isBlank()) return;
        System.out.printf("[particles] %s at (%.2f, %.2f, %.2f) in %s for %.1fs%n", particleSystemId,
                position.x, position.y, position.z, WorldEvictors.worldOf(store).getName(), maxSeconds);
    }
}
