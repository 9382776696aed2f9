/*
 * Renders an admin table of mob-kill XP patterns that merges default and override entries, with a
 * colored status and an optional reset button on each row. It also offers a form to add, disable
 * or trim overrides, plus a weapon-scaling toggle. Text fields send their own events, which only
 * store the typed text in page fields. The button actions then act on those stored values, not on
 * the event payload. Each mutating action writes to the MobKillXpConfig singleton, sets a status
 * message and reopens this same page instance, so build re-reads the config and restores the
 * stored inputs and status.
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
import com.eltavan.mmoskilltree.config.MobKillXpConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.pages.render.UIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * OP admin page to tune mmoskilltree's MOB_KILL XP map ({@link MobKillXpConfig}) in-game --
 * patterns, amounts, overrides/disables and the weapon-scaling toggle. Built on the shared admin
 * primitives ({@link AdminSectionPage}, {@link AdminHelpDetailPage}). All labels/status text use
 * {@link Msg}. Opens read-only for non-admins (mutating handlers re-check).
 */
public class MobKillXpPage extends AdminSectionPage<MobKillXpPage.MobKillXpEventData> {

    /**
     * Appended once per pattern into #PatternList; each copy is addressed by its index selector.
     */
    private static final String PATTERN_ROW_TEMPLATE = "Pages/XpPatternRow.ui";

    /** Action, clicked row pattern, and current text field values. */
    public static class MobKillXpEventData {
        /**
         * Set by button bindings: Action on every button, Pattern only on row clicks.
         */
        public String action;
        public String pattern;
        /**
         * Set only by the text-field bindings; at most one is expected per event.
         */
        public String patternInput;
        public String xpInput;

        public static final BuilderCodec<MobKillXpEventData> CODEC = BuilderCodec.builder(
                        MobKillXpEventData.class, MobKillXpEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (data, val, extra) -> data.action = val, (data, extra) -> data.action).add()
                .append(new KeyedCodec<>("Pattern", Codec.STRING),
                        (data, val, extra) -> data.pattern = val, (data, extra) -> data.pattern).add()
                .append(new KeyedCodec<>("@PatternInput", Codec.STRING),
                        (data, val, extra) -> data.patternInput = val, (data, extra) -> data.patternInput).add()
                .append(new KeyedCodec<>("@XpInput", Codec.STRING),
                        (data, val, extra) -> data.xpInput = val, (data, extra) -> data.xpInput).add()
                .build();
    }

    /**
     * Page-instance state that survives rebuilds, because refreshPage reopens this same object.
     */
    private String patternInput = "";
    private String xpInput = "";
    private Message statusMessage = null;
    /**
     * Reset together with statusMessage at the start of every mutating action; set true only on
     * the input-error paths.
     */
    private boolean statusIsError = false;

