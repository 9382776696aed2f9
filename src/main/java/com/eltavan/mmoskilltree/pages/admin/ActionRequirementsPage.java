/*
 * Admin page for viewing and editing, per pattern, which tools a block needs and which weapons a
 * mob needs, with sub-tabs switching between the two lists. build paints the whole page from the
 * shared ActionRequirementsConfig instance and from this page's own fields: the current category,
 * the two cached text inputs and a status message. It then binds the events. handleDataEvent
 * updates those fields or the config and calls refreshPage, which reopens this same object so that
 * build runs again with the new state. Text field changes are cached as they arrive, so the Add
 * and Disable buttons read the typed values from these fields rather than from their own event.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.config.ActionRequirementsConfig;
import com.eltavan.mmoskilltree.config.defaults.ActionRequirementsDefaults;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.UIUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Admin editor for action tool requirements.
 *
 * <p>Sub-tabs flip between
 * <ul>
 *     <li><b>Block Tools</b> — tool requirements per block pattern.</li>
 *     <li><b>Mob Weapons</b> — weapon requirements per mob pattern.</li>
 * </ul>
 *
 * <p>Both sub-tabs operate on the same {@link ActionRequirementsConfig}
 * singleton; only the maps surfaced change. The "tools" input is a
 * comma-separated list of patterns; empty = allowed for any tool.</p>
 */
public class ActionRequirementsPage extends AdminSectionPage<ActionRequirementsPage.ActionRequirementsEventData> {

    /**
     * Appended into #PatternList once for each listed pattern, so the row at position i is
     * addressed as #PatternList[i].
     */
    private static final String REQUIREMENT_ROW_TEMPLATE = "Pages/ActionRequirementRow.ui";

    /**
     * The isBlockTools checks treat any value other than block_tools as the mob weapons list.
     */
    private static final String CATEGORY_BLOCK_TOOLS = "block_tools";
    private static final String CATEGORY_MOB_WEAPONS = "mob_weapons";

    /**
     * The two arrays are parallel: index i pairs a tab element with its category, so they must
     * keep the same length and order.
     */
    private static final String[] CATEGORIES = { CATEGORY_BLOCK_TOOLS, CATEGORY_MOB_WEAPONS };
    private static final String[] TAB_IDS = { "#TabBlockTools", "#TabMobWeapons" };

    // =========================================================================
    // Event Data Codec
    // =========================================================================

    public static class ActionRequirementsEventData {
        /**
         * Names the button action; it is null for live text-field change events.
         */
        public String action;
        public String category;
        public String pattern;

        /**
         * The "@" keys match the names given to bindTextField in build, so typed values arrive in
         * these two fields.
         */
        public String targetInput;
        public String toolsInput;

