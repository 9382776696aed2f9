/*
 * Renders an admin page for editing skill tree overrides, one skill and one tier at a time, and
 * applies the admin's edits to the shared SkillTreeConfig. build draws the whole page from the
 * instance's selection state (category, skill, tier) and its draft form values, and binds every
 * clickable element to an Action string. handleDataEvent receives the decoded client events. Text
 * field events only store the typed value and return without redrawing. Action events change the
 * config, set a status message, revalidate online players and then call refreshPage, which reopens
 * this same instance so build runs again with the state kept.
 */
package com.eltavan.mmoskilltree.pages.admin;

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
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One instance lives for the whole editing session, because refreshPage reopens this object rather
 * than a new one, so its fields carry the selection and the draft reward between renders.
 */
public class SkillTreeOverridesPage extends InteractiveCustomUIPage<SkillTreeOverridesPage.SkillTreeOverridesEventData> {
    
    private static final String LAYOUT = "Pages/SkillTreeOverridesPage.ui";
    private static final String REWARD_ROW_TEMPLATE = "Pages/SkillTreeRewardRow.ui";
    private static final String SKILL_BUTTON_TEMPLATE = "Pages/SkillButton.ui";
    private static final String TIER_BUTTON_TEMPLATE = "Pages/SkillTreeTierButton.ui";
    
    /**
     * CATEGORIES and CATEGORY_TAB_IDS are parallel arrays: the tab at index i stands for the
     * category at index i, so both must keep the same order and length.
     */
    private static final String[] CATEGORIES = {"Gathering", "Combat", "Crafting", "Misc"};
    private static final String[] CATEGORY_TAB_IDS = {"#TabGathering", "#TabCombat", "#TabCrafting", "#TabMisc"};
    /**
     * Status colours shared by the tier status label, the tier buttons and the reward rows:
     * default, overridden, disabled, and a reward that exists only in an override.
     */
    private static final String COLOR_DEFAULT = "#4aff7f";
    private static final String COLOR_OVERRIDDEN = "#ffaa4a";
    private static final String COLOR_DISABLED = "#ff4a4a";
    private static final String COLOR_ADDED = "#4a9eff";
    
    /**
     * The current selection. currentSkillId stays null until the first build picks a skill, and
     * currentTier is a zero-based tier index.
     */
    private String currentCategory = "Gathering";
    private @Nullable String currentSkillId = null;
    private int currentTier = 0;

    /**
     * Draft values of the add-reward form, updated one field at a time by text events. The two
     * tier-info drafts are also written back by build from the current node.
     */
    private String idInput = "";
    private String typeInput = "";
    private String valueInput = "";
    private String displayInput = "";
    private String descInput = "";
    private String targetInput = "";
    private String levelRequiredInput = "";
    private String choicesRequiredInput = "";

    /**
     * Status line under the add form. handleDataEvent clears it before each admin action, so a
     * render shows only the latest action's result.
     */
    private @Nullable Message statusMessage = null;
    private boolean statusIsError = false;
    
