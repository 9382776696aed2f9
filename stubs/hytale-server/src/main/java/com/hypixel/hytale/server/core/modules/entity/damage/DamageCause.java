// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;
import com.hypixel.hytale.server.core.asset.util.ColorParseUtil;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Why damage happened (Physical, Fire, Fall, ...); a cause may inherit another. */
public class DamageCause implements JsonAssetWithMap<String, IndexedAssetMap<String, DamageCause>> {

    public static final AssetBuilderCodec<String, DamageCause> CODEC = AssetBuilderCodec.builder(
                    DamageCause.class, DamageCause::new, Codec.STRING,
                    (c, k) -> c.id = k, c -> c.id, (c, d) -> c.data = d, c -> c.data)
            .append(new KeyedCodec<>("Inherits", Codec.STRING), (c, v) -> c.inherits = v, c -> c.inherits).add()
            .appendInherited(new KeyedCodec<>("DamageTextColor", Codec.STRING), (c, v) -> c.damageTextColor = v,
                    c -> c.damageTextColor, (c, p) -> c.damageTextColor = p.damageTextColor).add()
            .build();

    private static final AssetStore<String, DamageCause, IndexedAssetMap<String, DamageCause>> STORE =
            BuiltinAssetStores.register(DamageCause.class, "Entity/Damage", CODEC);

    static {
        BuiltinAssetStores.seed(STORE.getAssetMap(),
                new DamageCause("Physical", null, "#FFFFFF"),
                new DamageCause("Projectile", "Physical", null),
                new DamageCause("Fall", "Physical", null),
                new DamageCause("Fire", null, "#FF7F27"),
                new DamageCause("Poison", null, "#6FD13A"),
                new DamageCause("Drowning", null, null),
                new DamageCause("Command", null, null));
    }

    private String id;
    private AssetExtraInfo.Data data;
    @Nullable
    private String inherits;
    @Nullable
    private String damageTextColor;

    protected DamageCause() {
    }

    public DamageCause(@Nonnull String id) {
        this(id, null, null);
    }

    public DamageCause(@Nonnull String id, @Nullable String inherits, @Nullable String damageTextColor) {
        this.id = id;
        this.inherits = inherits;
        this.damageTextColor = damageTextColor;
    }

    public static AssetStore<String, DamageCause, IndexedAssetMap<String, DamageCause>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, DamageCause> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }

    /** The id of the cause this one inherits, or null. */
    @Nullable
    public String getInherits() {
        return inherits;
    }

    /** Whether this cause is {@code other} or inherits it, directly or further up. */
    public boolean isOrInherits(@Nonnull DamageCause other) {
        Set<String> seen = new HashSet<>();
        DamageCause c = this;
        while (c != null && seen.add(c.id)) {
            if (c.id.equals(other.id)) return true;
            c = c.inherits == null ? null : getAssetMap().getAsset(c.inherits);
        }
        return false;
    }

    /** The damage-text colour of this cause or the nearest inherited cause that has one, or null. */
    @Nullable
    public Color resolveDamageTextColor() {
        Set<String> seen = new HashSet<>();
        DamageCause c = this;
        while (c != null && seen.add(c.id)) {
            if (c.damageTextColor != null) return ColorParseUtil.parseColor(c.damageTextColor);
            c = c.inherits == null ? null : getAssetMap().getAsset(c.inherits);
        }
        return null;
    }

    @Override
    public String toString() {
        return "DamageCause[" + id + "]";
    }
}
