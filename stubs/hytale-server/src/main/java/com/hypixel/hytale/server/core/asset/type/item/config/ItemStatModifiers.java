// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.BsonValue;

/**
 * Reads the {@code "StatModifiers": {"Health": [modifier, ...]}} block of a weapon, armor or utility
 * item into modifiers by stat type index (stats that are not loaded are left out).
 */
final class ItemStatModifiers implements Codec<Int2ObjectMap<StaticModifier[]>> {
    static final ItemStatModifiers CODEC = new ItemStatModifiers();

    private static final MapCodec<StaticModifier[], LinkedHashMap<String, StaticModifier[]>> BY_ID =
            new MapCodec<>(new ArrayCodec<>(StaticModifier.CODEC, StaticModifier[]::new), LinkedHashMap::new);

    private ItemStatModifiers() {
    }

    @Override
    public Int2ObjectMap<StaticModifier[]> decode(BsonValue value, ExtraInfo extraInfo) {
        Int2ObjectMap<StaticModifier[]> out = new Int2ObjectOpenHashMap<>();
        for (Map.Entry<String, StaticModifier[]> e : BY_ID.decode(value, extraInfo).entrySet()) {
            int index = EntityStatType.getAssetMap().getIndex(e.getKey());
            if (index >= 0) out.put(index, e.getValue());
        }
        return out;
    }

    @Override
    public BsonValue encode(Int2ObjectMap<StaticModifier[]> value, ExtraInfo extraInfo) {
        Map<String, StaticModifier[]> byId = new LinkedHashMap<>();
        for (Int2ObjectMap.Entry<StaticModifier[]> e : value.int2ObjectEntrySet()) {
            EntityStatType type = EntityStatType.getAssetMap().getAsset(e.getIntKey());
            if (type != null) byId.put(type.getId(), e.getValue());
        }
        return BY_ID.encode(byId, extraInfo);
    }
}
