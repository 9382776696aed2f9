// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * The stats of an entity, by stat type index. A stat type loaded after the map was made gets its
 * value (at the type's initial value) when first asked for.
 */
public class EntityStatMap implements Component<EntityStore> {
    private final Map<Integer, EntityStatValue> values = new TreeMap<>();

    /** The stat with that type index, or null when no such stat type exists. */
    @Nullable
    public synchronized EntityStatValue get(int index) {
        EntityStatValue v = values.get(index);
        if (v == null) {
            EntityStatType type = EntityStatType.getAssetMap().getAsset(index);
            if (type == null) return null;
            v = new EntityStatValue(index, type);
            values.put(index, v);
        }
        return v;
    }

    /** The stat with that type id, or null. */
    @Nullable
    public EntityStatValue get(String id) {
        int index = EntityStatType.getAssetMap().getIndex(id);
        return index < 0 ? null : get(index);
    }

    private EntityStatValue require(int index) {
        EntityStatValue v = get(index);
        if (v == null) throw new IllegalArgumentException("No entity stat type with index " + index);
        return v;
    }

    /** Adds to the value (kept within bounds) and returns the new value. */
    public float addStatValue(int index, float amount) {
        EntityStatValue v = require(index);
        return v.set(v.get() + amount);
    }

    public float subtractStatValue(int index, float amount) {
        return addStatValue(index, -amount);
    }

    /** Puts a modifier under a key, replacing one with the same key; returns the replaced one. */
    @Nullable
    public Modifier putModifier(int index, String key, Modifier modifier) {
        return require(index).putModifier(key, modifier);
    }

    /** Removes the modifier with that key; returns it, or null when there was none. */
    @Nullable
    public Modifier removeModifier(int index, String key) {
        EntityStatValue v = get(index);
        return v == null ? null : v.removeModifier(key);
    }

    @Override
    public synchronized String toString() {
        return "EntityStatMap" + values.values();
    }
}
