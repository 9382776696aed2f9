// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** An item type (loaded from {@code Server/Item/Items}): how it stacks, what it is, what its inputs run. */
public class Item implements JsonAssetWithMap<String, IndexedAssetMap<String, Item>> {
    public static final int DEFAULT_MAX_STACK = 100;

    private static final MapCodec<String, LinkedHashMap<String, String>> INTERACTIONS_CODEC =
            new MapCodec<>(RootInteraction.CHILD_ASSET_CODEC, LinkedHashMap::new);

    public static final AssetBuilderCodec<String, Item> CODEC = AssetBuilderCodec.builder(
                    Item.class, Item::new, Codec.STRING, (i, k) -> i.id = k, i -> i.id, (i, d) -> i.data = d, i -> i.data)
            .appendInherited(new KeyedCodec<>("MaxStack", Codec.INTEGER), (i, v) -> i.maxStack = v,
                    i -> i.maxStack, (i, p) -> i.maxStack = p.maxStack).add()
            .appendInherited(new KeyedCodec<>("Model", Codec.STRING), (i, v) -> i.model = v,
                    i -> i.model, (i, p) -> i.model = p.model).add()
            .appendInherited(new KeyedCodec<>("Consumable", Codec.BOOLEAN), (i, v) -> i.consumable = v,
                    i -> i.consumable, (i, p) -> i.consumable = p.consumable).add()
            .appendInherited(new KeyedCodec<>("Weapon", ItemWeapon.CODEC), (i, v) -> i.weapon = v,
                    i -> i.weapon, (i, p) -> i.weapon = p.weapon).add()
            .appendInherited(new KeyedCodec<>("Armor", ItemArmor.CODEC), (i, v) -> i.armor = v,
                    i -> i.armor, (i, p) -> i.armor = p.armor).add()
            .appendInherited(new KeyedCodec<>("Utility", ItemUtility.CODEC), (i, v) -> i.utility = v,
                    i -> i.utility, (i, p) -> i.utility = p.utility).add()
            .appendInherited(new KeyedCodec<>("Ability", ItemAbility.CODEC), (i, v) -> i.ability = v,
                    i -> i.ability, (i, p) -> i.ability = p.ability).add()
            .appendInherited(new KeyedCodec<>("Interactions", INTERACTIONS_CODEC), (i, v) -> i.interactions = byType(v),
                    i -> byName(i.interactions), (i, p) -> i.interactions = p.interactions).add()
            .build();

    private static final AssetStore<String, Item, IndexedAssetMap<String, Item>> STORE =
            BuiltinAssetStores.register(Item.class, "Item/Items", CODEC, EntityStatType.class, RootInteraction.class);

    private String id;
    private AssetExtraInfo.Data data;
    private int maxStack = DEFAULT_MAX_STACK;
    @Nullable
    private String model;
    private boolean consumable;
    @Nullable
    private ItemWeapon weapon;
    @Nullable
    private ItemArmor armor;
    @Nullable
    private ItemUtility utility;
    @Nullable
    private ItemAbility ability;
    @Nullable
    private Map<InteractionType, String> interactions;

    protected Item() {
    }

    public static AssetStore<String, Item, IndexedAssetMap<String, Item>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, Item> getAssetMap() {
        return STORE.getAssetMap();
    }

    private static Map<InteractionType, String> byType(Map<String, String> byName) {
        Map<InteractionType, String> out = new EnumMap<>(InteractionType.class);
        for (Map.Entry<String, String> e : byName.entrySet()) {
            try {
                out.put(InteractionType.valueOf(e.getKey()), e.getValue());
            } catch (IllegalArgumentException unknownInput) {
                // an input this server does not have
            }
        }
        return Collections.unmodifiableMap(out);
    }

    private static Map<String, String> byName(@Nullable Map<InteractionType, String> byType) {
        if (byType == null) return null;
        Map<String, String> out = new LinkedHashMap<>();
        byType.forEach((k, v) -> out.put(k.name(), v));
        return out;
    }

    @Override
    public String getId() {
        return id;
    }

    /** Key, parent and raw tags of the asset. */
    public AssetExtraInfo.Data getData() {
        return data;
    }

    public int getMaxStack() {
        return maxStack;
    }

    /** The model the item shows when held or dropped, or null for an item drawn as an icon only. */
    @Nullable
    public String getModel() {
        return model;
    }

    public boolean isConsumable() {
        return consumable;
    }

    @Nullable
    public ItemWeapon getWeapon() {
        return weapon;
    }

    @Nullable
    public ItemArmor getArmor() {
        return armor;
    }

    @Nullable
    public ItemUtility getUtility() {
        return utility;
    }

    @Nullable
    public ItemAbility getAbility() {
        return ability;
    }

    /** The root interaction each input runs while the item is held, or null when the item sets none. */
    @Nullable
    public Map<InteractionType, String> getInteractions() {
        return interactions;
    }

    @Override
    public String toString() {
        return "Item[" + id + "]";
    }
}
