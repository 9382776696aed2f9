// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.page;

import com.eltavan.common.board.BountyRef;
import com.eltavan.common.board.asset.BountyAsset;
import com.eltavan.common.commerce.fold.AssetBoardCatalog;
import com.eltavan.common.commerce.fold.AssetShopCatalog;
import com.eltavan.common.commerce.fold.BoardAssetSpec;
import com.eltavan.common.commerce.fold.BountyAssetRef;
import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.commerce.fold.CommerceEngines;
import com.eltavan.common.commerce.fold.ShopEntryOffer;
import com.eltavan.common.cost.Cost;
import com.eltavan.common.cost.ItemCost;
import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.currency.CurrencyEngine;
import com.eltavan.common.currency.NativeItemWallet;
import com.eltavan.common.i18n.Msg;
import com.eltavan.common.loot.reward.RewardChip;
import com.eltavan.common.loot.reward.RewardChips;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.asset.ContentRewardsAsset;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.shop.ShopEngine;
import com.eltavan.common.shop.asset.StorefrontAsset;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.kit.ActionLook;
import com.eltavan.common.ui.kit.ActionSlot;
import com.eltavan.common.ui.kit.DetailAction;
import com.eltavan.common.ui.kit.DetailBindings;
import com.eltavan.common.ui.kit.DetailBlock;
import com.eltavan.common.ui.kit.DetailLine;
import com.eltavan.common.ui.kit.DetailPainter;
import com.eltavan.common.ui.kit.DetailToggle;
import com.eltavan.common.ui.kit.DetailView;
import com.eltavan.common.ui.kit.LedgerBindings;
import com.eltavan.common.ui.kit.LedgerModel;
import com.eltavan.common.ui.kit.LedgerPainter;
import com.eltavan.common.ui.kit.LedgerRow;
import com.eltavan.common.ui.kit.LedgerSection;
import com.eltavan.common.ui.kit.Mark;
import com.eltavan.common.ui.kit.Picture;
import com.eltavan.common.ui.kit.RowSize;
import com.eltavan.common.ui.kit.Tick;
import com.eltavan.common.ui.kit.Tone;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The storefront and bounty-board page: the offers (or posted bounties) as a ledger, the selected one in the detail
 * pane with its price and rewards, and one action that buys (after a second confirming click) or accepts it.
 */
final class CommercePage extends com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage<CommercePage.Data> {

    static final String TEMPLATE = "Common/Commerce/CommercePage.ui";
    static final String FRAME = "#CommerceFrame";
    static final int MAX_CHIPS = 4;

    private final boolean board;
    private final String id;
    @Nullable
    private String selected;
    @Nullable
    private Message status;
    private final ConfirmArm arm = new ConfirmArm();

