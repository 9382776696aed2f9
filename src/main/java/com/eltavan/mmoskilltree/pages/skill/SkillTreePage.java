package com.eltavan.mmoskilltree.pages.skill;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.ui.toast.ToastKind;
import com.eltavan.common.ui.toast.ToastLine;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.classes.ClassService;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;
import com.eltavan.mmoskilltree.pages.ToastablePage;
import com.eltavan.mmoskilltree.pages.render.CountText;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.pages.render.RewardListRenderer;
import com.eltavan.mmoskilltree.pages.render.RewardPreview;
import com.eltavan.mmoskilltree.pages.render.RewardPreviewBuilder;
import com.eltavan.mmoskilltree.pages.render.RewardVisibility;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Skill tree page showing tiers and reward choices for a skill.
 */
public class SkillTreePage extends ToastablePage<SkillTreePage.SkillTreeEventData> {

    /**
     * Each appended row and card comes from these templates, and the index selectors used later
     * assume one template instance per append.
     */
    private static final String TIER_ROW_TEMPLATE = "Pages/TierRow.ui";
    private static final String CHOICE_CARD_TEMPLATE = "Pages/SkillTreeChoiceCard.ui";

    /**
     * Kept as passed in; lookups that need the upper-case key go through getSkillKey, while header
     * text and permission checks use this value as is.
     */
    @Nonnull
    private final String skillId;

