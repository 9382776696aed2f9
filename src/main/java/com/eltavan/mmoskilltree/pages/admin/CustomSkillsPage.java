/*
 * Runs the admin screen where skills are switched on or off, user custom skills are listed and
 * saved, and per-skill maximum levels are set. build() first checks admin permission, then fills a
 * max-level grid, a builtin skill toggle list, a list of registered custom skills that have no
 * config entry, the user custom skill list and an edit form, reading CustomSkillsConfig,
 * SkillRegistry and this page's own fields. handleDataEvent decodes each client event into
 * CustomSkillsEventData: text-field changes only update fields, while most actions change config
 * or state and then call refreshPage, which reopens this same instance so build runs again with
 * the kept state. Category and trigger clicks instead send small partial updates without a
 * rebuild. The two-click delete confirmation depends on pendingDeleteId surviving from one event
 * to the next.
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
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.CustomSkill;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.TriggerType;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Admin UI page for managing builtin and custom skills.
 * - Toggle builtin skills on/off globally
 * - Create/edit/delete custom skills
 * - Set per-skill max level overrides
 */
public class CustomSkillsPage extends InteractiveCustomUIPage<CustomSkillsPage.CustomSkillsEventData> {

    /**
     * Row template shared by the builtin list and the registered-custom list, because both are
     * drawn by appendToggleRow.
     */
    private static final String BUILTIN_ROW_TEMPLATE =
            "Pages/BuiltinSkillRow.ui";
    private static final String CUSTOM_ROW_TEMPLATE =
            "Pages/CustomSkillRow.ui";
    private static final String MAX_LEVEL_ROW_TEMPLATE =
            "Pages/MaxLevelSkillRow.ui";
    /**
     * Non-null puts the form in edit mode for this skill id: the ID field is not bound and its
     * value is ignored, saves keep this id, and deleteFromForm acts on it. A successful save sets
     * it, and clearForm resets it to null.
     */
    private String editingSkillId = null;

    /**
     * The form inputs mirror the client text fields. Each ValueChanged event updates one of them,
     * and buildForm pushes them back on every rebuild, so typed text survives a refresh.
     */
    private String idInput = "";
    private String displayNameInput = "";
    private String descriptionInput = "";
    private String iconPathInput = "";
    /**
     * Upper-case category id; it is compared with the UIUtil.CATEGORY_IDS entries to decide which
     * category button is highlighted.
     */
    private String categoryInput = "MISC";
    /**
     * One flag per trigger label, with the same index as the #Trigger0..n buttons. On save the
     * flags are turned into a trigger set by CustomSkillsConfig.buildTriggerSet.
     */
    private boolean[] triggerToggles = new boolean[UIUtil.TRIGGER_LABELS.length];

    /**
     * Message rendered into #FormStatus on each build, with statusIsError passed along to
     * UIUtil.setStatus.
     */
    @Nullable
    private Message statusMessage = null;
    private boolean statusIsError = false;

    /**
     * Id of the custom skill waiting for a second delete click. Every action other than the two
     * delete actions clears it, so any other click cancels a pending confirmation.
     */
    private String pendingDeleteId = null;

    /**
     * Unsaved text from the default max level field. When it is empty, the field shows the
     * configured default, and applying it re-applies that default.
     */
    private String defaultMaxLevelInput = "";
    /**
     * Unsaved per-skill values typed into the grid, keyed by upper-cased skill id. Insertion order
     * is kept, so applyAllMaxLevels checks entries, and stops at the first invalid one, in the
     * order they were first typed.
     */
    private final Map<String, String> maxLevelInputs = new LinkedHashMap<>();

    /**
     * Status for the max-level section, kept apart from the form status so each section can report
     * on its own.
     */
    @Nullable
    private Message maxLevelStatusMessage = null;
    private boolean maxLevelStatusIsError = false;

