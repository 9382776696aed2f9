// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A hit on an entity, dispatched to the damage systems of the target: who dealt it, why, and how
 * much. Filter systems may change the amount or cancel it before it is applied.
 */
public class Damage extends CancellableEcsEvent {

    /** Damage with no entity behind it (environment, effects). */
    public static final Source NULL_SOURCE = () -> DamageSourceType.Environment;

    private final Source source;
    private final DamageCause cause;
    private float amount;

    public Damage(@Nonnull Source source, @Nonnull DamageCause cause, float amount) {
        this.source = source;
        this.cause = cause;
        this.amount = amount;
    }

    @Nonnull
    public Source getSource() {
        return source;
    }

    @Nonnull
    public DamageCause getCause() {
        return cause;
    }

    /** The cause's index in the DamageCause asset map (negative when the cause is not loaded). */
    public int getDamageCauseIndex() {
        return DamageCause.getAssetMap().getIndex(cause.getId());
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "Damage[" + amount + " " + cause.getId() + " from " + source + (isCancelled() ? " cancelled" : "") + "]";
    }

    /** Where damage came from. */
    public interface Source {
        DamageSourceType getSourceType();
    }

    /** Damage dealt by an entity. */
    public static class EntitySource implements Source {
        private final Ref<EntityStore> ref;
        private final DamageSourceType sourceType;

        public EntitySource(@Nonnull Ref<EntityStore> ref) {
            this(ref, DamageSourceType.Direct);
        }

        public EntitySource(@Nonnull Ref<EntityStore> ref, @Nonnull DamageSourceType sourceType) {
            this.ref = ref;
            this.sourceType = sourceType;
        }

        /** The entity that dealt the damage. */
        @Nonnull
        public Ref<EntityStore> getRef() {
            return ref;
        }

        @Override
        public DamageSourceType getSourceType() {
            return sourceType;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + ref + " " + sourceType + "]";
        }
    }

    /** Damage dealt by a projectile; {@link #getRef()} is the shooter. */
    public static class ProjectileSource extends EntitySource {
        @Nullable
        private final Ref<EntityStore> projectile;

        public ProjectileSource(@Nonnull Ref<EntityStore> shooter, @Nullable Ref<EntityStore> projectile) {
            super(shooter, DamageSourceType.Projectile);
            this.projectile = projectile;
        }

        @Nullable
        public Ref<EntityStore> getProjectile() {
            return projectile;
        }
    }
}