    /**
     * The codec decodes the button payloads bound in build into SkillTreeEventData for
     * handleDataEvent.
     */
    public SkillTreePage(@Nonnull PlayerRef playerRef, @Nonnull String skillId) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, SkillTreeEventData.CODEC);
        this.skillId = skillId;
    }

    /**
     * Locale.ROOT keeps the key the same on every server locale. A default-locale upper-casing
     * could map letters such as 'i' differently and miss config entries.
     */
    private String getSkillKey() {
        return skillId.toUpperCase(Locale.ROOT);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        ThemeRetint.appendThemed(commandBuilder, "Pages/SkillTreePage.ui", ThemeRetint.frame());
        renderToastInto(commandBuilder);

        Player player = store.getComponent(ref, Player.getComponentType());
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        // A missing component falls back to an empty one, so the header and tiers still render
        // with zero level, zero XP and no claims instead of failing.
        if (skills == null) skills = new SkillComponent();

        // Skill icon in header
        String skillIconId = SkillDisplayUtil.resolveSkillIconItemId(skillId);
        commandBuilder.set("#SkillIconGrid.Slots", List.of(
            new ItemGridSlot(new ItemStack(skillIconId, 1))));

        // Permission gate: players who cannot gain XP in this skill get a reduced header
        // and navigation only.
        if (!PermissionUtil.canGainSkillXpByName(player, skillId)) {
            // Players without XP permission for this skill get only the name, a no-permission line
            // and navigation. Reset is hidden and never bound here, so no claim or reset event can
            // come from this page.
            Message skillName = Messages.skillNameMsg(this.skillId);
            commandBuilder.set("#SkillName.TextSpans", skillName);
            commandBuilder.set("#SkillLevel.TextSpans", Msg.tr("ui.skilltree.no_permission"));
            commandBuilder.set("#SkillXp.TextSpans", Msg.raw(""));
            commandBuilder.set("#SkillProgress.Value", 0.0);
            commandBuilder.set("#PendingCount.TextSpans", Msg.raw(""));
            commandBuilder.set("#ClaimedCount.TextSpans", Msg.raw(""));
            commandBuilder.set("#BackButton.Text", Msg.tr("ui.button.back"));
            commandBuilder.set("#ResetButton.Visible", false);
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton",
                EventData.of("Action", "back"));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PrevSkill",
                EventData.of("Action", "prev"));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NextSkill",
                EventData.of("Action", "next"));
            // Returning early skips tier rendering and the mastery and stats bindings.
            return;
        }

        SkillTreeConfig config = SkillTreeConfig.getInstance();
        String skillKey = getSkillKey();
        // Player progression data
        int playerLevel = skills.getLevelByName(skillId);
        long playerXp = skills.getXpByName(skillId);
        double progress = MMOSkillTreeAPI.getLevelProgress(store, ref, skillId);

        // Update header
        Message skillName = Messages.skillNameMsg(this.skillId);
        // XP figures are relative to the current level. For example, with level 5 starting at 1000
        // XP, level 6 at 1500 and 1200 XP held, the header shows 200 / 500.
        long currentLevelXp = SkillComponent.getXpForLevel(playerLevel);
        long nextLevelXp = SkillComponent.getXpForLevel(playerLevel + 1);
        long xpIntoLevel = playerXp - currentLevelXp;
        long xpNeeded = nextLevelXp - currentLevelXp;

        commandBuilder.set("#SkillName.TextSpans", Msg.join(skillName, Msg.raw(" "), Msg.tr("ui.skilltree.title")));
        commandBuilder.set("#SkillLevel.TextSpans", Msg.tr("ui.skilltree.level_required", playerLevel));
        commandBuilder.set("#SkillProgress.Value", progress);
        commandBuilder.set("#SkillXp.TextSpans", Msg.join(
            Msg.raw(formatXp(xpIntoLevel)), Msg.raw(" / "), Msg.raw(formatXp(xpNeeded))));

        commandBuilder.set("#BackButton.Text", Msg.tr("ui.button.back"));

        // Reset button label
        commandBuilder.set("#ResetButton.Text", Msg.tr("ui.button.reset"));

        // Pending count
        int pendingCount = skills.getPendingRewardsByName(skillKey).size();
        int totalClaimedCount = skills.getClaimedRewardCountByName(skillKey);
        // The pending count is blank when zero. The claimed count below always shows, even as 0.
        commandBuilder.set("#PendingCount.TextSpans", pendingCount > 0
            ? Msg.join(Msg.num(pendingCount), Msg.raw(" "), Msg.tr("ui.skilltree.available"))
            : Msg.raw(""));

        commandBuilder.set("#ClaimedCount.TextSpans", Msg.join(
            Msg.num(totalClaimedCount), Msg.raw(" "), Msg.tr("ui.skilltree.claimed")));

        // Render tiers sorted by required level. Each row's UI position follows
        // display order, not node.getTier() — that data value drives reward-claim
        // tracking and may not match display order. Nodes with no choices visible
        // to this player are omitted from the display.
        List<SkillTreeNode> nodes = config.getSkillTreeByName(skillKey);
        List<SkillTreeNode> displayNodes = new ArrayList<>(nodes);
        // Nulls are dropped before sorting, because comparingInt would throw on a null node. The
        // config list is copied so sorting never reorders it.
        displayNodes.removeIf(Objects::isNull);
        displayNodes.sort(Comparator.comparingInt(SkillTreeNode::getLevelRequired));

        // Single buggy reward must not break render of the whole tree. If a row throws, log and stop here —
        // rows already added display, and Reset + navigation below still bind.
        try {
        // Counts only rows actually appended. Skipped nodes do not advance it, so #TiersList[n]
        // selectors stay in step with the appended rows.
        int displayedTierIndex = 0;
        for (int displayIdx = 0; displayIdx < displayNodes.size(); displayIdx++) {
            SkillTreeNode node = displayNodes.get(displayIdx);
            int dataTier = node.getTier();
            List<SkillReward> choices = node.getChoices();
            // A node is skipped when it has no choices or none of them is visible to this player.
            if (choices.isEmpty() || choices.stream().noneMatch(r -> isVisibleReward(r, player))) continue;

            boolean unlocked = node.isUnlocked(playerLevel);
            // Claims are stored under the data tier, not the display position.
            int claimedCount = skills.getClaimedCountByName(skillKey, dataTier);
            // Required picks are capped at the number of visible choices, so a tier
            // with fewer visible options than configured picks can still complete.
            int visibleCount = RewardVisibility.visibleRewardCount(node, player);
            // For example, with 2 configured picks but only 1 visible choice, requiredCount is 1.
            // One claim then completes the tier.
            int requiredCount = Math.min(node.getChoicesRequired(), visibleCount);
            // With zero visible choices, requiredCount would be 0 and the tier would count as
            // complete. Such nodes are already skipped by the visibility check above.
            boolean tierComplete = claimedCount >= requiredCount;

            List<String> claimedRewardIds = skills.getClaimedRewardIdsByName(skillKey, dataTier);

            commandBuilder.append("#TiersList", TIER_ROW_TEMPLATE);
            // Selects the row just appended. This relies on displayedTierIndex matching the number
            // of rows already in #TiersList.
            String rowSelector = "#TiersList[" + displayedTierIndex + "]";

            // Tier label + level badge. {@code #TierLabel} shows display position (so the
            // first row is tier 1 regardless of the data tier).
            commandBuilder.set(rowSelector + " #TierLabel.TextSpans", Msg.tr("ui.skilltree.tier", displayedTierIndex + 1));
            commandBuilder.set(rowSelector + " #TierXp.TextSpans", Msg.tr("ui.skilltree.level_required", node.getLevelRequired()));

            // Pick-count badge: only meaningful when the player has a real choice
            // (visibleCount > 1). Once any pick is made, append "(N done)".
            Message selectionInfo = selectionInfoBadge(requiredCount, visibleCount, claimedCount);
            if (selectionInfo != null) {
                commandBuilder.set(rowSelector + " #SelectionInfo.TextSpans", selectionInfo);
            }

            Message status; String statusColor;
            // Order matters: completion wins over a partial count, and a partial count wins over
            // the available/locked state.
            if (tierComplete) {
                status = Msg.tr("ui.skilltree.complete");
                statusColor = "#4aff7f";
            } else if (claimedCount > 0) {
                status = CountText.of(claimedCount, requiredCount);
                statusColor = "#ffaa4a";
            } else if (unlocked) {
                status = Msg.tr("ui.skilltree.available");
                statusColor = "#ffaa4a";
            } else {
                status = Msg.tr("ui.skilltree.locked");
                statusColor = "#96a9be";
            }
            commandBuilder.set(rowSelector + " #TierStatus.TextSpans", status);
            commandBuilder.set(rowSelector + " #TierStatus.Style.TextColor", statusColor);

            // Each visible choice renders through appendChoiceCard; card indices in the
            // container are compacted over the visible choices only.
            String containerSelector = rowSelector + " #ChoicesContainer";
            // Card slots are counted over visible choices only, while the payload still carries
            // the original index c. handleChoiceSelection maps it back through renderedIndexFor.
            int renderedIndex = 0;
            for (int c = 0; c < choices.size(); c++) {
                SkillReward reward = choices.get(c);
                if (!isVisibleReward(reward, player)) {
                    continue;
                }
                boolean isSelected = claimedRewardIds.contains(reward.getId());
                // A class-blocked reward is still shown, but as locked and without a Claim button.
                boolean classAllowed = ClassService.getInstance().isSkillRewardAllowed(skills, reward.getId());
                appendChoiceCard(commandBuilder, eventBuilder, containerSelector, renderedIndex,
                    reward, node, skillId, skills, player,
                    unlocked, isSelected, tierComplete, classAllowed, true,
                    dataTier, displayedTierIndex, c);
                renderedIndex++;
            }

            displayedTierIndex++;
        }
        } catch (Exception e) {
            // The catch covers the whole loop, so rows rendered before the failing one stay. The
            // reset, mastery, stats and navigation bindings below still run.
            SafeLog.warn("Failed to render skill tree rows for " + skillKey + "; showing partial tree", e);
        }

        // Reset button: hidden when resets are disabled and the player is not an admin,
        // visibly greyed when the player has nothing to reset. Bound otherwise.
        if (!SkillConfig.getInstance().isAllowSkillReset()
                && !PermissionUtil.hasAdminPermission(player)) {
            // Reset stays visible for admins even when resets are turned off in config.
            commandBuilder.set("#ResetButton.Visible", false);
        } else if (totalClaimedCount == 0) {
            // With nothing claimed, the button is restyled to look inactive and is left unbound,
            // so pressing it sends no event.
            commandBuilder.set("#ResetButton.Style.Default.Background", "#1b2532");
            commandBuilder.set("#ResetButton.Style.Default.LabelStyle.TextColor", "#4a5568");
            commandBuilder.set("#ResetButton.Style.Hovered.Background", "#1b2532");
            commandBuilder.set("#ResetButton.Style.Hovered.LabelStyle.TextColor", "#4a5568");
        } else {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ResetButton",
                EventData.of("Action", "reset"));
        }

        // Mastery tab button — shown when the global mastery system is available
        // and the current skill is mapped to a mastery track.
        MasteryConfig masteryCfg = MasteryConfig.getInstance();
        // The button is left untouched when no track exists, so its visibility falls back to the
        // template default.
        if (masteryCfg.isAvailable() && masteryCfg.getFirstTrackForSkill(skillKey) != null) {
            commandBuilder.set("#MasteryButton.Visible", true);
            commandBuilder.set("#MasteryButton.Text", Msg.tr("ui.mastery.tab"));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#MasteryButton",
                EventData.of("Action", "mastery"));
        }

        // Stats button: jump to the stat-breakdown page for this skill.
        commandBuilder.set("#StatsButton.Text", Msg.tr("ui.statsource.btn.stats"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#StatsButton",
            EventData.of("Action", "stats"));

        // Navigation buttons
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton",
            EventData.of("Action", "back"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PrevSkill",
            EventData.of("Action", "prev"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#NextSkill",
            EventData.of("Action", "next"));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull SkillTreeEventData data) {
        // Every branch below uses the Player component. This handler fetches it without a null
        // check.
        Player player = store.getComponent(ref, Player.getComponentType());

        if ("back".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new ViewXpPage(playerRef));
            return;
        }

        if ("prev".equals(data.action)) {
            // Prev skill: iterate over skills that have configured trees AND are currently available
            String prevSkillId = getPreviousConfiguredSkillId(getSkillKey(), player);
            if (prevSkillId != null) {
                openSkillTreePage(ref, store, player, prevSkillId);
            }
            return;
        }

        if ("next".equals(data.action)) {
            String nextSkillId = getNextConfiguredSkillId(getSkillKey(), player);
            if (nextSkillId != null) {
                openSkillTreePage(ref, store, player, nextSkillId);
            }
            return;
        }

        // "mastery" — open the Mastery page for this skill's first mapped track.
        if ("mastery".equals(data.action)) {
            MasteryConfig masteryCfg = MasteryConfig.getInstance();
            MasteryTrack track = masteryCfg.getFirstTrackForSkill(getSkillKey());
            if (track != null) {
                // The track is looked up again at click time rather than captured at build, so a
                // config change between build and click is respected.
                player.getPageManager().openCustomPage(ref, store, new MasteryPage(playerRef, track.id));
            }
            return;
        }

        // "stats" — open the stat-breakdown page for this skill.
        if ("stats".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store,
                    new StatBreakdownPage(playerRef, getSkillKey(), null));
            return;
        }

        if ("reset".equals(data.action)) {
            handleReset(ref, store, player);
            return;
        }

        // Tier and Choice are required, while Row may be absent. A partial payload is ignored
        // without a toast.
        if ("claim".equals(data.action) && data.tier != null && data.choice != null) {
            handleChoiceSelection(ref, store, player, data.tier, data.row, data.choice);
        }
    }

    /**
     * Process a reward selection by claiming the reward server-side, then applying a patched UI update.
     */
    private void handleChoiceSelection(Ref<EntityStore> ref, Store<EntityStore> store, Player player,
                                        String tierStr, String rowStr, String choiceStr) {
        try {
            // A non-numeric Tier or Choice throws here. The outer catch logs it and treats it as a
            // failed claim.
            int tier = Integer.parseInt(tierStr);
            int choiceIndex = Integer.parseInt(choiceStr);
            // Row index is the row position in {@code #TiersList}. Payloads without
            // a Row value fall back to the data tier.
            String rowIndex = rowStr != null ? rowStr : tierStr;

            SkillTreeConfig config = SkillTreeConfig.getInstance();
            String skillKey = getSkillKey();
            // The node is looked up by data tier, which is why the payload keeps Tier apart from
            // Row.
            SkillTreeNode node = config.getNodeByName(skillKey, tier);
            if (node == null) { failClaim(ref, store, player); return; }

            SkillReward reward = node.getChoice(choiceIndex);
            if (reward == null) { failClaim(ref, store, player); return; }

            SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
            if (skills == null) { failClaim(ref, store, player); return; }

            // The service performs the claim and returns the claimed reward, or null on failure.
            SkillReward claimed = SkillTreeService.claimRewardByName(store, ref, skills, skillKey, tier, reward.getId());
            if (claimed != null) {
                // On success, only the changed cards, the row status and the header counts are
                // patched, rather than the page being rebuilt.
                UICommandBuilder cmd = new UICommandBuilder();
                // Selector layout: #TiersList[<row>] #ChoicesContainer[<idx>].
                // ChoicesContainer indices were compacted at build time to
                // match the visible-reward iteration, so renderedClaimedIndex
                // accounts for invisible choices the player doesn't see.
                List<SkillReward> choicesAll = node.getChoices();
                // For example, with choices [A visible, B hidden, C visible], claiming C (index 2)
                // targets card slot 1.
                int renderedClaimedIndex = renderedIndexFor(choicesAll, choiceIndex, player);
                String cardSel = "#TiersList[" + rowIndex + "] #ChoicesContainer[" + renderedClaimedIndex + "]";
                cmd.set(cardSel + " #RewardText.Style.TextColor", "#4aff7f");
                cmd.set(cardSel + " #RewardStatus.TextSpans", Msg.tr("ui.skilltree.complete"));
                cmd.set(cardSel + " #RewardStatus.Style.TextColor", "#4aff7f");
                cmd.set(cardSel + " #ClaimBtn.Visible", false);

                // Read after the claim, so the count includes the reward just taken.
                int claimedCount = skills.getClaimedCountByName(skillKey, tier);
                // Same capped requirement as in build.
                int visibleCount = RewardVisibility.visibleRewardCount(node, player);
                int requiredCount = Math.min(node.getChoicesRequired(), visibleCount);
                boolean tierComplete = claimedCount >= requiredCount;

                String rowSel = "#TiersList[" + rowIndex + "]";
                if (tierComplete) {
                    cmd.set(rowSel + " #TierStatus.TextSpans", Msg.tr("ui.skilltree.complete"));
                    cmd.set(rowSel + " #TierStatus.Style.TextColor", "#4aff7f");
                    List<String> claimedRewardIds = skills.getClaimedRewardIdsByName(skillKey, tier);
                    int rIdx = 0;
                    // Walks the choices in the same visible-only order as build, so rIdx lines up
                    // with each card slot. The claimed card itself is already in claimedRewardIds
                    // and is left green.
                    for (int c = 0; c < choicesAll.size(); c++) {
                        SkillReward rwd = choicesAll.get(c);
                        if (!isVisibleReward(rwd, player)) {
                            continue;
                        }
                        if (!claimedRewardIds.contains(rwd.getId())) {
                            String otherCard = "#TiersList[" + rowIndex + "] #ChoicesContainer[" + rIdx + "]";
                            cmd.set(otherCard + " #RewardText.Style.TextColor", "#96a9be");
                            cmd.set(otherCard + " #RewardStatus.TextSpans", Msg.tr("ui.skilltree.not_selected"));
                            cmd.set(otherCard + " #RewardStatus.Style.TextColor", "#96a9be");
                            cmd.set(otherCard + " #ClaimBtn.Visible", false);
                        }
                        rIdx++;
                    }
                } else {
                    cmd.set(rowSel + " #TierStatus.TextSpans", CountText.of(claimedCount, requiredCount));
                    cmd.set(rowSel + " #TierStatus.Style.TextColor", "#ffaa4a");
                }

                Message selectionInfo = selectionInfoBadge(requiredCount, visibleCount, claimedCount);
                if (selectionInfo != null) {
                    cmd.set(rowSel + " #SelectionInfo.TextSpans", selectionInfo);
                }

                int pendingCount = skills.getPendingRewardsByName(skillKey).size();
                int totalClaimedCount = skills.getClaimedRewardCountByName(skillKey);
                cmd.set("#PendingCount.TextSpans", pendingCount > 0
                    ? Msg.join(Msg.num(pendingCount), Msg.raw(" "), Msg.tr("ui.skilltree.available"))
                    : Msg.raw(""));
                cmd.set("#ClaimedCount.TextSpans", Msg.join(
                    Msg.num(totalClaimedCount), Msg.raw(" "), Msg.tr("ui.skilltree.claimed")));

                UIEventBuilder ev = new UIEventBuilder();
                // The patch carries no new event bindings. The Claim buttons just hidden keep
                // whatever bindings they had from build.
                sendUpdate(cmd, ev, false);

                // The reward preview is built with the data tier in the level-required argument,
                // not node.getLevelRequired() as in appendChoiceCard.
                ToastLine line = RewardListRenderer.toastLine(
                    RewardPreviewBuilder.from(claimed, tier, true, skills, skillKey));
                showRewardToast(Msg.tr("ui.skilltree.toast.reward_claimed", Messages.skillNameMsg(skillKey)),
                    List.of(line));
                return;
            }
            failClaim(ref, store, player);
        } catch (Exception e) {
            SafeLog.warn("Skill tree claim failed for " + getSkillKey() + " (tier=" + tierStr + ", choice=" + choiceStr + ")", e);
            failClaim(ref, store, player);
        }
    }

    /**
     * Claim failed: show a warning toast and re-sync the page from fresh
     * component state.
     */
    private void failClaim(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Player player) {
        showToast(ToastKind.WARNING, Msg.tr("notify.claim_failed"));
        // Rebuilding the page from the stored component clears any card state that had drifted
        // away from the actual claims.
        refreshPage(ref, store, player);
    }

    private void handleReset(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        if (skills == null) return;
        // The service performs the reset; the page is then rebuilt.
        SkillTreeService.resetRewardsByName(store, ref, skills, getSkillKey());
        // The page is rebuilt from scratch, since a reset can touch every row.
        refreshPage(ref, store, player);
    }

    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Opens a fresh instance of this page for the same skill. build then re-reads all state.
        player.getPageManager().openCustomPage(ref, store,
            new SkillTreePage(playerRef, skillId));
    }

    @Nullable
    private String getPreviousConfiguredSkillId(String currentSkillId, Player player) {
        List<String> available = getSkillIdsWithTree(player);
        int idx = indexOfIgnoreCase(available, currentSkillId);
        // The guard returns null when the current skill is not in the list or is the only entry,
        // so the page does not reopen itself.
        if (idx >= 0 && available.size() > 1) {
            // Wraps around the start. For example, idx 0 in a list of 3 gives (0 - 1 + 3) % 3 = 2,
            // the last entry.
            return available.get((idx - 1 + available.size()) % available.size());
        }
        return null;
    }

    @Nullable
    private String getNextConfiguredSkillId(String currentSkillId, Player player) {
        List<String> available = getSkillIdsWithTree(player);
        int idx = indexOfIgnoreCase(available, currentSkillId);
        if (idx >= 0 && available.size() > 1) {
            // Wraps around the end. For example, idx 2 in a list of 3 gives 0.
            return available.get((idx + 1) % available.size());
        }
        return null;
    }

    private List<String> getSkillIdsWithTree(Player player) {
        SkillTreeConfig treeConfig = SkillTreeConfig.getInstance();
        List<String> result = new ArrayList<>();
        // Keeps registry order, so prev and next cycle in that order.
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            if (!treeConfig.getSkillTreeByName(skillId).isEmpty()
                    && SkillRegistry.getInstance().isSkillAvailable(skillId)
                    && PermissionUtil.canGainSkillXpByName(player, skillId)) {
                result.add(skillId);
            }
        }
        return result;
    }

    private void openSkillTreePage(Ref<EntityStore> ref, Store<EntityStore> store, Player player, String targetSkillId) {
        player.getPageManager().openCustomPage(ref, store, new SkillTreePage(playerRef, targetSkillId));
    }

    private static int indexOfIgnoreCase(List<String> list, String target) {
        for (int i = 0; i < list.size(); i++) {
            // The comparison ignores case because the current key is upper-cased while registry
            // ids are compared as stored.
            if (list.get(i).equalsIgnoreCase(target)) return i;
        }
        return -1;
    }

    /**
     * Whether the player may see the reward; delegates to {@link RewardVisibility}.
     *
     * <p>Choice payloads carry the original node-choice index; callers that need
     * the card slot map it via {@link #renderedIndexFor}.</p>
     */
    private static boolean isVisibleReward(@Nonnull SkillReward reward, @Nullable Player player) {
       // Build, the claim patch and renderedIndexFor must all use this same check, or card slot
       // indices go out of step.
       return RewardVisibility.isVisibleReward(reward, player);
    }

    /**
     * Badge text for the tier pick-count: "pick K of M" when M &gt; 1, plus
     * "({done} done)" when the player has already committed at least one of
     * those picks. Returns null when M &lt;= 1.
     */
    @Nullable
    private static Message selectionInfoBadge(int requiredCount, int visibleCount, int claimedCount) {
        // For example, with requiredCount 2, visibleCount 3 and claimedCount 1, the badge reads
        // "pick 2 of 3" followed by "(1 done)". With one visible choice there is no choice to
        // make, so no badge is shown.
        if (visibleCount <= 1) return null;
        Message badge = Msg.tr("ui.skilltree.pick_choices", requiredCount, visibleCount);
        if (claimedCount > 0) {
            badge = Msg.join(badge, Msg.raw(" ("), Msg.num(claimedCount), Msg.raw(" "), Msg.tr("ui.skilltree.done"), Msg.raw(")"));
        }
        return badge;
    }

    /**
     * Map an original-node {@code choiceIndex} to the slot index it
     * occupies in {@code #ChoicesContainer} after invisible choices are
     * filtered out at build time, by counting visible predecessors.
     */
    private static int renderedIndexFor(@Nonnull List<SkillReward> choices, int originalIndex, @Nullable Player player) {
        int r = 0;
        // Counts only the choices before originalIndex. An index past the end yields the total
        // visible count.
        for (int c = 0; c < choices.size() && c < originalIndex; c++) {
            if (isVisibleReward(choices.get(c), player)) r++;
        }
        return r;
    }

    /**
     * Append one reward card to the group at {@code containerSelector} at index
     * {@code renderedIndex} and populate it: icon (with a level badge when locked),
     * summary text, optional description, and a state matrix —
     * <ul>
     *   <li>claimed (this reward): green;</li>
     *   <li>tier already complete, this reward not taken: "not selected" (grey);</li>
     *   <li>unlocked and allowed by class: orange "available" + Claim button (when {@code interactive});</li>
     *   <li>otherwise: locked (grey).</li>
     * </ul>
     */
    public static void appendChoiceCard(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
            @Nonnull String containerSelector, int renderedIndex, @Nonnull SkillReward reward,
            @Nonnull SkillTreeNode node, @Nonnull String skillId, @Nonnull SkillComponent skills,
            @Nullable Player player, boolean unlocked, boolean isSelected, boolean tierComplete,
            boolean classAllowed, boolean interactive,
            int dataTier, int rowIndex, int choiceIndex) {
        // renderedIndex must equal the number of cards already appended to this container, or
        // cardSelector points at a different card.
        commandBuilder.append(containerSelector, CHOICE_CARD_TEMPLATE);
        String cardSelector = containerSelector + "[" + renderedIndex + "]";

        // Icon from the shared reward preview, when one resolves.
        RewardPreview preview =
                RewardPreviewBuilder.from(reward, node.getLevelRequired(), unlocked, skills, skillId);
        if (preview.hasIcon()) {
            commandBuilder.set(cardSelector + " #ChoiceIconGrid.Slots",
                    List.of(RewardPreviewBuilder.toGridSlot(preview)));
            // The level badge needs both a locked preview and a known required level.
            if (preview.locked() && preview.levelRequired() != null) {
                commandBuilder.set(cardSelector + " #ChoiceLevelBadge.Visible", true);
                commandBuilder.set(cardSelector + " #ChoiceLevelBadge.TextSpans",
                        Msg.tr("reward.preview.requires_level", preview.levelRequired()));
            }
        }

        // Full summary line (tr-keyed via Messages.rewardDisplayMsg).
        commandBuilder.set(cardSelector + " #RewardText.TextSpans", Messages.rewardDisplayMsg(reward, skillId));
        // Description line when the reward carries one.
        Message desc = Messages.rewardDescriptionMsg(reward, skillId);
        if (desc != null) {
            commandBuilder.set(cardSelector + " #RewardDesc.Visible", true);
            commandBuilder.set(cardSelector + " #RewardDesc.TextSpans", desc);
        }

        // State matrix.
        if (isSelected) {
            commandBuilder.set(cardSelector + " #RewardText.Style.TextColor", "#4aff7f");
            commandBuilder.set(cardSelector + " #RewardStatus.TextSpans", Msg.tr("ui.skilltree.complete"));
            commandBuilder.set(cardSelector + " #RewardStatus.Style.TextColor", "#4aff7f");
        } else if (tierComplete) {
            commandBuilder.set(cardSelector + " #RewardText.Style.TextColor", "#96a9be");
            commandBuilder.set(cardSelector + " #RewardStatus.TextSpans", Msg.tr("ui.skilltree.not_selected"));
            commandBuilder.set(cardSelector + " #RewardStatus.Style.TextColor", "#96a9be");
        } else if (unlocked && classAllowed) {
            commandBuilder.set(cardSelector + " #RewardStatus.TextSpans", Msg.tr("ui.skilltree.available"));
            commandBuilder.set(cardSelector + " #RewardStatus.Style.TextColor", "#ffaa4a");
            // Only interactive callers get a Claim button and binding. Other callers get the same
            // look without any event.
            if (interactive) {
                commandBuilder.set(cardSelector + " #ClaimBtn.Visible", true);
                commandBuilder.set(cardSelector + " #ClaimBtn.Text", Msg.tr("ui.rewards.claim"));
                // The payload carries the data tier for the server-side claim, the display row for
                // UI patching, and the original choice index. All are sent as strings to match the
                // codec.
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                        cardSelector + " #ClaimBtn",
                        EventData.of("Action", "claim")
                                .append("Tier", String.valueOf(dataTier))
                                .append("Row", String.valueOf(rowIndex))
                                .append("Choice", String.valueOf(choiceIndex)));
            }
        } else {
            // Class-blocked or level-locked: shown as locked, without a Claim button.
            commandBuilder.set(cardSelector + " #RewardText.Style.TextColor", "#96a9be");
            commandBuilder.set(cardSelector + " #RewardStatus.TextSpans", Msg.tr("ui.skilltree.locked"));
            commandBuilder.set(cardSelector + " #RewardStatus.Style.TextColor", "#96a9be");
        }
    }

    private String formatXp(long xp) {
        // Formatting is delegated to NumberFormatter.compact, with 1000 passed as its second
        // argument.
        return NumberFormatter.compact(xp, 1000L);
    }

    /**
     * All fields are strings, as encoded by EventData, and any of them may be null when absent
     * from a payload. handleDataEvent checks the ones it requires.
     */
    public static class SkillTreeEventData {
        /**
         * Selects the handler branch. Unknown actions fall through every check and do nothing.
         */
        public String action;
        public String tier;
        // Row position in {@code #TiersList} at the time the button was bound.
        // Used as the {@code #TiersList[<row>]} selector index when patching
        // the UI on claim — the {@code tier} (data value) is for server-side
        // claims only.
        public String row;
        public String choice;

        public static final BuilderCodec<SkillTreeEventData> CODEC = BuilderCodec.builder(
            SkillTreeEventData.class, SkillTreeEventData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING),
                (d, v, i) -> d.action = v, (d, i) -> d.action).add()
            .append(new KeyedCodec<>("Tier", Codec.STRING),
                (d, v, i) -> d.tier = v, (d, i) -> d.tier).add()
            .append(new KeyedCodec<>("Row", Codec.STRING),
                (d, v, i) -> d.row = v, (d, i) -> d.row).add()
            .append(new KeyedCodec<>("Choice", Codec.STRING),
                (d, v, i) -> d.choice = v, (d, i) -> d.choice).add()
            .build();
    }
}
