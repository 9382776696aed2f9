/*
 * Draws a server-side custom page where a player browses mastery tracks, filters them, and buys,
 * funds piece by piece (contributes to), or refunds the nodes inside a track. build() redraws the
 * whole page from the instance fields: selected track id, the two filter values, the pending
 * confirmation kind and the node it applies to. From these it shows either the tiered node list of
 * the selected track or one confirmation panel. handleDataEvent() receives button events decoded
 * by MasteryEventData.CODEC, changes those fields, and reopens this same instance, so build() runs
 * again with the new state; a track click sends a partial update instead. Buying, contributing and
 * refunding are done by MasteryService, after which a toast and, on success, a sound follow. Card
 * sizes are set explicitly from a height estimate built out of character counts and fixed pixel
 * constants.
 */
package com.eltavan.mmoskilltree.pages.skill;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.commerce.fold.CommerceEngines;
import com.eltavan.common.commerce.fold.CommerceFold;
import com.eltavan.common.commerce.page.CurrencyText;
import com.eltavan.common.cost.Cost;
import com.eltavan.common.cost.ItemCost;
import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.currency.asset.CurrencyAsset;
import com.eltavan.common.currency.asset.CurrencyConfig;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.ZigRichButton;
import com.eltavan.common.ui.toast.ToastKind;
import com.eltavan.common.ui.toast.ToastSpec;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.content.gate.MmoGates;
import com.eltavan.mmoskilltree.content.objective.TargetNameResolver;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.RewardSoundUtil;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.mastery.MasteryCost;
import com.eltavan.mmoskilltree.mastery.MasteryNode;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.mastery.MasteryStatSacrifice;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;
import com.eltavan.mmoskilltree.pages.ToastablePage;
import com.eltavan.mmoskilltree.pages.render.CostChipRenderer;
import com.eltavan.mmoskilltree.pages.render.CostRenderer;
import com.eltavan.mmoskilltree.pages.render.CountText;
import com.eltavan.mmoskilltree.pages.render.MasteryModifierRenderer;
import com.eltavan.mmoskilltree.pages.render.MasteryTextUtil;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.player.PlayerDataRepository;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Page bound to one viewing player; its fields keep the viewer's selection, filters and pending
 * confirmation between redraws because refresh() reopens this object rather than a new one.
 */
