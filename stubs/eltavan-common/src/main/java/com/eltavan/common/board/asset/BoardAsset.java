// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.board.asset;

import com.eltavan.common.board.BoardRotation;
import com.eltavan.common.commerce.asset.AssetJson;
import com.eltavan.common.commerce.asset.CommerceTextAsset;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.eltavan.common.world.WorldSelector;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One bounty board: Enabled, Listed, Text, Icon, Requires, Where, Currencies (balances shown), Rotation (DAILY,
 * WEEKLY or a number of hours; default DAILY) and Posted (how many bounties are up at once; default 4).
 */
public final class BoardAsset extends SchemaBodyAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, BoardAsset>> {

    public static final AssetBuilderCodec<String, BoardAsset> CODEC = schemaCodec(BoardAsset.class, BoardAsset::new,
            "Enabled", "Listed", "Text{}", "Icon", "Requires{}", "Where{}", "Currencies[]", "Rotation", "Posted");

    public boolean isEnabled() { return AssetJson.bool(body, "Enabled", true); }

    public boolean isListed() { return isEnabled() && AssetJson.bool(body, "Listed", true); }

    @Nullable public CommerceTextAsset getText() { return AssetJson.text(body); }

    @Nullable public String getIcon() { return AssetJson.string(body, "Icon"); }

    @Nullable public GateSpec getRequires() { return AssetJson.gate(String.valueOf(id), body, "Requires"); }

    @Nullable public WorldSelector getWhere() { return AssetJson.where(body); }

    @Nonnull public List<String> getCurrencies() { return AssetJson.strings(body, "Currencies"); }

    public int getPosted() { return (int) Math.max(0L, AssetJson.longOr(body, "Posted", 4L)); }

    @Nonnull
    public BoardRotation getRotation() {
        String r = AssetJson.string(body, "Rotation");
        if (r == null) return new BoardRotation(BoardRotation.DAY_MS);
        switch (r.toUpperCase(Locale.ROOT)) {
            case "DAILY": return new BoardRotation(BoardRotation.DAY_MS);
            case "WEEKLY": return new BoardRotation(7 * BoardRotation.DAY_MS);
            default:
                try {
                    return new BoardRotation((long) (Double.parseDouble(r) * 3_600_000L));
                } catch (NumberFormatException e) {
                    return new BoardRotation(BoardRotation.DAY_MS);
                }
        }
    }
}
