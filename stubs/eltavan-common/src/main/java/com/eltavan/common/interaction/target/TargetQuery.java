// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction.target;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * What a {@link TargetSweep} looks for: from an origin (along a direction for rays and cones), up to a distance,
 * widened by a radius (rays) or a cone angle, at most {@code maxTargets} entities (0 or less: no cap), never the
 * owner, each passing the filter.
 */
public final class TargetQuery {

    private final Vector3d origin;
    @Nullable private final Vector3d direction;
    @Nullable private final Ref<EntityStore> owner;
    private final double maxDistance;
    private final double inflateRadius;
    private final double coneAngleDegrees;
    private final int maxTargets;
    @Nullable private final Predicate<Ref<EntityStore>> filter;

    private TargetQuery(Builder b) {
        this.origin = new Vector3d(b.origin);
        this.direction = b.direction == null || b.direction.lengthSquared() == 0.0 ? null
                : new Vector3d(b.direction).normalize();
        this.owner = b.owner;
        this.maxDistance = Math.max(0.0, b.maxDistance);
        this.inflateRadius = Math.max(0.0, b.inflateRadius);
        this.coneAngleDegrees = b.coneAngleDegrees;
        this.maxTargets = b.maxTargets;
        this.filter = b.filter;
    }

    @Nonnull
    public static Builder builder(@Nonnull Vector3d origin) {
        return new Builder(origin);
    }

    @Nonnull public Vector3d origin() { return origin; }
    @Nullable public Vector3d direction() { return direction; }
    @Nullable public Ref<EntityStore> owner() { return owner; }
    public double maxDistance() { return maxDistance; }
    public double inflateRadius() { return inflateRadius; }
    public double coneAngleDegrees() { return coneAngleDegrees; }
    public int maxTargets() { return maxTargets; }

    /** Whether the entity may be a target at all: not the owner, and passing the filter. */
    public boolean accepts(@Nonnull Ref<EntityStore> ref) {
        if (owner != null && owner.equals(ref)) return false;
        return filter == null || filter.test(ref);
    }

    public static final class Builder {
        private final Vector3d origin;
        private Vector3d direction;
        private Ref<EntityStore> owner;
        private double maxDistance;
        private double inflateRadius;
        private double coneAngleDegrees;
        private int maxTargets;
        private Predicate<Ref<EntityStore>> filter;

        private Builder(Vector3d origin) {
            this.origin = origin;
        }

        public Builder direction(@Nullable Vector3d v) { direction = v; return this; }
        public Builder owner(@Nullable Ref<EntityStore> v) { owner = v; return this; }
        public Builder maxDistance(double v) { maxDistance = v; return this; }
        public Builder inflateRadius(double v) { inflateRadius = v; return this; }
        public Builder coneAngleDegrees(double v) { coneAngleDegrees = v; return this; }
        public Builder maxTargets(int v) { maxTargets = v; return this; }
        public Builder filter(@Nullable Predicate<Ref<EntityStore>> v) { filter = v; return this; }

        @Nonnull
        public TargetQuery build() {
            return new TargetQuery(this);
        }
    }
}
