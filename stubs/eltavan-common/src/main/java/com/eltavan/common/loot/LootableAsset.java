// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot;

import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/** A shared loot table (a "lootable"): the same Lootables / Rolls shape as an inline {@code Loot} block. */
public final class LootableAsset extends SchemaBodyAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, LootableAsset>> {

    public static final AssetBuilderCodec<String, LootableAsset> CODEC = schemaCodec(LootableAsset.class,
            LootableAsset::new, "Lootables[]", "Rolls[]");

    /** The table as a loot block; an unreadable body reads as empty. */
    @Nonnull
    public LootRef loot() {
        try {
            LootRef ref = LootRef.CODEC.decodeJson(RawJsonReader.fromJsonString(body.toString()), new ExtraInfo());
            return ref == null ? LootRef.of(null, null) : ref;
        } catch (Exception e) {
            return LootRef.of(null, null);
        }
    }

    /** Every loaded table by lower-cased id. */
    @Nonnull
    static Map<String, LootableAsset> tables() {
        Map<String, LootableAsset> out = new LinkedHashMap<>();
        try {
            AssetStore<String, LootableAsset, DefaultAssetMap<String, LootableAsset>> store =
                    AssetRegistry.getAssetStore(LootableAsset.class);
            if (store != null) {
                for (LootableAsset a : store.getAssetMap().getAssetMap().values()) {
                    if (a.getId() != null) out.put(a.getId().toLowerCase(Locale.ROOT), a);
                }
            }
        } catch (Throwable ignored) {
            // store not registered
        }
        return out;
    }
}
