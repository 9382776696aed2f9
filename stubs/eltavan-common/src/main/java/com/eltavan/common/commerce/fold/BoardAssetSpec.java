// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.fold;

import com.eltavan.common.board.BoardRotation;
import com.eltavan.common.board.asset.BoardAsset;
import com.eltavan.common.progress.gate.GateSpec;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A board as the catalog folds it: its id and authored asset. */
public record BoardAssetSpec(@Nonnull String boardId, @Nonnull BoardAsset asset) {

    public boolean enabled() { return asset.isEnabled(); }

    @Nullable public GateSpec requires() { return asset.getRequires(); }

    @Nonnull public BoardRotation rotation() { return asset.getRotation(); }

    @Nonnull public List<String> currencies() { return asset.getCurrencies(); }
}
