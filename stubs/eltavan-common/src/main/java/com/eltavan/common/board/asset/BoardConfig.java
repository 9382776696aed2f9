// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.board.asset;

import com.eltavan.common.asset.AbstractKeyedAssetConfig;
import com.eltavan.common.world.WhereValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The boards loaded from the asset store, merged with the owner layer. */
public final class BoardConfig extends AbstractKeyedAssetConfig<BoardAsset> {

    private static final BoardConfig INSTANCE = new BoardConfig();

    private Map<String, BoardAsset> packSeen = Map.of();

    private BoardConfig() {}

    @Nonnull
    public static BoardConfig getInstance() {
        INSTANCE.refreshPack();
        return INSTANCE;
    }

    private synchronized void refreshPack() {
        Map<String, BoardAsset> live = new LinkedHashMap<>();
        try {
            AssetStore<String, BoardAsset, DefaultAssetMap<String, BoardAsset>> store =
                    AssetRegistry.getAssetStore(BoardAsset.class);
            if (store != null) live.putAll(store.getAssetMap().getAssetMap());
        } catch (Throwable ignored) {
            // store not registered
        }
        if (!live.equals(packSeen)) {
            packSeen = live;
            mergePackLayer(live);
        }
    }

    /** Every board id (lower-cased). */
    @Nonnull
    public Set<String> ids() {
        return all().keySet();
    }

    public boolean has(@Nullable String id) {
        return resolve(id) != null;
    }

    /** The enabled, listed boards. */
    @Nonnull
    public List<BoardAsset> listed() {
        List<BoardAsset> out = new ArrayList<>();
        for (BoardAsset s : all().values()) if (s.isListed()) out.add(s);
        return out;
    }

    /** The listed boards whose Where selector matches the viewer's world. */
    @Nonnull
    public List<BoardAsset> listedIn(@Nonnull WhereValidator.LoadedWorld viewer) {
        List<BoardAsset> out = new ArrayList<>();
        for (BoardAsset s : listed()) if (viewer.matches(s.getWhere())) out.add(s);
        return out;
    }
}
