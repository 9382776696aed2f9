// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.encounter.asset;

import com.eltavan.common.commerce.asset.AssetJson;
import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Binds one encounter (by id, or by its {@code Encounter} key) to its display: NameKey, and Discovery (whether a map
 * marker shows, with which icon).
 */
public final class EncounterBindingAsset extends SchemaBodyAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, EncounterBindingAsset>> {

    public static final AssetBuilderCodec<String, EncounterBindingAsset> CODEC = schemaCodec(
            EncounterBindingAsset.class, EncounterBindingAsset::new, "Encounter", "NameKey", "Discovery{}");

    /** How the encounter is discovered on the map. */
    public record Discovery(boolean mapMarker, @Nullable String markerIcon) {}

    /** The encounter this row binds: its {@code Encounter} key, else the asset id. */
    @Nonnull
    public String getEncounter() {
        String e = AssetJson.string(body, "Encounter");
        return e != null ? e : String.valueOf(id);
    }

    @Nullable public String getNameKey() { return AssetJson.string(body, "NameKey"); }

    @Nullable
    public Discovery getDiscovery() {
        JsonObject d = AssetJson.object(body, "Discovery");
        return d == null ? null : new Discovery(AssetJson.bool(d, "MapMarker", false), AssetJson.string(d, "MarkerIcon"));
    }
}
