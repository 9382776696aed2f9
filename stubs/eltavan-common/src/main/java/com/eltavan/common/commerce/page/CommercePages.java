// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.page;

import com.eltavan.common.commerce.asset.WhereAxis;
import com.eltavan.common.commerce.fold.AssetBoardCatalog;
import com.eltavan.common.commerce.fold.BoardAssetSpec;
import com.eltavan.common.commerce.fold.CommerceEngines;
import com.eltavan.common.shop.asset.ShopConfig;
import com.eltavan.common.shop.asset.StorefrontAsset;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.world.WhereValidator;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Opens the storefront and bounty-board pages. */
public final class CommercePages {

    private static volatile Supplier<CommercePageDeps> deps = () -> CommercePageDeps.DEFAULT;

    private CommercePages() {}

    /** Installs the host's page deps (read on every open). */
    public static void deps(@Nonnull Supplier<CommercePageDeps> source) {
        deps = source;
    }

    @Nonnull
    static CommercePageDeps deps() {
        CommercePageDeps d = deps.get();
        return d == null ? CommercePageDeps.DEFAULT : d;
    }

    /** The first listed storefront of the viewer's world, or null. */
    @Nullable
    public static String firstShopId(@Nonnull WhereValidator.LoadedWorld viewer) {
        List<StorefrontAsset> shops = ShopConfig.getInstance().listedIn(viewer);
        return shops.isEmpty() ? null : shops.get(0).getId();
    }

    /**
     * Opens a storefront ({@code null} = the first one of the player's world). False when it is unknown, disabled or
     * its Requires refuses the player.
     */
    public static boolean openShop(@Nullable String shopId, @Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref, @Nonnull Player player) {
        String id = shopId != null && !shopId.isBlank() ? shopId : firstShopId(WhereAxis.viewer(store));
        StorefrontAsset shop = id == null ? null : ShopConfig.getInstance().resolve(id);
        if (shop == null || !shop.isEnabled() || !passes(player, shop.getRequires())) return false;
        return open(store, ref, player, false, shop.getId(), null);
    }

    public static boolean openBoard(@Nullable String boardId, @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref, @Nonnull Player player) {
        return openBoard(boardId, null, store, ref, player);
    }

    /**
     * Opens a board ({@code null} = the first one of the player's world), with {@code bountyId} (when posted)
     * selected. False when unknown, disabled or refused.
     */
    public static boolean openBoard(@Nullable String boardId, @Nullable String bountyId,
                                    @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull Player player) {
        BoardAssetSpec board;
        if (boardId != null && !boardId.isBlank()) {
            board = AssetBoardCatalog.getInstance().board(boardId);
        } else {
            List<BoardAssetSpec> boards = AssetBoardCatalog.getInstance().boardsIn(WhereAxis.viewer(store));
            board = boards.isEmpty() ? null : boards.get(0);
        }
        if (board == null || !board.enabled() || !passes(player, board.requires())) return false;
        return open(store, ref, player, true, board.boardId(), bountyId);
    }

    private static boolean passes(@Nonnull Player player, @Nullable com.eltavan.common.progress.gate.GateSpec gate) {
        if (gate == null) return true;
        Subject subject = Subject.of(player);
        return subject != null && CommerceEngines.gates().passes(subject, gate);
    }

    private static boolean open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull Player player, boolean board, @Nonnull String id, @Nullable String selected) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) return false;
        player.getPageManager().openCustomPage(ref, store, new CommercePage(playerRef, board, id, selected));
        return true;
    }
}
