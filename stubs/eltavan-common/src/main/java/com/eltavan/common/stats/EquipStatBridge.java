// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.stats;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.InventoryChangeEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Applies the stats stamped on worn and held gear ({@link StackStats}) to the entity's stat map. Each gear
 * slot group writes one modifier per stat under {@code <namespace>:<segment>} (segments {@code held},
 * {@code armor}, {@code offhand}, {@code util}), recomputed whenever the entity's inventory changes.
 */
public final class EquipStatBridge extends EntityEventSystem<EntityStore, InventoryChangeEvent> {

    public static final String SEGMENT_HELD = "held";
    public static final String SEGMENT_ARMOR = "armor";
    public static final String SEGMENT_OFFHAND = "offhand";
    public static final String SEGMENT_UTIL = "util";

    private final String namespace;
    /** Per entity: modifier key → the stats it currently writes. */
    private final Map<Ref<EntityStore>, Map<String, Map<String, Double>>> applied =
            Collections.synchronizedMap(new WeakHashMap<>());

    public EquipStatBridge(@Nonnull String namespace) {
        super(InventoryChangeEvent.class);
        this.namespace = namespace;
    }

    @Nonnull
    public String getNamespace() {
        return namespace;
    }

    @Override
    public Query<EntityStore> getQuery() {
        return EntityStatsModule.get().getEntityStatMapComponentType();
    }

    @Override
    public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                       CommandBuffer<EntityStore> commandBuffer, InventoryChangeEvent event) {
        apply(store, chunk.getReferenceTo(index));
    }

    /** Recomputes the gear stats of one entity and rewrites its modifiers (stale ones removed). */
    public void apply(@Nonnull ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return;
        Map<String, Map<String, Double>> next = new LinkedHashMap<>();
        next.put(key(SEGMENT_HELD), sum(null, InventoryComponent.getItemInHand(accessor, ref)));
        InventoryComponent.Armor armor = accessor.getComponent(ref, InventoryComponent.Armor.getComponentType());
        next.put(key(SEGMENT_ARMOR), armor == null ? Map.of() : sumContainer(armor.getInventory(), -1));
        InventoryComponent.Utility utility = accessor.getComponent(ref, InventoryComponent.Utility.getComponentType());
        next.put(key(SEGMENT_OFFHAND), utility == null ? Map.of() : sum(null, utility.getActiveItem()));
        next.put(key(SEGMENT_UTIL), utility == null ? Map.of() : sumContainer(utility.getInventory(), utility.getActiveSlot()));

        Map<String, Map<String, Double>> before = applied.getOrDefault(ref, Map.of());
        for (Map.Entry<String, Map<String, Double>> seg : next.entrySet()) {
            String modifierKey = seg.getKey();
            Map<String, Double> old = before.getOrDefault(modifierKey, Map.of());
            for (String stat : old.keySet()) {
                if (!seg.getValue().containsKey(stat)) StatChannels.remove(accessor, ref, stat, modifierKey);
            }
            for (Map.Entry<String, Double> stat : seg.getValue().entrySet()) {
                if (!stat.getValue().equals(old.get(stat.getKey()))) {
                    StatChannels.put(accessor, ref, stat.getKey(), modifierKey, stat.getValue());
                }
            }
        }
        applied.put(ref, next);
    }

    @Nonnull
    private String key(@Nonnull String segment) {
        return namespace + ":" + segment;
    }

    private static Map<String, Double> sumContainer(@Nullable ItemContainer container, int skipSlot) {
        Map<String, Double> out = new HashMap<>();
        if (container == null) return out;
        for (short i = 0; i < container.getCapacity(); i++) {
            if (i == skipSlot) continue;
            sum(out, container.getItemStack(i));
        }
        return out;
    }

    private static Map<String, Double> sum(@Nullable Map<String, Double> into, @Nullable ItemStack stack) {
        Map<String, Double> out = into != null ? into : new HashMap<>();
        for (Map.Entry<String, Double> e : StackStats.entriesOf(stack).entrySet()) {
            out.merge(e.getKey(), e.getValue(), Double::sum);
        }
        out.values().removeIf(v -> v == 0.0);
        return out;
    }
}
