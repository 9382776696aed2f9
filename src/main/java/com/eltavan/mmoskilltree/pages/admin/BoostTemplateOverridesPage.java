/*
 * Admin page that lists XP boost templates from BoostTemplateConfig and lets an admin add,
 * disable, enable, delete, reset and trim them. build renders the scope tabs, the category tabs, a
 * target selector and one row per template whose scope and target match the page state, and binds
 * every control to an action string. handleDataEvent gets those events decoded by the CODEC of
 * BoostTemplateOverridesEventData, updates the page's own fields or the config, and then calls
 * refreshPage, which reopens this same instance so build runs again from the updated fields. Each
 * change to the config is followed by XpBoostService.initTemplates() so the service reloads the
 * templates.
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
import com.eltavan.mmoskilltree.boost.BoostTarget;
import com.eltavan.mmoskilltree.boost.BoostTemplateDefinition;
import com.eltavan.mmoskilltree.boost.XpBoostService;
import com.eltavan.mmoskilltree.config.BoostTemplateConfig;
import com.eltavan.mmoskilltree.config.defaults.BoostTemplateDefaults;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.DurationText;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Boost Template Overrides configuration page.
 * Layout with scope tabs (Personal | Global), category tabs, and target selector.
 */
public class BoostTemplateOverridesPage extends InteractiveCustomUIPage<BoostTemplateOverridesPage.BoostTemplateOverridesEventData> {

    /**
     * UI asset appended once per template; its child ids (#TierName, #DefaultVal1..3,
     * #CurrentVal1..3, #Status, #ResetBtn) are addressed under "#TemplateList[i]" in
     * buildTemplateList.
     */
    private static final String TEMPLATE_ROW = "Pages/BoostTemplateRow.ui";
    private static final String SKILL_BUTTON_TEMPLATE = "Pages/SkillButton.ui";

    /**
     * Constant names must equal the "Type" values bound to #TabPersonal and #TabGlobal, because
     * handleDataEvent resolves them with ScopeTab.valueOf; PERSONAL maps to scope permission value
     * "self" and GLOBAL to "all".
     */
    private enum ScopeTab {
        PERSONAL, GLOBAL
    }

    // Targets shown under the "Categories" tab
    private static final String[] CATEGORY_TARGETS = { "all", "gathering", "combat", "crafting", "misc" };
    /**
     * CATEGORY_TABS and CATEGORY_TAB_IDS are parallel arrays: index i pairs a tab name with its
     * element id, so both must keep the same length and order. The names are also the values
     * stored in currentCategory and sent back as "Category".
     */
    private static final String[] CATEGORY_TABS = { "Gathering", "Combat", "Crafting", "Misc", "Categories" };
    private static final String[] CATEGORY_TAB_IDS = {
            "#TabGathering", "#TabCombat", "#TabCrafting", "#TabMisc", "#TabCategories"
    };

    // State
    private ScopeTab currentScope = ScopeTab.PERSONAL;
    /**
     * Any value other than "Categories" is treated as a skill category; names that
     * getSkillsForCategory does not recognise fall through to GATHERING.
     */
    private String currentCategory = "Categories"; // "Gathering", "Combat", "Crafting", "Misc", "Categories"
    /**
     * Lowercase permission-value form of the target, compared by exact equality with
     * BoostTarget.toPermissionValue() and inserted verbatim into new permission nodes.
     */
    private String currentTarget = "all";
    /**
     * Empty string means no selection; otherwise the config key used by delete and disable and
     * shown in #PermStringField.
     */
    private String selectedTemplateId = "";

    // Editing buffers
    private String field1Input = ""; // Multiplier
    /**
     * The three buffers hold raw typed text and are only parsed on addTemplate; build writes them
     * back into #Field1..3, so they persist across refreshes until a scope, category or target
     * change or a delete or reset clears them.
     */
    private String field2Input = ""; // Duration minutes
    private String field3Input = ""; // Cooldown minutes

    /**
     * Cleared at the start of every admin action in handleDataEvent, so a message appears only in
     * the render that follows the action that set it; text-field and back events do not clear it.
     */
    private Message statusMessage = null;
    private boolean statusIsError = false;

