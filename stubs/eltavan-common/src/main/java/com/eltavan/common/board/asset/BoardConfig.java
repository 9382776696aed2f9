// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.board.asset;

import com.eltavan.common.asset.ListedStoreConfig;

import javax.annotation.Nonnull;

/** The boards loaded from the asset store, merged with the owner layer. */
public final class BoardConfig extends ListedStoreConfig<BoardAsset> {

    private static final BoardConfig INSTANCE = new BoardConfig();

    private BoardConfig() {
        super(BoardAsset.class, BoardAsset::isListed, BoardAsset::getWhere);
    }

    @Nonnull
    public static BoardConfig getInstance() {
        INSTANCE.refreshPack();
        return INSTANCE;
    }
}
