/*
 * Runs a four-step admin wizard that collects a custom skill's identity and triggers, XP patterns,
 * level-up command rewards and skill tree tiers, then writes all of them to their config
 * singletons at once when step 4 finishes or is skipped. All edits live in the page's own fields.
 * Each client event either records one text-field value, or runs an action that changes that state
 * and reopens this same page instance so build redraws the current step from it. In edit mode the
 * constructor loads the stored data and keeps separate copies of the original XP patterns, command
 * reward levels and tiers. finishWizard compares the wizard's state against those copies to delete
 * entries the admin removed. Nothing is written to any config before the final save.
 */
package com.eltavan.mmoskilltree.pages.admin;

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
import com.eltavan.mmoskilltree.commandreward.CommandRewardEntry;
import com.eltavan.mmoskilltree.commandreward.LevelRewards;
import com.eltavan.mmoskilltree.config.CommandRewardsConfig;
import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.config.XpMapsConfig;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.CustomSkill;
import com.eltavan.mmoskilltree.skill.TriggerType;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 4-step wizard page for creating or editing a custom skill end-to-end.
 * Step 1: Identity + Triggers (ID locked in edit mode).
 * Step 2: XP Patterns (optional).
 * Step 3: Command Rewards (optional, skip-able).
 * Step 4: Skill Tree Tiers (optional, skip-able, sub-navigation pattern).
 * On finish: saves all tabs in one shot.
 */
public class CustomSkillWizardPage extends InteractiveCustomUIPage<CustomSkillWizardPage.WizardEventData> {

    /**
     * Row and button templates appended into lists; each row is addressed afterwards as
     * "#List[i]", where i is its position in append order.
     */
    private static final String XP_ROW_TEMPLATE = "Pages/WizardXpRow.ui";
    private static final String REQ_ROW_TEMPLATE = "Pages/WizardReqRow.ui";
    private static final String TREE_REWARD_ROW_TEMPLATE = "Pages/WizardTreeRewardRow.ui";
    private static final String TIER_BUTTON_TEMPLATE = "Pages/SkillTreeTierButton.ui";

    /** Current step: 1=Identity, 2=XP, 3=Commands, 4=Tree */
    private int currentStep = 1;
    /**
     * Set by the constructor that ran. In edit mode the ID field is locked, and saves go to
     * originalSkillId.
     */
    private final boolean isEditMode;
    /**
     * Upper-cased ID of the skill being edited, or null for a new skill. In edit mode, step 1
     * validation, reward ID building and finishWizard use it in place of idInput.
     */
    @Nullable
    private final String originalSkillId;

    // Step 1 data
    private String idInput = "";
    /**
     * An empty display name is allowed; step headers fall back to the ID.
     */
    private String displayNameInput = "";
    private String descriptionInput = "";
    private String iconPathInput = "";
    /**
     * Stored upper-cased whenever the category dropdown changes.
     */
    private String categoryInput = "MISC";
    /**
     * One flag per entry of UIUtil.TRIGGER_LABELS, index-aligned with UIUtil.TRIGGER_TYPES; button
     * i flips flag i.
     */
    private final boolean[] triggerToggles = new boolean[UIUtil.TRIGGER_LABELS.length];

    // Step 2 data — pattern to XP map
    private final LinkedHashMap<String, Double> xpPatterns = new LinkedHashMap<>();
    /**
     * Pending text of step 2's inputs, kept across events until handleAddXp succeeds and clears
     * it.
     */
    private String xpPatternInput = "";
    private String xpValueInput = "";

    // Step 3 data — command rewards
    private final List<WizardCommandReward> commandRewards = new ArrayList<>();
    /**
     * Pending text of step 3's inputs, cleared only after a command reward is added.
     */
    private String cmdLevelInput = "";
    private String cmdCommandInput = "";
    private String cmdDisplayInput = "";

    // Step 4 data — skill tree tiers
    private final TreeMap<Integer, TierData> tiers = new TreeMap<>();
    /**
     * Key in tiers whose details are shown, or -1 for none. It may name a key that does not exist,
     * and the detail view treats that as no selection.
     */
    private int selectedTier = -1;
    private String rewardTypeInput = "";
    private String rewardValueInput = "";
    private String rewardDisplayInput = "";
    private String rewardTargetInput = "";
    /**
     * Unsaved edits to the selected tier's level and choices; empty means the stored value is
     * shown and kept. Cleared whenever the selection changes or an update succeeds.
     */
    private String tierLevelInput = "";
    private String tierChoicesInput = "";

    /**
     * Result of the latest action, shown in the current step's status label; handleDataEvent
     * resets it before each action.
     */
    @Nullable
    private Message statusMessage = null;
    /**
     * Chooses the error or normal style for statusMessage.
     */
    private boolean statusIsError = false;

    /** Original XP pattern names for cleanup on edit */
    private final LinkedHashMap<String, Double> originalXpPatterns = new LinkedHashMap<>();
    /** Original command reward levels for cleanup on edit */
    private final Set<Integer> originalCmdRewardLevels = new HashSet<>();
    /** Original tier data for cleanup on edit */
    private final TreeMap<Integer, TierData> originalTiers = new TreeMap<>();

