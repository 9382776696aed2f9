/*
 * Builds and drives an admin form that sets up an XP boost (target, multiplier, duration, scope,
 * cooldown) and then does one of three things: grants it as a permission node, queues it as a
 * token for a named player, or starts a global boost at once. build writes translated labels,
 * skill buttons, selection highlights and event bindings into the UI. The client sends back
 * AwardBoostEventData, decoded by CODEC, and handleDataEvent copies any field text into instance
 * fields before it dispatches on the action. Preset clicks change a field and rebuild the whole
 * page through refreshPage, while typing into a custom field only resends the permission preview.
 * Form values live on this page instance, so they survive every rebuild, and a non-empty custom
 * value overrides its preset everywhere it is read.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.command.CommandRunner;
import com.eltavan.common.ui.ZigRichButton;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.boost.ActiveBoost;
import com.eltavan.mmoskilltree.boost.BoostScope;
import com.eltavan.mmoskilltree.boost.BoostTarget;
import com.eltavan.mmoskilltree.boost.BoostToken;
import com.eltavan.mmoskilltree.boost.XpBoostService;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.license.EntitlementGate;
import com.eltavan.mmoskilltree.pages.render.SkillFilterUtil;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.awt.Color;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Admin page for awarding XP boosts to players.
 * Provides two modes:
 * - Permission Mode: Grants boost permission directly via the perm command
 * - Token Mode: Queues a BoostToken for the player to claim
 */
public class AwardBoostPage extends InteractiveCustomUIPage<AwardBoostPage.AwardBoostEventData> {

    /**
     * Template appended once per skill inside a row; each copy becomes one clickable target
     * button.
     */
    private static final String SKILL_BUTTON_TEMPLATE = "Pages/SkillButton.ui";
    /**
     * Template for one horizontal row; buildSkillButtons appends as many of these as the skill
     * count needs.
     */
    private static final String SKILL_ROW_TEMPLATE = "Pages/SkillButtonRow.ui";
    /**
     * Row width used by the ceiling division in buildSkillButtons, so 8 skills fill one row and 9
     * need two.
     */
    private static final int SKILLS_PER_ROW = 8;

    // Form state
    private String uuidInput = "";
    /**
     * Player name read by token mode, kept between rebuilds so the text field can be refilled with
     * it.
     */
    private String usernameInput = "";
    /**
     * Either one of the four category values or a lowercased skill id; it is written straight into
     * the permission node and parsed by BoostTarget.fromPermissionValue.
     */
    private String target = "all";
    /**
     * Defaults match preset values (#Mult2, #Dur30, #Cd1h), so a fresh page opens with those
     * buttons highlighted.
     */
    private String multiplier = "2";
    /**
     * Minutes, kept as text because it is spliced into the permission node and only parsed to an
     * int when a token or global boost is made.
     */
    private String duration = "30";
    /**
     * Only "personal" maps to self in the permission node; any other value, such as "global", maps
     * to all players.
     */
    private String scope = "personal";
    /**
     * Cooldown in minutes: 60 is one hour, 1440 one day and 10080 seven days (7 × 1440), matching
     * the #Cd1h, #Cd24h and #Cd7d button ids.
     */
    private String cooldown = "60";

    // Custom input fields
    private String customMult = "";
    /**
     * Empty means use the preset; any other text wins over the preset and clears that group's
     * highlight.
     */
    private String customDur = "";
    private String customCd = "";

    /**
     * Time in epoch milliseconds of the last accepted action; 0 lets the first action through at
     * once.
     */
    private long lastActionTime = 0;
    /**
     * Window for rejecting actions: a click at 1000 ms blocks one at 1300 ms, and one at 1500 ms
     * passes because 500 is not less than 500.
     */
    private static final long ACTION_COOLDOWN_MS = 500;

