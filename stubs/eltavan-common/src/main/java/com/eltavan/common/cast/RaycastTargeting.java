// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Picks the entities a ray from an origin along a direction passes through, up to a distance. Entities are
 * spheres of {@link #BODY_RADIUS} around their body centre ({@link #BODY_CENTRE} above the feet); the caster is
 * never picked.
 */
public final class RaycastTargeting {

    public static final double BODY_CENTRE = 0.9;
    public static final double BODY_RADIUS = 0.5;

    /** One entity on the ray, the distance along the ray to it and the height of its feet. */
    public static final class Hit {
        public final Ref<EntityStore> ref;
        public final double rayT;
        public final double entityY;

        public Hit(@Nonnull Ref<EntityStore> ref, double rayT, double entityY) {
            this.ref = ref;
            this.rayT = rayT;
            this.entityY = entityY;
        }
    }

    private RaycastTargeting() {}

    /** The nearest entity on the ray, or null. */
    @Nullable
    public static Ref<EntityStore> pickClosest(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> caster,
                                               @Nonnull Vector3d origin, @Nonnull Vector3d direction,
                                               double maxDistance) {
        List<Hit> hits = pickPiercing(store, caster, origin, direction, maxDistance, 0.0, 1);
        return hits.isEmpty() ? null : hits.get(0).ref;
    }

    /** Up to {@code maxTargets} entities on the ray (widened by {@code radius}), nearest first. */
    @Nonnull
    public static List<Hit> pickPiercing(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> caster,
                                         @Nonnull Vector3d origin, @Nonnull Vector3d direction, double maxDistance,
                                         double radius, int maxTargets) {
        if (direction.lengthSquared() == 0.0 || maxDistance <= 0.0 || maxTargets <= 0) return List.of();
        Vector3d dir = new Vector3d(direction).normalize();
        double reach = Math.max(0.0, radius) + BODY_RADIUS;
        List<Hit> hits = new ArrayList<>();
        for (Ref<EntityStore> ref : store.getRefs()) {
            if (!ref.isValid() || ref.equals(caster)) continue;
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            if (t == null || t.getPosition() == null) continue;
            Vector3d to = new Vector3d(t.getPosition()).add(0.0, BODY_CENTRE, 0.0).sub(origin);
            double along = to.dot(dir);
            if (along < 0.0 || along > maxDistance) continue;
            double off = new Vector3d(dir).mul(along).sub(to).length();
            if (off <= reach) hits.add(new Hit(ref, along, t.getPosition().y));
        }
        hits.sort(Comparator.comparingDouble(h -> h.rayT));
        return hits.size() > maxTargets ? new ArrayList<>(hits.subList(0, maxTargets)) : hits;
    }
}
