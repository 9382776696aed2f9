// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.damage.DamageDataComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** Dealing damage, and the built-in system that turns it into health loss. */
public final class DamageSystems {

    private DamageSystems() {
    }

    /**
     * Deals the damage to the target: every damage system registered for the entity store runs on it
     * (filter, apply, inspect). Through a {@link CommandBuffer} this happens when the buffer
     * is consumed; through a {@link Store} it happens now.
     */
    public static void executeDamage(@Nonnull Ref<EntityStore> target, @Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Damage damage) {
        DamageModule.get().ensureApplySystem();
        accessor.invoke(target, damage);
    }

    /** Takes the (possibly filtered) amount off the target's health and stamps when it was hit. */
    public static class ApplyDamage extends DamageEventSystem {
        private final SystemGroup<EntityStore> group;

        ApplyDamage(SystemGroup<EntityStore> group) {
            this.group = group;
        }

        @Override
        public SystemGroup<EntityStore> getGroup() {
            return group;
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Query.any();
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> commandBuffer, Damage damage) {
            if (damage.isCancelled() || damage.getAmount() <= 0f) return;
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            EntityStatMap stats = store.getComponent(ref, EntityStatsModule.get().getEntityStatMapComponentType());
            if (stats != null && stats.get(DefaultEntityStatTypes.getHealth()) != null) {
                float health = stats.subtractStatValue(DefaultEntityStatTypes.getHealth(), damage.getAmount());
                System.out.println("[damage] " + ref + " took " + damage.getAmount() + " " + damage.getCause().getId()
                        + " damage, health now " + health);
                if (health <= 0f && store.getComponent(ref, DeathComponent.getComponentType()) == null) {
                    commandBuffer.addComponent(ref, DeathComponent.getComponentType(), new DeathComponent(damage));
                }
            }
            store.ensureAndGetComponent(ref, DamageDataComponent.getComponentType())
                    .setLastDamageTime(store.getResource(TimeResource.getResourceType()).getNow());
        }
    }
}
