/*
 * Admin form for white-label branding, shown only to admins and only when the white-label
 * entitlement is on. The constructor copies the saved config into four text buffers, and build
 * renders the form from those buffers plus the live config toggles. handleDataEvent stores text
 * edits in the buffers without a full re-render, refreshing only the color preview for color and
 * tint edits. Toggle and position buttons write to config at once; Save checks the color and tint
 * buffers before committing all four. After each button action the page reopens, so build runs
 * again and shows the status fields set by the action.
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
import com.eltavan.common.ui.SettingsUiUtil;
import com.eltavan.mmoskilltree.config.WhiteLabelConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.license.EntitlementGate;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.pages.render.UIUtil;

import javax.annotation.Nonnull;

/**
 * Admin page for configuring white-label branding.
 * Gated by EntitlementGate.isWhiteLabelEnabled().
 *
 * Fields:
 * - Enable/disable white label toggle
 * - Server name and description
 * - Branding position (left or right)
 * - Hide plugin credits toggle
 * - Accent color + tint strength for UI theming
 */
public class WhiteLabelConfigPage extends AdminSectionPage<WhiteLabelConfigPage.WhiteLabelEventData> {

    /**
     * Matches a '#' followed by exactly six hex digits, in either case: "#1A2b3C" passes, while
     * "#FFF" and "1A2B3C" fail; both the preview and Save validation use it.
     */
    private static final String SIX_HEX = "^#[0-9A-Fa-f]{6}$";

    // Form field state (buffered during typing, saved on click)
    private String serverNameInput;
    private String serverDescInput;
    private String accentColorInput;
    /**
     * Tint is buffered as raw text, so input like "abc" or "1.5" stays in the field until Save
     * rejects it instead of being lost on parse.
     */
    private String tintStrengthInput;

    /**
     * Set by handleDataEvent before a page refresh and read by build, so the result of the last
     * action survives the rebuild; text-field edits leave it untouched.
     */
    private Message statusMessage;
    private boolean statusIsError;

