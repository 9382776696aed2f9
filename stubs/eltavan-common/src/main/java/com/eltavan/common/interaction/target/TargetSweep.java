// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction.target;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Finds the entities of a store a {@link TargetQuery} reaches, nearest first. Entities are aimed at their body
 * centre ({@link #BODY_CENTRE} above the feet) and count as spheres of {@link #BODY_RADIUS}.
 */
public final class TargetSweep {

    public static final double BODY_CENTRE = 0.9;
    public static final double BODY_RADIUS = 0.5;

    private TargetSweep() {}

    /** Entities whose body the segment from the origin along the direction (up to maxDistance) passes within
     *  inflateRadius of. The query needs a direction. */
    @Nonnull
    public static List<TargetHit> ray(@Nonnull Store<EntityStore> store, @Nonnull TargetQuery query) {
        Vector3d dir = query.direction();
        if (dir == null) return List.of();
        List<TargetHit> hits = new ArrayList<>();
        for (Ref<EntityStore> ref : store.getRefs()) {
            Vector3d feet = feet(store, ref);
            if (feet == null || !query.accepts(ref)) continue;
            Vector3d centre = new Vector3d(feet).add(0.0, BODY_CENTRE, 0.0);
            Vector3d to = new Vector3d(centre).sub(query.origin());
            double along = to.dot(dir);
            if (along < 0.0 || along > query.maxDistance() + BODY_RADIUS) continue;
            double off = new Vector3d(dir).mul(along).sub(to).length();
            if (off > query.inflateRadius() + BODY_RADIUS) continue;
            hits.add(TargetHit.of(ref, feet, to.length(), angleDegrees(dir, to)));
        }
        return nearest(hits, query.maxTargets());
    }

    /** Entities within maxDistance of the origin; with a direction and a cone angle, only those inside the cone
     *  (the angle is the cone's full width). */
    @Nonnull
    public static List<TargetHit> volume(@Nonnull Store<EntityStore> store, @Nonnull TargetQuery query) {
        Vector3d dir = query.direction();
        boolean cone = dir != null && query.coneAngleDegrees() > 0.0;
        List<TargetHit> hits = new ArrayList<>();
        for (Ref<EntityStore> ref : store.getRefs()) {
            Vector3d feet = feet(store, ref);
            if (feet == null || !query.accepts(ref)) continue;
            Vector3d to = new Vector3d(feet).add(0.0, BODY_CENTRE, 0.0).sub(query.origin());
            double distance = to.length();
            if (distance > query.maxDistance() + BODY_RADIUS) continue;
            double angle = dir == null ? 0.0 : angleDegrees(dir, to);
            if (cone && angle > query.coneAngleDegrees() / 2.0) continue;
            hits.add(TargetHit.of(ref, feet, distance, angle));
        }
        return nearest(hits, query.maxTargets());
    }

    private static Vector3d feet(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (!ref.isValid()) return null;
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        return t == null || t.getPosition() == null ? null : new Vector3d(t.getPosition());
    }

    private static double angleDegrees(Vector3d dir, Vector3d to) {
        return to.lengthSquared() == 0.0 ? 0.0 : Math.toDegrees(dir.angle(to));
    }

    private static List<TargetHit> nearest(List<TargetHit> hits, int maxTargets) {
        hits.sort(Comparator.comparingDouble(TargetHit::distance));
        return maxTargets > 0 && hits.size() > maxTargets ? new ArrayList<>(hits.subList(0, maxTargets)) : hits;
    }
}