    /**
     * Starts a blank wizard for a new skill on step 1 with the MISC category.
     */
    public CustomSkillWizardPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, WizardEventData.CODEC);
        this.isEditMode = false;
        this.originalSkillId = null;
    }

    /**
     * Edit mode: pre-fills every step from the configs and snapshots the originals for cleanup
     * when saving.
     */
    public CustomSkillWizardPage(@Nonnull PlayerRef playerRef, @Nonnull String existingSkillId) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, WizardEventData.CODEC);
        this.isEditMode = true;
        this.originalSkillId = existingSkillId.toUpperCase(Locale.ROOT);

        // If no skill has this ID, step 1 keeps its blank defaults while the other steps still
        // load whatever the configs hold for it.
        CustomSkill existing = CustomSkillsConfig.getInstance().getCustomSkillById(existingSkillId);
        if (existing != null) {
            this.idInput = existing.getId();
            this.displayNameInput = existing.getAuthoredDisplayName() != null ? existing.getAuthoredDisplayName() : "";
            this.descriptionInput = existing.getDescription();
            this.iconPathInput = existing.getIconPath() != null ? existing.getIconPath() : "";
            this.categoryInput = existing.getCategoryName();
            for (int i = 0; i < UIUtil.TRIGGER_LABELS.length; i++) {
                triggerToggles[i] = existing.hasTrigger(UIUtil.TRIGGER_TYPES[i]);
            }
        }

        // Load existing XP patterns (name-keyed, double values)
        Map<String, Double> existingXp = XpMapsConfig.getInstance().getXpMapByName(existingSkillId);
        // Copied into both maps, so patterns deleted in the wizard can be found at finish by
        // comparing against originalXpPatterns.
        if (existingXp != null) {
            xpPatterns.putAll(existingXp);
            originalXpPatterns.putAll(existingXp);
        }

        // Load existing command rewards
        LevelRewards existingCmdRewards = CommandRewardsConfig.getInstance().getLevelRewardsByName(existingSkillId);
        // Each command at a level becomes its own wizard row, so a level with three commands gives
        // three rows; the level itself is recorded once for cleanup.
        for (int level : existingCmdRewards.getLevels()) {
            for (CommandRewardEntry entry : existingCmdRewards.getRewardsForLevel(level)) {
                commandRewards.add(new WizardCommandReward(level, entry.getCommand(),
                        entry.getDisplayName() != null ? entry.getDisplayName() : ""));
            }
            originalCmdRewardLevels.add(level);
        }

        // Load existing tree tiers
        List<SkillTreeNode> existingTree = SkillTreeConfig.getInstance().getSkillTreeByName(existingSkillId);
        for (SkillTreeNode node : existingTree) {
            if (node == null) continue;
            int tier = node.getTier();
            // TierData raises choicesRequired to at least 1, so a stored node with 0 loads as 1.
            TierData td = new TierData(node.getLevelRequired(), node.getChoicesRequired());
            td.rewards.addAll(node.getChoices());
            this.tiers.put(tier, td);
            // Deep copy for originalTiers
            TierData origTd = new TierData(node.getLevelRequired(), node.getChoicesRequired());
            origTd.rewards.addAll(node.getChoices());
            this.originalTiers.put(tier, origTd);
        }
        // TreeMap keys are sorted, so the lowest tier starts selected.
        if (!tiers.isEmpty()) {
            selectedTier = tiers.firstKey();
        }
    }

    /**
     * Redraws the whole page from the wizard's fields; every action that changes visible state
     * reopens this instance so this runs again.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        commandBuilder.append("Pages/CustomSkillWizardPage.ui");

        // Without admin permission only a no-permission title and a close button are shown, and
        // handleDataEvent refuses every action except close and cancel.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (!PermissionUtil.hasAdminPermission(player)) {
            commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.admin.no_permission"));
            commandBuilder.set("#StepIndicator.Visible", false);
            commandBuilder.set("#NavBar.Visible", false);
            UIUtil.bindButton(eventBuilder, "#CloseButton", "close");
            return;
        }

        commandBuilder.set("#PageTitle.TextSpans", isEditMode ? Msg.tr("ui.skillwizard.title_edit") : Msg.tr("ui.skillwizard.title"));

        // Step indicator + colored circles
        buildStepIndicator(commandBuilder);

        // Visibility of step content panels
        commandBuilder.set("#Step1Content.Visible", currentStep == 1);
        commandBuilder.set("#Step2Content.Visible", currentStep == 2);
        commandBuilder.set("#Step3Content.Visible", currentStep == 3);
        commandBuilder.set("#Step4Content.Visible", currentStep == 4);

        // Only the current step gets its values and event bindings, so controls on hidden panels
        // send nothing.
        switch (currentStep) {
            case 1 -> buildStep1(commandBuilder, eventBuilder);
            case 2 -> buildStep2(commandBuilder, eventBuilder);
            case 3 -> buildStep3(commandBuilder, eventBuilder);
            case 4 -> buildStep4(commandBuilder, eventBuilder);
        }

        // The nav bar and close button are bound on every step.
        buildNavBar(commandBuilder, eventBuilder);
        UIUtil.bindButton(eventBuilder, "#CloseButton", "close");
    }

    /**
     * Set step indicator circle colors procedurally based on current step.
     */
    private void buildStepIndicator(UICommandBuilder cmd) {
        // Step 1
        if (currentStep >= 1) {
            // Active and completed steps share the green colors and bold label; a completed step
            // shows "*" in place of its number. For example, on step 3 steps 1 and 2 show "*",
            // step 3 shows "3" in green and step 4 stays grey.
            boolean active = currentStep == 1;
            boolean complete = currentStep > 1;
            String circleColor = active || complete ? "#1a3d2e" : "#2b3542";
            String textColor = active || complete ? "#4aff7f" : "#96a9be";
            String labelColor = active ? "#4aff7f" : (complete ? "#4aff7f" : "#96a9be");
            boolean bold = active || complete;
            cmd.set("#Step1Circle.Background", circleColor);
            cmd.set("#Step1Num.Style.TextColor", textColor);
            cmd.set("#Step1Num.Text", complete ? "*" : "1");
            cmd.set("#Step1Label.Style.TextColor", labelColor);
            cmd.set("#Step1Label.Style.RenderBold", bold);
        }

        // Step 2
        boolean active = currentStep == 2;
        boolean complete = currentStep > 2;
        String circleColor = active || complete ? "#1a3d2e" : "#2b3542";
        String textColor = active || complete ? "#4aff7f" : "#96a9be";
        String labelColor = active ? "#4aff7f" : (complete ? "#4aff7f" : "#96a9be");
        boolean bold = active || complete;
        cmd.set("#Step2Circle.Background", circleColor);
        cmd.set("#Step2Num.Style.TextColor", textColor);
        cmd.set("#Step2Num.Text", complete ? "*" : "2");
        cmd.set("#Step2Label.Style.TextColor", labelColor);
        cmd.set("#Step2Label.Style.RenderBold", bold);

        // Step 3
        boolean active3 = currentStep == 3;
        boolean complete3 = currentStep > 3;
        String circleColor3 = active3 || complete3 ? "#1a3d2e" : "#2b3542";
        String textColor3 = active3 || complete3 ? "#4aff7f" : "#96a9be";
        String labelColor3 = active3 ? "#4aff7f" : (complete3 ? "#4aff7f" : "#96a9be");
        boolean bold3 = active3 || complete3;
        cmd.set("#Step3Circle.Background", circleColor3);
        cmd.set("#Step3Num.Style.TextColor", textColor3);
        cmd.set("#Step3Num.Text", complete3 ? "*" : "3");
        cmd.set("#Step3Label.Style.TextColor", labelColor3);
        cmd.set("#Step3Label.Style.RenderBold", bold3);

        // Step 4
        boolean active4 = currentStep == 4;
        // Step 4 has no completed state because finishing leaves the page, so it is only active or
        // grey, and its number text is never changed here.
        String circleColor4 = active4 ? "#1a3d2e" : "#2b3542";
        String textColor4 = active4 ? "#4aff7f" : "#96a9be";
        String labelColor4 = active4 ? "#4aff7f" : "#96a9be";
        cmd.set("#Step4Circle.Background", circleColor4);
        cmd.set("#Step4Num.Style.TextColor", textColor4);
        cmd.set("#Step4Label.Style.TextColor", labelColor4);
        cmd.set("#Step4Label.Style.RenderBold", active4);

        // Connector lines
        cmd.set("#Line1Bar.Background", currentStep > 1 ? "#4aff7f" : "#2b3542");
        cmd.set("#Line2Bar.Background", currentStep > 2 ? "#4aff7f" : "#2b3542");
        cmd.set("#Line3Bar.Background", currentStep > 3 ? "#4aff7f" : "#2b3542");
    }

    // ================================================================
    // STEP 1: Identity + Triggers
    // ================================================================
    private void buildStep1(UICommandBuilder cmd, UIEventBuilder events) {
        // Fields are refilled from the stored values on each redraw, so text recorded by earlier
        // field events reappears.
        cmd.set("#IdField.Value", idInput);
        cmd.set("#DisplayNameField.Value", displayNameInput);
        cmd.set("#DescriptionField.Value", descriptionInput);

        // In edit mode the ID field is darkened and a hint marks it locked. The lock itself comes
        // from not binding the field below and from handleDataEvent ignoring ID input.
        if (isEditMode) {
            cmd.set("#IdField.Background", "#10161e");
            cmd.set("#IdHint.TextSpans", Msg.tr("ui.skillwizard.id_locked"));
        }

        // Four fixed labels are passed together with UIUtil.CATEGORY_IDS, and categoryInput is the
        // current selection.
        UIUtil.populate(cmd, "#CategoryDropdown",
                new String[]{"Gathering", "Combat", "Crafting", "Misc"},
                UIUtil.CATEGORY_IDS, categoryInput);

        // Button i shows label i and is styled on or off from triggerToggles[i].
        for (int i = 0; i < UIUtil.TRIGGER_LABELS.length; i++) {
            String btnId = "#Trigger" + i;
            cmd.set(btnId + ".Text", UIUtil.TRIGGER_LABELS[i]);
            UIUtil.setToggleStyle(cmd, btnId, triggerToggles[i]);
        }

        UIUtil.setStatus(cmd, "#Step1Status", statusMessage, statusIsError);
        cmd.set("#IconPathField.Value", iconPathInput);

        // In edit mode the ID field is left unbound, so typing in it sends nothing.
        if (!isEditMode) {
            UIUtil.bindTextField(events, "#IdField", "@IdInput");
        }
        UIUtil.bindTextField(events, "#DisplayNameField", "@DisplayNameInput");
        UIUtil.bindTextField(events, "#DescriptionField", "@DescriptionInput");
        UIUtil.bindTextField(events, "#IconPathField", "@IconPathInput");
        UIUtil.bindDropdown(events, "#CategoryDropdown", "categoryChanged");

        // Each trigger button sends its index as a string; the toggleTrigger handler parses it and
        // checks its range.
        for (int i = 0; i < UIUtil.TRIGGER_LABELS.length; i++) {
            events.addEventBinding(CustomUIEventBindingType.Activating, "#Trigger" + i,
                    EventData.of("Action", "toggleTrigger").append("Value", String.valueOf(i)), false);
        }
    }

    // ================================================================
    // STEP 2: XP Patterns
    // ================================================================
    private void buildStep2(UICommandBuilder cmd, UIEventBuilder events) {
        // The header names the skill by its display name, or by its ID when the display name is
        // empty.
        String skillName = displayNameInput.isEmpty() ? idInput : displayNameInput;
        cmd.set("#XpSkillLabel.TextSpans", Msg.tr("ui.skillwizard.xp_for", skillName));

        // Cleared and rebuilt on every redraw. Row i's selector "#XpList[i]" matches the i-th
        // appended row, and the LinkedHashMap keeps rows in insertion order.
        cmd.clear("#XpList");
        if (xpPatterns.isEmpty()) {
            cmd.set("#NoXpPatterns.Visible", true);
        } else {
            cmd.set("#NoXpPatterns.Visible", false);
            int rowIndex = 0;
            for (var entry : xpPatterns.entrySet()) {
                cmd.append("#XpList", XP_ROW_TEMPLATE);
                String rowSelector = "#XpList[" + rowIndex + "]";
                String rowBg = UIUtil.rowBackground(rowIndex);

                cmd.set(rowSelector + ".Background", rowBg);
                cmd.set(rowSelector + " #Pattern.Text", entry.getKey());
                cmd.set(rowSelector + " #XpValue.Text", String.valueOf(entry.getValue()));

                // Remove sends the pattern text instead of a row index, so removal is by key.
                events.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #RemoveBtn",
                        EventData.of("Action", "removeXp").append("Pattern", entry.getKey()), false);
                rowIndex++;
            }
        }

        // These bindings only record typed text. The Add button reads it later from xpPatternInput
        // and xpValueInput.
        UIUtil.bindTextField(events, "#XpPatternField", "@XpPatternInput");
        UIUtil.bindTextField(events, "#XpValueField", "@XpValueInput");
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddXpBtn",
                EventData.of("Action", "addXp"), false);

        UIUtil.setStatus(cmd, "#XpStatus", statusMessage, statusIsError);
    }

    // ================================================================
    // STEP 3: Command Rewards
    // ================================================================
    private void buildStep3(UICommandBuilder cmd, UIEventBuilder events) {
        String skillName = displayNameInput.isEmpty() ? idInput : displayNameInput;
        cmd.set("#CmdSkillLabel.TextSpans", Msg.tr("ui.skillwizard.cmd_for", skillName));

        // Rebuilt on every redraw in commandRewards order, so row i always matches list index i.
        cmd.clear("#CmdList");
        if (commandRewards.isEmpty()) {
            cmd.set("#NoCmdRewards.Visible", true);
        } else {
            cmd.set("#NoCmdRewards.Visible", false);
            for (int i = 0; i < commandRewards.size(); i++) {
                WizardCommandReward r = commandRewards.get(i);
                cmd.append("#CmdList", REQ_ROW_TEMPLATE);
                String rowSelector = "#CmdList[" + i + "]";
                String rowBg = UIUtil.rowBackground(i);

                cmd.set(rowSelector + ".Background", rowBg);
                cmd.set(rowSelector + " #Level.TextSpans", Msg.tr("ui.skillwizard.level_short", r.level));
                // Commands longer than 55 characters show their first 52 characters plus "...",
                // for 55 in total; a 60-character command loses its last 8. The full command is
                // still saved.
                String cmdText = r.command.length() > 55 ? r.command.substring(0, 52) + "..." : r.command;
                cmd.set(rowSelector + " #Command.Text", cmdText);
                // An empty display name is shown as a localized hidden label.
                cmd.set(rowSelector + " #Display.TextSpans", r.displayName.isEmpty() ? Msg.tr("ui.skillwizard.hidden") : Msg.raw(r.displayName));

                // Remove sends the list index. It stays valid because the list is redrawn after
                // every change.
                events.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #RemoveBtn",
                        EventData.of("Action", "removeCmdReward").append("Value", String.valueOf(i)), false);
            }
        }

        UIUtil.bindTextField(events, "#CmdLevelField", "@CmdLevelInput");
        UIUtil.bindTextField(events, "#CmdCommandField", "@CmdCommandInput");
        UIUtil.bindTextField(events, "#CmdDisplayField", "@CmdDisplayInput");
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddCmdBtn",
                EventData.of("Action", "addCmdReward"), false);

        UIUtil.setStatus(cmd, "#CmdStatus", statusMessage, statusIsError);
    }

    // ================================================================
    // STEP 4: Skill Tree Tiers
    // ================================================================
    private void buildStep4(UICommandBuilder cmd, UIEventBuilder events) {
        String skillName = displayNameInput.isEmpty() ? idInput : displayNameInput;
        cmd.set("#TreeSkillLabel.TextSpans", Msg.tr("ui.skillwizard.tree_for", skillName));

        // Tier buttons are drawn first, then the details of selectedTier; Add Tier is bound on
        // every redraw.
        buildStep4TierButtons(cmd, events);
        buildStep4TierDetails(cmd, events);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddTierBtn",
                EventData.of("Action", "addTier"), false);
    }

    /**
     * Adds one button per tier in ascending key order, labelled with the key and the required
     * level, such as "T0(Lv10)"; the selected tier is highlighted green.
     */
    private void buildStep4TierButtons(UICommandBuilder cmd, UIEventBuilder events) {
        cmd.clear("#TierButtons");
        int btnIndex = 0;
        for (var entry : tiers.entrySet()) {
            int tier = entry.getKey();
            TierData td = entry.getValue();
            cmd.append("#TierButtons", TIER_BUTTON_TEMPLATE);
            String btnSelector = "#TierButtons[" + btnIndex + "]";

            cmd.set(btnSelector + ".Text", "T" + tier + "(Lv" + td.levelRequired + ")");

            if (tier == selectedTier) {
                cmd.set(btnSelector + ".Style.Default.Background", "#2a4a3a");
                cmd.set(btnSelector + ".Style.Default.LabelStyle.TextColor", "#4aff7f");
            }

            // The event carries the tier key, not the button's position.
            events.addEventBinding(CustomUIEventBindingType.Activating, btnSelector,
                    EventData.of("Action", "selectTier").append("Value", String.valueOf(tier)), false);
            btnIndex++;
        }
    }

    /**
     * Shows the editor for selectedTier, or the empty-selection panel when nothing is selected or
     * the key no longer exists.
     */
    private void buildStep4TierDetails(UICommandBuilder cmd, UIEventBuilder events) {
        if (selectedTier < 0 || !tiers.containsKey(selectedTier)) {
            cmd.set("#TierDetails.Visible", false);
            cmd.set("#NoTierSelected.Visible", true);
            return;
        }

        cmd.set("#TierDetails.Visible", true);
        cmd.set("#NoTierSelected.Visible", false);

        TierData td = tiers.get(selectedTier);

        // Typed but unsaved values take priority over stored ones, so edits survive redraws caused
        // by other actions; empty input shows the stored number.
        String levelVal = tierLevelInput.isEmpty() ? String.valueOf(td.levelRequired) : tierLevelInput;
        String choicesVal = tierChoicesInput.isEmpty() ? String.valueOf(td.choicesRequired) : tierChoicesInput;
        cmd.set("#TierLevelField.Value", levelVal);
        cmd.set("#TierChoicesField.Value", choicesVal);

        UIUtil.bindTextField(events, "#TierLevelField", "@TierLevelInput");
        UIUtil.bindTextField(events, "#TierChoicesField", "@TierChoicesInput");

        events.addEventBinding(CustomUIEventBindingType.Activating, "#UpdateTierBtn",
                EventData.of("Action", "updateTier"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#RemoveTierBtn",
                EventData.of("Action", "removeTier"), false);

        // Rewards (choices) list
        cmd.clear("#TreeRewardList");
        // Reward rows are rebuilt from this tier's list; each remove event carries the row's index
        // within this tier.
        if (td.rewards.isEmpty()) {
            cmd.set("#NoTreeRewards.Visible", true);
        } else {
            cmd.set("#NoTreeRewards.Visible", false);
            for (int i = 0; i < td.rewards.size(); i++) {
                SkillReward reward = td.rewards.get(i);
                cmd.append("#TreeRewardList", TREE_REWARD_ROW_TEMPLATE);
                String rowSelector = "#TreeRewardList[" + i + "]";
                String rowBg = UIUtil.rowBackground(i);
                cmd.set(rowSelector + ".Background", rowBg);

                cmd.set(rowSelector + " #SkillRewardType.TextSpans", Messages.rewardTypeNameMsg(reward.getType()));
                cmd.set(rowSelector + " #RewardValue.TextSpans", Messages.rewardValueWithTargetMsg(reward));
                // Without a display name, the type name is repeated in the display column.
                cmd.set(rowSelector + " #RewardDisplay.TextSpans",
                        reward.getDisplayName() != null ? Msg.raw(reward.getDisplayName()) : Messages.rewardTypeNameMsg(reward.getType()));

                events.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #RemoveBtn",
                        EventData.of("Action", "removeReward").append("Value", String.valueOf(i)), false);
            }
        }

        // Add reward fields
        UIUtil.populateRewardTypes(cmd, "#RewardTypeDropdown", rewardTypeInput);
        // The target field is refilled from rewardTargetInput, and the dropdown gets
        // rewardTypeInput as its selection.
        cmd.set("#RewardTargetField.Value", rewardTargetInput);
        UIUtil.bindDropdown(events, "#RewardTypeDropdown", "rewardTypeChanged");
        UIUtil.bindTextField(events, "#RewardValueField", "@RewardValueInput");
        UIUtil.bindTextField(events, "#RewardTargetField", "@RewardTargetInput");
        UIUtil.bindTextField(events, "#RewardDisplayField", "@RewardDisplayInput");
        events.addEventBinding(CustomUIEventBindingType.Activating, "#AddRewardBtn",
                EventData.of("Action", "addReward"), false);

        // Step 4's status label shows the result of tier and reward actions.
        UIUtil.setStatus(cmd, "#TreeStatus", statusMessage, statusIsError);
    }

    // ================================================================
    // NAV BAR
    // ================================================================
    private void buildNavBar(UICommandBuilder cmd, UIEventBuilder events) {
        // Every button is bound on every step; visibility alone decides which ones can be pressed.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CancelBtn",
                EventData.of("Action", "cancel"), false);

        // Back appears from step 2 on. Skip appears only on steps 3 and 4, where it moves to the
        // tree or saves.
        cmd.set("#BackBtn.Visible", currentStep > 1);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackBtn",
                EventData.of("Action", "back"), false);

        cmd.set("#SkipBtn.Visible", currentStep >= 3);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#SkipBtn",
                EventData.of("Action", "skip"), false);

        // On the last step Next is relabelled Finish, and handleNext saves in that case.
        if (currentStep == 4) {
            cmd.set("#NextBtn.Text", Msg.tr("ui.skillwizard.finish"));
        } else {
            cmd.set("#NextBtn.Text", Msg.tr("ui.skillwizard.next"));
        }
        events.addEventBinding(CustomUIEventBindingType.Activating, "#NextBtn",
                EventData.of("Action", "next"), false);
    }

    // ================================================================
    // EVENT HANDLING
    // ================================================================

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                 @Nonnull WizardEventData data) {
        // The player is looked up first because close, cancel and every reopen need its page
        // manager.
        Player player = store.getComponent(ref, Player.getComponentType());

        // Text field updates just store the value
        if (data.idInput != null) { if (!isEditMode) idInput = data.idInput; return; }
        // A field event carries one "@" key, so only the first non-null value is stored, and the
        // method returns without a redraw because the client already shows the typed text. In edit
        // mode the ID input just above is dropped.
        if (data.displayNameInput != null) { displayNameInput = data.displayNameInput; return; }
        if (data.descriptionInput != null) { descriptionInput = data.descriptionInput; return; }
        if (data.iconPathInput != null) { iconPathInput = data.iconPathInput; return; }
        if (data.xpPatternInput != null) { xpPatternInput = data.xpPatternInput; return; }
        if (data.xpValueInput != null) { xpValueInput = data.xpValueInput; return; }
        if (data.cmdLevelInput != null) { cmdLevelInput = data.cmdLevelInput; return; }
        if (data.cmdCommandInput != null) { cmdCommandInput = data.cmdCommandInput; return; }
        if (data.cmdDisplayInput != null) { cmdDisplayInput = data.cmdDisplayInput; return; }
        if (data.rewardValueInput != null) { rewardValueInput = data.rewardValueInput; return; }
        if (data.rewardDisplayInput != null) { rewardDisplayInput = data.rewardDisplayInput; return; }
        if (data.rewardTargetInput != null) { rewardTargetInput = data.rewardTargetInput; return; }
        if (data.tierLevelInput != null) { tierLevelInput = data.tierLevelInput; return; }
        if (data.tierChoicesInput != null) { tierChoicesInput = data.tierChoicesInput; return; }

        // Close and cancel both return to Custom Skills (cancel = discard wizard, back to list)
        if ("close".equals(data.action) || "cancel".equals(data.action)) {
            // Close and cancel open a new CustomSkillsPage and drop every unsaved wizard change.
            // They run before the permission check, so any player can leave.
            player.getPageManager().openCustomPage(ref, store, new CustomSkillsPage(playerRef));
            return;
        }

        // Every other action needs admin permission and is ignored silently without it.
        if (!PermissionUtil.hasAdminPermission(player)) return;

        // Status is cleared before each action, so only the latest result is shown.
        statusMessage = null;
        statusIsError = false;

        switch (data.action) {
            case "next" -> handleNext(ref, store, player);
            case "back" -> handleBack(ref, store, player);
            // Skip on step 3 acts like Next. On step 4 it saves everything entered so far,
            // including tiers already added.
            case "skip" -> {
                if (currentStep == 3) {
                    currentStep = 4;
                    player.getPageManager().openCustomPage(ref, store, this);
                } else if (currentStep == 4) {
                    finishWizard(ref, store, player);
                }
            }
            // Dropdown changes only record the value and do not redraw; a blank value is ignored.
            case "categoryChanged" -> {
                if (data.dropdownValue != null && !data.dropdownValue.isBlank())
                    categoryInput = data.dropdownValue.toUpperCase(Locale.ROOT);
            }
            case "rewardTypeChanged" -> {
                if (data.dropdownValue != null && !data.dropdownValue.isBlank())
                    rewardTypeInput = data.dropdownValue;
            }
            // Toggles flip without a full redraw: sendTriggerUpdate restyles only that button. A
            // non-numeric or out-of-range index is ignored.
            case "toggleTrigger" -> {
                if (data.value != null) {
                    try {
                        int index = Integer.parseInt(data.value);
                        if (index >= 0 && index < triggerToggles.length) {
                            triggerToggles[index] = !triggerToggles[index];
                            sendTriggerUpdate(index, triggerToggles[index]);
                        }
                    } catch (NumberFormatException ignored) {}
                }
            }
            // Add handlers set statusMessage themselves, and the reopen then shows it in the
            // step's status label.
            case "addXp" -> {
                handleAddXp();
                player.getPageManager().openCustomPage(ref, store, this);
            }
            // Removing a pattern that is not present does nothing, and the page is redrawn either
            // way.
            case "removeXp" -> {
                if (data.pattern != null) xpPatterns.remove(data.pattern);
                player.getPageManager().openCustomPage(ref, store, this);
            }
            case "addCmdReward" -> {
                handleAddCmdReward();
                player.getPageManager().openCustomPage(ref, store, this);
            }
            // The index is checked against the current list size, so a stale or bad index removes
            // nothing.
            case "removeCmdReward" -> {
                if (data.value != null) {
                    try {
                        int index = Integer.parseInt(data.value);
                        if (index >= 0 && index < commandRewards.size()) commandRewards.remove(index);
                    } catch (NumberFormatException ignored) {}
                }
                player.getPageManager().openCustomPage(ref, store, this);
            }
            // The key is not checked here; an unknown key leaves the detail panel on its
            // empty-selection view. Pending tier inputs are cleared so the new tier's stored
            // values show.
            case "selectTier" -> {
                if (data.value != null) {
                    try {
                        selectedTier = Integer.parseInt(data.value);
                        tierLevelInput = "";
                        tierChoicesInput = "";
                    } catch (NumberFormatException ignored) {}
                }
                player.getPageManager().openCustomPage(ref, store, this);
            }
            // The new key is one past the highest key, or 0 for the first tier, with a default
            // level of ten times the next number. With tiers 0 and 1 present, the new tier is 2 at
            // level 30 with 1 choice.
            case "addTier" -> {
                int newTier = tiers.isEmpty() ? 0 : tiers.lastKey() + 1;
                int defaultLevel = (newTier + 1) * 10;
                tiers.put(newTier, new TierData(defaultLevel, 1));
                selectedTier = newTier;
                tierLevelInput = "";
                tierChoicesInput = "";
                statusMessage = Msg.tr("ui.skillwizard.status.tier_added", newTier, defaultLevel);
                player.getPageManager().openCustomPage(ref, store, this);
            }
            // After removal, keys are renumbered to stay contiguous, so removing tier 1 from 0, 1,
            // 2 turns the old tier 2 into tier 1; the lowest tier is then selected.
            case "removeTier" -> {
                if (selectedTier >= 0 && tiers.containsKey(selectedTier)) {
                    tiers.remove(selectedTier);
                    renumberTiers();
                    selectedTier = tiers.isEmpty() ? -1 : tiers.firstKey();
                    tierLevelInput = "";
                    tierChoicesInput = "";
                    statusMessage = Msg.tr("ui.skillwizard.status.tier_removed");
                }
                player.getPageManager().openCustomPage(ref, store, this);
            }
            case "updateTier" -> {
                handleUpdateTier();
                player.getPageManager().openCustomPage(ref, store, this);
            }
            case "addReward" -> {
                handleAddReward();
                player.getPageManager().openCustomPage(ref, store, this);
            }
            // The index is within the selected tier's rewards and is checked against that list's
            // size.
            case "removeReward" -> {
                if (data.value != null && selectedTier >= 0 && tiers.containsKey(selectedTier)) {
                    try {
                        int index = Integer.parseInt(data.value);
                        TierData td = tiers.get(selectedTier);
                        if (index >= 0 && index < td.rewards.size()) {
                            td.rewards.remove(index);
                            statusMessage = Msg.tr("ui.skillwizard.status.reward_removed");
                        }
                    } catch (NumberFormatException ignored) {}
                }
                player.getPageManager().openCustomPage(ref, store, this);
            }
        }
    }

    /**
     * Only step 1 is validated; a failure reopens the same step with the error in its status
     * label. Steps 2 and 3 advance without checks, and step 4 saves.
     */
    private void handleNext(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        switch (currentStep) {
            case 1 -> {
                if (!validateStep1()) {
                    player.getPageManager().openCustomPage(ref, store, this);
                    return;
                }
                currentStep = 2;
                player.getPageManager().openCustomPage(ref, store, this);
            }
            case 2 -> {
                currentStep = 3;
                player.getPageManager().openCustomPage(ref, store, this);
            }
            case 3 -> {
                currentStep = 4;
                player.getPageManager().openCustomPage(ref, store, this);
            }
            case 4 -> finishWizard(ref, store, player);
        }
    }

    /**
     * Does nothing on step 1, where Back is hidden anyway.
     */
    private void handleBack(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        if (currentStep > 1) {
            currentStep--;
            player.getPageManager().openCustomPage(ref, store, this);
        }
    }

    /**
     * In edit mode the ID is reset to originalSkillId and always accepted.
     */
    private boolean validateStep1() {
        // displayName is optional — falls back to ID
        if (isEditMode) {
            idInput = originalSkillId;
            return true;
        }
        // Trims, upper-cases and turns each run of whitespace into one underscore, so " my  skill
        // " becomes "MY_SKILL".
        String id = idInput.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        // A non-null Message means the ID is rejected; it becomes the error status and the wizard
        // stays on step 1.
        Message error = CustomSkillsConfig.getInstance().validateSkillId(id, null);
        if (error != null) {
            statusMessage = error;
            statusIsError = true;
            return false;
        }
        // The normalized ID is written back so later step headers show it.
        idInput = id;
        return true;
    }

    // ================================================================
    // STEP 2 HANDLERS
    // ================================================================
    private void handleAddXp() {
        // Checks run in order: empty pattern, unparsable number, then a value that is not
        // positive. Each failure leaves the inputs as typed so they can be corrected.
        String pattern = xpPatternInput.trim();
        if (pattern.isEmpty()) {
            statusMessage = Msg.tr("ui.skillwizard.error.pattern_empty");
            statusIsError = true;
            return;
        }
        double xp;
        try {
            xp = Double.parseDouble(xpValueInput.trim());
        } catch (NumberFormatException e) {
            statusMessage = Msg.tr("ui.skillwizard.error.invalid_xp", xpValueInput);
            statusIsError = true;
            return;
        }
        if (xp <= 0) {
            statusMessage = Msg.tr("ui.skillwizard.error.xp_positive");
            statusIsError = true;
            return;
        }
        // An existing pattern is overwritten with the new value and keeps its original position in
        // the LinkedHashMap.
        xpPatterns.put(pattern, xp);
        xpPatternInput = "";
        xpValueInput = "";
        statusMessage = Msg.tr("ui.skillwizard.status.xp_added", pattern, xp);
        statusIsError = false;
    }

    // ================================================================
    // STEP 3 HANDLERS
    // ================================================================
    private void handleAddCmdReward() {
        // The command is checked before the level, so a blank command is reported even when the
        // level is also bad.
        String command = cmdCommandInput.trim();
        if (command.isEmpty()) {
            statusMessage = Msg.tr("ui.admin.status.command_empty");
            statusIsError = true;
            return;
        }
        int level;
        try {
            level = Integer.parseInt(cmdLevelInput.trim());
        } catch (NumberFormatException e) {
            statusMessage = Msg.tr("ui.skillwizard.error.invalid_level", cmdLevelInput);
            statusIsError = true;
            return;
        }
        // Level 0 and negative levels are rejected.
        if (level <= 0) {
            statusMessage = Msg.tr("ui.skillwizard.error.level_positive");
            statusIsError = true;
            return;
        }
        // A leading slash is added when missing, so "give @p apple" becomes "/give @p apple". The
        // same level may hold several commands; finishWizard groups them.
        if (!command.startsWith("/")) command = "/" + command;
        String display = cmdDisplayInput.trim();
        commandRewards.add(new WizardCommandReward(level, command, display));
        cmdLevelInput = "";
        cmdCommandInput = "";
        cmdDisplayInput = "";
        statusMessage = Msg.tr("ui.skillwizard.status.cmd_added", level, command);
        statusIsError = false;
    }

    // ================================================================
    // STEP 4 HANDLERS
    // ================================================================
    private void handleUpdateTier() {
        // Does nothing without a valid selection.
        if (selectedTier < 0 || !tiers.containsKey(selectedTier)) return;
        TierData td = tiers.get(selectedTier);
        // Empty inputs fall back to the stored values, so changing only the level keeps the
        // choices. For example, typing "25" with choices untouched at 2 gives level 25 and choices
        // 2.
        String levelStr = tierLevelInput.isEmpty() ? String.valueOf(td.levelRequired) : tierLevelInput;
        String choicesStr = tierChoicesInput.isEmpty() ? String.valueOf(td.choicesRequired) : tierChoicesInput;
        try {
            int level = Integer.parseInt(levelStr.trim());
            int choices = Integer.parseInt(choicesStr.trim());
            // Both values are checked before either is written, so a failed update leaves the tier
            // unchanged and the typed text in place.
            if (level <= 0) {
                statusMessage = Msg.tr("ui.skillwizard.error.level_positive");
                statusIsError = true;
                return;
            }
            if (choices < 1) {
                statusMessage = Msg.tr("ui.skillwizard.error.choices_min");
                statusIsError = true;
                return;
            }
            td.levelRequired = level;
            td.choicesRequired = choices;
            tierLevelInput = "";
            tierChoicesInput = "";
            statusMessage = Msg.tr("ui.skillwizard.status.tier_updated", selectedTier, level, choices);
        } catch (NumberFormatException e) {
            // Any unparsable field ends here, including one that is blank after trimming.
            statusMessage = Msg.tr("ui.skillwizard.error.invalid_number");
            statusIsError = true;
        }
    }

    /**
     * Checks run in order: tier selected, type given, type known, value numeric. Each failure
     * leaves the inputs as typed.
     */
    private void handleAddReward() {
        if (selectedTier < 0 || !tiers.containsKey(selectedTier)) {
            statusMessage = Msg.tr("ui.skillwizard.error.select_tier");
            statusIsError = true;
            return;
        }
        // The dropdown value is upper-cased before lookup, and a null result from
        // SkillRewardType.fromString is reported as an unknown type.
        String typeStr = rewardTypeInput.trim().toUpperCase(Locale.ROOT);
        if (typeStr.isEmpty()) {
            statusMessage = Msg.tr("ui.skillwizard.error.type_empty");
            statusIsError = true;
            return;
        }
        SkillRewardType type = SkillRewardType.fromString(typeStr);
        if (type == null) {
            statusMessage = Msg.tr("ui.skillwizard.error.unknown_type", typeStr);
            statusIsError = true;
            return;
        }
        double value;
        try {
            value = Double.parseDouble(rewardValueInput.trim());
        } catch (NumberFormatException e) {
            statusMessage = Msg.tr("ui.skillwizard.error.invalid_value", rewardValueInput);
            statusIsError = true;
            return;
        }
        // A blank display name becomes null, so the reward list falls back to the type name.
        String displayName = rewardDisplayInput.trim().isEmpty() ? null : rewardDisplayInput.trim();
        // Uses the same normalization as validateStep1, so reward IDs start with the ID the skill
        // is saved under.
        String skillIdForReward = isEditMode ? originalSkillId : idInput.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        // The reward ID is built from the skill ID, the tier, the lower-cased type name and the
        // tier's current reward count. For example, the third reward added to tier 1 of MY_SKILL
        // gets "MY_SKILL_t1_<type>_2". If that ID is already in the list, the number is raised
        // until the ID is unique within the tier.
        String rewardIdPrefix = skillIdForReward + "_t" + selectedTier + "_" + type.name().toLowerCase(Locale.ROOT) + "_";
        int rewardIndex = tiers.get(selectedTier).rewards.size();
        while (hasRewardId(tiers.get(selectedTier).rewards, rewardIdPrefix + rewardIndex)) rewardIndex++;
        String rewardId = rewardIdPrefix + rewardIndex;
        // The typed target text is passed as it is, even when empty.
        SkillReward reward = SkillReward.forAuthoredTarget(rewardId, type, value, displayName, null, rewardTargetInput);
        tiers.get(selectedTier).rewards.add(reward);

        // The inputs are cleared only after a reward has been added.
        rewardTypeInput = "";
        rewardValueInput = "";
        rewardDisplayInput = "";
        rewardTargetInput = "";
        statusMessage = Msg.tr("ui.skillwizard.status.reward_added", Messages.rewardTypeNameMsg(type),
                Messages.rewardValueWithTargetMsg(reward));
        statusIsError = false;
    }

    /**
     * Scans the list in order and compares IDs; a reward with a null ID never matches.
     */
    private static boolean hasRewardId(List<SkillReward> rewards, String id) {
        for (SkillReward r : rewards) {
            if (id.equals(r.getId())) return true;
        }
        return false;
    }

    /**
     * Rekeys the tiers to 0..n-1 in their current order and moves the same TierData objects, so
     * keys 0, 2, 3 become 0, 1, 2.
     */
    private void renumberTiers() {
        if (tiers.isEmpty()) return;
        TreeMap<Integer, TierData> renumbered = new TreeMap<>();
        int newIndex = 0;
        for (var entry : tiers.values()) {
            renumbered.put(newIndex, entry);
            newIndex++;
        }
        // Cleared and refilled in place because tiers is final.
        tiers.clear();
        tiers.putAll(renumbered);
    }

    // ================================================================
    // FINISH WIZARD — save all tabs at once
    // ================================================================
    private void finishWizard(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Uses the same ID normalization as step 1, so it matches what validateStep1 accepted.
        String skillId = isEditMode ? originalSkillId : idInput.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");

        // 1. Save skill entry
        Set<TriggerType> triggers = CustomSkillsConfig.buildTriggerSet(triggerToggles);
        // A blank icon path is saved as null.
        String iconPath = iconPathInput.trim().isEmpty() ? null : iconPathInput.trim();

        // The display name is saved trimmed and may be empty.
        CustomSkillsConfig.getInstance().buildAndSaveSkill(
                skillId, displayNameInput.trim(), categoryInput,
                descriptionInput.trim(), iconPath, triggers);

        // 2. Save XP entries (name-keyed, double values)
        XpMapsConfig xpConfig = XpMapsConfig.getInstance();
        // In edit mode, patterns present at load but now removed are deleted first. Every current
        // pattern is then written, which overwrites the stored values of the kept ones.
        if (isEditMode) {
            // Remove old XP entries that aren't in current patterns
            for (String oldPattern : originalXpPatterns.keySet()) {
                if (!xpPatterns.containsKey(oldPattern)) {
                    xpConfig.removeXpByName(skillId, oldPattern);
                }
            }
        }
        for (var entry : xpPatterns.entrySet()) {
            xpConfig.setXpByName(skillId, entry.getKey(), entry.getValue());
        }

        // 3. Save command rewards, grouped by level
        CommandRewardsConfig cmdConfig = CommandRewardsConfig.getInstance();
        // Rows are grouped by level in first-seen order, and each level's whole list is saved in
        // one call. For example, rows at levels 10, 5 and 10 save two lists: level 10 with two
        // commands and level 5 with one.
        Map<Integer, List<CommandRewardEntry>> grouped = new LinkedHashMap<>();
        for (WizardCommandReward r : commandRewards) {
            grouped.computeIfAbsent(r.level, k -> new ArrayList<>()).add(
                    new CommandRewardEntry(r.command, null,
                            r.displayName.isEmpty() ? null : r.displayName, null, null));
        }
        // Levels that had rewards at load but have no rows now are removed. The grouping must come
        // first because this check reads its keys.
        if (isEditMode) {
            // Remove old levels not in current set
            for (int oldLevel : originalCmdRewardLevels) {
                if (!grouped.containsKey(oldLevel)) {
                    cmdConfig.removeOverrideByName(skillId, oldLevel);
                }
            }
        }
        for (var entry : grouped.entrySet()) {
            cmdConfig.setRewardsByName(skillId, entry.getKey(), entry.getValue());
        }

        // 4. Save skill tree tiers
        SkillTreeConfig treeConfig = SkillTreeConfig.getInstance();
        // Because removing a tier renumbers the rest, a deletion frees the highest keys. With
        // tiers 0, 1, 2 at load and 0, 1 now, tier 2 is removed and tiers 0 and 1 are overwritten.
        if (isEditMode) {
            // Remove old tiers not in current set
            for (int oldTier : originalTiers.keySet()) {
                if (!tiers.containsKey(oldTier)) {
                    treeConfig.removeTierOverrideByName(skillId, oldTier);
                }
            }
        }
        for (var entry : tiers.entrySet()) {
            int tier = entry.getKey();
            TierData td = entry.getValue();
            // Each node gets its own copy of the tier's rewards list.
            SkillTreeNode node = new SkillTreeNode(tier, td.levelRequired, td.choicesRequired,
                    new ArrayList<>(td.rewards));
            treeConfig.setTierOverrideByName(skillId, tier, node);
        }

        // Revalidate online players when the skill has or had tree tiers, so removed trees get cleaned up
        if (!tiers.isEmpty() || !originalTiers.isEmpty()) {
            SkillTreeService.revalidateOnlinePlayers(store, player);
        }

        // Return to Custom Skills list
        player.getPageManager().openCustomPage(ref, store, new CustomSkillsPage(playerRef));
    }

    // ================================================================
    // DYNAMIC UI HELPERS
    // ================================================================

    private void sendTriggerUpdate(int index, boolean isOn) {
        // Sends only the restyle of one trigger button, through a fresh builder with no event
        // bindings, instead of rebuilding the page.
        UICommandBuilder cmd = new UICommandBuilder();
        UIUtil.setToggleStyle(cmd, "#Trigger" + index, isOn);
        sendUpdate(cmd, new UIEventBuilder(), false);
    }

    // ================================================================
    // INNER CLASSES
    // ================================================================

    private static class TierData {
        /**
         * Mutable so handleUpdateTier can change the level and choices in place.
         */
        int levelRequired;
        int choicesRequired;
        final List<SkillReward> rewards = new ArrayList<>();

        TierData(int levelRequired, int choicesRequired) {
            this.levelRequired = levelRequired;
            // Choices below 1 are raised to 1 at construction, so every loaded or added tier needs
            // at least one choice.
            this.choicesRequired = Math.max(1, choicesRequired);
        }
    }

    private static class WizardCommandReward {
        /**
         * An immutable row; changing a command reward means removing it and adding it again.
         */
        final int level;
        final String command;
        final String displayName;

        WizardCommandReward(int level, String command, String displayName) {
            this.level = level;
            this.command = command;
            // A null display name is stored as empty, which shows as hidden in the list and is
            // saved as null.
            this.displayName = displayName != null ? displayName : "";
        }
    }

    public static class WizardEventData {
        /**
         * Each field is decoded from one key of the client event. Keys absent from an event leave
         * their field null, and handleDataEvent relies on that to tell field updates from actions.
         */
        public String action;
        public String value;
        public String dropdownValue;
        public String pattern;
        // Step 1
        public String idInput;
        public String displayNameInput;
        public String descriptionInput;
        public String iconPathInput;
        // Step 2
        public String xpPatternInput;
        public String xpValueInput;
        // Step 3
        public String cmdLevelInput;
        public String cmdCommandInput;
        public String cmdDisplayInput;
        // Step 4
        public String rewardValueInput;
        public String rewardDisplayInput;
        public String rewardTargetInput;
        public String tierLevelInput;
        public String tierChoicesInput;

        /**
         * Keys starting with "@" match the names given to UIUtil.bindTextField in the build
         * methods, while "Action", "Value" and "Pattern" match the EventData keys attached to
         * button bindings.
         */
        public static final BuilderCodec<WizardEventData> CODEC = BuilderCodec.builder(WizardEventData.class, WizardEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (d, v, i) -> d.action = v, (d, i) -> d.action).add()
                .append(new KeyedCodec<>("Value", Codec.STRING),
                        (d, v, i) -> d.value = v, (d, i) -> d.value).add()
                .append(new KeyedCodec<>("@DropdownValue", Codec.STRING),
                        (d, v, i) -> d.dropdownValue = v, (d, i) -> d.dropdownValue).add()
                .append(new KeyedCodec<>("Pattern", Codec.STRING),
                        (d, v, i) -> d.pattern = v, (d, i) -> d.pattern).add()
                .append(new KeyedCodec<>("@IdInput", Codec.STRING),
                        (d, v, i) -> d.idInput = v, (d, i) -> d.idInput).add()
                .append(new KeyedCodec<>("@DisplayNameInput", Codec.STRING),
                        (d, v, i) -> d.displayNameInput = v, (d, i) -> d.displayNameInput).add()
                .append(new KeyedCodec<>("@DescriptionInput", Codec.STRING),
                        (d, v, i) -> d.descriptionInput = v, (d, i) -> d.descriptionInput).add()
                .append(new KeyedCodec<>("@IconPathInput", Codec.STRING),
                        (d, v, i) -> d.iconPathInput = v, (d, i) -> d.iconPathInput).add()
                .append(new KeyedCodec<>("@XpPatternInput", Codec.STRING),
                        (d, v, i) -> d.xpPatternInput = v, (d, i) -> d.xpPatternInput).add()
                .append(new KeyedCodec<>("@XpValueInput", Codec.STRING),
                        (d, v, i) -> d.xpValueInput = v, (d, i) -> d.xpValueInput).add()
                .append(new KeyedCodec<>("@CmdLevelInput", Codec.STRING),
                        (d, v, i) -> d.cmdLevelInput = v, (d, i) -> d.cmdLevelInput).add()
                .append(new KeyedCodec<>("@CmdCommandInput", Codec.STRING),
                        (d, v, i) -> d.cmdCommandInput = v, (d, i) -> d.cmdCommandInput).add()
                .append(new KeyedCodec<>("@CmdDisplayInput", Codec.STRING),
                        (d, v, i) -> d.cmdDisplayInput = v, (d, i) -> d.cmdDisplayInput).add()
                .append(new KeyedCodec<>("@RewardValueInput", Codec.STRING),
                        (d, v, i) -> d.rewardValueInput = v, (d, i) -> d.rewardValueInput).add()
                .append(new KeyedCodec<>("@RewardDisplayInput", Codec.STRING),
                        (d, v, i) -> d.rewardDisplayInput = v, (d, i) -> d.rewardDisplayInput).add()
                .append(new KeyedCodec<>("@RewardTargetInput", Codec.STRING),
                        (d, v, i) -> d.rewardTargetInput = v, (d, i) -> d.rewardTargetInput).add()
                .append(new KeyedCodec<>("@TierLevelInput", Codec.STRING),
                        (d, v, i) -> d.tierLevelInput = v, (d, i) -> d.tierLevelInput).add()
                .append(new KeyedCodec<>("@TierChoicesInput", Codec.STRING),
                        (d, v, i) -> d.tierChoicesInput = v, (d, i) -> d.tierChoicesInput).add()
                .build();
    }
}
