/*
 * Runs an admin page for listing, previewing, applying, deleting and exporting configuration
 * presets through ConfigPresetService. One page instance keeps all state in its fields: the
 * current mode, the export inputs and chosen configs, the previewed filename, a status line and a
 * pending-delete filename. build renders only the section for the current mode. handleDataEvent
 * changes those fields and then calls refreshPage, which hands this same instance back to the page
 * manager so the next render reads the new state. Both build and the action handlers check admin
 * permission, but close and back are handled before that check so anyone can leave the page.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.config.ConfigPreset;
import com.eltavan.mmoskilltree.config.ConfigPresetService;
import com.eltavan.mmoskilltree.config.ExportableConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Preset management UI: list existing presets, preview details, apply with backup, and export
 * configs into a new preset.
 *
 * <p>Three modes: LIST, EXPORT (choose configs + name), PREVIEW (inspect before applying).
 *
 * <p>Delete requires a two-click confirmation: the first click marks the row as pending-delete
 * (the button switches to the confirm label and red colors), the second click on the same row
 * actually deletes.
 */
public class ConfigPresetsPage extends InteractiveCustomUIPage<ConfigPresetsPage.PresetsEventData> {

    /**
     * Paths of the page layout and of the row, toggle and badge templates that are appended once
     * per list entry into their containers.
     */
    private static final String TEMPLATE = "Pages/ConfigPresetsPage.ui";
    private static final String PRESET_ROW_TEMPLATE = "Pages/PresetRow.ui";
    private static final String CONFIG_TOGGLE_TEMPLATE = "Pages/ConfigToggle.ui";
    private static final String CONFIG_BADGE_TEMPLATE = "Pages/PresetConfigBadge.ui";

    /** Page mode. */
    private enum Mode { LIST, EXPORT, PREVIEW }

    /**
     * Kept between events and decides both which section is visible and which build helper runs,
     * so any handler that changes it must refresh for the change to show.
     */
    private Mode currentMode = Mode.LIST;

    // Export mode state
    private String nameInput = "";
    private String descInput = "";
    /**
     * Configs chosen for the next export, held in enum order; startExport empties it, while
     * cancelExport and a successful save leave it as it was.
     */
    private final EnumSet<ExportableConfig> selectedConfigs = EnumSet.noneOf(ExportableConfig.class);

    // Preview mode state
    private String previewFilename = null;

    // Status
    @Nullable private Message statusMessage;
    /**
     * Paired with statusMessage and passed to UIUtil.setStatus so the same line can show as
     * success or error; the event handler resets both before each gated action.
     */
    private boolean statusIsError = false;

    /** Awaiting-confirm filename for the two-click delete flow. null when idle. */
    private String pendingDeleteFilename = null;

