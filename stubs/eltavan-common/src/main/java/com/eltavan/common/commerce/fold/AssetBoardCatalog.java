// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.fold;

import com.eltavan.common.board.BountyRef;
import com.eltavan.common.board.asset.BoardAsset;
import com.eltavan.common.board.asset.BoardConfig;
import com.eltavan.common.board.asset.BountyAsset;
import com.eltavan.common.world.WhereValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The bounty boards and the shared bounty pool, folded from their assets. */
public final class AssetBoardCatalog {

    private static final AssetBoardCatalog INSTANCE = new AssetBoardCatalog();

    private AssetBoardCatalog() {}

    @Nonnull
    public static AssetBoardCatalog getInstance() {
        return INSTANCE;
    }

    /** One board by id (case-insensitive), or null. */
    @Nullable
    public BoardAssetSpec board(@Nullable String boardId) {
        BoardAsset asset = BoardConfig.getInstance().resolve(boardId);
        return asset == null ? null : new BoardAssetSpec(asset.getId(), asset);
    }

    /** The listed boards whose Where selector matches the viewer's world, in load order. */
    @Nonnull
    public List<BoardAssetSpec> boardsIn(@Nonnull WhereValidator.LoadedWorld viewer) {
        List<BoardAssetSpec> out = new ArrayList<>();
        for (BoardAsset asset : BoardConfig.getInstance().listedIn(viewer)) out.add(new BoardAssetSpec(asset.getId(), asset));
        return out;
    }

    /** Every authored bounty, the pool boards draw their posted set from. */
    @Nonnull
    public List<BountyRef> pool() {
        List<BountyRef> out = new ArrayList<>();
        for (BountyAsset asset : bounties().values()) out.add(new BountyAssetRef(asset));
        return out;
    }

    /** The bounty of this quest id, or null when the quest is no bounty. */
    @Nullable
    public BountyAssetRef bounty(@Nullable String bountyId) {
        if (bountyId == null) return null;
        BountyAsset asset = bounties().get(bountyId.trim().toLowerCase(Locale.ROOT));
        return asset == null ? null : new BountyAssetRef(asset);
    }

    @Nonnull
    private static Map<String, BountyAsset> bounties() {
        Map<String, BountyAsset> out = new LinkedHashMap<>();
        try {
            AssetStore<String, BountyAsset, DefaultAssetMap<String, BountyAsset>> store =
                    AssetRegistry.getAssetStore(BountyAsset.class);
            if (store != null) {
                for (BountyAsset a : store.getAssetMap().getAssetMap().values()) {
                    if (a.getId() != null) out.put(a.getId().trim().toLowerCase(Locale.ROOT), a);
                }
            }
        } catch (Throwable ignored) {
            // store not registered
        }
        return out;
    }
}
