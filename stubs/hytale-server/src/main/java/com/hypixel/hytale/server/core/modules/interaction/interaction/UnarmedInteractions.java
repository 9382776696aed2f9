// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction;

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
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The root interactions each input runs with an empty hand (the asset "Empty" is the default). */
public class UnarmedInteractions implements JsonAssetWithMap<String, IndexedAssetMap<String, UnarmedInteractions>> {

    public static final AssetBuilderCodec<String, UnarmedInteractions> CODEC = AssetBuilderCodec.builder(
                    UnarmedInteractions.class, UnarmedInteractions::new, Codec.STRING,
                    (u, k) -> u.id = k, u -> u.id, (u, d) -> u.data = d, u -> u.data)
            .appendInherited(new KeyedCodec<>("Interactions", new MapCodec<>(RootInteraction.CHILD_ASSET_CODEC, LinkedHashMap::new)),
                    (u, v) -> u.interactions = byType(v), u -> byName(u.interactions),
                    (u, p) -> u.interactions = p.interactions).add()
            .build();

    private static final AssetStore<String, UnarmedInteractions, IndexedAssetMap<String, UnarmedInteractions>> STORE =
            BuiltinAssetStores.register(UnarmedInteractions.class, "Item/Unarmed/Interactions", CODEC, RootInteraction.class);

    private String id;
    private AssetExtraInfo.Data data;
    private Map<InteractionType, String> interactions = Map.of();

    protected UnarmedInteractions() {
    }

    public static AssetStore<String, UnarmedInteractions, IndexedAssetMap<String, UnarmedInteractions>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, UnarmedInteractions> getAssetMap() {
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

    private static Map<String, String> byName(Map<InteractionType, String> byType) {
        Map<String, String> out = new LinkedHashMap<>();
        byType.forEach((k, v) -> out.put(k.name(), v));
        return out;
    }

    @Override
    public String getId() {
        return id;
    }

    /** The root interaction id per input. */
    public Map<InteractionType, String> getInteractions() {
        return interactions;
    }
}
