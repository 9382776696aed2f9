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
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.ui.ZigRichButton;
import com.eltavan.common.ui.menu.MenuRail;
import com.eltavan.common.ui.menu.ZigMenu;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.boost.ActiveBoost;
import com.eltavan.mmoskilltree.boost.BoostScope;
import com.eltavan.mmoskilltree.boost.BoostToken;
import com.eltavan.mmoskilltree.boost.XpBoostService;
import com.eltavan.mmoskilltree.commandreward.CommandRewardEntry;
import com.eltavan.mmoskilltree.commandreward.CommandRewardService;
import com.eltavan.mmoskilltree.commandreward.LevelRewards;
import com.eltavan.mmoskilltree.config.CommandRewardsConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.pages.MmoMenu;
import com.eltavan.mmoskilltree.pages.hub.OnboardingPage;
import com.eltavan.mmoskilltree.pages.render.BoostRuleRows;
import com.eltavan.mmoskilltree.pages.render.CappedStatText;
import com.eltavan.mmoskilltree.pages.render.DurationText;
import com.eltavan.mmoskilltree.pages.render.HelpButtonUtil;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.pages.render.RewardChipFormatter;
import com.eltavan.mmoskilltree.pages.render.RewardVisibility;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.pages.render.SkillFilterUtil;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.reward.StatCeilings;
import com.eltavan.mmoskilltree.reward.StatSourceAggregator;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skill.SkillCategory;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * View XP page - Complete view of all skill levels and experience.
 * Displays skill cards in a grid with total skill/XP summary.
 * Player-facing strings are {@link Message} spans from
 * {@link Msg}; the skill-card struct carries spans and the static BuffEntry
 * colour-coded buff list renders straight from them.
 */
public class ViewXpPage extends InteractiveCustomUIPage<ViewXpPage.ViewXpEventData> {

    private static final String SKILL_CARD_TEMPLATE = "Pages/SkillCard.ui";
    private static final String CARD_BUFF_LABEL_TEMPLATE = "Pages/CardBuffLabel.ui";
    @Nullable
    private final SkillCategory category;

    /**
     * Chrome left icon rail (platform widget); {@link #handleDataEvent} reads its
     * click first via {@link MenuRail#handle} and falls through to
     * {@link #route} only on a miss. Rebound to the freshly-appended rebuilt
     * chrome on every {@link #build}.
     */
    @Nonnull
    private MenuRail rail = MenuRail.EMPTY;

    /**
     * Create an XP page showing all skills.
     */
    public ViewXpPage(@Nonnull PlayerRef playerRef) {
        this(playerRef, null);
    }

