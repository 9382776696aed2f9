// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.fold;

import com.eltavan.common.board.BountyRef;
import com.eltavan.common.board.asset.BoardAsset;
import com.eltavan.common.board.asset.BoardConfig;
import com.eltavan.common.board.asset.BountyAsset;
import com.eltavan.common.currency.asset.CurrencyAsset;
import com.eltavan.common.currency.asset.CurrencyConfig;
import com.eltavan.common.shop.asset.ShopConfig;
import com.eltavan.common.shop.asset.StorefrontAsset;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/** Cross-checks wallets, storefronts and boards: unknown currencies, empty offers, bounties on unknown boards. */
public final class CommerceAudit {

    public static final String DOMAIN = "commerce";
    private static final Logger LOG = Logger.getLogger(CommerceAudit.class.getName());

    private CommerceAudit() {}

    @Nonnull
    public static List<Finding> audit() {
        List<Finding> out = new ArrayList<>();
        CurrencyConfig currencies = CurrencyConfig.getInstance();
        for (CurrencyAsset c : currencies.all().values()) {
            if (c.getCap() < 0) {
                out.add(Finding.warning(DOMAIN, "NEGATIVE_CAP", "currency '" + c.getId() + "' has a negative Cap", c.getId()));
            }
        }
        for (StorefrontAsset shop : ShopConfig.getInstance().all().values()) {
            for (ShopEntryOffer offer : AssetShopCatalog.getInstance().offersOf(shop.getId())) {
                for (String cid : offer.cost().currencies().keySet()) {
                    if (!currencies.isSpendable(cid)) {
                        out.add(Finding.error(DOMAIN, "UNKNOWN_CURRENCY", "offer '" + offer.offerId()
                                + "' costs currency '" + cid + "', which is not an enabled currency", shop.getId()));
                    }
                }
                if (offer.rewards().isEmpty()) {
                    out.add(Finding.warning(DOMAIN, "NO_REWARDS", "offer '" + offer.offerId() + "' grants nothing",
                            shop.getId()));
                }
            }
        }
        for (BoardAsset board : BoardConfig.getInstance().all().values()) {
            for (String cid : board.getCurrencies()) {
                if (!currencies.isSpendable(cid)) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_CURRENCY", "board '" + board.getId()
                            + "' shows currency '" + cid + "', which is not an enabled currency", board.getId()));
                }
            }
        }
        for (BountyRef ref : AssetBoardCatalog.getInstance().pool()) {
            if (!(ref instanceof BountyAssetRef assetRef)) continue;
            for (BountyAsset.BoardMembership m : assetRef.asset().boardMemberships()) {
                if (m.getBoard() == null || !BoardConfig.getInstance().has(m.getBoard())) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_BOARD", "bounty '" + ref.bountyId()
                            + "' is on board '" + m.getBoard() + "', which no layer declares", ref.bountyId()));
                }
            }
        }
        return out;
    }

    /** Runs the audit and writes each finding to the log; returns how many there were. */
    public static int runAndLog() {
        List<Finding> findings = audit();
        for (Finding f : findings) LOG.warning(f.format());
        LOG.info("Commerce audit: " + findings.size() + " finding(s)");
        return findings.size();
    }
}
