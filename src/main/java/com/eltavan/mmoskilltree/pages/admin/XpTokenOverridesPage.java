/*
 * Serves an admin page where a permitted player views and edits the XP token and boost token
 * values held by XpTokenConfig while the server runs. Each build pass paints the whole page from
 * the instance's fields: type tab, category tab, selected target, selected item, status and the
 * two text-field buffers. handleDataEvent changes those fields and then calls refreshPage, which
 * reopens this same instance so build runs again with the new state. getTokenItemIds assembles the
 * item IDs from the current type and target, keeping only IDs that XpTokenDefaults knows. Each row
 * sets a default definition beside the config's effective one.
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
import com.eltavan.mmoskilltree.boost.BoostTokenTier;
import com.eltavan.mmoskilltree.config.XpTokenConfig;
import com.eltavan.mmoskilltree.config.defaults.XpTokenDefaults;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.xptoken.XpTokenDefinition;
import com.eltavan.mmoskilltree.xptoken.XpTokenTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Admin page for editing XP tokens and boost tokens at runtime.
 *
 * <p>Features:
 * <ul>
 *   <li>Three tabs: XP Tokens, Personal Boosts, Global Boosts</li>
 *   <li>Category grouping (Gathering, Combat, Crafting, Misc) for XP tokens and personal boosts</li>
 *   <li>Skill selection tabs within each category</li>
 *   <li>Table showing default and current values for each tier</li>
 *   <li>Edit form for token values</li>
 *   <li>Per-entry reset and trimming of redundant overrides</li>
 * </ul>
 */
public class XpTokenOverridesPage extends InteractiveCustomUIPage<XpTokenOverridesPage.XpTokenOverridesEventData> {

    // UI templates
    private static final String TOKEN_ROW_TEMPLATE = "Pages/XpTokenRow.ui";
    /**
     * Row template shared by the per-skill buttons and the category-as-target buttons in
     * #TargetSelector.
     */
    private static final String SKILL_BUTTON_TEMPLATE = "Pages/SkillButton.ui";

    /** Type of token being edited. */
    private enum TokenTypeTab {
        /**
         * Declaration order must match the tabIds array in updateTypeTabs, which pairs tabs with
         * constants by index. The constant names are also the Type strings sent by
         * bindTypeTabEvents and parsed back with valueOf, so renaming one breaks tab selection.
         */
        XP_TOKENS,
        PERSONAL_BOOSTS,
        GLOBAL_BOOSTS
    }

    // Categories and targets
    /**
     * Category targets used for category-wide boosts.
     */
    private static final String[] CATEGORY_TARGETS = {"all", "gathering", "combat", "crafting"};

    /**
     * Category tabs. The skill categories show skill sub-buttons; the "Categories" tab
     * shows the category targets.
     */
    private static final String[] CATEGORY_TABS = {"Gathering", "Combat", "Crafting", "Misc", "Categories"};
    /**
     * Parallel to CATEGORY_TABS: index i of this array names the UI element for label i of the
     * other. updateCategoryTabs and bindCategoryTabEvents both rely on this, so the two arrays
     * must keep the same length and order.
     */
    private static final String[] CATEGORY_TAB_IDS = {
        "#TabGathering", "#TabCombat", "#TabCrafting", "#TabMisc", "#TabCategories"
    };

    // State
    private TokenTypeTab currentType = TokenTypeTab.XP_TOKENS;
    /**
     * Holds a CATEGORY_TABS label. selectCategory stores whatever string arrives, and
     * getSkillsForCategory treats anything other than Combat, Crafting or Misc as gathering.
     */
    private String currentCategory = "Gathering"; // Selected category tab
    /**
     * Starts empty, so the first build shows "-" as the target name. It changes when a selectType
     * or selectCategory event runs initializeDefaultTarget or a selectTarget event sets it. Skill
     * targets are lower-cased skill IDs; category targets are CATEGORY_TARGETS strings.
     */
    private String currentTarget = "";            // Selected target (skill or "all" for boosts)
    /**
     * Holds the full item ID, not the short tier name. The empty string means nothing is selected,
     * which updateToken and disableToken check before writing.
     */
    private String selectedItemId = "";           // Currently selected token for editing
    /**
     * Both buffers are updated on every text-field event without a rebuild and are written back
     * into the fields on each build. Typed text therefore survives refreshes until a selection
     * change clears it.
     */
    private String field1Input = "";              // XP amount or multiplier
    private String field2Input = "";              // Duration (minutes) - only for boosts
    /**
     * Cleared together with statusIsError at the start of every permitted action, so a status line
     * only lasts until the next action event.
     */
    private Message statusMessage = null;
    private boolean statusIsError = false;