    /**
     * The codec passed to super is how client event payloads are decoded into
     * BoostTemplateOverridesEventData for handleDataEvent.
     */
    public BoostTemplateOverridesPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, BoostTemplateOverridesEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder events, @Nonnull Store<EntityStore> store) {
        // The page layout is appended first, so every later selector refers to elements inside it.
        cmd.append("Pages/BoostTemplateOverridesPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());
        // Non-admins get a title carrying the no-permission text, all working sections hidden, and
        // only the back button bound; handleDataEvent checks the permission again for every action
        // except back and the text-field updates.
        if (!PermissionUtil.hasAdminPermission(player)) {
            cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.no_permission"));
            cmd.set("#ScopeTabs.Visible", false);
            cmd.set("#CategoryTabs.Visible", false);
            cmd.set("#TargetSelector.Visible", false);
            cmd.set("#TableHeader.Visible", false);
            cmd.set("#TemplateList.Visible", false);
            cmd.set("#EditSection.Visible", false);
            bindNavigationEvents(events);
            return;
        }

        // Fetched once here and passed into buildTemplateList; buildEditSection fetches the
        // singleton again itself.
        BoostTemplateConfig config = BoostTemplateConfig.getInstance();

        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.boosttemplates.title"));

        // Tabs, targets, target label, rows, edit section and status are written first, then all
        // event bindings are added for the new render.
        updateScopeTabs(cmd);
        buildCategoryAndTargets(cmd, events);
        cmd.set("#CurrentTarget.TextSpans", getTargetDisplayNameMsg());
        buildTemplateList(cmd, events, config);
        buildEditSection(cmd);
        UIUtil.setStatus(cmd, "#EditStatus", statusMessage, statusIsError);

        bindScopeTabEvents(events);
        bindCategoryTabEvents(events);
        bindTextFieldEvents(events);
        bindActionEvents(events);
        bindNavigationEvents(events);
        UIUtil.bindButton(events, "#HelpBtn", "help");
    }

    /**
     * Update scope tab button styles to reflect current selection.
     */
    private void updateScopeTabs(UICommandBuilder cmd) {
        // Exactly one of the two scope tabs is styled as selected, matching currentScope.
        UIUtil.setTabStyle(cmd, "#TabPersonal", currentScope == ScopeTab.PERSONAL);
        UIUtil.setTabStyle(cmd, "#TabGlobal", currentScope == ScopeTab.GLOBAL);
    }

    /**
     * Build category tabs and target selector based on current tab.
     */
    private void buildCategoryAndTargets(UICommandBuilder cmd, UIEventBuilder events) {
        // Category tabs are always shown for admins, under either scope.
        cmd.set("#CategoryTabs.Visible", true);
        updateCategoryTabs(cmd);
        buildTargetSelector(cmd, events);
    }

    /**
     * Update category tab selection styles.
     */
    private void updateCategoryTabs(UICommandBuilder cmd) {
        // Labels reuse the per-category translation keys of the XP view, plus an admin-specific
        // key for the Categories tab.
        cmd.set("#TabGathering.Text", Msg.tr("ui.viewxp.category.gathering"));
        cmd.set("#TabCombat.Text", Msg.tr("ui.viewxp.category.combat"));
        cmd.set("#TabCrafting.Text", Msg.tr("ui.viewxp.category.crafting"));
        cmd.set("#TabMisc.Text", Msg.tr("ui.viewxp.category.misc"));
        cmd.set("#TabCategories.Text", Msg.tr("ui.admin.tab.categories"));
        // Styles the tab whose name equals currentCategory as selected and all others as not
        // selected.
        for (int i = 0; i < CATEGORY_TABS.length; i++) {
            UIUtil.setTabStyle(cmd, CATEGORY_TAB_IDS[i], CATEGORY_TABS[i].equals(currentCategory));
        }
    }

    /**
     * Build the target selector bar based on current inner tab.
     */
    private void buildTargetSelector(UICommandBuilder cmd, UIEventBuilder events) {
        // Cleared before appending so that a rebuild replaces the buttons instead of adding a
        // second set.
        cmd.clear("#TargetSelector");

        // On the Categories tab the five fixed targets become buttons; for example "combat" is
        // labelled with key ui.viewxp.category.combat and sends Action=selectTarget with
        // Target=combat.
        if ("Categories".equals(currentCategory)) {
            // "Categories" inner tab: show all, gathering, combat, crafting, misc
            for (int i = 0; i < CATEGORY_TARGETS.length; i++) {
                UIUtil.appendRichTab(cmd, events, "#TargetSelector", SKILL_BUTTON_TEMPLATE,
                    i, Msg.tr("ui.viewxp.category." + CATEGORY_TARGETS[i]),
                    CATEGORY_TARGETS[i].equals(currentTarget), "selectTarget", "Target", CATEGORY_TARGETS[i]);
            }
        } else {
            // Skill category tabs: show skills in that category
            List<String> categorySkills = getSkillsForCategory(currentCategory);

            for (int i = 0; i < categorySkills.size(); i++) {
                // Lowercased with Locale.ROOT so the sent value and the selected-state check use
                // the same form that initializeDefaultTarget stores; the display name is still
                // looked up from the original id.
                String target = categorySkills.get(i).toLowerCase(Locale.ROOT);
                UIUtil.appendRichTab(cmd, events, "#TargetSelector", SKILL_BUTTON_TEMPLATE,
                    i, Messages.skillNameMsg(categorySkills.get(i)),
                    target.equals(currentTarget), "selectTarget", "Target", target);
            }
        }
    }

    /**
     * Build the list of template rows for the current target.
     */
    private void buildTemplateList(UICommandBuilder cmd, UIEventBuilder events, BoostTemplateConfig config) {
        // Cleared so a refresh rebuilds the rows from scratch and row indices start at 0.
        cmd.clear("#TemplateList");

        List<String> templateIds = getTemplateIds();

        if (templateIds.isEmpty()) {
            // With no matching templates a single placeholder label is appended; being the only
            // child, it is addressed as index 0 on the next line.
            cmd.appendInline("#TemplateList",
                    "Label { Text: \"\"; Style: (FontSize: 13, TextColor: #6a7a8e); Anchor: (Height: 30); }");
            cmd.set("#TemplateList[0].TextSpans", Msg.tr("ui.boosttemplates.list_empty"));
            return;
        }

        // Built-in definitions keyed by template id; an id with no entry here shows "-" in the
        // default columns.
        Map<String, BoostTemplateDefinition> defaults = BoostTemplateDefaults.getAllDefaults();

        for (int i = 0; i < templateIds.size(); i++) {
            String templateId = templateIds.get(i);
            // defaultDef is the built-in value and effectiveDef is what the config currently
            // resolves for the id, so the two columns can differ.
            BoostTemplateDefinition defaultDef = defaults.get(templateId);
            BoostTemplateDefinition effectiveDef = config.getDefinition(templateId);
            boolean hasOverride = config.hasOverride(templateId);
            boolean isCustom = config.isCustomTemplate(templateId);

            cmd.append("#TemplateList", TEMPLATE_ROW);
            // Row selectors use the loop index, which matches the order in which rows were
            // appended.
            String rowSelector = "#TemplateList[" + i + "]";

            // Background is chosen from the row index through UIUtil.rowBackground.
            cmd.set(rowSelector + ".Background", UIUtil.rowBackground(i));

            // Tier name (clickable)
            String tierName = effectiveDef != null ? formatTemplateTier(effectiveDef) : templateId;
            // Falls back to the raw template id when the config has no definition for it.
            cmd.set(rowSelector + " #TierName.Text", tierName);

            // Default values
            if (defaultDef != null) {
                // Default columns show the multiplier, the duration and the cooldown, where a zero
                // cooldown renders as the "none" text.
                cmd.set(rowSelector + " #DefaultVal1.TextSpans", multiplierMsg(defaultDef));
                cmd.set(rowSelector + " #DefaultVal2.TextSpans", DurationText.minutes(defaultDef.getDurationMinutes()));
                cmd.set(rowSelector + " #DefaultVal3.TextSpans", cooldownMsg(defaultDef.getCooldownMinutes()));
            } else {
                cmd.set(rowSelector + " #DefaultVal1.Text", "-");
                cmd.set(rowSelector + " #DefaultVal2.Text", "-");
                cmd.set(rowSelector + " #DefaultVal3.Text", "-");
            }

            // Current values (may differ from default)
            if (effectiveDef != null) {
                cmd.set(rowSelector + " #CurrentVal1.TextSpans", multiplierMsg(effectiveDef));
                cmd.set(rowSelector + " #CurrentVal2.TextSpans", DurationText.minutes(effectiveDef.getDurationMinutes()));
                cmd.set(rowSelector + " #CurrentVal3.TextSpans", cooldownMsg(effectiveDef.getCooldownMinutes()));
            } else {
                cmd.set(rowSelector + " #CurrentVal1.Text", "-");
                cmd.set(rowSelector + " #CurrentVal2.Text", "-");
                cmd.set(rowSelector + " #CurrentVal3.Text", "-");
            }

            // Status column and reset button
            String statusKey;
            String statusColor;
            String valueColor;
            boolean showReset = false;

            // Precedence is disabled, then custom, then override, then default. A disabled custom
            // template shows "disabled" without a reset button (showReset = !isCustom), while a
            // disabled built-in template gets one.
            if (effectiveDef != null && effectiveDef.isDisabled()) {
                statusKey = "ui.admin.row_status.disabled";
                statusColor = "#ff4a4a";
                valueColor = "#ff4a4a";
                showReset = !isCustom;
            } else if (isCustom) {
                statusKey = "ui.admin.row_status.custom";
                statusColor = "#c084fc";
                valueColor = "#c084fc";
            } else if (hasOverride) {
                statusKey = "ui.admin.row_status.override";
                statusColor = "#ffaa4a";
                valueColor = "#ffaa4a";
                showReset = true;
            } else {
                // Only the default state uses a different colour for the values than for the
                // status text.
                statusKey = "ui.admin.row_status.default";
                statusColor = "#4aff7f";
                valueColor = "#4a9eff";
            }

            // All three current-value cells take the colour chosen for this row's state.
            cmd.set(rowSelector + " #CurrentVal1.Style.TextColor", valueColor);
            cmd.set(rowSelector + " #CurrentVal2.Style.TextColor", valueColor);
            cmd.set(rowSelector + " #CurrentVal3.Style.TextColor", valueColor);

            cmd.set(rowSelector + " #Status.TextSpans", Msg.tr(statusKey));
            cmd.set(rowSelector + " #Status.Style.TextColor", statusColor);

            // Event bindings - click tier name to select
            events.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #TierName",
                    EventData.of("Action", "selectTemplate")
                            .append("ItemId", templateId), false);

            // Reset button (only for overridden or disabled default templates)
            if (showReset) {
                // The button starts hidden in the row asset unless made visible here; its event
                // carries the row's own template id rather than the selection.
                cmd.set(rowSelector + " #ResetBtn.Visible", true);
                cmd.set(rowSelector + " #ResetBtn.Text", Msg.tr("ui.button.reset"));
                events.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #ResetBtn",
                        EventData.of("Action", "resetTemplate")
                                .append("ItemId", templateId), false);
            }
        }
    }

    /**
     * Build the edit section for entering new template values.
     * Permission string is auto-computed from target/scope/multiplier/duration/cooldown.
     */
    private void buildEditSection(UICommandBuilder cmd) {
        // Reads the config again to describe the current selection.
        BoostTemplateConfig config = BoostTemplateConfig.getInstance();

        // Show selected template info
        if (!selectedTemplateId.isEmpty()) {
            // The display text falls back to the raw id when the config no longer resolves the
            // selected template, for example after it was removed elsewhere.
            BoostTemplateDefinition def = config.getDefinition(selectedTemplateId);
            String name = def != null ? formatTemplateTier(def) : selectedTemplateId;
            cmd.set("#ItemIdDisplay.Text", name);
            cmd.set("#ItemIdDisplay.Style.TextColor", "#4a9eff");
            // The field shows the template id itself; for templates added on this page that id is
            // the generated permission node.
            cmd.set("#PermStringField.Value", selectedTemplateId);

            // Show delete button only for custom templates
            cmd.set("#DeleteBtn.Visible", config.isCustomTemplate(selectedTemplateId));
        } else {
            cmd.set("#ItemIdDisplay.TextSpans", Msg.tr("ui.boosttemplates.edit_hint"));
            cmd.set("#ItemIdDisplay.Style.TextColor", "#6a7a8e");
            cmd.set("#PermStringField.Value", "");
            cmd.set("#DeleteBtn.Visible", false);
        }

        // Set field values from state
        cmd.set("#Field1.Value", field1Input);
        // The field values are restored from the buffers so typed but unsaved input survives the
        // re-render.
        cmd.set("#Field2.Value", field2Input);
        cmd.set("#Field3.Value", field3Input);
    }

    /**
     * Get list of template IDs for the current scope/target combination.
     */
    private List<String> getTemplateIds() {
        // Returns ids in the iteration order of getAllDefinitions; also reused by disableAll and
        // enableAll, so those bulk actions act on exactly the rows currently listed.
        List<String> ids = new ArrayList<>();
        BoostTemplateConfig config = BoostTemplateConfig.getInstance();
        Map<String, BoostTemplateDefinition> allDefinitions = config.getAllDefinitions();

        // Determine scope permission value
        String scopeValue = (currentScope == ScopeTab.PERSONAL) ? "self" : "all";

        // Keeps an entry only when its scope permission value equals the current tab's value
        // ("self" or "all") and its target matches currentTarget.
        for (Map.Entry<String, BoostTemplateDefinition> entry : allDefinitions.entrySet()) {
            BoostTemplateDefinition def = entry.getValue();
            if (def.getScope().getPermissionValue().equals(scopeValue) && matchesTarget(def)) {
                ids.add(entry.getKey());
            }
        }

        return ids;
    }

    /**
     * Check if a template's target matches the current filter.
     */
    private boolean matchesTarget(BoostTemplateDefinition def) {
        // Exact string equality with currentTarget, so the "all" category target matches only
        // templates whose target is itself "all", not every skill.
        BoostTarget target = def.getTarget();
        String targetPermValue = target.toPermissionValue();
        return targetPermValue.equals(currentTarget);
    }

    /**
     * Format a template for display (multiplier / duration / cooldown).
     */
    private String formatTemplateTier(BoostTemplateDefinition def) {
        // Locale.ROOT keeps '.' as the decimal separator; multiplier 1.5, duration 30 and cooldown
        // 60 give "1.50x / 30m / 60m CD".
        return String.format(Locale.ROOT, "%.2fx / %dm / %dm CD",
                def.getMultiplier(), def.getDurationMinutes(), def.getCooldownMinutes());
    }

    /**
     * Format a multiplier value for permission node usage.
     * Trims trailing zeros and replaces '.' with '_'.
     */
    private String formatMultiplierForNode(double mult) {
        // Works on Double.toString output; for example 1.5 gives "1.5", which becomes "1_5", and
        // 2.0 gives "2.0", which becomes "2_0".
        String formatted = String.valueOf(mult);
        if (formatted.contains(".")) {
            // Strips trailing zeros after the decimal point; for 2.0 this leaves "2.".
            formatted = formatted.replaceAll("0+$", "");
            // Puts one zero back when stripping reached the point, so whole multipliers still end
            // in "_0".
            if (formatted.endsWith(".")) {
                formatted = formatted + "0";
            }
        }
        // The dot is replaced so the multiplier does not add extra segments to the dot-separated
        // permission node.
        return formatted.replace('.', '_');
    }

    /**
     * Formats the multiplier through StatValueText.factor inside the shared multiplier message.
     */
    private static Message multiplierMsg(BoostTemplateDefinition def) {
        return Msg.tr("ui.fmt.multiplier", StatValueText.factor(def.getMultiplier()));
    }

    /**
     * A zero cooldown shows the "none" text instead of a zero duration; any other value is
     * formatted as whole minutes.
     */
    private Message cooldownMsg(int minutes) {
        if (minutes == 0) return Msg.tr("ui.boosttemplates.row.cd_none");
        return DurationText.wholeMinutes(minutes);
    }

    /**
     * Resolves the label in order: empty gives "-", a category target gives its translation, a
     * known skill gives its skill name, and anything else is shown raw.
     */
    private Message getTargetDisplayNameMsg() {
        if (currentTarget.isEmpty()) {
            return Msg.raw("-");
        }
        // Check category targets
        for (String categoryTarget : CATEGORY_TARGETS) {
            if (categoryTarget.equals(currentTarget)) {
                return Msg.tr("ui.viewxp.category." + categoryTarget);
            }
        }
        // Check by skill registry
        if (SkillRegistry.getInstance().isKnownSkill(currentTarget)) {
            return Messages.skillNameMsg(currentTarget);
        }
        return Msg.raw(currentTarget);
    }

    /**
     * Get list of skill IDs belonging to a category.
     */
    private List<String> getSkillsForCategory(String category) {
        // Maps tab names to registry category constants; "Gathering", "Categories" and any
        // unrecognised name all fall to GATHERING.
        String categoryName;
        switch (category) {
            case "Combat":
                categoryName = "COMBAT";
                break;
            case "Crafting":
                categoryName = "CRAFTING";
                break;
            case "Misc":
                categoryName = "MISC";
                break;
            default:
                categoryName = "GATHERING";
                break;
        }
        // The registry call returns the skill ids for that category, and callers lowercase them to
        // build target values.
        return SkillRegistry.getInstance().allSkillIdsByCategory(categoryName);
    }

    /**
     * Initialize default target for a category tab.
     */
    private void initializeDefaultTarget() {
        // Picks the first target for the newly selected tab: "all" on Categories, otherwise the
        // first skill lowercased. If the category has no skills, currentTarget keeps its previous
        // value, which may belong to a different tab.
        if ("Categories".equals(currentCategory)) {
            currentTarget = "all";
        } else {
            List<String> skills = getSkillsForCategory(currentCategory);
            if (!skills.isEmpty()) {
                currentTarget = skills.get(0).toLowerCase(Locale.ROOT);
            }
        }
    }

    private void bindScopeTabEvents(UIEventBuilder events) {
        // The "Type" values must match the ScopeTab constant names for valueOf to succeed.
        UIUtil.bindButton(events, "#TabPersonal", "selectScope", "Type", "PERSONAL");
        UIUtil.bindButton(events, "#TabGlobal", "selectScope", "Type", "GLOBAL");
    }

    private void bindCategoryTabEvents(UIEventBuilder events) {
        // Each tab sends its own name from CATEGORY_TABS as "Category".
        for (int i = 0; i < CATEGORY_TABS.length; i++) {
            UIUtil.bindButton(events, CATEGORY_TAB_IDS[i], "selectCategory", "Category", CATEGORY_TABS[i]);
        }
    }

    private void bindTextFieldEvents(UIEventBuilder events) {
        // The "@FieldNInput" keys must match the codec keys so typed values arrive in the
        // fieldNInput fields of the event data.
        UIUtil.bindTextField(events, "#Field1", "@Field1Input");
        UIUtil.bindTextField(events, "#Field2", "@Field2Input");
        UIUtil.bindTextField(events, "#Field3", "@Field3Input");
    }

    private void bindActionEvents(UIEventBuilder events) {
        // Add, disable, delete, trim and the two bulk actions use only the page state; none
        // carries an item id.
        UIUtil.bindButton(events, "#AddBtn", "addTemplate");
        UIUtil.bindButton(events, "#DisableBtn", "disableTemplate");
        UIUtil.bindButton(events, "#DeleteBtn", "deleteTemplate");
        UIUtil.bindButton(events, "#TrimBtn", "trim");
        UIUtil.bindButton(events, "#DisableAllBtn", "disableAll");
        UIUtil.bindButton(events, "#EnableAllBtn", "enableAll");
    }

    private void bindNavigationEvents(UIEventBuilder events) {
        // Bound on both the admin and the no-permission path so every viewer can leave the page.
        UIUtil.bindButton(events, "#BackButton", "back");
    }

    /**
     * Decodes one client event. Text-field values are stored first, back navigates away, and every
     * other action requires admin permission, clears the status, and usually ends in refreshPage.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                 @Nonnull BoostTemplateOverridesEventData data) {
        // The Player component supplies the page manager and the permission check below.
        Player player = store.getComponent(ref, Player.getComponentType());

        // Inline text field updates
        if (data.field1Input != null) {
            field1Input = data.field1Input;
            return;
        }
        if (data.field2Input != null) {
            field2Input = data.field2Input;
            return;
        }
        if (data.field3Input != null) {
            field3Input = data.field3Input;
            return;
        }

        // Events with no action (for example bindings that carried no text value) are ignored.
        if (data.action == null || data.action.isEmpty()) return;

        // Handled before the permission check so non-admins can still leave the page.
        if ("back".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
            return;
        }

        // Any other action from a non-admin is dropped without a refresh or a message.
        if (!PermissionUtil.hasAdminPermission(player)) return;

        // Resetting here means each action below starts from no message and a non-error state.
        this.statusMessage = null;
        this.statusIsError = false;
        BoostTemplateConfig config = BoostTemplateConfig.getInstance();

        switch (data.action) {
            case "help":
                player.getPageManager().openCustomPage(ref, store,
                        new AdminHelpDetailPage(playerRef, "boost_templates", "editBoostTemplates"));
                break;

            // An unknown Type makes valueOf throw IllegalArgumentException; the catch leaves every
            // field unchanged and skips the refresh. A valid scope returns to the Categories tab
            // with target "all" and clears the selection and the buffers.
            case "selectScope":
                if (data.type != null) {
                    try {
                        currentScope = ScopeTab.valueOf(data.type);
                        // Reset to Categories tab when switching scopes
                        currentCategory = "Categories";
                        selectedTemplateId = "";
                        field1Input = "";
                        field2Input = "";
                        field3Input = "";
                        initializeDefaultTarget();
                        refreshPage(ref, store, player);
                    } catch (IllegalArgumentException e) {
                        // Invalid scope type
                    }
                }
                break;

            case "selectCategory":
                // The category string is stored as sent; an unknown name still lists gathering
                // skills through getSkillsForCategory.
                if (data.category != null) {
                    currentCategory = data.category;
                    selectedTemplateId = "";
                    field1Input = "";
                    field2Input = "";
                    field3Input = "";
                    initializeDefaultTarget();
                    refreshPage(ref, store, player);
                }
                break;

            case "selectTarget":
                // The target is stored as sent; only templates whose target permission value
                // equals it will be listed.
                if (data.target != null) {
                    currentTarget = data.target;
                    selectedTemplateId = "";
                    field1Input = "";
                    field2Input = "";
                    field3Input = "";
                    refreshPage(ref, store, player);
                }
                break;

            case "selectTemplate":
                if (data.itemId != null) {
                    selectedTemplateId = data.itemId;
                    // Load current values into edit fields
                    BoostTemplateDefinition effectiveDef = config.getDefinition(data.itemId);
                    if (effectiveDef != null) {
                        // String.valueOf fills the buffers in Java's default form, for example 1.5
                        // as "1.5" and 30 as "30", which addTemplate can parse back.
                        field1Input = String.valueOf(effectiveDef.getMultiplier());
                        field2Input = String.valueOf(effectiveDef.getDurationMinutes());
                        field3Input = String.valueOf(effectiveDef.getCooldownMinutes());
                    }
                    // Informational, not an error; statusIsError stays false from the reset above.
                    statusMessage = Msg.tr("ui.admin.status.editing",
                            effectiveDef != null ? formatTemplateTier(effectiveDef) : data.itemId);
                    refreshPage(ref, store, player);
                }
                break;

            case "addTemplate":
                // Validate fields
                if (field1Input == null || field1Input.trim().isEmpty()) {
                    statusMessage = Msg.tr("ui.boosttemplates.status.enter_multiplier");
                    statusIsError = true;
                    refreshPage(ref, store, player);
                    break;
                }
                if (field2Input == null || field2Input.trim().isEmpty()) {
                    statusMessage = Msg.tr("ui.boosttemplates.status.enter_duration");
                    statusIsError = true;
                    refreshPage(ref, store, player);
                    break;
                }
                if (field3Input == null || field3Input.trim().isEmpty()) {
                    statusMessage = Msg.tr("ui.boosttemplates.status.enter_cooldown");
                    statusIsError = true;
                    refreshPage(ref, store, player);
                    break;
                }

                try {
                    // A parse failure in any of the three values jumps to the
                    // NumberFormatException handler below.
                    double multiplier = Double.parseDouble(field1Input.trim());
                    int duration = Integer.parseInt(field2Input.trim());
                    int cooldown = Integer.parseInt(field3Input.trim());

                    // Accepted ranges are a multiplier above 0, a duration of at least 1 minute,
                    // and a cooldown of 0 or more minutes.
                    if (multiplier <= 0) {
                        statusMessage = Msg.tr("ui.boosttemplates.status.multiplier_positive");
                        statusIsError = true;
                    } else if (duration <= 0) {
                        statusMessage = Msg.tr("ui.boosttemplates.status.duration_positive");
                        statusIsError = true;
                    } else if (cooldown < 0) {
                        statusMessage = Msg.tr("ui.boosttemplates.status.cooldown_negative");
                        statusIsError = true;
                    } else {
                        // Auto-compute permission string
                        String scopeValue = (currentScope == ScopeTab.PERSONAL) ? "self" : "all";
                        String multStr = formatMultiplierForNode(multiplier);
                        // With target "all", the Personal tab, 1.5, 30 and 60 this builds
                        // "mmoskilltree.xpboosts.all.self.1_5.30.60".
                        String permNode = "mmoskilltree.xpboosts." + currentTarget + "." + scopeValue
                                + "." + multStr + "." + duration + "." + cooldown;

                        // Duplicates are detected by the generated id, so the same values under
                        // the same target and scope cannot be added twice.
                        if (config.getDefinition(permNode) != null) {
                            statusMessage = Msg.tr("ui.boosttemplates.status.already_exists");
                            statusIsError = true;
                        } else if (config.addCustomTemplate(permNode)) {
                            // The service re-initialises its templates from the config after each
                            // change, here and in the other mutating actions.
                            XpBoostService.getInstance().initTemplates();
                            // Select the newly added template
                            selectedTemplateId = permNode;
                            statusMessage = Msg.tr("ui.boosttemplates.status.added", multiplier, duration, cooldown);
                        } else {
                            statusMessage = Msg.tr("ui.boosttemplates.status.add_failed");
                            statusIsError = true;
                        }
                    }
                } catch (NumberFormatException e) {
                    statusMessage = Msg.tr("ui.admin.status.invalid_numbers");
                    statusIsError = true;
                }
                refreshPage(ref, store, player);
                break;

            case "deleteTemplate":
                // Only a selected custom template can be deleted; built-in templates are rejected
                // with their own message.
                if (selectedTemplateId.isEmpty()) {
                    statusMessage = Msg.tr("ui.boosttemplates.status.select_custom_first");
                    statusIsError = true;
                } else if (!config.isCustomTemplate(selectedTemplateId)) {
                    statusMessage = Msg.tr("ui.boosttemplates.status.cannot_delete_default");
                    statusIsError = true;
                } else {
                    config.removeTemplate(selectedTemplateId);
                    XpBoostService.getInstance().initTemplates();
                    statusMessage = Msg.tr("ui.boosttemplates.status.deleted");
                    selectedTemplateId = "";
                    field1Input = "";
                    field2Input = "";
                    field3Input = "";
                }
                refreshPage(ref, store, player);
                break;

            case "disableTemplate":
                if (selectedTemplateId.isEmpty()) {
                    statusMessage = Msg.tr("ui.boosttemplates.status.select_first");
                    statusIsError = true;
                } else {
                    // Toggles the disabled state; a selection the config no longer resolves counts
                    // as enabled and is therefore disabled.
                    BoostTemplateDefinition def = config.getDefinition(selectedTemplateId);
                    boolean isCurrentlyDisabled = def != null && def.isDisabled();
                    config.setDisabled(selectedTemplateId, !isCurrentlyDisabled);
                    XpBoostService.getInstance().initTemplates();
                    statusMessage = Msg.tr(isCurrentlyDisabled ? "ui.boosttemplates.status.enabled" : "ui.boosttemplates.status.disabled");
                }
                refreshPage(ref, store, player);
                break;

            case "resetTemplate":
                if (data.itemId != null) {
                    // Removes the override for the row's own id; the selection and buffers are
                    // cleared only when that row was the selected one.
                    config.removeOverride(data.itemId);
                    XpBoostService.getInstance().initTemplates();
                    statusMessage = Msg.tr("ui.boosttemplates.status.reset");
                    // Clear editing if this was selected
                    if (selectedTemplateId.equals(data.itemId)) {
                        selectedTemplateId = "";
                        field1Input = "";
                        field2Input = "";
                        field3Input = "";
                    }
                }
                refreshPage(ref, store, player);
                break;

            case "trim": {
                // trimRedundantOverrides returns how many overrides it removed; the service is
                // re-initialised only when that count is positive.
                int trimmed = config.trimRedundantOverrides();
                if (trimmed > 0) {
                    XpBoostService.getInstance().initTemplates();
                    statusMessage = Msg.tr("ui.admin.status.trimmed", trimmed);
                } else {
                    statusMessage = Msg.tr("ui.admin.status.no_redundant");
                }
                refreshPage(ref, store, player);
                break;
            }

            case "disableAll": {
                // Disables only the templates listed for the current scope and target; the count
                // includes only those that actually changed, so 0 means all were already disabled.
                List<String> templateIds = getTemplateIds();
                int count = 0;
                for (String templateId : templateIds) {
                    BoostTemplateDefinition def = config.getDefinition(templateId);
                    if (def != null && !def.isDisabled()) {
                        config.setDisabled(templateId, true);
                        count++;
                    }
                }
                if (count > 0) {
                    XpBoostService.getInstance().initTemplates();
                    statusMessage = Msg.tr("ui.boosttemplates.status.disabled_n", count, getTargetDisplayNameMsg());
                } else {
                    statusMessage = Msg.tr("ui.boosttemplates.status.all_disabled");
                }
                refreshPage(ref, store, player);
                break;
            }

            case "enableAll": {
                // Mirror of disableAll: only listed templates that are currently disabled are
                // enabled and counted.
                List<String> templateIds = getTemplateIds();
                int count = 0;
                for (String templateId : templateIds) {
                    BoostTemplateDefinition def = config.getDefinition(templateId);
                    if (def != null && def.isDisabled()) {
                        config.setDisabled(templateId, false);
                        count++;
                    }
                }
                if (count > 0) {
                    XpBoostService.getInstance().initTemplates();
                    statusMessage = Msg.tr("ui.boosttemplates.status.enabled_n", count, getTargetDisplayNameMsg());
                } else {
                    statusMessage = Msg.tr("ui.boosttemplates.status.all_enabled");
                }
                refreshPage(ref, store, player);
                break;
            }
        }
    }

    /**
     * Reopening this same instance keeps all page fields and makes build run again, so every state
     * change made above shows up in the new render.
     */
    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /**
     * Each event creates a new instance whose fields start as null; handleDataEvent treats a
     * non-null field input as a text edit and otherwise reads action together with the field that
     * action needs.
     */
    public static class BoostTemplateOverridesEventData {
        public String action;
        public String type;        // Scope type: PERSONAL, GLOBAL
        public String category;    // Category tab: Gathering, Combat, Crafting, Misc, Categories
        public String target;      // Target: all, skill names, or category targets
        public String itemId;      // Template ID

        // Dynamic field values
        public String field1Input;
        public String field2Input;
        public String field3Input;

        public static final BuilderCodec<BoostTemplateOverridesEventData> CODEC = BuilderCodec
                .builder(BoostTemplateOverridesEventData.class, BoostTemplateOverridesEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (data, val, info) -> data.action = val,
                        (data, info) -> data.action)
                .add()
                .append(new KeyedCodec<>("Type", Codec.STRING),
                        (data, val, info) -> data.type = val,
                        (data, info) -> data.type)
                .add()
                .append(new KeyedCodec<>("Category", Codec.STRING),
                        (data, val, info) -> data.category = val,
                        (data, info) -> data.category)
                .add()
                .append(new KeyedCodec<>("Target", Codec.STRING),
                        (data, val, info) -> data.target = val,
                        (data, info) -> data.target)
                .add()
                .append(new KeyedCodec<>("ItemId", Codec.STRING),
                        (data, val, info) -> data.itemId = val,
                        (data, info) -> data.itemId)
                .add()
                .append(new KeyedCodec<>("@Field1Input", Codec.STRING),
                        (data, val, info) -> data.field1Input = val,
                        (data, info) -> data.field1Input)
                .add()
                .append(new KeyedCodec<>("@Field2Input", Codec.STRING),
                        (data, val, info) -> data.field2Input = val,
                        (data, info) -> data.field2Input)
                .add()
                .append(new KeyedCodec<>("@Field3Input", Codec.STRING),
                        (data, val, info) -> data.field3Input = val,
                        (data, info) -> data.field3Input)
                .add()
                .build();
    }
}
