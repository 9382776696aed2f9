/*
 * Shows every item-name pattern that has a default or an override for skill and total-level
 * requirements, filtered by a category tab, and lets an admin toggle the feature, add or update,
 * disable, reset and trim overrides. build paints the whole page from the config singleton and
 * from this page's own fields. handleDataEvent decodes each client event, either storing typed
 * text or running an action against the config, then sets a status message and reopens this same
 * instance so build runs again. The current category, both text inputs and the status message live
 * in fields, which is why they survive each rebuild.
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
import com.eltavan.mmoskilltree.config.ItemRequirementsConfig;
import com.eltavan.mmoskilltree.config.defaults.ItemRequirementsDefaults;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.RequirementText;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Admin page for viewing and editing item requirements.
 * Uses fully dynamic UI for the pattern list with direct event bindings.
 */
public class ItemRequirementsPage extends AdminSectionPage<ItemRequirementsPage.ItemRequirementsEventData> {

    /**
     * Appended once per listed pattern into #PatternList; each copy is then addressed by its
     * index.
     */
    private static final String REQUIREMENT_ROW_TEMPLATE = "Pages/ItemRequirementRow.ui";

    private static final String CATEGORY_ALL = "all";
    private static final String CATEGORY_TOOLS = "tools";
    private static final String CATEGORY_WEAPONS = "weapons";
    private static final String CATEGORY_ORES = "ores";
    private static final String CATEGORY_GEMS = "gems";
    /**
     * CATEGORIES and TAB_IDS are parallel arrays: entry i of one belongs to entry i of the other,
     * so both must keep the same order and length.
     */
    private static final String[] CATEGORIES = {CATEGORY_ALL, CATEGORY_TOOLS, CATEGORY_WEAPONS, CATEGORY_ORES, CATEGORY_GEMS};
    private static final String[] TAB_IDS = {"#TabAll", "#TabTools", "#TabWeapons", "#TabOres", "#TabGems"};

    /**
     * Set straight from a selectCategory event without validation; an unknown value falls to the
     * default branches, so it shows the "all" label and matches every pattern.
     */
    private String currentCategory = CATEGORY_ALL;
    /**
     * Both inputs mirror the text fields between rebuilds; build writes them back so typed text is
     * not lost when the page refreshes.
     */
    private String patternInput = "";
    private String requirementsInput = "";

    /**
     * Written into #ActionStatus on every build and cleared at the start of each action, so it
     * stays only until the next action.
     */
    @Nullable
    private Message statusMessage;
    private boolean statusIsError = false;

