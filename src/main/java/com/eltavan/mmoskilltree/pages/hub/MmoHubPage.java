package com.eltavan.mmoskilltree.pages.hub;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.common.almanac.page.AlmanacDestinations;
import com.eltavan.common.almanac.page.AlmanacPages;
import com.eltavan.common.board.BountyRef;
import com.eltavan.common.board.asset.BountyAsset;
import com.eltavan.common.commerce.asset.WhereAxis;
import com.eltavan.common.commerce.fold.AssetBoardCatalog;
import com.eltavan.common.commerce.fold.BoardAssetSpec;
import com.eltavan.common.commerce.fold.BountyAssetRef;
import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.commerce.fold.CommerceEngines;
import com.eltavan.common.commerce.page.CommerceChips;
import com.eltavan.common.commerce.page.CommercePages;
import com.eltavan.common.commerce.page.CommerceText;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.title.TitleConfig;
import com.eltavan.common.objectives.title.page.TitleDestinations;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.shop.asset.ShopConfig;
import com.eltavan.common.shop.asset.StorefrontAsset;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.world.WhereValidator;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.content.gate.MmoFeatures;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.MmoDestinations;
import com.eltavan.mmoskilltree.pages.render.CostRenderer;
import com.eltavan.mmoskilltree.pages.render.HelpButtonUtil;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.pages.render.UIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The MMO module's hub: a themed main menu with one tile per bounty board and shop the player
 * can access here, followed by the enabled feature tiles (skill tree, quests, achievements,
 * titles, almanac, abilities, mastery, boosts). Each tile is bound to its on-screen `Target`
 * index and routed through {@link MmoDestinations#open} on a click.
 *
 * <p>While at least one board is accessible, the right panel previews the first board: its
 * title, refresh countdown, the player's completed-bounty tally, the board's balance chips and
 * its posted bounties; a row opens the board on that bounty and the view-board button opens the
 * board itself. Otherwise the panel is hidden. The hub opens directly ({@link #openForDirect}).
 */
public class MmoHubPage extends InteractiveCustomUIPage<MmoHubPage.HubEventData> {

    /**
     * The hub tile template appended once per tile; the positional selector #TileGrid[i] relies on
     * tiles being appended in index order.
     */
    private static final String HUB_TILE_TEMPLATE = "Pages/HubTile.ui";
    private static final String COMMERCE_ROW_TEMPLATE = "Pages/ZigSelectRow.ui";
    /** accent for board and shop tiles and for the bounty rows' status dot. */
    private static final String CONTRACT_ACCENT = "#ffcc4a";
    /** accent for the feature tiles. */
    private static final String FEATURE_ACCENT = "#4aff7f";
    /** fallback tile icons for boards and shops whose asset carries no icon of its own. */
    private static final String BOUNTY_TILE_ICON = "Mmo_Menu_Scroll";
    /**
     * Used when a shop asset's icon is null or empty; see iconOr.
     */
    private static final String SHOP_TILE_ICON = "Ingredient_Crystal_Yellow";
    /** the preview's balance cap: up to this many chips. */
    private static final int MAX_BALANCE_CHIPS = 3;

    /**
     * A fixed-feature tile.
     *
     * @param labelKey  {@code ui.hub.cta.*} key for the title
     * @param subtitle  the tile's subtitle, built at page-build time
     * @param enabled   gate — a disabled feature gets no tile
     * @param opens     where the tile lands — a destination opened on a click
     * @param icon      the tile's icon item id
     */
    private record Tile(@Nonnull String labelKey, @Nonnull Supplier<Message> subtitle,
                        @Nonnull BooleanSupplier enabled, @Nonnull Destination opens,
                        @Nonnull String icon) {}

    /**
     * The feature tiles, in on-screen order. Each is shown only while its gate passes.
     */
    private static final List<Tile> FEATURE_TILES = List.of(
        new Tile("ui.hub.cta.skills", hint("ui.hub.cta.skills_hint"),
            () -> true, MmoDestinations.SKILLS, "Tool_Hatchet_Crude"),
        new Tile("ui.hub.cta.quests", hint("ui.hub.cta.quests_hint"),
            () -> SkillConfig.getInstance().isQuestsEnabled(), MmoDestinations.QUEST_LOG,
            "Ingredient_Bar_Iron"),
        new Tile("ui.hub.cta.achievements", hint("ui.hub.cta.achievements_hint"),
            () -> SkillConfig.getInstance().isAchievementsEnabled(), MmoDestinations.ACHIEVEMENTS,
            "Ingredient_Crystal_Cyan"),
        new Tile("ui.hub.cta.titles", hint("ui.hub.cta.titles_hint"),
            () -> TitleConfig.getInstance().anyOnOffer(),
            TitleDestinations.titles(MmoDestinations.HUB), "Furniture_Outlander_Banner"),
        new Tile("ui.hub.cta.almanac", AlmanacTile::hint,
            AlmanacPages::menuTabVisible, AlmanacDestinations.ALMANAC, "Deco_Scroll"),
        new Tile("ui.hub.cta.abilities", hint("ui.hub.cta.abilities_hint"),
            () -> MmoFeatures.available("Abilities"), MmoDestinations.ABILITIES, "Weapon_Longsword_Iron"),
        new Tile("ui.hub.cta.mastery", hint("ui.hub.cta.mastery_hint"),
            () -> MasteryConfig.getInstance().isAvailable(), MmoDestinations.MASTERY, "Ingredient_Crystal_Purple"),
        new Tile("ui.hub.cta.boosts", hint("ui.hub.cta.boosts_hint"),
            () -> true, MmoDestinations.BOOSTS, "Potion_Stamina_Greater"));

    /** A translation-resolved hint supplier for tiles whose subtitle is a fixed string. */
    private static @Nonnull Supplier<Message> hint(@Nonnull String key) {
        // The key is resolved on each get(), so the subtitle follows the translation in force when
        // the page is built, not when this list was created.
        return () -> Msg.tr(key);
    }

    /** this build's tiles in on-screen order — the {@code Target} index a click names resolves here. */
    private final List<Destination> tileDestinations = new ArrayList<>();

    public MmoHubPage(@Nonnull PlayerRef playerRef) {
        // The player may dismiss the hub or close it through interaction; click payloads decode
        // through HubEventData.CODEC.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, HubEventData.CODEC);
    }

    /**
     * The hub opens directly ({@link #openForDirect}).
     */
    public static boolean openFor(@Nonnull Player player,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull Store<EntityStore> store) {
        return openForDirect(player, ref, store);
    }

    public static boolean openForDirect(@Nonnull Player player,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull Store<EntityStore> store) {
        // Without a PlayerRef for this entity the page cannot be constructed, so nothing opens and
        // false tells the caller.
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (playerRef == null) {
            return false;
        }
        player.getPageManager().openCustomPage(ref, store, new MmoHubPage(playerRef));
        return true;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        // the themed page frame, then heading copy
        ThemeRetint.appendThemed(cmd, "Pages/MmoHubPage.ui", ThemeRetint.frame("#RightPanel"));
        // Heading copy is written after the themed frame is appended, because the frame defines
        // these elements.
        cmd.set("#HubTitle.TextSpans", Msg.tr("ui.hub.title"));
        cmd.set("#HubSubtitle.TextSpans", Msg.tr("ui.hub.subtitle"));
        // the help button
        HelpButtonUtil.install(cmd, events, "#GuideSlot", "en");

        // The Player component may be absent; Subject.of receives it as is, and a null subject
        // later fails every gated board or shop and suppresses the preview.
        Player player = store.getComponent(ref, Player.getComponentType());
        Subject subject = Subject.of(player);

        // board and shop tiles for this world, gated the same way as the feature's own surfaces
        WhereValidator.LoadedWorld viewer = WhereAxis.viewer(store);
        List<BoardAssetSpec> boards = accessibleBoards(subject, viewer);
        // Cleared before any tile is appended so that a rebuild renumbers from zero and click
        // indices match this build only.
        tileDestinations.clear();
        // One running index across boards, shops and features: boards take 0..b-1, shops follow,
        // then enabled features; e.g. 2 boards, 1 shop and 3 enabled features give indices 0..5.
        int t = 0;
        for (BoardAssetSpec board : boards) {
            t = appendTile(cmd, events, t,
                CommerceText.title(board.asset().getText(), null, Msg.raw(board.boardId())),
                orEmpty(CommerceText.flavor(board.asset().getText(), null)),
                MmoDestinations.board(board.boardId()),
                iconOr(board.asset().getIcon(), BOUNTY_TILE_ICON), CONTRACT_ACCENT);
        }
        // Shops come after every board, so their indices start where the board loop stopped.
        for (StorefrontAsset shop : accessibleShops(subject, viewer)) {
            t = appendTile(cmd, events, t,
                CommerceText.title(shop.getText(), null, Msg.raw(shop.getId())),
                orEmpty(CommerceText.flavor(shop.getText(), null)),
                MmoDestinations.shop(shop.getId()),
                iconOr(shop.getIcon(), SHOP_TILE_ICON), CONTRACT_ACCENT);
        }
        // Gates are evaluated on each build, so a feature turned off between opens loses its tile
        // and later tiles shift down one index.
        for (Tile tile : FEATURE_TILES) {
            if (tile.enabled().getAsBoolean()) {
                t = appendTile(cmd, events, t, Msg.tr(tile.labelKey()),
                    tile.subtitle().get(), tile.opens(), tile.icon(), FEATURE_ACCENT);
            }
        }

        // The preview needs a subject to compute the active bounty set and balances, so it is
        // shown only when both a board and a subject exist.
        if (!boards.isEmpty() && subject != null) {
            // a board is on view: show the bounty preview for the first one
            cmd.set("#RightPanel.Visible", true);
            cmd.set("#RightSpacer.Visible", true);
            populateBountyPanel(cmd, events, store, ref, subject, boards.get(0));
        } else {
            // no accessible board: hide the whole panel
            cmd.set("#RightPanel.Visible", false);
            cmd.set("#RightSpacer.Visible", false);
        }
    }

    /**
     * The bounty boards this player sees here: enabled boards in this world whose
     * requirements the player passes.
     */
    private static @Nonnull List<BoardAssetSpec> accessibleBoards(@Nullable Subject subject,
                                                                  @Nonnull WhereValidator.LoadedWorld viewer) {
        // Boards are kept in catalog order, and the first one kept is the one previewed.
        List<BoardAssetSpec> out = new ArrayList<>();
        for (BoardAssetSpec board : AssetBoardCatalog.getInstance().boardsIn(viewer)) {
            // A board must be enabled and its requirement must pass.
            if (board.enabled() && passes(subject, board.requires())) {
                out.add(board);
            }
        }
        return out;
    }

    /** The shops this player sees here: listed in this world, requirements passed. */
    private static @Nonnull List<StorefrontAsset> accessibleShops(@Nullable Subject subject,
                                                                  @Nonnull WhereValidator.LoadedWorld viewer) {
        List<StorefrontAsset> out = new ArrayList<>();
        for (StorefrontAsset shop : ShopConfig.getInstance().listedIn(viewer)) {
            if (passes(subject, shop.getRequires())) {
                out.add(shop);
            }
        }
        return out;
    }

    /** A player's requirement check: no requirement always passes; otherwise a subject is
     *  needed and must pass the gate. */
    private static boolean passes(@Nullable Subject subject, @Nullable GateSpec requires) {
        // An absent requirement passes even with no subject.
        if (requires == null) {
            return true;
        }
        return subject != null && CommerceEngines.gates().passes(subject, requires);
    }

    /** Appends one grid tile bound to its `Target` index; returns the next index. */
    // The icon resolves through {@link UIUtil#iconSlots}.
    private int appendTile(@Nonnull UICommandBuilder cmd,
                           @Nonnull UIEventBuilder events,
                           int index,
                           @Nonnull Message title,
                           @Nonnull Message subtitle,
                           @Nonnull Destination opens,
                           @Nonnull String icon,
                           @Nonnull String accent) {
        // The destination is recorded at the same index the click payload will carry, so
        // tileDestinations.get(index) resolves the click.
        tileDestinations.add(opens);
        String sel = "#TileGrid[" + index + "]";
        // The row is appended before its fields are set, since sel addresses the child at this
        // index.
        cmd.append("#TileGrid", HUB_TILE_TEMPLATE);
        // The flattened title is passed along with the icon id to build the icon slots.
        cmd.set(sel + " #TileIcon.Slots", UIUtil.iconSlots(icon, flatten(title)));
        cmd.set(sel + " #TileButton.Text", title);
        cmd.set(sel + " #TileSubtitle.TextSpans", subtitle);
        cmd.set(sel + " #TileAccent.Background", accent);
        // Target carries the index as a string; handleDataEvent parses it back through tileAt.
        events.addEventBinding(CustomUIEventBindingType.Activating, sel + " #TileButton",
            EventData.of("Action", "open").append("Target", String.valueOf(index)), false);
        return index + 1;
    }

    /** The board panel populated for this viewer: heading, refresh label, completed tally,
     *  balance row, one row per posted bounty (opening one jumps to it on the board), and
     *  the view-board button routing to the full board. */
    private void populateBountyPanel(@Nonnull UICommandBuilder cmd,
                                     @Nonnull UIEventBuilder events,
                                     @Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull Subject subject,
                                     @Nonnull BoardAssetSpec board) {
        String boardId = board.boardId();
        cmd.set("#BoardTitle.TextSpans",
            CommerceText.title(board.asset().getText(), null, Msg.raw(boardId)));
        // A single timestamp feeds both the refresh countdown and the active-set lookup, so the
        // two agree.
        long now = System.currentTimeMillis();
        cmd.set("#RefreshLabel.TextSpans",
            Msg.tr("ui.bounty.refresh_in",
                CommerceText.countdown(board.rotation().millisUntilNext(now))));
        // the player's lifetime count of completed bounties
        long completed = MMOSkillTreeAPI.getStatTotal(store, ref, "Bounties_Completed");
        cmd.set("#StatsLabel.TextSpans", Msg.tr("ui.bounty.stats_completed", completed));

        // the balance row: chips for this board's currencies, capped at MAX_BALANCE_CHIPS
        CommerceChips.render(cmd, "#BalanceRow", CommerceChips.balances(CommerceDefaults.currencyEngine(),
            subject, board.currencies(), CostRenderer.currencyNames()), MAX_BALANCE_CHIPS);

        // The posted bounties are computed for this subject from the catalog's shared pool at the
        // same now.
        List<BountyRef> posted = CommerceEngines.boards().activeSetFor(subject, board,
            AssetBoardCatalog.getInstance().pool(), now);
        // An empty set shows the empty-state label instead of rows.
        if (posted.isEmpty()) {
            cmd.set("#BountyEmpty.Visible", true);
            cmd.set("#BountyEmpty.TextSpans", Msg.tr("ui.bounty.empty"));
        } else {
            for (int i = 0; i < posted.size(); i++) {
                BountyRef bounty = posted.get(i);
                String rowSel = "#BountyList[" + i + "]";
                cmd.append("#BountyList", COMMERCE_ROW_TEMPLATE);
                cmd.set(rowSel + " #Label.TextSpans", bountyTitle(bounty));
                cmd.set(rowSel + " #StatusDot.Background", CONTRACT_ACCENT);
                // Row clicks carry the board id and the bounty id, so the board opens on that
                // bounty.
                events.addEventBinding(CustomUIEventBindingType.Activating, rowSel + " #RowBtn",
                    EventData.of(HubEventData.KEY_ACTION, HubEventData.ACTION_OPEN_BOUNTY)
                        .append(HubEventData.KEY_TARGET, boardId)
                        .append(HubEventData.KEY_BOUNTY, bounty.bountyId()), false);
            }
        }
        cmd.set("#ViewBoardBtn.Text", Msg.tr("ui.hub.view_board"));
        // The same action without a bounty key, so bounty decodes as null and the board opens on
        // itself.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ViewBoardBtn",
            EventData.of(HubEventData.KEY_ACTION, HubEventData.ACTION_OPEN_BOUNTY)
                .append(HubEventData.KEY_TARGET, boardId), false);
    }

    /** A preview row's title: authored bounties use their localized title, falling back to the
     *  raw id; anything else shows the raw id. */
    private static @Nonnull Message bountyTitle(@Nonnull BountyRef bounty) {
        // Only asset-backed refs carry authored text; other refs show the raw id.
        if (bounty instanceof BountyAssetRef ref) {
            BountyAsset asset = ref.asset();
            return CommerceText.title(asset.getText(), null, Msg.raw(bounty.bountyId()));
        }
        return Msg.raw(bounty.bountyId());
    }

    // ---- null-safe collapses at the {@code .ui}-write boundary --------------------

    /** The message, or an empty one when absent. */
    private static @Nonnull Message orEmpty(@Nullable Message msg) {
        // Writes an empty message rather than null to the subtitle field.
        return msg != null ? msg : Msg.raw("");
    }

    /** An authored icon, or the fallback when it is missing or empty. */
    private static @Nonnull String iconOr(@Nullable String icon, @Nonnull String fallback) {
        // An empty string counts as missing, as null does.
        return icon != null && !icon.isEmpty() ? icon : fallback;
    }

    /** A message's plain text, for {@link UIUtil#iconSlots}. */
    private static @Nonnull String flatten(@Nonnull Message msg) {
        String s = MessageUtil.formatMessageToPlainString(msg.getFormattedMessage());
        // A null plain-text result becomes the empty string.
        return s != null ? s : "";
    }

    /** Tile activations, the bounty preview's row/board-link clicks, and the tutorial request. */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull HubEventData data) {
        // Events from a player without a Player component, or with no action, are ignored.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null || data.action == null || data.action.isEmpty()) {
            return;
        }
        switch (data.action) {
            case HubEventData.ACTION_OPEN -> {
                // The index is looked up in the most recent build's list, so a stale or forged
                // index simply does nothing.
                Destination opens = tileAt(data.target);
                if (opens != null) {
                    MmoDestinations.open(opens, player, ref, store);
                }
            }
            // a preview row opens the board on that bounty; the view-board link opens the board
            case HubEventData.ACTION_OPEN_BOUNTY -> {
                // A missing or empty board id is ignored; a null bounty opens the board itself.
                if (data.target != null && !data.target.isEmpty()) {
                    CommercePages.openBoard(data.target, data.bounty, store, ref, player);
                }
            }
            // The tutorial page is opened for this page's own playerRef.
            case HubEventData.ACTION_OPEN_TUTORIAL -> player.getPageManager()
                .openCustomPage(ref, store, new OnboardingPage(playerRef));
            default -> { }
        }
    }

    /** Resolves a tile click's {@code Target} index to this build's route; null on anything
     *  malformed or out of range — never a throw. */
    private @Nullable Destination tileAt(@Nullable String index) {
        // Missing, empty, non-numeric or out-of-range indices all return null, never throw.
        if (index == null || index.isEmpty()) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed before parsing.
            int i = Integer.parseInt(index.trim());
            return (i >= 0 && i < tileDestinations.size()) ? tileDestinations.get(i) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Wire payload: which action, its target, and (for a bounty-preview row) the bounty id. */
    public static class HubEventData {

        static final String ACTION_OPEN = "open";
        static final String ACTION_OPEN_BOUNTY = "openBounty";
        static final String ACTION_OPEN_TUTORIAL = "openTutorial";

        static final String KEY_ACTION = "Action";
        static final String KEY_TARGET = "Target";
        static final String KEY_BOUNTY = "Bounty";

        /**
         * The three keys map straight to string fields; a key absent from the payload leaves its
         * field null.
         */
        public static final BuilderCodec<HubEventData> CODEC = BuilderCodec.builder(HubEventData.class, HubEventData::new)
            .append(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (d, v) -> d.action = v, d -> d.action).add()
            .append(new KeyedCodec<>(KEY_TARGET, Codec.STRING), (d, v) -> d.target = v, d -> d.target).add()
            .append(new KeyedCodec<>(KEY_BOUNTY, Codec.STRING), (d, v) -> d.bounty = v, d -> d.bounty).add()
            .build();

        public String action;
        /** The tile's `Target` index (ACTION_OPEN) or the board id (ACTION_OPEN_BOUNTY). */
        public String target;
        /** The bounty id (ACTION_OPEN_BOUNTY's row click); absent on the view-board link. */
        public String bounty;
    }
}
