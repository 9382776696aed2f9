// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** The entity effects active on an entity and the seconds each has left; world ticks count them down. */
public class EffectControllerComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EffectControllerComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(EffectControllerComponent.class, EffectControllerComponent::new);

    static {
        EntityStore.REGISTRY.registerSystem(new Countdown());
    }

    private final Map<String, Float> remainingById = new LinkedHashMap<>();

    public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() {
        return TYPE;
    }

    /** Applies the effect for its own duration and overlap behaviour. */
    public boolean addEffect(@Nonnull Ref<EntityStore> ref, @Nonnull EntityEffect effect,
                             @Nonnull ComponentAccessor<EntityStore> accessor) {
        return addEffect(ref, effect, effect.getDuration(), effect.getOverlapBehavior(), accessor);
    }

    /**
     * Applies the effect for {@code duration} seconds; when it is already active the overlap
     * behaviour decides. Returns whether the effect is applied.
     */
    public synchronized boolean addEffect(@Nonnull Ref<EntityStore> ref, @Nonnull EntityEffect effect, float duration,
                                          @Nonnull OverlapBehavior overlap, @Nonnull ComponentAccessor<EntityStore> accessor) {
        if (duration <= 0f) return false;
        Float left = remainingById.get(effect.getId());
        float now = left == null ? duration : switch (overlap) {
            case EXTEND -> left + duration;
            case OVERWRITE -> duration;
            case IGNORE -> left;
        };
        remainingById.put(effect.getId(), now);
        System.out.println("[effect] " + ref + " has " + effect.getId() + " for " + now + " s");
        return true;
    }

    /** Ends the effect now; returns whether it was active. */
    public synchronized boolean removeEffect(@Nonnull Ref<EntityStore> ref, @Nonnull EntityEffect effect,
                                             @Nonnull ComponentAccessor<EntityStore> accessor) {
        boolean was = remainingById.remove(effect.getId()) != null;
        if (was) System.out.println("[effect] " + ref + " lost " + effect.getId());
        return was;
    }

    public synchronized boolean hasEffect(@Nonnull EntityEffect effect) {
        return remainingById.containsKey(effect.getId());
    }

    private synchronized void countDown(Ref<EntityStore> ref, float dt) {
        for (Iterator<Map.Entry<String, Float>> it = remainingById.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Float> e = it.next();
            float left = e.getValue() - dt;
            if (left <= 0f) {
                it.remove();
                System.out.println("[effect] " + e.getKey() + " on " + ref + " ran out");
            } else {
                e.setValue(left);
            }
        }
    }

    /** Counts the effects of every entity down by the tick time. */
    private static final class Countdown extends EntityTickingSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return TYPE;
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> commandBuffer) {
            EffectControllerComponent effects = chunk.getComponent(index, TYPE);
            if (effects != null) effects.countDown(chunk.getReferenceTo(index), dt);
        }
    }
}