    /**
     * The lifetime lets the player dismiss the page, and CODEC turns each client event payload
     * into CustomSkillsEventData.
     */
    public CustomSkillsPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction,
                CustomSkillsEventData.CODEC);
    }

    /**
     * The root page template is appended first, so every later selector has an element to target.
     * Without admin permission, only the title, a no-permission message and the navigation
     * bindings are set, and #ContentArea is hidden.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        commandBuilder.append("Pages/CustomSkillsPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());

        if (!PermissionUtil.hasAdminPermission(player)) {
            commandBuilder.set("#PageTitle.TextSpans",
                    Msg.tr("ui.admin.no_permission"));
            commandBuilder.set("#ContentArea.Visible", false);
            bindNavigationEvents(eventBuilder);
            return;
        }

        CustomSkillsConfig config = CustomSkillsConfig.getInstance();

        commandBuilder.set("#PageTitle.TextSpans",
                Msg.tr("ui.customskills.title"));
        commandBuilder.set("#MaxLevelHeader.TextSpans",
                Msg.tr("ui.customskills.maxlevel_header"));
        commandBuilder.set("#DefaultMaxLevelLabel.TextSpans",
                Msg.tr("ui.customskills.default_maxlevel_label"));
        commandBuilder.set("#DefaultMaxLevelHint.TextSpans",
                Msg.tr("ui.customskills.default_maxlevel_hint"));
        commandBuilder.set("#BuiltinHeader.TextSpans",
                Msg.tr("ui.customskills.builtin_header"));
        commandBuilder.set("#CustomHeader.TextSpans",
                Msg.tr("ui.customskills.custom_header"));
        commandBuilder.set("#FormHeader.TextSpans",
                Msg.tr("ui.customskills.form_header"));
        commandBuilder.set("#FormEditHint.TextSpans",
                Msg.tr("ui.customskills.form_edit_hint"));
        commandBuilder.set("#BackButton.Text",
                Msg.tr("ui.button.back"));
        // Sections are built after the headers are set, and buildForm can overwrite #FormHeader in
        // edit mode, so it must stay after the generic header assignment above.
        buildMaxLevelsSection(commandBuilder, eventBuilder, config);
        buildBuiltinSkillsTable(commandBuilder, eventBuilder, config);
        buildPackSkillsTable(commandBuilder, eventBuilder, config);
        buildCustomSkillsTable(commandBuilder, eventBuilder, config);
        buildForm(commandBuilder, eventBuilder);
        // Both status areas are drawn from the page fields, so a message set in handleDataEvent
        // before refreshPage shows up on the rebuilt page.
        UIUtil.setStatus(commandBuilder, "#FormStatus", statusMessage, statusIsError);
        UIUtil.setStatus(commandBuilder, "#MaxLevelStatus", maxLevelStatusMessage, maxLevelStatusIsError);
        bindNavigationEvents(eventBuilder);

        // The help button sends action "help", which opens the help page for this screen.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#HelpBtn",
                EventData.of("Action", "help"), false);
    }

    /**
     * Fills the default max level field and a grid of per-skill max level fields, four skills to a
     * row, preferring values the admin has typed but not yet applied over the stored ones.
     */
    private void buildMaxLevelsSection(UICommandBuilder commandBuilder,
                                        UIEventBuilder eventBuilder,
                                        CustomSkillsConfig config) {
        // Default max level field
        String defaultVal = defaultMaxLevelInput.isEmpty()
                ? String.valueOf(config.getDefaultMaxLevel()) : defaultMaxLevelInput;
        commandBuilder.set("#DefaultMaxLevelField.Value", defaultVal);

        // The "@DefaultMaxLevelInput" key carries the field's current value. handleDataEvent
        // stores it and returns early, without a rebuild.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#DefaultMaxLevelField",
                EventData.of("@DefaultMaxLevelInput", "#DefaultMaxLevelField.Value"), false);
        // Apply sends no value of its own; it reads the last captured defaultMaxLevelInput.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#SetDefaultBtn",
                EventData.of("Action", "applyDefaultMaxLevel"), false);

        // Build grid rows of 4 skills per row
        commandBuilder.clear("#MaxLevelGrid");
        // Skills disabled through isBuiltinDisabled are removed, so they get no max level field.
        List<String> allSkillIds = SkillRegistry.getInstance().allSkillIds();
        allSkillIds.removeIf(config::isBuiltinDisabled);

        int rowIndex = 0;
        // Each pass appends one row for up to four skills. For example, 10 skills give rows at i =
        // 0, 4 and 8; in the last row, columns 2 and 3 would be indices 10 and 11, which fall past
        // the end and are hidden.
        for (int i = 0; i < allSkillIds.size(); i += 4) {
            commandBuilder.append("#MaxLevelGrid", MAX_LEVEL_ROW_TEMPLATE);
            // The row was just appended as child number rowIndex of #MaxLevelGrid, so this indexed
            // selector addresses it.
            String rowSelector = "#MaxLevelGrid[" + rowIndex + "]";

            for (int col = 0; col < 4; col++) {
                int skillIndex = i + col;
                String skillLabel = rowSelector + " #Skill" + col;
                String fieldId = rowSelector + " #Field" + col;

                if (skillIndex < allSkillIds.size()) {
                    String skillId = allSkillIds.get(skillIndex);
                    commandBuilder.set(skillLabel + ".TextSpans", Messages.skillNameMsg(skillId));

                    // Skills with a stored override get an orange label, so they stand out from
                    // those using the fallback level.
                    if (config.hasMaxLevelOverride(skillId)) {
                        commandBuilder.set(skillLabel + ".Style.TextColor", "#ffaa4a");
                    }

                    // A pending typed value wins over the configured level, so a rebuild (for
                    // example after toggling a builtin) does not wipe unsaved grid input.
                    String fieldVal = maxLevelInputs.containsKey(skillId)
                            ? maxLevelInputs.get(skillId)
                            : String.valueOf(config.getMaxLevel(skillId));
                    commandBuilder.set(fieldId + ".Value", fieldVal);

                    // Unlike the form fields, this binding also sends Action "maxLevelInput" and
                    // SkillId. Its "@MaxLevelValue" key is not among the early-return field
                    // captures, so the event reaches the switch, which records the value per
                    // skill.
                    eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                            fieldId,
                            EventData.of("Action", "maxLevelInput")
                                    .append("SkillId", skillId)
                                    .append("@MaxLevelValue", fieldId + ".Value"), false);
                } else {
                    // Empty cells in a partial last row are hidden instead of left blank with a
                    // working field.
                    commandBuilder.set(skillLabel + ".Visible", false);
                    commandBuilder.set(fieldId + ".Visible", false);
                }
            }
            rowIndex++;
        }

        // Apply/Reset buttons
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#ApplyMaxLevelsBtn",
                EventData.of("Action", "applyAllMaxLevels"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#ResetMaxLevelsBtn",
                EventData.of("Action", "resetAllMaxLevels"), false);
    }

    /**
     * Lists every builtin name, including disabled ones, so a disabled skill can be switched back
     * on from here.
     */
    private void buildBuiltinSkillsTable(UICommandBuilder commandBuilder,
                                          UIEventBuilder eventBuilder,
                                          CustomSkillsConfig config) {
        commandBuilder.clear("#BuiltinSkillList");

        int rowIndex = 0;
        for (String skillId : SkillRegistry.BUILTIN_SKILL_NAMES) {
            appendToggleRow(commandBuilder, eventBuilder, "#BuiltinSkillList", rowIndex,
                    skillId, SkillRegistry.getInstance().getTriggerTypes(skillId), config);
            rowIndex++;
        }
    }

    /**
     * Collects skills the registry knows as custom but that have no entry in the config, and shows
     * them with the same toggle rows as builtins. If there are none, the header and section are
     * hidden and the method returns before touching #PackSkillList.
     */
    private void buildPackSkillsTable(UICommandBuilder commandBuilder,
                                       UIEventBuilder eventBuilder,
                                       CustomSkillsConfig config) {
        List<CustomSkill> packOnly = new ArrayList<>();
        for (CustomSkill skill : SkillRegistry.getInstance().getCustomSkills()) {
            if (config.getCustomSkillById(skill.getId()) == null) {
                packOnly.add(skill);
            }
        }

        if (packOnly.isEmpty()) {
            commandBuilder.set("#PackHeader.Visible", false);
            commandBuilder.set("#PackSection.Visible", false);
            return;
        }

        commandBuilder.set("#PackHeader.Visible", true);
        commandBuilder.set("#PackSection.Visible", true);
        commandBuilder.set("#PackHeader.TextSpans",
                Msg.tr("ui.customskills.pack_header"));
        commandBuilder.clear("#PackSkillList");
        int rowIndex = 0;
        for (CustomSkill skill : packOnly) {
            appendToggleRow(commandBuilder, eventBuilder, "#PackSkillList", rowIndex,
                    skill.getId(), skill.getTriggerTypes(), config);
            rowIndex++;
        }
    }

    /**
     * Appends one toggle row. Enabled state is read through isBuiltinDisabled and the button sends
     * "toggleBuiltin" for builtin and registered-custom ids alike, so both lists share one on/off
     * mechanism in the config.
     */
    private void appendToggleRow(UICommandBuilder commandBuilder,
                                  UIEventBuilder eventBuilder,
                                  String containerSelector, int rowIndex,
                                  String skillId, Set<TriggerType> triggerTypes,
                                  CustomSkillsConfig config) {
        boolean isDisabled = config.isBuiltinDisabled(skillId);

        commandBuilder.append(containerSelector, BUILTIN_ROW_TEMPLATE);
        String rowSelector = containerSelector + "[" + rowIndex + "]";

        commandBuilder.set(rowSelector + ".Background", UIUtil.rowBackground(rowIndex));
        commandBuilder.set(rowSelector + " #SkillName.TextSpans", Messages.skillNameMsg(skillId));
        // The category name is lower-cased with Locale.ROOT to build the translation key, which
        // keeps the key stable whatever the server's default locale is.
        commandBuilder.set(rowSelector + " #Category.TextSpans",
                Msg.tr("ui.viewxp.category." + SkillRegistry.getInstance().getCategoryName(skillId).toLowerCase(Locale.ROOT)));

        // Trigger enum names are joined with ", " as plain text. An empty set gives an empty
        // string here, with no placeholder.
        String triggers = triggerTypes.stream()
                .map(Enum::name)
                .collect(Collectors.joining(", "));
        commandBuilder.set(rowSelector + " #Triggers.Text", triggers);

        setToggleStyle(commandBuilder, rowSelector, isDisabled);

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                rowSelector + " #ToggleBtn",
                EventData.of("Action", "toggleBuiltin")
                        .append("SkillId", skillId), false);
    }

    /**
     * Enabled shows green status text and a toggle painted on; disabled shows red and the toggle
     * painted off. The toggle flag is the inverse of isDisabled.
     */
    private void setToggleStyle(UICommandBuilder commandBuilder, String rowSelector, boolean isDisabled) {
        commandBuilder.set(rowSelector + " #Status.TextSpans",
                isDisabled ? Msg.tr("ui.customskills.status.disabled") : Msg.tr("ui.customskills.status.enabled"));
        commandBuilder.set(rowSelector + " #Status.Style.TextColor",
                isDisabled ? "#ff4a4a" : "#4aff7f");
        UIUtil.paintToggle(commandBuilder, rowSelector + " #ToggleBtn", !isDisabled);
    }

    /**
     * Lists only skills stored in the config. Each row has an edit button that opens the wizard
     * and a delete button using the two-click confirmation.
     */
    private void buildCustomSkillsTable(UICommandBuilder commandBuilder,
                                         UIEventBuilder eventBuilder,
                                         CustomSkillsConfig config) {
        commandBuilder.clear("#CustomSkillList");

        List<CustomSkill> userCustoms = config.getCustomSkills();

        // With no user skills the list stays cleared and the placeholder is shown; otherwise the
        // placeholder is hidden.
        if (userCustoms.isEmpty()) {
            commandBuilder.set("#NoCustomSkills.Visible", true);
            return;
        }
        commandBuilder.set("#NoCustomSkills.Visible", false);

        int rowIndex = 0;
        for (CustomSkill skill : userCustoms) {
            commandBuilder.append("#CustomSkillList", CUSTOM_ROW_TEMPLATE);
            String rowSelector = "#CustomSkillList[" + rowIndex + "]";

            String rowBg = UIUtil.rowBackground(rowIndex);
            commandBuilder.set(rowSelector + ".Background", rowBg);

            commandBuilder.set(rowSelector + " #SkillId.Text", skill.getId());
            commandBuilder.set(rowSelector + " #DisplayName.TextSpans", Messages.skillNameMsg(skill.getId()));
            commandBuilder.set(rowSelector + " #Category.TextSpans",
                    Msg.tr("ui.viewxp.category." + skill.getCategoryName().toLowerCase(Locale.ROOT)));

            String triggers = skill.getTriggerTypes().stream()
                    .map(Enum::name)
                    .collect(Collectors.joining(", "));
            // A skill with no triggers shows a translated "no triggers" message in place of an
            // empty label.
            if (triggers.isEmpty()) {
                commandBuilder.set(rowSelector + " #Triggers.TextSpans",
                        Msg.tr("ui.customskills.no_triggers"));
            } else {
                commandBuilder.set(rowSelector + " #Triggers.Text", triggers);
            }

            // Delete button style
            if (skill.getId().equals(pendingDeleteId)) {
                // Only the row matching pendingDeleteId gets confirm text and red styling. The
                // list is cleared and rebuilt on each build, so the other rows keep the template's
                // default look.
                commandBuilder.set(rowSelector + " #DeleteBtn.Text",
                        Msg.tr("ui.common.btn_confirm"));
                commandBuilder.set(rowSelector + " #DeleteBtn.Style.Default.Background",
                        "#5d1a1a");
                commandBuilder.set(rowSelector + " #DeleteBtn.Style.Default.LabelStyle.TextColor",
                        "#ff4a4a");
            }

            // Editing a listed skill opens the wizard page for that id rather than loading it into
            // the inline form.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                    rowSelector + " #EditBtn",
                    EventData.of("Action", "wizardEdit")
                            .append("SkillId", skill.getId()), false);

            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                    rowSelector + " #DeleteBtn",
                    EventData.of("Action", "deleteSkill")
                            .append("SkillId", skill.getId()), false);

            rowIndex++;
        }
    }

    /**
     * Pushes the form state into the fields and buttons, and binds their events. It runs on every
     * build, so the fields always match the page fields.
     */
    private void buildForm(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        commandBuilder.set("#IdField.Value", idInput);
        commandBuilder.set("#DisplayNameField.Value", displayNameInput);
        commandBuilder.set("#DescriptionField.Value", descriptionInput);
        commandBuilder.set("#IconPathField.Value", iconPathInput);

        // In edit mode the header switches to its edit text and the ID field gets a darker
        // background, marking it as locked.
        if (editingSkillId != null) {
            commandBuilder.set("#FormHeader.TextSpans",
                    Msg.tr("ui.customskills.form_header_edit"));
            commandBuilder.set("#IdField.Background", "#10161e");
        }

        // The button id is built from the category id, with its first letter upper-cased and the
        // rest lower-cased; for example "MISC" becomes "#CatMisc". sendCategoryUpdate uses the
        // same scheme.
        for (String catId : UIUtil.CATEGORY_IDS) {
            String btnId = "#Cat" + catId.substring(0, 1).toUpperCase(Locale.ROOT)
                    + catId.substring(1).toLowerCase(Locale.ROOT);
            UIUtil.setToggleStyle(commandBuilder, btnId, catId.equals(categoryInput));
        }

        // Trigger buttons are labelled and styled by index, and the index matches triggerToggles.
        for (int i = 0; i < UIUtil.TRIGGER_LABELS.length; i++) {
            String btnId = "#Trigger" + i;
            commandBuilder.set(btnId + ".Text", UIUtil.TRIGGER_LABELS[i]);
            UIUtil.setToggleStyle(commandBuilder, btnId, triggerToggles[i]);
        }

        // Bind text inputs (skip if editing — ID is locked)
        if (editingSkillId == null) {
            // The ID field is bound only when creating. handleDataEvent also ignores idInput while
            // editing, so the id of a saved skill cannot be changed here.
            UIUtil.bindTextField(eventBuilder, "#IdField", "@IdInput");
        }
        UIUtil.bindTextField(eventBuilder, "#DisplayNameField", "@DisplayNameInput");
        UIUtil.bindTextField(eventBuilder, "#DescriptionField", "@DescriptionInput");
        UIUtil.bindTextField(eventBuilder, "#IconPathField", "@IconPathInput");

        // Category buttons
        for (String catId : UIUtil.CATEGORY_IDS) {
            String btnId = "#Cat" + catId.substring(0, 1).toUpperCase(Locale.ROOT)
                    + catId.substring(1).toLowerCase(Locale.ROOT);
            // Each category button sends "selectCategory" with its category id as Value.
            UIUtil.bindButton(eventBuilder, btnId, "selectCategory", "Value", catId);
        }

        // Trigger toggles
        for (int i = 0; i < UIUtil.TRIGGER_LABELS.length; i++) {
            // The index is sent as a string and parsed back in the "toggleTrigger" case, which
            // ignores anything outside triggerToggles.
            UIUtil.bindButton(eventBuilder, "#Trigger" + i, "toggleTrigger", "Value", String.valueOf(i));
        }

        // Save reads the form state captured from earlier field events, not values carried in this
        // click.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SaveBtn",
                com.hypixel.hytale.server.core.ui.builder.EventData.of("Action", "saveSkill"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ClearBtn",
                com.hypixel.hytale.server.core.ui.builder.EventData.of("Action", "clearForm"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#DeleteFormBtn",
                com.hypixel.hytale.server.core.ui.builder.EventData.of("Action", "deleteFromForm"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#WizardBtn",
                com.hypixel.hytale.server.core.ui.builder.EventData.of("Action", "openWizard"), false);
    }

    /**
     * Binds the shared back/close navigation. It is used both for the no-permission view and for
     * the full page.
     */
    private void bindNavigationEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindNavigation(eventBuilder);
    }

    /**
     * Order matters. Field captures come first and return without a rebuild, close and back come
     * before the permission check, and status and pending-delete state are reset before the action
     * switch runs.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull CustomSkillsEventData data) {
        // The Player component is used both for the permission check and for the page manager when
        // switching or refreshing pages.
        Player player = store.getComponent(ref, Player.getComponentType());

        // Capture field value updates
        if (data.idInput != null) {
            // While editing, the ID text is dropped, but the event still returns here so it is not
            // treated as an action.
            if (editingSkillId == null) idInput = data.idInput;
            return;
        }
        // The first non-null field value is stored and the handler returns, so typing never
        // reaches the switch or causes a refresh.
        if (data.displayNameInput != null) { displayNameInput = data.displayNameInput; return; }
        if (data.descriptionInput != null) { descriptionInput = data.descriptionInput; return; }
        if (data.iconPathInput != null) { iconPathInput = data.iconPathInput; return; }
        if (data.defaultMaxLevelInput != null) { defaultMaxLevelInput = data.defaultMaxLevelInput; return; }

        // Close and back are handled before the permission check, so a player without admin rights
        // can still leave the page.
        if ("close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        if ("back".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
            return;
        }

        // Non-admins get no feedback here; every action below is skipped.
        if (!PermissionUtil.hasAdminPermission(player)) return;

        // Clear form status and pending delete on non-delete actions; clear max level status on non-max-level actions
        if (!"deleteSkill".equals(data.action) && !"deleteFromForm".equals(data.action)) {
            // Delete actions keep the status and pendingDeleteId so the second click can confirm.
            // Any other action cancels the confirmation: delete A, then toggle a builtin, and the
            // next delete on A asks again.
            statusMessage = null;
            statusIsError = false;
            pendingDeleteId = null;
        }
        // The max-level status lasts only until an action outside the three max-level apply and
        // reset actions.
        if (!"applyDefaultMaxLevel".equals(data.action) && !"applyAllMaxLevels".equals(data.action) && !"resetAllMaxLevels".equals(data.action)) {
            maxLevelStatusMessage = null;
            maxLevelStatusIsError = false;
        }

        CustomSkillsConfig config = CustomSkillsConfig.getInstance();

        // An action with no matching case leaves state untouched, apart from the status clearing
        // above.
        switch (data.action) {
            case "help":
                player.getPageManager().openCustomPage(ref, store, new AdminHelpDetailPage(playerRef, "custom_skills", "editCustomSkills"));
                break;

            // Flips the disabled flag. The message uses the previous state, so a skill that was
            // disabled is reported as enabled.
            case "toggleBuiltin":
                if (data.skillId != null) {
                    boolean currentlyDisabled = config.isBuiltinDisabled(data.skillId);
                    config.setBuiltinDisabled(data.skillId, !currentlyDisabled);
                    statusMessage = Msg.tr("ui.admin.status.on_off",
                            Messages.skillNameMsg(data.skillId),
                            Msg.tr(currentlyDisabled ? "ui.admin.status.state_enabled"
                                    : "ui.admin.status.state_disabled"));
                    refreshPage(ref, store, player);
                }
                break;

            // The first click on a skill marks it pending and shows an error-styled confirm
            // prompt. A second click on the same id removes it. Clicking a different skill moves
            // the pending mark to that one instead of deleting.
            case "deleteSkill":
                if (data.skillId != null) {
                    if (data.skillId.equals(pendingDeleteId)) {
                        config.removeCustomSkill(data.skillId);
                        pendingDeleteId = null;
                        // If the deleted skill was open in the form, the form is reset so it does
                        // not keep editing an id that no longer exists.
                        if (data.skillId.equals(editingSkillId)) {
                            clearForm();
                        }
                        statusMessage = Msg.tr("ui.customskills.status.deleted", data.skillId);
                    } else {
                        pendingDeleteId = data.skillId;
                        statusMessage = Msg.tr("ui.customskills.status.confirm_delete", data.skillId);
                        statusIsError = true;
                    }
                    refreshPage(ref, store, player);
                }
                break;

            // Same two-click flow, keyed on the skill open in the form. It does nothing when the
            // form is not in edit mode.
            case "deleteFromForm":
                if (editingSkillId != null) {
                    if (editingSkillId.equals(pendingDeleteId)) {
                        String deletedId = editingSkillId;
                        config.removeCustomSkill(deletedId);
                        pendingDeleteId = null;
                        clearForm();
                        statusMessage = Msg.tr("ui.customskills.status.deleted", deletedId);
                    } else {
                        pendingDeleteId = editingSkillId;
                        statusMessage = Msg.tr("ui.customskills.status.confirm_delete_form", editingSkillId);
                        statusIsError = true;
                    }
                    refreshPage(ref, store, player);
                }
                break;

            case "saveSkill": {
                // A new id is normalized by trimming, upper-casing and turning each run of
                // whitespace into one underscore; for example, "  my fancy  skill " becomes
                // "MY_FANCY_SKILL".
                String id = editingSkillId != null
                        ? editingSkillId
                        : idInput.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");

                // Validate
                Message validationError = config.validateSkillId(id, editingSkillId);

                // validateSkillId gets the edited id as its second argument. A non-null Message is
                // shown as an error and nothing is saved.
                if (validationError != null) {
                    statusMessage = validationError;
                    statusIsError = true;
                    refreshPage(ref, store, player);
                    return;
                }

                // A blank icon path is stored as null, and the other text inputs are trimmed
                // before saving.
                Set<TriggerType> triggers = CustomSkillsConfig.buildTriggerSet(triggerToggles);
                String iconPath = iconPathInput.trim().isEmpty()
                        ? null : iconPathInput.trim();

                config.buildAndSaveSkill(id, displayNameInput.trim(), categoryInput,
                        descriptionInput.trim(), iconPath, triggers);

                // The choice between "updated" and "created" reads editingSkillId before the lines
                // below overwrite it.
                statusMessage = Msg.tr(
                        editingSkillId != null ? "ui.customskills.status.updated" : "ui.customskills.status.created", id);
                // After a save the form switches to edit mode for the saved id, so later saves
                // update it and its ID field is locked.
                editingSkillId = id;
                idInput = id;
                refreshPage(ref, store, player);
                break;
            }

            // Opens the wizard to create a new skill, leaving this page's form state as it is.
            case "openWizard":
                player.getPageManager().openCustomPage(ref, store,
                        new CustomSkillWizardPage(playerRef));
                break;

            case "wizardEdit":
                if (data.skillId != null) {
                    player.getPageManager().openCustomPage(ref, store,
                            new CustomSkillWizardPage(playerRef, data.skillId));
                }
                break;

            case "clearForm":
                clearForm();
                refreshPage(ref, store, player);
                break;

            // The category is upper-cased to match CATEGORY_IDS, and only the two affected buttons
            // are restyled through a partial update instead of a full rebuild.
            case "selectCategory":
                if (data.value != null) {
                    String oldCategory = categoryInput;
                    categoryInput = data.value.toUpperCase(Locale.ROOT);
                    sendCategoryUpdate(oldCategory, categoryInput);
                }
                break;

            // A non-numeric or out-of-range index is ignored. A valid one flips the flag and
            // restyles only that button.
            case "toggleTrigger":
                if (data.value != null) {
                    try {
                        int index = Integer.parseInt(data.value);
                        if (index >= 0 && index < triggerToggles.length) {
                            triggerToggles[index] = !triggerToggles[index];
                            sendTriggerUpdate(index, triggerToggles[index]);
                        }
                    } catch (NumberFormatException ignored) {}
                }
                break;

            // Records an unsaved grid value under the upper-cased id without refreshing, so typing
            // in the grid is not interrupted.
            case "maxLevelInput":
                if (data.skillId != null && data.maxLevelValue != null) {
                    maxLevelInputs.put(data.skillId.toUpperCase(Locale.ROOT), data.maxLevelValue);
                }
                break;

            case "applyDefaultMaxLevel": {
                // Empty input falls back to the current default. For example, "0" gives the
                // minimum-one error, "abc" the invalid-number error, and "50" sets the default and
                // drops all pending grid values, so the rebuilt grid reads from the config.
                String input = defaultMaxLevelInput.isEmpty()
                        ? String.valueOf(config.getDefaultMaxLevel()) : defaultMaxLevelInput;
                try {
                    int level = Integer.parseInt(input.trim());
                    if (level < 1) {
                        maxLevelStatusMessage = Msg.tr("ui.customskills.error.min_one");
                        maxLevelStatusIsError = true;
                    } else {
                        config.setDefaultMaxLevel(level);
                        defaultMaxLevelInput = "";
                        maxLevelInputs.clear();
                        maxLevelStatusMessage = Msg.tr("ui.customskills.status.default_set", level);
                        maxLevelStatusIsError = false;
                    }
                } catch (NumberFormatException e) {
                    maxLevelStatusMessage = Msg.tr("ui.customskills.error.invalid_number", input);
                    maxLevelStatusIsError = true;
                }
                refreshPage(ref, store, player);
                break;
            }

            case "applyAllMaxLevels": {
                // Pending values are merged into the existing overrides. Blank entries are
                // skipped, and the first value below 1 or not a number stops the loop with nothing
                // saved. A value equal to getFallbackMaxLevel removes that override instead of
                // storing it: if the fallback is 100, "100" removes the override and "120" stores
                // 120.
                Map<String, Integer> merged = new HashMap<>(config.getMaxLevelOverrides());
                boolean hasError = false;
                for (Map.Entry<String, String> entry : maxLevelInputs.entrySet()) {
                    String val = entry.getValue().trim();
                    if (val.isEmpty()) continue;
                    try {
                        int level = Integer.parseInt(val);
                        if (level < 1) {
                            maxLevelStatusMessage = Msg.tr("ui.customskills.error.invalid_level_for", entry.getKey());
                            maxLevelStatusIsError = true;
                            hasError = true;
                            break;
                        }
                        if (level == config.getFallbackMaxLevel(entry.getKey())) {
                            merged.remove(entry.getKey());
                        } else {
                            merged.put(entry.getKey(), level);
                        }
                    } catch (NumberFormatException e) {
                        maxLevelStatusMessage = Msg.tr(
                                "ui.customskills.error.invalid_number_for", entry.getKey(), val);
                        maxLevelStatusIsError = true;
                        hasError = true;
                        break;
                    }
                }
                // Only a run with no errors is saved and clears the pending inputs. On error the
                // typed values stay, so the admin can correct them.
                if (!hasError) {
                    config.setMaxLevels(merged);
                    maxLevelInputs.clear();
                    // The count is read back from the config after saving, so it shows what was
                    // actually stored.
                    int overrideCount = config.getMaxLevelOverrides().size();
                    maxLevelStatusMessage = Msg.tr("ui.customskills.status.applied", overrideCount);
                    maxLevelStatusIsError = false;
                }
                refreshPage(ref, store, player);
                break;
            }

            // Clears every stored override and every pending grid value, then rebuilds the page.
            case "resetAllMaxLevels":
                config.clearAllMaxLevels();
                maxLevelInputs.clear();
                maxLevelStatusMessage = Msg.tr("ui.customskills.status.reset_all");
                maxLevelStatusIsError = false;
                refreshPage(ref, store, player);
                break;
        }
    }

    /**
     * Resets all form fields, edit mode, the pending delete and the form status to their starting
     * values. The max-level section state is not touched.
     */
    private void clearForm() {
        editingSkillId = null;
        idInput = "";
        displayNameInput = "";
        descriptionInput = "";
        iconPathInput = "";
        categoryInput = "MISC";
        triggerToggles = new boolean[UIUtil.TRIGGER_LABELS.length];
        pendingDeleteId = null;
        statusMessage = null;
        statusIsError = false;
    }

    /**
     * Restyles only the previously selected category button and the new one, and clears both
     * status areas on the client to match the fields already reset in handleDataEvent. The event
     * builder is empty, so no bindings are added.
     */
    private void sendCategoryUpdate(String oldCategory, String newCategory) {
        UICommandBuilder cmd = new UICommandBuilder();
        String oldBtnId = "#Cat" + oldCategory.substring(0, 1).toUpperCase(Locale.ROOT)
                + oldCategory.substring(1).toLowerCase(Locale.ROOT);
        String newBtnId = "#Cat" + newCategory.substring(0, 1).toUpperCase(Locale.ROOT)
                + newCategory.substring(1).toLowerCase(Locale.ROOT);
        UIUtil.setToggleStyle(cmd, oldBtnId, false);
        UIUtil.setToggleStyle(cmd, newBtnId, true);
        UIUtil.setStatus(cmd, "#FormStatus", (Message) null, false);
        UIUtil.setStatus(cmd, "#MaxLevelStatus", (Message) null, false);
        sendUpdate(cmd, new UIEventBuilder(), false);
    }

    /**
     * Partial update for one trigger button, clearing both status areas just as the category
     * update does.
     */
    private void sendTriggerUpdate(int index, boolean isOn) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIUtil.setToggleStyle(cmd, "#Trigger" + index, isOn);
        UIUtil.setStatus(cmd, "#FormStatus", (Message) null, false);
        UIUtil.setStatus(cmd, "#MaxLevelStatus", (Message) null, false);
        sendUpdate(cmd, new UIEventBuilder(), false);
    }

    /**
     * Reopens this same page instance, so every field (form inputs, pending values, statuses)
     * carries over and build runs again.
     */
    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /**
     * Decoded client event. Button bindings fill Action, SkillId and Value, while each
     * "@"-prefixed field carries a text field's value. Any field the event did not send is null.
     */
    public static class CustomSkillsEventData {
        public String action;
        public String skillId;
        public String value;
        public String idInput;
        public String displayNameInput;
        public String descriptionInput;
        public String iconPathInput;
        public String defaultMaxLevelInput;
        public String maxLevelValue;

        /**
         * Each key here must match the names used in EventData.of/append and in the UIUtil
         * bindings above; a key that does not match leaves its field null.
         */
        public static final BuilderCodec<CustomSkillsEventData> CODEC = BuilderCodec
                .<CustomSkillsEventData>builder(CustomSkillsEventData.class, CustomSkillsEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (d, v, e) -> d.action = v, (d, e) -> d.action).add()
                .append(new KeyedCodec<>("SkillId", Codec.STRING),
                        (d, v, e) -> d.skillId = v, (d, e) -> d.skillId).add()
                .append(new KeyedCodec<>("Value", Codec.STRING),
                        (d, v, e) -> d.value = v, (d, e) -> d.value).add()
                .append(new KeyedCodec<>("@IdInput", Codec.STRING),
                        (d, v, e) -> d.idInput = v, (d, e) -> d.idInput).add()
                .append(new KeyedCodec<>("@DisplayNameInput", Codec.STRING),
                        (d, v, e) -> d.displayNameInput = v, (d, e) -> d.displayNameInput).add()
                .append(new KeyedCodec<>("@DescriptionInput", Codec.STRING),
                        (d, v, e) -> d.descriptionInput = v, (d, e) -> d.descriptionInput).add()
                .append(new KeyedCodec<>("@IconPathInput", Codec.STRING),
                        (d, v, e) -> d.iconPathInput = v, (d, e) -> d.iconPathInput).add()
                .append(new KeyedCodec<>("@DefaultMaxLevelInput", Codec.STRING),
                        (d, v, e) -> d.defaultMaxLevelInput = v, (d, e) -> d.defaultMaxLevelInput).add()
                .append(new KeyedCodec<>("@MaxLevelValue", Codec.STRING),
                        (d, v, e) -> d.maxLevelValue = v, (d, e) -> d.maxLevelValue).add()
                .build();
    }
}
