/*
 * Shows a player the ladder of configured rewards for one skill, or for the summed total level,
 * and lets them pick a tier and collect its rewards. build appends the UI document, and paint then
 * checks that the config is enabled and that the player has permission. It reads the player's
 * SkillComponent, builds a SkillRewardLadder and paints it with the shared ledger and detail
 * painters. Client events are decoded into ItemRewardsEventData and dispatched by route, where
 * each handler opens another page, sends a partial update, or returns false so that an empty
 * update answers the event. The mutable fields selectedLevel, cap and ladderIndex are shared
 * between painting and the handlers. Switching the skill or the tab opens a fresh page instance,
 * because skillId and showTotalRewards are final.
 */
package com.eltavan.mmoskilltree.pages.skill;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.ui.ZigRichButton;
import com.eltavan.common.ui.icon.IconRenderer;
import com.eltavan.common.ui.kit.ActionSlot;
import com.eltavan.common.ui.kit.DetailBindings;
import com.eltavan.common.ui.kit.DetailBlock;
import com.eltavan.common.ui.kit.DetailLine;
import com.eltavan.common.ui.kit.DetailPainter;
import com.eltavan.common.ui.kit.DetailToggle;
import com.eltavan.common.ui.kit.EmptyState;
import com.eltavan.common.ui.kit.EmptyStatePainter;
import com.eltavan.common.ui.kit.LedgerBindings;
import com.eltavan.common.ui.kit.LedgerIndex;
import com.eltavan.common.ui.kit.LedgerPainter;
import com.eltavan.common.ui.kit.LedgerRow;
import com.eltavan.common.ui.kit.LedgerSection;
import com.eltavan.common.ui.kit.Picture;
import com.eltavan.common.ui.kit.RowSize;
import com.eltavan.common.ui.kit.SegmentPainter;
import com.eltavan.common.ui.toast.ToastKind;
import com.eltavan.common.ui.toast.ToastLine;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.commandreward.CommandRewardEntry;
import com.eltavan.mmoskilltree.commandreward.CommandRewardService;
import com.eltavan.mmoskilltree.commandreward.GiveBatch;
import com.eltavan.mmoskilltree.config.CommandRewardsConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.ToastablePage;
import com.eltavan.mmoskilltree.pages.render.RewardListRenderer;
import com.eltavan.mmoskilltree.pages.render.RewardPreviewBuilder;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Item-reward ladder for one skill, or for the summed total level. Reuses {@link SkillRewardLadder}
 * and the shared ledger/detail painters; the page owns the tabs, skill navigation and the collect action.
 */
public class ItemRewardsPage extends ToastablePage<ItemRewardsPage.ItemRewardsEventData> {
    /**
     * Appended first in build; every selector below names an element inside this document.
     */
    private static final String DOCUMENT = "Pages/ItemRewardsPage.ui";

    private static final String SKILL_PICTURE = "#SkillPic";
    private static final String PAGE_TITLE = "#PageTitle";
    private static final String PAGE_META = "#PageMeta";
    private static final String SCOPE = "#Scope";
    private static final String TAB_SKILL = "#TabSkill";
    private static final String TAB_TOTAL = "#TabTotal";
    private static final String NAV = "#Nav";
    private static final String PREV_SKILL = "#PrevSkill";
    private static final String NEXT_SKILL = "#NextSkill";
    private static final String SPLIT = "#Split";
    private static final String LADDER = "#Ladder";
    private static final String READING_PAGE = "#Page";
    private static final String EMPTY = "#Empty";
    private static final String BACK = "#BackButton";
    private static final String CLOSE = "#CloseButton";
    /**
     * Action strings travel under the "Action" key and are matched in route; "collect" is written
     * literally in both paint and route, so those two must change together.
     */
    private static final String ACTION_BACK = "back";
    private static final String ACTION_CLOSE = "close";
    private static final String ACTION_PREV = "prev";
    private static final String ACTION_NEXT = "next";
    private static final String ACTION_TAB_SKILL = "tabSkill";
    private static final String ACTION_TAB_TOTAL = "tabTotal";
    private static final String ACTION_SELECT = "select";
    private static final String ACTION_MORE = "more";

