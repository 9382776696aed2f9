// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/** The armor part of an item: stat modifiers it gives while equipped. */
public class ItemArmor {

    public static final BuilderCodec<ItemArmor> CODEC = BuilderCodec.builder(ItemArmor.class, ItemArmor::new)
            .append(new KeyedCodec<>("StatModifiers", ItemStatModifiers.CODEC), (a, v) -> a.statModifiers = v,
                    a -> a.statModifiers).add()
            .build();

    private Int2ObjectMap<StaticModifier[]> statModifiers = new Int2ObjectOpenHashMap<>();

    /** Modifiers by stat type index. */
    public Int2ObjectMap<StaticModifier[]> getStatModifiers() {
        return statModifiers;
    }
}
