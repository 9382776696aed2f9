// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.protocol.EntityStatResetBehavior;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;

import javax.annotation.Nullable;

/** A kind of entity stat (Health, Mana, ...): its range, starting value and reset behaviour. */
public class EntityStatType implements JsonAssetWithMap<String, IndexedAssetMap<String, EntityStatType>> {

    public static final AssetBuilderCodec<String, EntityStatType> CODEC = AssetBuilderCodec.builder(
                    EntityStatType.class, EntityStatType::new, Codec.STRING,
                    (t, k) -> t.id = k, t -> t.id, (t, d) -> t.data = d, t -> t.data)
            .appendInherited(new KeyedCodec<>("InitialValue", Codec.FLOAT), (t, v) -> t.initialValue = v,
                    t -> t.initialValue, (t, p) -> t.initialValue = p.initialValue).add()
            .appendInherited(new KeyedCodec<>("Min", Codec.FLOAT), (t, v) -> t.min = v,
                    t -> t.min, (t, p) -> t.min = p.min).add()
            .appendInherited(new KeyedCodec<>("Max", Codec.FLOAT), (t, v) -> t.max = v,
                    t -> t.max, (t, p) -> t.max = p.max).add()
            .appendInherited(new KeyedCodec<>("Shared", Codec.BOOLEAN), (t, v) -> t.shared = v,
                    t -> t.shared, (t, p) -> t.shared = p.shared).add()
            .appendInherited(new KeyedCodec<>("ResetType", Codec.STRING),
                    (t, v) -> t.resetBehavior = EntityStatResetBehavior.valueOf(v),
                    t -> t.resetBehavior == null ? null : t.resetBehavior.name(),
                    (t, p) -> t.resetBehavior = p.resetBehavior).add()
            .build();

    private static final AssetStore<String, EntityStatType, IndexedAssetMap<String, EntityStatType>> STORE =
            BuiltinAssetStores.register(EntityStatType.class, "Entity/Stats", CODEC);

    static {
        BuiltinAssetStores.seed(STORE.getAssetMap(),
                new EntityStatType("Health", 100, 0, 100, false, null, null, null, EntityStatResetBehavior.MaxValue),
                new EntityStatType("Oxygen", 100, 0, 100, false, null, null, null, EntityStatResetBehavior.MaxValue),
                new EntityStatType("Stamina", 10, 0, 10, false, null, null, null, EntityStatResetBehavior.MaxValue),
                new EntityStatType("Mana", 100, 0, 100, false, null, null, null, EntityStatResetBehavior.MaxValue));
    }

    private String id;
    private AssetExtraInfo.Data data;
    private float initialValue;
    private float min;
    private float max;
    private boolean shared;
    @Nullable
    private String regenerating;
    @Nullable
    private String minValueEffects;
    @Nullable
    private String maxValueEffects;
    private EntityStatResetBehavior resetBehavior = EntityStatResetBehavior.InitialValue;

    protected EntityStatType() {
    }

    public EntityStatType(String id, float initialValue, float min, float max, boolean shared,
                          @Nullable String regenerating, @Nullable String minValueEffects,
                          @Nullable String maxValueEffects, EntityStatResetBehavior resetBehavior) {
        this.id = id;
        this.initialValue = initialValue;
        this.min = min;
        this.max = max;
        this.shared = shared;
        this.regenerating = regenerating;
        this.minValueEffects = minValueEffects;
        this.maxValueEffects = maxValueEffects;
        this.resetBehavior = resetBehavior;
    }

    public static AssetStore<String, EntityStatType, IndexedAssetMap<String, EntityStatType>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, EntityStatType> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }

    public float getInitialValue() {
        return initialValue;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
