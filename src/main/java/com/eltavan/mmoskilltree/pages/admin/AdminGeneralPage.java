/*
 * Settings page that shows the current global config values, lets admins change them, and writes
 * the changes back. The constructor copies the text-editable numbers into pending string fields.
 * build paints labels, toggles, dropdowns and those pending strings, and binds every control to an
 * action name or an "@" text key. handleDataEvent receives each decoded GeneralEventData. Typed
 * text only updates the pending fields, while actions recheck permissions and then flip a toggle,
 * store a dropdown choice, or parse and validate pending text before writing config and pushing a
 * status message.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.almanac.asset.AlmanacOwnerLayers;
import com.eltavan.common.almanac.page.AlmanacMenuTab;
import com.eltavan.mmoskilltree.config.AlmanacTabSetting;
import com.eltavan.mmoskilltree.config.CommandRewardsConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.CombatXpMode;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import javax.annotation.Nonnull;

/**
 * Settings section. Owns the global mod toggles (creative XP, skill-permissions,
 * command-permissions, item rewards, skill reset, leaderboard), the combat XP mode
 * and seasonal tab dropdowns, and the text-set values (max active quests,
 * notification batch, acrobatics thresholds).
 *
 * The skill-permissions and command-permissions toggles are OP-only (they change
 * the global permission model). All other settings require ADMIN.
 */
public class AdminGeneralPage extends AdminSectionPage<AdminGeneralPage.GeneralEventData> {

    /**
     * Pending text for each editable number, updated on every keystroke event and parsed only when
     * its apply button fires. These fields are not reloaded from config on build, so a rebuild
     * shows unsaved text rather than the stored value.
     */
    private String maxActiveQuestsInput;
    private String notifBatchInput;
    private String acrobaticsSprintInput;
    private String acrobaticsSwimInput;
    private String acrobaticsSafeLandingInput;

