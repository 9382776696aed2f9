/*
 * Implements an admin page for viewing and editing the command rewards that fire at given levels,
 * in one of three modes: a single skill, Total Level, or the global skill bag that applies to
 * every skill. build renders the current selection from the page's own fields, reading both the
 * built-in defaults and the live config so each row can be marked default, modified or added.
 * Client events arrive in handleDataEvent, which either stores a text-field value or runs an
 * action that edits the config. Every state change ends in refreshPage, which reopens this same
 * instance so build runs again with the updated fields.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.ui.ZigRichButton;
import com.eltavan.mmoskilltree.commandreward.CommandRewardEntry;
import com.eltavan.mmoskilltree.commandreward.LevelRewards;
import com.eltavan.mmoskilltree.config.CommandRewardsConfig;
import com.eltavan.mmoskilltree.config.defaults.CommandRewardsDefaults;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * Admin page for browsing and editing command rewards per skill and level.
 */
public class CommandRewardsPage extends AdminSectionPage<CommandRewardsPage.CommandRewardsEventData> {

    /**
     * UI template appended once per reward row in #RewardList; the row must contain the
     * #CommandText, #DisplayName, #LocKey, #Color, #Status, #AutoClaimBtn, #RemoveBtn and
     * #DisableBtn children that buildRewardList sets.
     */
    private static final String REWARD_ROW_TEMPLATE = "Pages/CommandRewardRow.ui";

    /**
     * Template shared by the skill buttons and the level buttons, so both selectors get the same
     * rich-button styling.
     */
    private static final String SKILL_BUTTON_TEMPLATE = "Pages/SkillButton.ui";

    /**
     * Selection state that survives refreshes because refreshPage reopens this same object;
     * selectCategory keeps isTotalLevel and isGlobalSkill in step with the category, so at most
     * one of them is true.
     */
    private String currentCategory = "Gathering";
    private String currentSkillId = "MINING";
    /**
     * Starting level before any selection; if the first skill's available levels lack 10, no level
     * button is highlighted until one is clicked.
     */
    private int currentLevel = 10;
    private boolean isTotalLevel = false;
    private boolean isGlobalSkill = false;

    /**
     * Server-side copies of the add-form text fields, updated one field per event by
     * handleDataEvent and written back into the fields on every build.
     */
    private String commandInput = "";
    private String displayInput = "";
    private String locKeyInput = "";
    /**
     * The color input starts with this value; addReward leaves it alone after a save, so the next
     * added reward reuses the same color.
     */
    private String colorInput = "#ffaa44";
    private String levelInput = "";

    /**
     * Status line shown under the add form; handleDataEvent clears it before each action, so a
     * message lives for exactly one refresh.
     */
    private Message statusMessage = null;
    private boolean statusIsError = false;

    /**
     * Must name the same element that build passes to UIUtil.setStatus.
     */
    @Nonnull @Override protected String statusSelector() { return "#AddStatus"; }