    public MobKillXpPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, MobKillXpEventData.CODEC);
    }

    @Nonnull
    @Override
    protected String statusSelector() {
        // Must name the same element that build paints the status into.
        return "#AddStatus";
    }

    /** Localized pattern reference for the status text: empty (fallback) pattern -> "(any mob)". */
    @Nonnull
    private static Message patternMsg(@Nonnull String pattern) {
        // The empty pattern is the fallback entry, shown as a localized label instead of blank
        // text.
        return pattern.isEmpty() ? Msg.tr("ui.admin.any_mob") : Msg.raw(pattern);
    }

    /** Echo of an admin-typed number as raw text (full precision via {@link NumberFormatter#decimal}). */
    @Nonnull
    private static String echo(double value) {
        return NumberFormatter.decimal(value);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // Appended before the admin check, so a non-admin still receives the page layout.
        commandBuilder.append("Pages/MobKillXpPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());
        // For a non-admin, build hides the help button and returns before filling any labels or
        // adding any bindings of its own.
        if (!requireAdmin(player, commandBuilder, eventBuilder)) {
            commandBuilder.set("#HelpBtn.Visible", false);
            return;
        }

        commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.mobkillxp.title"));
        commandBuilder.set("#BackButton.Text", Msg.tr("ui.button.back"));

        MobKillXpConfig config = MobKillXpConfig.getInstance();

        // Weapon-scaling master toggle + a note describing the resulting model.
        boolean weaponScaling = config.isWeaponXpScaling();
        UIUtil.paintToggle(commandBuilder, "#ToggleWeaponScaling", weaponScaling);
        commandBuilder.set("#WeaponScalingLabel.TextSpans", Msg.tr("ui.mobkillxp.weapon_scaling_label"));
        commandBuilder.set("#WeaponScalingHint.TextSpans", Msg.tr("ui.mobkillxp.weapon_scaling_hint"));
        // The note key follows the toggle state read just above, so the note and the toggle always
        // agree within one build.
        commandBuilder.set("#ModeNote.TextSpans", Msg.tr(
                weaponScaling ? "ui.mobkillxp.mode_scaled" : "ui.mobkillxp.mode_base_only"));

        // Column headers.
        commandBuilder.set("#HdrPattern.TextSpans", Msg.tr("ui.admin.hdr.pattern"));
        commandBuilder.set("#HdrDefault.TextSpans", Msg.tr("ui.admin.hdr.default"));
        commandBuilder.set("#HdrCurrent.TextSpans", Msg.tr("ui.admin.hdr.current"));
        commandBuilder.set("#HdrStatus.TextSpans", Msg.tr("ui.admin.hdr.status"));

        // Add section labels.
        commandBuilder.set("#AddHeader.TextSpans", Msg.tr("ui.mobkillxp.add_header"));
        commandBuilder.set("#PatternLabel.TextSpans", Msg.tr("ui.mobkillxp.pattern_label"));
        commandBuilder.set("#XpLabel.TextSpans", Msg.tr("ui.mobkillxp.xp_label"));
        commandBuilder.set("#AddBtn.Text", Msg.tr("ui.mobkillxp.add_btn"));
        commandBuilder.set("#DisableBtn.Text", Msg.tr("ui.mobkillxp.disable_btn"));
        commandBuilder.set("#TrimBtn.Text", Msg.tr("ui.mobkillxp.trim_btn"));

        // Clears and refills the rows from the config on every build, so a refresh reflects
        // changes saved by the handlers.
        buildPatternList(commandBuilder, eventBuilder);

        // Restore preserved field content so input/status survive a rebuild.
        commandBuilder.set("#PatternField.Value", patternInput);
        commandBuilder.set("#XpField.Value", xpInput);
        UIUtil.setStatus(commandBuilder, "#AddStatus", statusMessage, statusIsError);

        // Each action string bound here must match a case in handleDataEvent, or the click falls
        // to the default branch.
        UIUtil.bindButton(eventBuilder, "#ToggleWeaponScaling", "toggleWeaponScaling");
        UIUtil.bindTextField(eventBuilder, "#PatternField", "@PatternInput");
        UIUtil.bindTextField(eventBuilder, "#XpField", "@XpInput");
        UIUtil.bindButton(eventBuilder, "#AddBtn", "addPattern");
        UIUtil.bindButton(eventBuilder, "#DisableBtn", "disablePattern");
        UIUtil.bindButton(eventBuilder, "#TrimBtn", "trim");
        UIUtil.bindButton(eventBuilder, "#HelpBtn", "help");
        bindNavigation(eventBuilder);
    }

    private void buildPatternList(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder) {
        MobKillXpConfig config = MobKillXpConfig.getInstance();
        // The effective map feeds the Current column; defaults and overrides decide the row set
        // and its status.
        Map<String, Double> effectiveMap = config.getEffectiveMap();
        Map<String, Double> overrides = config.getOverrides();
        Map<String, Double> defaults = config.getDefaults();

        // Cleared before appending so the first row is index 0, matching the selectors built from
        // index below.
        commandBuilder.clear("#PatternList");

        // Patterns to show: every default plus any override-only patterns; the empty (any mob) pattern sorts first.
        List<String> allPatterns = new ArrayList<>();
        // Every default is shown; the loop below adds only override keys not already present, so
        // each pattern appears once.
        allPatterns.addAll(defaults.keySet());
        for (String pattern : overrides.keySet()) {
            if (!allPatterns.contains(pattern)) {
                allPatterns.add(pattern);
            }
        }
        // Empty pattern first, then String.compareTo order, which is case-sensitive: ["zombie",
        // "", "Wolf"] becomes ["", "Wolf", "zombie"]. The list holds no duplicates, so two empty
        // strings are never compared.
        allPatterns.sort((a, b) -> {
            if (a.isEmpty()) return -1;
            if (b.isEmpty()) return 1;
            return a.compareTo(b);
        });

        // Empty-state element, set here so the build/refresh paths can never desync.
        commandBuilder.set("#PatternsEmpty.TextSpans", Msg.tr("ui.mobkillxp.empty"));
        // Shown only when both the defaults and the overrides are empty; the method then adds no
        // rows.
        commandBuilder.set("#PatternsEmpty.Visible", allPatterns.isEmpty());
        if (allPatterns.isEmpty()) {
            return;
        }

        // Row position drives both the indexed selector and the alternating background.
        int index = 0;
        for (String pattern : allPatterns) {
            Double defaultValue = defaults.get(pattern);
            Double overrideValue = overrides.get(pattern);
            Double effectiveValue = effectiveMap.get(pattern);

            // Semantic status key -> localized label + status/current colors (-1 marks a disabled pattern).
            String statusKey;
            String statusColor;
            String valueColor;
            boolean showReset = false;
            // Cases: override 8 with default 5 gives Override and a reset button. Override -1 with
            // default 5 gives Disabled with reset. Override -1 with no default gives Disabled
            // without reset. No override gives Default without reset.
            if (overrideValue != null) {
                // The boxed Double is unboxed here, so the comparison is numeric.
                if (overrideValue == -1.0) {
                    statusKey = "ui.admin.row_status.disabled";
                    statusColor = "#ff4a4a";
                    valueColor = "#ff4a4a";
                    showReset = defaultValue != null;
                } else {
                    statusKey = "ui.admin.row_status.override";
                    statusColor = "#ffaa4a";
                    valueColor = "#ffaa4a";
                    showReset = true;
                }
            } else {
                statusKey = "ui.admin.row_status.default";
                statusColor = "#4aff7f";
                valueColor = "#4a9eff";
            }

            commandBuilder.append("#PatternList", PATTERN_ROW_TEMPLATE);
            String rowSelector = "#PatternList[" + index + "]";

            commandBuilder.set(rowSelector + ".Background", UIUtil.rowBackground(index));

            if (pattern.isEmpty()) {
                commandBuilder.set(rowSelector + " #PatternName.Text", Msg.tr("ui.admin.any_mob"));
            } else {
                commandBuilder.set(rowSelector + " #PatternName.Text", pattern);
            }

            commandBuilder.set(rowSelector + " #DefaultValue.Text",
                    defaultValue != null ? echo(defaultValue) : "-");
            // Uses the effective value when present. With no effective entry, a -1 override shows
            // "-1"; otherwise the cell shows "-".
            commandBuilder.set(rowSelector + " #CurrentValue.Text",
                    effectiveValue != null ? echo(effectiveValue)
                            : (overrideValue != null && overrideValue == -1.0 ? "-1" : "-"));

            commandBuilder.set(rowSelector + " #CurrentValue.Style.TextColor", valueColor);
            commandBuilder.set(rowSelector + " #Status.TextSpans", Msg.tr(statusKey));
            commandBuilder.set(rowSelector + " #Status.Style.TextColor", statusColor);

            // Each row is clickable to copy the pattern to the input field.
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                    rowSelector + " #PatternName",
                    EventData.of("Action", "copyPattern").append("Pattern", pattern), false);

            // The reset button is made visible and bound only when showReset is set; other rows
            // get no reset binding.
            if (showReset) {
                commandBuilder.set(rowSelector + " #ResetBtn.Visible", true);
                commandBuilder.set(rowSelector + " #ResetBtn.Text", Msg.tr("ui.button.reset"));
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                        rowSelector + " #ResetBtn",
                        EventData.of("Action", "resetPattern").append("Pattern", pattern), false);
            }

            // Advanced only after a row is appended, keeping indices contiguous.
            index++;
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull MobKillXpEventData data) {
        // With no Player component the event is answered and ignored.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            answer();
            return;
        }

        // Field-only events just store the text; no rebuild.
        if (data.patternInput != null) {
            // A typing event only records the text; any action on the same event is not processed.
            patternInput = data.patternInput;
            answer();
            return;
        }
        if (data.xpInput != null) {
            xpInput = data.xpInput;
            answer();
            return;
        }

        // Events with no action, such as a row click whose binding lacks one, are answered without
        // change.
        if (data.action == null || data.action.isEmpty()) {
            answer();
            return;
        }

        // Shared back/close + tab-nav dispatch first; then re-check admin for the mutating actions below.
        if (handleNavigation(ref, store, player, data.action)) return;
        // Navigation has already been tried, so only the mutating actions below require admin
        // rights; on failure the handler returns without further work.
        if (!recheckAdmin(player)) return;

        // Clears the previous status so a stale message does not survive this action; the error
        // branches set it again.
        statusMessage = null;
        statusIsError = false;

        MobKillXpConfig config = MobKillXpConfig.getInstance();

        switch (data.action) {
            case "toggleWeaponScaling":
                // Reads and flips the stored flag, then rebuilds so the toggle paint and mode note
                // follow the new value.
                config.setWeaponXpScaling(!config.isWeaponXpScaling());
                refreshPage(ref, store, player);
                break;

            // Sends a partial update to the field only, so the table and status are left as they
            // are rather than rebuilt.
            case "copyPattern":
                if (data.pattern != null) {
                    patternInput = data.pattern;
                    UICommandBuilder commandBuilder = new UICommandBuilder();
                    commandBuilder.set("#PatternField.Value", patternInput);
                    sendUpdate(commandBuilder, new UIEventBuilder(), false);
                } else {
                    answer();
                }
                break;

            case "addPattern":
                // An empty or blank pattern field becomes "", which writes the any-mob fallback
                // entry.
                String pattern = patternInput != null ? patternInput.trim() : "";
                if (xpInput != null && !xpInput.trim().isEmpty()) {
                    try {
                        // The text is trimmed before parsing, so " 2.5 " gives 2.5. "abc" throws
                        // and shows the bad-XP error, leaving both inputs for correction.
                        double xpValue = Double.parseDouble(xpInput.trim());
                        config.setXp(pattern, xpValue);
                        // Report whether the saved value equals the pattern's default.
                        Double defaultVal = config.getDefaultValue(pattern);
                        // Exact double equality: default 10.0 with input "10" parses to 10.0 and
                        // reports the saved-as-default message.
                        boolean matchesDefault = defaultVal != null && defaultVal == xpValue;
                        statusMessage = Msg.tr(
                                matchesDefault ? "ui.mobkillxp.status_saved_default" : "ui.mobkillxp.status_saved",
                                patternMsg(pattern), StatValueText.typed(xpValue));
                        // Inputs are cleared only after a successful save.
                        patternInput = "";
                        xpInput = "";
                    } catch (NumberFormatException e) {
                        statusMessage = Msg.tr("ui.mobkillxp.status_bad_xp");
                        statusIsError = true;
                    }
                } else {
                    // With a blank XP field nothing is written.
                    statusMessage = Msg.tr("ui.mobkillxp.status_need_xp");
                    statusIsError = true;
                }
                refreshPage(ref, store, player);
                break;

            case "disablePattern":
                String disablePattern = patternInput != null ? patternInput.trim() : "";
                // Writes -1.0, the value buildPatternList shows as Disabled; no XP input is
                // needed, and a blank pattern disables the fallback entry.
                config.setXp(disablePattern, -1.0);
                statusMessage = Msg.tr("ui.mobkillxp.status_disabled", patternMsg(disablePattern));
                patternInput = "";
                xpInput = "";
                refreshPage(ref, store, player);
                break;

            case "resetPattern":
                if (data.pattern != null) {
                    // Removes the entry for the clicked row's pattern from the event, not for the
                    // text field.
                    config.removeXp(data.pattern);
                    statusMessage = Msg.tr("ui.mobkillxp.status_reset", patternMsg(data.pattern));
                    refreshPage(ref, store, player);
                } else {
                    answer();
                }
                break;

            case "trim":
                // The returned count picks the message: 3 reports three trimmed entries, 0 reports
                // that nothing was trimmed.
                int trimmed = config.trimRedundantOverrides();
                statusMessage = trimmed > 0
                        ? Msg.tr("ui.mobkillxp.status_trimmed", trimmed)
                        : Msg.tr("ui.mobkillxp.status_no_trim");
                refreshPage(ref, store, player);
                break;

            // Opens a separate help page instead of refreshing this one.
            case "help":
                // Help is per page: open this page's own help topic.
                player.getPageManager().openCustomPage(ref, store,
                        new AdminHelpDetailPage(playerRef, "mob_kill_xp", "editMobKillXp"));
                break;

            // Unrecognized actions are answered with no change.
            default:
                answer();
                break;
        }
    }

    /** Rebuild the whole page (re-reads config + repaints status) by reopening it. */
    private void refreshPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                             @Nonnull Player player) {
        // Reopening this same instance keeps patternInput, xpInput and the status, which build
        // then repaints.
        player.getPageManager().openCustomPage(ref, store, this);
    }
}