    /**
     * Create an XP page filtered to a specific category.
     *
     * @param category the category to show, or null for all skills
     */
    public ViewXpPage(@Nonnull PlayerRef playerRef, @Nullable SkillCategory category) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, ViewXpEventData.CODEC);
        this.category = category;
    }


    /**
     * Renders plain skill cards (no Total card) into any container; with interactive false no
     * button bindings are added, so the cards only display.
     */
    public void renderSkillCardsInto(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                     @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull SkillComponent skills, @Nonnull List<String> skillIds,
                                     @Nonnull String containerSel, boolean interactive) {
        SkillTreeConfig treeConfig = SkillTreeConfig.getInstance();
        CommandRewardsConfig cmdRewardsConfig = CommandRewardsConfig.getInstance();
        String username = playerRef.getUsername();
        for (int i = 0; i < skillIds.size(); i++) {
            // The template is appended before its index is addressed, so card i is reached as the
            // container's i-th child.
            cmd.append(containerSel, SKILL_CARD_TEMPLATE);
            String sel = containerSel + "[" + i + "]";
            SkillCardData card = buildSkillCard(store, ref, skillIds.get(i), skills, username, treeConfig, cmdRewardsConfig);
            populateSkillCard(cmd, events, sel, card, skills, interactive);
        }
    }

    @Override
    public void build(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull UICommandBuilder commandBuilder,
        @Nonnull UIEventBuilder eventBuilder,
        @Nonnull Store<EntityStore> store
    ) {
        // The page frame is appended first so every selector set below exists in the tree.
        ThemeRetint.appendThemed(commandBuilder, "Pages/ViewXpPage.ui", ThemeRetint.frame("#MenuRail"));

        Player player = store.getComponent(ref, Player.getComponentType());

        // Single source of truth for the skills shown on this page (category filter + unlocks).
        List<String> filteredSkillIds = getFilteredSkillIds(player);

        // Load configs once
        SkillTreeConfig treeConfig = SkillTreeConfig.getInstance();
        CommandRewardsConfig cmdRewardsConfig = CommandRewardsConfig.getInstance();

        // Get skill component
        SkillComponent skillComponent = MMOSkillTreeAPI.getSkillComponent(store, ref);
        // A missing component falls back to an empty one so the rest of the build can run without
        // null checks.
        if (skillComponent == null) {
            skillComponent = new SkillComponent();
        }

        String username = playerRef.getUsername();

        // Set titles based on category (static localized spans).
        if (category == null) {
            commandBuilder.set("#PanelTitle.TextSpans", Msg.tr("ui.viewxp.title"));
            commandBuilder.set("#SectionTitle.TextSpans", Msg.tr("ui.viewxp.skill_progress"));
        } else {
            String categoryKey = "ui.viewxp.category." + category.name().toLowerCase(Locale.ROOT);
            commandBuilder.set("#PanelTitle.TextSpans", Msg.tr(categoryKey));
            commandBuilder.set("#SectionTitle.TextSpans", Msg.tr(categoryKey));
        }

        // Unified chrome rail (platform widget): paint it before the per-category stats.
        rail = ZigMenu.paint(commandBuilder, eventBuilder, store, ref, player, MmoMenu.categoryId(category), true);

        // Calculate summary stats for the displayed skills/category
        List<String> allFilteredIds = filteredSkillIds;
        int totalLevel = getSkillsTotalLevel(store, ref, allFilteredIds);
        long totalXp = getSkillsTotalXp(store, ref, allFilteredIds);
        commandBuilder.set("#TotalLevelValue.TextSpans", Msg.num(totalLevel));
        commandBuilder.set("#TotalXpValue.Text", formatXp(totalXp));

        // Update summary labels based on category
        if (category == null) {
            commandBuilder.set("#TotalLevelLabel.TextSpans", Msg.tr("ui.viewxp.total_level"));
            commandBuilder.set("#TotalXpLabel.TextSpans", Msg.tr("ui.viewxp.total_xp"));
        } else {
            commandBuilder.set("#TotalLevelLabel.TextSpans", Msg.tr("ui.viewxp.category_level"));
            commandBuilder.set("#TotalXpLabel.TextSpans", Msg.tr("ui.viewxp.category_xp"));
        }

        int totalSkillCount = allFilteredIds.size();
        commandBuilder.set("#ActiveSkillsValue.TextSpans", Msg.num(totalSkillCount));
        commandBuilder.set("#ActiveSkillsLabel.TextSpans", Msg.tr(category == null ? "ui.viewxp.active_skills" : "ui.viewxp.skills"));

        // Icon of whatever the player is actually *using* (held/selected hotbar item) -- the equip surface this menu
        // shows buffs for; hidden when empty-handed.
        ItemStack heldStack = player != null ? PlayerAccess.activeHotbarItem(store, ref) : null;
        if (heldStack != null) {
            ItemGridSlot heldIconSlot = new ItemGridSlot(new ItemStack(heldStack.getItemId(), 1));
            commandBuilder.set("#HeldBuffIcon.Slots", List.of(heldIconSlot));
            commandBuilder.set("#HeldBuffIconSlot.Visible", true);
        } else {
            commandBuilder.set("#HeldBuffIconSlot.Visible", false);
        }

        // Populate active boosts bar
        populateActiveBoosts(commandBuilder, skillComponent, username);

        // Set buffs bar: equipped-weapon combat stats plus averaged XP boost
        populateBuffsBar(commandBuilder, skillComponent, allFilteredIds, store, ref);

        // Build skill cards data
        List<SkillCardData> cards = new ArrayList<>();

        // Add Total Level card (only for ALL/overall view, not category-filtered)
        if (category == null) {
            SkillCardData totalCard = buildTotalLevelCard(store, ref, allFilteredIds, skillComponent, username, cmdRewardsConfig, treeConfig);
            cards.add(totalCard);
        }
        
        for (String skillId : allFilteredIds) {
            cards.add(buildSkillCard(store, ref, skillId, skillComponent, username, treeConfig, cmdRewardsConfig));
        }
        
        // Each append adds one card template to the grid; the index used in the selector must
        // match the append order.
        for (int i = 0; i < cards.size(); i++) {
            commandBuilder.append("#SkillGrid", SKILL_CARD_TEMPLATE);
            String cardSelector = "#SkillGrid[" + i + "]";
            populateSkillCard(commandBuilder, eventBuilder, cardSelector, cards.get(i), skillComponent, true);
        }
        
        HelpButtonUtil.install(commandBuilder, eventBuilder, "#GuideSlot", "en");

        // Event bindings (category nav + toggle are bound by the chrome rail)
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
            EventData.of("Action", "close"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#StatSourcesBtn",
            EventData.of("Action", "statSources"));
    }

    // ==================== Total Level Card ====================

    /**
     * Builds the "Total" card shown first in the overall view.
     * Shows summed stats across all skills and highlights boost if active.
     */
    private SkillCardData buildTotalLevelCard(
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            List<String> allFilteredIds,
            SkillComponent skills,
            String username,
            CommandRewardsConfig cmdRewardsConfig,
            SkillTreeConfig treeConfig) {
        SkillCardData card = new SkillCardData();
        card.isTotalCard = true;
        card.skillName = Msg.tr("ui.viewxp.total_level");
        card.level = getSkillsTotalLevel(store, ref, allFilteredIds);
        card.progress = 0.0;
        card.xpText = Msg.raw(formatXp(getSkillsTotalXp(store, ref, allFilteredIds)));
        
        // Accent color and background
        card.categoryColor = "#4a9eff";
        card.backgroundColor = "#1a2640";
        
        // Show all buffs summed from ALL claimed rewards across all skills
        Map<SkillRewardType, Double> allRewards = SkillTreeService.getActiveRewards(skills);
        List<BuffEntry> entries = new ArrayList<>();
        
        // Combat-targeted types are shown below with only their ALL-target value
        SkillRewardType[] combatTargetedTypes = {
            SkillRewardType.STAT_DAMAGE,
            SkillRewardType.CRITICAL_CHANCE,
            SkillRewardType.LIFESTEAL,
            SkillRewardType.PARRY_COUNTERATTACK,
            SkillRewardType.PARRY_REFLECT,
            SkillRewardType.PARRY_STAMINA_DRAIN,
            SkillRewardType.PARRY_STUN_DAMAGE
        };
        
        for (Map.Entry<SkillRewardType, Double> entry : allRewards.entrySet()) {
            SkillRewardType type = entry.getKey();
            
            // Skip LUCK type
            if (type == SkillRewardType.LUCK) continue;
            
            // Check if this is a combat-targeted type
            boolean isCombatTargeted = false;
            for (SkillRewardType ct : combatTargetedTypes) {
                if (type == ct) {
                    isCombatTargeted = true;
                    break;
                }
            }
            
            if (isCombatTargeted) {
                // Combat-targeted: skip - added separately below
            } else {
                // Non-combat-targeted rewards: show as-is
                Message buffText = RewardChipFormatter.formatRewardShortMsg(type, entry.getValue());
                if (buffText != null) {
                    entries.add(new BuffEntry(buffText, RewardChipFormatter.getRewardColor(type)));
                }
            }
        }
        
        // For each combat-targeted type, add its ALL-target value (no target suffix)
        for (SkillRewardType ct : combatTargetedTypes) {
            // Use getCombatRewardByExactTarget to get only ALL-target bonus
            double allValue = SkillTreeService.getCombatRewardByExactTarget(skills, ct, CombatTarget.ALL);
            // Zero or negative ALL-target values add no entry for that type.
            if (allValue > 0) {
                Message buffText = RewardChipFormatter.formatRewardShortMsg(ct, allValue);
                if (buffText != null) {
                    entries.add(new BuffEntry(buffText, RewardChipFormatter.getRewardColor(ct)));
                }
            }
        }
        
        card.buffEntries = entries;
        
        // Show tiers claimed / total tiers across all filtered skills
        int totalClaimed = 0;
        int totalTiers = 0;
        // Skills without a tree add neither claimed nor total tiers; if none of the filtered
        // skills has a tree the tier line is left unset.
        for (String id : allFilteredIds) {
            List<SkillTreeNode> nodes = treeConfig.getSkillTreeByName(id);
            if (!nodes.isEmpty()) {
                totalClaimed += skills.getClaimedTierCountByName(id);
                totalTiers += nodes.size();
            }
        }
        if (totalTiers > 0) {
            card.metaText = Msg.tr("ui.viewxp.tier_progress", totalClaimed, totalTiers);
        }

        // The rewards button needs both the feature enabled and at least one total-level reward
        // configured.
        boolean hasTotalRewards = cmdRewardsConfig.isEnabled()
            && !cmdRewardsConfig.getTotalLevelRewardsContainer().isEmpty();
        card.showRewardsBtn = hasTotalRewards;
        if (hasTotalRewards) {
            card.hasUnclaimedItems = hasUnclaimedTotalItems(skills, cmdRewardsConfig);
        }

        // Boost button for total card
        double avgMultiplier = 1.0;
        // Guards the division below; with no filtered skills the average stays at 1.0, so no
        // active boost is shown.
        if (!allFilteredIds.isEmpty()) {
            double totalBoost = 0;
            for (String id : allFilteredIds) {
                totalBoost += XpBoostService.getInstance().getTotalMultiplierByName(skills, username, id);
            }
            // The Total card's boost is the plain mean of per-skill multipliers, not a product;
            // with multipliers 1.5, 1.0 and 1.0 the average is about 1.167, shown as 17%.
            avgMultiplier = totalBoost / allFilteredIds.size();
        }
        // A multiplier of exactly 1.0 means no boost; only values above it highlight the button.
        boolean hasActiveBoost = avgMultiplier > 1.0;
        boolean hasAnyTokens = !XpBoostService.getInstance().getTokens(skills).isEmpty();
        card.showBoostBtn = hasActiveBoost || hasAnyTokens;
        card.hasActiveBoost = hasActiveBoost;
        // The multiplier is turned into a rounded percent gain, so 1.25 shows as 25.
        card.boostText = hasActiveBoost
            ? Msg.tr("ui.boosts.percent", (int) Math.round((avgMultiplier - 1.0) * 100))
            : Msg.tr("ui.boosts.tab");
        
        return card;
    }
    
    /**
     * Builds card data for a single skill.
     */
    private SkillCardData buildSkillCard(
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            String skillId,
            SkillComponent skills,
            String username,
            SkillTreeConfig treeConfig,
            CommandRewardsConfig cmdRewardsConfig) {

        SkillRegistry registry = SkillRegistry.getInstance();

        SkillCardData card = new SkillCardData();
        card.skillId = skillId;
        card.skillName = Messages.skillNameMsg(skillId);
        card.level = MMOSkillTreeAPI.getLevel(store, ref, skillId);
        card.progress = MMOSkillTreeAPI.getLevelProgress(store, ref, skillId);
        // Progress is a fraction between levels; 0.456 becomes 46 for the percent label.
        card.progressPercent = (int) Math.round(card.progress * 100);

        // XP text (current/needed format on single line)
        long xp = MMOSkillTreeAPI.getXp(store, ref, skillId);
        // The denominator is the XP threshold of the next level, so the card reads as current XP
        // over the XP for level + 1.
        long nextLevelXp = SkillComponent.getXpForLevel(card.level + 1);
        card.xpText = Msg.join(Msg.raw(formatXp(xp)), Msg.raw(" / "), Msg.raw(formatXp(nextLevelXp)));
        
        // Category color
        card.categoryColor = registry.getCategory(skillId).color();
        
        // Get claimed buff entries for this skill
        card.buffEntries = getSkillBuffEntries(skills, skillId);
        
        // Get tier progress from skill tree nodes
        List<SkillTreeNode> nodes = treeConfig.getSkillTreeByName(skillId);
        if (!nodes.isEmpty()) {
            int claimedTiers = skills.getClaimedTierCountByName(skillId);
            int totalTiers = nodes.size();
            card.metaText = Msg.tr("ui.viewxp.tier_progress", claimedTiers, totalTiers);
        }
        
        // Determine if skill has a tree
        boolean hasTree = !nodes.isEmpty();
        card.showTreeBtn = hasTree;
        
        // Check for unclaimed tree rewards
        if (hasTree) {
            Player player = store.getComponent(ref, Player.getComponentType());
            // The Player component can be null here; it is passed through to the visibility checks
            // as is.
            RewardStatus status = getRewardStatusByName(skills, skillId, card.level, treeConfig, player);
            card.treeRewardReady = status.hasRewardReady;
            // A pending next level takes precedence over the all-claimed hint; if a reward is
            // ready but none is pending and some remain unclaimed, no hint is set.
            if (status.nextRewardLevel > 0) {
                card.hintText = Msg.tr("ui.viewxp.next_reward_at", status.nextRewardLevel);
            } else if (status.allClaimed) {
                card.hintText = Msg.tr("ui.viewxp.all_claimed");
            }
        }
        
        // Check if skill has command/item rewards
        boolean hasSkillRewards = cmdRewardsConfig.isEnabled() && !cmdRewardsConfig.getLevelRewardsByName(skillId).isEmpty();
        boolean hasGlobalRewards = cmdRewardsConfig.isEnabled() && !cmdRewardsConfig.getGlobalSkillRewardsContainer().isEmpty();
        card.showRewardsBtn = hasSkillRewards || hasGlobalRewards;
        if (card.showRewardsBtn) {
            card.hasUnclaimedItems = hasUnclaimedItemsByName(skills, skillId, card.level, cmdRewardsConfig);
        }
        
        // Check if skill has any active boost for this player OR any token
        boolean hasPersonalBoost = hasPersonalBoostForSkillByName(skills, username, skillId);
        boolean hasTokens = hasTokensForSkillByName(skills, skillId);
        card.showBoostBtn = hasPersonalBoost || hasTokens; // Show if has personal boost or any tokens
        card.hasActiveBoost = hasPersonalBoost; // Highlight only for personal boost, not global
        if (hasPersonalBoost) {
            double multiplier = XpBoostService.getInstance().getTotalMultiplierByName(skills, username, skillId);
            card.boostText = Msg.tr("ui.boosts.percent", (int) Math.round((multiplier - 1.0) * 100));
        } else {
            card.boostText = Msg.tr("ui.boosts.tab");
        }
        
        // Rested XP badge
        SkillConfig restedCfg = SkillConfig.getInstance();
        // When rested XP is turned off the badge is forced to 0 regardless of the stored amount.
        if ("off".equalsIgnoreCase(restedCfg.getRestedXpMode())) {
            card.restedXp = 0;
        } else {
            card.restedXp = skills.getRestedXpByName(skillId);
        }
        
        return card;
    }
    
    /**
     * Populates a skill card with data using the template file.
     */
    private void populateSkillCard(
            UICommandBuilder commandBuilder,
            UIEventBuilder eventBuilder,
            String sel,
            SkillCardData card,
            SkillComponent skills,
            boolean interactive
    ) {
        // All selector paths must include sel prefix - template nested within
        // Set icon (if available)
        String iconItemId = card.skillId != null ? SkillDisplayUtil.resolveSkillIconItemId(card.skillId) : null;
        if (iconItemId != null) {
            ItemGridSlot slot = new ItemGridSlot(new ItemStack(iconItemId, 1));
            if (card.skillName != null) slot.setName(flatten(card.skillName));
            commandBuilder.set(sel + " #CardIconRow.Visible", true);
            commandBuilder.set(sel + " #CardIconGrid.Slots", List.of(slot));
        }
        
        // Set skill name
        if (card.skillName != null) commandBuilder.set(sel + " #CardSkillName.TextSpans", card.skillName);
        
        // Set level (bigger via style)
        commandBuilder.set(sel + " #CardLevel.TextSpans", Msg.tr("ui.viewxp.level_prefix", card.level));
        
        // Set XP text (single line: current / next)
        commandBuilder.set(sel + " #CardXpText.TextSpans", card.xpText);
        
        // Set category strip background (left edge, colored)
        commandBuilder.set(sel + " #CategoryStrip.Background", card.categoryColor);
        
        // Set progress bar value (no color change)
        commandBuilder.set(sel + " #CardProgress.Value", card.progress);
        
        // Set percent text
        commandBuilder.set(sel + " #CardPercent.TextSpans", Msg.tr("ui.fmt.percent", card.progressPercent));
        
        // Add colored buff labels (each buff with its own color)
        if (!card.buffEntries.isEmpty()) {
            String buffsRowSel = sel + " #CardBuffsRow";
            // Each buff gets its own label template appended and addressed by index b within the
            // row.
            for (int b = 0; b < card.buffEntries.size(); b++) {
                BuffEntry entry = card.buffEntries.get(b);
                commandBuilder.append(buffsRowSel, CARD_BUFF_LABEL_TEMPLATE);
                String labelSel = buffsRowSel + "[" + b + "]";
                commandBuilder.set(labelSel + ".TextSpans", entry.text);
                // Color the label
                commandBuilder.set(labelSel + ".Style.TextColor", entry.color);
            }
        }
        
        // Meta text (tier progress)
        if (card.metaText != null) commandBuilder.set(sel + " #CardMetaText.TextSpans", card.metaText);
        
        // Hint text (next reward at level)
        if (card.hintText != null) commandBuilder.set(sel + " #CardHintText.TextSpans", card.hintText);
        
        // Card background color
        if (card.backgroundColor != null) commandBuilder.set(sel + " #CardInner.Background", card.backgroundColor);
        
        // Tree button
        if (card.showTreeBtn) {
            commandBuilder.set(sel + " #TreeBtn.Visible", true);
            commandBuilder.set(sel + " #TreeBtnSpacer.Visible", true);
            // Set reward ready styling if applicable
            if (card.treeRewardReady) {
                commandBuilder.set(sel + " #TreeBtn.Text", Msg.tr("ui.viewxp.reward_ready"));
                commandBuilder.set(sel + " #TreeBtn.Style.Default.Background", "#3d2e1a");
                commandBuilder.set(sel + " #TreeBtn.Style.Default.LabelStyle.TextColor", "#ffaa4a");
                commandBuilder.set(sel + " #TreeBtn.Style.Hovered.Background", "#4d3e2a");
                commandBuilder.set(sel + " #TreeBtn.Style.Hovered.LabelStyle.TextColor", "#ffcc6a");
            } else {
                commandBuilder.set(sel + " #TreeBtn.Text", Msg.tr("ui.viewxp.view_tree"));
            }
            if (interactive) {
                eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    sel + " #TreeBtn",
                    EventData.of("Action", "tree").append("Skill", card.skillId)
                );
            }
        }
        
        // Rewards button
        if (card.showRewardsBtn) {
            commandBuilder.set(sel + " #RewardsBtn.Visible", true);
            commandBuilder.set(sel + " #RewardsBtnSpacer.Visible", true);
            if (card.hasUnclaimedItems) {
                commandBuilder.set(sel + " #RewardsBtn.Text", Msg.tr("ui.viewxp.claim_items"));
            } else {
                commandBuilder.set(sel + " #RewardsBtn.Text", Msg.tr("ui.viewxp.view_items"));
                // Fade out when no unclaimed items
                commandBuilder.set(sel + " #RewardsBtn.Style.Default.Background", "#1a2233");
                commandBuilder.set(sel + " #RewardsBtn.Style.Default.LabelStyle.TextColor", "#96a9be");
                commandBuilder.set(sel + " #RewardsBtn.Style.Hovered.Background", "#2a3243");
                commandBuilder.set(sel + " #RewardsBtn.Style.Hovered.LabelStyle.TextColor", "#b6c9de");
            }
            if (interactive) {
                // For total card, use special "TOTAL" skill ID
                String skillEventValue = card.isTotalCard ? "TOTAL" : card.skillId;
                eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    sel + " #RewardsBtn",
                    EventData.of("Action", "skillRewards").append("Skill", skillEventValue)
                );
            }
        }
        
        // Boost button
        if (card.showBoostBtn) {
            commandBuilder.set(sel + " #BoostBtn.Visible", true);
            Message boostText = card.boostText;
            if (boostText != null) ZigRichButton.text(commandBuilder, sel + " #BoostBtn", boostText);
            // Grey styling when there's no active boost.
            if (!card.hasActiveBoost) {
                commandBuilder.set(sel + " #BoostBtn.Style.Default.Background", "#1a2233");
                commandBuilder.set(sel + " #BoostBtn.Style.Hovered.Background", "#2a3243");
                ZigRichButton.color(commandBuilder, sel + " #BoostBtn", "#96a9be");
            }
            if (interactive) {
                eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    sel + " #BoostBtn",
                    EventData.of("Action", "boosts")
                );
            }
        }
        
        // Rested XP badge
        if (card.restedXp > 0) {
            commandBuilder.set(sel + " #CardRestedBadge.TextSpans", Msg.tr("ui.skillcard.rested_badge", card.restedXp));
        } else {
            // Always set, so an empty span clears the badge when there is no rested XP.
            commandBuilder.set(sel + " #CardRestedBadge.TextSpans", Msg.raw(""));
        }
    }

    // ==================== Helper Methods ====================
    
    /**
     * Check if a skill has unclaimed command/item rewards by skill ID.
     */
    private boolean hasUnclaimedItemsByName(SkillComponent skills, String skillId, int playerLevel, CommandRewardsConfig config) {
        // Check skill-specific rewards
        LevelRewards levelRewards = config.getLevelRewardsByName(skillId);
        // Reward levels above the player's current level are skipped; indexes are per level and
        // must match the positions used when the reward was claimed.
        for (int level : levelRewards.getLevels()) {
            if (playerLevel < level) continue;
            
            List<CommandRewardEntry> rewards = levelRewards.getRewardsForLevel(level);
            for (int i = 0; i < rewards.size(); i++) {
                // Entries that are not displayable never count as unclaimed, so hidden rewards
                // cannot light up the claim button.
                if (!CommandRewardService.isRewardDisplayable(rewards.get(i))) continue;
                // Skill-specific claims are keyed by the upper-cased skill id, while global
                // rewards use a separate "GLOBAL_SKILL_" prefixed key, so the two claim sets never
                // collide.
                if (!CommandRewardService.isRewardClaimed(skills, skillId.toUpperCase(Locale.ROOT), level, i)) {
                    return true;
                }
            }
        }
        
        // Check global skill rewards
        LevelRewards globalRewards = config.getGlobalSkillRewardsContainer();
        String globalKey = "GLOBAL_SKILL_" + skillId.toUpperCase(Locale.ROOT);
        for (int level : globalRewards.getLevels()) {
            if (playerLevel < level) continue;
            
            List<CommandRewardEntry> rewards = globalRewards.getRewardsForLevel(level);
            for (int i = 0; i < rewards.size(); i++) {
                if (!CommandRewardService.isRewardDisplayable(rewards.get(i))) continue;
                if (!CommandRewardService.isRewardClaimed(skills, globalKey, level, i)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Check if the total level card has unclaimed rewards.
     */
    private boolean hasUnclaimedTotalItems(SkillComponent skills, CommandRewardsConfig config) {
        // Total-level rewards are checked against the summed level from the component, with claims
        // stored under the "TOTAL" key.
        int totalLevel = skills.getSummedTotalLevel();
        LevelRewards totalRewards = config.getTotalLevelRewardsContainer();
        
        for (int level : totalRewards.getLevels()) {
            if (totalLevel < level) continue;
            
            List<CommandRewardEntry> rewards = totalRewards.getRewardsForLevel(level);
            for (int i = 0; i < rewards.size(); i++) {
                if (!CommandRewardService.isRewardDisplayable(rewards.get(i))) continue;
                if (!CommandRewardService.isRewardClaimed(skills, "TOTAL", level, i)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Check if player has any tokens that apply to the given skill by name.
     */
    private boolean hasTokensForSkillByName(SkillComponent skills, String skillId) {
        for (BoostToken token : XpBoostService.getInstance().getTokens(skills)) {
            if (token.getTarget().appliesByName(skillId)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check if player has a personal (non-global) boost for the given skill by name.
     */
    private boolean hasPersonalBoostForSkillByName(SkillComponent skills, String username, String skillId) {
        for (ActiveBoost boost : XpBoostService.getInstance().getActiveBoostsForPlayer(skills, username)) {
            // Excludes ALL_PLAYERS boosts, so only boosts scoped to this player qualify.
            if (boost.getScope() != BoostScope.ALL_PLAYERS && 
                    boost.appliesToByName(skillId)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Populate the buffs bar with the averaged XP boost across filtered skills and
     * equipped-weapon combat stats based on the weapon the player holds.
     */
    private void populateBuffsBar(UICommandBuilder commandBuilder, SkillComponent skills, List<String> filteredSkillIds,
                                  Store<EntityStore> store, Ref<EntityStore> ref) {
        // Get player's currently held weapon and its combat skill
        Player player = store.getComponent(ref, Player.getComponentType());
        ItemStack equippedItem = player != null ? PlayerAccess.activeHotbarItem(store, ref) : null;
        CombatWeaponUtil.CombatSkillResult equippedSkill = CombatWeaponUtil.resolveCombatSkillFromItem(equippedItem);
        
        // Calculate totals only if weapon has a combat skill
        double damage = 0;
        double lifesteal = 0;
        double combo = 0;
        double flatDamage = 0;
        double flatLifesteal = 0;
        double flatCombo = 0;
        // Combat values are resolved only when the held item maps to a skill in the COMBAT
        // category; otherwise damage, lifesteal, combo and their flat parts all stay 0 and the
        // title is left as set by the template.
        boolean isCombat = SkillRegistry.getInstance().getCategory(equippedSkill.getSkillId())
                == SkillCategory.COMBAT;
        if (isCombat) {
            damage = SkillTreeService.resolveDamageBonus(store, ref, skills, equippedSkill);
            lifesteal = SkillTreeService.resolveLifesteal(store, ref, skills, equippedSkill);
            combo = SkillTreeService.resolveComboFinisher(store, ref, skills, equippedSkill.getSkillId());
            // Flat (fixed-amount) combat modifiers (no target here - target-agnostic).
            flatDamage = SkillTreeService.resolveFlatDamage(store, ref, skills, equippedSkill, null, 1.0, 1.0);
            flatLifesteal = SkillTreeService.resolveFlatLifesteal(store, ref, skills, equippedSkill, 1.0, 1.0);
            flatCombo = SkillTreeService.resolveFlatComboFinisher(store, ref, skills, equippedSkill.getSkillId(), null, 1.0, 1.0);
            // Mastery bonuses fold into the same summed values; no target is available on this page.
            MasteryService mastery = MasteryService.getInstance();
            damage += mastery.getConditionalDamagePercentResidual(skills, equippedSkill, null, 1.0, 1.0);
            lifesteal += 0; // mastery lifesteal has no residual on this page
            flatDamage += mastery.getConditionalDamageFlatResidual(skills, equippedSkill, null, 1.0, 1.0);
            flatLifesteal += mastery.getSwingFlatLifestealBonus(skills, equippedSkill, 1.0, 1.0);
            flatCombo += mastery.getSwingFlatComboFinisherBonus(skills, equippedSkill, null, 1.0, 1.0);
            // Title names the equipped combat skill.
            Message skillName = Messages.skillNameMsg(equippedSkill.getSkillName());
            commandBuilder.set("#BuffsTitle.TextSpans",
                    Msg.join(Msg.tr("ui.viewxp.buffs_title"), Msg.raw(" ("), skillName, Msg.raw(")")));
        }
        
        // Block and fall reduction are resolved for every held item, not just combat weapons.
        double blockBonus = SkillTreeService.resolveDefenseReduction(store, ref, skills);
        
        // XP boost is the average multiplier across the displayed skills
        String username = playerRef.getUsername();
        double xpBoostMultiplier = 1.0; // Default to 1.0 (100%) to show base value
        
        // Same averaging as the Total card; an empty skill list leaves the multiplier at 1.0,
        // which displays as a zero gain after subtracting 1.0 below.
        if (!filteredSkillIds.isEmpty()) {
            double totalBoost = 0;
            for (String skillId : filteredSkillIds) {
                totalBoost += XpBoostService.getInstance()
                    .getTotalMultiplierByName(skills, username, skillId);
            }
            xpBoostMultiplier = totalBoost / filteredSkillIds.size();
        }
        
        // The boost is shown as the gain over the base, so an average multiplier of 1.1 is passed
        // as 0.1.
        commandBuilder.set("#BuffXpBoost.TextSpans", Msg.tr("ui.viewxp.buff_xp_format",
                StatValueText.signed(xpBoostMultiplier - 1.0, StatSourceAggregator.StatKey.XP_BOOST_PCT)));
        commandBuilder.set("#BuffDamage.TextSpans", Msg.tr("ui.viewxp.buff_dmg_format",
                StatValueText.signed(damage, StatSourceAggregator.StatKey.DAMAGE_PCT)));

        // Crit / block / fall are rendered against their stat ceilings.
        double summedCrit = isCombat ? SkillTreeService.summedCriticalChance(store, ref, skills, equippedSkill) : 0.0;
        double fallReduction = SkillTreeService.resolveFallDamageReduction(store, ref, skills);
        commandBuilder.set("#BuffBlock.TextSpans", Msg.tr("ui.viewxp.buff_blk_format",
                CappedStatText.of(blockBonus, StatSourceAggregator.StatKey.BLOCK_PCT)));
        commandBuilder.set("#BuffCrit.TextSpans", Msg.tr("ui.viewxp.buff_crit_format",
                CappedStatText.of(summedCrit, StatSourceAggregator.StatKey.CRIT_PCT)));
        commandBuilder.set("#BuffLifesteal.TextSpans", Msg.tr("ui.viewxp.buff_steal_format",
                StatValueText.signed(lifesteal, StatSourceAggregator.StatKey.LIFESTEAL_PCT)));
        commandBuilder.set("#BuffFall.TextSpans", Msg.tr("ui.viewxp.buff_fall_format",
                CappedStatText.bare(fallReduction, StatSourceAggregator.StatKey.FALL_PCT)));
        commandBuilder.set("#BuffCombo.TextSpans", Msg.tr("ui.viewxp.buff_combo_format",
                StatValueText.signed(combo, StatSourceAggregator.StatKey.COMBO_PCT)));

        // Flat (fixed-amount) combat bonuses on a second line, under a "Flat" header to set them apart from the % values.
        commandBuilder.set("#BuffsFlatTitle.TextSpans", Msg.tr("ui.viewxp.buffs_flat_title"));
        commandBuilder.set("#BuffFlatDamage.TextSpans", Msg.tr("ui.viewxp.buff_flat_dmg_format",
                StatValueText.signed(flatDamage, StatSourceAggregator.StatKey.FLAT_DAMAGE)));
        commandBuilder.set("#BuffFlatLifesteal.TextSpans", Msg.tr("ui.viewxp.buff_flat_steal_format",
                StatValueText.signed(flatLifesteal, StatSourceAggregator.StatKey.FLAT_LIFESTEAL)));
        commandBuilder.set("#BuffFlatCombo.TextSpans", Msg.tr("ui.viewxp.buff_flat_combo_format",
                StatValueText.signed(flatCombo, StatSourceAggregator.StatKey.FLAT_COMBO)));

        // Contextual hint (at most one): either the player hasn't unlocked anything yet, or crit is capped.
        Message hint = null;
        if (skills.getTotalClaimedRewardCount() == 0) {
            hint = Msg.tr("ui.viewxp.buffs_hint_none");
        } else if (StatCeilings.reached(StatSourceAggregator.StatKey.CRIT_PCT, summedCrit)) {
            hint = Msg.tr("ui.viewxp.buffs_hint_crit_capped");
        }
        if (hint != null) {
            commandBuilder.set("#BuffHint.TextSpans", hint);
            commandBuilder.set("#BuffHint.Visible", true);
        }
    }

    /**
     * Populate the active boosts bar with currently active boosts.
     * Shows up to 3 boosts with multiplier, target, and time remaining.
     */
    private void populateActiveBoosts(UICommandBuilder commandBuilder, SkillComponent skills, String username) {
        XpBoostService boostService = XpBoostService.getInstance();
        List<ActiveBoost> boosts = boostService.getActiveBoostsForPlayer(skills, username);
        // Live boost rules fill the slots left after the player's active boosts.
        List<BoostRuleRows.Row> eventRows = BoostRuleRows.rows(boostService.getLiveRules(skills));
        
        // Hides the bar and its spacer and skips the slot loops when there is nothing to show, so
        // no slot is set visible.
        if (boosts.isEmpty() && eventRows.isEmpty()) {
            commandBuilder.set("#ActiveBoostsBar.Visible", false);
            commandBuilder.set("#ActiveBoostsSpacer.Visible", false);
            return;
        }
        
        commandBuilder.set("#ActiveBoostsBar.Visible", true);
        commandBuilder.set("#ActiveBoostsSpacer.Visible", true);
        
        // Show up to 3 boosts; each used slot is set visible.
        int slot = 0;
        // Both i and slot advance together here, so after this loop slot equals the number of
        // boost rows written (at most 3), and the event loop below continues from that slot.
        for (int i = 0; i < boosts.size() && slot < 3; i++, slot++) {
            ActiveBoost boost = boosts.get(i);
            String selector = "#ActiveBoost" + (slot + 1);

            // Format: [G]/[P] <multiplier> <target> - <time remaining>
            String scope = boost.getScope() == BoostScope.ALL_PLAYERS ? "[G]" : "[P]";
            Message text = Msg.join(Msg.raw(scope), Msg.raw(" "),
                    Msg.tr("ui.boosts.desc_active", StatValueText.factor(boost.getMultiplier()), Messages.boostTargetNameMsg(boost.getTarget())),
                    Msg.raw(" - "), DurationText.remaining(boost.getRemainingMs()));

            commandBuilder.set(selector + ".TextSpans", text);
            commandBuilder.set(selector + ".Visible", true);

            // Color based on scope
            String color = boost.getScope() == BoostScope.ALL_PLAYERS ? "#4a9eff" : "#4aff7f";
            commandBuilder.set(selector + ".Style.TextColor", color);
        }

        // Event rows occupy the slots right after the active boosts (capped at 3 slots total).
        for (int i = 0; i < eventRows.size() && slot < 3; i++, slot++) {
            BoostRuleRows.Row row = eventRows.get(i);
            String selector = "#ActiveBoost" + (slot + 1);
            // Format: [E] <multiplier> <target> - <rule title>
            Message text = Msg.join(Msg.raw("[E]"), Msg.raw(" "),
                    Msg.tr("ui.boosts.desc_active", StatValueText.factor(row.multiplier()), Messages.boostTargetNameMsg(row.target())),
                    Msg.raw(" - "), row.title());
            commandBuilder.set(selector + ".TextSpans", text);
            commandBuilder.set(selector + ".Visible", true);
            commandBuilder.set(selector + ".Style.TextColor", "#ff9f43"); // orange = the active event, distinct from the blue/green boosts
        }
        
        // Hide the slots that are still empty.
        for (int i = slot; i < 3; i++) {
            commandBuilder.set("#ActiveBoost" + (i + 1) + ".Visible", false);
        }
    }

    /**
     * Gets combined buff entries with unique colors per type.
     * Sums values for the same buff type across different claimed nodes.
     */
    private List<BuffEntry> getSkillBuffEntries(SkillComponent skills, String skillId) {
        // Get tree nodes for this skill
        SkillTreeConfig config = SkillTreeConfig.getInstance();
        List<SkillTreeNode> nodes = config.getSkillTreeByName(skillId);
        
        // Skills without a tree have no claimable buffs, so the card gets an empty list.
        if (nodes.isEmpty()) {
            return List.of();
        }
        
        // Collect and sum buffs from ALL claimed rewards
        Map<SkillRewardType, Double> totals = new EnumMap<>(SkillRewardType.class);
        
        for (SkillTreeNode node : nodes) {
            if (node == null) continue;
            
            int tier = node.getTier();
            List<String> claimedIds = skills.getClaimedRewardIdsByName(skillId, tier);
            if (claimedIds.isEmpty()) continue;
            
            for (String rewardId : claimedIds) {
                // Claimed ids that no longer match any choice on the node are ignored rather than
                // failing.
                SkillReward reward = node.getChoices().stream()
                    .filter(r -> r.getId().equals(rewardId))
                    .findFirst()
                    .orElse(null);
                
                // Only rewards that can be summed on a skill card are shown
                if (reward != null && RewardChipFormatter.isSummableOnSkillCard(reward, skillId)) {
                    SkillRewardType type = reward.getType();
                    double value = reward.getValue();
                    
                    // Sum all values regardless of target
                    totals.merge(type, value, Double::sum);
                }
            }
        }
        
        // Convert to BuffEntry list with colors
        List<BuffEntry> entries = new ArrayList<>();
        for (Map.Entry<SkillRewardType, Double> entry : totals.entrySet()) {
            Message buffText = RewardChipFormatter.formatRewardShortMsg(entry.getKey(), entry.getValue());
            if (buffText != null) {
                entries.add(new BuffEntry(buffText, RewardChipFormatter.getRewardColor(entry.getKey())));
            }
        }
        return entries;
    }

    /**
     * Result class for reward status check.
     */
    private static class RewardStatus {
        boolean hasRewardReady = false;
        int nextRewardLevel = 0;
        boolean allClaimed = false;
    }
    
    /**
     * Check reward status using skill name directly.
     */
    private RewardStatus getRewardStatusByName(SkillComponent skills, String skillId, int currentLevel, SkillTreeConfig config, Player player) {
        RewardStatus status = new RewardStatus();

        List<SkillTreeNode> nodes = config.getSkillTreeByName(skillId);
        if (nodes.isEmpty()) {
            return status;
        }

        boolean foundUnclaimed = false;
        for (SkillTreeNode node : nodes) {
            if (node == null) continue;
            // Nodes with no reward visible to this player are ignored entirely, so they cannot
            // block the all-claimed state.
            if (!RewardVisibility.hasVisibleReward(node, player)) continue;

            int tier = node.getTier();
            int claimedCount = skills != null ? skills.getClaimedCountByName(skillId, tier) : 0;
            // Required count honours which rewards are visible to this player.
            int requiredCount = RewardVisibility.effectiveChoicesRequired(node, player);

            // A node counts as done once the claimed count reaches the visible choices required,
            // even if more choices exist.
            if (claimedCount >= requiredCount) {
                continue;
            }

            foundUnclaimed = true;
            int levelRequired = node.getLevelRequired();

            // An unlocked but unclaimed node marks a reward as ready and does not set the
            // next-level hint.
            if (currentLevel >= levelRequired) {
                status.hasRewardReady = true;
                continue;
            }

            // Keeps the first locked level in node order, not necessarily the lowest.
            if (status.nextRewardLevel == 0) {
                status.nextRewardLevel = levelRequired;
            }
        }

        // Also true when every node was skipped as invisible, since nothing unclaimed was found.
        if (!foundUnclaimed) {
            status.allClaimed = true;
        }

        return status;
    }
    
    /**
     * Gets the list of skill IDs to show based on category filter and per-player unlock visibility.
     * Delegates to the shared {@link SkillFilterUtil}.
     */
    private List<String> getFilteredSkillIds(Player player) {
        return SkillFilterUtil.getAvailableSkillIds(player, category);
    }
    
    /**
     * Gets the summed total level for a list of skills.
     */
    private int getSkillsTotalLevel(Store<EntityStore> store, Ref<EntityStore> ref, List<String> skillIds) {
        int total = 0;
        for (String id : skillIds) {
            int level = MMOSkillTreeAPI.getLevel(store, ref, id);
            // Only levels above 1 count toward the sum, so a skill still at level 1 (or lower)
            // adds nothing; with levels 1, 5 and 3 the total is 8, not 9.
            if (level > 1) total += level;
        }
        return total;
    }
    
    /**
     * Gets the summed total XP for a list of skills.
     */
    private long getSkillsTotalXp(Store<EntityStore> store, Ref<EntityStore> ref, List<String> skillIds) {
        long total = 0;
        for (String id : skillIds) {
            total += MMOSkillTreeAPI.getXp(store, ref, id);
        }
        return total;
    }

    /**
     * Formats XP for display in compact form.
     */
    private String formatXp(long xp) {
        return NumberFormatter.compact(xp, 1000L);
    }

    /** Flattens a composed {@link Message} to a plain string (for slot labels). */
    @Nonnull
    private static String flatten(@Nonnull Message msg) {
        // A null plain-string result becomes an empty name rather than propagating null into the
        // slot.
        String s = MessageUtil.formatMessageToPlainString(msg.getFormattedMessage());
        return s != null ? s : "";
    }

    @Override
    public void handleDataEvent(
        @Nonnull Ref<EntityStore> ref,
        @Nonnull Store<EntityStore> store,
        @Nonnull ViewXpEventData data
    ) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Offer the click to the chrome rail first; a miss falls through to route(),
        // and anything route() doesn't handle gets an empty answer.
        if (rail.handle(data.menu, store, ref, player, this::answer)) return;
        // A null player or an action route() does not own still gets an empty update so the client
        // is always answered.
        if (player == null || !route(ref, store, player, data)) {
            answer();
        }
    }

    /**
     * Dispatches the non-nav actions: close plus the per-skill tree / rewards /
     * boosts / stat-sources openers. Returns true if it owned the page transition.
     */
    private boolean route(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                          @Nonnull Player player, @Nonnull ViewXpEventData data) {
        if ("close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return true;
        }
        if ("tree".equals(data.action) && data.skill != null) {
            // Open skill tree page for the clicked skill.
            player.getPageManager().openCustomPage(ref, store, new SkillTreePage(playerRef, data.skill));
            return true;
        }
        if ("skillRewards".equals(data.action) && data.skill != null) {
            // With command rewards disabled the click is not handled and falls back to an empty
            // answer.
            if (!CommandRewardsConfig.getInstance().isEnabled()) {
                return false;
            }
            if ("TOTAL".equals(data.skill)) {
                // Open with totalLevel flag for total card rewards
                player.getPageManager().openCustomPage(ref, store, new ItemRewardsPage(playerRef, "MINING", true));
            } else {
                // Open with specific skill ID for skill or global rewards
                player.getPageManager().openCustomPage(ref, store, new ItemRewardsPage(playerRef, data.skill));
            }
            return true;
        }
        if ("boosts".equals(data.action)) {
            // Open boosts page when boost button is clicked
            player.getPageManager().openCustomPage(ref, store, new BoostPage(playerRef));
            return true;
        }
        if ("statSources".equals(data.action)) {
            // Open the full stat-breakdown page.
            player.getPageManager().openCustomPage(ref, store, new StatBreakdownPage(playerRef));
            return true;
        }
        // Blank or missing skill values are not routed, leaving the empty answer.
        if ("selectHeldSkill".equals(data.action) && data.skill != null && !data.skill.isBlank()) {
            // Open the stat-breakdown page for the clicked skill.
            player.getPageManager().openCustomPage(ref, store, new StatBreakdownPage(playerRef, data.skill, null));
            return true;
        }
        if ("openTutorial".equals(data.action)) {
            // Manual (non-autoshow) open of the tutorial.
            player.getPageManager().openCustomPage(ref, store, new OnboardingPage(playerRef, false));
            return true;
        }
        return false;
    }

    /**
     * Sends an update with no commands and no bindings and false for the clear flag, leaving the
     * page as it is.
     */
    private void answer() {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    // ==================== Helper Classes ====================

    private static class SkillCardData {
        boolean isTotalCard = false;
        @Nullable String skillId;
        @Nullable Message skillName;
        int level = 0;
        double progress = 0;
        int progressPercent = 0;
        Message xpText = Msg.raw("");
        List<BuffEntry> buffEntries = new ArrayList<>(); // Colored buff entries
        @Nullable Message metaText;
        @Nullable Message hintText;
        String categoryColor = "#4a9eff";
        @Nullable String backgroundColor;
        boolean showTreeBtn = false;
        boolean treeRewardReady = false;
        boolean showRewardsBtn = false;
        boolean hasUnclaimedItems = false;
        boolean showBoostBtn = false;
        boolean hasActiveBoost = false;
        @Nullable Message boostText;
        long restedXp = 0; // rested-XP badge amount (0 = none)
    }
    
    private static class BuffEntry {
        final Message text;
        final String color;
        
        BuffEntry(Message text, String color) {
            this.text = text;
            this.color = color;
        }
    }

    public static class ViewXpEventData {
        public String action;
        public String skill;
        /**
         * Decoded from the "Menu" key; stays null on clicks bound only with Action (and Skill).
         */
        public String menu;   // chrome left-rail category id; null on Action-only clicks

        /**
         * The keys "Action", "Skill" and "Menu" must match the EventData keys used in the
         * bindings, or the fields decode as null.
         */
        public static final BuilderCodec<ViewXpEventData> CODEC = BuilderCodec.builder(
                ViewXpEventData.class, ViewXpEventData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING),
                (data, value, extraInfo) -> data.action = value, (data, extraInfo) -> data.action)
            .add()
            .append(new KeyedCodec<>("Skill", Codec.STRING),
                (data, value, extraInfo) -> data.skill = value, (data, extraInfo) -> data.skill)
            .add()
            .append(new KeyedCodec<>("Menu", Codec.STRING),
                (data, value, extraInfo) -> data.menu = value, (data, extraInfo) -> data.menu)
            .add()
            .build();
    }
}
