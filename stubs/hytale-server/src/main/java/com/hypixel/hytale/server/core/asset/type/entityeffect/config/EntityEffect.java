// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;

import java.util.Locale;

import javax.annotation.Nullable;

/** A timed status effect (stun, slow, aura, ...) that can be put on an entity. */
public class EntityEffect implements JsonAssetWithMap<String, IndexedAssetMap<String, EntityEffect>> {

    public static final AssetBuilderCodec<String, EntityEffect> CODEC = AssetBuilderCodec.builder(
                    EntityEffect.class, EntityEffect::new, Codec.STRING,
                    (e, k) -> e.id = k, e -> e.id, (e, d) -> e.data = d, e -> e.data)
            .appendInherited(new KeyedCodec<>("Duration", Codec.FLOAT), (e, v) -> e.duration = v,
                    e -> e.duration, (e, p) -> e.duration = p.duration).add()
            .appendInherited(new KeyedCodec<>("OverlapBehavior", Codec.STRING),
                    (e, v) -> e.overlapBehavior = OverlapBehavior.valueOf(v.toUpperCase(Locale.ROOT)),
                    e -> e.overlapBehavior.name(), (e, p) -> e.overlapBehavior = p.overlapBehavior).add()
            .appendInherited(new KeyedCodec<>("ApplicationEffects", ApplicationEffects.CODEC),
                    (e, v) -> e.applicationEffects = v, e -> e.applicationEffects,
                    (e, p) -> e.applicationEffects = p.applicationEffects).add()
            .build();

    private static final AssetStore<String, EntityEffect, IndexedAssetMap<String, EntityEffect>> STORE =
            BuiltinAssetStores.register(EntityEffect.class, "Entity/Effects", CODEC);

    private String id;
    private AssetExtraInfo.Data data;
    private float duration;
    private OverlapBehavior overlapBehavior = OverlapBehavior.EXTEND;
    @Nullable
    private ApplicationEffects applicationEffects;

    protected EntityEffect() {
    }

    public static AssetStore<String, EntityEffect, IndexedAssetMap<String, EntityEffect>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, EntityEffect> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }

    /** The default duration in seconds. */
    public float getDuration() {
        return duration;
    }

    public OverlapBehavior getOverlapBehavior() {
        return overlapBehavior;
    }

    @Nullable
    public ApplicationEffects getApplicationEffects() {
        return applicationEffects;
    }

    @Override
    public String toString() {
        return "EntityEffect[" + id + "]";
    }
}