    /**
     * Creates a new XP token overrides page.
     *
     * @param playerRef the player reference
     */
    public XpTokenOverridesPage(@Nonnull PlayerRef playerRef) {
        // The codec decodes each client event into XpTokenOverridesEventData before
        // handleDataEvent receives it.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, XpTokenOverridesEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        // The layout is appended first so that every later set, clear and append can address its
        // elements.
        commandBuilder.append("Pages/XpTokenOverridesPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());
        // Without admin permission the page keeps only a title and the back button: every section
        // is hidden and no other event is bound. handleDataEvent repeats this check for every
        // action except back.
        if (!PermissionUtil.hasAdminPermission(player)) {
            commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.admin.no_permission"));
            commandBuilder.set("#TypeTabs.Visible", false);
            commandBuilder.set("#CategoryTabs.Visible", false);
            commandBuilder.set("#TargetSelector.Visible", false);
            commandBuilder.set("#TableHeader.Visible", false);
            commandBuilder.set("#TokenList.Visible", false);
            commandBuilder.set("#EditSection.Visible", false);
            bindNavigationEvents(eventBuilder);
            return;
        }
        XpTokenConfig config = XpTokenConfig.getInstance();

        // Page title and enable toggle
        commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.xptokenoverrides.title"));
        // Shows the global enabled flag; the toggleEnabled action flips it and refreshes.
        UIUtil.paintToggle(commandBuilder, "#ToggleEnabled", config.isEnabled());

        // Type tabs
        updateTypeTabs(commandBuilder);

        // Category and target selector
        buildCategoryAndTargets(commandBuilder, eventBuilder);

        // Table header (column labels change based on type)
        updateTableHeader(commandBuilder);

        // Token list (uses custom templates for proper layout)
        buildTokenList(commandBuilder, eventBuilder, config);

        // Edit section
        buildEditSection(commandBuilder);

        // Status
        UIUtil.setStatus(commandBuilder, "#EditStatus", statusMessage, statusIsError);

        // Bind events
        bindTypeTabEvents(eventBuilder);
        bindCategoryTabEvents(eventBuilder);
        // Text-field bindings report edits under the @Field1Input and @Field2Input keys, which the
        // codec maps onto the event's field buffers.
        bindTextFieldEvents(eventBuilder);
        bindActionEvents(eventBuilder);
        bindNavigationEvents(eventBuilder);
        // Help opens AdminHelpDetailPage for the editTokens entry of the xp_tokens topic.
        UIUtil.bindButton(eventBuilder, "#HelpBtn", "help");
    }

    /**
     * Updates the type tab styles to highlight the selected tab.
     */
    private void updateTypeTabs(UICommandBuilder commandBuilder) {
        // Indexes line up with TokenTypeTab declaration order: 0 XP_TOKENS, 1 PERSONAL_BOOSTS, 2
        // GLOBAL_BOOSTS. Only the tab equal to currentType is styled as selected.
        String[] tabIds = {"#TabXpTokens", "#TabPersonalBoosts", "#TabGlobalBoosts"};
        TokenTypeTab[] tabs = TokenTypeTab.values();

        for (int i = 0; i < tabs.length; i++) {
            UIUtil.setTabStyle(commandBuilder, tabIds[i], tabs[i] == currentType);
        }
    }

    /**
     * Builds the category tabs and target selector.
     */
    private void buildCategoryAndTargets(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        // Global boosts have no category tabs; their targets are the categories themselves
        if (currentType == TokenTypeTab.GLOBAL_BOOSTS) {
            // Global boosts skip the category tabs and list the four category targets directly,
            // because their item IDs are built only from category names.
            commandBuilder.set("#CategoryTabs.Visible", false);

            // Show current target name
            commandBuilder.set("#CurrentTarget.TextSpans", getTargetDisplayNameMsg());
            buildGlobalTargetButtons(commandBuilder, eventBuilder);
        } else {
            // XP Tokens and Personal Boosts both use category tabs
            commandBuilder.set("#CategoryTabs.Visible", true);
            updateCategoryTabs(commandBuilder);
            // Show current target name
            commandBuilder.set("#CurrentTarget.TextSpans", getTargetDisplayNameMsg());
            // The target name label is set before the selector is rebuilt. Both read
            // currentTarget, so it must already hold the new value when build runs.
            buildTargetSelector(commandBuilder, eventBuilder);
        }
    }

    /**
     * Updates the category tab labels, styles and visibility.
     */
    private void updateCategoryTabs(UICommandBuilder commandBuilder) {
        // Set tab labels (so they're correct when shown)
        commandBuilder.set("#TabGathering.Text", Msg.tr("ui.viewxp.category.gathering"));
        commandBuilder.set("#TabCombat.Text", Msg.tr("ui.viewxp.category.combat"));
        commandBuilder.set("#TabCrafting.Text", Msg.tr("ui.viewxp.category.crafting"));
        commandBuilder.set("#TabMisc.Text", Msg.tr("ui.viewxp.category.misc"));
        commandBuilder.set("#TabCategories.Text", Msg.tr("ui.admin.tab.categories"));

        // Show Categories tab only for Personal Boosts
        commandBuilder.set("#TabCategories.Visible", currentType == TokenTypeTab.PERSONAL_BOOSTS);

        // Highlights the tab whose label exactly equals currentCategory. A category string
        // arriving with different case highlights no tab.
        for (int i = 0; i < CATEGORY_TABS.length; i++) {
            UIUtil.setTabStyle(commandBuilder, CATEGORY_TAB_IDS[i], CATEGORY_TABS[i].equals(currentCategory));
        }
    }

    /**
     * Builds the target selector showing skill buttons for the current category.
     */
    private void buildTargetSelector(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        // The selector is cleared before appending so that buttons from the previous type or
        // category do not pile up.
        commandBuilder.clear("#TargetSelector");

        // The Categories tab is only shown for personal boosts. For XP tokens a Categories value
        // falls through to the skill branch, where getSkillsForCategory maps it to gathering.
        if (currentType == TokenTypeTab.PERSONAL_BOOSTS && "Categories".equals(currentCategory)) {
            appendCategoryTargets(commandBuilder, eventBuilder);
        } else {
            List<String> categorySkills = getSkillsForCategory(currentCategory);
            int btnIndex = 0;
            for (String skillId : categorySkills) {
                // Skills that XpTokenDefaults does not report as implemented are skipped without
                // advancing btnIndex, so button indexes stay contiguous.
                if (!XpTokenDefaults.isImplementedSkill(skillId)) continue;
                // The target is the lower-cased skill ID, the same form initializeDefaultTarget
                // stores and the string passed to the registry lookups in getTokenItemIds.
                String target = skillId.toLowerCase(Locale.ROOT);
                UIUtil.appendRichTab(commandBuilder, eventBuilder, "#TargetSelector", SKILL_BUTTON_TEMPLATE,
                        btnIndex, Messages.skillNameMsg(skillId), target.equals(currentTarget),
                        "selectTarget", "Target", target);
                btnIndex++;
            }
        }
    }

    /**
     * Builds the target selector showing category buttons for global mode.
     */
    private void buildGlobalTargetButtons(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        commandBuilder.clear("#TargetSelector");
        appendCategoryTargets(commandBuilder, eventBuilder);
    }

    /** Appends category-as-target buttons (All/Gathering/Combat/Crafting). */
    private void appendCategoryTargets(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        // Index i doubles as the button index. Each button sends its CATEGORY_TARGETS string as
        // Target, and the label key is built from it; for example, "gathering" gives
        // ui.viewxp.category.gathering.
        for (int i = 0; i < CATEGORY_TARGETS.length; i++) {
            UIUtil.appendRichTab(commandBuilder, eventBuilder, "#TargetSelector", SKILL_BUTTON_TEMPLATE,
                    i, Msg.tr("ui.viewxp.category." + CATEGORY_TARGETS[i]),
                    CATEGORY_TARGETS[i].equals(currentTarget), "selectTarget", "Target", CATEGORY_TARGETS[i]);
        }
    }

    /**
     * Updates the table header column labels based on current type.
     * Boosts have two columns (multiplier and duration), XP tokens have one (amount).
     */
    private void updateTableHeader(UICommandBuilder commandBuilder) {
        // Both boost types share the two-column multiplier and duration layout; only XP tokens use
        // a single value column.
        boolean isBoost = currentType != TokenTypeTab.XP_TOKENS;

        if (isBoost) {
            commandBuilder.set("#ColDefault1.TextSpans", Msg.tr("ui.xptokenoverrides.col.def_mult"));
            commandBuilder.set("#ColDefault2.TextSpans", Msg.tr("ui.xptokenoverrides.col.def_dur"));
            commandBuilder.set("#ColDefault2.Visible", true);
            commandBuilder.set("#ColCurrent1.TextSpans", Msg.tr("ui.xptokenoverrides.col.cur_mult"));
            commandBuilder.set("#ColCurrent2.TextSpans", Msg.tr("ui.xptokenoverrides.col.cur_dur"));
            commandBuilder.set("#ColCurrent2.Visible", true);
        } else {
            commandBuilder.set("#ColDefault1.TextSpans", Msg.tr("ui.xptokenoverrides.col.default"));
            commandBuilder.set("#ColDefault2.Visible", false);
            commandBuilder.set("#ColCurrent1.TextSpans", Msg.tr("ui.xptokenoverrides.col.current"));
            commandBuilder.set("#ColCurrent2.Visible", false);
        }
    }

    /**
     * Builds the list of token tiers with default and current values using rich templates.
     *
     * <p>Each row uses XpTokenRow.ui:
     * - For boosts: two value columns (multiplier + duration)
     * - For XP tokens: one value column (amount)
     */
    private void buildTokenList(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, XpTokenConfig config) {
        // Clearing first means that the n-th appended row is always addressable as #TokenList[n].
        commandBuilder.clear("#TokenList");

        List<String> itemIds = getTokenItemIds();
        // An empty ID list, from an unknown target or a target without defaults, shows a single
        // inline label. The list was just cleared, so that label is child 0, which the next line
        // addresses.
        if (itemIds.isEmpty()) {
            commandBuilder.appendInline("#TokenList",
                "Label { Text: \"\"; Style: (FontSize: 13, TextColor: #6a7a8e); Anchor: (Height: 30); }");
            commandBuilder.set("#TokenList[0].TextSpans", Msg.tr("ui.xptokenoverrides.list_empty"));
            return;
        }

        boolean isBoost = currentType != TokenTypeTab.XP_TOKENS;
        // Defaults are fetched once per build and compared against the config's effective
        // definition for each row.
        Map<String, XpTokenDefinition> defaults = XpTokenDefaults.getAllDefaults();

        int rowIndex = 0;
        for (String itemId : itemIds) {
            XpTokenDefinition defaultDef = defaults.get(itemId);
            XpTokenDefinition effectiveDef = config.getDefinition(itemId);
            boolean hasOverride = config.hasOverride(itemId);

            // Rows without a default definition are skipped before any append. rowIndex therefore
            // counts only the rows actually added, and selectors stay aligned with the children.
            if (defaultDef == null) continue;

            // Append row from XpTokenRow.ui template
            commandBuilder.append("#TokenList", TOKEN_ROW_TEMPLATE);
            // rowIndex is advanced right after the selector is built, hence rowIndex - 1 for the
            // alternating background; for example, the first row uses background index 0.
            String rowSelector = "#TokenList[" + rowIndex + "]";
            rowIndex++;

            // Row background (alternating)
            commandBuilder.set(rowSelector + ".Background", UIUtil.rowBackground(rowIndex - 1));

            // Tier name
            String tierName = extractTierName(itemId);
            commandBuilder.set(rowSelector + " #TierName.Text", tierName);

            // Default values
            if (isBoost) {
                // Boost values are rendered with unit suffixes; for example, a multiplier of 1.5
                // and a duration of 30 render as "1.5x" and "30m".
                commandBuilder.set(rowSelector + " #DefaultVal1.TextSpans", Msg.raw(defaultDef.getMultiplier() + "x"));
                commandBuilder.set(rowSelector + " #DefaultVal2.TextSpans", Msg.raw(defaultDef.getDurationMinutes() + "m"));
                commandBuilder.set(rowSelector + " #DefaultVal2.Visible", true);

                // A missing effective definition shows "-" instead of falling back to the default
                // value.
                if (effectiveDef != null) {
                    commandBuilder.set(rowSelector + " #CurrentVal1.TextSpans", Msg.raw(effectiveDef.getMultiplier() + "x"));
                    commandBuilder.set(rowSelector + " #CurrentVal2.TextSpans", Msg.raw(effectiveDef.getDurationMinutes() + "m"));
                } else {
                    commandBuilder.set(rowSelector + " #CurrentVal1.TextSpans", Msg.raw("-"));
                    commandBuilder.set(rowSelector + " #CurrentVal2.TextSpans", Msg.raw("-"));
                }
                commandBuilder.set(rowSelector + " #CurrentVal2.Visible", true);
            } else {
                commandBuilder.set(rowSelector + " #DefaultVal1.TextSpans", Msg.raw(String.valueOf(defaultDef.getXpAmount())));
                commandBuilder.set(rowSelector + " #DefaultVal2.Visible", false);

                if (effectiveDef != null) {
                    commandBuilder.set(rowSelector + " #CurrentVal1.TextSpans", Msg.raw(String.valueOf(effectiveDef.getXpAmount())));
                } else {
                    commandBuilder.set(rowSelector + " #CurrentVal1.TextSpans", Msg.raw("-"));
                }
                commandBuilder.set(rowSelector + " #CurrentVal2.Visible", false);
            }

            // Status and styling
            String statusKey;
            String statusColor;
            String valueColor;
            boolean showReset = false;
            // Status is chosen in priority order. Disabled wins over override, so a disabled entry
            // shows red even when it also carries value overrides. Both modified states expose the
            // reset button; a default row never sets it visible here.
            if (effectiveDef != null && effectiveDef.isDisabled()) {
                statusKey = "ui.admin.row_status.disabled";
                statusColor = "#ff4a4a";
                valueColor = "#ff4a4a";
                showReset = true;
            } else if (hasOverride) {
                statusKey = "ui.admin.row_status.override";
                statusColor = "#ffaa4a";
                valueColor = "#ffaa4a";
                showReset = true;
            } else {
                statusKey = "ui.admin.row_status.default";
                statusColor = "#4aff7f";
                valueColor = "#4a9eff";
            }
            // The duration cell is only recoloured for boosts because it is hidden for XP tokens.
            commandBuilder.set(rowSelector + " #CurrentVal1.Style.TextColor", valueColor);
            if (isBoost) {
                commandBuilder.set(rowSelector + " #CurrentVal2.Style.TextColor", valueColor);
            }

            // Status text and colour are set after the value cells. The tier-name binding that
            // follows sends selectToken with the full item ID, so the edit form can load that
            // entry.
            commandBuilder.set(rowSelector + " #Status.TextSpans", Msg.tr(statusKey));
            commandBuilder.set(rowSelector + " #Status.Style.TextColor", statusColor);

            // Bind select event to tier name
            eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                rowSelector + " #TierName",
                EventData.of("Action", "selectToken").append("ItemId", itemId),
                false
            );

            // Show and bind reset button for modified items (override or disabled)
            if (showReset) {
                // The reset binding sends resetToken with this row's full item ID, which
                // handleDataEvent passes to removeOverride.
                commandBuilder.set(rowSelector + " #ResetBtn.Visible", true);
                commandBuilder.set(rowSelector + " #ResetBtn.Text", Msg.tr("ui.button.reset"));
                eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    rowSelector + " #ResetBtn",
                    EventData.of("Action", "resetToken").append("ItemId", itemId),
                    false
                );
            }
        }
    }

    /**
     * Builds the edit section based on current type and selection.
     */
    private void buildEditSection(UICommandBuilder commandBuilder) {
        // Field2 carries the duration in minutes and is hidden for XP tokens, which have only an
        // amount.
        boolean isBoost = currentType != TokenTypeTab.XP_TOKENS;

        // Configure labels based on type
        if (isBoost) {
            commandBuilder.set("#Field1Label.TextSpans", Msg.tr("ui.xptokenoverrides.field.mult"));
            commandBuilder.set("#Field2Label.Visible", true);
            commandBuilder.set("#Field2.Visible", true);
        } else {
            commandBuilder.set("#Field1Label.TextSpans", Msg.tr("ui.xptokenoverrides.field.xp"));
            commandBuilder.set("#Field2Label.Visible", false);
            commandBuilder.set("#Field2.Visible", false);
        }

        // Configure selected item display
        if (!selectedItemId.isEmpty()) {
            // Only the short tier name is shown; for example, an ID ending in _Grand_X displays as
            // "Grand X".
            commandBuilder.set("#ItemIdDisplay.TextSpans", Msg.raw(extractTierName(selectedItemId)));
            commandBuilder.set("#ItemIdDisplay.Style.TextColor", "#4a9eff");
        } else {
            commandBuilder.set("#ItemIdDisplay.TextSpans", Msg.tr("ui.xptokenoverrides.edit_hint"));
            commandBuilder.set("#ItemIdDisplay.Style.TextColor", "#6a7a8e");
        }

        // Set field values
        commandBuilder.set("#Field1.Value", field1Input);
        commandBuilder.set("#Field2.Value", field2Input);
    }

    /**
     * Gets the list of applicable item IDs for the current type and selection.
     */
    private List<String> getTokenItemIds() {
        // IDs come out in tier enum order. Only IDs present in XpTokenDefaults are kept, so a tier
        // without a default never appears in the table.
        List<String> ids = new ArrayList<>();
        Map<String, XpTokenDefinition> allDefaults = XpTokenDefaults.getAllDefaults();

        switch (currentType) {
            case XP_TOKENS:
                // currentTarget is a skill ID
                SkillRegistry registry = SkillRegistry.getInstance();
                // An unknown target yields an empty list, which buildTokenList shows as the
                // empty-state label.
                if (!registry.isKnownSkill(currentTarget)) return ids;

                String displayName = registry.getDisplayName(currentTarget);
                for (XpTokenTier tier : XpTokenTier.values()) {
                    // XP token IDs take the form XpToken_<display name>_<tier suffix>. The display
                    // name comes from the registry, not from the lower-cased target string.
                    String itemId = "XpToken_" + displayName + "_" + tier.getItemIdSuffix();
                    if (allDefaults.containsKey(itemId)) {
                        ids.add(itemId);
                    }
                }
                break;

            case PERSONAL_BOOSTS:
                // Check if target is a category (all, gathering, combat, crafting) or a skill
                boolean isCategory = false;
                // Category detection is an exact match against CATEGORY_TARGETS, so a target is
                // only treated as a category in lower case.
                for (String cat : CATEGORY_TARGETS) {
                    if (cat.equals(currentTarget)) {
                        isCategory = true;
                        break;
                    }
                }

                if (isCategory) {
                    // Category boost (affects all skills in that category)
                    String targetName = capitalize(currentTarget);
                    for (BoostTokenTier tier : BoostTokenTier.values()) {
                        String itemId = "BoostToken_" + targetName + "_Personal_" + tier.getDisplayName();
                        if (allDefaults.containsKey(itemId)) {
                            ids.add(itemId);
                        }
                    }
                } else {
                    // Specific skill boost
                    registry = SkillRegistry.getInstance();
                    if (!registry.isKnownSkill(currentTarget)) return ids;

                    // Skill boost IDs use the registry display name in the same slot, giving
                    // BoostToken_<display name>_Personal_<tier display name>.
                    String skillDisplayName = registry.getDisplayName(currentTarget);
                    for (BoostTokenTier tier : BoostTokenTier.values()) {
                        String itemId = "BoostToken_" + skillDisplayName + "_Personal_" + tier.getDisplayName();
                        if (allDefaults.containsKey(itemId)) {
                            ids.add(itemId);
                        }
                    }
                }
                break;

            case GLOBAL_BOOSTS:
                // currentTarget should be a category
                String targetName = capitalize(currentTarget);
                for (BoostTokenTier tier : BoostTokenTier.values()) {
                    if (tier.isGlobalAvailable()) {
                        String itemId = "BoostToken_" + targetName + "_Global_" + tier.getDisplayName();
                        if (allDefaults.containsKey(itemId)) {
                            ids.add(itemId);
                        }
                    }
                }
                break;
        }

        return ids;
    }

    /**
     * Extracts a short tier name from the item ID.
     */
    private String extractTierName(String itemId) {
        // Works on the underscore-split ID from the end. An ID with no underscore is returned
        // whole. A last part preceded by Grand keeps that prefix; otherwise only the last part is
        // kept. For example, A_B gives B and A_Grand_B gives Grand B.
        String[] parts = itemId.split("_");
        if (parts.length >= 2) {
            String last = parts[parts.length - 1];
            // Keep the "Grand" prefix of two-part tier names
            if (parts.length >= 3 && "Grand".equals(parts[parts.length - 2])) {
                return "Grand " + last;
            }
            return last;
        }
        return itemId;
    }

    /**
     * Gets the display name for the current target, as a localized {@link Message}.
     * Categories resolve to their {@code ui.viewxp.category.*} label; skills to
     * {@link Messages#skillNameMsg(String)}.
     */
    private Message getTargetDisplayNameMsg() {
        // An empty target shows "-". Category targets are checked before the registry, and a
        // string known to neither is shown as it is.
        if (currentTarget.isEmpty()) return Msg.raw("-");

        // Check if it's a category
        for (String categoryTarget : CATEGORY_TARGETS) {
            if (categoryTarget.equals(currentTarget)) {
                return Msg.tr("ui.viewxp.category." + categoryTarget);
            }
        }

        // Otherwise it's a skill
        if (SkillRegistry.getInstance().isKnownSkill(currentTarget)) {
            return Messages.skillNameMsg(currentTarget);
        }
        return Msg.raw(currentTarget);
    }

    /**
     * Gets the skills in a specific category.
     */
    private List<String> getSkillsForCategory(String category) {
        // Maps a tab label to the registry's upper-case category name. Gathering, the Categories
        // tab and any unrecognised label all resolve to GATHERING.
        String categoryName = switch (category) {
            case "Combat" -> "COMBAT";
            case "Crafting" -> "CRAFTING";
            case "Misc" -> "MISC";
            default -> "GATHERING"; // Default to GATHERING
        };
        return SkillRegistry.getInstance().allSkillIdsByCategory(categoryName);
    }

    /**
     * Initializes currentTarget to the first available option for the current type and category.
     */
    private void initializeDefaultTarget() {
        // When the category has no skills, currentTarget is left as it was instead of being
        // cleared.
        switch (currentType) {
            case XP_TOKENS:
                // XP tokens: select the first skill in the current category
                List<String> skills = getSkillsForCategory(currentCategory);
                if (!skills.isEmpty()) {
                    // Takes the first registry entry for the category, lower-cased to match the
                    // form buildTargetSelector sends.
                    currentTarget = skills.get(0).toLowerCase(Locale.ROOT);
                }
                break;
            case PERSONAL_BOOSTS:
                // Categories tab has non-skill targets (All/Gathering/Combat/Crafting)
                if ("Categories".equals(currentCategory)) {
                    // The Categories tab holds non-skill targets, so the first category target is
                    // chosen and the skill lookup below is skipped.
                    currentTarget = CATEGORY_TARGETS[0]; // "all"
                    break;
                }
                skills = getSkillsForCategory(currentCategory);
                if (!skills.isEmpty()) {
                    currentTarget = skills.get(0).toLowerCase(Locale.ROOT);
                }
                break;
            case GLOBAL_BOOSTS:
                // Global boosts have no category tabs, so the target always resets to the first
                // category target.
                currentTarget = "all"; // Categories are the global targets
                break;
        }
    }

    /**
     * Capitalizes the first letter of a string.
     */
    private static String capitalize(String s) {
        // Null and empty strings are returned unchanged. Otherwise only the first character is
        // upper-cased; for example, "crafting" becomes "Crafting".
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    private void bindTypeTabEvents(UIEventBuilder eventBuilder) {
        // Type values must be exact TokenTypeTab constant names because selectType parses them
        // with valueOf.
        UIUtil.bindButton(eventBuilder, "#TabXpTokens", "selectType", "Type", "XP_TOKENS");
        UIUtil.bindButton(eventBuilder, "#TabPersonalBoosts", "selectType", "Type", "PERSONAL_BOOSTS");
        UIUtil.bindButton(eventBuilder, "#TabGlobalBoosts", "selectType", "Type", "GLOBAL_BOOSTS");
        UIUtil.bindButton(eventBuilder, "#ToggleEnabled", "toggleEnabled");
    }

    private void bindCategoryTabEvents(UIEventBuilder eventBuilder) {
        for (int i = 0; i < CATEGORY_TABS.length; i++) {
            // Each category tab sends its CATEGORY_TABS label as Category, which becomes
            // currentCategory verbatim.
            UIUtil.bindButton(eventBuilder, CATEGORY_TAB_IDS[i], "selectCategory", "Category", CATEGORY_TABS[i]);
        }
    }

    private void bindTextFieldEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindTextField(eventBuilder, "#Field1", "@Field1Input");
        UIUtil.bindTextField(eventBuilder, "#Field2", "@Field2Input");
    }

    private void bindActionEvents(UIEventBuilder eventBuilder) {
        // Update and Disable act on selectedItemId; Trim acts on the whole config regardless of
        // selection.
        UIUtil.bindButton(eventBuilder, "#UpdateBtn", "updateToken");
        UIUtil.bindButton(eventBuilder, "#DisableBtn", "disableToken");
        UIUtil.bindButton(eventBuilder, "#TrimBtn", "trim");
    }

    private void bindNavigationEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindButton(eventBuilder, "#BackButton", "back");
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull XpTokenOverridesEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());

        // Handle field updates (no page refresh needed)
        if (data.field1Input != null) {
            field1Input = data.field1Input;
            return;
        }
        if (data.field2Input != null) {
            field2Input = data.field2Input;
            return;
        }

        // Handle actions
        if (data.action == null || data.action.isEmpty()) {
            return;
        }

        // Back button is always allowed
        if ("back".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
            return;
        }

        // All other actions require admin permission
        if (!PermissionUtil.hasAdminPermission(player)) {
            return;
        }

        // Status is reset only after the permission check, so a rejected action leaves the
        // previous status in place.
        statusMessage = null;
        statusIsError = false;
        XpTokenConfig config = XpTokenConfig.getInstance();

        switch (data.action) {
            case "help":
                player.getPageManager().openCustomPage(ref, store,
                        new AdminHelpDetailPage(playerRef, "xp_tokens", "editTokens"));
                break;

            case "selectType":
                if (data.type != null) {
                    try {
                        // valueOf throws for an unknown name before any field changes, so an
                        // invalid Type leaves the page state untouched and unrefreshed.
                        currentType = TokenTypeTab.valueOf(data.type);
                        // Reset category and selections
                        currentCategory = "Gathering";
                        selectedItemId = "";
                        field1Input = "";
                        field2Input = "";
                        initializeDefaultTarget();
                        // Every branch that changes state ends with refreshPage, since the table
                        // and edit form are only repainted by build.
                        refreshPage(ref, store, player);
                    } catch (IllegalArgumentException ignored) {
                        // Invalid type
                    }
                }
                break;

            case "selectCategory":
                if (data.category != null) {
                    currentCategory = data.category;
                    selectedItemId = "";
                    field1Input = "";
                    field2Input = "";
                    // Initialize target based on new category and type
                    initializeDefaultTarget();
                    refreshPage(ref, store, player);
                }
                break;

            case "selectTarget":
                if (data.target != null) {
                    // The target string is stored as sent; getTokenItemIds decides whether it
                    // names a category or a known skill.
                    currentTarget = data.target;
                    selectedItemId = "";
                    field1Input = "";
                    field2Input = "";
                    refreshPage(ref, store, player);
                }
                break;

            case "selectToken":
                // Select a token for editing
                if (data.itemId != null) {
                    selectedItemId = data.itemId;
                    // Load current values into form
                    XpTokenDefinition effectiveDef = config.getDefinition(data.itemId);
                    if (effectiveDef != null) {
                        if (currentType == TokenTypeTab.XP_TOKENS) {
                            field1Input = String.valueOf(effectiveDef.getXpAmount());
                            field2Input = "";
                        } else {
                            field1Input = String.valueOf(effectiveDef.getMultiplier());
                            field2Input = String.valueOf(effectiveDef.getDurationMinutes());
                        }
                    }
                    statusMessage = Msg.tr("ui.admin.status.editing", extractTierName(data.itemId));
                    refreshPage(ref, store, player);
                }
                break;

            case "updateToken":
                // Update the selected token with new values
                if (selectedItemId.isEmpty()) {
                    statusMessage = Msg.tr("ui.xptokenoverrides.status.select_first");
                    statusIsError = true;
                } else if (field1Input == null || field1Input.trim().isEmpty()) {
                    statusMessage = Msg.tr("ui.xptokenoverrides.status.enter_value");
                    statusIsError = true;
                } else {
                    try {
                        if (currentType == TokenTypeTab.XP_TOKENS) {
                            // Long.parseLong rejects decimals, so "1.5" here ends in the
                            // NumberFormatException branch. Zero is accepted; negative amounts are
                            // refused with an error status.
                            long xpAmount = Long.parseLong(field1Input.trim());
                            if (xpAmount < 0) {
                                statusMessage = Msg.tr("ui.xptokenoverrides.status.xp_negative");
                                statusIsError = true;
                            } else {
                                // Only the XP amount is passed; multiplier and duration go in as
                                // null arguments.
                                config.setOverride(selectedItemId, xpAmount, null, null);
                                statusMessage = Msg.tr("ui.xptokenoverrides.status.xp_set",
                                        extractTierName(selectedItemId), xpAmount);
                            }
                        } else {
                            double multiplier = Double.parseDouble(field1Input.trim());
                            Integer duration = null;
                            // A blank duration field leaves duration null, so only the multiplier
                            // is submitted. A non-blank value must parse as an integer above zero.
                            if (field2Input != null && !field2Input.trim().isEmpty()) {
                                duration = Integer.parseInt(field2Input.trim());
                                if (duration <= 0) {
                                    statusMessage = Msg.tr("ui.xptokenoverrides.status.duration_positive");
                                    statusIsError = true;
                                    // This early return refreshes on its own because it skips the
                                    // shared refresh at the end of the case.
                                    refreshPage(ref, store, player);
                                    return;
                                }
                            }
                            // The duration is validated before the multiplier, so with both
                            // invalid only the duration error shows. For example, "1.5" and "30"
                            // submit multiplier 1.5 with 30 minutes; "1.5" and a blank field
                            // submit 1.5 with a null duration.
                            if (multiplier <= 0) {
                                statusMessage = Msg.tr("ui.xptokenoverrides.status.multiplier_positive");
                                statusIsError = true;
                            } else {
                                config.setOverride(selectedItemId, null, multiplier, duration);
                                statusMessage = duration != null
                                    ? Msg.tr("ui.xptokenoverrides.status.boost_set",
                                            extractTierName(selectedItemId), multiplier, duration)
                                    : Msg.tr("ui.xptokenoverrides.status.boost_set_mult",
                                            extractTierName(selectedItemId), multiplier);
                            }
                        }
                    } catch (NumberFormatException e) {
                        // A failure in any of the three parses (amount, multiplier or duration)
                        // reports the same invalid-numbers status.
                        statusMessage = Msg.tr("ui.admin.status.invalid_numbers");
                        statusIsError = true;
                    }
                }
                refreshPage(ref, store, player);
                break;

            case "disableToken":
                // Toggle disabled state for the selected token
                if (selectedItemId.isEmpty()) {
                    statusMessage = Msg.tr("ui.xptokenoverrides.status.select_first");
                    statusIsError = true;
                } else {
                    // Check if currently disabled
                    XpTokenDefinition def = config.getDefinition(selectedItemId);
                    // A missing definition counts as enabled, so the first press on such an entry
                    // disables it. The message reports the new state, the opposite of the old one.
                    boolean isCurrentlyDisabled = def != null && def.isDisabled();
                    config.setDisabled(selectedItemId, !isCurrentlyDisabled);
                    statusMessage = Msg.tr(isCurrentlyDisabled
                            ? "ui.xptokenoverrides.status.enabled" : "ui.xptokenoverrides.status.disabled",
                            extractTierName(selectedItemId));
                }
                refreshPage(ref, store, player);
                break;

            case "resetToken":
                // Per-entry reset by clicking reset button on row
                if (data.itemId != null) {
                    // Reset takes its item ID from the row binding, not from selectedItemId, so
                    // any listed modified row can be reset without selecting it first.
                    config.removeOverride(data.itemId);
                    statusMessage = Msg.tr("ui.xptokenoverrides.status.reset", extractTierName(data.itemId));
                    // Clear edit form if we reset the selected one
                    if (selectedItemId.equals(data.itemId)) {
                        selectedItemId = "";
                        field1Input = "";
                        field2Input = "";
                    }
                }
                refreshPage(ref, store, player);
                break;

            case "toggleEnabled":
                // The enabled flag is read from the config at click time, not from the toggle's
                // painted state.
                boolean newState = !config.isEnabled();
                config.setEnabled(newState);
                statusMessage = Msg.tr(newState
                        ? "ui.xptokenoverrides.status.tokens_enabled" : "ui.xptokenoverrides.status.tokens_disabled");
                refreshPage(ref, store, player);
                break;

            case "trim":
                // The returned count picks the message: a positive number is included in the
                // trimmed status, and zero gives the no-redundant status.
                int trimmed = config.trimRedundantOverrides();
                if (trimmed > 0) {
                    statusMessage = Msg.tr("ui.admin.status.trimmed", trimmed);
                } else {
                    statusMessage = Msg.tr("ui.admin.status.no_redundant");
                }
                refreshPage(ref, store, player);
                break;
        }
    }

    /**
     * Refreshes the page by reopening it.
     */
    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Reopening the same instance keeps every state field and runs build again with them.
        player.getPageManager().openCustomPage(ref, store, this);
    }


    /**
     * Event data for user interactions.
     */
    public static class XpTokenOverridesEventData {
        /**
         * Every field is nullable. An event carries only the keys its binding supplied, and
         * handleDataEvent checks the field buffers first and only then the action.
         */
        public String action;
        public String type;
        public String category;
        public String target;
        public String itemId;
        public String field1Input;
        public String field2Input;

        /**
         * Keys must match the binding names. Action, Type, Category, Target and ItemId come from
         * button and row bindings, while the @-prefixed keys match the names given to
         * bindTextField.
         */
        public static final BuilderCodec<XpTokenOverridesEventData> CODEC =
            BuilderCodec.builder(XpTokenOverridesEventData.class, XpTokenOverridesEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                    (d, v, extra) -> d.action = v, (d, extra) -> d.action)
                .add()
                .append(new KeyedCodec<>("Type", Codec.STRING),
                    (d, v, extra) -> d.type = v, (d, extra) -> d.type)
                .add()
                .append(new KeyedCodec<>("Category", Codec.STRING),
                    (d, v, extra) -> d.category = v, (d, extra) -> d.category)
                .add()
                .append(new KeyedCodec<>("Target", Codec.STRING),
                    (d, v, extra) -> d.target = v, (d, extra) -> d.target)
                .add()
                .append(new KeyedCodec<>("ItemId", Codec.STRING),
                    (d, v, extra) -> d.itemId = v, (d, extra) -> d.itemId)
                .add()
                .append(new KeyedCodec<>("@Field1Input", Codec.STRING),
                    (d, v, extra) -> d.field1Input = v, (d, extra) -> d.field1Input)
                .add()
                .append(new KeyedCodec<>("@Field2Input", Codec.STRING),
                    (d, v, extra) -> d.field2Input = v, (d, extra) -> d.field2Input)
                .add()
                .build();
    }
}