    CommercePage(@Nonnull PlayerRef playerRef, boolean board, @Nonnull String id, @Nullable String selected) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, Data.CODEC);
        this.board = board;
        this.id = id;
        this.selected = selected;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        CommercePageDeps deps = CommercePages.deps();
        Subject subject = Subject.of(store.getComponent(ref, Player.getComponentType()));
        deps.theme().append(cmd, TEMPLATE, FRAME);
        List<LedgerRow> rows = new ArrayList<>();
        DetailView detail = null;
        List<String> currencies;
        long now = System.currentTimeMillis();
        if (board) {
            BoardAssetSpec spec = AssetBoardCatalog.getInstance().board(id);
            if (spec == null) return;
            cmd.set("#Title.TextSpans", CommerceText.title(spec.asset().getText(), deps.titleArgs(), Msg.raw(id)));
            cmd.set("#Subtitle.TextSpans", Msg.join(Msg.raw("\u21bb "),
                    CommerceText.countdown(spec.rotation().millisUntilNext(now))));
            currencies = spec.currencies();
            List<BountyRef> posted = subject == null ? List.of()
                    : CommerceEngines.boards().activeSetFor(subject, spec, AssetBoardCatalog.getInstance().pool(), now);
            for (BountyRef b : posted) {
                BountyAsset asset = b instanceof BountyAssetRef r ? r.asset() : null;
                Message title = asset == null ? Msg.raw(b.bountyId())
                        : CommerceText.title(asset.getText(), deps.titleArgs(), Msg.raw(b.bountyId()));
                rows.add(new LedgerRow(b.bountyId(), title, null, Picture.item(spec.asset().getIcon()), Tone.AVAILABLE,
                        null, null, null, Mark.NONE, false));
                if (b.bountyId().equals(selected) || selected == null) {
                    selected = b.bountyId();
                    detail = new DetailView(Picture.item(spec.asset().getIcon()), title,
                            asset == null ? null : CommerceText.flavor(asset.getText(), deps.titleArgs()), null,
                            List.of(), (DetailToggle) null, null, null, null,
                            blocks(null, asset == null ? List.of() : rewardsOf(asset.getRewards()), subject, deps),
                            List.of(action(Msg.key("ziggfreedcommon.commerce.accept"), true, null)), status);
                }
            }
        } else {
            StorefrontAsset shop = com.eltavan.common.shop.asset.ShopConfig.getInstance().resolve(id);
            if (shop == null) return;
            cmd.set("#Title.TextSpans", CommerceText.title(shop.getText(), deps.titleArgs(), Msg.raw(shop.getId())));
            Message flavor = CommerceText.flavor(shop.getText(), deps.titleArgs());
            cmd.set("#Subtitle.TextSpans", flavor == null ? Msg.raw("") : flavor);
            currencies = shop.getCurrencies();
            ShopEngine shops = CommerceEngines.shops();
            for (ShopEntryOffer offer : AssetShopCatalog.getInstance().offersOf(id)) {
                String refusal = subject == null ? "cost:cannot_pay" : shops.canPurchase(subject, offer, now).reason();
                Message title = CommerceText.title(offer.asset().getText(), deps.titleArgs(), Msg.raw(offer.offerId()));
                Picture picture = Picture.item(iconOf(offer));
                rows.add(new LedgerRow(offer.offerId(), title, null, picture, toneOf(refusal), null, null, null,
                        Mark.NONE, refusal != null));
                if (offer.offerId().equals(selected) || selected == null) {
                    selected = offer.offerId();
                    boolean armed = arm.isArmed(offer.offerId(), now);
                    detail = new DetailView(picture, title, CommerceText.flavor(offer.asset().getText(), deps.titleArgs()),
                            null, List.of(), (DetailToggle) null, null, null, null,
                            blocks(offer.cost(), offer.rewards(), subject, deps),
                            List.of(action(Msg.key(armed ? "ziggfreedcommon.commerce.confirm" : "ziggfreedcommon.commerce.buy"),
                                    refusal == null, refusal == null ? null : Msg.raw(refusal))), status);
                }
            }
        }
        if (subject != null) {
            CommerceChips.render(cmd, "#BalanceRow", CommerceChips.balances(CommerceDefaults.currencyEngine(), subject,
                    currencies, deps.currencyNames()), MAX_CHIPS);
        }
        LedgerModel model = LedgerModel.of(List.of(new LedgerSection(board ? "bounties" : "offers",
                Msg.key(board ? "ziggfreedcommon.commerce.bounties" : "ziggfreedcommon.commerce.offers"), rows, true)));
        LedgerPainter.paint(cmd, events, "#Ledger", model, Set.of(), selected, BINDINGS, RowSize.STANDARD, playerRef);
        cmd.set("#Detail.Visible", detail != null);
        if (detail != null) DetailPainter.paint(cmd, events, "#Detail", detail, NO_DETAIL_BINDINGS, playerRef);
        DetailPainter.bindActionsOnce(events, "#Detail", slot -> EventData.of("Action", "act"),
                EventData.of("Action", "close"));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Data data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        if ("close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }
        if ("select".equals(data.action) && data.id != null) {
            if (!data.id.equals(selected)) arm.reset();
            selected = data.id;
            status = null;
        } else if ("act".equals(data.action) && selected != null) {
            // Taking a bounty starts its quest, so it runs on the player's quest subject (which holds quest records).
            Subject subject = board ? ProgressionRuntime.subjects().questSubject(store, ref) : Subject.of(player);
            status = subject == null ? Msg.key("ziggfreedcommon.commerce.no_player") : act(subject);
        }
        rebuild();
    }

    /** Buys or accepts the selected row; the status line to show. */
    @Nonnull
    private Message act(@Nonnull Subject subject) {
        long now = System.currentTimeMillis();
        if (board) {
            BoardAssetSpec spec = AssetBoardCatalog.getInstance().board(id);
            if (spec == null) return Msg.key("ziggfreedcommon.commerce.gone");
            String refusal = CommerceEngines.boards().accept(subject, spec, AssetBoardCatalog.getInstance().pool(),
                    selected, now);
            return refusal == null ? Msg.key("ziggfreedcommon.commerce.accepted")
                    : Msg.key("ziggfreedcommon.commerce.refused", refusal);
        }
        ShopEntryOffer offer = AssetShopCatalog.getInstance().offer(id, selected);
        if (offer == null) return Msg.key("ziggfreedcommon.commerce.gone");
        if (!arm.confirm(offer.offerId(), now)) return Msg.key("ziggfreedcommon.commerce.confirm_hint");
        ShopEngine.Verdict v = CommerceEngines.shops().purchase(subject, offer, now);
        return v.ok() ? Msg.key("ziggfreedcommon.commerce.bought")
                : Msg.key("ziggfreedcommon.commerce.refused", v.reason());
    }

    @Nonnull
    private static List<DetailBlock> blocks(@Nullable Cost cost, @Nonnull List<RewardSpec> rewards,
                                            @Nullable Subject subject, @Nonnull CommercePageDeps deps) {
        List<DetailBlock> out = new ArrayList<>();
        if (cost != null && !cost.isFree()) {
            CurrencyEngine engine = CommerceDefaults.currencyEngine();
            List<DetailLine> lines = new ArrayList<>();
            for (Map.Entry<String, Long> e : cost.currencies().entrySet()) {
                CurrencyDef def = engine.definition(e.getKey());
                long have = subject == null ? 0L : engine.balance(subject, e.getKey());
                Message text = def == null ? CommerceChips.priceAmount(e.getValue(), Msg.raw(e.getKey()))
                        : CurrencyText.amountOf(def, e.getValue(), deps.currencyNames());
                lines.add(new DetailLine(Picture.item(def == null ? null : CurrencyText.iconOf(def)), text, null, null,
                        have >= e.getValue() ? Tick.DONE : Tick.LOCKED, null, false));
            }
            for (ItemCost it : cost.items()) {
                long have = subject == null ? 0L : NativeItemWallet.INSTANCE.count(subject, it.item());
                lines.add(new DetailLine(Picture.item(it.item()), Msg.raw(it.item()), Msg.raw("x" + it.count()), null,
                        have >= it.count() ? Tick.DONE : Tick.LOCKED, null, false));
            }
            Message caption = cost.combine() == Cost.Combine.ANY ? Msg.key("ziggfreedcommon.commerce.any_of") : null;
            out.add(new DetailBlock("cost", Msg.key("ziggfreedcommon.commerce.cost"), caption, lines));
        }
        List<DetailLine> rewardLines = new ArrayList<>();
        for (RewardChip chip : RewardChips.chipsFor(rewards, null)) rewardLines.add(DetailLine.reward(chip, null));
        if (!rewardLines.isEmpty()) {
            out.add(new DetailBlock("rewards", Msg.key("ziggfreedcommon.commerce.rewards"), null, rewardLines));
        }
        return out;
    }

    @Nonnull
    private static List<RewardSpec> rewardsOf(@Nullable ContentRewardsAsset rewards) {
        if (rewards == null) return List.of();
        List<RewardSpec> out = new ArrayList<>(rewards.auto());
        out.addAll(rewards.claim());
        return out;
    }

    @Nonnull
    private static DetailAction action(@Nonnull Message label, boolean enabled, @Nullable Message reason) {
        return new DetailAction(ActionSlot.PRIMARY, label, ActionLook.COLLECT, "act", null, enabled, reason);
    }

    @Nullable
    private static String iconOf(@Nonnull ShopEntryOffer offer) {
        if (offer.asset().getIcon() != null) return offer.asset().getIcon();
        for (RewardSpec r : offer.rewards()) {
            RewardChip chip = RewardChips.chipFor(r);
            if (chip != null && chip.hasIcon()) return chip.iconItemId();
        }
        return null;
    }

    @Nonnull
    private static Tone toneOf(@Nullable String refusal) {
        if (refusal == null) return Tone.AVAILABLE;
        return refusal.startsWith("limit:") ? Tone.WAITING : Tone.BLOCKED;
    }

    private static final LedgerBindings BINDINGS = new LedgerBindings() {
        @Override
        public EventData row(@Nonnull LedgerSection section, @Nonnull LedgerRow row) {
            return EventData.of("Action", "select").append("Id", row.id());
        }

        @Override
        public EventData section(@Nonnull LedgerSection section) {
            return null;
        }

        @Override
        public EventData showMore(@Nonnull LedgerSection section) {
            return null;
        }
    };

    private static final DetailBindings NO_DETAIL_BINDINGS = new DetailBindings() {
        @Override
        public EventData line(@Nonnull DetailBlock block, @Nonnull DetailLine line) {
            return null;
        }

        @Override
        public EventData toggle(@Nonnull DetailToggle toggle) {
            return null;
        }
    };

    static final class Data {
        String action;
        String id;

        static final BuilderCodec<Data> CODEC = BuilderCodec.builder(Data.class, Data::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (d, v) -> d.action = v, d -> d.action).add()
                .append(new KeyedCodec<>("Id", Codec.STRING, false), (d, v) -> d.id = v, d -> d.id).add()
                .build();
    }
}