    /**
     * The lifetime lets the player close the page, and the codec decodes each event the client
     * sends back into AwardBoostEventData.
     */
    public AwardBoostPage(@Nonnull PlayerRef playerRef) {
        // CODEC is a static field of the nested class, so it is ready before the superclass
        // constructor receives it.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction,
                AwardBoostEventData.CODEC);
    }

    /**
     * Runs on first open and again on every refreshPage, so every label, highlight and binding is
     * written from the current field values each time.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The base template must be appended first, because every later set call addresses
        // elements that exist only inside it.
        commandBuilder.append("Pages/AwardBoostPage.ui");

        // The player is looked up from the store for the permission check that decides whether the
        // form is shown.
        Player player = store.getComponent(ref, Player.getComponentType());
        // Non-admins get only a no-permission title with the form hidden; navigation is still
        // bound so Back works, while Help is dropped later by the admin check in handleDataEvent.
        if (!PermissionUtil.hasAdminPermission(player)) {
            commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.admin.no_permission"));
            commandBuilder.set("#ContentArea.Visible", false);
            commandBuilder.set("#ActionButtons.Visible", false);
            bindNavigationEvents(eventBuilder);
            return;
        }

        // Static labels from the central translation provider
        commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.awardboost.title"));
        // Back button text comes from a shared key rather than one specific to this page.
        commandBuilder.set("#BackButton.Text", Msg.tr("ui.button.back"));

        // The target player section has a UUID field for permission mode and a name field for
        // token mode.
        commandBuilder.set("#TargetPlayerLabel.TextSpans", Msg.tr("ui.awardboost.target_player"));
        commandBuilder.set("#UuidLabel.TextSpans", Msg.tr("ui.awardboost.uuid_label"));
        commandBuilder.set("#NameLabel.TextSpans", Msg.tr("ui.awardboost.name_label"));
        commandBuilder.set("#TargetHint.TextSpans", Msg.tr("ui.awardboost.target_hint"));

        commandBuilder.set("#TargetSkillLabel.TextSpans", Msg.tr("ui.awardboost.target_skill"));
        // Boost categories reuse the ui.viewxp.category.* nodes.
        commandBuilder.set("#TargetAll.Text", Msg.tr("ui.viewxp.category.all"));
        // The four category buttons hold fixed values; single skills get their own buttons from
        // buildSkillButtons.
        commandBuilder.set("#TargetGathering.Text", Msg.tr("ui.viewxp.category.gathering"));
        commandBuilder.set("#TargetCombat.Text", Msg.tr("ui.viewxp.category.combat"));
        commandBuilder.set("#TargetCrafting.Text", Msg.tr("ui.viewxp.category.crafting"));

        // The multiplier, duration and cooldown sections all reuse the same "custom" label key for
        // their free-text fields.
        commandBuilder.set("#MultiplierLabel.TextSpans", Msg.tr("ui.awardboost.multiplier"));
        commandBuilder.set("#MultCustomLabel.TextSpans", Msg.tr("ui.awardboost.custom"));

        commandBuilder.set("#DurationLabel.TextSpans", Msg.tr("ui.awardboost.duration"));
        commandBuilder.set("#DurCustomLabel.TextSpans", Msg.tr("ui.awardboost.custom"));
        // Duration and cooldown share the minutes suffix, which shows the units both values are
        // entered in.
        commandBuilder.set("#DurMinLabel.TextSpans", Msg.tr("ui.awardboost.minutes_suffix"));

        // The scope section labels the personal and global buttons that updateScopeButtons
        // highlights.
        commandBuilder.set("#ScopeLabel.TextSpans", Msg.tr("ui.awardboost.scope"));
        commandBuilder.set("#ScopePersonal.Text", Msg.tr("ui.awardboost.scope_personal"));
        commandBuilder.set("#ScopeGlobal.Text", Msg.tr("ui.awardboost.scope_global"));
        commandBuilder.set("#ScopeDesc.TextSpans", Msg.tr("ui.awardboost.scope_desc"));

        // Only the zero-cooldown button gets translated text here; the other cooldown button
        // captions come from the template.
        commandBuilder.set("#CooldownLabel.TextSpans", Msg.tr("ui.awardboost.cooldown"));
        commandBuilder.set("#Cd0.Text", Msg.tr("ui.awardboost.cooldown_none"));
        commandBuilder.set("#CdCustomLabel.TextSpans", Msg.tr("ui.awardboost.custom"));
        commandBuilder.set("#CdMinLabel.TextSpans", Msg.tr("ui.awardboost.minutes_suffix"));

        // The preview shows the exact node that permission mode would grant, using
        // buildPermissionString below.
        commandBuilder.set("#PreviewLabel.TextSpans", Msg.tr("ui.awardboost.preview"));
        commandBuilder.set("#AwardPermButton.Text", Msg.tr("ui.awardboost.award_perm"));
        commandBuilder.set("#AwardTokenButton.Text", Msg.tr("ui.awardboost.award_token"));

        // The global section starts a boost for all players at once, ignoring the scope and player
        // fields.
        commandBuilder.set("#GlobalTitle.TextSpans", Msg.tr("ui.awardboost.global_title"));
        commandBuilder.set("#GlobalDesc.TextSpans", Msg.tr("ui.awardboost.global_desc"));
        commandBuilder.set("#ActivateGlobalButton.Text", Msg.tr("ui.awardboost.activate_now"));

        // The warning is only made visible when permission boosts are off, so it flags that
        // granted nodes may not take effect; otherwise the template's default stands.
        if (!EntitlementGate.isPermissionBoostsEnabled()) {
            commandBuilder.set("#EntitlementWarning.Visible", true);
            commandBuilder.set("#EntitlementWarning.TextSpans", Msg.tr("ui.awardboost.perm_gate_warning"));
        }

        // Load current values
        commandBuilder.set("#UuidField.Value", uuidInput);
        // Refilling the fields from stored state keeps typed text across full rebuilds caused by
        // preset clicks.
        commandBuilder.set("#UsernameField.Value", usernameInput);

        // Build skill buttons for target selection
        buildSkillButtons(commandBuilder, eventBuilder);

        // Each group is highlighted only after the page and skill rows exist, so the selectors
        // resolve.
        updateTargetButtons(commandBuilder);
        updateMultiplierButtons(commandBuilder);
        updateDurationButtons(commandBuilder);
        updateScopeButtons(commandBuilder);
        updateCooldownButtons(commandBuilder);

        // Custom text is written back so a rebuild does not wipe what the admin typed.
        commandBuilder.set("#MultField.Value", customMult);
        commandBuilder.set("#DurField.Value", customDur);
        commandBuilder.set("#CdField.Value", customCd);
        // The preview is computed from the same fields the grant uses, so it matches what
        // awardPerm would send.
        commandBuilder.set("#PermissionPreview.Text", buildPermissionString());

        // Bindings are registered on every build because each rebuild starts from a fresh event
        // builder.
        bindNavigationEvents(eventBuilder);
        bindTextFieldEvents(eventBuilder);
        bindTargetEvents(eventBuilder);
        bindMultiplierEvents(eventBuilder);
        bindDurationEvents(eventBuilder);
        bindScopeEvents(eventBuilder);
        bindCooldownEvents(eventBuilder);
        bindActionEvents(eventBuilder);
    }

    /**
     * Get the list of skills that can be chosen as a boost target.
     */
    private List<String> getConfiguredSkillIds() {
        // The order of this list decides the order of the buttons, filling rows left to right.
        return SkillFilterUtil.listableSkillIds(null);
    }

    /**
     * Build skill buttons for target selection in rows.
     */
    private void buildSkillButtons(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        // The container is emptied first, so row indices start at 0 and the "[row]" selectors
        // below point at the rows appended here.
        commandBuilder.clear("#SkillButtonsContainer");

        // If the list is empty, numRows is 0 and no rows or buttons are added.
        List<String> configuredSkillIds = getConfiguredSkillIds();

        // Calculate number of rows needed (ceiling division)
        int numRows = (configuredSkillIds.size() + SKILLS_PER_ROW - 1) / SKILLS_PER_ROW;

        // Build rows and populate with skill buttons
        for (int row = 0; row < numRows; row++) {
            // Append row template to container (at end)
            commandBuilder.append("#SkillButtonsContainer", SKILL_ROW_TEMPLATE);

            // The indexed selector addresses the row just appended; for example, the second row is
            // "#SkillButtonsContainer[1]".
            String rowSelector = "#SkillButtonsContainer[" + row + "]";

            // Calculate which skills go in this row
            int startIdx = row * SKILLS_PER_ROW;
            // The last row may be short: with 10 skills, row 1 covers indices 8 to 9, giving two
            // buttons.
            int endIdx = Math.min(startIdx + SKILLS_PER_ROW, configuredSkillIds.size());

            // Add skill buttons to this row
            for (int i = startIdx; i < endIdx; i++) {
                // The skill id supplies the button label, the highlight test and the event value.
                String skillId = configuredSkillIds.get(i);
                // The index resets in each row because buttons are addressed within their own row,
                // so skill 9 is button [1] of row [1].
                int btnIdx = i - startIdx;

                // The button must be appended before the text, style and binding calls that
                // address it by index.
                commandBuilder.append(rowSelector, SKILL_BUTTON_TEMPLATE);
                String btnSelector = rowSelector + "[" + btnIdx + "]";

                // The label comes from the localized skill name, not the raw id.
                ZigRichButton.text(commandBuilder, btnSelector, Messages.skillNameMsg(skillId));

                // Highlight the button of the currently selected target
                UIUtil.setRichSkillTabStyle(commandBuilder, btnSelector, target.equalsIgnoreCase(skillId));

                // Lowercasing with Locale.ROOT stores target in a locale-independent form; the
                // highlight above compares ignoring case, so it still matches the configured id.
                UIUtil.bindButton(eventBuilder, btnSelector, "target", "Value", skillId.toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Build the permission string for the current configuration.
     * Format: mmoskilltree.xpboosts.<target>.<self|all>.<mult>.<minutes>.<cd>
     */
    private String buildPermissionString() {
        // Use custom value if set, otherwise the preset value
        String effectiveMult = !customMult.isEmpty() ? customMult : multiplier;
        // A preset click clears its custom value, so the last input the admin touched in each
        // group decides the value.
        String effectiveDur = !customDur.isEmpty() ? customDur : duration;
        // The same custom-over-preset rule is applied again in handleAwardToken and
        // handleActivateGlobal for multiplier and duration.
        String effectiveCd = !customCd.isEmpty() ? customCd : cooldown;

        // Replace dots in multiplier with underscores for permission compatibility
        String multStr = effectiveMult.replace(".", "_");
        // Scope is turned into the node's self or all segment here rather than being passed
        // through as stored.
        String scopeStr = "personal".equals(scope) ? "self" : "all";

        // Custom text is spliced in as typed; handleAwardPermission rejects any result containing
        // whitespace before running the command.
        return "mmoskilltree.xpboosts." + target + "." + scopeStr + "." + multStr + "." + effectiveDur + "." + effectiveCd;
    }

    /**
     * Only highlights when target is one of these four categories; if a skill is selected, none of
     * these light up and the skill button does instead.
     */
    private void updateTargetButtons(UICommandBuilder cmd) {
        // The two arrays are parallel, and each category value must match what bindTargetEvents
        // sends, or its button would never show as selected.
        String[] categories = {"all", "gathering", "combat", "crafting"};
        String[] btnIds = {"#TargetAll", "#TargetGathering", "#TargetCombat", "#TargetCrafting"};

        for (int i = 0; i < categories.length; i++) {
            // Exact, case-sensitive equality is used here, which works because the bound values
            // are already lowercase.
            UIUtil.setTabStyle(cmd, btnIds[i], categories[i].equals(target));
        }
    }

    /**
     * A custom multiplier such as "4" leaves all five presets unhighlighted.
     */
    private void updateMultiplierButtons(UICommandBuilder cmd) {
        // These strings must equal the values sent by bindMultiplierEvents exactly, so "1.5" and
        // not "1_5".
        String[] mults = {"1.5", "2", "3", "5", "10"};
        String[] btnIds = {"#Mult1p5", "#Mult2", "#Mult3", "#Mult5", "#Mult10"};

        for (int i = 0; i < mults.length; i++) {
            // Only selected if no custom value set
            UIUtil.setTabStyle(cmd, btnIds[i], customMult.isEmpty() && mults[i].equals(multiplier));
        }
    }

    /**
     * Values are minutes, with 1440 being one day.
     */
    private void updateDurationButtons(UICommandBuilder cmd) {
        // The entries must line up index by index with btnIds and match the bindDurationEvents
        // values.
        String[] durs = {"15", "30", "60", "120", "1440"};
        String[] btnIds = {"#Dur15", "#Dur30", "#Dur60", "#Dur120", "#Dur1440"};

        for (int i = 0; i < durs.length; i++) {
            // Only selected if no custom value set
            UIUtil.setTabStyle(cmd, btnIds[i], customDur.isEmpty() && durs[i].equals(duration));
        }
    }

    /**
     * One of the two buttons is always highlighted, because anything not "personal" counts as
     * global.
     */
    private void updateScopeButtons(UICommandBuilder cmd) {
        boolean personal = "personal".equals(scope);
        UIUtil.setTabStyle(cmd, "#ScopePersonal", personal);
        UIUtil.setTabStyle(cmd, "#ScopeGlobal", !personal);
    }

    /**
     * The values are the minute strings sent by bindCooldownEvents, including "0" for no cooldown.
     */
    private void updateCooldownButtons(UICommandBuilder cmd) {
        // The entries must line up index by index with btnIds.
        String[] cds = {"0", "60", "1440", "10080"};
        String[] btnIds = {"#Cd0", "#Cd1h", "#Cd24h", "#Cd7d"};

        for (int i = 0; i < cds.length; i++) {
            // Only selected if no custom value set
            UIUtil.setTabStyle(cmd, btnIds[i], customCd.isEmpty() && cds[i].equals(cooldown));
        }
    }

    /**
     * These are the only bindings a non-admin gets.
     */
    private void bindNavigationEvents(UIEventBuilder eventBuilder) {
        // Back opens the admin config page.
        UIUtil.bindButton(eventBuilder, "#BackButton", "back");
        // Help opens the boost help page.
        UIUtil.bindButton(eventBuilder, "#HelpBtn", "help");
    }

    /**
     * Each key must match a "@" key in CODEC; edits arrive with no Action, which handleDataEvent
     * treats as a field update only.
     */
    private void bindTextFieldEvents(UIEventBuilder eventBuilder) {
        // UUID text is stored but does not trigger a preview refresh.
        UIUtil.bindTextField(eventBuilder, "#UuidField", "@UuidInput");
        UIUtil.bindTextField(eventBuilder, "#UsernameField", "@UsernameInput");
        // The three custom fields feed the permission preview.
        UIUtil.bindTextField(eventBuilder, "#MultField", "@MultInput");
        UIUtil.bindTextField(eventBuilder, "#DurField", "@DurInput");
        UIUtil.bindTextField(eventBuilder, "#CdField", "@CdInput");
    }

    /**
     * The sent values are stored in target as is and must be accepted by
     * BoostTarget.fromPermissionValue for token and global awards.
     */
    private void bindTargetEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindButton(eventBuilder, "#TargetAll", "target", "Value", "all");
        UIUtil.bindButton(eventBuilder, "#TargetGathering", "target", "Value", "gathering");
        UIUtil.bindButton(eventBuilder, "#TargetCombat", "target", "Value", "combat");
        UIUtil.bindButton(eventBuilder, "#TargetCrafting", "target", "Value", "crafting");
    }

    /**
     * The "mult" action stores the value and clears customMult.
     */
    private void bindMultiplierEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindButton(eventBuilder, "#Mult1p5", "mult", "Value", "1.5");
        UIUtil.bindButton(eventBuilder, "#Mult2", "mult", "Value", "2");
        UIUtil.bindButton(eventBuilder, "#Mult3", "mult", "Value", "3");
        UIUtil.bindButton(eventBuilder, "#Mult5", "mult", "Value", "5");
        UIUtil.bindButton(eventBuilder, "#Mult10", "mult", "Value", "10");
    }

    /**
     * The "dur" action stores the value and clears customDur.
     */
    private void bindDurationEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindButton(eventBuilder, "#Dur15", "dur", "Value", "15");
        UIUtil.bindButton(eventBuilder, "#Dur30", "dur", "Value", "30");
        UIUtil.bindButton(eventBuilder, "#Dur60", "dur", "Value", "60");
        UIUtil.bindButton(eventBuilder, "#Dur120", "dur", "Value", "120");
        UIUtil.bindButton(eventBuilder, "#Dur1440", "dur", "Value", "1440");
    }

    /**
     * The "scope" action stores the value.
     */
    private void bindScopeEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindButton(eventBuilder, "#ScopePersonal", "scope", "Value", "personal");
        UIUtil.bindButton(eventBuilder, "#ScopeGlobal", "scope", "Value", "global");
    }

    /**
     * The "cd" action stores the value and clears customCd; cooldown is only used in the
     * permission string.
     */
    private void bindCooldownEvents(UIEventBuilder eventBuilder) {
        UIUtil.bindButton(eventBuilder, "#Cd0", "cd", "Value", "0");
        UIUtil.bindButton(eventBuilder, "#Cd1h", "cd", "Value", "60");
        UIUtil.bindButton(eventBuilder, "#Cd24h", "cd", "Value", "1440");
        UIUtil.bindButton(eventBuilder, "#Cd7d", "cd", "Value", "10080");
    }

    /**
     * Award buttons send the current field text with the click, so the value is stored before the
     * handler reads it.
     */
    private void bindActionEvents(UIEventBuilder eventBuilder) {
        // The UUID text rides along with the award-permission click.
        UIUtil.bindButton(eventBuilder, "#AwardPermButton", "awardPerm", "@UuidInput", "#UuidField.Value");
        // The username text rides along with the award-token click.
        UIUtil.bindButton(eventBuilder, "#AwardTokenButton", "awardToken", "@UsernameInput", "#UsernameField.Value");
        // The global button sends no field data; it uses only target, multiplier and duration.
        UIUtil.bindButton(eventBuilder, "#ActivateGlobalButton", "activateGlobal");
    }

    /**
     * Processes each client event in three stages: copy any field text present into state, handle
     * text-only and back events, then dispatch admin actions behind a rate limit.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull AwardBoostEventData data) {
        // The player is fetched once per event and used for the permission check, page navigation
        // and chat replies.
        Player player = store.getComponent(ref, Player.getComponentType());

        // Only the multiplier, duration and cooldown fields affect the preview, so only they set
        // this flag.
        boolean needsPreviewUpdate = false;
        // A null value means the key was absent from this event, so an absent field never clears
        // stored text.
        if (data.uuidInput != null) uuidInput = data.uuidInput;
        if (data.usernameInput != null) usernameInput = data.usernameInput;
        if (data.multInput != null) {
            customMult = data.multInput;
            needsPreviewUpdate = true;
        }
        if (data.durInput != null) {
            customDur = data.durInput;
            needsPreviewUpdate = true;
        }
        if (data.cdInput != null) {
            customCd = data.cdInput;
            needsPreviewUpdate = true;
        }

        // Text field updates carry no action; only the preview needs refreshing
        if (data.action == null || data.action.isEmpty()) {
            if (needsPreviewUpdate) updatePreview();
            return;
        }

        // "back" is allowed for all users (navigation away from page)
        if ("back".equals(data.action)) {
            // Back is handled before the permission check, so even a non-admin can leave the page.
            player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
            return;
        }

        // All other actions require admin permission
        if (!PermissionUtil.hasAdminPermission(player)) return;

        // Rate-limit action button actions to prevent spam
        long now = System.currentTimeMillis();
        // The limit covers preset clicks as well as awards, so two quick clicks within 500 ms drop
        // the second.
        if (now - lastActionTime < ACTION_COOLDOWN_MS) return;
        lastActionTime = now;

        // Action names match the ones bound in the bind methods; unknown actions do nothing, and
        // preset cases with a null value change nothing.
        switch (data.action) {
            case "target":
                if (data.value != null) {
                    target = data.value;
                    // A full rebuild is needed because several button highlights change, not just
                    // the preview.
                    refreshPage(ref, store, player);
                }
                break;
            case "mult":
                if (data.value != null) {
                    multiplier = data.value;
                    customMult = ""; // Clear custom when a preset is selected
                    refreshPage(ref, store, player);
                }
                break;
            case "dur":
                if (data.value != null) {
                    duration = data.value;
                    customDur = ""; // Clear custom when a preset is selected
                    refreshPage(ref, store, player);
                }
                break;
            case "scope":
                if (data.value != null) {
                    // The scope value is stored without checking; anything but "personal" acts as
                    // global.
                    scope = data.value;
                    refreshPage(ref, store, player);
                }
                break;
            case "cd":
                if (data.value != null) {
                    cooldown = data.value;
                    customCd = ""; // Clear custom when a preset is selected
                    refreshPage(ref, store, player);
                }
                break;
            case "awardPerm":
                // Permission mode uses the UUID field.
                handleAwardPermission(ref, store, player);
                break;
            case "awardToken":
                // Token mode uses the username field.
                handleAwardToken(ref, store, player);
                break;
            case "activateGlobal":
                // Global activation uses no player field.
                handleActivateGlobal(ref, store, player);
                break;
            case "help":
                // Help opens a detail page for the boost award topic.
                player.getPageManager().openCustomPage(ref, store, new AdminHelpDetailPage(playerRef, "xp_boosts", "awardBoost"));
                break;
        }
    }

    /**
     * Update only the preview text without full page rebuild.
     */
    private void updatePreview() {
        // A fresh builder holds just this one change, so the rest of the page, including text
        // being typed, is left as it is.
        UICommandBuilder cmd = new UICommandBuilder();
        cmd.set("#PermissionPreview.Text", buildPermissionString());
        // An empty event builder adds no new bindings with this update.
        sendUpdate(cmd, new UIEventBuilder(), false);
    }

    /**
     * Grants the configured node to a player by UUID by running the permission command.
     */
    private void handleAwardPermission(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Null, empty and whitespace-only input all get the enter-UUID message.
        if (uuidInput == null || uuidInput.trim().isEmpty()) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.enter_uuid").color(Color.RED));
            return;
        }

        // The trimmed form is used both for the check and in the command.
        String uuid = uuidInput.trim();

        // Validate UUID format
        if (!uuid.matches("[0-9a-fA-F-]{36}")) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.invalid_uuid").color(Color.RED));
            return;
        }

        // Build permission node
        String permission = buildPermissionString();
        // The node must be one run of non-whitespace characters so it stays a single argument; for
        // example, a custom multiplier of "2 x" is refused here.
        if (!permission.matches("\\S+")) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.perm_failed").color(Color.RED));
            return;
        }

        // Grant permission using CommandRunner; command output is logged as warnings
        String command = "perm user add " + uuid + " " + permission;
        // The command runs through CommandRunner; its output goes to the warning log, and the
        // returned flag decides which message the admin sees.
        boolean success = CommandRunner.run(command, null, SafeLog::warn);

        if (success) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.perm_granted", permission).color(Color.GREEN));
            // The grant still happens when permission boosts are off; the admin only gets an extra
            // orange reminder.
            if (!EntitlementGate.isPermissionBoostsEnabled()) {
                PermissionUtil.playerRefOf(player).sendMessage(
                        Msg.tr("ui.awardboost.perm_gate_warning").color(Color.ORANGE));
            }
            SafeLog.info("Granted boost permission to " + uuid + ": " + permission);
        } else {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.perm_failed").color(Color.RED));
        }
    }

    /**
     * Queues a claimable boost token for a player by name, using the form's target, scope,
     * multiplier and duration; the cooldown is not used here.
     */
    private void handleAwardToken(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Null or whitespace-only names are refused before any parsing.
        if (usernameInput == null || usernameInput.trim().isEmpty()) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.enter_username").color(Color.RED));
            return;
        }

        // The name is trimmed, then matched ignoring case against online players below.
        String username = usernameInput.trim();

        // Use custom values if set, otherwise the preset values
        String effectiveMult = !customMult.isEmpty() ? customMult : multiplier;
        // Custom values win over presets here, the same rule buildPermissionString uses.
        String effectiveDur = !customDur.isEmpty() ? customDur : duration;

        // Parse multiplier
        double mult;
        try {
            // Underscores are turned back into dots so a custom "1_5" parses as 1.5, mirroring the
            // node encoding.
            mult = Double.parseDouble(effectiveMult.replace('_', '.'));
            // Zero or negative values are sent to the same catch block, so "0", "-2" and "abc" all
            // get the invalid-multiplier message.
            if (mult <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.invalid_multiplier", effectiveMult).color(Color.RED));
            return;
        }

        // Parse duration
        int durationMins;
        try {
            // Duration must be whole minutes: "90" parses, while "1.5" and "0" are rejected.
            durationMins = Integer.parseInt(effectiveDur);
            if (durationMins <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.invalid_duration", effectiveDur).color(Color.RED));
            return;
        }

        // Parse target
        BoostTarget boostTarget = BoostTarget.fromPermissionValue(target);
        if (boostTarget == null) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.invalid_target", target).color(Color.RED));
            return;
        }

        // Parse scope
        BoostScope boostScope = "global".equalsIgnoreCase(scope) ? BoostScope.ALL_PLAYERS : BoostScope.SELF;

        // The admin's username is recorded as the activator.
        String activatorName = PermissionUtil.playerRefOf(player).getUsername();

        // Try to find online player
        SkillComponent targetSkills = null;
        // Both stay null when the player is offline or in another world; the username is then the
        // only identity passed on.
        PlayerRef targetRef = null;
        // Only players in the admin's own world are searched, and the first case-insensitive name
        // match wins.
        World world = player.getWorld();
        if (world != null) {
            for (PlayerRef pRef : world.getPlayerRefs()) {
                if (username.equalsIgnoreCase(pRef.getUsername())) {
                    targetRef = pRef;
                    Ref<EntityStore> targetEntityRef = pRef.getReference();
                    // Skill data is read only when the match has a live entity reference.
                    if (targetEntityRef != null) {
                        targetSkills = MMOSkillTreeAPI.getSkillComponent(store, targetEntityRef);
                    }
                    break;
                }
            }
        }

        // The service is shared through getInstance.
        XpBoostService boostService = XpBoostService.getInstance();
        // The online reference and skill data go in when found, or null otherwise.
        BoostToken token = boostService.awardToken(
                targetSkills, targetRef, username,
                boostTarget, boostScope, mult, durationMins, activatorName
        );

        // Nothing is queued in this case; the admin gets a red message and a warning is logged.
        if (token == null) {
            // No UUID on record for this player
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.token_no_uuid", username).color(Color.RED));
            SafeLog.warn("Refused to queue an offline boost token for unknown player '" + username
                    + "' (no UUID on record)");
            return;
        }

        // The confirmation echoes the multiplier exactly as typed, such as "1_5", next to the
        // localized target name.
        PermissionUtil.playerRefOf(player).sendMessage(
                Msg.tr("ui.awardboost.token_awarded", username, effectiveMult, Messages.boostTargetNameMsg(boostTarget)).color(Color.GREEN));
        // The log records the raw target value, such as a lowercased skill id.
        SafeLog.info("Awarded boost token to " + username + ": " + effectiveMult + "x " + target);
    }

    /**
     * Starts a boost for all players at once; the scope, cooldown and player fields are ignored.
     */
    private void handleActivateGlobal(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Use custom values if set, otherwise the preset values
        String effectiveMult = !customMult.isEmpty() ? customMult : multiplier;
        // The validation below repeats handleAwardToken's checks, so both paths accept and reject
        // the same input.
        String effectiveDur = !customDur.isEmpty() ? customDur : duration;

        // Parse multiplier
        double mult;
        try {
            // "1_5" becomes 1.5 here as well.
            mult = Double.parseDouble(effectiveMult.replace('_', '.'));
            // Values of zero or less are rejected the same way as unparsable text.
            if (mult <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.invalid_multiplier", effectiveMult).color(Color.RED));
            return;
        }

        // Parse duration
        int durationMins;
        try {
            // The value must be a positive whole number of minutes.
            durationMins = Integer.parseInt(effectiveDur);
            if (durationMins <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.invalid_duration", effectiveDur).color(Color.RED));
            return;
        }

        // Parse target
        BoostTarget boostTarget = BoostTarget.fromPermissionValue(target);
        if (boostTarget == null) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.invalid_target", target).color(Color.RED));
            return;
        }

        // The activator's username goes into both the service call and the log line.
        String activatorName = PermissionUtil.playerRefOf(player).getUsername();

        XpBoostService boostService = XpBoostService.getInstance();
        // Scope is always ALL_PLAYERS here, whatever the scope buttons show.
        ActiveBoost boost = boostService.activateAdminBoost(
                BoostScope.ALL_PLAYERS, boostTarget, mult, durationMins, activatorName, null
        );

        // A null result is reported to the admin with the global-limit message.
        if (boost != null) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.global_activated", effectiveMult, Messages.boostTargetNameMsg(boostTarget), effectiveDur).color(Color.GREEN));

            // The log uses the raw typed values for multiplier and duration.
            SafeLog.info("Activated global boost: " + effectiveMult + "x " + target + " for " + effectiveDur + "min by " + activatorName);
        } else {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("ui.awardboost.global_limit").color(Color.RED));
        }
    }

    /**
     * Reopening this same instance runs build again with the current fields, redrawing every
     * highlight and refilling the text fields.
     */
    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        player.getPageManager().openCustomPage(ref, store, this);
    }

    /**
     * Decoded event payload; each field is null when its key is missing from the event.
     */
    public static class AwardBoostEventData {
        public String action, value;  // value used by target/mult/dur/scope/cd actions
        /**
         * These are filled from text-field bindings, or from award clicks that send the field
         * value along.
         */
        public String uuidInput, usernameInput;  // @-prefixed codec fields
        /**
         * Custom field text; a non-null value sets needsPreviewUpdate in handleDataEvent.
         */
        public String multInput, durInput, cdInput;

        /**
         * Key strings must match the keys used in the bind calls, with "Action" and "Value" for
         * buttons and the "@" names for text fields, or that data is never decoded.
         */
        public static final BuilderCodec<AwardBoostEventData> CODEC = BuilderCodec.builder(AwardBoostEventData.class, AwardBoostEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (d, s, extraInfo) -> d.action = s, (d, extraInfo) -> d.action).add()
                .append(new KeyedCodec<>("Value", Codec.STRING), (d, s, extraInfo) -> d.value = s, (d, extraInfo) -> d.value).add()
                .append(new KeyedCodec<>("@UuidInput", Codec.STRING), (d, s, extraInfo) -> d.uuidInput = s, (d, extraInfo) -> d.uuidInput).add()
                .append(new KeyedCodec<>("@UsernameInput", Codec.STRING), (d, s, extraInfo) -> d.usernameInput = s, (d, extraInfo) -> d.usernameInput).add()
                .append(new KeyedCodec<>("@MultInput", Codec.STRING), (d, s, extraInfo) -> d.multInput = s, (d, extraInfo) -> d.multInput).add()
                .append(new KeyedCodec<>("@DurInput", Codec.STRING), (d, s, extraInfo) -> d.durInput = s, (d, extraInfo) -> d.durInput).add()
                .append(new KeyedCodec<>("@CdInput", Codec.STRING), (d, s, extraInfo) -> d.cdInput = s, (d, extraInfo) -> d.cdInput).add()
                .build();
    }
}