    /**
     * The codec passed up lets the superclass decode client events into GeneralEventData.
     * syncFromConfig must run here so the first build has non-null field values.
     */
    public AdminGeneralPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, GeneralEventData.CODEC);
        syncFromConfig();
    }

    /**
     * Seeds the pending fields from the SkillConfig singleton. Integers go through String.valueOf
     * and distances through formatDistance, so a stored 4.0 shows as "4".
     */
    private void syncFromConfig() {
        SkillConfig config = SkillConfig.getInstance();
        this.maxActiveQuestsInput = String.valueOf(config.getMaxActiveQuests());
        this.notifBatchInput = String.valueOf(config.getNotificationBatchMs());
        this.acrobaticsSprintInput = formatDistance(config.getAcrobaticsSprintThresholdMeters());
        this.acrobaticsSwimInput = formatDistance(config.getAcrobaticsSwimThresholdMeters());
        this.acrobaticsSafeLandingInput = formatDistance(config.getAcrobaticsSafeLandingThresholdBlocks());
    }

    // Whole finite values render without a trailing ".0".
    static String formatDistance(double value) {
        // For 12.0, floor is equal and the value is finite, so the long cast gives "12". For 12.5
        // the test fails and it prints "12.5". Infinity equals its own floor, which is why the
        // finiteness check is needed. NaN never equals anything, so it falls through to "NaN".
        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    @Override
    public void build(Ref<EntityStore> ref,
                      UICommandBuilder cmd,
                      UIEventBuilder events,
                      Store<EntityStore> store) {
        // The layout is appended before the admin check, so the document exists even when
        // requireAdmin stops the build early. On that path no values or bindings below are
        // written.
        cmd.append("Pages/AdminGeneralPage.ui");

        Player hyPlayer = store.getComponent(ref, Player.getComponentType());
        if (!requireAdmin(hyPlayer, cmd, events)) {
            return;
        }

        SkillConfig config = SkillConfig.getInstance();
        // Computed once and used twice, both to paint the permission rows and to decide whether
        // their buttons get bound. A non-OP page therefore has no click events for those toggles.
        boolean isOp = PermissionUtil.isOp(hyPlayer);

        // Page chrome
        cmd.set("#PageTitle.TextSpans",          Msg.tr("ui.admin.settings"));
        // Labels are resolved through Msg.tr at build time, so they follow the language in effect
        // for this build.
        cmd.set("#BackButton.Text",              Msg.tr("ui.button.back"));
        cmd.set("#CreativeLabel.TextSpans",      Msg.tr("ui.admin.creative_label"));
        cmd.set("#ItemRewardsLabel.TextSpans",   Msg.tr("ui.admin.item_rewards_label"));
        cmd.set("#SkillResetLabel.TextSpans",    Msg.tr("ui.admin.skill_reset_label"));
        cmd.set("#LeaderboardLabel.TextSpans",   Msg.tr("ui.admin.leaderboard_label"));
        cmd.set("#CombatXpModeLabel.TextSpans",  Msg.tr("ui.admin.combat_xp_mode_label"));
        cmd.set("#SeasonalTabLabel.TextSpans",   Msg.tr("ui.admin.seasonal_tab_label"));
        cmd.set("#MaxActiveQuestsLabel.TextSpans", Msg.tr("ui.admin.max_active_quests_label"));
        cmd.set("#NotifBatchLabel.TextSpans",    Msg.tr("ui.admin.notif_batch_label"));
        cmd.set("#AcrobaticsSprintLabel.TextSpans", Msg.tr("ui.admin.acrobatics_sprint_label"));
        cmd.set("#AcrobaticsSwimLabel.TextSpans", Msg.tr("ui.admin.acrobatics_swim_label"));
        cmd.set("#AcrobaticsSafeLandingLabel.TextSpans", Msg.tr("ui.admin.acrobatics_safe_landing_label"));
        cmd.set("#SettingsNote.TextSpans",       Msg.tr("ui.admin.settings_note"));

        // Text inputs
        cmd.set("#MaxActiveQuestsField.Value",   maxActiveQuestsInput);
        // The same save label is reused for every apply button; each button is told apart only by
        // its bound action name.
        cmd.set("#ApplyMaxQuestsBtn.Text",       Msg.tr("ui.admin.save"));
        cmd.set("#NotifBatchField.Value",        notifBatchInput);
        cmd.set("#ApplyNotifBatchBtn.Text",      Msg.tr("ui.admin.save"));
        cmd.set("#AcrobaticsSprintField.Value",  acrobaticsSprintInput);
        cmd.set("#ApplyAcrobaticsSprintBtn.Text", Msg.tr("ui.admin.save"));
        cmd.set("#AcrobaticsSwimField.Value",    acrobaticsSwimInput);
        cmd.set("#ApplyAcrobaticsSwimBtn.Text",  Msg.tr("ui.admin.save"));
        cmd.set("#AcrobaticsSafeLandingField.Value", acrobaticsSafeLandingInput);
        cmd.set("#ApplyAcrobaticsSafeLandingBtn.Text", Msg.tr("ui.admin.save"));

        // Toggle values
        UIUtil.paintToggle(cmd, "#ToggleCreative",       config.isDisableXpInCreative());
        // Item rewards live in CommandRewardsConfig, not SkillConfig; the other three toggles read
        // SkillConfig.
        UIUtil.paintToggle(cmd, "#ToggleItemRewards",    CommandRewardsConfig.getInstance().isEnabled());
        UIUtil.paintToggle(cmd, "#ToggleSkillReset",     config.isAllowSkillReset());
        UIUtil.paintToggle(cmd, "#ToggleLeaderboard",    config.isLeaderboardEnabled());

        boolean permsOn = config.isSkillPermissionsEnabled();
        boolean cmdPermsOn = config.isCommandPermissionsEnabled();

        // For OP viewers the help lines are made visible only while their feature is on; they are
        // not hidden explicitly when off. For other viewers the whole rows and help are hidden.
        if (isOp) {
            cmd.set("#PermissionsLabel.TextSpans",        Msg.tr("ui.admin.permissions_label"));
            cmd.set("#CommandPermissionsLabel.TextSpans", Msg.tr("ui.admin.command_permissions_label"));
            UIUtil.paintToggle(cmd, "#TogglePermissions",        permsOn);
            UIUtil.paintToggle(cmd, "#ToggleCommandPermissions", cmdPermsOn);
            if (permsOn) {
                cmd.set("#SkillPermissionsHelp.Visible", true);
                cmd.set("#SkillPermissionsHelp.TextSpans", Msg.tr("ui.admin.skill_permissions_help"));
            }
            if (cmdPermsOn) {
                cmd.set("#CommandPermissionsHelp.Visible", true);
                cmd.set("#CommandPermissionsHelp.TextSpans", Msg.tr("ui.admin.command_permissions_help"));
            }
        } else {
            cmd.set("#PermissionsRow.Visible",           false);
            cmd.set("#SkillPermissionsHelp.Visible",     false);
            cmd.set("#CommandPermissionsRow.Visible",    false);
            cmd.set("#CommandPermissionsHelp.Visible",   false);
        }

        // Each dropdown is filled with localized labels and preselected with the current stored
        // id.
        buildCombatXpModeDropdown(cmd, config.getCombatXpMode());
        // The current seasonal choice is derived from the live AlmanacMenuTab knobs through
        // AlmanacTabSetting.wordFor, not from a stored string.
        buildSeasonalTabDropdown(cmd, AlmanacTabSetting.wordFor(AlmanacMenuTab.knobs()));

        // Button bindings
        UIUtil.bindButton(events, "#ToggleCreative",        "toggleCreative");
        // Only OP viewers get bindings for the permission toggles; handleDataEvent still rechecks
        // OP, because a client could send those action names anyway.
        if (isOp) {
            UIUtil.bindButton(events, "#TogglePermissions",        "togglePermissions");
            UIUtil.bindButton(events, "#ToggleCommandPermissions", "toggleCommandPermissions");
        }
        UIUtil.bindButton(events, "#ToggleItemRewards",     "toggleItemRewards");
        UIUtil.bindButton(events, "#ToggleSkillReset",      "toggleSkillReset");
        UIUtil.bindButton(events, "#ToggleLeaderboard",     "toggleLeaderboard");
        UIUtil.bindDropdown(events, "#CombatXpModeDropdown", "combatXpMode");
        UIUtil.bindDropdown(events, "#SeasonalTabDropdown", "seasonalTab");
        // The "@" keys here must match the codec keys in GeneralEventData, or typed text never
        // reaches the pending fields.
        UIUtil.bindTextField(events, "#MaxActiveQuestsField", "@MaxActiveQuestsInput");
        UIUtil.bindButton(events, "#ApplyMaxQuestsBtn",     "applyMaxQuests");
        UIUtil.bindTextField(events, "#NotifBatchField",      "@NotifBatchInput");
        UIUtil.bindButton(events, "#ApplyNotifBatchBtn",    "applyNotifBatch");
        UIUtil.bindTextField(events, "#AcrobaticsSprintField", "@AcrobaticsSprintInput");
        UIUtil.bindButton(events, "#ApplyAcrobaticsSprintBtn", "applyAcrobaticsSprint");
        UIUtil.bindTextField(events, "#AcrobaticsSwimField",  "@AcrobaticsSwimInput");
        UIUtil.bindButton(events, "#ApplyAcrobaticsSwimBtn", "applyAcrobaticsSwim");
        UIUtil.bindTextField(events, "#AcrobaticsSafeLandingField", "@AcrobaticsSafeLandingInput");
        UIUtil.bindButton(events, "#ApplyAcrobaticsSafeLandingBtn", "applyAcrobaticsSafeLanding");
        // Navigation bindings are resolved by handleNavigation before any settings action is
        // considered.
        bindNavigation(events);
    }

    /**
     * Labels and ids are parallel arrays, so label i is shown for id i. Reordering one without the
     * other mislabels options. The ids are what come back as dropdownValue and are fed to
     * CombatXpMode.fromId.
     */
    private void buildCombatXpModeDropdown(UICommandBuilder cmd, CombatXpMode currentMode) {
        String lang = lang();
        UIUtil.populate(cmd, "#CombatXpModeDropdown",
                new String[]{
                        Messages.getForLang(lang, "ui.admin.combat_xp_mode.damage_based"),
                        Messages.getForLang(lang, "ui.admin.combat_xp_mode.damage_plus_kill"),
                        Messages.getForLang(lang, "ui.admin.combat_xp_mode.per_hit"),
                        Messages.getForLang(lang, "ui.admin.combat_xp_mode.kill_only")
                },
                new String[]{"damage_based", "damage_plus_kill", "per_hit", "kill_only"},
                currentMode.getId());
    }

    /**
     * The ids "live", "hidden" and "always" double as message key suffixes when the status text is
     * built in handleDataEvent, so renaming one needs a matching message key.
     */
    private void buildSeasonalTabDropdown(UICommandBuilder cmd, String current) {
        String lang = lang();
        UIUtil.populate(cmd, "#SeasonalTabDropdown",
                new String[]{
                        Messages.getForLang(lang, "ui.admin.seasonal_tab.live"),
                        Messages.getForLang(lang, "ui.admin.seasonal_tab.hidden"),
                        Messages.getForLang(lang, "ui.admin.seasonal_tab.always")
                },
                new String[]{"live", "hidden", "always"},
                current);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull GeneralEventData data) {
        // Without a Player component the event is only acknowledged with answer() and nothing
        // changes.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            answer();
            return;
        }

        // Text updates are checked before the action and return early, so an event carrying typed
        // text never runs an action. If several text keys were present, only the first one in this
        // order would be stored. These branches touch only page state. Config writes happen only
        // in the apply actions, which pass the admin recheck below.
        if (data.maxActiveQuestsInput != null) {
            maxActiveQuestsInput = data.maxActiveQuestsInput;
            answer();
            return;
        }
        if (data.notifBatchInput != null) {
            notifBatchInput = data.notifBatchInput;
            answer();
            return;
        }
        if (data.acrobaticsSprintInput != null) {
            acrobaticsSprintInput = data.acrobaticsSprintInput;
            answer();
            return;
        }
        if (data.acrobaticsSwimInput != null) {
            acrobaticsSwimInput = data.acrobaticsSwimInput;
            answer();
            return;
        }
        if (data.acrobaticsSafeLandingInput != null) {
            acrobaticsSafeLandingInput = data.acrobaticsSafeLandingInput;
            answer();
            return;
        }

        // A missing or empty action has nothing to dispatch, so it is only acknowledged.
        if (data.action == null || data.action.isEmpty()) {
            answer();
            return;
        }

        // Navigation is handled before the admin recheck; when it returns true the event is fully
        // consumed.
        if (handleNavigation(ref, store, player, data.action)) return;

        // Re-check ADMIN per click. The permission toggles additionally require OP.
        if (!recheckAdmin(player)) {
            return;
        }

        SkillConfig config = SkillConfig.getInstance();

        // Each toggle reads the current stored value, negates it and writes it back, so repeated
        // clicks alternate. An unknown action reaches the default branch and is only acknowledged.
        switch (data.action) {
            case "toggleCreative" -> {
                boolean newState = !config.isDisableXpInCreative();
                config.setDisableXpInCreative(newState);
                // The stored flag means XP is disabled in creative, while the status message names
                // creative XP itself. The last argument is therefore inverted, and turning the
                // flag on reports false.
                pushToggleStatus("#ToggleCreative", newState, Msg.tr("ui.admin.status.creative_xp"), !newState);
            }
            case "togglePermissions" -> {
                // On failure recheckOp has already pushed an error status, so returning here skips
                // the toggle without a second reply.
                if (!recheckOp(player)) return;
                boolean newState = !config.isSkillPermissionsEnabled();
                config.setSkillPermissionsEnabled(newState);
                // A fresh builder carries only the changed elements. Help visibility is set both
                // ways here, unlike in build, so switching off hides a help line painted earlier.
                UICommandBuilder cmd = new UICommandBuilder();
                UIUtil.paintToggle(cmd, "#TogglePermissions", newState);
                cmd.set("#SkillPermissionsHelp.Visible", newState);
                if (newState) {
                    cmd.set("#SkillPermissionsHelp.TextSpans", Msg.tr("ui.admin.skill_permissions_help"));
                }
                pushStatus(cmd, onOffStatus(Msg.tr("ui.admin.status.skill_permissions"), newState), false);
            }
            case "toggleCommandPermissions" -> {
                if (!recheckOp(player)) return;
                boolean newState = !config.isCommandPermissionsEnabled();
                config.setCommandPermissionsEnabled(newState);
                UICommandBuilder cmd = new UICommandBuilder();
                UIUtil.paintToggle(cmd, "#ToggleCommandPermissions", newState);
                cmd.set("#CommandPermissionsHelp.Visible", newState);
                if (newState) {
                    cmd.set("#CommandPermissionsHelp.TextSpans", Msg.tr("ui.admin.command_permissions_help"));
                }
                pushStatus(cmd, onOffStatus(Msg.tr("ui.admin.status.command_permissions"), newState), false);
            }
            case "toggleItemRewards" -> {
                boolean newState = !CommandRewardsConfig.getInstance().isEnabled();
                CommandRewardsConfig.getInstance().setEnabled(newState);
                // The rewards flag is written to CommandRewardsConfig, matching where build reads
                // it.
                pushToggleStatus("#ToggleItemRewards", newState, Msg.tr("ui.admin.status.item_rewards"), newState);
            }
            case "toggleSkillReset" -> {
                boolean newState = !config.isAllowSkillReset();
                config.setAllowSkillReset(newState);
                UICommandBuilder cmd = new UICommandBuilder();
                UIUtil.paintToggle(cmd, "#ToggleSkillReset", newState);
                // Skill reset uses the on_off message with allowed or disabled wording, instead of
                // onOffStatus like the permission toggles.
                pushStatus(cmd, Msg.tr("ui.admin.status.on_off",
                        Msg.tr("ui.admin.status.skill_reset"),
                        Msg.tr(newState ? "ui.admin.status.state_allowed" : "ui.admin.status.state_disabled")), false);
            }
            case "toggleLeaderboard" -> {
                boolean newState = !config.isLeaderboardEnabled();
                config.setLeaderboardEnabled(newState);
                pushToggleStatus("#ToggleLeaderboard", newState, Msg.tr("ui.admin.status.leaderboard"), newState);
            }
            case "combatXpMode" -> {
                if (data.dropdownValue != null) {
                    // The raw dropdown value goes through CombatXpMode.fromId, and the status key
                    // is built from newMode.getId(). The message key therefore comes from the
                    // mode's own id, not from the client string.
                    CombatXpMode newMode = CombatXpMode.fromId(data.dropdownValue);
                    config.setCombatXpMode(newMode);
                    pushStatus(Msg.tr("ui.admin.status.combat_xp_mode",
                            Msg.tr("ui.admin.combat_xp_mode." + newMode.getId())), false);
                } else answer();
            }
            case "seasonalTab" -> {
                if (data.dropdownValue != null) {
                    // The client value is normalized by a round trip: value to knobs to word. The
                    // knobs for that word are then written. If writeMenuTab returns false, an
                    // error status is shown and nothing is reported as changed.
                    String word = AlmanacTabSetting.wordFor(AlmanacTabSetting.knobsFor(data.dropdownValue));
                    if (AlmanacOwnerLayers.writeMenuTab(AlmanacTabSetting.knobsFor(word))) {
                        pushStatus(Msg.tr("ui.admin.status.seasonal_tab", Msg.tr("ui.admin.seasonal_tab." + word)), false);
                    } else {
                        pushStatus(Msg.tr("ui.admin.status.seasonal_tab_failed"), true);
                    }
                } else answer();
            }
            case "applyMaxQuests" -> {
                // tryParseInt yields null for unparseable text. For example, "abc" gives the
                // invalid-integer error, "0" or "-3" give the positive-only error, and "5" stores
                // 5.
                Integer val = tryParseInt(maxActiveQuestsInput);
                if (val == null) {
                    pushStatus(Msg.tr("ui.admin.status.invalid_integer"), true);
                } else if (val <= 0) {
                    pushStatus(Msg.tr("ui.admin.status.max_quests_positive"), true);
                } else {
                    config.setMaxActiveQuests(val);
                    pushStatus(Msg.tr("ui.admin.status.max_quests_set", val), false);
                }
            }
            case "applyNotifBatch" -> {
                Integer val = tryParseInt(notifBatchInput);
                if (val == null) {
                    pushStatus(Msg.tr("ui.admin.status.notif_batch_invalid"), true);
                } else if (val < 100 || val > 5000) {
                    pushStatus(Msg.tr("ui.admin.status.notif_batch_range"), true);
                } else {
                    config.setNotificationBatchMs(val);
                    pushStatus(Msg.tr("ui.admin.status.notif_batch_set", val), false);
                }
            }
            case "applyAcrobaticsSprint" -> {
                Double meters = tryParseDouble(acrobaticsSprintInput);
                if (meters == null) {
                    pushStatus(Msg.tr("ui.admin.status.invalid_distance"), true);
                } else if (meters < 1.0) {
                    pushStatus(Msg.tr("ui.admin.status.sprint_min"), true);
                } else {
                    config.setAcrobaticsSprintThresholdMeters(meters);
                    // The pending text is rebuilt from the value read back from config. Input
                    // "3.0" therefore becomes "3" in the field and in the status message.
                    acrobaticsSprintInput = formatDistance(config.getAcrobaticsSprintThresholdMeters());
                    pushStatus(Msg.tr("ui.admin.status.sprint_set", acrobaticsSprintInput), false);
                }
            }
            case "applyAcrobaticsSwim" -> {
                Double meters = tryParseDouble(acrobaticsSwimInput);
                if (meters == null) {
                    pushStatus(Msg.tr("ui.admin.status.invalid_distance"), true);
                } else if (meters < 1.0) {
                    pushStatus(Msg.tr("ui.admin.status.swim_min"), true);
                } else {
                    config.setAcrobaticsSwimThresholdMeters(meters);
                    // Same read-back as sprint, so the field shows the stored swim threshold in
                    // the formatDistance form.
                    acrobaticsSwimInput = formatDistance(config.getAcrobaticsSwimThresholdMeters());
                    pushStatus(Msg.tr("ui.admin.status.swim_set", acrobaticsSwimInput), false);
                }
            }
            case "applyAcrobaticsSafeLanding" -> {
                // The safe-landing threshold is measured in blocks, so its errors use the height
                // wording rather than the distance wording.
                Double blocks = tryParseDouble(acrobaticsSafeLandingInput);
                if (blocks == null) {
                    pushStatus(Msg.tr("ui.admin.status.invalid_height"), true);
                } else if (blocks < 1.0) {
                    pushStatus(Msg.tr("ui.admin.status.safe_landing_min"), true);
                } else {
                    config.setAcrobaticsSafeLandingThresholdBlocks(blocks);
                    // Reformatting from config keeps the pending text equal to what is stored, so
                    // a later rebuild shows the saved value.
                    acrobaticsSafeLandingInput = formatDistance(config.getAcrobaticsSafeLandingThresholdBlocks());
                    pushStatus(Msg.tr("ui.admin.status.safe_landing_set", acrobaticsSafeLandingInput), false);
                }
            }
            default -> answer();
        }
    }

    /**
     * Returns false after pushing a no-permission error status. Callers must return at once so no
     * second reply or config change follows.
     */
    private boolean recheckOp(@Nonnull Player player) {
        if (!PermissionUtil.isOp(player)) {
            pushStatus(Msg.tr("cmd.no_permission"), true);
            return false;
        }
        return true;
    }

    /**
     * Decoded anew for each client event. Any key missing from the payload leaves its field null,
     * which is how handleDataEvent tells text updates, dropdown changes and button actions apart.
     */
    public static class GeneralEventData {
        public String action;
        public String dropdownValue;
        public String maxActiveQuestsInput;
        public String notifBatchInput;
        public String acrobaticsSprintInput;
        public String acrobaticsSwimInput;
        public String acrobaticsSafeLandingInput;

        public static final BuilderCodec<GeneralEventData> CODEC = BuilderCodec.<GeneralEventData>builder(
                GeneralEventData.class, GeneralEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (d, v, i) -> d.action = v, (d, i) -> d.action).add()
                .append(new KeyedCodec<>("@DropdownValue", Codec.STRING),
                        (d, v, i) -> d.dropdownValue = v, (d, i) -> d.dropdownValue).add()
                .append(new KeyedCodec<>("@MaxActiveQuestsInput", Codec.STRING),
                        (d, v, i) -> d.maxActiveQuestsInput = v, (d, i) -> d.maxActiveQuestsInput).add()
                .append(new KeyedCodec<>("@NotifBatchInput", Codec.STRING),
                        (d, v, i) -> d.notifBatchInput = v, (d, i) -> d.notifBatchInput).add()
                .append(new KeyedCodec<>("@AcrobaticsSprintInput", Codec.STRING),
                        (d, v, i) -> d.acrobaticsSprintInput = v, (d, i) -> d.acrobaticsSprintInput).add()
                .append(new KeyedCodec<>("@AcrobaticsSwimInput", Codec.STRING),
                        (d, v, i) -> d.acrobaticsSwimInput = v, (d, i) -> d.acrobaticsSwimInput).add()
                .append(new KeyedCodec<>("@AcrobaticsSafeLandingInput", Codec.STRING),
                        (d, v, i) -> d.acrobaticsSafeLandingInput = v, (d, i) -> d.acrobaticsSafeLandingInput).add()
                .build();
    }
}
