package com.eltavan.mmoskilltree.config;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Retires {@code currencies.json} / {@code bounty-board.json} / {@code token-shop.json}
 * now that currencies, shops and boards are shared assets under
 * {@code Server/EltavanCommon/}.
 */
public final class LegacyCommerceMigration {

    /** The three files this migration retires. */
    static final List<String> LEGACY_FILENAMES =
        List.of("currencies.json", "bounty-board.json", "token-shop.json");

    private LegacyCommerceMigration() {}

    /** Renames the legacy files out of the way in the owner directory. */
    public static void migrateIfPresent() {
        // Uses the shared owner directory; the Path overload lets another directory be given.
        migrateIfPresent(LegacyOwnerFile.OWNER_DIR);
    }

    /**
     * All three files are renamed, not copied; none of their contents are carried into the shared
     * assets, and the message tells the owner where to re-author them.
     */
    static void migrateIfPresent(@Nonnull Path dir) {
        LegacyOwnerFile.of(LEGACY_FILENAMES.toArray(new String[0])).in(dir).rename()
            .headline("wallets, storefronts and boards moved to the shared economy")
            .replacement("A wallet, a storefront, its rotating shelves and a board of"
                + " contracts are assets now: Server/EltavanCommon/"
                + "{Currencies,Shops,ShopPools,ShopEntries,Boards,Bounties}.\n"
                + "Owner overrides live beside them in mods/ziggfreedcommon/"
                + "{currencies,shops,shop-pools,boards}.json, and /zigcommerce reads and"
                + " edits what a player holds.\nSee CONTENT_PACKS.md for the authoring shape.")
            .retire();
    }
}
