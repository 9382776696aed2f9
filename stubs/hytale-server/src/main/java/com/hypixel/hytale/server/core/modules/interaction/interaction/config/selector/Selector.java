// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/** Picks the entities an interaction step affects. */
public interface Selector {

    /**
     * Hands every entity whose position is within {@code range} of {@code position} and that passes
     * the filter to the consumer, nearest first.
     */
    static void selectNearbyEntities(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Vector3d position,
                                     double range, @Nonnull Consumer<Ref<EntityStore>> consumer,
                                     @Nonnull Predicate<Ref<EntityStore>> filter) {
        Store<EntityStore> store = accessor instanceof CommandBuffer<EntityStore> buffer ? buffer.getStore()
                : (Store<EntityStore>) accessor;
        double rangeSq = range * range;
        List<Ref<EntityStore>> found = new ArrayList<>();
        Map<Ref<EntityStore>, Double> dist = new HashMap<>();
        for (Ref<EntityStore> ref : store.getRefs()) {
            if (!ref.isValid()) continue;
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null || transform.getPosition() == null) continue;
            double d = transform.getPosition().distanceSquared(position);
            if (d <= rangeSq && filter.test(ref)) {
                found.add(ref);
                dist.put(ref, d);
            }
        }
        found.sort(Comparator.comparingDouble(dist::get));
        found.forEach(consumer);
    }
}
