package com.eltavan.mmoskilltree.pages.admin;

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
import com.eltavan.common.validation.Finding;
import com.eltavan.common.validation.ValidationReport;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.validation.ContentAudit;

import java.awt.Color;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared base for the admin sub-pages: permission gating, back/close
 * navigation to AdminConfigPage, the {@code #ActionStatus} status line and
 * the shared leaf-row helpers.
 */
abstract class AdminSectionPage<T> extends InteractiveCustomUIPage<T> {

    /** Template for one leaf row. */
    private static final String LEAF_ROW_TEMPLATE = "Pages/AdminLeafRow.ui";

    /**
     * Every admin sub-page can be dismissed or closed by interaction.
     */
    protected AdminSectionPage(@Nonnull PlayerRef playerRef, @Nonnull BuilderCodec<T> codec) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, codec);
    }

    @Nonnull
    protected final String lang() {
        // The language is always "en". Dropdown labels built with it come out in English whatever
        // the player's locale.
        return "en";
    }

    /**
     * Gate a fresh build: returns true if {@code player} is an admin. Otherwise
     * paints the "no permission" title + back nav and hides the content area.
     */
    protected final boolean requireAdmin(@Nullable Player player, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events) {
        // On denial the title, hidden content and navigation are painted into the same builder.
        // The caller must return without painting anything else.
        if (PermissionUtil.hasAdminPermission(player)) return true;
        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.no_permission"));
        cmd.set("#ContentArea.Visible", false);
        // Navigation stays bound even when access is denied, so the user can still leave the page.
        bindNavigation(events);
        return false;
    }

    /** Bind the shared navigation buttons. */
    protected final void bindNavigation(@Nonnull UIEventBuilder events) {
        UIUtil.bindNavigation(events);
    }

    /**
     * Dispatch the shared close/back actions. Returns true when {@code action} was a
     * navigation action and has been handled (the caller should stop).
     */
    protected final boolean handleNavigation(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                             @Nonnull Player player, @Nullable String action) {
        if ("close".equals(action)) {
            // Page.None closes the page rather than going back to the previous one.
            player.getPageManager().setPage(ref, store, Page.None);
            return true;
        }
        if ("back".equals(action)) {
            // "back" opens a new AdminConfigPage instead of restoring an earlier instance.
            player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
            return true;
        }
        return false;
    }

    /** Re-check admin permission before acting on an event; reports a denial to the player. */
    protected final boolean recheckAdmin(@Nullable Player player) {
        if (PermissionUtil.hasAdminPermission(player)) return true;
        // The denial goes both to chat and to the status line. The status line only shows if the
        // page is still open.
        playerRef.sendMessage(Msg.tr("cmd.no_permission").color(Color.RED));
        pushStatus(Msg.tr("cmd.no_permission"), true);
        return false;
    }

    /** Ack with no re-paint. */
    protected final void answer() {
        // An empty update with the rebuild flag false. The client gets its reply and the typed
        // field contents are left untouched.
        sendUpdate(new UICommandBuilder(), new UIEventBuilder(), false);
    }

    @Nonnull
    protected String statusSelector() {
        return "#ActionStatus";
    }

    protected final void pushStatus(@Nonnull Message message, boolean isError) {
        UICommandBuilder up = new UICommandBuilder();
        UIUtil.setStatus(up, statusSelector(), message, isError);
        sendUpdate(up, new UIEventBuilder(), false);
    }

    /** Status + an extra paint (e.g. a toggle's ON/OFF look) in one sendUpdate. */
    protected final void pushStatus(@Nonnull UICommandBuilder up, @Nonnull Message message, boolean isError) {
        // The caller's builder gets the status added, so the extra paint and the status arrive in
        // one round trip.
        UIUtil.setStatus(up, statusSelector(), message, isError);
        sendUpdate(up, new UIEventBuilder(), false);
    }

    /** Admin-status line for a setting saved as on/off. */
    @Nonnull
    protected static Message onOffStatus(@Nonnull Message setting, boolean enabled) {
        return Msg.tr("ui.admin.status.on_off", setting,
                Msg.tr(enabled ? "ui.admin.status.state_enabled" : "ui.admin.status.state_disabled"));
    }

    /** Paint a toggle and report its saved state in one round. */
    protected final void pushToggleStatus(@Nonnull String selector, boolean on, @Nonnull Message setting, boolean enabled) {
        UICommandBuilder up = new UICommandBuilder();
        UIUtil.paintToggle(up, selector, on);
        pushStatus(up, onOffStatus(setting, enabled), false);
    }

    /** Paint the DEF/OVR status shared by every override row. */
    protected static void paintOverrideStatus(@Nonnull UICommandBuilder up, @Nonnull String statusSelector, boolean overridden) {
        up.set(statusSelector + ".TextSpans", Msg.tr(overridden ? "ui.admin.row_status.override" : "ui.admin.row_status.default"));
        up.set(statusSelector + ".Style.TextColor", overridden ? "#ffaa4a" : "#4aff7f");
    }

    /** Paint one sub-bar tab active/inactive. */
    protected static void paintSubTab(@Nonnull UICommandBuilder up, @Nonnull String selector, boolean active) {
        if (active) {
            UIUtil.repaintButtonStates(up, selector, "#1a2633", "#ffffff");
        } else {
            UIUtil.repaintButtonStates(up, selector, "#0a1119", "#96a9be", "#141c26", "#c6d9ee", "#0a1119", "#96a9be");
        }
    }

    /** Count and report a content domain's validator problems. */
    protected static void paintAuditStatus(@Nonnull UICommandBuilder up, @Nonnull String statusSelector, @Nonnull String domain) {
        List<Finding> findings = ContentAudit.run(domain);
        // A null result from the audit counts as zero problems, so the status is not painted as an
        // error.
        int problems = findings == null ? 0 : ValidationReport.problemCount(findings);
        UIUtil.setStatus(up, statusSelector, Msg.tr("ui.admin.validator_problems", problems), problems > 0);
    }

    /**
     * Append one leaf row — name, DEF/OVR status, the default and current values,
     * an edit button and, only for an overridden leaf, a reset button — binding the
     * shared {@code selectLeaf} / {@code resetLeaf} actions. Returns the next index.
     */
    protected static int appendLeaf(@Nonnull UICommandBuilder up, @Nonnull UIEventBuilder events, int index,
                                    @Nonnull Message displayName, @Nullable Double defaultValue,
                                    @Nullable Double currentValue, boolean isOverridden, @Nonnull String leaf) {
        up.append("#LeafList", LEAF_ROW_TEMPLATE);
        // Rows are addressed by their position in #LeafList. The index passed in must equal the
        // number of rows already appended, so callers thread the returned value through.
        String row = "#LeafList[" + index + "]";
        up.set(row + ".Background", UIUtil.rowBackground(index));
        up.set(row + " #LeafName.TextSpans", displayName);
        up.set(row + " #DefaultValue.Text", leafValue(defaultValue));
        up.set(row + " #CurrentValue.Text", leafValue(currentValue));
        up.set(row + " #CurrentValue.Style.TextColor", isOverridden ? "#ffaa4a" : "#4a9eff");
        paintOverrideStatus(up, row + " #Status", isOverridden);
        up.set(row + " #EditBtn.Text", Msg.tr("ui.button.edit"));
        UIUtil.bindButton(events, row + " #EditBtn", "selectLeaf", "Leaf", leaf);
        if (isOverridden) {
            up.set(row + " #ResetBtn.Text", Msg.tr("ui.button.reset"));
            UIUtil.bindButton(events, row + " #ResetBtn", "resetLeaf", "Leaf", leaf);
        } else {
            // The reset button exists in the template for every row, so on default rows it has to
            // be hidden explicitly.
            up.set(row + " #ResetBtn.Visible", false);
        }
        return index + 1;
    }

    /**
     * Paint the shared leaf-edit strip — the selected leaf's name, the seeded
     * value box and its save button — bound to ValueInput/saveLeaf.
     */
    protected static void paintLeafEditStrip(@Nonnull UICommandBuilder up, @Nonnull UIEventBuilder events,
                                             @Nonnull Message leafLabel, @Nonnull String valueFieldValue) {
        up.set("#SelectedLeafLabel.TextSpans", leafLabel);
        // The value field is seeded by the caller. An empty string shows a blank box.
        up.set("#ValueField.Value", valueFieldValue);
        up.set("#SaveBtn.Text", Msg.tr("ui.admin.save"));
        UIUtil.bindTextField(events, "#ValueField", "@ValueInput");
        UIUtil.bindButton(events, "#SaveBtn", "saveLeaf");
    }

    /** Decimal text (via {@link NumberFormatter}) for a leaf value, {@code "-"} when absent. */
    @Nonnull
    protected static String leafValue(@Nullable Double value) {
        // "-" marks a missing value so the cell is never empty. NumberFormatter.decimal formats
        // non-null values.
        return value == null ? "-" : NumberFormatter.decimal(value);
    }

    @Nullable
    protected static Integer tryParseInt(@Nullable String s) {
        if (s == null) return null;
        // Surrounding whitespace is trimmed before parsing, so " 5 " gives 5. Empty text, decimals
        // like "1.5", and out-of-range values give null.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    @Nullable
    protected static Long tryParseLong(@Nullable String s) {
        if (s == null) return null;
        // The same rules as tryParseInt apply, but the range is long.
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    @Nullable
    protected static Double tryParseDouble(@Nullable String s) {
        if (s == null) return null;
        // Double.parseDouble accepts "NaN", "Infinity" and exponents such as "1e2". Callers that
        // need a finite number must check for that themselves.
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return null; }
    }
}
