// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction.target;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/** One entity a sweep found: where it stands, how far from the origin and how far off the aim (degrees). */
public record TargetHit(@Nonnull Ref<EntityStore> ref, @Nonnull Vector3d position, double distance, double angle) {

    @Nonnull
    public static TargetHit of(@Nonnull Ref<EntityStore> ref, @Nonnull Vector3d position, double distance,
                               double angle) {
        return new TargetHit(ref, position, distance, angle);
    }
}