    public ItemRequirementsPage(@Nonnull PlayerRef playerRef) {
        // The codec turns each incoming event payload into an ItemRequirementsEventData for
        // handleDataEvent.
        super(playerRef, ItemRequirementsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        commandBuilder.append("Pages/ItemRequirementsPage.ui");
        Player player = store.getComponent(ref, Player.getComponentType());
        // For a non-admin the toggle and help controls are hidden and the method returns before
        // any config data or action bindings are written.
        if (!requireAdmin(player, commandBuilder, eventBuilder)) {
            commandBuilder.set("#EnabledLabel.Visible", false);
            commandBuilder.set("#ToggleEnabled.Visible", false);
            commandBuilder.set("#HelpBtn.Visible", false);
            return;
        }
        ItemRequirementsConfig config = ItemRequirementsConfig.getInstance();

        commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.itemreqs.title"));
        commandBuilder.set("#BackButton.Text", Msg.tr("ui.button.back"));

        commandBuilder.set("#EnabledLabel.TextSpans", Msg.tr("ui.itemreqs.enabled_label"));
        UIUtil.paintToggle(commandBuilder, "#ToggleEnabled", config.isEnabled());

        // Labels each tab and highlights only the one whose category equals currentCategory.
        for (int i = 0; i < CATEGORIES.length; i++) {
            commandBuilder.set(TAB_IDS[i] + ".Text", categoryName(CATEGORIES[i]));
            paintSubTab(commandBuilder, TAB_IDS[i], CATEGORIES[i].equals(currentCategory));
        }
        commandBuilder.set("#CategoryLabel.TextSpans", Msg.tr("ui.admin.category_label"));
        commandBuilder.set("#CurrentCategory.TextSpans", categoryName(currentCategory));

        commandBuilder.set("#ColPattern.TextSpans", Msg.tr("ui.itemreqs.col_pattern"));
        commandBuilder.set("#ColSkill.TextSpans", Msg.tr("ui.itemreqs.skill_label"));
        commandBuilder.set("#ColDefault.TextSpans", Msg.tr("ui.itemreqs.col_default"));
        commandBuilder.set("#ColCurrent.TextSpans", Msg.tr("ui.itemreqs.col_current"));
        commandBuilder.set("#ColStatus.TextSpans", Msg.tr("ui.admin.col_status"));

        buildPatternList(commandBuilder, eventBuilder, config);

        commandBuilder.set("#AddHeader.TextSpans", Msg.tr("ui.itemreqs.add_header"));
        commandBuilder.set("#PatternLabel.TextSpans", Msg.tr("ui.itemreqs.pattern_label"));
        commandBuilder.set("#RequirementsLabel.TextSpans", Msg.tr("ui.itemreqs.requirements_label"));
        commandBuilder.set("#AddBtn.Text", Msg.tr("ui.admin.add_update"));
        commandBuilder.set("#DisableBtn.Text", Msg.tr("ui.admin.disable"));
        commandBuilder.set("#TrimBtn.Text", Msg.tr("ui.admin.trim_overrides"));
        // The hint is two translated texts joined by two spaces.
        commandBuilder.set("#RequirementsHint.TextSpans",
                Msg.join(Msg.tr("ui.itemreqs.format_hint"), Msg.raw("  "), Msg.tr("ui.itemreqs.skill_hint")));

        // Restores any text typed before the last refresh.
        commandBuilder.set("#PatternField.Value", patternInput);
        commandBuilder.set("#RequirementsField.Value", requirementsInput);

        UIUtil.setStatus(commandBuilder, "#ActionStatus", statusMessage, statusIsError);

        // Takes the same parallel arrays as the tab loop above, so the tabs are bound in the same
        // order they are painted.
        UIUtil.bindCategoryTabs(eventBuilder, TAB_IDS, CATEGORIES);
        // The value keys here match the "@PatternInput" and "@RequirementsInput" keys in the event
        // codec.
        UIUtil.bindTextField(eventBuilder, "#PatternField", "@PatternInput");
        UIUtil.bindTextField(eventBuilder, "#RequirementsField", "@RequirementsInput");
        UIUtil.bindButton(eventBuilder, "#ToggleEnabled", "toggleEnabled");
        UIUtil.bindButton(eventBuilder, "#AddBtn", "addPattern");
        UIUtil.bindButton(eventBuilder, "#DisableBtn", "disablePattern");
        UIUtil.bindButton(eventBuilder, "#TrimBtn", "trim");
        UIUtil.bindButton(eventBuilder, "#HelpBtn", "help");
        bindNavigation(eventBuilder);
    }

    @Nonnull
    private static Message categoryName(@Nonnull String category) {
        return switch (category) {
            case CATEGORY_TOOLS -> Msg.tr("ui.itemreqs.category.tools");
            case CATEGORY_WEAPONS -> Msg.tr("ui.itemreqs.category.weapons");
            case CATEGORY_ORES -> Msg.tr("ui.itemreqs.category.ores");
            case CATEGORY_GEMS -> Msg.tr("ui.itemreqs.category.gems");
            default -> Msg.tr("ui.itemreqs.category.all");
        };
    }

    /**
     * A case-sensitive prefix test: "Ore_Iron" counts as ores, while a pattern with none of these
     * prefixes appears only under "all".
     */
    private boolean matchesCategory(String pattern, String category) {
        return switch (category) {
            case CATEGORY_TOOLS -> pattern.startsWith("Tool_");
            case CATEGORY_WEAPONS -> pattern.startsWith("Weapon_");
            case CATEGORY_ORES -> pattern.startsWith("Ore_");
            case CATEGORY_GEMS -> pattern.startsWith("Rock_Gem_");
            default -> true;
        };
    }

    @Nonnull
    private static Message summaryMsg(@Nonnull Map<String, Integer> skillRequirements, int totalLevelRequired) {
        return RequirementText.summary(skillRequirements, totalLevelRequired);
    }

    private void buildPatternList(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                  @Nonnull ItemRequirementsConfig config) {
        // Reads three maps: the effective requirements, the admin overrides and the built-in
        // defaults.
        Map<String, ItemRequirementsDefaults.ItemRequirement> effectiveMap = config.getRequirementsMap();
        Map<String, ItemRequirementsConfig.OverrideEntry> overrides = config.getOverrides();
        Map<String, ItemRequirementsDefaults.ItemRequirement> defaults = ItemRequirementsDefaults.getDefaults();

        // Cleared first so each rebuild starts from an empty list, which keeps row indexes
        // starting at zero.
        commandBuilder.clear("#PatternList");

        // Builds the union of default and override keys within the current category; the contains
        // check stops a pattern that has both a default and an override from being listed twice.
        List<String> allPatterns = new ArrayList<>();
        for (String pattern : defaults.keySet()) {
            if (matchesCategory(pattern, currentCategory) && !allPatterns.contains(pattern)) allPatterns.add(pattern);
        }
        for (String pattern : overrides.keySet()) {
            if (matchesCategory(pattern, currentCategory) && !allPatterns.contains(pattern)) allPatterns.add(pattern);
        }
        // Natural String order is case-sensitive, so uppercase initials sort before lowercase
        // ones.
        allPatterns.sort(Comparator.naturalOrder());

        // With nothing to show, only the empty message is displayed and no rows are appended.
        commandBuilder.set("#ListEmpty.Visible", allPatterns.isEmpty());
        if (allPatterns.isEmpty()) {
            commandBuilder.set("#ListEmpty.TextSpans", Msg.tr("ui.admin.patterns_empty"));
            return;
        }

        int rowIndex = 0;
        for (String pattern : allPatterns) {
            ItemRequirementsDefaults.ItemRequirement defaultValue = defaults.get(pattern);
            ItemRequirementsConfig.OverrideEntry overrideValue = overrides.get(pattern);
            ItemRequirementsDefaults.ItemRequirement effectiveValue = effectiveMap.get(pattern);

            // Only patterns that have an override get a working reset button.
            boolean showReset = overrideValue != null;

            Message status;
            String statusColor, valueColor;

            // Disabled overrides use red for status and value, other overrides orange, and
            // untouched defaults green status with a blue value.
            if (overrideValue != null) {
                if (overrideValue.isDisabled()) {
                    status = Msg.tr("ui.admin.row_status.disabled");
                    statusColor = "#ff4a4a";
                    valueColor = "#ff4a4a";
                } else {
                    status = Msg.tr("ui.admin.row_status.override");
                    statusColor = "#ffaa4a";
                    valueColor = "#ffaa4a";
                }
            } else {
                status = Msg.tr("ui.admin.row_status.default");
                statusColor = "#4aff7f";
                valueColor = "#4a9eff";
            }

            commandBuilder.append("#PatternList", REQUIREMENT_ROW_TEMPLATE);

            // The row index matches the order of appends above, since the list was cleared and
            // rowIndex grows once per appended row.
            String rowSelector = "#PatternList[" + rowIndex + "]";
            // The background alternates by row index.
            commandBuilder.set(rowSelector + ".Background", UIUtil.rowBackground(rowIndex));
            commandBuilder.set(rowSelector + " #PatternName.Text", pattern);

            Message requirementSummary;
            // The skill column falls back in order: effective value, then default, then a disabled
            // label, then the override's own values, then "-"; a disabled pattern still in the
            // effective map therefore shows its summary here.
            if (effectiveValue != null) {
                requirementSummary = summaryMsg(effectiveValue.skillRequirements(), effectiveValue.totalLevelRequired());
            } else if (defaultValue != null) {
                requirementSummary = summaryMsg(defaultValue.skillRequirements(), defaultValue.totalLevelRequired());
            } else if (overrideValue != null && overrideValue.isDisabled()) {
                requirementSummary = Msg.tr("ui.admin.row_status.disabled");
            } else if (overrideValue != null) {
                requirementSummary = summaryMsg(overrideValue.skillRequirements, overrideValue.totalLevelRequired);
            } else {
                requirementSummary = Msg.raw("-");
            }
            commandBuilder.set(rowSelector + " #SkillName.TextSpans", requirementSummary);

            // The default column shows "-" for patterns that exist only as overrides.
            Message defaultSummary = defaultValue != null
                    ? summaryMsg(defaultValue.skillRequirements(), defaultValue.totalLevelRequired()) : Msg.raw("-");
            commandBuilder.set(rowSelector + " #DefaultLevel.TextSpans", defaultSummary);

            Message currentSummary;
            // In the current column a disabled override wins over any effective value.
            if (overrideValue != null && overrideValue.isDisabled()) {
                currentSummary = Msg.tr("ui.admin.row_status.disabled");
            } else if (effectiveValue != null) {
                currentSummary = summaryMsg(effectiveValue.skillRequirements(), effectiveValue.totalLevelRequired());
            } else {
                currentSummary = Msg.raw("-");
            }
            commandBuilder.set(rowSelector + " #CurrentLevel.TextSpans", currentSummary);
            commandBuilder.set(rowSelector + " #CurrentLevel.Style.TextColor", valueColor);

            commandBuilder.set(rowSelector + " #Status.TextSpans", status);
            commandBuilder.set(rowSelector + " #Status.Style.TextColor", statusColor);

            // Clicking the pattern name sends copyPattern with that pattern, which fills the edit
            // form.
            UIUtil.bindButton(eventBuilder, rowSelector + " #PatternName", "copyPattern", "Pattern", pattern);
            if (showReset) {
                commandBuilder.set(rowSelector + " #ResetBtn.Text", Msg.tr("ui.button.reset"));
                UIUtil.bindButton(eventBuilder, rowSelector + " #ResetBtn", "resetPattern", "Pattern", pattern);
            }
            rowIndex++;
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull ItemRequirementsEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component the event is just acknowledged.
        if (player == null) { answer(); return; }

        // Text-field events are handled before any action: the value is stored and acknowledged
        // without a rebuild, and the status message is left untouched.
        if (data.patternInput != null) { patternInput = data.patternInput; answer(); return; }
        if (data.requirementsInput != null) { requirementsInput = data.requirementsInput; answer(); return; }

        // Navigation is tried first and, when it consumes the event, nothing else runs.
        if (handleNavigation(ref, store, player, data.action)) return;
        if (data.action == null) { answer(); return; }
        // The admin check is repeated per action, so losing permission after the page opened
        // blocks further changes.
        if (!recheckAdmin(player)) return;

        // Reset before the switch, so actions that set no message, such as switching category,
        // clear the previous one.
        statusMessage = null;
        statusIsError = false;

        ItemRequirementsConfig config = ItemRequirementsConfig.getInstance();

        switch (data.action) {
            case "selectCategory" -> {
                // The category string is taken as sent; see currentCategory for how unknown values
                // behave.
                if (data.category != null) { currentCategory = data.category; refreshPage(ref, store, player); }
                else answer();
            }
            case "toggleEnabled" -> {
                boolean newState = !config.isEnabled();
                config.setEnabled(newState);
                statusMessage = onOffStatus(Msg.tr("ui.admin.status.item_requirements"), newState);
                refreshPage(ref, store, player);
            }
            case "copyPattern" -> {
                if (data.pattern != null) {
                    patternInput = data.pattern;
                    // Fills both fields from the effective map, writing skills as KEY:level joined
                    // by commas and adding TOTAL only when it is above zero; a skill A at 10 with
                    // total 25 gives "A:10,TOTAL:25", with skill order following the map's
                    // iteration.
                    ItemRequirementsDefaults.ItemRequirement req = config.getRequirementsMap().get(data.pattern);
                    if (req != null) {
                        StringBuilder sb = new StringBuilder();
                        for (var entry : req.skillRequirements().entrySet()) {
                            if (sb.length() > 0) sb.append(",");
                            sb.append(entry.getKey()).append(":").append(entry.getValue());
                        }
                        if (req.totalLevelRequired() > 0) {
                            if (sb.length() > 0) sb.append(",");
                            sb.append("TOTAL:").append(req.totalLevelRequired());
                        }
                        requirementsInput = sb.toString();
                    } else requirementsInput = "";
                    UICommandBuilder commandBuilder = new UICommandBuilder();
                    commandBuilder.set("#PatternField.Value", patternInput);
                    commandBuilder.set("#RequirementsField.Value", requirementsInput);
                    // Sends only the two field values as a partial update instead of rebuilding
                    // the whole page.
                    sendUpdate(commandBuilder, new UIEventBuilder(), false);
                } else answer();
            }
            // The page refreshes whether the add succeeded or failed, so the status message set by
            // handleAddPattern is shown either way.
            case "addPattern" -> { handleAddPattern(config); refreshPage(ref, store, player); }
            case "disablePattern" -> {
                // Disabling uses the trimmed pattern from the form and clears both inputs only
                // when a pattern was given.
                if (patternInput != null && !patternInput.trim().isEmpty()) {
                    String pattern = patternInput.trim();
                    config.disablePattern(pattern);
                    statusMessage = Msg.tr("ui.itemreqs.status.disabled", pattern);
                    patternInput = ""; requirementsInput = "";
                } else { statusMessage = Msg.tr("ui.admin.status.enter_disable"); statusIsError = true; }
                refreshPage(ref, store, player);
            }
            case "resetPattern" -> {
                if (data.pattern != null) {
                    // Removes the override so the pattern goes back to its default, if one exists.
                    config.removeRequirement(data.pattern);
                    statusMessage = Msg.tr("ui.admin.status.pattern_reset", data.pattern);
                    refreshPage(ref, store, player);
                } else answer();
            }
            case "trim" -> {
                // The returned count picks between the trimmed message and the nothing-to-trim
                // message.
                int trimmed = config.trimRedundantOverrides();
                statusMessage = trimmed > 0 ? Msg.tr("ui.admin.status.trimmed", trimmed)
                        : Msg.tr("ui.admin.status.no_redundant");
                refreshPage(ref, store, player);
            }
            // Opens the help page directly, without refreshing this page.
            case "help" -> player.getPageManager().openCustomPage(ref, store,
                    new AdminHelpDetailPage(playerRef, "item_requirements", "editItemReqs"));
            default -> answer();
        }
    }

    /**
     * Parses comma-separated KEY:level pairs and stops at the first error, leaving both inputs
     * untouched so the admin can correct them; "mining:10, total:25" saves MINING at 10 with a
     * total level of 25.
     */
    private void handleAddPattern(@Nonnull ItemRequirementsConfig config) {
        if (patternInput == null || patternInput.trim().isEmpty()) {
            statusMessage = Msg.tr("ui.itemreqs.status.enter_pattern");
            statusIsError = true;
            return;
        }

        String pattern = patternInput.trim();
        Map<String, Integer> skillReqs = new HashMap<>();
        int totalLevel = 0;

        String reqStr = requirementsInput != null ? requirementsInput.trim() : "";
        if (reqStr.isEmpty()) {
            statusMessage = Msg.tr("ui.itemreqs.status.enter_requirements");
            statusIsError = true;
            return;
        }

        // Empty parts are skipped, so "A:1,,B:2" parses as two pairs; a repeated key keeps its
        // last value.
        for (String part : reqStr.split(",")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            // String.split drops trailing empty strings, so "A:" yields one element and "A:1:2"
            // yields three, and both are rejected as invalid format.
            String[] kv = trimmed.split(":");
            if (kv.length != 2) {
                statusMessage = Msg.tr("ui.itemreqs.status.invalid_format", trimmed);
                statusIsError = true;
                return;
            }
            // Keys are upper-cased with Locale.ROOT so the result does not depend on the server
            // locale.
            String key = kv[0].trim().toUpperCase(Locale.ROOT);
            String valStr = kv[1].trim();
            int level;
            try {
                // parseInt accepts negative numbers; values outside the int range throw and are
                // reported as an invalid level.
                level = Integer.parseInt(valStr);
            } catch (NumberFormatException e) {
                statusMessage = Msg.tr("ui.itemreqs.status.invalid_level", valStr);
                statusIsError = true;
                return;
            }
            // TOTAL is a reserved key and is not checked against the skill registry.
            if (key.equals("TOTAL")) {
                totalLevel = level;
            } else {
                // Every other key must name an active skill in the registry.
                if (!SkillRegistry.getInstance().isActiveSkill(key)) {
                    statusMessage = Msg.tr("ui.itemreqs.status.invalid_skill", key);
                    statusIsError = true;
                    return;
                }
                skillReqs.put(key, level);
            }
        }

        // Rejects input that set nothing, such as "TOTAL:0" alone, while "A:0" still passes
        // because the skill map is not empty.
        if (skillReqs.isEmpty() && totalLevel == 0) {
            statusMessage = Msg.tr("ui.itemreqs.status.none_parsed");
            statusIsError = true;
            return;
        }

        // Inputs are cleared only after a successful save.
        config.setRequirement(pattern, skillReqs, totalLevel);
        statusMessage = Msg.tr("ui.itemreqs.status.saved", pattern, summaryMsg(skillReqs, totalLevel));
        patternInput = ""; requirementsInput = "";
    }

    private void refreshPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                             @Nonnull Player player) {
        // Reopens this same instance, so its fields carry over and build repaints the whole page.
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /**
     * Decoded event payload; each field stays null unless the event carried its key, which is how
     * handleDataEvent tells text-field updates apart from actions.
     */
    public static class ItemRequirementsEventData {
        public String action;
        public String category;
        public String pattern;
        public String patternInput;
        public String requirementsInput;

        public static final BuilderCodec<ItemRequirementsEventData> CODEC =
                BuilderCodec.<ItemRequirementsEventData>builder(ItemRequirementsEventData.class, ItemRequirementsEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING), (d, v, e) -> d.action = v, (d, e) -> d.action).add()
                        .append(new KeyedCodec<>("Category", Codec.STRING), (d, v, e) -> d.category = v, (d, e) -> d.category).add()
                        .append(new KeyedCodec<>("Pattern", Codec.STRING), (d, v, e) -> d.pattern = v, (d, e) -> d.pattern).add()
                        .append(new KeyedCodec<>("@PatternInput", Codec.STRING), (d, v, e) -> d.patternInput = v, (d, e) -> d.patternInput).add()
                        .append(new KeyedCodec<>("@RequirementsInput", Codec.STRING), (d, v, e) -> d.requirementsInput = v, (d, e) -> d.requirementsInput).add()
                        .build();
    }
}