    /**
     * The codec passed here decodes each client event into a PresetsEventData.
     */
    public ConfigPresetsPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, PresetsEventData.CODEC);
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store) {
        // The base layout is appended before anything else because every selector set below refers
        // to elements inside it.
        cmd.append(TEMPLATE);

        Player player = store.getComponent(ref, Player.getComponentType());
        // A non-admin gets only the no-permission title and navigation bindings, with no mode
        // section filled in or bound.
        if (!PermissionUtil.hasAdminPermission(player)) {
            cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.no_permission"));
            UIUtil.bindNavigation(events);
            return;
        }

        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.presets.title"));
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));

        // Toggle mode visibility
        cmd.set("#ListMode.Visible", currentMode == Mode.LIST);
        cmd.set("#ExportMode.Visible", currentMode == Mode.EXPORT);
        cmd.set("#PreviewMode.Visible", currentMode == Mode.PREVIEW);

        // Only one helper runs per build, so elements of the hidden sections keep whatever the
        // template or an earlier build left in them.
        switch (currentMode) {
            case LIST -> buildListMode(cmd, events);
            case EXPORT -> buildExportMode(cmd, events);
            case PREVIEW -> buildPreviewMode(cmd, events);
        }

        // Navigation is bound on both the admin and no-permission paths, so close and back always
        // work.
        UIUtil.bindNavigation(events);
    }

    // ================================================================
    // LIST MODE
    // ================================================================

    private void buildListMode(UICommandBuilder cmd, UIEventBuilder events) {
        cmd.set("#ListHeader.TextSpans", Msg.tr("ui.presets.list_header"));
        cmd.set("#ExportNewBtn.Text", Msg.tr("ui.presets.export_btn"));
        cmd.set("#EmptyLabel.TextSpans", Msg.tr("ui.presets.empty"));

        UIUtil.bindButton(events, "#ExportNewBtn", "startExport");

        // The preset list is read fresh on every list build, so deletes and exports show up
        // without any cached copy to update.
        List<ConfigPresetService.PresetSummary> presets = ConfigPresetService.getInstance().listPresets();

        // The container is cleared first so rows from an earlier build do not pile up and each
        // row's index matches its position in this list.
        cmd.clear("#PresetList");

        if (presets.isEmpty()) {
            cmd.set("#EmptyLabel.Visible", true);
        } else {
            cmd.set("#EmptyLabel.Visible", false);

            for (int i = 0; i < presets.size(); i++) {
                ConfigPresetService.PresetSummary preset = presets.get(i);
                cmd.append("#PresetList", PRESET_ROW_TEMPLATE);

                // Rows are addressed by position, so the third preset (i = 2) is styled through
                // "#PresetList[2] #PresetName" and so on.
                String sel = "#PresetList[" + i + "]";
                cmd.set(sel + " #PresetName.Text", preset.getName());
                // A missing description is shown as an empty string rather than passed as null.
                cmd.set(sel + " #PresetDesc.Text", preset.getDescription() != null ? preset.getDescription() : "");
                cmd.set(sel + " #ConfigCount.TextSpans", Msg.tr("ui.presets.config_count", preset.getConfigCount()));
                cmd.set(sel + " #PreviewBtn.Text", Msg.tr("ui.presets.preview_btn"));
                // Initial label uses the translation; the "pending delete" state swaps the button
                // label to the confirm text and its backgrounds to red.
                cmd.set(sel + " #DeleteBtn.Text", Msg.tr("ui.presets.delete_btn"));
                // With no delete pending, pendingDeleteFilename is null and equals returns false,
                // so no row is drawn in the red confirm state.
                if (preset.getFilename().equals(pendingDeleteFilename)) {
                    cmd.set(sel + " #DeleteBtn.Text", Msg.tr("ui.presets.confirm_delete"));
                    cmd.set(sel + " #DeleteBtn.Style.Default.Background.Color", "#ff2a2a");
                    cmd.set(sel + " #DeleteBtn.Style.Hovered.Background.Color", "#ff5555");
                    cmd.set(sel + " #DeleteBtn.Style.Pressed.Background.Color", "#c01818");
                }

                // Each button carries its preset's filename under the "Filename" key, which the
                // codec decodes into PresetsEventData.filename.
                UIUtil.bindButton(events, sel + " #PreviewBtn", "preview", "Filename", preset.getFilename());
                UIUtil.bindButton(events, sel + " #DeleteBtn", "delete", "Filename", preset.getFilename());
            }
        }

        UIUtil.setStatus(cmd, "#ListStatus", statusMessage, statusIsError);
    }

    // ================================================================
    // EXPORT MODE
    // ================================================================

    private void buildExportMode(UICommandBuilder cmd, UIEventBuilder events) {
        cmd.set("#ExportHeader.TextSpans", Msg.tr("ui.presets.export_header"));

        // The fields are filled from the stored inputs so a rebuild, for example after a toggle
        // click, keeps what the admin already typed.
        cmd.set("#NameField.Value", nameInput);
        cmd.set("#DescField.Value", descInput);

        // Config toggles
        cmd.clear("#ConfigToggles");
        ExportableConfig[] configs = ExportableConfig.values();
        // Toggles follow the enum's declaration order, so index i in "#ConfigToggles[i]" always
        // matches configs[i].
        for (int i = 0; i < configs.length; i++) {
            ExportableConfig config = configs[i];
            cmd.append("#ConfigToggles", CONFIG_TOGGLE_TEMPLATE);
            String sel = "#ConfigToggles[" + i + "]";
            cmd.set(sel + ".Text", Msg.tr(config.labelKey()));

            // Only selected configs are repainted in green for default, hovered and pressed
            // states; unselected ones keep the template's look.
            if (selectedConfigs.contains(config)) {
                UIUtil.repaintButtonStates(cmd, sel,
                        "#1a3d2e", "#4aff7f",
                        "#2a4d3e", "#6aff9f",
                        "#0a2d1e", "#4aff7f");
            }

            // The toggle sends the config's file stem, which the handler turns back into the enum
            // constant with fromFileStem.
            UIUtil.bindButton(events, sel, "toggleConfig", "ConfigKey", config.getFileStem());
        }

        cmd.set("#SaveExportBtn.Text", Msg.tr("ui.presets.save_btn"));
        cmd.set("#CancelExportBtn.Text", Msg.tr("ui.presets.cancel_btn"));
        UIUtil.bindButton(events, "#SaveExportBtn", "saveExport");
        UIUtil.bindButton(events, "#CancelExportBtn", "cancelExport");
        // The "@NameInput" and "@DescInput" keys are the ones the codec decodes, so each edit
        // arrives as its own event carrying only that field.
        UIUtil.bindTextField(events, "#NameField", "@NameInput");
        UIUtil.bindTextField(events, "#DescField", "@DescInput");

        UIUtil.setStatus(cmd, "#ExportStatus", statusMessage, statusIsError);
    }

    // ================================================================
    // PREVIEW MODE
    // ================================================================

    private void buildPreviewMode(UICommandBuilder cmd, UIEventBuilder events) {
        cmd.set("#PreviewHeader.TextSpans", Msg.tr("ui.presets.preview_header"));

        // The preset is reloaded from the service on every preview build instead of being kept in
        // a field.
        ConfigPreset preset = null;
        if (previewFilename != null) {
            preset = ConfigPresetService.getInstance().loadPreset(previewFilename);
        }

        // With no filename or a failed load, only the not-found text is set and the method returns
        // before Apply and Cancel are bound, leaving just the navigation bound in build.
        if (preset == null) {
            cmd.set("#PreviewName.TextSpans", Msg.tr("ui.presets.preview_not_found"));
            return;
        }

        // Raw strings from the preset go into Text, while localized fallbacks go into TextSpans.
        cmd.set("#PreviewName.Text", preset.getName());
        if (preset.getDescription() != null) {
            cmd.set("#PreviewDesc.Text", preset.getDescription());
        } else {
            cmd.set("#PreviewDesc.TextSpans", Msg.tr("ui.presets.none"));
        }
        if (preset.getAuthor() != null) {
            cmd.set("#PreviewAuthor.Text", preset.getAuthor());
        } else {
            cmd.set("#PreviewAuthor.TextSpans", Msg.tr("ui.presets.unknown"));
        }
        if (preset.getPluginVersion() != null) {
            cmd.set("#PreviewVersion.Text", preset.getPluginVersion());
        } else {
            cmd.set("#PreviewVersion.TextSpans", Msg.tr("ui.presets.unknown"));
        }

        // Config badges
        cmd.clear("#PreviewConfigList");
        int idx = 0;
        // One badge is added per config key in the preset; a key that fromFileStem does not
        // recognize is shown as its raw stem instead of a localized label.
        for (String key : preset.getConfigKeys()) {
            ExportableConfig exportable = ExportableConfig.fromFileStem(key);
            cmd.append("#PreviewConfigList", CONFIG_BADGE_TEMPLATE);
            String sel = "#PreviewConfigList[" + idx + "]";
            cmd.set(sel + ".TextSpans", exportable != null ? Msg.tr(exportable.labelKey()) : Msg.raw(key));
            idx++;
        }

        cmd.set("#ApplyWarning.TextSpans", Msg.tr("ui.presets.apply_warning"));
        cmd.set("#ApplyPresetBtn.Text", Msg.tr("ui.presets.apply_btn"));
        cmd.set("#CancelPreviewBtn.Text", Msg.tr("ui.presets.back_to_list"));

        UIUtil.bindButton(events, "#ApplyPresetBtn", "applyPreset");
        UIUtil.bindButton(events, "#CancelPreviewBtn", "cancelPreview");

        UIUtil.setStatus(cmd, "#PreviewStatus", statusMessage, statusIsError);
    }

    // ================================================================
    // EVENT HANDLING
    // ================================================================

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PresetsEventData data) {
        Player player = store.getComponent(ref, Player.getComponentType());

        // Track text input changes
        if (data.nameInput != null) { this.nameInput = data.nameInput; return; }
        if (data.descInput != null) { this.descInput = data.descInput; return; }

        // An event with no action and no text field set simply re-renders the current state.
        if (data.action == null) {
            refreshPage(ref, store, player);
            return;
        }

        // Close and back are handled before the permission check so a player who lost admin rights
        // can still leave.
        if ("close".equals(data.action)) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }

        if ("back".equals(data.action)) {
            player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
            return;
        }

        // -- Permission gate for all actions below --
        if (!PermissionUtil.hasAdminPermission(player)) return;

        // Clear the previous status; handlers below may install a fresh one.
        statusMessage = null;
        statusIsError = false;

        switch (data.action) {
            // Starting an export always begins from empty inputs and no chosen configs, and drops
            // any pending delete.
            case "startExport" -> {
                currentMode = Mode.EXPORT;
                nameInput = "";
                descInput = "";
                selectedConfigs.clear();
                pendingDeleteFilename = null;
                refreshPage(ref, store, player);
            }

            // A preview event without a filename is ignored with no mode change and no refresh.
            case "preview" -> {
                if (data.filename != null) {
                    currentMode = Mode.PREVIEW;
                    previewFilename = data.filename;
                    pendingDeleteFilename = null;
                    refreshPage(ref, store, player);
                }
            }

            case "delete" -> {
                if (data.filename != null) {
                    // Deleting takes two clicks on the same row: clicking row A sets pending to A,
                    // then clicking row B moves pending to B, and only a second click on B calls
                    // deletePreset for B.
                    if (data.filename.equals(pendingDeleteFilename)) {
                        // Second click on the same row - actually delete.
                        boolean deleted = ConfigPresetService.getInstance().deletePreset(data.filename);
                        if (deleted) {
                            statusMessage = Msg.tr("ui.presets.status.deleted");
                        } else {
                            statusMessage = Msg.tr("ui.presets.status.delete_failed");
                            statusIsError = true;
                        }
                        // Pending is cleared whether the delete worked or not, so a failed delete
                        // needs two fresh clicks to try again.
                        pendingDeleteFilename = null;
                    } else {
                        pendingDeleteFilename = data.filename;
                    }
                    refreshPage(ref, store, player);
                }
            }

            // A stem that fromFileStem cannot map leaves the selection unchanged, but the page is
            // still refreshed.
            case "toggleConfig" -> {
                if (data.configKey != null) {
                    ExportableConfig config = ExportableConfig.fromFileStem(data.configKey);
                    if (config != null) {
                        if (selectedConfigs.contains(config)) {
                            selectedConfigs.remove(config);
                        } else {
                            selectedConfigs.add(config);
                        }
                    }
                    refreshPage(ref, store, player);
                }
            }

            case "saveExport" -> {
                // Validation checks the name before the selection, so with both missing only the
                // name-required message appears.
                if (nameInput == null || nameInput.trim().isEmpty()) {
                    statusMessage = Msg.tr("ui.presets.status.name_required");
                    statusIsError = true;
                } else if (selectedConfigs.isEmpty()) {
                    statusMessage = Msg.tr("ui.presets.status.select_one");
                    statusIsError = true;
                } else {
                    // The name is trimmed, and a blank or whitespace-only description is sent as
                    // null.
                    String filename = ConfigPresetService.getInstance().exportPreset(
                            nameInput.trim(),
                            (descInput != null && !descInput.trim().isEmpty()) ? descInput.trim() : null,
                            selectedConfigs);

                    // A null filename from exportPreset means failure and keeps the admin in
                    // export mode with the inputs intact; success returns to the list with the
                    // filename in the status.
                    if (filename != null) {
                        statusMessage = Msg.tr("ui.presets.status.exported", filename);
                        currentMode = Mode.LIST;
                    } else {
                        statusMessage = Msg.tr("ui.presets.status.export_failed");
                        statusIsError = true;
                    }
                }
                refreshPage(ref, store, player);
            }

            case "cancelExport" -> {
                currentMode = Mode.LIST;
                refreshPage(ref, store, player);
            }

            // Applying goes back to the list whatever the outcome, with the import result's error
            // flag deciding how the status is styled; previewFilename is left set.
            case "applyPreset" -> {
                if (previewFilename != null) {
                    ConfigPresetService.ImportResult result =
                            ConfigPresetService.getInstance().importPreset(previewFilename);
                    statusMessage = importStatus(result);
                    statusIsError = result.isError();
                    currentMode = Mode.LIST;
                    refreshPage(ref, store, player);
                }
            }

            // Clearing previewFilename here stops a later preview build from reloading the old
            // preset.
            case "cancelPreview" -> {
                currentMode = Mode.LIST;
                previewFilename = null;
                refreshPage(ref, store, player);
            }
        }
    }

    /**
     * Maps an {@link ConfigPresetService.ImportResult} to a localized status line.
     */
    @Nonnull
    private static Message importStatus(@Nonnull ConfigPresetService.ImportResult result) {
        // The switch covers the import statuses with no default, so a new status value needs its
        // own case here before this compiles.
        return switch (result.status()) {
            case NOT_FOUND -> Msg.tr("ui.presets.status.not_found", result.detail());
            case EMPTY -> Msg.tr("ui.presets.status.preset_empty");
            case BACKUP_FAILED -> Msg.tr("ui.presets.status.backup_failed", result.detail());
            case APPLIED -> Msg.tr("ui.presets.status.applied",
                    result.appliedCount(), result.presetName(), result.backupFolder());
        };
    }

    /**
     * Reopens this same instance rather than a new page, so all field state carries over to the
     * next render.
     */
    private void refreshPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        player.getPageManager().openCustomPage(ref, store, this);
    }

    // ================================================================
    // EVENT DATA CODEC
    // ================================================================

    public static class PresetsEventData {
        public String action;
        public String filename;
        public String configKey;
        public String nameInput;
        public String descInput;

        public static final BuilderCodec<PresetsEventData> CODEC =
                BuilderCodec.builder(PresetsEventData.class, PresetsEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING),
                                (d, v, i) -> d.action = v, (d, i) -> d.action).add()
                        .append(new KeyedCodec<>("Filename", Codec.STRING),
                                (d, v, i) -> d.filename = v, (d, i) -> d.filename).add()
                        .append(new KeyedCodec<>("ConfigKey", Codec.STRING),
                                (d, v, i) -> d.configKey = v, (d, i) -> d.configKey).add()
                        .append(new KeyedCodec<>("@NameInput", Codec.STRING),
                                (d, v, i) -> d.nameInput = v, (d, i) -> d.nameInput).add()
                        .append(new KeyedCodec<>("@DescInput", Codec.STRING),
                                (d, v, i) -> d.descInput = v, (d, i) -> d.descInput).add()
                        .build();
    }
}