    static final boolean REPAINT_IN_PLACE = true;

    /**
     * A row click sends "select" with the row id, which select turns back into a level through
     * SkillRewardLadder.levelOf. Section headers send nothing, and show-more sends "more", which
     * grows cap by 40.
     */
    private static final LedgerBindings LADDER_BINDINGS = new LedgerBindings() {
        @Override
        public EventData row(LedgerSection s, LedgerRow r) {
            return EventData.of("Action", ACTION_SELECT).append("Row", r.id());
        }
        @Override
        public EventData section(LedgerSection s) { return null; }
        @Override
        public EventData showMore(LedgerSection s) { return EventData.of("Action", ACTION_MORE); }
    };
    /**
     * Detail lines and toggles send no events; the only interaction on the detail pane is the
     * primary action bound in paint.
     */
    private static final DetailBindings DETAIL_BINDINGS = new DetailBindings() {
        @Override
        public EventData line(DetailBlock b, DetailLine l) { return null; }
        @Override
        public EventData toggle(DetailToggle t) { return null; }
    };

    @Nonnull
    private final String skillId;
    private final boolean showTotalRewards;
    /**
     * Null until a non-empty ladder is painted; paintLadder replaces it with the ladder's default
     * when it names no tier, and collect claims from this level.
     */
    @Nullable
    private Integer selectedLevel;
    /**
     * Row limit passed to SkillRewardLadder.rows, never below 40; each show-more adds 40, so two
     * clicks give 120.
     */
    private int cap;
    /**
     * Set by each ledger paint and cleared by showEmpty; select needs it to check that a row
     * exists and to move the highlight in place.
     */
    @Nullable
    private LedgerIndex ladderIndex;

    public ItemRewardsPage(@Nonnull PlayerRef playerRef, @Nonnull String skillId) {
        this(playerRef, skillId, false);
    }

    public ItemRewardsPage(@Nonnull PlayerRef playerRef, @Nonnull String skillId, boolean showTotalRewards) {
        // A new page starts with no selection and the minimum row cap of 40.
        this(playerRef, skillId, showTotalRewards, null, 40);
    }

