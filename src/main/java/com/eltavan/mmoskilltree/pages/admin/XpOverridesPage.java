/*
 * Renders an admin table of per-skill XP values keyed by pattern and lets an admin add, disable,
 * reset or trim them. build draws the category tabs, the skill selector, a merged list of built-in
 * defaults and admin overrides, the two input fields and a status line, then binds the events.
 * handleDataEvent receives payloads decoded by XpOverridesEventData. It stores text-field edits
 * into fields, changes the selected category or skill, and writes to XpMapsConfig. It then reopens
 * this same instance, so build runs again with the updated state. The add and disable buttons read
 * the text that earlier field events stored, so they do not read the fields themselves.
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
import com.eltavan.mmoskilltree.config.XpMapsConfig;
import com.eltavan.mmoskilltree.config.defaults.SkillDefaults;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class XpOverridesPage extends InteractiveCustomUIPage<XpOverridesPage.XpOverridesEventData> {

    private static final String PATTERN_ROW_TEMPLATE = "Pages/XpPatternRow.ui";
    private static final String SKILL_BUTTON_TEMPLATE = "Pages/SkillButton.ui";

    /**
     * Selected tab and skill survive rebuilds because refreshPage reopens this instance; these are
     * only the starting values until a tab or skill event changes them.
     */
    private String currentCategory = "Gathering";
    private String currentSkillId = "MINING";
    /**
     * Last values the client sent for the pattern and XP text fields; build writes them back into
     * the fields on every render.
     */
    private String patternInput = "";
    private String xpInput = "";

    /**
     * Message shown under the add section on the next build; handleDataEvent resets it at the
     * start of every action that passes the permission check.
     */
    private Message statusMessage = null;
    private boolean statusIsError = false;

    public XpOverridesPage(@Nonnull PlayerRef playerRef) {
        // Events from the client are decoded with XpOverridesEventData.CODEC before they reach
        // handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, XpOverridesEventData.CODEC);
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, Store<EntityStore> store) {
        // The base layout is appended first so every selector set below exists in it.
        commandBuilder.append("Pages/XpOverridesPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());
        // Non-admins get only the title and the Back binding; every editing section is hidden and
        // none of its events are bound.
        if (!PermissionUtil.hasAdminPermission(player)) {
            commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.admin.no_permission"));
            commandBuilder.set("#CategoryTabs.Visible", false);
            commandBuilder.set("#SkillSelector.Visible", false);
            commandBuilder.set("#TableHeader.Visible", false);
            commandBuilder.set("#PatternList.Visible", false);
            commandBuilder.set("#AddSection.Visible", false);
            bindNavigationEvents(eventBuilder);
            return;
        }

        commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.xpoverrides.title"));
        commandBuilder.set("#BackButton.Text", Msg.tr("ui.button.back"));

        // Category tabs
        updateCategoryTabs(commandBuilder);

        // Skill selector for current category
        List<String> categorySkills = getSkillsForCategory(currentCategory);
        buildSkillSelector(commandBuilder, eventBuilder, categorySkills);

        commandBuilder.set("#CurrentSkill.TextSpans", Messages.skillNameMsg(currentSkillId));

        // Build pattern list
        buildPatternList(commandBuilder, eventBuilder);

        // Set input fields
        commandBuilder.set("#PatternField.Value", patternInput);
        commandBuilder.set("#XpField.Value", xpInput);
        UIUtil.setStatus(commandBuilder, "#AddStatus", statusMessage, statusIsError);

        // Bind events
        bindCategoryTabEvents(eventBuilder);
        bindTextFieldEvents(eventBuilder);
        bindActionEvents(eventBuilder);
        bindNavigationEvents(eventBuilder);
        UIUtil.bindButton(eventBuilder, "#HelpBtn", "help");
    }

    private List<String> getSkillsForCategory(String category) {
        return SkillRegistry.getInstance().allSkillIdsByCategory(category);
    }

    private void updateCategoryTabs(UICommandBuilder commandBuilder) {
        // These two arrays are parallel and indexed together, and they must match the lists in
        // bindCategoryTabEvents; for example index 1 pairs "Combat" with "#TabCombat".
        String[] categories = {"Gathering", "Combat", "Crafting", "Misc"};
        String[] tabIds = {"#TabGathering", "#TabCombat", "#TabCrafting", "#TabMisc"};

        commandBuilder.set("#TabGathering.Text", Msg.tr("ui.viewxp.category.gathering"));
        commandBuilder.set("#TabCombat.Text", Msg.tr("ui.viewxp.category.combat"));
        commandBuilder.set("#TabCrafting.Text", Msg.tr("ui.viewxp.category.crafting"));
        commandBuilder.set("#TabMisc.Text", Msg.tr("ui.viewxp.category.misc"));

        for (int i = 0; i < categories.length; i++) {
            // Only the tab whose category name equals currentCategory gets the active style, so an
            // unmatched value leaves every tab inactive.
            UIUtil.setTabStyle(commandBuilder, tabIds[i], categories[i].equals(currentCategory));
        }
    }

    private void buildSkillSelector(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, List<String> categorySkills) {
        UIUtil.buildSkillSelector(commandBuilder, eventBuilder, "#SkillSelector", SKILL_BUTTON_TEMPLATE, categorySkills, currentSkillId);
    }

    private void buildPatternList(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        XpMapsConfig config = XpMapsConfig.getInstance();

        // Effective values, admin overrides and built-in defaults for the current skill
        Map<String, Double> effectiveMap = config.getXpMapByName(currentSkillId);
        Map<String, Double> overrides = config.getOverridesByName(currentSkillId);
        Map<String, Double> defaults = SkillDefaults.getDefaults(currentSkillId);

        // Clearing first keeps a rebuild from stacking a second copy of the rows under the old
        // ones.
        commandBuilder.clear("#PatternList");

        // Combine all patterns (defaults + overrides)
        List<String> allPatterns = new ArrayList<>();

        // Add all defaults (including those disabled by user)
        allPatterns.addAll(defaults.keySet());

        // Add user patterns not in defaults
        for (String pattern : overrides.keySet()) {
            // A pattern that is both a default and an override is kept once, so a default "stone"
            // with an override "stone" gives one row, not two.
            if (!allPatterns.contains(pattern)) {
                allPatterns.add(pattern);
            }
        }

        // Sort alphabetically for consistent ordering
        allPatterns.sort(Comparator.naturalOrder());

        if (allPatterns.isEmpty()) {
            // Placeholder label becomes child 0, which the next line addresses to set its
            // translated text.
            commandBuilder.appendInline("#PatternList", "Label { Text: \"\"; Style: (FontSize: 13, TextColor: #6a7a8e); Anchor: (Height: 30); }");
            commandBuilder.set("#PatternList[0].TextSpans", Msg.tr("ui.xpoverrides.list_empty"));
            return;
        }

        // rowIndex counts appended rows so "#PatternList[n]" points at the row just added; it must
        // advance once per pattern.
        int rowIndex = 0;
        for (String pattern : allPatterns) {
            Double defaultValue = defaults.get(pattern);
            Double overrideValue = overrides.get(pattern);
            Double effectiveValue = effectiveMap.get(pattern);

            boolean showReset = false;
            String statusKey;
            String statusColor;
            String currentValueColor;

            // An override of -1 means disabled, any other override is a custom value, and no
            // override means the default applies. For example, default 5 with override -1 gives a
            // red Disabled row with Reset; override -1 without a default gives Disabled with no
            // Reset; override 8 gives Override with Reset.
            if (overrideValue != null) {
                // overrideValue is unboxed here, so the test compares numbers, not Double
                // identity.
                if (overrideValue == -1) {
                    statusKey = "ui.admin.row_status.disabled";
                    statusColor = "#ff4a4a";
                    currentValueColor = "#ff4a4a";
                    // Show reset if this was a default being disabled
                    showReset = defaultValue != null;
                } else {
                    statusKey = "ui.admin.row_status.override";
                    statusColor = "#ffaa4a";
                    currentValueColor = "#ffaa4a";
                    showReset = true;
                }
            } else {
                statusKey = "ui.admin.row_status.default";
                statusColor = "#4aff7f";
                currentValueColor = "#4a9eff";
            }

            // Append row template
            commandBuilder.append("#PatternList", PATTERN_ROW_TEMPLATE);
            String rowSelector = "#PatternList[" + rowIndex + "]";

            commandBuilder.set(rowSelector + ".Background", UIUtil.rowBackground(rowIndex));
            // An empty pattern is a real key, so it gets a translated label instead of blank text.
            if (pattern.isEmpty()) {
                commandBuilder.set(rowSelector + " #PatternName.Text", Msg.tr("ui.xpoverrides.row.empty_pattern"));
            } else {
                commandBuilder.set(rowSelector + " #PatternName.Text", pattern);
            }
            commandBuilder.set(rowSelector + " #DefaultValue.Text", defaultValue != null ? formatXp(defaultValue) : "-");
            // Shows the effective value when the config has one; otherwise "-1" for a disabled
            // override, else "-".
            commandBuilder.set(rowSelector + " #CurrentValue.Text", effectiveValue != null ? formatXp(effectiveValue) : (overrideValue != null && overrideValue == -1 ? "-1" : "-"));
            commandBuilder.set(rowSelector + " #CurrentValue.Style.TextColor", currentValueColor);
            commandBuilder.set(rowSelector + " #Status.TextSpans", Msg.tr(statusKey));
            commandBuilder.set(rowSelector + " #Status.Style.TextColor", statusColor);

            // Bind clicking on pattern name to copy pattern into input field (admin QoL)
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #PatternName",
                    EventData.of("Action", "copyPattern").append("Pattern", pattern), false);

            // The Reset button is made visible and bound only on rows that have something to
            // reset.
            if (showReset) {
                commandBuilder.set(rowSelector + " #ResetBtn.Visible", true);
                commandBuilder.set(rowSelector + " #ResetBtn.Text", Msg.tr("ui.button.reset"));
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #ResetBtn",
                        EventData.of("Action", "resetPattern").append("Pattern", pattern), false);
            }

            rowIndex++;
        }
    }

    private void bindCategoryTabEvents(UIEventBuilder eventBuilder) {
        String[] categories = {"Gathering", "Combat", "Crafting", "Misc"};
        String[] tabIds = {"#TabGathering", "#TabCombat", "#TabCrafting", "#TabMisc"};

        for (int i = 0; i < categories.length; i++) {
            // Each tab sends a selectCategory action with its category name under the "Category"
            // key.
            UIUtil.bindButton(eventBuilder, tabIds[i], "selectCategory", "Category", categories[i]);
        }
    }

    private void bindTextFieldEvents(UIEventBuilder eventBuilder) {
        // Text field values are sent back under the @PatternInput / @XpInput keys
        UIUtil.bindTextField(eventBuilder, "#PatternField", "@PatternInput");
        UIUtil.bindTextField(eventBuilder, "#XpField", "@XpInput");
    }

    private void bindActionEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindButton(eventBuilder, "#AddBtn", "addPattern");
        UIUtil.bindButton(eventBuilder, "#DisableBtn", "disablePattern");
        UIUtil.bindButton(eventBuilder, "#TrimBtn", "trim");
    }

    private void bindNavigationEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindButton(eventBuilder, "#BackButton", "back");
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull XpOverridesEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());

        // Handle text field updates (no permission check needed - just input capture)
        if (data.patternInput != null) {
            patternInput = data.patternInput;
            return;
        }
        if (data.xpInput != null) {
            xpInput = data.xpInput;
            return;
        }

        if (data.action == null || data.action.isEmpty()) {
            return;
        }

        // Handle back navigation (no permission check needed)
        if ("back".equals(data.action)) {
            // Back is handled before the permission check, so a non-admin can still leave the
            // page.
            player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
            return;
        }

        // Permission check for all actions
        if (!PermissionUtil.hasAdminPermission(player)) {
            return;
        }

        // Clear status for any action
        statusMessage = null;
        statusIsError = false;

        XpMapsConfig config = XpMapsConfig.getInstance();

        switch (data.action) {
            case "selectCategory":
                if (data.category != null) {
                    currentCategory = data.category;
                    // Select first skill in the new category
                    List<String> categorySkills = getSkillsForCategory(data.category);
                    // If the new category has no skills, currentSkillId keeps the previous
                    // category's skill.
                    if (!categorySkills.isEmpty()) {
                        currentSkillId = categorySkills.get(0);
                    }
                    refreshPage(ref, store, player);
                }
                break;

            case "selectSkill":
                if (data.skill != null) {
                    currentSkillId = data.skill;
                    refreshPage(ref, store, player);
                }
                break;

            case "copyPattern":
                patternInput = data.pattern != null ? data.pattern : "";
                // A partial update sets only the field value, without rebuilding the table or
                // rebinding events.
                UICommandBuilder copyPatternCb = new UICommandBuilder();
                copyPatternCb.set("#PatternField.Value", patternInput);
                sendUpdate(copyPatternCb, new UIEventBuilder(), false);
                break;

            case "addPattern":
                // An empty pattern passes this check and is saved under the empty key, which
                // patternMsg and the row label show as a placeholder.
                if (patternInput == null) {
                    statusMessage = Msg.tr("ui.xpoverrides.status.enter_pattern");
                    statusIsError = true;
                } else if (xpInput == null || xpInput.trim().isEmpty()) {
                    statusMessage = Msg.tr("ui.xpoverrides.status.enter_xp");
                    statusIsError = true;
                } else {
                    try {
                        // The text is trimmed and then parsed, so " 12.5 " stores 12.5, while
                        // "abc" lands in the catch, sets invalid_xp and leaves both inputs as
                        // typed.
                        double xpValue = Double.parseDouble(xpInput.trim());
                        String pattern = patternInput;

                        config.setXpByName(currentSkillId, pattern, xpValue);

                        // Check if this matches the default
                        Double defaultVal = config.getDefaultValueByName(currentSkillId, pattern);
                        String xpDisplay = formatXp(xpValue);
                        // This is exact equality after unboxing: a default of 5.0 with input "5"
                        // picks the saved_default message, while 5.0001 does not.
                        if (defaultVal != null && defaultVal == xpValue) {
                            statusMessage = Msg.tr("ui.xpoverrides.status.saved_default", patternMsg(pattern), xpDisplay);
                        } else {
                            statusMessage = Msg.tr("ui.xpoverrides.status.saved", patternMsg(pattern), xpDisplay);
                        }
                        // Inputs are cleared only after a successful save, so a rejected entry
                        // stays in the fields for correction.
                        patternInput = "";
                        xpInput = "";
                    } catch (NumberFormatException e) {
                        statusMessage = Msg.tr("ui.xpoverrides.status.invalid_xp");
                        statusIsError = true;
                    }
                }
                // The page is rebuilt on every branch so the status message and any new row
                // appear.
                refreshPage(ref, store, player);
                break;

            case "disablePattern":
                if (patternInput == null) {
                    statusMessage = Msg.tr("ui.xpoverrides.status.enter_pattern_disable");
                    statusIsError = true;
                } else {
                    String pattern = patternInput;
                    // -1.0 is the same disabled marker buildPatternList checks for when it picks a
                    // row's status.
                    config.setXpByName(currentSkillId, pattern, -1.0);
                    statusMessage = Msg.tr("ui.xpoverrides.status.disabled", patternMsg(pattern));
                    patternInput = "";
                    xpInput = "";
                }
                refreshPage(ref, store, player);
                break;

            case "resetPattern":
                if (data.pattern != null) {
                    // Removing the override makes the row show Default status if a default exists;
                    // a pattern with no default drops out of the table.
                    config.removeXpByName(currentSkillId, data.pattern);
                    statusMessage = Msg.tr("ui.xpoverrides.status.reset", patternMsg(data.pattern));
                    refreshPage(ref, store, player);
                }
                break;

            case "help":
                // Help opens another page instead of rebuilding this one.
                player.getPageManager().openCustomPage(ref, store, new AdminHelpDetailPage(playerRef, "xp_maps", "editXp"));
                break;

            case "trim":
                // The returned count picks between the trimmed message (with the number) and
                // no_redundant when it is 0.
                int total = config.trimRedundantOverrides();
                if (total > 0) {
                    statusMessage = Msg.tr("ui.admin.status.trimmed", total);
                } else {
                    statusMessage = Msg.tr("ui.admin.status.no_redundant");
                }
                refreshPage(ref, store, player);
                break;
        }
    }

    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Reopening this same instance rather than a new page keeps the selected category, skill,
        // inputs and status for the next build.
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /**
     * Shared by every status message so an empty pattern reads as the placeholder instead of
     * nothing.
     */
    private static Message patternMsg(@Nonnull String pattern) {
        return pattern.isEmpty()
            ? Msg.tr("ui.xpoverrides.row.empty_pattern")
            : Msg.raw(pattern);
    }

    /**
     * A new instance has every field null, and handleDataEvent treats a non-null field as the one
     * the event carried.
     */
    public static class XpOverridesEventData {
        public String action;
        public String category;
        public String skill;
        public String pattern;
        public String patternInput;
        public String xpInput;

        /**
         * Keys map one-to-one onto the fields; "Action", "Category", "Skill" and "Pattern" come
         * from button payloads, and the "@" keys come from the text-field bindings.
         */
        public static final BuilderCodec<XpOverridesEventData> CODEC = BuilderCodec.builder(XpOverridesEventData.class, XpOverridesEventData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING), (d, v, i) -> d.action = v, (d, i) -> d.action).add()
            .append(new KeyedCodec<>("Category", Codec.STRING), (d, v, i) -> d.category = v, (d, i) -> d.category).add()
            .append(new KeyedCodec<>("Skill", Codec.STRING), (d, v, i) -> d.skill = v, (d, i) -> d.skill).add()
            .append(new KeyedCodec<>("Pattern", Codec.STRING), (d, v, i) -> d.pattern = v, (d, i) -> d.pattern).add()
            .append(new KeyedCodec<>("@PatternInput", Codec.STRING), (d, v, i) -> d.patternInput = v, (d, i) -> d.patternInput).add()
            .append(new KeyedCodec<>("@XpInput", Codec.STRING), (d, v, i) -> d.xpInput = v, (d, i) -> d.xpInput).add()
            .build();
    }

    private static String formatXp(double v) {
        // A whole, finite value prints without a decimal point, so 10.0 gives "10" and 2.5 gives
        // "2.5". Infinity is excluded because floor(Infinity) equals Infinity and the long cast
        // would print a huge number. NaN fails the equality test and prints "NaN".
        if (v == Math.floor(v) && !Double.isInfinite(v)) {
            return String.valueOf((long) v);
        }
        return String.valueOf(v);
    }
}