public class MasteryPage
        extends ToastablePage<MasteryPage.MasteryEventData> {

    /**
     * UI template paths appended as children; each append adds one child whose index the code then
     * addresses with a "[n]" selector.
     */
    private static final String TRACK_CARD_TEMPLATE = "Pages/MasteryTrackCard.ui";

    private static final String TIER_ROW_TEMPLATE = "Pages/MasteryTierRow.ui";

    private static final String TIER_ROW_CHAIN_TEMPLATE = "Pages/MasteryTierRowChain.ui";

    private static final String TIER_ROW_CHOICE_TEMPLATE = "Pages/MasteryTierRowChoice.ui";

    private static final String OR_DIVIDER_TEMPLATE = "Pages/MasteryOrDivider.ui";

    private static final String NODE_CARD_TEMPLATE = "Pages/MasteryNodeCard.ui";
    private static final String COST_CHIP_TEMPLATE = "Pages/CostChip.ui";

    /**
     * Full node card width in pixels, used by open and sequential tiers and as the upper bound for
     * cards in choice tiers.
     */
    private static final int NODE_CARD_WIDTH = 384;

    /**
     * Subtracted from a card's width to get the text width used for wrap estimates; also gives the
     * chip width on the confirmation panel.
     */
    private static final int NODE_CARD_INSET = 40;

    /**
     * 384 - 40 = 344 pixels for chips in the confirmation cost row.
     */
    private static final int CONFIRM_CHIP_WIDTH = NODE_CARD_WIDTH - NODE_CARD_INSET;

    /**
     * Height of one cost chip, used both for each chip's own anchor and per chip in cardHeight().
     */
    private static final int CHIP_HEIGHT = 26;

    /**
     * Width of the "or" divider placed between choice cards, and the per-gap width subtracted when
     * shrinking cards.
     */
    private static final int OR_DIVIDER_WIDTH = 48;
    /**
     * Pixel budget for a choice row; rows of three or more cards shrink so cards plus dividers fit
     * inside it.
     */
    private static final int CHOICE_ROW_MAX_WIDTH = 1104;

    /**
     * Extra pixels added to an explicitly sized choice row on top of the cards and dividers.
     */
    private static final int CHOICE_ROW_SLACK = 16;

    /**
     * Height added for each visible rail leg above or below a choice card.
     */
    private static final int CARD_LEG = 28;
    /**
     * Fixed part of every card's height estimate; cardHeight() adds status and spacing to it and
     * then one term per visible section.
     */
    private static final int CARD_FRAME = 79;

    /**
     * Spacing and per-line heights added in cardHeight() for the description block, prerequisite
     * line and cost header.
     */
    private static final int CARD_DESC_MARGIN = 10;
    private static final int CARD_LINE = 18;
    private static final int CARD_SMALL_LABEL = 19;

    /**
     * Height of the status line, which every card shows.
     */
    private static final int CARD_STATUS = 24;

    /**
     * Spacing added once under the lock-reason lines when any are shown.
     */
    private static final int CARD_LOCK_MARGIN = 6;

    /**
     * Height of the button row, added when a buy, contribute or refund button is visible.
     */
    private static final int CARD_BUTTONS = 32;

    private static final int CARD_BREATH = 8;
    /**
     * Assumed average glyph width; with 344 pixels of text width this gives 344 / 7 = 49
     * characters per line.
     */
    private static final double CAPTION_GLYPH_PX = 7.0;
    /**
     * Multiplier applied to each line's character count before wrapping, so the estimate reserves
     * room for longer text; 40 characters count as ceil(54.0) = 54.
     */
    private static final double LOCALE_STRETCH = 1.35;

    /**
     * Namespace and key of the currency meta flag read by buildWallet(); the flag defaults to
     * true, so currencies that lack it are shown.
     */
    private static final String WALLET_META_NAMESPACE = "mmoskilltree";
    private static final String WALLET_META_SHOW = "ShowOnMasteryPage";

    /**
     * Text color used for a wallet chip when its currency defines no color or an empty one.
     */
    private static final String WALLET_DEFAULT_COLOR = "#ffcc44";

    /**
     * Spacer appended both before and after the tier rows in #TiersList.
     */
    private static final String LIST_SPACER_TEMPLATE = "Pages/MasteryListSpacer.ui";

    /**
     * Icon item used when a track has no icon of its own and no other source applies.
     */
    private static final String DEFAULT_ICON = "Ingredient_Bar_Iron";

    /**
     * Minimum gap between two accepted state-changing events; navigation events (back, tree,
     * stats) skip this check.
     */
    private static final long ACTION_COOLDOWN_MS = 400;

    /**
     * Text and rail colors for node states; LOCKED also paints excluded rails, and UNAFFORDABLE
     * marks cost chips the player cannot currently pay.
     */
    private static final String COLOR_OWNED = "#4aff7f";
    private static final String COLOR_AVAILABLE = "#ffaa4a";
    private static final String COLOR_LOCKED = "#96a9be";
    private static final String COLOR_UNAFFORDABLE = "#ff6b6b";
    private static final String COLOR_WARN = "#ff9a4a";
    private static final String COLOR_DESC = "#c8d6e4";

    /**
     * Id of the track to show; it may name a track that the current filters hide, in which case
     * resolveSelected() picks the first visible track and build() writes that back here.
     */
    @Nullable
    private String selectedTrackId;

    /**
     * Node that the pending confirmation panel refers to; every path that resets pending to NONE
     * also clears this.
     */
    @Nullable
    private String confirmNodeId;

    @Nullable
    private String contributeKey;

    /**
     * Which confirmation panel build() should draw instead of the tier list; NONE draws the list.
     */
    private enum Pending {NONE, BUY, REFUND_NODE, CONTRIBUTE}

    private Pending pending = Pending.NONE;
    /**
     * Time in milliseconds of the last accepted throttled event; it starts at 0, so the first
     * event always passes the cooldown.
     */
    private long lastActionTime = 0;

    /**
     * Always one of the FILTER_TYPE_* values, because every write goes through normalizeType().
     */
    @Nonnull
    private String filterType = "all";

    /**
     * Always one of the FILTER_STATUS_* values, because every write goes through
     * normalizeStatus().
     */
    @Nonnull
    private String filterStatus = "all";

    /**
     * Filter values; they double as the "Value" payload bound to the filter buttons and the values
     * compared in handleDataEvent().
     */
    private static final String FILTER_TYPE_ALL = "all";
    private static final String FILTER_TYPE_ABILITY = "ability";
    private static final String FILTER_TYPE_SKILL = "skill";
    private static final String FILTER_STATUS_ALL = "all";
    private static final String FILTER_STATUS_STARTED = "started";

    /**
     * Highlight color for the active filter button and neutral color for rails with no owned or
     * excluded state.
     */
    private static final String COLOR_FILTER_ACTIVE = "#4a9eff";
    private static final String COLOR_SPINE_NEUTRAL = "#2a3744";

    /**
     * Sounds played after a successful purchase and a successful contribution; the success toast
     * is made silent in those cases.
     */
    private static final String MASTERY_CONFIRM_SOUND = "SFX_Avatar_Powers_Enable";
    private static final String MASTERY_CONTRIBUTE_SOUND = "SFX_Player_Craft_Item_Inventory";

    /**
     * Visual state of a rail segment or node dot; colorFor() maps each state to one color.
     */
    private enum SpineState { OWNED, AVAILABLE, LOCKED, EXCLUDED, NEUTRAL }

    /**
     * LOCKED and EXCLUDED share a color, so an excluded choice looks the same as a locked one on
     * the rails.
     */
    @Nonnull
    private static String colorFor(@Nonnull SpineState s) {
        return switch (s) {
            case OWNED -> COLOR_OWNED;
            case AVAILABLE -> COLOR_AVAILABLE;
            case LOCKED, EXCLUDED -> COLOR_LOCKED;
            case NEUTRAL -> COLOR_SPINE_NEUTRAL;
        };
    }

    /**
     * Owned wins over everything; otherwise AVAILABLE only when canPurchase with its last argument
     * false reports passed; anything else is LOCKED.
     */
    @Nonnull
    private SpineState nodeSpineState(@Nonnull SkillComponent skills,
                                      @Nonnull MasteryTrack track,
                                      @Nonnull MasteryNode node,
                                      @Nonnull GateSubject ctx) {
        if (MasteryService.getInstance().isOwned(skills, track.id, node.id)) {
            return SpineState.OWNED;
        }
        if (MasteryService.getInstance().canPurchase(skills, track, node, ctx, false).passed) {
            return SpineState.AVAILABLE;
        }
        return SpineState.LOCKED;
    }

    /**
     * Sets visibility and paints the background only when visible, so hidden segments keep
     * whatever color the template had.
     */
    private static void paintSegment(@Nonnull UICommandBuilder cmd, @Nonnull String sel,
                                     @Nonnull SpineState state, boolean visible) {
        cmd.set(sel + ".Visible", visible);
        if (visible) {
            cmd.set(sel + ".Background", colorFor(state));
        }
    }

    /**
     * Opens with no preferred track and both filters at "all"; build() then selects the first
     * track by id.
     */
    public MasteryPage(@Nonnull PlayerRef playerRef) {
        this(playerRef, null, FILTER_TYPE_ALL, FILTER_STATUS_ALL);
    }

    /**
     * Opens on a given track; if that id is not visible under the filters, build() falls back to
     * the first matching track.
     */
    public MasteryPage(@Nonnull PlayerRef playerRef, @Nullable String initialTrackId) {
        this(playerRef, initialTrackId, FILTER_TYPE_ALL, FILTER_STATUS_ALL);
    }

    /**
     * Filter strings are normalized here, so a caller passing an unknown or mixed-case value gets
     * a valid filter rather than an empty list.
     */
    public MasteryPage(@Nonnull PlayerRef playerRef, @Nullable String initialTrackId,
                       @Nonnull String filterType, @Nonnull String filterStatus) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, MasteryEventData.CODEC);
        this.selectedTrackId = initialTrackId;
        this.filterType = normalizeType(filterType);
        this.filterStatus = normalizeStatus(filterStatus);
    }

    /**
     * Case-insensitive match against the two non-default types; "Skill" becomes "skill", while
     * null or "foo" becomes "all".
     */
    @Nonnull
    private static String normalizeType(@Nullable String v) {
        if (v == null) return FILTER_TYPE_ALL;
        String s = v.toLowerCase(Locale.ROOT);
        return (FILTER_TYPE_ABILITY.equals(s) || FILTER_TYPE_SKILL.equals(s)) ? s : FILTER_TYPE_ALL;
    }

    /**
     * Only "started" (any case) is kept; every other input, including null, maps to "all".
     */
    @Nonnull
    private static String normalizeStatus(@Nullable String v) {
        if (v == null) return FILTER_STATUS_ALL;
        String s = v.toLowerCase(Locale.ROOT);
        return FILTER_STATUS_STARTED.equals(s) ? s : FILTER_STATUS_ALL;
    }

    /**
     * Full redraw: wallet, track rail, then either the detail of the selected track or the
     * confirmation panel named by pending, and finally the navigation buttons and any queued
     * toast.
     */
    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store) {
        ThemeRetint.appendThemed(cmd, "Pages/MasteryPage.ui", ThemeRetint.frame("#TrackRail"));

        Player player = store.getComponent(ref, Player.getComponentType());
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        // With no skill component an empty one is used, so the page still renders and shows
        // nothing as owned.
        if (skills == null) skills = new SkillComponent();

        cmd.set("#PanelTitle.TextSpans", Msg.tr("ui.mastery.title"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));
        cmd.set("#CancelBtn.Text", Msg.tr("ui.mastery.confirm_no"));

        // Built once and shared by the wallet, rail and detail code so every gate check in one
        // redraw uses the same snapshot.
        GateSubject ctx = buildCtx(ref, store, player, skills);

        buildWallet(cmd, player, ctx);

        // Copied before sorting so the config's list is not reordered; sorting by id gives the
        // same order that partialSelectUpdate() recomputes to address rail cards by index.
        List<MasteryTrack> tracks = new ArrayList<>(MasteryConfig.getInstance().getVisibleTracks());
        tracks.sort(Comparator.comparing(t -> t.id));

        // When mastery is unavailable the page shows only the hint and a working back button, then
        // returns early; the wallet has already been drawn at this point.
        if (!MasteryConfig.getInstance().isAvailable()) {
            cmd.set("#TiersList.Visible", false);
            cmd.set("#EmptyHint.Visible", true);
            cmd.set("#EmptyHint.TextSpans", Msg.tr("ui.mastery.no_tracks"));
            UIUtil.bindButton(events, "#BackButton", "back");
            renderToastInto(cmd);
            return;
        }

        List<MasteryTrack> filtered = filterTracks(tracks, skills);

        // The resolved track is written back so later events that use currentTrack() act on the
        // track actually shown.
        MasteryTrack selected = resolveSelected(filtered, tracks);
        this.selectedTrackId = selected != null ? selected.id : null;

        buildTrackRail(cmd, events, filtered, tracks.size(), selected, skills, ctx);

        // No track passes the filters; any pending confirmation is dropped because there is no
        // track to confirm against.
        if (selected == null) {
            cmd.set("#TiersList.Visible", false);
            cmd.set("#EmptyHint.Visible", true);
            cmd.set("#EmptyHint.TextSpans", Msg.tr("ui.mastery.no_filter_matches"));
            this.pending = Pending.NONE;
            this.confirmNodeId = null;
        } else {

            // Each pending kind shows its panel only if the node still exists in the selected
            // track and, for refund and contribute, its ownership still fits; otherwise the state
            // is reset and the normal tier list is drawn.
            boolean handledConfirm = false;
            switch (pending) {
                case BUY -> {
                    MasteryNode node = confirmNodeId != null ? selected.nodesById.get(confirmNodeId) : null;
                    if (node != null) {
                        buildConfirmPanel(cmd, events, selected, node, skills, player);
                        handledConfirm = true;
                    }
                }
                case REFUND_NODE -> {
                    MasteryNode node = confirmNodeId != null ? selected.nodesById.get(confirmNodeId) : null;
                    // A refund panel is shown only for a node the player owns; a node refunded
                    // elsewhere falls back to the list.
                    if (node != null && MasteryService.getInstance().isOwned(skills, selected.id, node.id)) {
                        buildRefundConfirmPanel(cmd, events, selected, node, skills, player);
                        handledConfirm = true;
                    }
                }
                case CONTRIBUTE -> {
                    MasteryNode node = confirmNodeId != null ? selected.nodesById.get(confirmNodeId) : null;
                    // A contribute panel is shown only while the node is not owned at all.
                    if (node != null && !MasteryService.getInstance().isOwned(skills, selected.id, node.id)) {
                        buildContributeConfirmPanel(cmd, events, selected, node, skills, player);
                        handledConfirm = true;
                    }
                }
                default -> {
                }
            }
            if (!handledConfirm) {
                this.pending = Pending.NONE;
                this.confirmNodeId = null;
                buildTrackDetail(cmd, events, selected, skills, player, ctx);
            }
        }

        UIUtil.bindButton(events, "#BackButton", "back");

        // Tree and Stats are visible only when the track maps to a skill; their events are bound
        // either way, and the handler checks the mapping again.
        String navSkillId = selected != null ? resolveTrackSkillId(selected) : null;
        cmd.set("#TreeButton.Visible", navSkillId != null);
        cmd.set("#TreeButton.Text", Msg.tr("ui.statsource.btn.tree"));
        UIUtil.bindButton(events, "#TreeButton", "tree");
        cmd.set("#StatsButton.Visible", navSkillId != null);
        cmd.set("#StatsButton.Text", Msg.tr("ui.statsource.btn.stats"));
        UIUtil.bindButton(events, "#StatsButton", "stats");

        // The toast is drawn last so it layers over whatever panel this redraw produced.
        renderToastInto(cmd);
    }

    /**
     * GLOBAL tracks have no skill, SKILL tracks use their target id as is, and other tracks use
     * the first non-empty skill in the ability's XP routing, upper-cased; routing ["", "mining"]
     * yields "MINING", and a missing asset or routing yields null.
     */
    @Nullable
    private String resolveTrackSkillId(@Nonnull MasteryTrack track) {
        if (track.scope == MasteryTrack.Scope.GLOBAL) return null;
        if (track.scope == MasteryTrack.Scope.SKILL) return track.targetId;
        AbilityAsset asset = AbilityCatalog.getInstance().getAbility(track.targetId);
        if (asset == null || asset.getXpRouting() == null || asset.getXpRouting().getSkills() == null) return null;
        for (String s : asset.getXpRouting().getSkills()) {
            if (s != null && !s.isEmpty()) return s.toUpperCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * Keeps the current selection if it survived filtering, otherwise takes the first filtered
     * track; an empty list gives null.
     */
    @Nullable
    private MasteryTrack resolveSelected(@Nonnull List<MasteryTrack> filtered,
                                         @Nonnull List<MasteryTrack> allTracks) {
        if (filtered.isEmpty()) return null;
        if (selectedTrackId != null) {
            for (MasteryTrack t : filtered) {
                if (t.id.equals(selectedTrackId)) return t;
            }
        }
        return filtered.get(0);
    }

    /**
     * Applies both filters while keeping id order; with the "started" filter the result is
     * re-sorted by owned node count, highest first.
     */
    @Nonnull
    private List<MasteryTrack> filterTracks(@Nonnull List<MasteryTrack> tracks, @Nonnull SkillComponent skills) {
        List<MasteryTrack> out = new ArrayList<>(tracks.size());
        for (MasteryTrack t : tracks) {
            if (!matchesType(t, filterType)) continue;
            if (!matchesStatus(t, skills, filterStatus)) continue;
            out.add(t);
        }
        if (FILTER_STATUS_STARTED.equals(filterStatus)) {
            // List.sort is stable, so tracks with equal owned counts stay in id order.
            out.sort(Comparator
                    .<MasteryTrack>comparingInt(t -> MasteryService.getInstance().getOwnedNodeIds(skills, t.id).size())
                    .reversed());
        }
        return out;
    }

    /**
     * The "skill" filter matches every scope other than ABILITY, so GLOBAL tracks appear under it
     * too.
     */
    private static boolean matchesType(@Nonnull MasteryTrack t, @Nonnull String filterType) {
        return switch (filterType) {
            case FILTER_TYPE_ABILITY -> t.scope == MasteryTrack.Scope.ABILITY;
            case FILTER_TYPE_SKILL -> t.scope != MasteryTrack.Scope.ABILITY;
            default -> true;
        };
    }

    /**
     * "started" means partly done: with 5 ownable nodes, 0 or 5 owned fails and 2 owned passes; a
     * track with 0 ownable nodes never passes.
     */
    private static boolean matchesStatus(@Nonnull MasteryTrack t, @Nonnull SkillComponent skills, @Nonnull String filterStatus) {
        if (FILTER_STATUS_ALL.equals(filterStatus)) return true;
        int owned = MasteryService.getInstance().getOwnedNodeIds(skills, t.id).size();
        int total = t.getMaxOwnableNodeCount();
        return switch (filterStatus) {
            case FILTER_STATUS_STARTED -> owned > 0 && owned < total;
            default -> true;
        };
    }

    /**
     * Appends one cost chip per enabled currency that is flagged for this page and whose
     * requirements pass, showing name and balance in the currency's color.
     */
    private void buildWallet(@Nonnull UICommandBuilder cmd, @Nullable Player player, @Nonnull GateSubject ctx) {
        Subject subject = Subject.of(player);
        // Counts only appended chips, so "#Wallet[i]" addresses the chip just added even when
        // earlier currencies were skipped.
        int i = 0;
        for (CurrencyAsset authored : CurrencyConfig.getInstance().enabled()) {
            CurrencyDef def = CommerceFold.currencyDef(authored);
            if (!def.metaFlag(WALLET_META_NAMESPACE, WALLET_META_SHOW, true)) {
                continue;
            }
            // A currency with requirements is hidden when there is no subject to test them on or
            // the gate check fails.
            if (authored.getRequires() != null && (subject == null
                    || !CommerceEngines.gates().passes(subject, authored.getRequires()))) {
                continue;
            }
            // Without a subject the balance shows as 0 rather than being looked up.
            long bal = subject == null ? 0L : CommerceDefaults.currencyEngine().balance(subject, def.id());
            cmd.append("#Wallet", COST_CHIP_TEMPLATE);
            String sel = "#Wallet[" + i + "]";
            Message name = CostRenderer.currencyNameMsg(def.id());
            applyChipIcon(cmd, sel, currencyChipIcon(def), name);
            cmd.set(sel + " #ChipText.TextSpans", Msg.join(name, Msg.raw(": "), Msg.num(bal)));
            cmd.set(sel + " #ChipText.Style.TextColor", walletColor(def));
            i++;
        }
    }

    /**
     * Fills the left rail with one card per filtered track, in list order, so card index i is
     * filtered.get(i); each card carries the track id in its select event.
     */
    private void buildTrackRail(@Nonnull UICommandBuilder cmd,
                                @Nonnull UIEventBuilder events,
                                @Nonnull List<MasteryTrack> filtered,
                                int totalTrackCount,
                                @Nullable MasteryTrack selected,
                                @Nonnull SkillComponent skills,
                                @Nonnull GateSubject ctx) {
        // The header switches to a "shown of total" count whenever either filter differs from
        // "all".
        boolean filterActive = !FILTER_TYPE_ALL.equals(filterType) || !FILTER_STATUS_ALL.equals(filterStatus);
        Message header = filterActive
                ? Msg.tr("ui.mastery.tracks_count", filtered.size(), totalTrackCount)
                : Msg.tr("ui.mastery.tracks_header");
        cmd.set("#TracksHeader.TextSpans", header);

        bindFilterRow(cmd, events);

        for (int i = 0; i < filtered.size(); i++) {
            MasteryTrack t = filtered.get(i);
            cmd.append("#TrackList", TRACK_CARD_TEMPLATE);
            String sel = "#TrackList[" + i + "]";

            cmd.set(sel + " #TrackCardIcon.Slots",
                    UIUtil.iconSlots(resolveTrackIconItem(t), flatten(MasteryTextUtil.trackTitleMsg(t))));

            paintTrackCardButton(cmd, sel, t, selected != null && t.id.equals(selected.id));

            int owned = MasteryService.getInstance().getOwnedNodeIds(skills, t.id).size();
            int total = t.getMaxOwnableNodeCount();
            cmd.set(sel + " #TrackCardCount.TextSpans", CountText.of(owned, total));
            // Progress fraction, e.g. 3 of 4 owned gives 0.75; a track with no ownable nodes shows
            // 0.0 instead of dividing by zero.
            cmd.set(sel + " #TrackCardProgress.Value", total > 0 ? (double) owned / (double) total : 0.0);

            // A track whose requirements fail replaces its target line with a locked label in the
            // warning color.
            boolean locked = !MmoGates.passes(t.requirements, ctx);
            if (locked) {
                cmd.set(sel + " #TrackCardTarget.TextSpans", Msg.tr("ui.mastery.track_locked"));
                cmd.set(sel + " #TrackCardTarget.Style.TextColor", COLOR_WARN);
            } else {
                cmd.set(sel + " #TrackCardTarget.TextSpans", targetLineMsg(t, skills));
            }

            UIUtil.bindButton(events, sel + " #TrackCardButton", "selectTrack", "TrackId", t.id);
        }
    }

    /**
     * Shared by the full build and partialSelectUpdate() so the selected card looks the same after
     * either path.
     */
    private static void paintTrackCardButton(@Nonnull UICommandBuilder cmd, @Nonnull String sel,
                                             @Nonnull MasteryTrack t, boolean isSel) {
        ZigRichButton.text(cmd, sel + " #TrackCardButton", MasteryTextUtil.trackTitleMsg(t));
        cmd.set(sel + " #TrackCardButton.Style.Default.Background.Color", isSel ? "#1a3d2e" : "#1a2633");
        ZigRichButton.color(cmd, sel + " #TrackCardButton", isSel ? "#4aff7f" : "#b0c4d8");
    }

    /**
     * Labels the five filter buttons, binds each to its filter event with the value to apply, and
     * highlights the current values.
     */
    private void bindFilterRow(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events) {

        cmd.set("#FilterTypeAll.Text", Msg.tr("ui.mastery.filter_type_all"));
        cmd.set("#FilterTypeAbility.Text", Msg.tr("ui.mastery.filter_type_ability"));
        cmd.set("#FilterTypeSkill.Text", Msg.tr("ui.mastery.filter_type_skill"));
        cmd.set("#FilterStatusAll.Text", Msg.tr("ui.mastery.filter_status_all"));
        cmd.set("#FilterStatusStarted.Text", Msg.tr("ui.mastery.filter_status_started"));

        UIUtil.bindButton(events, "#FilterTypeAll", "filterType", "Value", FILTER_TYPE_ALL);
        UIUtil.bindButton(events, "#FilterTypeAbility", "filterType", "Value", FILTER_TYPE_ABILITY);
        UIUtil.bindButton(events, "#FilterTypeSkill", "filterType", "Value", FILTER_TYPE_SKILL);
        UIUtil.bindButton(events, "#FilterStatusAll", "filterStatus", "Value", FILTER_STATUS_ALL);
        UIUtil.bindButton(events, "#FilterStatusStarted", "filterStatus", "Value", FILTER_STATUS_STARTED);

        applyFilterHighlight(cmd, "#FilterTypeAll", FILTER_TYPE_ALL.equals(filterType));
        applyFilterHighlight(cmd, "#FilterTypeAbility", FILTER_TYPE_ABILITY.equals(filterType));
        applyFilterHighlight(cmd, "#FilterTypeSkill", FILTER_TYPE_SKILL.equals(filterType));
        applyFilterHighlight(cmd, "#FilterStatusAll", FILTER_STATUS_ALL.equals(filterStatus));
        applyFilterHighlight(cmd, "#FilterStatusStarted", FILTER_STATUS_STARTED.equals(filterStatus));
    }

    /**
     * The active button gets the highlight color in all three states and bold text; an inactive
     * one only has bold turned off, leaving its colors to the template.
     */
    private static void applyFilterHighlight(@Nonnull UICommandBuilder cmd, @Nonnull String sel, boolean active) {
        if (active) {
            cmd.set(sel + ".Style.Default.LabelStyle.TextColor", COLOR_FILTER_ACTIVE);
            cmd.set(sel + ".Style.Default.LabelStyle.RenderBold", true);
            cmd.set(sel + ".Style.Hovered.LabelStyle.TextColor", COLOR_FILTER_ACTIVE);
            cmd.set(sel + ".Style.Pressed.LabelStyle.TextColor", COLOR_FILTER_ACTIVE);
        } else {
            cmd.set(sel + ".Style.Default.LabelStyle.RenderBold", false);
            cmd.set(sel + ".Style.Hovered.LabelStyle.RenderBold", false);
        }
    }

    /**
     * Draws the header of one track and one row per tier, choosing the row layout from the track's
     * structure.
     */
    private void buildTrackDetail(@Nonnull UICommandBuilder cmd,
                                  @Nonnull UIEventBuilder events,
                                  @Nonnull MasteryTrack track,
                                  @Nonnull SkillComponent skills,
                                  @Nullable Player player,
                                  @Nonnull GateSubject ctx) {
        cmd.set("#TrackIconGrid.Slots",
                UIUtil.iconSlots(resolveTrackIconItem(track), flatten(MasteryTextUtil.trackTitleMsg(track))));
        cmd.set("#TrackName.TextSpans", MasteryTextUtil.trackTitleMsg(track));

        cmd.set("#TrackTarget.TextSpans", targetLineMsg(track, skills));

        int owned = MasteryService.getInstance().getOwnedNodeIds(skills, track.id).size();
        int total = track.getMaxOwnableNodeCount();
        cmd.set("#TrackProgress.TextSpans", CountText.spaced(owned, total));

        List<Message> trackLocked = MmoGates.lockLines(track.requirements, ctx);
        if (!trackLocked.isEmpty()) {
            cmd.set("#TrackReq.Visible", true);
            cmd.set("#TrackReq.TextSpans", Msg.join(Msg.tr("ui.mastery.track_locked"), Msg.raw(": "), allReasonsMsg(trackLocked)));
        }

        // TreeMap keys keep tiers in ascending numeric order whatever order the nodes are listed
        // in.
        TreeMap<Integer, List<MasteryNode>> byTier = new TreeMap<>();
        for (MasteryNode n : track.nodes) {
            byTier.computeIfAbsent(n.tier, k -> new ArrayList<>()).add(n);
        }

        MasteryTrack.Structure structure = track.getStructure();
        cmd.set("#TrackStructure.TextSpans", structureCaptionMsg(structure));

        String spacerBg = structure == MasteryTrack.Structure.CHOICE ? "#181425" : "#141c26";

        // A spacer takes child 0, so tier rows start at index 1; each append*Tier call adds
        // exactly one child to #TiersList, which keeps rowIdx equal to the row's child index.
        cmd.append("#TiersList", LIST_SPACER_TEMPLATE);
        cmd.set("#TiersList[0].Background", spacerBg);
        int rowIdx = 1;
        int tierPos = 0;
        int tierCount = byTier.size();
        // Passed to the choice layout so it can detect a tier that merges several branches into
        // one node.
        List<MasteryNode> prevTierNodes = Collections.emptyList();
        for (Map.Entry<Integer, List<MasteryNode>> entry : byTier.entrySet()) {
            List<MasteryNode> tierNodes = entry.getValue();
            String rowSel = "#TiersList[" + rowIdx + "]";
            if (structure == MasteryTrack.Structure.CHOICE) {
                appendChoiceTier(cmd, events, rowSel, track, tierPos, tierCount, prevTierNodes, tierNodes, skills, player, ctx);
            } else if (structure == MasteryTrack.Structure.SEQUENTIAL) {
                appendChainTier(cmd, events, rowSel, track, tierPos, tierCount, tierNodes, skills, player, ctx);
            } else {
                // Open rows label the tier with its actual key, while chain rows number steps by
                // position, so tiers 2 and 5 appear as steps 1 and 2.
                appendOpenTier(cmd, events, rowSel, track, entry.getKey(), tierNodes, skills, player, ctx);
            }
            prevTierNodes = tierNodes;
            rowIdx++;
            tierPos++;
        }
        cmd.append("#TiersList", LIST_SPACER_TEMPLATE);
        cmd.set("#TiersList[" + rowIdx + "].Background", spacerBg);
    }

    /**
     * Lays out every node of the tier side by side at full width and gives them all the tallest
     * estimated height so the row lines up.
     */
    private void appendOpenTier(@Nonnull UICommandBuilder cmd,
                                @Nonnull UIEventBuilder events,
                                @Nonnull String rowSel,
                                @Nonnull MasteryTrack track,
                                int tier,
                                @Nonnull List<MasteryNode> tierNodes,
                                @Nonnull SkillComponent skills,
                                @Nullable Player player,
                                @Nonnull GateSubject ctx) {
        cmd.append("#TiersList", TIER_ROW_TEMPLATE);
        cmd.set(rowSel + " #TierLabel.TextSpans", Msg.tr("ui.mastery.tier", tier));
        String nodesSel = rowSel + " #NodesContainer";
        List<String> cardSels = new ArrayList<>(tierNodes.size());
        int height = 0;
        for (int j = 0; j < tierNodes.size(); j++) {
            cmd.append(nodesSel, NODE_CARD_TEMPLATE);
            String cardSel = nodesSel + "[" + j + "]";
            CardShape shape = populateNodeCard(cmd, events, cardSel, track, tierNodes.get(j), skills, player, ctx, NODE_CARD_WIDTH);
            height = Math.max(height, cardHeight(shape, false, false));
            cardSels.add(cardSel);
        }
        sizeBoxes(cmd, cardSels, NODE_CARD_WIDTH, height);
    }

    /**
     * Draws one step of a sequential track: only the first node of the tier is rendered, with a
     * dot and spine segments linking it to the steps above and below.
     */
    private void appendChainTier(@Nonnull UICommandBuilder cmd,
                                 @Nonnull UIEventBuilder events,
                                 @Nonnull String rowSel,
                                 @Nonnull MasteryTrack track,
                                 int tierPos,
                                 int tierCount,
                                 @Nonnull List<MasteryNode> tierNodes,
                                 @Nonnull SkillComponent skills,
                                 @Nullable Player player,
                                 @Nonnull GateSubject ctx) {
        cmd.append("#TiersList", TIER_ROW_CHAIN_TEMPLATE);
        cmd.set(rowSel + " #TierLabel.TextSpans", Msg.tr("ui.mastery.step", tierPos + 1));

        MasteryNode node = tierNodes.get(0);
        SpineState dot = nodeSpineState(skills, track, node, ctx);

        // Spine segments are only ever OWNED or LOCKED; the AVAILABLE state can appear only on the
        // dot.
        SpineState seg = dot == SpineState.OWNED ? SpineState.OWNED : SpineState.LOCKED;
        paintSegment(cmd, rowSel + " #NodeDot", dot, true);
        // The top segment is hidden on the first step and the bottom one on the last; with three
        // steps, step 0 shows bottom only, step 1 both, step 2 top only.
        paintSegment(cmd, rowSel + " #SpineTop", seg, tierPos > 0);
        paintSegment(cmd, rowSel + " #SpineBottom", seg, tierPos < tierCount - 1);
        String nodesSel = rowSel + " #NodesContainer";
        cmd.append(nodesSel, NODE_CARD_TEMPLATE);
        String cardSel = nodesSel + "[0]";
        CardShape shape = populateNodeCard(cmd, events, cardSel, track, node, skills, player, ctx, NODE_CARD_WIDTH);
        sizeBoxes(cmd, List.of(cardSel), NODE_CARD_WIDTH, cardHeight(shape, false, false));
    }

    /**
     * Draws one tier of a choice track: cards separated by "or" dividers, optional rail legs above
     * and below each card, and a merge bar when several branches lead into one node.
     */
    private void appendChoiceTier(@Nonnull UICommandBuilder cmd,
                                  @Nonnull UIEventBuilder events,
                                  @Nonnull String rowSel,
                                  @Nonnull MasteryTrack track,
                                  int tierPos,
                                  int tierCount,
                                  @Nonnull List<MasteryNode> prevTierNodes,
                                  @Nonnull List<MasteryNode> tierNodes,
                                  @Nonnull SkillComponent skills,
                                  @Nullable Player player,
                                  @Nonnull GateSubject ctx) {
        cmd.append("#TiersList", TIER_ROW_CHOICE_TEMPLATE);

        // A merge is a single node after a tier with more nodes, e.g. three branches then one; the
        // first tier never merges because its previous list is empty.
        boolean isMerge = tierNodes.size() < prevTierNodes.size() && tierNodes.size() == 1;
        if (isMerge) {
            boolean anyPrevOwned = false;
            for (MasteryNode pn : prevTierNodes) {
                if (MasteryService.getInstance().isOwned(skills, track.id, pn.id)) { anyPrevOwned = true; break; }
            }
            // The merge bar turns OWNED as soon as any branch above is owned, otherwise it stays
            // neutral.
            SpineState mergeState = anyPrevOwned ? SpineState.OWNED : SpineState.NEUTRAL;
            cmd.set(rowSel + " #MergeStack.Visible", true);
            paintSegment(cmd, rowSel + " #MergeBar", mergeState, true);
            paintSegment(cmd, rowSel + " #MergeDrop", mergeState, true);
        }

        String nodesSel = rowSel + " #NodesContainer";

        int cardWidth = choiceCardWidth(tierNodes.size());
        // Only shrunk rows get an explicit width; with 4 cards of 240 pixels it is 4*240 + 3*48 +
        // 16 = 1120.
        if (cardWidth < NODE_CARD_WIDTH) {
            Anchor row = new Anchor();
            row.setWidth(Value.of(tierNodes.size() * cardWidth + (tierNodes.size() - 1) * OR_DIVIDER_WIDTH
                    + CHOICE_ROW_SLACK));
            cmd.setObject(nodesSel + ".Anchor", row);
        }
        List<String> cardSels = new ArrayList<>(tierNodes.size());
        List<String> dividerSels = new ArrayList<>(Math.max(0, tierNodes.size() - 1));
        int height = 0;
        // Cards and dividers share one child list, so childIdx interleaves them: cards at 0, 2, 4
        // and dividers at 1, 3.
        int childIdx = 0;
        for (int j = 0; j < tierNodes.size(); j++) {

            if (j > 0) {
                cmd.append(nodesSel, OR_DIVIDER_TEMPLATE);
                String dividerSel = nodesSel + "[" + childIdx + "]";
                cmd.set(dividerSel + " #OrText.TextSpans", Msg.tr("ui.mastery.or"));
                dividerSels.add(dividerSel);
                childIdx++;
            }
            cmd.append(nodesSel, NODE_CARD_TEMPLATE);
            String cardSel = nodesSel + "[" + childIdx + "]";
            cardSels.add(cardSel);
            MasteryNode node = tierNodes.get(j);
            CardShape shape = populateNodeCard(cmd, events, cardSel, track, node, skills, player, ctx, cardWidth);

            boolean isOwned = MasteryService.getInstance().isOwned(skills, track.id, node.id);
            boolean isExcluded = isExcludedByOwnedSibling(skills, track, node);
            boolean hasIncomingRail = !node.prerequisites.isEmpty();
            // The incoming leg is OWNED when every prerequisite is owned, LOCKED when some
            // prerequisite was excluded by a sibling choice, and neutral otherwise.
            if (hasIncomingRail) {
                boolean allPrereqsOwned = true;
                boolean anyPrereqExcluded = false;
                for (String pid : node.prerequisites) {
                    if (!MasteryService.getInstance().isOwned(skills, track.id, pid)) allPrereqsOwned = false;
                    MasteryNode pre = track.nodesById.get(pid);
                    if (pre != null && isExcludedByOwnedSibling(skills, track, pre)) anyPrereqExcluded = true;
                }
                SpineState topLeg = allPrereqsOwned ? SpineState.OWNED
                        : anyPrereqExcluded ? SpineState.LOCKED : SpineState.NEUTRAL;
                cmd.set(cardSel + " #ChoiceLeg.Visible", true);
                paintSegment(cmd, cardSel + " #ChoiceLegBar", topLeg, true);
            }

            boolean hasNextTier = tierPos < tierCount - 1;
            // The outgoing leg is drawn for every tier but the last, and follows this card's own
            // owned or excluded state.
            if (hasNextTier) {
                SpineState bottomLeg = isOwned ? SpineState.OWNED
                        : isExcluded ? SpineState.LOCKED : SpineState.NEUTRAL;
                cmd.set(cardSel + " #ChoiceLegBottom.Visible", true);
                paintSegment(cmd, cardSel + " #ChoiceLegBottomBar", bottomLeg, true);
            }

            if (isExcluded) {
                cmd.set(cardSel + " #NodeName.Style.TextColor", COLOR_LOCKED);
            }
            // Legs count toward the height, so a card with both legs gets 2 * 28 pixels more than
            // the same card without them.
            height = Math.max(height, cardHeight(shape, hasIncomingRail, hasNextTier));
            childIdx++;
        }
        sizeBoxes(cmd, cardSels, cardWidth, height);
        sizeBoxes(cmd, dividerSels, OR_DIVIDER_WIDTH, height);
    }

    /**
     * Up to two cards keep full width; more share the row budget, e.g. 3 cards get (1104 - 2*48) /
     * 3 = 336 and 4 get 240, never more than 384.
     */
    private static int choiceCardWidth(int count) {
        if (count <= 2) return NODE_CARD_WIDTH;
        return Math.min(NODE_CARD_WIDTH,
                (CHOICE_ROW_MAX_WIDTH - (count - 1) * OR_DIVIDER_WIDTH) / count);
    }

    /**
     * Records which sections populateNodeCard() made visible, so cardHeight() can add exactly
     * those heights.
     */
    private record CardShape(int descLines, boolean prereqLine, int costChips, int lockLines, boolean buttons) {}

    private static int cardHeight(@Nonnull CardShape shape, boolean legTop, boolean legBottom) {
        int height = CARD_FRAME + CARD_STATUS + CARD_BREATH;
        if (legTop) height += CARD_LEG;
        if (legBottom) height += CARD_LEG;
        if (shape.descLines() > 0) height += CARD_DESC_MARGIN + shape.descLines() * CARD_LINE;
        if (shape.prereqLine()) height += CARD_SMALL_LABEL;
        if (shape.costChips() > 0) height += CARD_SMALL_LABEL + shape.costChips() * CHIP_HEIGHT;
        if (shape.lockLines() > 0) height += shape.lockLines() * CARD_LINE + CARD_LOCK_MARGIN;
        if (shape.buttons()) height += CARD_BUTTONS;
        return height;
    }

    /**
     * Estimates wrapped line count: characters per line are floor(width / 7), e.g. 344 gives 49;
     * each newline-separated part is stretched by 1.35, so 60 characters count as 81 and take
     * ceil(81 / 49) = 2 lines. Empty parts still count one line; null or blank text counts zero.
     */
    private static int wrappedLines(@Nullable String text, int width) {
        if (text == null || text.isBlank()) return 0;
        int perLine = Math.max(1, (int) (width / CAPTION_GLYPH_PX));
        int lines = 0;
        for (String part : text.split("\n")) {
            int chars = (int) Math.ceil(part.strip().length() * LOCALE_STRETCH);
            lines += Math.max(1, (chars + perLine - 1) / perLine);
        }
        return lines;
    }

    /**
     * Each message counts at least one line even if it flattens to blank, matching one displayed
     * line per reason.
     */
    private static int wrappedLines(@Nonnull List<Message> lines, int width) {
        int total = 0;
        for (Message line : lines) {
            total += Math.max(1, wrappedLines(flatten(line), width));
        }
        return total;
    }

    /**
     * Gives every listed child the same explicit width and height so cards in a row, and their
     * dividers, line up.
     */
    private static void sizeBoxes(@Nonnull UICommandBuilder cmd, @Nonnull List<String> sels, int width, int height) {
        for (String sel : sels) {
            CostChipRenderer.setAnchor(cmd, sel, width, height);
        }
    }

    /**
     * Description for a single purchase.
     */
    @Nullable
    private static Message nodeDescriptionMsg(@Nonnull SkillComponent skills,
                                              @Nonnull MasteryTrack track,
                                              @Nonnull MasteryNode node) {
        return nodeDescriptionMsg(skills, track, node, 1);
    }

    /**
     * Uses the generated modifier text when the renderer produces one, otherwise the authored
     * description; for counts above one, the "total" wording is added only when the stacked text
     * differs from the single-purchase text.
     */
    @Nullable
    private static Message nodeDescriptionMsg(@Nonnull SkillComponent skills,
                                              @Nonnull MasteryTrack track,
                                              @Nonnull MasteryNode node,
                                              long count) {
        Message generated = MasteryModifierRenderer.renderNodeMsg(skills, track, node, count);
        if (generated == null) return MasteryTextUtil.nodeDescMsg(track, node);
        if (count <= 1) return generated;

        String genStr = MasteryModifierRenderer.renderNode(skills, track, node, count);
        String perPurchase = MasteryModifierRenderer.renderNode(skills, track, node, 1);
        if (genStr.equals(perPurchase)) return generated;

        return Msg.tr("ui.mastery.node.desc_total", generated);
    }

    /**
     * For a repeatable node, shows current totals next to what one more purchase gives; with
     * nothing owned it describes the next purchase alone, and if the next text equals the current
     * one it shows the current one only.
     */
    @Nullable
    private static Message nodeDescriptionWithNextMsg(@Nonnull SkillComponent skills,
                                                      @Nonnull MasteryTrack track,
                                                      @Nonnull MasteryNode node,
                                                      long currentCount,
                                                      long nextCount) {
        if (currentCount <= 0) {
            return nodeDescriptionMsg(skills, track, node, Math.max(1, nextCount));
        }
        Message current = MasteryModifierRenderer.renderNodeMsg(skills, track, node, currentCount);
        if (current == null) return MasteryTextUtil.nodeDescMsg(track, node);
        String currentStr = MasteryModifierRenderer.renderNode(skills, track, node, currentCount);
        String nextStr = MasteryModifierRenderer.renderNode(skills, track, node, nextCount);
        if (nextStr.equals(currentStr)) {
            return nodeDescriptionMsg(skills, track, node, currentCount);
        }
        Message next = MasteryModifierRenderer.renderNodeMsg(skills, track, node, nextCount);
        return Msg.tr("ui.mastery.node.desc_total_next", current, next);
    }

    @Nonnull
    private static Message structureCaptionMsg(@Nonnull MasteryTrack.Structure s) {
        return switch (s) {
            case SEQUENTIAL -> Msg.tr("mastery.structure.sequential");
            case CHOICE -> Msg.tr("mastery.structure.choice");
            case OPEN -> Msg.tr("mastery.structure.open");
        };
    }

    /**
     * True only for an unowned node whose choice group contains another owned node; nodes without
     * a group are never excluded, and the node itself is skipped by reference.
     */
    private boolean isExcludedByOwnedSibling(@Nonnull SkillComponent skills,
                                             @Nonnull MasteryTrack track,
                                             @Nonnull MasteryNode node) {
        if (node.choiceGroup == null) return false;
        if (MasteryService.getInstance().isOwned(skills, track.id, node.id)) return false;
        for (MasteryNode sib : track.nodes) {
            if (sib != node && node.choiceGroup.equals(sib.choiceGroup)
                    && MasteryService.getInstance().isOwned(skills, track.id, sib.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills one node card and returns its CardShape. The order matters: description, refund button
     * if owned, early return when the cap is reached, then cost chips, prerequisite progress, and
     * a status chosen from buy, contribute or locked.
     */
    @Nonnull
    private CardShape populateNodeCard(@Nonnull UICommandBuilder cmd,
                                       @Nonnull UIEventBuilder events,
                                       @Nonnull String sel,
                                       @Nonnull MasteryTrack track,
                                       @Nonnull MasteryNode node,
                                       @Nonnull SkillComponent skills,
                                       @Nullable Player player,
                                       @Nonnull GateSubject ctx,
                                       int cardWidth) {
        MasteryService masteryService = MasteryService.getInstance();
        int lineWidth = cardWidth - NODE_CARD_INSET;
        long count = skills.getMasteryNodePurchaseCount(track.id, node.id);
        int cap = node.effectiveCap();
        boolean owned = count > 0;
        boolean repeatable = node.isRepeatable();
        // A repeatable node below its cap stays purchasable, so ownership alone does not end the
        // card.
        boolean capReached = count >= cap;

        cmd.set(sel + " #NodeIconGrid.Slots",
                UIUtil.iconSlots(resolveNodeIconItem(track, node), flatten(MasteryTextUtil.nodeTitleMsg(track, node))));
        Message nodeName = MasteryTextUtil.nodeTitleMsg(track, node);
        cmd.set(sel + " #NodeName.TextSpans", nodeName != null ? nodeName : Msg.raw(""));
        Message desc;
        // Owned repeatable nodes below the cap describe current and next totals; otherwise a
        // capped repeatable shows its total for count and anything else shows a single purchase.
        if (owned && repeatable && !capReached) {
            desc = nodeDescriptionWithNextMsg(skills, track, node, count, count + 1);
        } else {
            desc = nodeDescriptionMsg(skills, track, node, owned && repeatable ? count : 1);
        }
        int descLines = 0;
        if (desc != null) {
            cmd.set(sel + " #NodeDesc.Visible", true);
            cmd.set(sel + " #NodeDesc.TextSpans", desc);
            // At least one line is reserved whenever a description is set, even if the flattened
            // text estimates to zero.
            descLines = Math.max(1, wrappedLines(flatten(desc), lineWidth));
        }

        if (owned) {
            cmd.set(sel + " #ButtonRow.Visible", true);
            cmd.set(sel + " #RefundBtn.Visible", true);
            ZigRichButton.text(cmd, sel + " #RefundBtn",
                    Msg.tr("ui.mastery.refund_pct", MasteryConfig.getInstance().resolveRefundPercent(track, node)));
            UIUtil.bindButton(events, sel + " #RefundBtn", "refundAsk", "NodeId", node.id);
        }

        // At the cap the card shows only the owned status, with no cost or buy button; the button
        // flag follows ownership because the refund button stays.
        if (capReached) {

            cmd.set(sel + " #NodeStatus.TextSpans", ownedStatusMsg(count, cap, repeatable));
            cmd.set(sel + " #NodeStatus.Style.TextColor", COLOR_OWNED);
            return new CardShape(descLines, false, 0, 0, owned);
        }

        MasteryCost effCost = masteryService.effectiveCost(skills, track, node);

        // Prerequisite progress is shown only for nodes with two or more prerequisites; 1 of 3
        // owned uses the available color, 0 the locked color.
        boolean prereqLine = node.prerequisites.size() >= 2;
        if (prereqLine) {
            int have = 0;
            for (String pid : node.prerequisites) {
                if (masteryService.isOwned(skills, track.id, pid)) have++;
            }
            int total = node.prerequisites.size();
            cmd.set(sel + " #PrereqProgress.Visible", true);
            cmd.set(sel + " #PrereqProgress.TextSpans", Msg.tr("ui.mastery.prereq_progress", have, total));
            cmd.set(sel + " #PrereqProgress.Style.TextColor",
                    have == total ? COLOR_OWNED : have > 0 ? COLOR_AVAILABLE : COLOR_LOCKED);
        }

        int chips = 0;
        // Free nodes show no cost header or chips, so chips stays 0 and adds no height.
        if (!effCost.isFree()) {
            cmd.set(sel + " #CostHeader.Visible", true);
            if (owned && repeatable) cmd.set(sel + " #CostHeader.TextSpans", Msg.tr("ui.mastery.cost_header_next"));
            chips = appendCostChips(cmd, sel + " #CostRow", track, node, effCost, player, skills, lineWidth);
        }

        // Owned repeatable nodes prefix every status with their owned count so the player still
        // sees progress.
        Message ownedPrefix = (owned && repeatable) ? ownedStatusMsg(count, cap, repeatable) : null;

        MasteryService.PurchaseCheck check = masteryService.canPurchase(skills, track, node, ctx);
        // Purchasable now: a node already fully paid through contributions is labeled as a claim
        // rather than a buy.
        if (check.passed) {
            boolean funded = masteryService.isFullyFunded(skills, track, node);
            cmd.set(sel + " #NodeStatus.TextSpans",
                    withPrefix(ownedPrefix, Msg.tr(funded ? "ui.mastery.node.funded" : "ui.mastery.node.available")));
            cmd.set(sel + " #NodeStatus.Style.TextColor", ownedPrefix == null ? COLOR_AVAILABLE : COLOR_OWNED);
            cmd.set(sel + " #ButtonRow.Visible", true);
            cmd.set(sel + " #BuyBtn.Visible", true);
            String buyKey = funded ? "ui.mastery.claim"
                    : (owned && repeatable) ? "ui.mastery.buy_more" : "ui.mastery.buy";
            cmd.set(sel + " #BuyBtn.Text", Msg.tr(buyKey));
            UIUtil.bindButton(events, sel + " #BuyBtn", "buyAsk", "NodeId", node.id);
            return new CardShape(descLines, prereqLine, chips, 0, true);
        }

        // Purchase fails but every check other than cost passes and some cost component can be
        // paid in part, so the button opens the contribute flow instead.
        boolean gatesPass = masteryService.canPurchaseIgnoringCost(skills, track, node, ctx).passed;
        if (gatesPass && masteryService.hasAnyContributableComponent(skills, track, node, ctx)) {
            cmd.set(sel + " #NodeStatus.TextSpans", withPrefix(ownedPrefix, Msg.tr("ui.mastery.node.available")));
            cmd.set(sel + " #NodeStatus.Style.TextColor", ownedPrefix == null ? COLOR_AVAILABLE : COLOR_OWNED);
            cmd.set(sel + " #ButtonRow.Visible", true);
            cmd.set(sel + " #BuyBtn.Visible", true);
            cmd.set(sel + " #BuyBtn.Text", Msg.tr("ui.mastery.contribute"));
            UIUtil.bindButton(events, sel + " #BuyBtn", "contributeAsk", "NodeId", node.id);
            return new CardShape(descLines, prereqLine, chips, 0, true);
        }

        List<Message> reasons = check.reasons;
        cmd.set(sel + " #NodeStatus.TextSpans", withPrefix(ownedPrefix, Msg.tr("ui.mastery.node.locked")));
        cmd.set(sel + " #NodeStatus.Style.TextColor", ownedPrefix == null ? COLOR_LOCKED : COLOR_OWNED);
        // When every non-cost check passes and chips are shown, lock reasons are not listed; the
        // chips' unaffordable colors show what is missing.
        boolean lockedOnCost = gatesPass && chips > 0;
        int lockLines = 0;
        if (!reasons.isEmpty() && !lockedOnCost) {
            cmd.set(sel + " #NodeLockReasons.Visible", true);
            cmd.set(sel + " #NodeLockReasons.TextSpans", allReasonsMsg(reasons));
            lockLines = wrappedLines(reasons, lineWidth);
        }
        // A locked card shows buttons only when owned, since only the refund button can be
        // present.
        return new CardShape(descLines, prereqLine, chips, lockLines, owned);
    }

    /**
     * Capped repeatables show "count of cap"; a cap of Integer.MAX_VALUE shows just the count;
     * non-repeatables show a plain owned label.
     */
    @Nonnull
    private static Message ownedStatusMsg(long count, int cap, boolean repeatable) {
        if (!repeatable) return Msg.tr("ui.mastery.node.owned");
        if (cap == Integer.MAX_VALUE) return Msg.tr("ui.mastery.node.owned_count", count);
        return Msg.tr("ui.mastery.node.owned_capped", count, cap);
    }

    @Nonnull
    private static Message withPrefix(@Nullable Message prefix, @Nonnull Message status) {
        return prefix == null ? status : Msg.join(prefix, Msg.raw(" - "), status);
    }

    /**
     * Common setup for all three confirmation panels: hides the tier list and repaints the header,
     * leaving progress blank.
     */
    private void showConfirmPanel(@Nonnull UICommandBuilder cmd, @Nonnull MasteryTrack track,
                                  @Nonnull SkillComponent skills) {
        cmd.set("#TiersList.Visible", false);
        cmd.set("#ConfirmPanel.Visible", true);
        cmd.set("#TrackIconGrid.Slots",
                UIUtil.iconSlots(resolveTrackIconItem(track), flatten(MasteryTextUtil.trackTitleMsg(track))));
        cmd.set("#TrackName.TextSpans", MasteryTextUtil.trackTitleMsg(track));
        cmd.set("#TrackTarget.TextSpans", targetLineMsg(track, skills));
        cmd.set("#TrackProgress.TextSpans", Msg.raw(""));
    }

    /**
     * Purchase confirmation: title, description, cost chips, balances, an optional stat sacrifice
     * preview, and either route buttons for "pay any one" costs or a single confirm button.
     */
    private void buildConfirmPanel(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                   @Nonnull MasteryTrack track, @Nonnull MasteryNode node,
                                   @Nonnull SkillComponent skills, @Nullable Player player) {
        showConfirmPanel(cmd, track, skills);
        MasteryCost effCost = MasteryService.getInstance().effectiveCost(skills, track, node);
        long pCount = skills.getMasteryNodePurchaseCount(track.id, node.id);
        boolean owned = pCount > 0;
        boolean repeatable = node.isRepeatable();
        cmd.set("#ConfirmTitle.TextSpans", Msg.tr("ui.mastery.confirm_title", nodeTitleOrEmpty(track, node)));

        Message confirmDesc = (owned && repeatable)
                ? nodeDescriptionWithNextMsg(skills, track, node, pCount, pCount + 1)
                : nodeDescriptionMsg(skills, track, node, 1);
        if (confirmDesc != null) cmd.set("#ConfirmDesc.TextSpans", confirmDesc);
        cmd.set("#ConfirmCostHeader.TextSpans", Msg.tr(owned && repeatable ? "ui.mastery.cost_header_next" : "ui.mastery.cost"));
        appendCostChips(cmd, "#ConfirmCostRow", track, node, effCost, player, skills, CONFIRM_CHIP_WIDTH);
        cmd.set("#ConfirmBalance.TextSpans", buildHaveLineMsg(effCost, player));

        // The preview reads the stat's current maximum; e.g. max 100 with a sacrifice of 30 shows
        // 100 then 70, clamped at 0. A negative max means it could not be read, so only the note
        // is shown.
        if (effCost.statSacrifice != null) {
            Ref<EntityStore> sref = player != null ? player.getReference() : null;
            Store<EntityStore> sstore = sref != null ? sref.getStore() : null;
            float max = (sstore != null && sref != null)
                    ? StatModifierUtil.getMaxStatByName(sstore, sref, effCost.statSacrifice.stat) : -1.0f;
            Message note;
            if (max >= 0) {
                int after = (int) Math.max(0, max - effCost.statSacrifice.amount);
                note = Msg.join(Msg.tr("ui.mastery.sacrifice_preview", Msg.raw(prettyId(effCost.statSacrifice.stat)), (int) max, after),
                        Msg.raw("   "), Msg.tr("ui.mastery.sacrifice_note"));
            } else {
                note = Msg.tr("ui.mastery.sacrifice_note");
            }
            cmd.set("#ConfirmSacrificeNote.TextSpans", note);
            cmd.set("#ConfirmSacrificeNote.Style.TextColor", COLOR_WARN);
        }

        boolean any = effCost.combine == Cost.Combine.ANY;
        List<PayRoute> routes = any ? payableRoutes(track, node, effCost, player, skills) : List.of();
        // Each payable route gets its own button carrying its pay key; at most three buttons
        // exist, so further routes are not offered. With no payable route the single confirm
        // button is shown and sends no pay key.
        if (any && !routes.isEmpty()) {
            String[] btnIds = {"#PayBtn1", "#PayBtn2", "#PayBtn3"};
            for (int i = 0; i < routes.size() && i < btnIds.length; i++) {
                cmd.set(btnIds[i] + ".Visible", true);
                ZigRichButton.text(cmd, btnIds[i], routes.get(i).label());
                UIUtil.bindButton(events, btnIds[i], "buyConfirm", "Pay", routes.get(i).payKey());
            }
        } else {
            cmd.set("#ConfirmBtn.Visible", true);
            cmd.set("#ConfirmBtn.Text", Msg.tr("ui.mastery.confirm_yes"));
            UIUtil.bindButton(events, "#ConfirmBtn", "buyConfirm");
        }
        UIUtil.bindButton(events, "#CancelBtn", "buyCancel");
    }

    /**
     * One way to pay or contribute: the component key sent back as "Pay" and the button label.
     */
    private record PayRoute(@Nonnull String payKey, @Nonnull Message label) {}

    @Nonnull
    private static Message nodeTitleOrEmpty(@Nonnull MasteryTrack track, @Nonnull MasteryNode node) {
        Message t = MasteryTextUtil.nodeTitleMsg(track, node);
        return t != null ? t : Msg.raw("");
    }

    /**
     * Refund confirmation; the confirm button carries the node id because doRefundNode() takes the
     * node from the event rather than from confirmNodeId.
     */
    private void buildRefundConfirmPanel(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                         @Nonnull MasteryTrack track, @Nonnull MasteryNode node,
                                         @Nonnull SkillComponent skills, @Nullable Player player) {
        showConfirmPanel(cmd, track, skills);
        cmd.set("#ConfirmCostHeader.TextSpans", Msg.raw(""));
        int pct = MasteryConfig.getInstance().resolveRefundPercent(track, node);
        cmd.set("#ConfirmTitle.TextSpans", Msg.tr("ui.mastery.refund_confirm_title", nodeTitleOrEmpty(track, node)));
        Message refundDesc = nodeDescriptionMsg(skills, track, node);
        if (refundDesc != null) cmd.set("#ConfirmDesc.TextSpans", refundDesc);
        cmd.set("#ConfirmBalance.TextSpans", Msg.tr("ui.mastery.refund_confirm_hint", pct));
        UIUtil.bindButton(events, "#RefundConfirmBtn", "refundConfirm", "NodeId", node.id);
        cmd.set("#RefundConfirmBtn.Visible", true);
        cmd.set("#RefundConfirmBtn.Text", Msg.tr("ui.mastery.refund_confirm_yes"));
        UIUtil.bindButton(events, "#CancelBtn", "refundCancel");
    }

    /**
     * Contribution confirmation: shows the cost and one button per component the player can put
     * money or items toward now, each sending the node id and component key.
     */
    private void buildContributeConfirmPanel(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                             @Nonnull MasteryTrack track, @Nonnull MasteryNode node,
                                             @Nonnull SkillComponent skills, @Nullable Player player) {
        showConfirmPanel(cmd, track, skills);
        MasteryCost contribCost = MasteryService.getInstance().effectiveCost(skills, track, node);
        cmd.set("#ConfirmTitle.TextSpans", Msg.tr("ui.mastery.contribute_confirm_title", nodeTitleOrEmpty(track, node)));
        Message contribDesc = nodeDescriptionMsg(skills, track, node);
        if (contribDesc != null) cmd.set("#ConfirmDesc.TextSpans", contribDesc);
        cmd.set("#ConfirmCostHeader.TextSpans", Msg.tr("ui.mastery.cost"));
        appendCostChips(cmd, "#ConfirmCostRow", track, node, contribCost, player, skills, CONFIRM_CHIP_WIDTH);
        cmd.set("#ConfirmBalance.TextSpans", Msg.tr("ui.mastery.contribute_confirm_pick"));

        Map<String, Long> contribs = skills.getMasteryContributionsForNode(track.id, node.id);
        // For "pay any one" costs with no contribution yet, a warning is shown, because once a
        // component is paid, anyLockedKey() restricts later choices to it.
        if (contribCost.combine == Cost.Combine.ANY
                && contribs.isEmpty()) {
            cmd.set("#ConfirmSacrificeNote.TextSpans", Msg.tr("ui.mastery.contribute_confirm_lock_warning_any"));
            cmd.set("#ConfirmSacrificeNote.Style.TextColor", COLOR_WARN);
        }

        List<PayRoute> options = contributeOptions(track, node, contribCost, player, skills);
        String[] btnIds = {"#PayBtn1", "#PayBtn2", "#PayBtn3"};
        for (int i = 0; i < options.size() && i < btnIds.length; i++) {
            cmd.set(btnIds[i] + ".Visible", true);
            ZigRichButton.text(cmd, btnIds[i], options.get(i).label());
            UIUtil.bindButton(events, btnIds[i], "contributeConfirm", "NodeId", node.id, "Pay", options.get(i).payKey());
        }
        UIUtil.bindButton(events, "#CancelBtn", "contributeCancel");
    }

    /**
     * Lists one contribution option per currency or item still owed; the deposit is min(held,
     * remaining), e.g. holding 50 with 30 remaining offers 30, and holding 0 offers nothing. Stat
     * sacrifices are never offered here, and a missing player yields no options.
     */
    private List<PayRoute> contributeOptions(@Nonnull MasteryTrack track, @Nonnull MasteryNode node,
                                             @Nonnull MasteryCost cost, @Nullable Player player,
                                             @Nonnull SkillComponent skills) {
        List<PayRoute> options = new ArrayList<>();
        if (player == null) return options;
        Map<String, Long> contribs = skills.getMasteryContributionsForNode(track.id, node.id);

        // Once a component has been chosen, only that component's key survives the filters below.
        String lockedKey = cost.anyLockedKey(contribs);
        MasteryService masteryService = MasteryService.getInstance();
        for (Map.Entry<String, Long> e : cost.currencies.entrySet()) {
            String key = MasteryCost.currencyKey(e.getKey());
            if (lockedKey != null && !lockedKey.equals(key)) continue;
            long remaining = masteryService.remainingOwed(skills, track, node, key);
            long have = balanceOf(player, e.getKey());
            long deposit = Math.min(have, remaining);
            if (deposit <= 0) continue;
            options.add(new PayRoute(key, Msg.tr("ui.mastery.contribute_with",
                    currencyAmountLabelMsg(e.getKey(), deposit))));
        }
        for (ItemCost it : cost.items) {
            String key = MasteryCost.itemKey(it.item());
            if (lockedKey != null && !lockedKey.equals(key)) continue;
            long remaining = masteryService.remainingOwed(skills, track, node, key);
            long have = MasteryService.countItem(player, it.item());
            long deposit = Math.min(have, remaining);
            if (deposit <= 0) continue;
            options.add(new PayRoute(key, Msg.tr("ui.mastery.contribute_with",
                    itemAmountLabelMsg(it.item(), deposit))));
        }
        return options;
    }

    /**
     * Lists full-payment routes for a "pay any one" cost: each currency that is already paid off
     * or affordable, all items together when every count is held, and the stat sacrifice when
     * affordable, each skipped if a different component is locked in.
     */
    private List<PayRoute> payableRoutes(@Nonnull MasteryTrack track, @Nonnull MasteryNode node,
                                         @Nonnull MasteryCost cost, @Nullable Player player,
                                         @Nonnull SkillComponent skills) {
        Map<String, Long> contribs = skills.getMasteryContributionsForNode(track.id, node.id);
        String lockedKey = cost.anyLockedKey(contribs);
        List<PayRoute> routes = new ArrayList<>();
        for (Map.Entry<String, Long> e : cost.currencies.entrySet()) {
            String key = MasteryCost.currencyKey(e.getKey());
            if (lockedKey != null && !lockedKey.equals(key)) continue;
            long remaining = MasteryCost.remaining(contribs, key, e.getValue());
            long have = balanceOf(player, e.getKey());
            // A route stays available when nothing remains owed; otherwise the balance must cover
            // the remainder, e.g. remaining 20 with 15 held is skipped.
            if (remaining != 0 && have < remaining) continue;
            routes.add(new PayRoute(key, Msg.tr("ui.mastery.pay_with",
                    currencyAmountLabelMsg(e.getKey(), e.getValue()))));
        }
        // Items form one combined route and are offered only when no component is locked in yet.
        if (!cost.items.isEmpty() && player != null && lockedKey == null) {
            boolean allItems = true;
            for (ItemCost it : cost.items) {
                if (MasteryService.countItem(player, it.item()) < it.count()) { allItems = false; break; }
            }
            if (allItems) routes.add(new PayRoute("items", Msg.tr("ui.mastery.pay_with", itemsLabelMsg(cost.items))));
        }
        if (cost.statSacrifice != null && (lockedKey == null || "statSacrifice".equals(lockedKey))) {
            Ref<EntityStore> ref = player != null ? player.getReference() : null;
            Store<EntityStore> store = ref != null ? ref.getStore() : null;
            if (MasteryService.getInstance().canAffordSacrifice(store, ref, cost.statSacrifice)) {
                routes.add(new PayRoute("statSacrifice", sacrificeLabelMsg(cost.statSacrifice)));
            }
        }
        return routes;
    }

    /**
     * Appends one chip per currency, per item, one for a stat sacrifice, and for "pay any one"
     * costs a footer chip when more than one component chip was added; returns the total chip
     * count used for card height.
     */
    private int appendCostChips(@Nonnull UICommandBuilder cmd, @Nonnull String containerSel,
                                @Nonnull MasteryTrack track, @Nonnull MasteryNode node,
                                @Nonnull MasteryCost cost, @Nullable Player player,
                                @Nonnull SkillComponent skills, int chipWidth) {
        Map<String, Long> contribs = skills.getMasteryContributionsForNode(track.id, node.id);
        Subject subject = Subject.of(player);
        int i = 0;
        for (Map.Entry<String, Long> e : cost.currencies.entrySet()) {
            CurrencyDef def = CostRenderer.currency(e.getKey());
            String key = MasteryCost.currencyKey(e.getKey());
            // Once something has been paid toward a component, the chip shows paid against owed
            // rather than only the owed amount.
            long paid = contribs.getOrDefault(key, 0L);
            long remaining = MasteryCost.remaining(contribs, key, e.getValue());
            long have = subject == null ? 0L : CommerceDefaults.currencyEngine().balance(subject, e.getKey());
            Message displayName = CostRenderer.currencyNameMsg(e.getKey());
            Message owed = currencyAmountLabelMsg(e.getKey(), e.getValue());
            String chipSel = appendChip(cmd, containerSel, i++, chipWidth);
            applyChipIcon(cmd, chipSel, def != null ? currencyChipIcon(def) : null, displayName);
            setChipText(cmd, chipSel, paid > 0
                            ? Msg.tr("ui.mastery.contribute_progress", paid, owed)
                            : owed,
                    affordColor(remaining, have));
        }
        for (ItemCost it : cost.items) {
            String key = MasteryCost.itemKey(it.item());
            long paid = contribs.getOrDefault(key, 0L);
            long remaining = MasteryCost.remaining(contribs, key, it.count());
            long have = player != null ? MasteryService.countItem(player, it.item()) : 0L;
            Message itemName = TargetNameResolver.itemNameMsg(it.item());
            String chipSel = appendChip(cmd, containerSel, i++, chipWidth);
            applyChipIcon(cmd, chipSel, it.item());
            setChipText(cmd, chipSel, paid > 0
                            ? Msg.join(Msg.tr("ui.mastery.contribute_progress", paid, it.count()), Msg.raw(" "), itemName)
                            : itemAmountLabelMsg(it.item(), it.count()),
                    affordColor(remaining, have));
        }
        if (cost.statSacrifice != null) {
            Ref<EntityStore> ref = player != null ? player.getReference() : null;
            Store<EntityStore> store = ref != null ? ref.getStore() : null;
            boolean afford = MasteryService.getInstance().canAffordSacrifice(store, ref, cost.statSacrifice);
            String chipSel = appendChip(cmd, containerSel, i++, chipWidth);
            cmd.set(chipSel + " #ChipIcon.Visible", false);
            setChipText(cmd, chipSel, sacrificeTextMsg(cost.statSacrifice), afford ? COLOR_WARN : COLOR_UNAFFORDABLE);
        }
        // i counts component chips at this point, so a single-component cost gets no footer; the
        // footer names the locked component or says any one will do.
        if (cost.combine == Cost.Combine.ANY && i > 1) {
            String lockedKey = cost.anyLockedKey(contribs);
            String chipSel = appendChip(cmd, containerSel, i++, chipWidth);
            cmd.set(chipSel + " #ChipIcon.Visible", false);
            setChipText(cmd, chipSel, lockedKey != null
                            ? Msg.tr("ui.mastery.contribute_locked_to", prettyComponentKeyMsg(lockedKey))
                            : Msg.tr("ui.mastery.pay_any_one"),
                    COLOR_LOCKED);
        }
        return i;
    }

    @Nonnull
    private static String appendChip(@Nonnull UICommandBuilder cmd, @Nonnull String containerSel,
                                    int i, int width) {
        String chipSel = CostChipRenderer.appendChip(cmd, containerSel, i);
        CostChipRenderer.setAnchor(cmd, chipSel, width, CHIP_HEIGHT);
        return chipSel;
    }

    private static void setChipText(@Nonnull UICommandBuilder cmd, @Nonnull String chipSel,
                                    @Nonnull Message text, @Nonnull String color) {
        CostChipRenderer.setText(cmd, chipSel, text, color);
    }

    /**
     * Red only when something is still owed and the player holds less than it; e.g. remaining 20,
     * held 15 is red, while remaining 0 is never red.
     */
    @Nonnull
    private static String affordColor(long remaining, long have) {
        return (remaining != 0 && have < remaining) ? COLOR_UNAFFORDABLE : COLOR_DESC;
    }

    /**
     * Turns a component key back into a display name: a currency key gives the currency name, an
     * item key gives the item name, anything else is shown raw.
     */
    @Nonnull
    private static Message prettyComponentKeyMsg(@Nonnull String key) {
        String cid = MasteryCost.parseCurrencyKey(key);
        if (cid != null) return CostRenderer.currencyNameMsg(cid);
        String iid = MasteryCost.parseItemKey(key);
        if (iid != null) return TargetNameResolver.itemNameMsg(iid);
        return Msg.raw(key);
    }

    @Nullable
    private static String currencyChipIcon(@Nonnull CurrencyDef def) {
        return CurrencyText.iconOf(def);
    }

    @Nonnull
    private static String walletColor(@Nonnull CurrencyDef def) {
        String color = def.color();
        return (color == null || color.isEmpty()) ? WALLET_DEFAULT_COLOR : color;
    }

    /**
     * Returns 0 when there is no subject to query instead of calling the currency engine.
     */
    private static long balanceOf(@Nullable Player player, @Nonnull String currencyId) {
        Subject subject = Subject.of(player);
        return subject == null ? 0L : CommerceDefaults.currencyEngine().balance(subject, currencyId);
    }

    private void applyChipIcon(@Nonnull UICommandBuilder cmd, @Nonnull String chipSel, @Nullable String itemId) {
        CostChipRenderer.applyIcon(cmd, chipSel, itemId, null);
    }

    private void applyChipIcon(@Nonnull UICommandBuilder cmd, @Nonnull String chipSel,
                               @Nullable String itemId, @Nullable Message tooltipName) {
        CostChipRenderer.applyIcon(cmd, chipSel, itemId, tooltipName);
    }

    /**
     * Handles every button event. Navigation actions run first and are never throttled; all other
     * actions must come at least 400 ms after the last accepted one, e.g. after one accepted at
     * 1000, one at 1300 is dropped and one at 1450 passes. State-changing actions reset or set the
     * pending confirmation and redraw.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull MasteryEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        if (data.action == null || data.action.isEmpty()) return;

        if ("back".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new ViewXpPage(playerRef));
            return;
        }
        if ("tree".equals(data.action)) {
            MasteryTrack track = currentTrack();
            String skill = track != null ? resolveTrackSkillId(track) : null;
            if (skill != null) player.getPageManager().openCustomPage(ref, store, new SkillTreePage(playerRef, skill));
            return;
        }
        if ("stats".equals(data.action)) {
            MasteryTrack track = currentTrack();
            String skill = track != null ? resolveTrackSkillId(track) : null;
            if (skill != null) {
                player.getPageManager().openCustomPage(ref, store, new StatBreakdownPage(playerRef, skill, null));
            } else {
                player.getPageManager().openCustomPage(ref, store, new StatBreakdownPage(playerRef));
            }
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastActionTime < ACTION_COOLDOWN_MS) return;
        // Updated only for accepted events, so dropped events do not extend the cooldown.
        lastActionTime = now;

        switch (data.action) {
            case "filterType" -> {
                String v = normalizeType(data.value);
                // Choosing the already active filter does nothing, so no redraw happens.
                if (!v.equals(filterType)) {
                    filterType = v;
                    pending = Pending.NONE;
                    confirmNodeId = null;
                    refresh(ref, store, player);
                }
            }
            case "filterStatus" -> {
                String v = normalizeStatus(data.value);
                if (!v.equals(filterStatus)) {
                    filterStatus = v;
                    pending = Pending.NONE;
                    confirmNodeId = null;
                    refresh(ref, store, player);
                }
            }
            case "selectTrack" -> {
                if (data.trackId != null) {
                    selectedTrackId = data.trackId;
                    pending = Pending.NONE;
                    confirmNodeId = null;
                    // A track change redraws only the rail highlight and the detail area instead
                    // of the full page.
                    partialSelectUpdate(ref, store, player);
                }
            }
            case "buyAsk" -> {
                if (data.nodeId != null) {
                    pending = Pending.BUY;
                    confirmNodeId = data.nodeId;
                    refresh(ref, store, player);
                }
            }
            case "buyCancel" -> {
                pending = Pending.NONE;
                confirmNodeId = null;
                refresh(ref, store, player);
            }
            // Purchase uses the node stored in confirmNodeId, while contribute and refund use the
            // node id carried by the event.
            case "buyConfirm" -> doPurchase(ref, store, player, data.pay);
            case "contributeAsk" -> {
                if (data.nodeId != null) {
                    pending = Pending.CONTRIBUTE;
                    confirmNodeId = data.nodeId;
                    refresh(ref, store, player);
                }
            }
            case "contributeConfirm" -> doContribute(ref, store, player, data.nodeId, data.pay);
            case "contributeCancel" -> {
                pending = Pending.NONE;
                confirmNodeId = null;
                refresh(ref, store, player);
            }
            case "refundAsk" -> {
                if (data.nodeId != null) {
                    pending = Pending.REFUND_NODE;
                    confirmNodeId = data.nodeId;
                    refresh(ref, store, player);
                }
            }
            case "refundConfirm" -> doRefundNode(ref, store, player, data.nodeId);
            case "refundCancel" -> {
                pending = Pending.NONE;
                confirmNodeId = null;
                refresh(ref, store, player);
            }
            default -> {
            }
        }
    }

    /**
     * Clears pending first so any exit path redraws the tier list; a success toast is silent
     * because the confirm sound plays, while a failure toast keeps its default sound.
     */
    private void doPurchase(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                            @Nonnull Player player, @Nullable String payKey) {
        pending = Pending.NONE;
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        MasteryTrack track = currentTrack();
        if (skills == null || track == null || confirmNodeId == null) {
            confirmNodeId = null;
            refresh(ref, store, player);
            return;
        }
        MasteryNode node = track.nodesById.get(confirmNodeId);
        if (node == null) {
            confirmNodeId = null;
            refresh(ref, store, player);
            return;
        }
        GateSubject ctx = buildCtx(ref, store, player, skills);
        MasteryService.PurchaseResult r = MasteryService.getInstance().purchase(skills, track, node, ctx, payKey);
        ToastSpec t = ToastSpec.of(r.success ? ToastKind.SUCCESS : ToastKind.ERROR, r.message);
        showToast(r.success ? t.silent() : t);
        confirmNodeId = null;
        if (r.success) RewardSoundUtil.playToPlayer(ref, store, MASTERY_CONFIRM_SOUND, "MASTERY_CONFIRM");
        refresh(ref, store, player);
    }

    /**
     * Deposits toward one cost component through MasteryService; missing node, component key,
     * skills or track just redraw without calling the service.
     */
    private void doContribute(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                              @Nonnull Player player, @Nullable String nodeId,
                              @Nullable String componentKey) {
        pending = Pending.NONE;
        confirmNodeId = null;
        if (nodeId == null || componentKey == null) {
            refresh(ref, store, player);
            return;
        }
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        MasteryTrack track = currentTrack();
        if (skills == null || track == null) {
            refresh(ref, store, player);
            return;
        }
        MasteryNode node = track.nodesById.get(nodeId);
        if (node == null) {
            refresh(ref, store, player);
            return;
        }
        GateSubject ctx = buildCtx(ref, store, player, skills);
        MasteryService.ContributeResult r = MasteryService.getInstance().contribute(skills, track, node, ctx, componentKey);
        ToastSpec t = ToastSpec.of(r.success ? ToastKind.SUCCESS : ToastKind.ERROR, r.message);
        showToast(r.success ? t.silent() : t);
        if (r.success) RewardSoundUtil.playToPlayer(ref, store, MASTERY_CONTRIBUTE_SOUND, "MASTERY_CONTRIBUTE");
        refresh(ref, store, player);
    }

    /**
     * Refunds one owned node through MasteryService and redraws; if skills, track or node cannot
     * be found it returns without redrawing, leaving the cleared state for the next redraw.
     */
    private void doRefundNode(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                              @Nonnull Player player, @Nullable String nodeId) {
        pending = Pending.NONE;
        confirmNodeId = null;
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        MasteryTrack track = currentTrack();
        if (skills == null || track == null || nodeId == null) return;

        MasteryNode node = track.nodesById.get(nodeId);
        if (node == null) return;
        MasteryService.RespecResult r = MasteryService.getInstance().respecNode(player, skills, track, node);
        showToast(r.success ? ToastKind.SUCCESS : ToastKind.ERROR, r.message);
        refresh(ref, store, player);
    }

    /**
     * Reopens this same instance, so build() runs again with the current fields.
     */
    private void refresh(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Player player) {
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /**
     * Partial redraw after a track click: repaints rail highlights, hides the confirmation panel
     * and lock line, clears and rebuilds the tier list, then sends it as an update. It addresses
     * rail cards by the same sort and filter as build(), so indices must match the last full
     * build; wallet and rail counts are not repainted.
     */
    private void partialSelectUpdate(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                     @Nonnull Player player) {
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        MasteryTrack track = currentTrack();
        if (skills == null || track == null) {
            refresh(ref, store, player);
            return;
        }
        GateSubject ctx = buildCtx(ref, store, player, skills);
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();

        List<MasteryTrack> allTracks = new ArrayList<>(MasteryConfig.getInstance().getVisibleTracks());
        allTracks.sort(Comparator.comparing(t -> t.id));
        List<MasteryTrack> filtered = filterTracks(allTracks, skills);
        for (int i = 0; i < filtered.size(); i++) {
            MasteryTrack t = filtered.get(i);
            paintTrackCardButton(cmd, "#TrackList[" + i + "]", t, t.id.equals(track.id));
        }
        cmd.set("#ConfirmPanel.Visible", false);
        cmd.set("#TrackReq.Visible", false);
        cmd.set("#TrackReq.Text", "");
        cmd.set("#EmptyHint.Visible", false);
        cmd.set("#TiersList.Visible", true);
        boolean hasSkill = resolveTrackSkillId(track) != null;
        cmd.set("#TreeButton.Visible", hasSkill);
        cmd.set("#StatsButton.Visible", hasSkill);
        cmd.clear("#TiersList");
        buildTrackDetail(cmd, events, track, skills, player, ctx);
        sendUpdate(cmd, events, false);
    }

    /**
     * Looks the track up in the config by id, so it can return a track even if the current filters
     * hide it.
     */
    @Nullable
    private MasteryTrack currentTrack() {
        return selectedTrackId != null ? MasteryConfig.getInstance().getTrack(selectedTrackId) : null;
    }

    /**
     * Builds the gate context from skills, player and player ref, adding quest progress when it
     * can be read; any failure reading progress is ignored so gate checks still run without it.
     */
    @Nonnull
    private GateSubject buildCtx(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                  @Nullable Player player, @Nonnull SkillComponent skills) {
        GateSubject.Builder b = GateSubject.builder(skills).player(player).playerRef(playerRef);
        PlayerDataRepository players = MMOSkillTreePlugin.getInstance().players();
        try {
            b.progress(players.peekComponent(store, ref, ZigProgressComponent.TYPE));
        } catch (Throwable ignored) {
            // progress data is optional for gate checks
        }
        return b.build();
    }

    /**
     * Icon source in order: the track's own icon, for ability tracks the ability's identity icon,
     * else the default; GLOBAL tracks use the default, and skill tracks use their skill's icon.
     */
    @Nonnull
    private String resolveTrackIconItem(@Nonnull MasteryTrack track) {

        if (track.icon != null && !track.icon.isEmpty()) return track.icon;

        if (track.scope == MasteryTrack.Scope.ABILITY) {
            AbilityAsset asset = AbilityCatalog.getInstance().getAbility(track.targetId);
            AbilityAsset.Identity identity = asset != null ? asset.getIdentity() : null;
            if (identity != null && identity.getIcon() != null && !identity.getIcon().isEmpty()) {
                return identity.getIcon();
            }
            return DEFAULT_ICON;
        }
        if (track.scope == MasteryTrack.Scope.GLOBAL) return DEFAULT_ICON;
        return SkillDisplayUtil.resolveSkillIconItemId(track.targetId);
    }

    /**
     * A node without its own icon uses its track's icon.
     */
    @Nonnull
    private String resolveNodeIconItem(@Nonnull MasteryTrack track, @Nonnull MasteryNode node) {
        if (node.icon != null && !node.icon.isEmpty()) return node.icon;
        return resolveTrackIconItem(track);
    }

    /**
     * Builds the "targets" line: a fixed label for global tracks, the ability's name (or its
     * prettified id when the asset is missing) for ability tracks, and the skill name with the
     * player's level for skill tracks.
     */
    @Nonnull
    private Message targetLineMsg(@Nonnull MasteryTrack track, @Nonnull SkillComponent skills) {
        if (track.scope == MasteryTrack.Scope.GLOBAL) {
            return Msg.join(Msg.tr("ui.mastery.targets"), Msg.raw(" "), Msg.tr("ui.mastery.target_global"));
        }
        if (track.scope == MasteryTrack.Scope.ABILITY) {
            AbilityAsset asset = AbilityCatalog.getInstance().getAbility(track.targetId);
            Message name = asset != null ? Messages.abilityNameMsg(asset) : Msg.raw(prettyId(track.targetId));
            return Msg.join(Msg.tr("ui.mastery.targets"), Msg.raw(" "), name);
        }
        Message skillName = Messages.skillNameMsg(track.targetId);
        int level = skills.getLevelByName(track.targetId);
        return Msg.join(Msg.tr("ui.mastery.targets"), Msg.raw(" "), skillName, Msg.raw(" ("),
                Msg.tr("ui.rewards.level", level), Msg.raw(")"));
    }

    @Nonnull
    private Message currencyAmountLabelMsg(@Nonnull String currencyId, long amount) {
        return CostRenderer.currencyAmountMsg(currencyId, amount);
    }

    @Nonnull
    private static Message itemAmountLabelMsg(@Nonnull String itemId, long amount) {
        return Msg.join(Msg.num(amount), Msg.raw(" "), TargetNameResolver.itemNameMsg(itemId));
    }

    /**
     * Joins item amounts with commas, e.g. "3 Bar, 2 Gem"; an empty list yields an empty join.
     */
    @Nonnull
    private Message itemsLabelMsg(@Nonnull List<ItemCost> items) {
        List<Message> parts = new ArrayList<>();
        for (int j = 0; j < items.size(); j++) {
            if (j > 0) parts.add(Msg.raw(", "));
            parts.add(itemAmountLabelMsg(items.get(j).item(), items.get(j).count()));
        }
        return Msg.join(parts.toArray(new Message[0]));
    }

    @Nonnull
    private Message sacrificeLabelMsg(@Nonnull MasteryStatSacrifice sac) {
        return Msg.tr("ui.mastery.pay_with", sacrificeTextMsg(sac));
    }

    @Nonnull
    private Message sacrificeTextMsg(@Nonnull MasteryStatSacrifice sac) {
        return Msg.tr("ui.mastery.sacrifice", sac.amount, Msg.raw(prettyId(sac.stat)));
    }

    /**
     * Lists the player's balance for each cost currency and held count for each cost item; a cost
     * with neither, such as a sacrifice-only cost, gives an empty message.
     */
    @Nonnull
    private Message buildHaveLineMsg(@Nonnull MasteryCost cost, @Nullable Player player) {
        List<Message> parts = new ArrayList<>();
        boolean first = true;
        for (String cur : cost.currencies.keySet()) {
            long bal = balanceOf(player, cur);
            if (!first) parts.add(Msg.raw(", "));
            parts.add(CostRenderer.currencyNameMsg(cur));
            parts.add(Msg.raw(" "));
            parts.add(Msg.num(bal));
            first = false;
        }
        for (ItemCost it : cost.items) {
            long n = player != null ? MasteryService.countItem(player, it.item()) : 0L;
            if (!first) parts.add(Msg.raw(", "));
            parts.add(TargetNameResolver.itemNameMsg(it.item()));
            parts.add(Msg.raw(" "));
            parts.add(Msg.num(n));
            first = false;
        }
        if (first) return Msg.raw("");
        return Msg.join(Msg.tr("ui.mastery.you_have"), Msg.raw(" "), Msg.join(parts.toArray(new Message[0])));
    }

    /**
     * No reasons gives a generic locked label, one reason is returned as is, and several are
     * joined one per line.
     */
    @Nonnull
    private static Message allReasonsMsg(@Nonnull List<Message> reasons) {
        if (reasons.isEmpty()) return Msg.tr("ui.gate.locked");
        if (reasons.size() == 1) return reasons.get(0);
        List<Message> parts = new ArrayList<>();
        for (Message reason : reasons) {
            if (!parts.isEmpty()) parts.add(Msg.raw("\n"));
            parts.add(reason);
        }
        return Msg.join(parts.toArray(new Message[0]));
    }

    @Nonnull
    private static String prettyId(@Nonnull String id) {
        return SkillDisplayUtil.prettyId(id);
    }

    /**
     * Flattens a message to plain text for icon tooltips and line-count estimates; null stays
     * null.
     */
    @Nullable
    private static String flatten(@Nullable Message msg) {
        return msg == null ? null : MessageUtil.formatMessageToPlainString(msg.getFormattedMessage());
    }

    /**
     * Event payload for this page; every field is an optional string filled by the codec, and
     * handleDataEvent() checks the ones each action needs.
     */
    public static class MasteryEventData {
        public String action;
        public String trackId;
        public String nodeId;
        public String pay;

        /**
         * Carries the filter value for the filterType and filterStatus actions.
         */
        public String value;

        /**
         * Maps the keys "Action", "TrackId", "NodeId", "Pay" and "Value" to the fields; the last
         * four match the key names passed to UIUtil.bindButton elsewhere in this class.
         */
        public static final BuilderCodec<MasteryEventData> CODEC = BuilderCodec.builder(MasteryEventData.class, MasteryEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (data, value, info) -> data.action = value, (data, info) -> data.action).add()
                .append(new KeyedCodec<>("TrackId", Codec.STRING), (data, value, info) -> data.trackId = value, (data, info) -> data.trackId).add()
                .append(new KeyedCodec<>("NodeId", Codec.STRING), (data, value, info) -> data.nodeId = value, (data, info) -> data.nodeId).add()
                .append(new KeyedCodec<>("Pay", Codec.STRING), (data, value, info) -> data.pay = value, (data, info) -> data.pay).add()
                .append(new KeyedCodec<>("Value", Codec.STRING), (data, value, info) -> data.value = value, (data, info) -> data.value).add()
                .build();
    }
}