    private ItemRewardsPage(@Nonnull PlayerRef playerRef, @Nonnull String skillId, boolean showTotalRewards,
                            @Nullable Integer selectedLevel, int cap) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, ItemRewardsEventData.CODEC);
        this.skillId = skillId;
        this.showTotalRewards = showTotalRewards;
        this.selectedLevel = selectedLevel;
        // Floors the cap, so a requested 10 becomes 40.
        this.cap = Math.max(40, cap);
    }

    @Nonnull
    private String skillKey() {
        // Config sources and previews are keyed by the upper-cased id; Locale.ROOT keeps that
        // mapping independent of the server's default locale.
        return skillId.toUpperCase(Locale.ROOT);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // The document is appended outside the try, so a paint that throws still leaves the page
        // frame and the toast in place; the failure is only logged.
        cmd.append(DOCUMENT);
        try {
            paint(ref, store, cmd, events);
        } catch (RuntimeException e) {
            SafeLog.warn("[rewards] the rewards page for " + skillId + " could not be painted", e);
        }
        // Written last and outside the try, so renderToastInto runs even when painting failed.
        renderToastInto(cmd);
    }

    private void paint(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                       @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events) {
        CommandRewardsConfig config = CommandRewardsConfig.getInstance();
        // May be null; it is only consulted for the permission check in the skill view.
        Player player = store.getComponent(ref, Player.getComponentType());
        IconRenderer.applyPlainIcon(cmd, SKILL_PICTURE, pictureItem(), null);
        cmd.set(PAGE_TITLE + ".TextSpans", showTotalRewards
                ? Msg.tr("ui.rewards.total_title")
                : Msg.join(Messages.skillNameMsg(skillId), Msg.raw(" "), Msg.tr("ui.rewards.title")));
        SegmentPainter.set(cmd, TAB_SKILL, Msg.tr("ui.rewards.tab_skill"), !showTotalRewards, playerRef);
        SegmentPainter.set(cmd, TAB_TOTAL, Msg.tr("ui.rewards.tab_total"), showTotalRewards, playerRef);
        // Prev/next navigation exists only in the skill view, since the total view has no
        // neighbouring skill.
        cmd.set(NAV + ".Visible", !showTotalRewards);
        ZigRichButton.text(cmd, BACK, Msg.tr("ui.button.back"));
        // Frame bindings are registered before the early returns, so back, close and the tabs
        // still work on the disabled or no-permission empty states.
        bindFrame(events);

        if (!config.isEnabled()) {
            cmd.set(SCOPE + ".Visible", false);
            cmd.set(NAV + ".Visible", false);
            cmd.set(PAGE_META + ".Visible", false);
            showEmpty(cmd, events, Msg.tr("ui.rewards.disabled"), null);
            return;
        }
        // The total view skips the permission check; in the skill view a missing player counts as
        // lacking permission.
        if (!showTotalRewards && (player == null || !PermissionUtil.canGainSkillXpByName(player, skillId))) {
            cmd.set(PAGE_META + ".Visible", false);
            showEmpty(cmd, events, Msg.tr("ui.skilltree.no_permission"), null);
            return;
        }

        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        // A missing SkillComponent is replaced by a new one, so the ladder is still built instead
        // of failing.
        SkillRewardLadder.Ladder ladder = readLadder(config, skills != null ? skills : new SkillComponent());
        paintLadder(cmd, events, ladder);
        if (!ladder.isEmpty()) {
            // Collect is bound only when there are rows; only the primary slot sends "collect",
            // and every other slot gets no event.
            DetailPainter.bindActionsOnce(events, READING_PAGE,
                    slot -> slot == ActionSlot.PRIMARY ? EventData.of("Action", "collect") : null, null);
        }
    }

    private static void bindFrame(@Nonnull UIEventBuilder events) {
        bind(events, BACK, ACTION_BACK);
        bind(events, CLOSE, ACTION_CLOSE);
        bind(events, TAB_SKILL, ACTION_TAB_SKILL);
        bind(events, TAB_TOTAL, ACTION_TAB_TOTAL);
        bind(events, PREV_SKILL, ACTION_PREV);
        bind(events, NEXT_SKILL, ACTION_NEXT);
    }

    private static void bind(@Nonnull UIEventBuilder events, @Nonnull String selector, @Nonnull String action) {
        events.addEventBinding(CustomUIEventBindingType.Activating, selector, EventData.of("Action", action));
    }

    /**
     * Shared by build and repaint; as side effects it may reset selectedLevel and it replaces
     * ladderIndex.
     */
    private void paintLadder(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                             @Nonnull SkillRewardLadder.Ladder ladder) {
        // The level reached, then how many of the ladder's rewards are already claimed.
        cmd.set(PAGE_META + ".TextSpans", Msg.join(
                SkillRewardLadder.levelLabel(ladder.total(), ladder.reached()),
                Msg.raw(" - "),
                SkillRewardLadder.summary(ladder.claimedCount(), ladder.rewardCount())));
        if (ladder.isEmpty()) {
            showEmpty(cmd, events, Msg.tr("ui.rewards.ladder.empty.title"),
                    showTotalRewards ? Msg.tr("ui.rewards.ladder.empty.total") : Msg.tr("ui.rewards.ladder.empty.skill"));
            return;
        }
        // Falls back to the default level when nothing is chosen yet or the chosen level no longer
        // exists in the freshly read ladder.
        if (selectedLevel == null || ladder.tier(selectedLevel) == null) {
            selectedLevel = ladder.defaultLevel();
        }
        SkillRewardLadder.Tier tier = ladder.tier(selectedLevel);
        // Both visibilities are set on every paint because a repaint reuses the same document,
        // where an earlier empty state may have hidden the split.
        cmd.set(SPLIT + ".Visible", true);
        cmd.set(EMPTY + ".Visible", false);
        Picture picture = picture();
        // Paints at most cap rows with the selected level's row highlighted, and keeps the
        // returned index for later in-place selection.
        ladderIndex = LedgerPainter.paint(cmd, events, LADDER, SkillRewardLadder.rows(ladder, picture, cap),
                Set.of(), SkillRewardLadder.rowId(selectedLevel), LADDER_BINDINGS, RowSize.STANDARD, playerRef);
        DetailPainter.paint(cmd, events, READING_PAGE, SkillRewardLadder.page(ladder, tier, picture),
                DETAIL_BINDINGS, playerRef);
    }

    private void showEmpty(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                           @Nonnull Message title, @Nullable Message line) {
        cmd.set(SPLIT + ".Visible", false);
        cmd.set(EMPTY + ".Visible", true);
        EmptyStatePainter.paint(cmd, events, EMPTY, new EmptyState(picture(), title, line, null), null);
        // Clearing the index makes select reject row clicks until a ladder is painted again.
        ladderIndex = null;
    }

    @Nonnull
    private SkillRewardLadder.Ladder readLadder(@Nonnull CommandRewardsConfig config,
                                                @Nonnull SkillComponent skills) {
        // The total view measures progress against the summed total level, and the skill view
        // against this skill's own level.
        int reached = showTotalRewards ? skills.getSummedTotalLevel() : skills.getLevelByName(skillId);
        // The claim checker tests each (key, level, index) against the player's component;
        // previews get a null skill key in the total view.
        return SkillRewardLadder.ladder(showTotalRewards, reached,
                showTotalRewards ? SkillRewardLadder.totalSources(config)
                        : SkillRewardLadder.skillSources(config, skillKey()),
                (key, level, index) -> CommandRewardService.isRewardClaimed(skills, key, level, index),
                (entry, level, unlocked) -> RewardPreviewBuilder.from(entry, level, unlocked, skills,
                        showTotalRewards ? null : skillKey()));
    }

    @Nonnull
    private Picture picture() {
        return Picture.item(pictureItem());
    }

    @Nonnull
    private String pictureItem() {
        // The total view uses a fixed item id for its picture, and the skill view resolves the
        // skill's own icon item.
        return showTotalRewards ? "Rock_Crystal_Iridescent_Small" : SkillDisplayUtil.resolveSkillIconItemId(skillId);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull ItemRewardsEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // A missing player, a false result from route, or an exception all fall back to answer(),
        // so the client still receives a response.
        boolean answered = false;
        try {
            answered = player != null && route(ref, store, player, data);
        } catch (RuntimeException e) {
            SafeLog.warn("[rewards] the rewards page could not answer " + data.action, e);
        }
        if (!answered) {
            answer();
        }
    }

    private boolean route(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                          @Nonnull Player player, @Nonnull ItemRewardsEventData data) {
        // A null action is mapped to "" so it reaches default, because a switch on a null String
        // throws NullPointerException.
        String action = data.action == null ? "" : data.action;
        switch (action) {
            case ACTION_BACK:
                player.getPageManager().openCustomPage(ref, store, new ViewXpPage(playerRef));
                return true;
            case ACTION_CLOSE:
                player.getPageManager().setPage(ref, store, Page.None);
                return true;
            case ACTION_PREV, ACTION_NEXT:
                // next steps +1 through the skill list and prev steps -1.
                return openSkill(ref, store, player, ACTION_NEXT.equals(action) ? 1 : -1);
            case ACTION_TAB_SKILL, ACTION_TAB_TOTAL:
                boolean total = ACTION_TAB_TOTAL.equals(action);
                // Clicking the tab already shown changes nothing and only gets the empty answer.
                if (total == showTotalRewards) {
                    return false;
                }
                // The new page keeps the skill but resets the selection and the row cap.
                player.getPageManager().openCustomPage(ref, store, new ItemRewardsPage(playerRef, skillId, total));
                return true;
            case ACTION_SELECT:
                return select(ref, store, data.row);
            case ACTION_MORE:
                // The cap is raised before repainting, so it stays raised even when repaint finds
                // no component and returns false.
                cap += 40;
                return repaint(ref, store, player);
            case "collect":
                return collect(ref, store, player);
            default:
                return false;
        }
    }

    /**
     * Sends an empty update so the event still gets an answer.
     */
    private void answer() {
        // Empty builders carry no changes; the update only acknowledges the event.
        sendUpdate(new UICommandBuilder(), new UIEventBuilder(), false);
    }

    /**
     * True only when the repaint is queued. The caller answers when this says no.
     */
    private boolean select(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nullable String row) {
        // Rejects rows that do not parse to a level, clicks made while no ladder is painted, and
        // ids missing from the current index.
        Integer level = SkillRewardLadder.levelOf(row);
        LedgerIndex index = ladderIndex;
        if (level == null || index == null || index.rowSelector(SkillRewardLadder.rowId(level)) == null) {
            return false;
        }
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        if (skills == null) {
            return false;
        }
        // The ladder is read again so that the detail pane reflects claims made since the last
        // paint.
        SkillRewardLadder.Ladder ladder = readLadder(CommandRewardsConfig.getInstance(), skills);
        SkillRewardLadder.Tier tier = ladder.tier(level);
        if (tier == null) {
            return false;
        }
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        // Only the highlight moves from the old row id to the new one and the detail pane is
        // repainted; the list itself is not rebuilt.
        LedgerPainter.select(cmd, index, selectedLevel == null ? null : SkillRewardLadder.rowId(selectedLevel),
                SkillRewardLadder.rowId(level), playerRef);
        DetailPainter.paint(cmd, events, READING_PAGE, SkillRewardLadder.page(ladder, tier, picture()), DETAIL_BINDINGS, playerRef);
        // Updated only after the select call above, which needs the previous level to clear the
        // old highlight.
        selectedLevel = level;
        sendUpdate(cmd, events, false);
        return true;
    }

    private boolean collect(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Player player) {
        CommandRewardsConfig config = CommandRewardsConfig.getInstance();
        Integer level = selectedLevel;
        // Collect needs an enabled config and a selected level; permission is checked again here
        // because it may have changed since the page was painted.
        if (!config.isEnabled() || level == null) {
            return false;
        }
        if (!showTotalRewards && !PermissionUtil.canGainSkillXpByName(player, skillId)) {
            return false;
        }
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        if (skills == null) {
            return false;
        }
        // Read fresh so the tier reflects claims that are already recorded and avoids working from
        // stale state.
        SkillRewardLadder.Tier tier = readLadder(config, skills).tier(level);
        if (tier == null) {
            return false;
        }
        List<ToastLine> lines = new ArrayList<>();
        boolean full = false;
        // One batch is created per collect and passed to every claim in the plan.
        GiveBatch gives = GiveBatch.of(player);
        for (SkillRewardLadder.Claim claim : SkillRewardLadder.claimPlan(tier)) {
            // Each claim is tried in turn. A result of 2 marks the inventory as full but the loop
            // continues with the remaining claims, only 0 adds a toast line, and other codes are
            // silently skipped.
            int result = CommandRewardService.claimSingleReward(store, ref, skills, claim.claimKey(), claim.level(), claim.index(), gives);
            // 2: no inventory space, 0: claimed
            if (result == 2) {
                full = true;
                continue;
            }
            if (result == 0) {
                SkillRewardLadder.Reward reward = rewardOf(tier, claim);
                if (reward != null) {
                    lines.add(RewardListRenderer.toastLine(entryOf(config, claim), reward.preview()));
                }
            }
        }
        // The inventory-full error takes precedence, so a partly successful collect with a full
        // inventory shows only the error.
        if (full) {
            showToast(ToastKind.ERROR, Msg.tr("ui.rewards.inventory_full"));
        } else if (!lines.isEmpty()) {
            showRewardToast(Msg.tr("ui.rewards.claim_success"), lines);
        }
        // Repaints even when nothing was claimed, refreshing the claimed counts; this returns
        // false only when the component is missing.
        return repaint(ref, store, player);
    }

    @Nullable
    private static CommandRewardEntry entryOf(@Nonnull CommandRewardsConfig config,
                                              @Nonnull SkillRewardLadder.Claim claim) {
        List<CommandRewardEntry> entries = CommandRewardService.getRewardsForSkillKey(config, claim.claimKey(), claim.level());
        // The bounds check turns a claim index that is out of range for the configured list into a
        // null entry instead of an exception.
        return entries != null && claim.index() >= 0 && claim.index() < entries.size() ? entries.get(claim.index()) : null;
    }

    @Nullable
    private static SkillRewardLadder.Reward rewardOf(@Nonnull SkillRewardLadder.Tier tier,
                                                     @Nonnull SkillRewardLadder.Claim claim) {
        // Matches only on claim key and index; the level is not compared because the search is
        // limited to one tier's rewards.
        for (SkillRewardLadder.Reward reward : tier.rewards()) {
            if (reward.claimKey().equals(claim.claimKey()) && reward.index() == claim.index()) {
                return reward;
            }
        }
        return null;
    }

    /**
     * Repaints the ladder into fresh builders and sends a partial update; the document is not
     * appended again.
     */
    private boolean repaint(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Player player) {
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        if (skills == null) {
            return false;
        }
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        paintLadder(cmd, events, readLadder(CommandRewardsConfig.getInstance(), skills));
        sendUpdate(cmd, events, false);
        return true;
    }

    private boolean openSkill(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                              @Nonnull Player player, int step) {
        // Recomputed on every click, so skills whose permission or rewards have changed drop in or
        // out of the cycle.
        List<String> available = skillIdsWithRewards(player);
        int at = indexOfIgnoreCase(available, skillKey());
        // No move happens when the current skill is absent from the list (no rewards or no
        // permission) or is the only entry.
        if (at < 0 || available.size() <= 1) {
            return false;
        }
        // floorMod wraps around both ends: with 5 skills, index 0 with step -1 gives 4, and index
        // 4 with step +1 gives 0.
        String target = available.get(Math.floorMod(at + step, available.size()));
        // The current showTotalRewards is carried over to the newly opened page.
        player.getPageManager().openCustomPage(ref, store, new ItemRewardsPage(playerRef, target, showTotalRewards));
        return true;
    }

    /**
     * Permission-gated: skills with level rewards configured AND reachable by this player.
     */
    @Nonnull
    private static List<String> skillIdsWithRewards(@Nonnull Player player) {
        CommandRewardsConfig config = CommandRewardsConfig.getInstance();
        List<String> result = new ArrayList<>();
        // The registry's iteration order sets the prev/next order.
        for (String id : SkillRegistry.getInstance().allSkillIds()) {
            if (!config.getLevelRewardsByName(id).isEmpty() && PermissionUtil.canGainSkillXpByName(player, id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Compared case-insensitively because skillKey is upper-cased while registry ids may use other
     * casing.
     */
    private static int indexOfIgnoreCase(@Nonnull List<String> list, @Nonnull String target) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(target)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Wire payload. Only string fields.
     */
    public static class ItemRewardsEventData {

        /**
         * Filled from the "Action" key; row is set only by ledger row clicks.
         */
        public String action;
        public String row;
        /**
         * The key names "Action" and "Row" must match the ones used in the EventData.of and append
         * calls above, or fields decode as null.
         */
        public static final BuilderCodec<ItemRewardsEventData> CODEC = BuilderCodec
                .builder(ItemRewardsEventData.class, ItemRewardsEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (d, v, ex)->d.action=v, (d, ex)->d.action).add()
                .append(new KeyedCodec<>("Row", Codec.STRING),
                        (d, v, ex)->d.row=v, (d, ex)->d.row).add()
                .build();
    }
}