    /**
     * Players may dismiss the page themselves, and client events are decoded with the nested
     * CODEC.
     */
    public SkillTreeOverridesPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, SkillTreeOverridesEventData.CODEC);
    }
    
    /**
     * Builds the full page. The layout is appended first so every later selector resolves inside
     * it. Without admin permission only the title and the navigation stay usable. Otherwise it
     * draws, in order: tabs, skill buttons, tier buttons, the tier info fields, the tier status,
     * the reward rows and the form. Event bindings are registered last.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, 
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        cmd.append(LAYOUT);
        
        Player player = store.getComponent(ref, Player.getComponentType());
        
        // Non-admins see every editing section hidden, but navigation is still bound so they can
        // close the page or go back.
        if (!PermissionUtil.hasAdminPermission(player)) {
            cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.no_permission"));
            cmd.set("#CategoryTabs.Visible", false);
            cmd.set("#SkillSelector.Visible", false);
            cmd.set("#TierSelector.Visible", false);
            cmd.set("#TierInfo.Visible", false);
            cmd.set("#TableHeader.Visible", false);
            cmd.set("#RewardList.Visible", false);
            cmd.set("#AddSection.Visible", false);
            bindNavigationEvents(events);
            return;
        }
        
        SkillTreeConfig config = SkillTreeConfig.getInstance();
        
        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.skilltreeoverrides.title"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));

        updateCategoryTabs(cmd);

        cmd.set("#SkillSelector.Visible", true);
        List<String> categorySkills = selectableSkills(currentCategory);
        // Picks a new skill when none is set or when the stored id is not in the current category,
        // compared ignoring case. For an empty category the first enabled skill of any category is
        // used, so currentSkillId is never null past this point.
        if (currentSkillId == null || !containsIgnoreCase(categorySkills, currentSkillId)) {
            currentSkillId = categorySkills.isEmpty() ? fallbackSkillId() : categorySkills.get(0);
        }
        buildSkillSelector(cmd, events, categorySkills);
        
        cmd.set("#CurrentSkill.TextSpans", Messages.skillNameMsg(currentSkillId));

        buildTierSelector(cmd, events, config);

        // When the node exists, the tier info fields are reloaded from it on every render. For a
        // missing node the last typed values are shown again.
        SkillTreeNode currentNode = config.getNodeByName(currentSkillId, currentTier);
        if (currentNode != null) {
            levelRequiredInput = String.valueOf(currentNode.getLevelRequired());
            choicesRequiredInput = String.valueOf(currentNode.getChoicesRequired());
        }
        cmd.set("#LevelRequiredField.Value", levelRequiredInput);
        cmd.set("#ChoicesRequiredField.Value", choicesRequiredInput);

        // Status precedence: disabled wins over overridden, and a tier is shown as default only
        // when neither applies.
        if (config.isTierDisabledByName(currentSkillId, currentTier)) {
            cmd.set("#TierStatus.TextSpans", Msg.tr("ui.skilltreeoverrides.status.disabled"));
            cmd.set("#TierStatus.Style.TextColor", COLOR_DISABLED);
        } else if (!config.isDefaultByName(currentSkillId, currentTier)) {
            cmd.set("#TierStatus.TextSpans", Msg.tr("ui.skilltreeoverrides.status.overridden"));
            cmd.set("#TierStatus.Style.TextColor", COLOR_OVERRIDDEN);
        } else {
            cmd.set("#TierStatus.TextSpans", Msg.tr("ui.skilltreeoverrides.status.default"));
            cmd.set("#TierStatus.Style.TextColor", COLOR_DEFAULT);
        }

        buildRewardList(cmd, events, config);

        cmd.set("#IdField.Value", idInput);
        UIUtil.populateRewardTypes(cmd, "#TypeDropdown", typeInput);
        cmd.set("#ValueField.Value", valueInput);
        cmd.set("#DisplayField.Value", displayInput);
        cmd.set("#DescField.Value", descInput);
        cmd.set("#TargetField.Value", targetInput);
        UIUtil.setStatus(cmd, "#AddStatus", statusMessage, statusIsError);
        
        bindCategoryTabEvents(events);
        bindTextFieldEvents(events);
        bindActionEvents(events);
        bindNavigationEvents(events);
    }

    /**
     * Lists the category's skill ids, leaving out any that CustomSkillsConfig reports as disabled
     * built-ins.
     */
    private static List<String> selectableSkills(String category) {
        List<String> ids = SkillRegistry.getInstance().allSkillIdsByCategory(category);
        ids.removeIf(CustomSkillsConfig.getInstance()::isBuiltinDisabled);
        return ids;
    }

    /**
     * First enabled skill across all categories. If every skill is filtered out, it falls back to
     * the first built-in name even though that skill is disabled.
     */
    private static String fallbackSkillId() {
        List<String> all = SkillRegistry.getInstance().allSkillIds();
        all.removeIf(CustomSkillsConfig.getInstance()::isBuiltinDisabled);
        return all.isEmpty() ? SkillRegistry.BUILTIN_SKILL_NAMES.get(0) : all.get(0);
    }

    /**
     * Case-insensitive membership test, so a stored id that differs only in case from the registry
     * still counts as present.
     */
    private static boolean containsIgnoreCase(List<String> ids, String id) {
        for (String candidate : ids) {
            if (candidate.equalsIgnoreCase(id)) return true;
        }
        return false;
    }
    
    private void updateCategoryTabs(UICommandBuilder cmd) {
        UIUtil.updateCategoryTabs(cmd, CATEGORY_TAB_IDS, CATEGORIES, currentCategory);
    }
    
    private void buildSkillSelector(UICommandBuilder cmd, UIEventBuilder events,
                                    List<String> categorySkills) {
        UIUtil.buildSkillSelector(cmd, events, "#SkillSelector", SKILL_BUTTON_TEMPLATE,
            categorySkills, currentSkillId);
    }
    
    /**
     * Draws one button per tier from 0 to maxTier minus 1, then a "+" button. The level shown is
     * the milestone at that index, or 0 past the end of the milestones, replaced by the node's own
     * level when a node exists. For example, milestones [10, 25], maxTier 3 and no node at tier 2
     * label the third button "T2(Lv0)".
     */
    private void buildTierSelector(UICommandBuilder cmd, UIEventBuilder events, SkillTreeConfig config) {
        // Clears the tier buttons so the [idx] selectors below count from zero on each render.
        cmd.clear("#TierButtons");
        
        int maxTier = config.getMaxTierByName(currentSkillId);
        List<Integer> milestones = config.getMilestonesForSkillByName(currentSkillId);
        
        int idx = 0;
        for (int tier = 0; tier < maxTier; tier++) {
            int levelReq = tier < milestones.size() ? milestones.get(tier) : 0;

            SkillTreeNode node = config.getNodeByName(currentSkillId, tier);
            if (node != null) {
                levelReq = node.getLevelRequired();
            }
            
            // Every tier appends exactly one button, so idx always equals tier and the "+" button
            // lands at index maxTier.
            cmd.append("#TierButtons", TIER_BUTTON_TEMPLATE);
            String btnSelector = "#TierButtons[" + idx + "]";
            cmd.set(btnSelector + ".Text", "T" + tier + "(Lv" + levelReq + ")");

            boolean isActive = (tier == currentTier);
            boolean isDisabled = config.isTierDisabledByName(currentSkillId, tier);
            boolean isOverridden = !config.isDefaultByName(currentSkillId, tier);
            
            // The active tier's highlight hides the disabled and overridden colours. Those show
            // only on tiers that are not selected.
            if (isActive) {
                cmd.set(btnSelector + ".Style.Default.Background", "#2a4a3a");
                cmd.set(btnSelector + ".Style.Default.LabelStyle.TextColor", "#4aff7f");
            } else if (isDisabled) {
                cmd.set(btnSelector + ".Style.Default.LabelStyle.TextColor", COLOR_DISABLED);
            } else if (isOverridden) {
                cmd.set(btnSelector + ".Style.Default.LabelStyle.TextColor", COLOR_OVERRIDDEN);
            }
            
            // The tier travels as a string and is parsed back to an int in the selectTier case.
            events.addEventBinding(CustomUIEventBindingType.Activating, btnSelector,
                EventData.of("Action", "selectTier").append("Tier", String.valueOf(tier)), false);
            
            idx++;
        }

        cmd.append("#TierButtons", TIER_BUTTON_TEMPLATE);
        String addBtnSelector = "#TierButtons[" + idx + "]";
        cmd.set(addBtnSelector + ".Text", "+");
        cmd.set(addBtnSelector + ".Style.Default.Background", "#1a3a2a");
        cmd.set(addBtnSelector + ".Style.Default.LabelStyle.TextColor", "#4aff7f");
        events.addEventBinding(CustomUIEventBindingType.Activating, addBtnSelector,
            EventData.of("Action", "addTier"), false);
    }

    /**
     * Adds a single coloured label and sets its text through index 0. This works only because each
     * caller runs right after the list is cleared and before any row is added.
     */
    private void appendRewardListNotice(UICommandBuilder cmd, String key, String colorHex) {
        cmd.appendInline("#RewardList", "Label { Text: \"\"; Style: (FontSize: 13, TextColor: " + colorHex + "); Anchor: (Height: 30); }");
        cmd.set("#RewardList[0].TextSpans", Msg.tr(key));
    }
    
    /**
     * Fills #RewardList with the effective reward choices of the current tier and marks each row
     * by comparing it with the default node. Only one notice is shown instead of rows when the
     * tier has no node, when an overridden tier has no choices, or when a default tier has no
     * choices.
     */
    private void buildRewardList(UICommandBuilder cmd, UIEventBuilder events, SkillTreeConfig config) {
        SkillTreeNode effectiveNode = config.getNodeByName(currentSkillId, currentTier);
        SkillTreeNode defaultNode = config.getDefaultNodeByName(currentSkillId, currentTier);
        boolean isOverridden = !config.isDefaultByName(currentSkillId, currentTier);
        
        cmd.clear("#RewardList");
        
        if (effectiveNode == null) {
            appendRewardListNotice(cmd, "ui.skilltreeoverrides.empty.no_tier", "#6a7a8e");
            return;
        }
        
        List<SkillReward> choices = effectiveNode.getChoices();

        // An overridden tier with no choices is shown with the tier_disabled notice. This test
        // must come before the plain empty check, which shows the no_rewards notice.
        if (isOverridden && choices.isEmpty()) {
            appendRewardListNotice(cmd, "ui.skilltreeoverrides.empty.tier_disabled", "#ff6a6a");
            return;
        }
        
        if (choices.isEmpty()) {
            appendRewardListNotice(cmd, "ui.skilltreeoverrides.empty.no_rewards", "#6a7a8e");
            return;
        }

        // With no default node the default list is empty, so every reward in an override of such a
        // tier is marked as added.
        List<SkillReward> defaultChoices = defaultNode != null ? defaultNode.getChoices() : new ArrayList<>();
        int rowIndex = 0;
        
        // rowIndex always equals i, since each choice appends one row. The events send i, which
        // handleDataEvent applies to the effective node's choices list.
        for (int i = 0; i < choices.size(); i++) {
            SkillReward reward = choices.get(i);
            
            cmd.append("#RewardList", REWARD_ROW_TEMPLATE);
            String rowSelector = "#RewardList[" + rowIndex + "]";

            String rowBg = UIUtil.rowBackground(rowIndex);
            cmd.set(rowSelector + ".Background", rowBg);

            String idText = reward.getId();
            // Ids longer than 25 characters are shortened to 22 characters plus "...", which is 25
            // in total. A 30-character id therefore shows its first 22 characters.
            if (idText.length() > 25) idText = idText.substring(0, 22) + "...";
            cmd.set(rowSelector + " #IdText.Text", idText);
            
            cmd.set(rowSelector + " #TypeText.TextSpans", Messages.rewardTypeNameMsg(reward.getType()));
            cmd.set(rowSelector + " #ValueText.Text", reward.getFormattedValue());
            cmd.set(rowSelector + " #DisplayText.TextSpans", reward.resolveNameMsg());

            // The target column shows a custom target id first, then the enum name. When the
            // target is ALL the column is left unset.
            if (reward.hasCustomCombatTarget()) {
                cmd.set(rowSelector + " #TargetText.Text", reward.getCustomCombatTargetId());
            } else if (reward.getCombatTarget() != CombatTarget.ALL) {
                cmd.set(rowSelector + " #TargetText.Text", reward.getCombatTarget().name());
            }

            String statusKey;
            String statusColor;
            boolean showRemove = false;
            
            // In an overridden tier each reward is matched to the default reward by exact id. It
            // is shown as same or modified according to SkillTreeConfig.rewardsMatch, or as added
            // when the id has no default match. Only overridden tiers get a remove button.
            if (isOverridden) {
                SkillReward defaultReward = defaultChoices.stream()
                    .filter(r -> r.getId().equals(reward.getId()))
                    .findFirst().orElse(null);
                
                if (defaultReward != null) {
                    if (SkillTreeConfig.rewardsMatch(reward, defaultReward)) {
                        statusKey = "ui.skilltreeoverrides.reward_status.same";
                        statusColor = COLOR_DEFAULT;
                    } else {
                        statusKey = "ui.skilltreeoverrides.reward_status.modified";
                        statusColor = COLOR_OVERRIDDEN;
                    }
                } else {
                    statusKey = "ui.skilltreeoverrides.reward_status.added";
                    statusColor = COLOR_ADDED;
                }
                showRemove = true;
            } else {
                statusKey = "ui.skilltreeoverrides.reward_status.default";
                statusColor = COLOR_DEFAULT;
            }
            cmd.set(rowSelector + " #Status.TextSpans", Msg.tr(statusKey));
            cmd.set(rowSelector + " #Status.Style.TextColor", statusColor);

            // Clicking the id cell loads that reward into the form for editing through the
            // selectReward case.
            events.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #IdText",
                EventData.of("Action", "selectReward").append("Index", String.valueOf(i)), false);

            if (showRemove) {
                cmd.set(rowSelector + " #RemoveBtn.Text", Msg.tr("ui.skilltreeoverrides.remove_btn"));
                cmd.set(rowSelector + " #RemoveBtn.Visible", true);
                events.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #RemoveBtn",
                    EventData.of("Action", "removeReward").append("Index", String.valueOf(i)), false);
            } else {
                cmd.set(rowSelector + " #RemoveBtn.Visible", false);
            }
            
            rowIndex++;
        }
    }
    
    /**
     * Tab bindings come from UIUtil, using the same parallel arrays as the tab rendering.
     */
    private void bindCategoryTabEvents(UIEventBuilder events) {
        UIUtil.bindCategoryTabs(events, CATEGORY_TAB_IDS, CATEGORIES);
    }
    
    /**
     * The second argument is the event data key, and each one matches a "@" key in CODEC, so every
     * field event fills exactly one input field of the event data. The type dropdown sends Action
     * "typeChanged" instead.
     */
    private void bindTextFieldEvents(UIEventBuilder events) {
        UIUtil.bindTextField(events, "#IdField", "@IdInput");
        UIUtil.bindTextField(events, "#ValueField", "@ValueInput");
        UIUtil.bindTextField(events, "#DisplayField", "@DisplayInput");
        UIUtil.bindTextField(events, "#DescField", "@DescInput");
        UIUtil.bindTextField(events, "#TargetField", "@TargetInput");
        UIUtil.bindTextField(events, "#LevelRequiredField", "@LevelRequiredInput");
        UIUtil.bindTextField(events, "#ChoicesRequiredField", "@ChoicesRequiredInput");
        UIUtil.bindDropdown(events, "#TypeDropdown", "typeChanged");
    }
    
    /**
     * Each button sends only an Action string. The values it acts on come from the drafts already
     * stored through field events.
     */
    private void bindActionEvents(UIEventBuilder events) {
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddBtn",
            EventData.of("Action", "addReward"), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#DisableTierBtn",
            EventData.of("Action", "disableTier"), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#ResetTierBtn",
            EventData.of("Action", "resetTier"), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#UpdateTierInfoBtn",
            EventData.of("Action", "updateTierInfo"), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#TrimBtn",
            EventData.of("Action", "trim"), false);
    }
    
    /**
     * Bound both with and without admin permission, so close, back and help are always reachable.
     */
    private void bindNavigationEvents(UIEventBuilder events) {
        UIUtil.bindNavigation(events);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#HelpBtn",
            EventData.of("Action", "help"), false);
    }
    
        /**
         * Handles one decoded client event. Field updates are checked first. The first non-null
         * field is stored and the method returns at once, so typing never redraws the page. Close
         * and back work without permission. Every other action needs admin permission, and all of
         * them except typeChanged and help end with a redraw.
         */
        @Override