        /**
         * Each wire key must match the key used when binding: "Pattern" in the row button bindings
         * and "Category" for the tab events read by selectCategory.
         */
        public static final BuilderCodec<ActionRequirementsEventData> CODEC =
                BuilderCodec.builder(ActionRequirementsEventData.class, ActionRequirementsEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING),
                                (data, s, info) -> data.action = s, (data, info) -> data.action).add()
                        .append(new KeyedCodec<>("Category", Codec.STRING),
                                (data, s, info) -> data.category = s, (data, info) -> data.category).add()
                        .append(new KeyedCodec<>("Pattern", Codec.STRING),
                                (data, s, info) -> data.pattern = s, (data, info) -> data.pattern).add()
                        .append(new KeyedCodec<>("@TargetInput", Codec.STRING),
                                (data, s, info) -> data.targetInput = s, (data, info) -> data.targetInput).add()
                        .append(new KeyedCodec<>("@ToolsInput", Codec.STRING),
                                (data, s, info) -> data.toolsInput = s, (data, info) -> data.toolsInput).add()
                        .build();
    }

    // =========================================================================
    // State
    // =========================================================================

    private String currentCategory = CATEGORY_BLOCK_TOOLS;
    /**
     * Both inputs persist across rebuilds because refreshPage reopens this same instance; build
     * writes them back into the fields.
     */
    private String targetInput = "";
    private String toolsInput = "";
    /**
     * Cleared at the start of each admin action and painted by build through UIUtil.setStatus.
     */
    @Nullable private Message statusMessage;
    private boolean statusIsError = false;

    public ActionRequirementsPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, ActionRequirementsEventData.CODEC);
    }

    // =========================================================================
    // Build
    // =========================================================================

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder,
                      UIEventBuilder eventBuilder, Store<EntityStore> store) {

        // The base layout is appended before any set call that targets its elements.
        commandBuilder.append("Pages/ActionRequirementsPage.ui");

        Player playerComp = store.getComponent(ref, Player.getComponentType());
        // When requireAdmin reports false, the method stops before reading the config. It hides
        // the enable toggle, its label and the help button, and binds none of this page's own
        // events.
        if (!requireAdmin(playerComp, commandBuilder, eventBuilder)) {
            commandBuilder.set("#EnabledLabel.Visible", false);
            commandBuilder.set("#ToggleEnabled.Visible", false);
            commandBuilder.set("#HelpBtn.Visible", false);
            return;
        }

        ActionRequirementsConfig config = ActionRequirementsConfig.getInstance();

        commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.actionreqs.title"));
        commandBuilder.set("#BackButton.Text", Msg.tr("ui.button.back"));
        commandBuilder.set("#EnabledLabel.TextSpans", Msg.tr("ui.actionreqs.enabled_label"));
        UIUtil.paintToggle(commandBuilder, "#ToggleEnabled", config.isEnabled());

        // Chooses between the tool hint and the weapon hint below.
        boolean isBlockTools = CATEGORY_BLOCK_TOOLS.equals(currentCategory);

        // Labels every tab and marks as selected only the one whose category equals
        // currentCategory.
        for (int i = 0; i < CATEGORIES.length; i++) {
            commandBuilder.set(TAB_IDS[i] + ".Text", categoryName(CATEGORIES[i]));
            paintSubTab(commandBuilder, TAB_IDS[i], CATEGORIES[i].equals(currentCategory));
        }
        commandBuilder.set("#CategoryLabel.TextSpans", Msg.tr("ui.admin.category_label"));
        commandBuilder.set("#CurrentCategory.TextSpans", categoryName(currentCategory));

        commandBuilder.set("#ToolsHint.TextSpans", Msg.tr(isBlockTools ? "ui.actionreqs.hint_tools" : "ui.actionreqs.hint_weapons"));
        commandBuilder.set("#ColTarget.TextSpans", Msg.tr("ui.actionreqs.col_target"));
        commandBuilder.set("#ColAllowed.TextSpans", Msg.tr("ui.actionreqs.col_allowed"));
        commandBuilder.set("#ColStatus.TextSpans", Msg.tr("ui.admin.col_status"));

        buildPatternList(commandBuilder, eventBuilder, config);

        commandBuilder.set("#AddHeader.TextSpans", Msg.tr("ui.actionreqs.add_header"));
        commandBuilder.set("#TargetLabel.TextSpans", Msg.tr("ui.actionreqs.target_label"));
        commandBuilder.set("#ToolsLabel.TextSpans", Msg.tr("ui.actionreqs.tools_label"));
        commandBuilder.set("#AddBtn.Text", Msg.tr("ui.admin.add_update"));
        commandBuilder.set("#DisableBtn.Text", Msg.tr("ui.admin.disable"));
        commandBuilder.set("#TrimBtn.Text", Msg.tr("ui.admin.trim_overrides"));

        // Restores the cached text so a rebuild keeps what the admin typed.
        commandBuilder.set("#TargetField.Value", targetInput);
        commandBuilder.set("#ToolsField.Value", toolsInput);

        UIUtil.setStatus(commandBuilder, "#ActionStatus", statusMessage, statusIsError);

        UIUtil.bindCategoryTabs(eventBuilder, TAB_IDS, CATEGORIES);
        UIUtil.bindTextField(eventBuilder, "#TargetField", "@TargetInput");
        UIUtil.bindTextField(eventBuilder, "#ToolsField", "@ToolsInput");
        UIUtil.bindButton(eventBuilder, "#ToggleEnabled", "toggleEnabled");
        UIUtil.bindButton(eventBuilder, "#AddBtn", "addPattern");
        UIUtil.bindButton(eventBuilder, "#DisableBtn", "disablePattern");
        UIUtil.bindButton(eventBuilder, "#TrimBtn", "trim");
        UIUtil.bindButton(eventBuilder, "#HelpBtn", "help");

        bindNavigation(eventBuilder);
    }

    @Nonnull
    private static Message categoryName(@Nonnull String category) {
        // Any category other than mob_weapons gets the block tools label.
        return Msg.tr(CATEGORY_MOB_WEAPONS.equals(category)
                ? "ui.actionreqs.category.mob_weapons" : "ui.actionreqs.category.block_tools");
    }

    /**
     * Fills #PatternList with one row per pattern found in the defaults or the overrides of the
     * current category. Each row shows the effective allowed list and a status, and has a copy
     * button and, for overridden rows only, a reset button.
     */
    private void buildPatternList(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder,
                                  ActionRequirementsConfig config) {
        // Clearing first keeps rows from piling up across rebuilds and makes the row indices start
        // at 0.
        commandBuilder.clear("#PatternList");

        boolean isBlockTools = CATEGORY_BLOCK_TOOLS.equals(currentCategory);

        Map<String, ActionRequirementsDefaults.ActionRequirement> effectiveMap;
        Map<String, ActionRequirementsConfig.OverrideEntry> overrides;
        Map<String, ActionRequirementsDefaults.ActionRequirement> defaults;

        // All three maps come from the same category, so a row's default, override and effective
        // entry refer to the same list.
        if (isBlockTools) {
            effectiveMap = config.getBlockToolRequirements();
            overrides = config.getBlockToolOverrides();
            defaults = ActionRequirementsDefaults.getBlockToolDefaults();
        } else {
            effectiveMap = config.getMobWeaponRequirements();
            overrides = config.getMobWeaponOverrides();
            defaults = ActionRequirementsDefaults.getMobWeaponDefaults();
        }

        // Takes the union of default and override keys; a key present in both is listed once. Keys
        // found only in the effective map are not listed.
        List<String> allPatterns = new ArrayList<>();
        for (String key : defaults.keySet()) {
            if (!allPatterns.contains(key)) allPatterns.add(key);
        }
        for (String key : overrides.keySet()) {
            if (!allPatterns.contains(key)) allPatterns.add(key);
        }
        // Natural string order is case-sensitive, so "Stone" sorts before "oak".
        allPatterns.sort(Comparator.naturalOrder());

        commandBuilder.set("#ListEmpty.Visible", allPatterns.isEmpty());
        if (allPatterns.isEmpty()) {
            commandBuilder.set("#ListEmpty.TextSpans",
                    Msg.tr(isBlockTools ? "ui.admin.patterns_empty" : "ui.actionreqs.mob_weapons_empty"));
            return;
        }

        // Counts rows as they are appended; the third row, for example, is "#PatternList[2]".
        int index = 0;
        for (String pattern : allPatterns) {
            ActionRequirementsDefaults.ActionRequirement defaultReq = defaults.get(pattern);
            ActionRequirementsConfig.OverrideEntry override = overrides.get(pattern);
            ActionRequirementsDefaults.ActionRequirement effective = effectiveMap.get(pattern);

            boolean isOverridden = override != null;
            // Reset is offered only where an override exists, because resetting removes that
            // override.
            boolean showReset = isOverridden;

            Message statusLabel;
            String statusColor;
            String allowedColor;
            // Three states: a disabled override is red with no requirement, an active override is
            // orange, and a default row has a green status with blue allowed text.
            if (override != null) {
                if (override.isDisabled()) {
                    statusLabel = Msg.tr("ui.actionreqs.row_status.no_req");
                    statusColor = "#ff4a4a";
                    allowedColor = "#ff4a4a";
                } else {
                    statusLabel = Msg.tr("ui.admin.row_status.override");
                    statusColor = "#ffaa4a";
                    allowedColor = "#ffaa4a";
                }
            } else {
                statusLabel = Msg.tr("ui.admin.row_status.default");
                statusColor = "#4aff7f";
                allowedColor = "#4a9eff";
            }

            commandBuilder.append("#PatternList", REQUIREMENT_ROW_TEMPLATE);
            String rowSelector = "#PatternList[" + index + "]";

            // The background is chosen from the row index.
            commandBuilder.set(rowSelector + ".Background", UIUtil.rowBackground(index));

            // Pattern name (clickable — copies to add-field)
            commandBuilder.set(rowSelector + " #TargetPattern.Text", pattern);

            // Allowed tools display
            Message allowedDisplay;
            // A restricted entry lists its patterns joined with ", ", so ["pickaxe", "drill"]
            // shows as "pickaxe, drill". A disabled override shows its own "any" text, and every
            // other case shows plain "any".
            if (effective != null && effective.hasRestriction()) {
                allowedDisplay = Msg.raw(String.join(", ", effective.allowedPatterns()));
            } else if (override != null && override.isDisabled()) {
                allowedDisplay = Msg.tr("ui.actionreqs.any_disabled");
            } else {
                allowedDisplay = Msg.tr("ui.actionreqs.any");
            }

            commandBuilder.set(rowSelector + " #AllowedTools.TextSpans", allowedDisplay);
            commandBuilder.set(rowSelector + " #AllowedTools.Style.TextColor", allowedColor);
            commandBuilder.set(rowSelector + " #Status.TextSpans", statusLabel);
            commandBuilder.set(rowSelector + " #Status.Style.TextColor", statusColor);

            // Pattern click → copies to add-field
            UIUtil.bindButton(eventBuilder, rowSelector + " #TargetPattern", "copyPattern", "Pattern", pattern);

            // Rows without an override get neither reset text nor a reset binding.
            if (showReset) {
                commandBuilder.set(rowSelector + " #ResetBtn.Text", Msg.tr("ui.button.reset"));
                UIUtil.bindButton(eventBuilder, rowSelector + " #ResetBtn", "resetPattern", "Pattern", pattern);
            }

            index++;
        }
    }

    // =========================================================================
    // Event Handling
    // =========================================================================

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull ActionRequirementsEventData data) {
        Player playerComp = store.getComponent(ref, Player.getComponentType());
        // Without a Player component nothing can be done, so the event is only acknowledged.
        if (playerComp == null) { answer(); return; }

        // Live value-change events arrive with no Action — store and stay
        if (data.targetInput != null) { targetInput = data.targetInput; answer(); return; }
        // Only one input is stored per event, and the method returns before any action runs, so
        // the page is not rebuilt while the admin is typing.
        if (data.toolsInput != null) { toolsInput = data.toolsInput; answer(); return; }

        // Navigation actions are handled by the base class and end processing when consumed.
        if (handleNavigation(ref, store, playerComp, data.action)) return;

        if (data.action == null) { answer(); return; }

        // Admin rights are checked again before any config change, not just when the page is
        // built.
        if (!recheckAdmin(playerComp)) return;

        // Resetting the status here stops an earlier message from showing after an unrelated
        // action.
        statusMessage = null;
        statusIsError = false;

        ActionRequirementsConfig config = ActionRequirementsConfig.getInstance();
        // Computed before the switch, so every branch acts on the category that was shown when the
        // event was sent.
        boolean isBlockTools = CATEGORY_BLOCK_TOOLS.equals(currentCategory);

        switch (data.action) {
            case "selectCategory" -> {
                if (data.category != null) {
                    // The value is stored as sent; see the note on the category constants for how
                    // other values are handled.
                    currentCategory = data.category;
                    refreshPage(ref, store, playerComp);
                } else { answer(); }
            }
            case "toggleEnabled" -> {
                // Flips the stored flag and reports the new on/off state.
                boolean newValue = !config.isEnabled();
                config.setEnabled(newValue);
                statusMessage = onOffStatus(Msg.tr("ui.admin.status.action_requirements"), newValue);
                refreshPage(ref, store, playerComp);
            }
            case "copyPattern" -> {
                if (data.pattern != null) {
                    targetInput = data.pattern;
                    // Pre-fill allowed tools list from current effective entry
                    ActionRequirementsDefaults.ActionRequirement existing = isBlockTools
                            ? config.getBlockToolRequirements().get(data.pattern)
                            : config.getMobWeaponRequirements().get(data.pattern);
                    if (existing != null && existing.hasRestriction()) {
                        // Joined with a bare comma, so ["pickaxe", "drill"] fills the field as
                        // "pickaxe,drill", which addPattern parses back into the same list.
                        toolsInput = String.join(",", existing.allowedPatterns());
                    } else {
                        toolsInput = "";
                    }
                    // Update fields in-place without full rebuild
                    UICommandBuilder fieldBuilder = new UICommandBuilder();
                    fieldBuilder.set("#TargetField.Value", targetInput);
                    fieldBuilder.set("#ToolsField.Value", toolsInput);
                    sendUpdate(fieldBuilder, new UIEventBuilder(), false);
                } else { answer(); }
            }
            case "addPattern" -> {
                // A blank or whitespace-only target gives an error status, and no config change is
                // made.
                if (targetInput == null || targetInput.trim().isEmpty()) {
                    statusMessage = Msg.tr("ui.actionreqs.status.enter_pattern");
                    statusIsError = true;
                } else {
                    String targetPattern = targetInput.trim();
                    List<String> allowed = new ArrayList<>();
                    String toolsCsv = toolsInput != null ? toolsInput.trim() : "";
                    if (!toolsCsv.isEmpty()) {
                        // Empty pieces are dropped, so " pickaxe, ,drill " yields ["pickaxe",
                        // "drill"]. An empty list is saved as allowing any tool.
                        for (String part : toolsCsv.split(",")) {
                            String trimmed = part.trim();
                            if (!trimmed.isEmpty()) allowed.add(trimmed);
                        }
                    }
                    if (isBlockTools) {
                        config.setBlockToolRequirement(targetPattern, allowed);
                    } else {
                        config.setMobWeaponRequirement(targetPattern, allowed);
                    }
                    statusMessage = allowed.isEmpty()
                            ? Msg.tr("ui.actionreqs.status.saved_any", targetPattern)
                            : Msg.tr("ui.actionreqs.status.saved", targetPattern, String.join(", ", allowed));
                    // The inputs are cleared only after a successful save; on error the typed text
                    // stays for correction.
                    targetInput = "";
                    toolsInput = "";
                }
                refreshPage(ref, store, playerComp);
            }
            case "disablePattern" -> {
                // Takes the target from the cached text field, not from a row, and rejects a blank
                // one in the same way as addPattern.
                if (targetInput == null || targetInput.trim().isEmpty()) {
                    statusMessage = Msg.tr("ui.admin.status.enter_disable");
                    statusIsError = true;
                } else {
                    String targetPattern = targetInput.trim();
                    if (isBlockTools) {
                        config.disableBlockToolRequirement(targetPattern);
                    } else {
                        config.disableMobWeaponRequirement(targetPattern);
                    }
                    statusMessage = Msg.tr("ui.actionreqs.status.disabled", targetPattern);
                    targetInput = "";
                    toolsInput = "";
                }
                refreshPage(ref, store, playerComp);
            }
            case "resetPattern" -> {
                // Reset takes its pattern from the row button's Pattern value rather than from the
                // text fields.
                if (data.pattern != null) {
                    if (isBlockTools) {
                        config.removeBlockToolRequirement(data.pattern);
                    } else {
                        config.removeMobWeaponRequirement(data.pattern);
                    }
                    statusMessage = Msg.tr("ui.admin.status.pattern_reset", data.pattern);
                    refreshPage(ref, store, playerComp);
                } else { answer(); }
            }
            case "trim" -> {
                // The config reports how many redundant overrides it removed, and that count
                // chooses the message.
                int trimmed = config.trimRedundantOverrides();
                statusMessage = (trimmed > 0)
                        ? Msg.tr("ui.admin.status.trimmed", trimmed)
                        : Msg.tr("ui.admin.status.no_redundant");
                refreshPage(ref, store, playerComp);
            }
            // Opens the help page in place of this one, so no rebuild or answer follows.
            case "help" -> playerComp.getPageManager().openCustomPage(ref, store,
                    new AdminHelpDetailPage(playerRef, "tool_requirements", "editActionReqs"));
            // Unknown actions are only acknowledged.
            default -> answer();
        }
    }

    /**
     * Reopening this same instance makes build run again with the current fields and config, which
     * is how every action other than copyPattern shows its result.
     */
    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player playerComp) {
        playerComp.getPageManager().openCustomPage(ref, store, this);
    }
}
