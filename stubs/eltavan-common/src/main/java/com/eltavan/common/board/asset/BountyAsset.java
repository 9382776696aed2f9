// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.board.asset;

import com.eltavan.common.commerce.asset.AssetJson;
import com.eltavan.common.commerce.asset.CommerceTextAsset;
import com.eltavan.common.progress.asset.ContentRewardsAsset;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One bounty: the quest of the same id, shown on boards. Text, Rewards (display), Requires, and Boards
 * ([{Board, Difficulty, Weight}]).
 */
public final class BountyAsset extends SchemaBodyAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, BountyAsset>> {

    public static final AssetBuilderCodec<String, BountyAsset> CODEC = schemaCodec(BountyAsset.class, BountyAsset::new,
            "Text{}", "Rewards", "Requires{}", "Boards[]");

    /** This bounty's row on one board. */
    public static final class BoardMembership {
        private final String board;
        private final String difficulty;
        private final int weight;

        public BoardMembership(@Nullable String board, @Nullable String difficulty, int weight) {
            this.board = board;
            this.difficulty = difficulty;
            this.weight = weight;
        }

        @Nullable public String getBoard() { return board; }

        @Nullable public String getDifficulty() { return difficulty; }

        /** The draw weight on this board (at least 1). */
        public int getWeight() { return Math.max(1, weight); }
    }

    @Nullable public CommerceTextAsset getText() { return AssetJson.text(body); }

    @Nullable public ContentRewardsAsset getRewards() { return AssetJson.rewardsBlock(String.valueOf(id), body); }

    @Nullable public GateSpec getRequires() { return AssetJson.gate(String.valueOf(id), body, "Requires"); }

    @Nonnull
    public List<BoardMembership> boardMemberships() {
        List<BoardMembership> out = new ArrayList<>();
        for (JsonElement el : AssetJson.array(body, "Boards")) {
            if (el.isJsonPrimitive()) {
                out.add(new BoardMembership(el.getAsString(), null, 1));
            } else if (el.isJsonObject()) {
                JsonObject o = el.getAsJsonObject();
                out.add(new BoardMembership(AssetJson.string(o, "Board"), AssetJson.string(o, "Difficulty"),
                        (int) AssetJson.longOr(o, "Weight", 1L)));
            }
        }
        return out;
    }

    /** The membership on {@code board} (case-insensitive), or null. */
    @Nullable
    public BoardMembership membershipOn(@Nullable String board) {
        if (board == null) return null;
        for (BoardMembership m : boardMemberships()) {
            if (m.getBoard() != null && m.getBoard().equalsIgnoreCase(board.trim())) return m;
        }
        return null;
    }
}