    public WhiteLabelConfigPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, WhiteLabelEventData.CODEC);
        // Initialize form from current config
        WhiteLabelConfig wl = WhiteLabelConfig.getInstance();
        // Null config values become "" so the buffers are never null; paintAccentPreview and Save
        // call matches and isEmpty on them directly.
        this.serverNameInput = wl.getServerName() != null ? wl.getServerName() : "";
        this.serverDescInput = wl.getServerDescription() != null ? wl.getServerDescription() : "";
        this.accentColorInput = wl.getAccentColor() != null ? wl.getAccentColor() : "";
        // The saved double becomes its string form, e.g. 0.35 becomes "0.35", which Save later
        // parses back.
        this.tintStrengthInput = String.valueOf(wl.getAccentTintStrength());
    }

    // ==================== BUILD ====================

    /**
     * Builds the themed page layout. Shows an entitlement notice if white-label is not enabled,
     * otherwise populates all fields and bindings.
     */
    public void build(Ref<EntityStore> ref,
                      UICommandBuilder commandBuilder,
                      UIEventBuilder eventBuilder,
                      Store<EntityStore> store) {
        // The layout is appended before any set call, since those calls address elements defined
        // in this UI file.
        ThemeRetint.appendThemed(commandBuilder, "Pages/WhiteLabelConfigPage.ui",
            ThemeRetint.frame("#BrandingSection"));

        commandBuilder.set("#BackButton.Text", Msg.tr("ui.button.back"));

        Player player = store.getComponent(ref, Player.getComponentType());
        // When requireAdmin rejects the player the build ends here, with no form values or event
        // bindings added.
        if (!requireAdmin(player, commandBuilder, eventBuilder)) return;

        // Without the entitlement the page shows only a notice title, hides the content area and
        // binds navigation alone, so the back button still works.
        if (!EntitlementGate.isWhiteLabelEnabled()) {
            commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.whitelabel.not_entitled"));
            commandBuilder.set("#ContentArea.Visible", false);
            bindNavigation(eventBuilder);
            return;
        }

        WhiteLabelConfig wl = WhiteLabelConfig.getInstance();

        commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.whitelabel.page_title"));
        commandBuilder.set("#BrandingHeader.TextSpans", Msg.tr("ui.whitelabel.branding_header"));
        commandBuilder.set("#EnabledLabel.TextSpans", Msg.tr("ui.whitelabel.enable_label"));
        commandBuilder.set("#ServerNameLabel.TextSpans", Msg.tr("ui.whitelabel.server_name_label"));
        commandBuilder.set("#ServerDescLabel.TextSpans", Msg.tr("ui.whitelabel.server_desc_label"));
        commandBuilder.set("#ServerDescHelp.TextSpans", Msg.tr("ui.whitelabel.server_desc_help"));
        commandBuilder.set("#PositionLabel.TextSpans", Msg.tr("ui.whitelabel.position_label"));
        commandBuilder.set("#PositionHelp.TextSpans", Msg.tr("ui.whitelabel.position_help"));
        commandBuilder.set("#HideCreditsLabel.TextSpans", Msg.tr("ui.whitelabel.hide_credits_label"));
        commandBuilder.set("#AccentColorLabel.TextSpans", Msg.tr("ui.whitelabel.accent_label"));
        commandBuilder.set("#AccentColorHelp.TextSpans", Msg.tr("ui.whitelabel.accent_help"));
        commandBuilder.set("#TintStrengthLabel.TextSpans", Msg.tr("ui.whitelabel.tint_label"));
        commandBuilder.set("#TintStrengthHelp.TextSpans", Msg.tr("ui.whitelabel.tint_help"));
        commandBuilder.set("#SaveBtn.Text", Msg.tr("ui.whitelabel.save"));

        UIUtil.paintToggle(commandBuilder, "#ToggleEnabled", wl.isEnabled());
        UIUtil.paintToggle(commandBuilder, "#ToggleHideCredits", wl.shouldHideCredits());
        paintPositionChoice(commandBuilder, wl.isBrandingLeft());

        // Field values come from the buffers, not the config, so unsaved typing survives the
        // rebuild triggered by a toggle or position click.
        commandBuilder.set("#ServerNameField.Value", serverNameInput);
        commandBuilder.set("#ServerDescField.Value", serverDescInput);
        commandBuilder.set("#AccentColorField.Value", accentColorInput);
        commandBuilder.set("#TintStrengthField.Value", tintStrengthInput);
        paintAccentPreview(commandBuilder);

        UIUtil.setStatus(commandBuilder, "#ActionStatus", statusMessage, statusIsError);

        bindEvents(eventBuilder);
    }

    /**
     * Paints the branding position choice (Left/Right) as a pair of toggles.
     */
    private static void paintPositionChoice(@Nonnull UICommandBuilder cmd, boolean isLeft) {
        // The two options always show opposite states, so exactly one of Left or Right appears
        // selected.
        paintChoice(cmd, "#PositionLeft", isLeft,
            Msg.tr("ui.whitelabel.position_left"));
        paintChoice(cmd, "#PositionRight", !isLeft,
            Msg.tr("ui.whitelabel.position_right"));
    }

    // One option of the choice group; the same label is used for both the selected and unselected state.
    private static void paintChoice(@Nonnull UICommandBuilder cmd, @Nonnull String selector,
            boolean selected, @Nonnull Message label) {
        SettingsUiUtil.setToggle(cmd, selector, selected, label, label);
    }

    /**
     * Paints the accent color preview if the hex color is valid, tinted toward white at the
     * preview strength. Hides the preview otherwise.
     */
    private void paintAccentPreview(@Nonnull UICommandBuilder cmd) {
        // The preview appears only for a complete six-digit color; an empty or partial entry such
        // as "#1A2" hides it until the value is complete.
        if (accentColorInput.matches(SIX_HEX)) {
            cmd.set("#ColorPreview.Visible", true);
            cmd.set("#ColorPreview.Background", ThemeRetint.lerpHexToWhite(accentColorInput, previewTintStrength()));
        } else {
            cmd.set("#ColorPreview.Visible", false);
        }
    }
    /** The tint strength to live-preview: the field's current (possibly unsaved) value, else saved config. */
    private double previewTintStrength() {
        // When the typed text does not parse, the saved config strength is used instead, e.g.
        // "abc" falls back to the stored value.
        Double typed = tryParseDouble(tintStrengthInput);
        double s = typed != null ? typed : WhiteLabelConfig.getInstance().getAccentTintStrength();
        // The preview clamps into 0..1, so "1.5" previews as 1.0 and "-0.2" as 0.0; Save rejects
        // those same values instead of clamping.
        return Math.max(0.0, Math.min(1.0, s));
    }

    private void bindEvents(@Nonnull UIEventBuilder events) {
        UIUtil.bindButton(events, "#ToggleEnabled", "toggleEnabled");
        UIUtil.bindButton(events, "#ToggleHideCredits", "toggleHideCredits");
        // Both position buttons send the same "position" action and differ only in the Value they
        // carry, "left" or "right".
        UIUtil.bindButton(events, "#PositionLeft", "position", "Value", "left");
        UIUtil.bindButton(events, "#PositionRight", "position", "Value", "right");
        UIUtil.bindButton(events, "#SaveBtn", "save");
        // The "@" keys must match the codec keys in WhiteLabelEventData, or the typed text never
        // reaches the buffers.
        UIUtil.bindTextField(events, "#ServerNameField", "@ServerNameInput");
        UIUtil.bindTextField(events, "#ServerDescField", "@ServerDescInput");
        UIUtil.bindTextField(events, "#AccentColorField", "@AccentColorInput");
        UIUtil.bindTextField(events, "#TintStrengthField", "@TintStrengthInput");
        bindNavigation(events);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull WhiteLabelEventData data) {
        // Text field edits are only buffered here (no re-render); they are committed to config on Save.
        // Accent color and tint edits also refresh the live color preview.
        if (data.serverNameInput != null) {
            // Text fields are checked in a fixed order and each branch returns, so a text event
            // never falls through to the action switch below.
            this.serverNameInput = data.serverNameInput;
            // Acknowledges the event without repainting, because the client already shows what was
            // typed.
            answer();
            return;
        }
        if (data.serverDescInput != null) {
            this.serverDescInput = data.serverDescInput;
            answer();
            return;
        }
        if (data.accentColorInput != null) {
            this.accentColorInput = data.accentColorInput;
            // Color and tint edits send only the preview update, not a full page reopen, so the
            // preview follows each keystroke.
            pushAccentPreview();
            return;
        }
        if (data.tintStrengthInput != null) {
            this.tintStrengthInput = data.tintStrengthInput;
            pushAccentPreview();
            return;
        }

        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) { answer(); return; }
        // An event with no player or an empty action is only acknowledged and changes nothing.
        if (data.action == null || data.action.isEmpty()) { answer(); return; }

        // Navigation is handled before the admin permission is rechecked for anything else.
        if (handleNavigation(ref, store, player, data.action)) return;
        // Non-navigation actions stop here when the admin recheck fails, before any config write.
        if (!recheckAdmin(player)) return;
        // Entitlement is checked again at event time, because passing it at build time does not
        // cover later clicks.
        if (!EntitlementGate.isWhiteLabelEnabled()) { answer(); return; }

        // Clearing the status first means each action reports only its own outcome, with no
        // leftover error.
        this.statusMessage = null;
        this.statusIsError = false;
        WhiteLabelConfig wl = WhiteLabelConfig.getInstance();

        switch (data.action) {
            case "toggleEnabled": {
                // The new state is derived from the saved config, not from the UI, so each click
                // flips whatever is currently stored.
                boolean newState = !wl.isEnabled();
                wl.setEnabled(newState);
                statusMessage = onOffStatus(
                    Msg.tr("ui.whitelabel.status.white_label"),
                    newState);
                refreshPage(ref, store, player);
                break;
            }
            case "toggleHideCredits": {
                boolean newState = !wl.shouldHideCredits();
                wl.setHidePluginCredits(newState);
                statusMessage = onOffStatus(
                    Msg.tr("ui.whitelabel.status.hide_credits"),
                    newState);
                refreshPage(ref, store, player);
                break;
            }
            case "position":
                if (data.value != null) {
                    // The raw value goes to the config, while the status label shows Left only for
                    // "left" in any case (e.g. "LEFT") and Right for anything else.
                    wl.setBrandingPosition(data.value);
                    statusMessage = Msg.tr("ui.whitelabel.status.position_set",
                        "left".equalsIgnoreCase(data.value)
                            ? Msg.tr("ui.whitelabel.position_left")
                            : Msg.tr("ui.whitelabel.position_right"));
                    refreshPage(ref, store, player);
                } else {
                    answer();
                }
                break;
            case "save": {
                // An empty color passes, so the accent can be cleared; a non-empty value must
                // match SIX_HEX.
                if (!accentColorInput.isEmpty() && !accentColorInput.matches(SIX_HEX)) {
                    statusMessage = Msg.tr("ui.whitelabel.status.invalid_color");
                    statusIsError = true;
                    refreshPage(ref, store, player);
                    break;
                }
                Double strength = tryParseDouble(tintStrengthInput);
                // Tint must parse and lie within 0..1 inclusive: "0.5" is accepted, while "1.2" or
                // "x" gives the tint error.
                if (strength == null || strength < 0.0 || strength > 1.0) {
                    statusMessage = Msg.tr("ui.whitelabel.status.invalid_tint");
                    statusIsError = true;
                    refreshPage(ref, store, player);
                    break;
                }
                // The four values are written only after both checks pass, so a failed Save leaves
                // the whole config unchanged.
                wl.setServerName(serverNameInput);
                wl.setServerDescription(serverDescInput);
                wl.setAccentColor(accentColorInput);
                wl.setAccentTintStrength(strength);
                statusMessage = Msg.tr("ui.whitelabel.status.saved");
                refreshPage(ref, store, player);
                break;
            }
            default:
                answer();
                break;
        }
    }

    /**
     * Sends a partial update that repaints only the accent color preview.
     */
    private void pushAccentPreview() {
        UICommandBuilder cmd = new UICommandBuilder();
        paintAccentPreview(cmd);
        // Sends only the preview commands, with an empty event builder, so existing bindings are
        // left alone.
        sendUpdate(cmd, new UIEventBuilder(), false);
    }

    /** Reopens this page so it rebuilds from the current state. */
    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Reopening this same instance runs build again, which reads the buffers and status fields
        // set by handleDataEvent.
        player.getPageManager().openCustomPage(ref, store, this);
    }

    // ==================== EVENT DATA ====================

    /** Event data: action + value, and the buffered text field inputs. */
    public static class WhiteLabelEventData {
        /**
         * Action and Value come from button bindings and the input fields from text bindings; keys
         * absent from an event stay null, which handleDataEvent uses to tell the event kinds
         * apart.
         */
        public String action;
        public String value;
        public String serverNameInput;
        public String serverDescInput;
        public String accentColorInput;
        public String tintStrengthInput;

        /**
         * The "@" key names here must equal the ones passed to bindTextField in bindEvents.
         */
        public static final BuilderCodec<WhiteLabelEventData> CODEC = BuilderCodec
            .<WhiteLabelEventData>builder(WhiteLabelEventData.class, WhiteLabelEventData::new)
            .append(new KeyedCodec<>("Action", Codec.STRING),
                (d, s, extra) -> d.action = s, (d, extra) -> d.action).add()
            .append(new KeyedCodec<>("Value", Codec.STRING),
                (d, s, extra) -> d.value = s, (d, extra) -> d.value).add()
            .append(new KeyedCodec<>("@ServerNameInput", Codec.STRING),
                (d, s, extra) -> d.serverNameInput = s, (d, extra) -> d.serverNameInput).add()
            .append(new KeyedCodec<>("@ServerDescInput", Codec.STRING),
                (d, s, extra) -> d.serverDescInput = s, (d, extra) -> d.serverDescInput).add()
            .append(new KeyedCodec<>("@AccentColorInput", Codec.STRING),
                (d, s, extra) -> d.accentColorInput = s, (d, extra) -> d.accentColorInput).add()
            .append(new KeyedCodec<>("@TintStrengthInput", Codec.STRING),
                (d, s, extra) -> d.tintStrengthInput = s, (d, extra) -> d.tintStrengthInput).add()
            .build();
    }
}