    /**
     * The codec turns each incoming client event payload into a CommandRewardsEventData for
     * handleDataEvent.
     */
    public CommandRewardsPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CommandRewardsEventData.CODEC);
    }

    /**
     * Renders the whole page from the current fields; it runs on first open and again after each
     * refreshPage.
     */
    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, Store<EntityStore> store) {
        commandBuilder.append("Pages/CommandRewardsPage.ui");
        Player player = store.getComponent(ref, Player.getComponentType());
        // Non-admins get only the page shell; returning here skips every data and event binding,
        // and the help button is hidden as well.
        if (!requireAdmin(player, commandBuilder, eventBuilder)) {
            commandBuilder.set("#HelpBtn.Visible", false);
            return;
        }

        commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.cmdrewards.title"));
        commandBuilder.set("#BackButton.Text", Msg.tr("ui.button.back"));

        // ---- Static label chrome ----
        paintStaticLabels(commandBuilder);

        // ---- Category tab text + selection styling ----
        updateCategoryTabs(commandBuilder);

        // ---- Skill selector (hidden for Total Level and global skill bag) ----
        if (isTotalLevel) {
            // Total Level rewards are not tied to one skill, so the skill picker is hidden and the
            // header shows a fixed label instead.
            commandBuilder.set("#SkillSelector.Visible", false);
            commandBuilder.set("#CurrentSkill.TextSpans", Msg.tr("ui.cmdrewards.total_level"));
        } else if (isGlobalSkill) {
            // Global skill bag fires for EVERY skill — there is no single skill to pick.
            commandBuilder.set("#SkillSelector.Visible", false);
            commandBuilder.set("#CurrentSkill.TextSpans", Msg.tr("ui.cmdrewards.all_skills"));
        } else {
            // Per-skill mode: the picker lists the skills of the current category, with
            // currentSkillId highlighted by the shared helper.
            commandBuilder.set("#SkillSelector.Visible", true);

            List<String> categorySkills = SkillRegistry.getInstance().allSkillIdsByCategory(currentCategory);
            buildSkillSelector(commandBuilder, eventBuilder, categorySkills);

            commandBuilder.set("#CurrentSkill.TextSpans", Messages.skillNameMsg(currentSkillId));
        }

        // ---- Level buttons ----
        buildLevelSelector(commandBuilder, eventBuilder);

        // ---- Reward list ----
        buildRewardList(commandBuilder, eventBuilder);

        // ---- Add reward form ----
        commandBuilder.set("#CommandField.Value", commandInput);
        // The form fields are re-filled from the server copies so a refresh does not wipe what the
        // admin typed or what selectReward loaded.
        commandBuilder.set("#DisplayField.Value", displayInput);
        commandBuilder.set("#LocKeyField.Value", locKeyInput);
        commandBuilder.set("#ColorField.Value", colorInput);
        commandBuilder.set("#LevelField.Value", levelInput);
        // An empty or null status is left to UIUtil.setStatus to handle; error status gets its
        // error styling from statusIsError.
        UIUtil.setStatus(commandBuilder, "#AddStatus", statusMessage, statusIsError);

        // ---- Bind events ----
        bindCategoryTabEvents(eventBuilder);
        // The text-field bindings send each edit back as an "@…" key, which the codec maps into
        // the matching input field.
        bindTextFieldEvents(eventBuilder);
        bindActionEvents(eventBuilder);
        bindNavigation(eventBuilder);
        // The help button is bound here rather than in bindActionEvents; its "help" action opens a
        // separate detail page.
        UIUtil.bindButton(eventBuilder, "#HelpBtn", "help");
    }

    /**
     * Fills every fixed label and button caption with translated text; it must run on each build
     * because the page template is appended fresh.
     */
    private void paintStaticLabels(UICommandBuilder cmd) {
        cmd.set("#TabGathering.Text", Msg.tr("ui.viewxp.category.gathering"));
        cmd.set("#TabCombat.Text", Msg.tr("ui.viewxp.category.combat"));
        cmd.set("#TabCrafting.Text", Msg.tr("ui.viewxp.category.crafting"));
        cmd.set("#TabMisc.Text", Msg.tr("ui.viewxp.category.misc"));
        cmd.set("#TabTotal.Text", Msg.tr("ui.cmdrewards.tab_total"));
        cmd.set("#TabGlobal.Text", Msg.tr("ui.cmdrewards.tab_global"));

        cmd.set("#SkillLabel.TextSpans", Msg.tr("ui.cmdrewards.skill_label"));
        cmd.set("#LevelLabel.TextSpans", Msg.tr("ui.cmdrewards.level_label"));
        cmd.set("#GoLevelBtn.Text", Msg.tr("ui.cmdrewards.go_level_btn"));

        cmd.set("#HdrCommand.TextSpans", Msg.tr("ui.cmdrewards.hdr_command"));
        cmd.set("#HdrDisplay.TextSpans", Msg.tr("ui.cmdrewards.hdr_display"));
        cmd.set("#HdrLocKey.TextSpans", Msg.tr("ui.cmdrewards.hdr_lockey"));
        cmd.set("#HdrColor.TextSpans", Msg.tr("ui.cmdrewards.hdr_color"));
        cmd.set("#HdrStatus.TextSpans", Msg.tr("ui.admin.hdr.status"));

        cmd.set("#AddHeader.TextSpans", Msg.tr("ui.cmdrewards.add_header"));
        cmd.set("#CommandLabel.TextSpans", Msg.tr("ui.cmdrewards.command_label"));
        cmd.set("#DisplayLabel.TextSpans", Msg.tr("ui.cmdrewards.display_label"));
        cmd.set("#LocKeyLabel.TextSpans", Msg.tr("ui.cmdrewards.lockey_label"));
        cmd.set("#ColorLabel.TextSpans", Msg.tr("ui.cmdrewards.color_label"));
        cmd.set("#AddBtn.Text", Msg.tr("ui.cmdrewards.add_btn"));
        cmd.set("#DisableLevelBtn.Text", Msg.tr("ui.cmdrewards.disable_level_btn"));
        cmd.set("#ResetLevelBtn.Text", Msg.tr("ui.cmdrewards.reset_level_btn"));
    }

    /**
     * The two arrays are matched by position, so the category at index k belongs to tab k; "Total"
     * and "Global" must match the strings handleDataEvent compares in selectCategory.
     */
    private void updateCategoryTabs(UICommandBuilder commandBuilder) {
        String[] categories = {"Gathering", "Combat", "Crafting", "Misc", "Total", "Global"};
        String[] tabIds = {"#TabGathering", "#TabCombat", "#TabCrafting", "#TabMisc", "#TabTotal", "#TabGlobal"};
        UIUtil.updateCategoryTabs(commandBuilder, tabIds, categories, currentCategory);
    }

    /**
     * The helper builds one button per skill id and marks currentSkillId as selected.
     */
    private void buildSkillSelector(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, List<String> categorySkills) {
        UIUtil.buildSkillSelector(commandBuilder, eventBuilder, "#SkillSelector", SKILL_BUTTON_TEMPLATE, categorySkills, currentSkillId);
    }

    /**
     * Builds one button per available level, in ascending order, and binds each one to a
     * selectLevel event carrying that level as text.
     */
    private void buildLevelSelector(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        // Clearing first is needed because the children are addressed by position; leftover
        // buttons would shift every index.
        commandBuilder.clear("#LevelSelector");

        Set<Integer> levels = getAvailableLevels();

        int idx = 0;
        for (int level : levels) {
            commandBuilder.append("#LevelSelector", SKILL_BUTTON_TEMPLATE);
            // Each append adds the next child, so idx matches the button's position: the third
            // level in the set becomes #LevelSelector[2].
            String btnSelector = "#LevelSelector[" + idx + "]";

            ZigRichButton.text(commandBuilder, btnSelector, Messages.levelMsg(level));
            // Only the button whose level equals currentLevel gets the selected style.
            UIUtil.setRichSkillTabStyle(commandBuilder, btnSelector, (level == currentLevel));

            eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                btnSelector,
                EventData.of("Action", "selectLevel").append("Level", String.valueOf(level)),
                false
            );

            idx++;
        }
    }

    /**
     * Collects the levels to offer as the union of the built-in defaults and the live config for
     * the active mode, sorted by the TreeSet. Example: defaults {5, 20} and config {20, 40} give
     * {5, 20, 40}, and the duplicate 20 shows once.
     */
    private Set<Integer> getAvailableLevels() {
        Set<Integer> levels = new TreeSet<>();

        // The mode checks follow the same order as getCurrentRewards and saveCurrentRewards:
        // global first, then Total Level, then the single skill.
        if (isGlobalSkill) {
            LevelRewards defaults = CommandRewardsDefaults.getGlobalSkillDefaults();
            if (defaults != null) {
                levels.addAll(defaults.getLevels());
            }
            LevelRewards effective = CommandRewardsConfig.getInstance().getGlobalSkillRewardsContainer();
            if (effective != null) {
                levels.addAll(effective.getLevels());
            }
        } else if (isTotalLevel) {
            LevelRewards defaults = CommandRewardsDefaults.getTotalLevelDefaults();
            if (defaults != null) {
                levels.addAll(defaults.getLevels());
            }
            LevelRewards effective = CommandRewardsConfig.getInstance().getTotalLevelRewardsContainer();
            if (effective != null) {
                levels.addAll(effective.getLevels());
            }
        } else {
            LevelRewards defaults = CommandRewardsDefaults.getDefaults(currentSkillId);
            if (defaults != null) {
                levels.addAll(defaults.getLevels());
            }
            LevelRewards effective = CommandRewardsConfig.getInstance().getLevelRewardsByName(currentSkillId);
            if (effective != null) {
                levels.addAll(effective.getLevels());
            }
        }

        // With nothing known for the mode, a fixed ladder of 10, 25, 50 and 100 is offered, so the
        // returned set is never empty and callers can take its first element.
        if (levels.isEmpty()) {
            levels.add(10);
            levels.add(25);
            levels.add(50);
            levels.add(100);
        }

        return levels;
    }

    /**
     * Lists the rewards that apply at currentLevel and marks how each relates to the defaults. A
     * level counts as overridden when the config says it is not at its default; per-row actions
     * then send the row's index back to handleDataEvent.
     */
    private void buildRewardList(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        CommandRewardsConfig config = CommandRewardsConfig.getInstance();

        List<CommandRewardEntry> effectiveRewards;
        List<CommandRewardEntry> defaultRewards;
        boolean isOverridden;

        // Each branch reads three values for the same mode: the live list, the default list (empty
        // when no defaults exist) and whether the config overrides this level.
        if (isGlobalSkill) {
            effectiveRewards = config.getGlobalSkillRewardsForLevel(currentLevel);
            LevelRewards defaults = CommandRewardsDefaults.getGlobalSkillDefaults();
            defaultRewards = defaults != null ? defaults.getRewardsForLevel(currentLevel) : new ArrayList<>();
            isOverridden = !config.isGlobalSkillDefault(currentLevel);
        } else if (isTotalLevel) {
            effectiveRewards = config.getTotalLevelRewardsForLevel(currentLevel);
            LevelRewards defaults = CommandRewardsDefaults.getTotalLevelDefaults();
            defaultRewards = defaults != null ? defaults.getRewardsForLevel(currentLevel) : new ArrayList<>();
            isOverridden = !config.isTotalLevelDefault(currentLevel);
        } else {
            effectiveRewards = config.getRewardsForLevelByName(currentSkillId, currentLevel);
            LevelRewards defaults = CommandRewardsDefaults.getDefaults(currentSkillId);
            defaultRewards = defaults != null ? defaults.getRewardsForLevel(currentLevel) : new ArrayList<>();
            isOverridden = !config.isDefaultByName(currentSkillId, currentLevel);
        }

        // Skill key passed to the display-name resolution: "TOTAL" for Total Level,
        // otherwise the currently selected skill.
        final String rewardSkillKey = isTotalLevel ? "TOTAL" : currentSkillId;

        // Rows are cleared before rebuilding for the same positional-selector reason as the level
        // buttons.
        commandBuilder.clear("#RewardList");

        // Example: defaults with two entries and an override set to an empty list give noneAtAll
        // false and levelDisabled true. With no defaults and no override, noneAtAll is true and
        // the disabled note stays hidden.
        boolean noneAtAll = effectiveRewards.isEmpty() && defaultRewards.isEmpty();
        // A level that has defaults but whose override leaves no effective reward is treated as disabled.
        boolean levelDisabled = !noneAtAll && isOverridden && effectiveRewards.isEmpty();

        // Both notes are set on every build so that the one shown on the previous render is hidden
        // again when it no longer applies.
        commandBuilder.set("#RewardsEmpty.TextSpans", Msg.tr("ui.cmdrewards.empty"));
        commandBuilder.set("#RewardsEmpty.Visible", noneAtAll);

        commandBuilder.set("#LevelDisabledNote.TextSpans", Msg.tr("ui.cmdrewards.level_disabled"));
        commandBuilder.set("#LevelDisabledNote.Visible", levelDisabled);

        // Neither case has rows to draw, so the list stays empty under the visible note.
        if (noneAtAll || levelDisabled) {
            return;
        }

        // Every effective entry gets a row and nothing is skipped, so rowIndex always equals i;
        // the index sent in events is therefore a position in the effective list that
        // getCurrentRewards returns.
        int rowIndex = 0;
        for (int i = 0; i < effectiveRewards.size(); i++) {
            CommandRewardEntry reward = effectiveRewards.get(i);

            commandBuilder.append("#RewardList", REWARD_ROW_TEMPLATE);
            // Row selectors use the same positional form as the level buttons, such as
            // #RewardList[0] for the first row.
            String rowSelector = "#RewardList[" + rowIndex + "]";

            // Shared odd/even stripe.
            String rowBg = UIUtil.rowBackground(rowIndex);
            commandBuilder.set(rowSelector + ".Background", rowBg);

            // Command text (truncate if too long)
            String cmdText = reward.getCommand();
            // Long commands are cut to 62 characters plus "...", so a 70-character command is
            // shown as 65 characters; the full text is still loaded by selectReward.
            if (cmdText.length() > 65) {
                cmdText = cmdText.substring(0, 62) + "...";
            }
            commandBuilder.set(rowSelector + " #CommandText.Text", cmdText);

            // Display name: prefer explicit displayName, fall back to the resolved command default.
            String displayName = reward.getDisplayName();
            // The displayed name comes from Messages, which also gets the skill key and level;
            // rewardSkillKey is "TOTAL" only in Total Level mode, and both other modes pass
            // currentSkillId.
            Message displayNameMsg = Messages.commandRewardDisplayNameMsg(reward, rewardSkillKey, currentLevel);
            ZigRichButton.text(commandBuilder, rowSelector + " #DisplayName", displayNameMsg);
            // An explicit display name is drawn in the reward's own color; a resolved fallback
            // name uses a muted grey so the two cases can be told apart.
            if (displayName != null && !displayName.isEmpty()) {
                ZigRichButton.color(commandBuilder, rowSelector + " #DisplayName", reward.getColor());
            } else {
                ZigRichButton.color(commandBuilder, rowSelector + " #DisplayName", "#6a7a8e");
            }

            // Localization key
            String locKey = reward.getLocalizationKey();
            // Rows without a localization key or color leave those cells as the template has them.
            if (locKey != null && !locKey.isEmpty()) {
                commandBuilder.set(rowSelector + " #LocKey.Text", locKey);
            }

            // Color
            String color = reward.getColor();
            // The color value is shown as text and also used to tint that same text, as a preview.
            if (color != null && !color.isEmpty()) {
                commandBuilder.set(rowSelector + " #Color.Text", color);
                commandBuilder.set(rowSelector + " #Color.Style.TextColor", color);
            }

            // Status text
            String statusKey;
            String statusColor;
            boolean showRemove = false;

            // Overridden rows are compared by position with the defaults. Example: defaults [/a,
            // /b] and override [/a, /c] give /a "modified" and /c "added"; a reordered list such
            // as [/b, /a] marks both rows "added".
            if (isOverridden) {
                // The size check keeps the lookup inside defaultRewards when the override has more
                // entries than the defaults.
                boolean existsInDefault = i < defaultRewards.size() &&
                    defaultRewards.get(i).getCommand().equals(reward.getCommand());

                if (existsInDefault) {
                    statusKey = "ui.admin.row_status.modified";
                    statusColor = "#ffaa4a";
                } else {
                    statusKey = "ui.admin.row_status.added";
                    statusColor = "#4a9eff";
                }
                // Rows of an overridden level get a remove button; rows still at their defaults
                // get a disable button instead.
                showRemove = true;
            } else {
                statusKey = "ui.admin.row_status.default";
                statusColor = "#4aff7f";
            }
            commandBuilder.set(rowSelector + " #Status.TextSpans", Msg.tr(statusKey));
            commandBuilder.set(rowSelector + " #Status.Style.TextColor", statusColor);

            // Auto-claim toggle, styled by its current state.
            commandBuilder.set(rowSelector + " #AutoClaimBtn.Visible", true);
            commandBuilder.set(rowSelector + " #AutoClaimBtn.Text", Msg.tr("ui.cmdrewards.auto_btn"));
            UIUtil.setToggleStyle(commandBuilder, rowSelector + " #AutoClaimBtn", reward.isAutoClaim());
            // The toggle sends the row index; handleDataEvent rebuilds that entry with autoClaim
            // flipped and saves the whole level.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                rowSelector + " #AutoClaimBtn",
                EventData.of("Action", "toggleAutoClaim").append("Index", String.valueOf(i)), false);

            // Click to edit
            eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                rowSelector + " #CommandText",
                EventData.of("Action", "selectReward").append("Index", String.valueOf(i)),
                false
            );
            // Clicking either the command text or the display name loads that reward into the add
            // form for editing.
            eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                rowSelector + " #DisplayName",
                EventData.of("Action", "selectReward").append("Index", String.valueOf(i)),
                false
            );

            // Toggle button (remove vs disable)
            if (showRemove) {
                // Only one of the two buttons is visible per row, and only the visible one gets an
                // event binding.
                commandBuilder.set(rowSelector + " #RemoveBtn.Text", Msg.tr("ui.button.remove"));
                commandBuilder.set(rowSelector + " #RemoveBtn.Visible", true);
                commandBuilder.set(rowSelector + " #DisableBtn.Visible", false);
                eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    rowSelector + " #RemoveBtn",
                    EventData.of("Action", "removeReward").append("Index", String.valueOf(i)),
                    false
                );
            } else {
                // Disabling a default row removes it from a copy of the list and saves the rest,
                // which turns the level into an override.
                commandBuilder.set(rowSelector + " #RemoveBtn.Visible", false);
                commandBuilder.set(rowSelector + " #DisableBtn.Text", Msg.tr("ui.button.disable"));
                commandBuilder.set(rowSelector + " #DisableBtn.Visible", true);
                eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    rowSelector + " #DisableBtn",
                    EventData.of("Action", "disableReward").append("Index", String.valueOf(i)),
                    false
                );
            }

            rowIndex++;
        }
    }

    /**
     * Must use the same category and tab arrays as updateCategoryTabs, so that a click reports the
     * category whose tab was drawn as selected.
     */
    private void bindCategoryTabEvents(UIEventBuilder eventBuilder) {
        String[] categories = {"Gathering", "Combat", "Crafting", "Misc", "Total", "Global"};
        String[] tabIds = {"#TabGathering", "#TabCombat", "#TabCrafting", "#TabMisc", "#TabTotal", "#TabGlobal"};
        UIUtil.bindCategoryTabs(eventBuilder, tabIds, categories);
    }

    /**
     * Each field reports its value under an "@…" key matching a codec key in
     * CommandRewardsEventData.
     */
    private void bindTextFieldEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindTextField(eventBuilder, "#CommandField", "@CommandInput");
        UIUtil.bindTextField(eventBuilder, "#DisplayField", "@DisplayInput");
        UIUtil.bindTextField(eventBuilder, "#LocKeyField", "@LocKeyInput");
        UIUtil.bindTextField(eventBuilder, "#ColorField", "@ColorInput");
        UIUtil.bindTextField(eventBuilder, "#LevelField", "@LevelInput");
    }

    /**
     * The action names bound here are the case labels handled in handleDataEvent's switch.
     */
    private void bindActionEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindButton(eventBuilder, "#AddBtn", "addReward");
        UIUtil.bindButton(eventBuilder, "#DisableLevelBtn", "disableLevel");
        UIUtil.bindButton(eventBuilder, "#ResetLevelBtn", "resetLevel");
        UIUtil.bindButton(eventBuilder, "#GoLevelBtn", "goLevel");
    }

    /**
     * Every path either answers the event or reopens the page, so the client is never left
     * waiting. Text-field updates only store the value and answer without a rebuild. Other actions
     * pass through shared navigation, then an admin recheck, and then change selection or config
     * before refreshing.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull CommandRewardsEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component there is no page manager to refresh through, so the event is
        // only answered.
        if (player == null) { answer(); return; } // client data-event: always answer

        // Field updates
        if (data.commandInput != null) { commandInput = data.commandInput; answer(); return; }
        // Only the first non-null input in this order is stored; a payload carrying two fields
        // would lose the second.
        if (data.displayInput != null) { displayInput = data.displayInput; answer(); return; }
        if (data.locKeyInput != null) { locKeyInput = data.locKeyInput; answer(); return; }
        if (data.colorInput != null) { colorInput = data.colorInput; answer(); return; }
        if (data.levelInput != null) { levelInput = data.levelInput; answer(); return; }

        // An event with no field value and no action has nothing to do but must still be answered.
        if (data.action == null || data.action.isEmpty()) { answer(); return; }

        // Shared navigation; returns true when it handled the action.
        if (handleNavigation(ref, store, player, data.action)) return;

        // Re-verify admin authority before any config-mutating action.
        if (!recheckAdmin(player)) return;

        // Clearing happens after the admin recheck, so a rejected action leaves the previous
        // status in place.
        statusMessage = null;
        statusIsError = false;

        // The config is fetched once here and passed to getCurrentRewards and saveCurrentRewards
        // in the cases below.
        CommandRewardsConfig config = CommandRewardsConfig.getInstance();

        // Each case either calls refreshPage or answer, apart from help, which opens a different
        // page.
        switch (data.action) {
            // Switching category resets the skill to the category's first skill (unless the list
            // is empty) and the level to the lowest available level. For Total and Global the
            // skill is left as it was.
            case "selectCategory":
                if (data.category != null) {
                    currentCategory = data.category;
                    // The flags are derived from the category string, so choosing a normal
                    // category clears both.
                    isTotalLevel = "Total".equals(data.category);
                    isGlobalSkill = "Global".equals(data.category);
                    if (!isTotalLevel && !isGlobalSkill) {
                        List<String> categorySkills = SkillRegistry.getInstance().allSkillIdsByCategory(data.category);
                        if (!categorySkills.isEmpty()) {
                            currentSkillId = categorySkills.get(0);
                        }
                    }
                    // Levels must be read after the mode and skill are updated, because
                    // getAvailableLevels depends on both.
                    Set<Integer> levels = getAvailableLevels();
                    if (!levels.isEmpty()) {
                        // The TreeSet iterates in ascending order, so this picks the lowest level,
                        // such as 5 from {5, 20, 40}.
                        currentLevel = levels.iterator().next();
                    }
                    refreshPage(ref, store, player);
                } else { answer(); }
                break;

            // A new skill keeps the current mode and resets the level to that skill's lowest
            // available level.
            case "selectSkill":
                if (data.skill != null) {
                    currentSkillId = data.skill;
                    Set<Integer> levels = getAvailableLevels();
                    if (!levels.isEmpty()) {
                        currentLevel = levels.iterator().next();
                    }
                    refreshPage(ref, store, player);
                } else { answer(); }
                break;

            // A bad level string only answers, so the page keeps its previous level.
            case "selectLevel":
                if (data.level != null) {
                    try {
                        // The typed level is cleared after a button pick so the form does not show
                        // a stale value.
                        currentLevel = Integer.parseInt(data.level);
                        levelInput = "";
                        refreshPage(ref, store, player);
                    } catch (NumberFormatException e) { answer(); }
                } else { answer(); }
                break;

            // Uses the stored levelInput rather than the event payload, so it relies on the
            // #LevelField change event having arrived earlier.
            case "goLevel":
                // Example: " 30 " is trimmed and goes to level 30, "0" reports the
                // must-be-positive error, and "abc" reports the invalid error; on error the input
                // is kept so it can be corrected.
                if (levelInput != null && !levelInput.trim().isEmpty()) {
                    try {
                        int level = Integer.parseInt(levelInput.trim());
                        if (level > 0) {
                            currentLevel = level;
                            levelInput = "";
                        } else {
                            statusMessage = Msg.tr("ui.cmdrewards.status_level_positive");
                            statusIsError = true;
                        }
                    } catch (NumberFormatException e) {
                        statusMessage = Msg.tr("ui.cmdrewards.status_level_invalid");
                        statusIsError = true;
                    }
                    // The page refreshes in every branch so the new level or the error is shown.
                    refreshPage(ref, store, player);
                } else {
                    statusMessage = Msg.tr("ui.cmdrewards.status_level_empty");
                    statusIsError = true;
                    refreshPage(ref, store, player);
                }
                break;

            // Loads a reward into the form by its position in the current effective list; an
            // out-of-range or unparseable index changes nothing but still refreshes.
            case "selectReward":
                if (data.index != null) {
                    try {
                        int index = Integer.parseInt(data.index);
                        // The index is resolved against the list as it is now, so it points at the
                        // intended row only if the config has not changed since the page was
                        // drawn.
                        List<CommandRewardEntry> rewards = getCurrentRewards(config);
                        if (index >= 0 && index < rewards.size()) {
                            CommandRewardEntry reward = rewards.get(index);
                            commandInput = reward.getCommand();
                            displayInput = reward.getDisplayName() != null ? reward.getDisplayName() : "";
                            locKeyInput = reward.getLocalizationKey() != null ? reward.getLocalizationKey() : "";
                            // A missing color becomes an empty field, not the starting default
                            // color.
                            colorInput = reward.getColor() != null ? reward.getColor() : "";
                            statusMessage = Msg.tr("ui.cmdrewards.status_editing", reward.getCommand());
                        }
                    } catch (NumberFormatException ignored) {}
                }
                // The refresh runs even when nothing loaded so the earlier status clear reaches
                // the client.
                refreshPage(ref, store, player);
                break;

            // Adds a new reward or updates the one with the same command at the current level,
            // then saves the whole list as this level's override.
            case "addReward":
                if (commandInput != null && !commandInput.trim().isEmpty()) {
                    // Blank optional fields become null when the entry is built, so "no value" is
                    // stored as null and not as an empty string.
                    String command = commandInput.trim();
                    String display = displayInput != null ? displayInput.trim() : "";
                    String locKey = locKeyInput != null ? locKeyInput.trim() : "";
                    String color = colorInput != null ? colorInput.trim() : "";

                    // Commands are stored with a leading slash; "give @p" becomes "/give @p", so
                    // both spellings match the same existing entry below.
                    if (!command.startsWith("/")) {
                        command = "/" + command;
                    }

                    CommandRewardEntry.Builder builder = CommandRewardEntry.builder(command)
                        .localizationKey(locKey.isEmpty() ? null : locKey)
                        .displayName(display.isEmpty() ? null : display)
                        .color(color.isEmpty() ? null : color);

                    // The edits go to a fresh copy, and only saveCurrentRewards hands the result
                    // to the config.
                    List<CommandRewardEntry> currentRewards = new ArrayList<>(getCurrentRewards(config));
                    int existingIndex = -1;
                    for (int i = 0; i < currentRewards.size(); i++) {
                        if (currentRewards.get(i).getCommand().equals(command)) {
                            existingIndex = i;
                            break;
                        }
                    }

                    // The match is by exact command text after trimming and the slash prefix; the
                    // first match wins.
                    if (existingIndex >= 0) {
                        CommandRewardEntry existing = currentRewards.get(existingIndex);
                        // Fields the form does not edit are copied from the existing entry so an
                        // update keeps its description, run-as setting, auto-claim and currency
                        // requirement.
                        builder.description(existing.getDescription())
                               .descriptionKey(existing.getDescriptionKey())
                               .runAs(existing.getRunAs())
                               .autoClaim(existing.isAutoClaim())
                               .requiresCurrency(existing.getRequiresCurrencyId());
                        currentRewards.set(existingIndex, builder.build());
                        statusMessage = Msg.tr("ui.cmdrewards.status_updated", currentLevel);
                    } else {
                        currentRewards.add(builder.build());
                        statusMessage = Msg.tr("ui.cmdrewards.status_added", currentLevel);
                    }

                    // Saving writes the full list for currentLevel in the active mode, which marks
                    // the level as overridden.
                    saveCurrentRewards(config, currentRewards);

                    // The command, display and key fields are cleared after a save; the color is
                    // kept for the next entry.
                    commandInput = "";
                    displayInput = "";
                    locKeyInput = "";
                } else {
                    statusMessage = Msg.tr("ui.cmdrewards.status_need_command");
                    statusIsError = true;
                }
                refreshPage(ref, store, player);
                break;

            // Same removal as removeReward, used on rows still at their defaults; saving the
            // shortened list makes the level an override.
            case "disableReward":
                if (data.index != null) {
                    try {
                        int index = Integer.parseInt(data.index);
                        // The index is checked against the current list; out-of-range values are
                        // ignored and only the refresh happens.
                        List<CommandRewardEntry> currentRewards = new ArrayList<>(getCurrentRewards(config));
                        if (index >= 0 && index < currentRewards.size()) {
                            currentRewards.remove(index);
                            saveCurrentRewards(config, currentRewards);
                            statusMessage = Msg.tr("ui.cmdrewards.status_disabled");
                        }
                    } catch (NumberFormatException ignored) {}
                }
                refreshPage(ref, store, player);
                break;

            // Removes an entry from an already overridden level by position and saves the rest.
            case "removeReward":
                if (data.index != null) {
                    try {
                        int index = Integer.parseInt(data.index);
                        List<CommandRewardEntry> currentRewards = new ArrayList<>(getCurrentRewards(config));
                        if (index >= 0 && index < currentRewards.size()) {
                            currentRewards.remove(index);
                            saveCurrentRewards(config, currentRewards);
                            statusMessage = Msg.tr("ui.cmdrewards.status_removed");
                        }
                    } catch (NumberFormatException ignored) {}
                }
                refreshPage(ref, store, player);
                break;

            // Entries are rebuilt instead of changed in place: every field is copied and only
            // autoClaim is inverted before the list is saved.
            case "toggleAutoClaim":
                if (data.index != null) {
                    try {
                        int index = Integer.parseInt(data.index);
                        List<CommandRewardEntry> currentRewards = new ArrayList<>(getCurrentRewards(config));
                        if (index >= 0 && index < currentRewards.size()) {
                            CommandRewardEntry old = currentRewards.get(index);
                            // Any field added to CommandRewardEntry must also be copied here, or a
                            // toggle would drop it.
                            CommandRewardEntry toggled = CommandRewardEntry.builder(old.getCommand())
                                .localizationKey(old.getLocalizationKey())
                                .displayName(old.getDisplayName())
                                .color(old.getColor())
                                .description(old.getDescription())
                                .descriptionKey(old.getDescriptionKey())
                                .runAs(old.getRunAs())
                                .autoClaim(!old.isAutoClaim())
                                .requiresCurrency(old.getRequiresCurrencyId())
                                .build();
                            currentRewards.set(index, toggled);
                            saveCurrentRewards(config, currentRewards);
                            statusMessage = Msg.tr(toggled.isAutoClaim() ? "ui.cmdrewards.status_autoclaim_on" : "ui.cmdrewards.status_autoclaim_off");
                        }
                    } catch (NumberFormatException ignored) {}
                }
                refreshPage(ref, store, player);
                break;

            // Delegates to the config for the active mode; how a disabled level is stored is up to
            // the config, and buildRewardList later shows it through its disabled note.
            case "disableLevel":
                if (isGlobalSkill) {
                    config.disableGlobalSkillLevel(currentLevel);
                } else if (isTotalLevel) {
                    config.disableTotalLevel(currentLevel);
                } else {
                    config.disableLevelByName(currentSkillId, currentLevel);
                }
                statusMessage = Msg.tr("ui.cmdrewards.status_level_disabled", currentLevel);
                refreshPage(ref, store, player);
                break;

            // Removes this level's override for the active mode so the next build reads the
            // defaults again.
            case "resetLevel":
                if (isGlobalSkill) {
                    config.removeGlobalSkillOverride(currentLevel);
                } else if (isTotalLevel) {
                    config.removeTotalLevelOverride(currentLevel);
                } else {
                    config.removeOverrideByName(currentSkillId, currentLevel);
                }
                statusMessage = Msg.tr("ui.cmdrewards.status_level_reset", currentLevel);
                refreshPage(ref, store, player);
                break;

            // Opens the help page instead of refreshing; the two strings pick the help topic shown
            // there.
            case "help":
                player.getPageManager().openCustomPage(ref, store, new AdminHelpDetailPage(playerRef, "command_rewards", "editRewards"));
                break;

            // Unknown actions are answered so the client is not left waiting.
            default:
                answer();
                break;
        }
    }

    /**
     * Reads the live list for currentLevel in the active mode, using the same order of mode checks
     * as saveCurrentRewards.
     */
    private List<CommandRewardEntry> getCurrentRewards(CommandRewardsConfig config) {
        if (isGlobalSkill) {
            return config.getGlobalSkillRewardsForLevel(currentLevel);
        } else if (isTotalLevel) {
            return config.getTotalLevelRewardsForLevel(currentLevel);
        }
        return config.getRewardsForLevelByName(currentSkillId, currentLevel);
    }

    /**
     * Writes a full list for currentLevel in the active mode; callers pass a copy they have
     * edited.
     */
    private void saveCurrentRewards(CommandRewardsConfig config, List<CommandRewardEntry> rewards) {
        if (isGlobalSkill) {
            config.setGlobalSkillRewards(currentLevel, rewards);
        } else if (isTotalLevel) {
            config.setTotalLevelRewards(currentLevel, rewards);
        } else {
            config.setRewardsByName(currentSkillId, currentLevel, rewards);
        }
    }

    /**
     * Reopening this same instance makes build run again with the updated fields, which is how
     * every action shows its result.
     */
    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /**
     * Payload of one client event; keys missing from the payload stay null, which handleDataEvent
     * uses to tell which field or action the event carries.
     */
    public static class CommandRewardsEventData {
        public String action;
        public String category;
        public String skill;
        public String level;
        public String index;
        public String commandInput;
        public String displayInput;
        public String locKeyInput;
        public String colorInput;
        public String levelInput;

        /**
         * Keys must match those sent by the page: "Action", "Category", "Skill", "Level" and
         * "Index" come from event bindings, and the "@…" keys come from the text-field bindings.
         * All values arrive as strings and are parsed by the handler.
         */
        public static final BuilderCodec<CommandRewardsEventData> CODEC = BuilderCodec.<CommandRewardsEventData>builder(CommandRewardsEventData.class, CommandRewardsEventData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING), (d, v, e) -> d.action = v, (d, e) -> d.action).add()
            .append(new KeyedCodec<>("Category", Codec.STRING), (d, v, e) -> d.category = v, (d, e) -> d.category).add()
            .append(new KeyedCodec<>("Skill", Codec.STRING), (d, v, e) -> d.skill = v, (d, e) -> d.skill).add()
            .append(new KeyedCodec<>("Level", Codec.STRING), (d, v, e) -> d.level = v, (d, e) -> d.level).add()
            .append(new KeyedCodec<>("Index", Codec.STRING), (d, v, e) -> d.index = v, (d, e) -> d.index).add()
            .append(new KeyedCodec<>("@CommandInput", Codec.STRING), (d, v, e) -> d.commandInput = v, (d, e) -> d.commandInput).add()
            .append(new KeyedCodec<>("@DisplayInput", Codec.STRING), (d, v, e) -> d.displayInput = v, (d, e) -> d.displayInput).add()
            .append(new KeyedCodec<>("@LocKeyInput", Codec.STRING), (d, v, e) -> d.locKeyInput = v, (d, e) -> d.locKeyInput).add()
            .append(new KeyedCodec<>("@ColorInput", Codec.STRING), (d, v, e) -> d.colorInput = v, (d, e) -> d.colorInput).add()
            .append(new KeyedCodec<>("@LevelInput", Codec.STRING), (d, v, e) -> d.levelInput = v, (d, e) -> d.levelInput).add()
            .build();
    }
}
