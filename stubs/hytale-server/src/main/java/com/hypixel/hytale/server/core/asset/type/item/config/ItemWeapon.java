// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.damageData.DamageBreakdown;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nullable;

/** The weapon part of an item: its basic attack damage and stat modifiers while held. */
public class ItemWeapon {

    public static final BuilderCodec<ItemWeapon> CODEC = BuilderCodec.builder(ItemWeapon.class, ItemWeapon::new)
            .append(new KeyedCodec<>("StatModifiers", ItemStatModifiers.CODEC), (w, v) -> w.statModifiers = v,
                    w -> w.statModifiers).add()
            .append(new KeyedCodec<>("BasicDamageBreakdown", DamageBreakdown.CODEC), (w, v) -> w.basicDamageBreakdown = v,
                    w -> w.basicDamageBreakdown).add()
            .build();

    private Int2ObjectMap<StaticModifier[]> statModifiers = new Int2ObjectOpenHashMap<>();
    @Nullable
    private DamageBreakdown basicDamageBreakdown;

    /** Modifiers by stat type index. */
    public Int2ObjectMap<StaticModifier[]> getStatModifiers() {
        return statModifiers;
    }

    @Nullable
    public DamageBreakdown getBasicDamageBreakdown() {
        return basicDamageBreakdown;
    }
}