public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull SkillTreeOverridesEventData data) {
    Player player = store.getComponent(ref, Player.getComponentType());

        // Only one field is taken per event. If several input keys were present, those after the
        // first non-null one would be dropped.
        if (data.idInput != null) {
        idInput = data.idInput;
        return;
    }
    if (data.valueInput != null) {
        valueInput = data.valueInput;
        return;
    }
    if (data.displayInput != null) {
        displayInput = data.displayInput;
        return;
    }
    if (data.descInput != null) {
        descInput = data.descInput;
        return;
    }
    if (data.targetInput != null) {
        targetInput = data.targetInput;
        return;
    }
    if (data.levelRequiredInput != null) {
        levelRequiredInput = data.levelRequiredInput;
        return;
    }
    if (data.choicesRequiredInput != null) {
        choicesRequiredInput = data.choicesRequiredInput;
        return;
    }

    // Close and back are handled before the permission check, so a player who lost admin rights
    // can still leave the page.
    if ("close".equals(data.action)) {
        player.getPageManager().setPage(ref, store, Page.None);
        return;
    }
    
    if ("back".equals(data.action)) {
        player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
        return;
    }
    
    if (!PermissionUtil.hasAdminPermission(player)) {
        return;
    }
    
    // Clearing the status here means a success or error message lasts only until the next admin
    // action. After typeChanged the cleared status shows on the next render.
    statusMessage = null;
    statusIsError = false;
    
    SkillTreeConfig config = SkillTreeConfig.getInstance();
    
    switch (data.action) {
        case "typeChanged":
            // A null or blank dropdown value leaves the previous type in place.
            if (data.dropdownValue != null && !data.dropdownValue.isBlank()) typeInput = data.dropdownValue;
            break;

        // Switches category and selects its first enabled skill. For an empty category the old
        // skill is kept here and build swaps in the fallback skill. The tier goes back to 0 and
        // the reward draft is cleared.
        case "selectCategory":
            if (data.category != null) {
                currentCategory = data.category;

                List<String> categorySkills = selectableSkills(data.category);
                if (!categorySkills.isEmpty()) {
                    currentSkillId = categorySkills.get(0);
                }
                currentTier = 0;
                clearFormFields();
                refreshPage(ref, store, player);
            }
            break;
            
        case "selectSkill":
            if (data.skill != null) {
                currentSkillId = data.skill;
                currentTier = 0;
                clearFormFields();
                refreshPage(ref, store, player);
            }
            break;
            
        // A tier that is not numeric is ignored and nothing is redrawn. A numeric tier is not
        // range-checked here, and a tier with no node renders the no_tier notice.
        case "selectTier":
            if (data.tier != null) {
                try {
                    currentTier = Integer.parseInt(data.tier);
                    clearFormFields();
                    refreshPage(ref, store, player);
                } catch (NumberFormatException ignored) {}
            }
            break;
            
        // Copies the reward at the given index in the current effective choices into the form
        // drafts. The page redraws even when parsing fails or the index is out of range, and in
        // that case the form is left unchanged.
        case "selectReward":
            if (data.index != null) {
                try {
                    int index = Integer.parseInt(data.index);
                    SkillTreeNode node = config.getNodeByName(currentSkillId, currentTier);
                    if (node != null && index >= 0 && index < node.getChoices().size()) {
                        SkillReward reward = node.getChoices().get(index);
                        idInput = reward.getId();
                        typeInput = reward.getType().name();
                        valueInput = String.valueOf(reward.getValue());
                        displayInput = reward.getDisplayName() != null ? reward.getDisplayName() : "";
                        descInput = reward.getDescription() != null ? reward.getDescription() : "";
                        // The target draft follows the same order as the row display: custom id,
                        // then enum name, then empty for ALL.
                        targetInput = reward.hasCustomCombatTarget() 
                            ? reward.getCustomCombatTargetId() 
                            : (reward.getCombatTarget() != CombatTarget.ALL ? reward.getCombatTarget().name() : "");
                        statusMessage = Msg.tr("ui.skilltreeoverrides.status.editing", reward.getId());
                    }
                } catch (NumberFormatException ignored) {}
            }
            refreshPage(ref, store, player);
            break;

        // Adds a reward or replaces one with the same id. Checks run in order: id, type, value,
        // and the first missing one sets the error. The type must be accepted by
        // SkillRewardType.fromString and the value must parse as a double. An empty display or
        // description becomes null.
        case "addReward":
            if (idInput == null || idInput.trim().isEmpty()) {
                statusMessage = Msg.tr("ui.skilltreeoverrides.status.enter_id");
                statusIsError = true;
            } else if (typeInput == null || typeInput.trim().isEmpty()) {
                statusMessage = Msg.tr("ui.skilltreeoverrides.status.enter_type");
                statusIsError = true;
            } else if (valueInput == null || valueInput.trim().isEmpty()) {
                statusMessage = Msg.tr("ui.skilltreeoverrides.status.enter_value");
                statusIsError = true;
            } else {
                try {
                    String id = idInput.trim();
                    SkillRewardType type = SkillRewardType.fromString(typeInput.trim());
                    if (type == null) {
                        statusMessage = Msg.tr("ui.skilltreeoverrides.status.invalid_type");
                        statusIsError = true;
                    } else {
                        double value = Double.parseDouble(valueInput.trim());
                        String display = displayInput != null ? displayInput.trim() : "";
                        String desc = descInput != null ? descInput.trim() : "";

                        SkillReward newReward = SkillReward.forAuthoredTarget(id, type, value,
                                display.isEmpty() ? null : display,
                                desc.isEmpty() ? null : desc,
                                targetInput);

                        SkillTreeNode currentNode = config.getNodeByName(currentSkillId, currentTier);
                        if (currentNode != null) {
                            // Works on a copy, so the current node's list is left untouched until
                            // the new node is written as an override.
                            List<SkillReward> choices = new ArrayList<>(currentNode.getChoices());
                            
                            // Matching is exact and case-sensitive. With choices [a, b], adding id
                            // "b" replaces index 1, while adding "c" is appended at index 2.
                            int existingIndex = -1;
                            for (int i = 0; i < choices.size(); i++) {
                                if (choices.get(i).getId().equals(id)) {
                                    existingIndex = i;
                                    break;
                                }
                            }
                            
                            if (existingIndex >= 0) {
                                choices.set(existingIndex, newReward);
                                statusMessage = Msg.tr("ui.skilltreeoverrides.status.reward_updated", id);
                            } else {
                                choices.add(newReward);
                                statusMessage = Msg.tr("ui.skilltreeoverrides.status.reward_added", id);
                            }
                            
                            // The rebuilt node keeps the tier's level and choice requirements and
                            // changes only the choices.
                            SkillTreeNode updatedNode = new SkillTreeNode(
                                currentTier, currentNode.getLevelRequired(), 
                                currentNode.getChoicesRequired(), choices);
                            config.setTierOverrideByName(currentSkillId, currentTier, updatedNode);
                        } else {
                            statusMessage = Msg.tr("ui.skilltreeoverrides.status.no_tier");
                            statusIsError = true;
                        }
                    }
                } catch (NumberFormatException e) {
                    statusMessage = Msg.tr("ui.skilltreeoverrides.status.invalid_value");
                    statusIsError = true;
                }
            }
            // Revalidation and the redraw run on every path here, including after a validation
            // error.
            SkillTreeService.revalidateOnlinePlayers(store, player);
            refreshPage(ref, store, player);
            break;
            
        // Removes the reward at the given index from a copy of the current choices and writes the
        // result as an override. An index outside the range changes nothing, and the page still
        // redraws.
        case "removeReward":
            if (data.index != null) {
                try {
                    int index = Integer.parseInt(data.index);
                    SkillTreeNode currentNode = config.getNodeByName(currentSkillId, currentTier);
                    if (currentNode != null && index >= 0 && index < currentNode.getChoices().size()) {
                        List<SkillReward> choices = new ArrayList<>(currentNode.getChoices());
                        choices.remove(index);
                        SkillTreeNode updatedNode = new SkillTreeNode(
                            currentTier, currentNode.getLevelRequired(), 
                            currentNode.getChoicesRequired(), choices);
                        config.setTierOverrideByName(currentSkillId, currentTier, updatedNode);
                        statusMessage = Msg.tr("ui.skilltreeoverrides.status.reward_removed");
                    }
                } catch (NumberFormatException ignored) {}
            }
            SkillTreeService.revalidateOnlinePlayers(store, player);
            refreshPage(ref, store, player);
            break;
            
        // Saves the level and choice requirements from the two drafts and keeps the current
        // choices. The level must be 0 or more and the choices required at least 1. Text that is
        // not a number gives the shared invalid_numbers error. With no node at this tier nothing
        // is written and no status is set.
        case "updateTierInfo":
            try {
                int levelReq = Integer.parseInt(levelRequiredInput.trim());
                int choicesReq = Integer.parseInt(choicesRequiredInput.trim());
                
                if (levelReq < 0) {
                    statusMessage = Msg.tr("ui.skilltreeoverrides.status.level_negative");
                    statusIsError = true;
                } else if (choicesReq < 1) {
                    statusMessage = Msg.tr("ui.skilltreeoverrides.status.choices_min");
                    statusIsError = true;
                } else {
                    SkillTreeNode currentNode = config.getNodeByName(currentSkillId, currentTier);
                    if (currentNode != null) {
                        SkillTreeNode updatedNode = new SkillTreeNode(
                            currentTier, levelReq, choicesReq, 
                            new ArrayList<>(currentNode.getChoices()));
                        config.setTierOverrideByName(currentSkillId, currentTier, updatedNode);
                        statusMessage = Msg.tr("ui.skilltreeoverrides.status.tier_updated", levelReq, choicesReq);
                    }
                }
            } catch (NumberFormatException e) {
                statusMessage = Msg.tr("ui.admin.status.invalid_numbers");
                statusIsError = true;
            }
            SkillTreeService.revalidateOnlinePlayers(store, player);
            refreshPage(ref, store, player);
            break;
            
        // Marks the current tier as disabled in the config and reports its index.
        case "disableTier":
            config.disableTierByName(currentSkillId, currentTier);
            statusMessage = Msg.tr("ui.skilltreeoverrides.status.tier_disabled", currentTier);
            SkillTreeService.revalidateOnlinePlayers(store, player);
            refreshPage(ref, store, player);
            break;
            
        // Removes the override for the current tier. hasNoDefault is read before the removal. When
        // the tier has no default node, removing it deletes the tier, and currentTier is pulled
        // back to the last remaining tier, or 0 when none is left. For example, with maxTier 5
        // afterwards and currentTier 5, the selection moves to tier 4.
        case "resetTier": {
            boolean hasNoDefault = config.getDefaultNodeByName(currentSkillId, currentTier) == null;
            config.removeTierOverrideByName(currentSkillId, currentTier);
            if (hasNoDefault) {
                int maxTier = config.getMaxTierByName(currentSkillId);
                if (currentTier >= maxTier) {
                    currentTier = Math.max(0, maxTier - 1);
                }
                statusMessage = Msg.tr("ui.skilltreeoverrides.status.tier_removed");
            } else {
                statusMessage = Msg.tr("ui.skilltreeoverrides.status.tier_reset", currentTier);
            }
            // Clears only the reward draft. The tier-info drafts are reloaded from the node on the
            // next build.
            clearFormFields();
            SkillTreeService.revalidateOnlinePlayers(store, player);
            refreshPage(ref, store, player);
            break;
        }
            
        // Adds a tier right after the last one, at index maxTier. Its default level is (maxTier +
        // 1) * 10, it needs 1 choice and it starts with no rewards. For example, maxTier 4 creates
        // tier 4 at level 50, and the new tier becomes the selection.
        case "addTier": {
            int maxTier = config.getMaxTierByName(currentSkillId);
            int defaultLevel = (maxTier + 1) * 10;
            SkillTreeNode newNode = new SkillTreeNode(maxTier, defaultLevel, 1, new ArrayList<>());
            config.setTierOverrideByName(currentSkillId, maxTier, newNode);
            currentTier = maxTier;
            clearFormFields();
            statusMessage = Msg.tr("ui.skilltreeoverrides.status.tier_added", maxTier, defaultLevel);
            SkillTreeService.revalidateOnlinePlayers(store, player);
            refreshPage(ref, store, player);
            break;
        }

        // Asks the config to drop overrides it judges redundant and reports how many were removed.
        case "trim": {
            int trimmed = config.trimRedundantOverrides();
            if (trimmed > 0) {
                statusMessage = Msg.tr("ui.skilltreeoverrides.status.trimmed", trimmed);
            } else {
                statusMessage = Msg.tr("ui.skilltreeoverrides.status.no_redundant");
            }
            SkillTreeService.revalidateOnlinePlayers(store, player);
            refreshPage(ref, store, player);
            break;
        }

        // Opens the help page in place of this one. No redraw is needed.
        case "help":
            player.getPageManager().openCustomPage(ref, store, new AdminHelpDetailPage(playerRef, "skill_tree", "editSkillTree"));
            break;
    }
}
    
    /**
     * Resets the reward draft only. The level and choices drafts are left alone because build
     * reloads them from the node.
     */
    private void clearFormFields() {
        idInput = "";
        typeInput = "";
        valueInput = "";
        displayInput = "";
        descInput = "";
        targetInput = "";
    }
    
    /**
     * Reopening this same instance makes the page manager run build again with all selection and
     * draft fields kept.
     */
    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /**
     * Carries one client event. Every value is a string, and a field stays null when its key is
     * missing, which is what the null checks in handleDataEvent rely on. Tier and index hold
     * numbers as text.
     */
    public static class SkillTreeOverridesEventData {
        public String action;
        public String value;
        public String dropdownValue;
        public String category;
        public String skill;
        public String tier;
        public String index;
        public String idInput;
        public String valueInput;
        public String displayInput;
        public String descInput;
        public String targetInput;
        public String levelRequiredInput;
        public String choicesRequiredInput;
        
        /**
         * Maps each event key to a field. Keys starting with "@" carry the current value of a
         * bound element, and the others come from the static EventData attached to a binding. Each
         * getter returns the same field for encoding.
         */
        public static final BuilderCodec<SkillTreeOverridesEventData> CODEC = BuilderCodec.<SkillTreeOverridesEventData>builder(
                SkillTreeOverridesEventData.class, SkillTreeOverridesEventData::new)
            .append(new KeyedCodec<String>("Action", Codec.STRING), 
                (d, v, info) -> d.action = v, (d, info) -> d.action).add()
            .append(new KeyedCodec<String>("Value", Codec.STRING), 
                (d, v, info) -> d.value = v, (d, info) -> d.value).add()
            .append(new KeyedCodec<String>("@DropdownValue", Codec.STRING), 
                (d, v, info) -> d.dropdownValue = v, (d, info) -> d.dropdownValue).add()
            .append(new KeyedCodec<String>("Category", Codec.STRING), 
                (d, v, info) -> d.category = v, (d, info) -> d.category).add()
            .append(new KeyedCodec<String>("Skill", Codec.STRING), 
                (d, v, info) -> d.skill = v, (d, info) -> d.skill).add()
            .append(new KeyedCodec<String>("Tier", Codec.STRING), 
                (d, v, info) -> d.tier = v, (d, info) -> d.tier).add()
            .append(new KeyedCodec<String>("Index", Codec.STRING), 
                (d, v, info) -> d.index = v, (d, info) -> d.index).add()
            .append(new KeyedCodec<String>("@IdInput", Codec.STRING), 
                (d, v, info) -> d.idInput = v, (d, info) -> d.idInput).add()
            .append(new KeyedCodec<String>("@ValueInput", Codec.STRING), 
                (d, v, info) -> d.valueInput = v, (d, info) -> d.valueInput).add()
            .append(new KeyedCodec<String>("@DisplayInput", Codec.STRING), 
                (d, v, info) -> d.displayInput = v, (d, info) -> d.displayInput).add()
            .append(new KeyedCodec<String>("@DescInput", Codec.STRING), 
                (d, v, info) -> d.descInput = v, (d, info) -> d.descInput).add()
            .append(new KeyedCodec<String>("@TargetInput", Codec.STRING), 
                (d, v, info) -> d.targetInput = v, (d, info) -> d.targetInput).add()
            .append(new KeyedCodec<String>("@LevelRequiredInput", Codec.STRING), 
                (d, v, info) -> d.levelRequiredInput = v, (d, info) -> d.levelRequiredInput).add()
            .append(new KeyedCodec<String>("@ChoicesRequiredInput", Codec.STRING), 
                (d, v, info) -> d.choicesRequiredInput = v, (d, info) -> d.choicesRequiredInput).add()
            .build();
    }
}
