/*
 * Renders an admin-only list of UI themes, with palette swatches, lock badges and activate
 * buttons, and handles the button events those rows send back. build reads UIThemeConfig and
 * EntitlementGate on every render and appends one row per theme id that has a record. Each
 * activate button carries its theme id in an event payload, which ThemeEventData.CODEC decodes.
 * handleDataEvent checks admin permission and the lock again before calling setActiveTheme, shows
 * a toast with the result, then reopens this same page so build runs again and the active
 * highlight moves.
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
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.ui.theme.ThemeRecord;
import com.eltavan.common.ui.toast.ToastKind;
import com.eltavan.mmoskilltree.config.UIThemeConfig;
import com.eltavan.mmoskilltree.i18n.LocalizationConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.license.EntitlementGate;
import com.eltavan.mmoskilltree.pages.ToastablePage;
import com.eltavan.mmoskilltree.pages.render.ThemeRetint;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The administrative UI-theme switcher. Each row previews the theme's palette and, for premium themes
 * while the custom menu UI is not enabled, shows locked.
 *
 * <p>A locked row cannot be activated on the click; only admins may activate a theme.
 */
public class ThemePickerPage extends ToastablePage<ThemePickerPage.ThemeEventData> {

    /**
     * Appended once per theme into #ThemeList; each copy is then addressed by its index in that
     * list.
     */
    private static final String ROW_TEMPLATE = "Pages/ThemeRow.ui";
    /**
     * Neutral swatch colour used when a palette entry is absent or not in #RRGGBB form.
     */
    private static final String SWATCH_FALLBACK = "#3a4250";

    public ThemePickerPage(@Nonnull PlayerRef playerRef) {
        // The codec turns each client event payload into a ThemeEventData before handleDataEvent
        // receives it.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, ThemeEventData.CODEC);
    }

    /** Open the picker for a player. Returns false when the player has no PlayerRef yet. */
    public static boolean openFor(@Nonnull Player player, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull Store<EntityStore> store) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        // The player has no PlayerRef yet, so no page is opened and the caller learns it from the
        // false result.
        if (playerRef == null) return false;
        player.getPageManager().openCustomPage(ref, store, new ThemePickerPage(playerRef));
        return true;
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store) {
        // Append the page layout, re-tinted for the current theme's frame.
        ThemeRetint.appendThemed(cmd, "Pages/ThemePickerPage.ui", ThemeRetint.frame());
        // Draws the toast state kept by ToastablePage into this render, so a toast set in
        // handleDataEvent shows once the page is reopened.
        renderToastInto(cmd);
        // Back and Close are bound before the permission check, so a non-admin who sees the denial
        // title can still leave the page.
        bindNav(events);
        cmd.set("#BackButton.Text", Msg.tr("ui.button.back"));

        Player player = store.getComponent(ref, Player.getComponentType());
        // A missing Player component counts as no permission; the list is hidden and no rows are
        // appended.
        if (player == null || !PermissionUtil.hasAdminPermission(player)) {
            cmd.set("#PageTitle.TextSpans", Msg.tr("ui.admin.no_permission"));
            cmd.set("#ThemeList.Visible", false);
            return;
        }
        cmd.set("#PageTitle.TextSpans", Msg.tr("ui.menu_theme.page_title"));

        UIThemeConfig config = UIThemeConfig.getInstance();

        // Read once per render, so every row in one render judges its lock against the same
        // entitlement value.
        boolean entitled = EntitlementGate.isCustomMenuUiEnabled();
        String activeId = config.getActiveThemeId();
        boolean applied = config.isApplied();
        boolean anyLocked = false;

        // Counts only the rows actually appended, not the ids skipped for lacking a record, so it
        // stays equal to the row's index in #ThemeList. For ids [a, b, c] where b has no record, a
        // gets index 0 and c gets index 1.
        int i = 0;
        for (String id : config.getThemeIds()) {
            ThemeRecord rec = config.getThemeRecord(id);
            if (rec == null) continue;
            // Only a premium theme is locked, and only while the custom menu UI is not enabled.
            boolean locked = rec.premium && !entitled;
            boolean active = id.equals(activeId);
            anyLocked |= locked;
            appendRow(cmd, events, rec, i, active, applied, locked);
            i++;
        }

        // The upgrade hint appears only when at least one row was drawn locked.
        if (anyLocked) {
            cmd.set("#FooterHint.Visible", true);
            cmd.set("#FooterHint.TextSpans", Msg.tr("ui.menu_theme.upgrade_hint"));
        }
    }

    private void appendRow(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                           @Nonnull ThemeRecord rec, int i, boolean active, boolean applied, boolean locked) {
        cmd.append("#ThemeList", ROW_TEMPLATE);
        // Valid only because the row was appended just above and rows go in the order that i
        // counts.
        String sel = "#ThemeList[" + i + "]";

        cmd.set(sel + " #ThemeName.TextSpans", themeNameMsg(rec, rec.id));

        // Palette swatches: a small strip previewing the theme's three anchor colours.
        swatch(cmd, sel + " #Swatch0", rec.palette != null ? rec.palette.primary : null);
        swatch(cmd, sel + " #Swatch1", rec.palette != null ? rec.palette.accent : null);
        swatch(cmd, sel + " #Swatch2", rec.palette != null ? rec.palette.background : null);

        // The badge does not depend on the active flag, so the active theme can also show as
        // locked.
        if (locked) {
            cmd.set(sel + " #LockBadge.Visible", true);
            cmd.set(sel + " #LockBadge.TextSpans", Msg.tr("ui.menu_theme.locked_tag"));
        }

        // The active row hides its button, so it sends no activate event for the theme already
        // chosen.
        if (active) {
            cmd.set(sel + " #ActiveTag.Visible", true);
            if (applied) {
                cmd.set(sel + " #ActiveTag.TextSpans", Msg.tr("ui.menu_theme.active_tag"));
            } else {
                // The selected theme isn't applied yet; say so rather than implying it's live.
                cmd.set(sel + " #ActiveTag.TextSpans", Msg.tr("ui.menu_theme.selected_not_applied"));
                // Orange text sets the selected-but-not-applied state apart from a live active
                // theme.
                cmd.set(sel + " #ActiveTag.Style.TextColor", "#ffaa4a");
            }
            cmd.set(sel + " #ActivateBtn.Visible", false);
        } else {
            cmd.set(sel + " #ActivateBtn.Text", Msg.tr("ui.menu_theme.btn_activate"));
            // A locked button is only painted locked; its click is still bound below, and
            // handleDataEvent answers it with a warning toast.
            if (locked) UIUtil.paintButtonLocked(cmd, sel + " #ActivateBtn");
            // The keys Action, ThemeId and Locked match the keys that ThemeEventData.CODEC reads.
            events.addEventBinding(CustomUIEventBindingType.Activating, sel + " #ActivateBtn",
                    EventData.of("Action", "activate").append("ThemeId", rec.id).append("Locked", locked ? "1" : "0"), false);
        }
    }

    /** Paint a palette swatch, falling back to a neutral slate when the colour is missing or malformed. */
    private static void swatch(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nullable String hex) {
        // Only exactly # plus six hex digits passes. For example, "#1a2B3c" is kept, while "#abc"
        // or "1a2b3c" falls back to the slate colour.
        String color = (hex != null && hex.matches("^#[0-9A-Fa-f]{6}$")) ? hex : SWATCH_FALLBACK;
        cmd.set(sel + ".Background.Color", color);
    }

    private void bindNav(@Nonnull UIEventBuilder events) {
        events.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton",
                EventData.of("Action", "back"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                EventData.of("Action", "close"), false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull ThemeEventData data) {
        // With a null player no page action runs, so close, back and activate all end without any
        // visible change.
        Player player = store.getComponent(ref, Player.getComponentType());
        if ("close".equals(data.action)) {
            // Page.None closes the custom page rather than opening another one.
            if (player != null) player.getPageManager().setPage(ref, store, Page.None);
            return;
        }
        if ("back".equals(data.action)) {
            // Back goes to AdminConfigPage, built with this page's own PlayerRef.
            if (player != null) player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(this.playerRef));
            return;
        }
        // Permission is checked here as well, because the check in build only decides what gets
        // drawn, not which events are handled.
        if (player != null && PermissionUtil.hasAdminPermission(player) && "activate".equals(data.action)
                && data.themeId != null) {
            ThemeRecord rec = UIThemeConfig.getInstance().getThemeRecord(data.themeId);
            // The lock is worked out again from the current config rather than from the payload's
            // Locked value. An unknown id gives a null record, which counts as unlocked and so
            // goes on to setActiveTheme.
            boolean locked = rec != null && rec.premium && !EntitlementGate.isCustomMenuUiEnabled();
            if (locked) {
                // Locked themes can't be activated; tell the admin instead of silently doing nothing.
                showToast(ToastKind.WARNING, Msg.tr("ui.menu_theme.not_enabled"));
            } else {
                // A false result leads to the unknown-theme error toast below, naming the id that
                // was sent.
                boolean ok = UIThemeConfig.getInstance().setActiveTheme(data.themeId);
                if (ok) {
                    showToast(ToastKind.SUCCESS, Msg.tr("ui.menu_theme.activated",
                            themeNameMsg(UIThemeConfig.getInstance().getThemeRecord(data.themeId), data.themeId)));
                } else {
                    showToast(ToastKind.ERROR, Msg.tr("cmd.theme.unknown", data.themeId));
                }
            }
        }
        // Re-render so the active highlight reflects the choice.
        if (player != null) player.getPageManager().openCustomPage(ref, store, this);
    }

    /**
     * The localized display name for a theme row. Uses the theme's own {@code displayNameKey} when it is
     * set, otherwise a per-theme {@code ui.menu_theme.name.<id>} key; falls back to the bare id when the
     * chosen key is not defined.
     */
    @Nonnull
    private static Message themeNameMsg(@Nullable ThemeRecord rec, @Nonnull String id) {
        // For a record with an empty displayNameKey and id "ocean", the key becomes
        // "ui.menu_theme.name.ocean"; if that key is not defined, the raw text "ocean" is shown
        // instead.
        String key = (rec != null && rec.displayNameKey != null && !rec.displayNameKey.isEmpty())
                ? rec.displayNameKey : "ui.menu_theme.name." + id;
        return LocalizationConfig.getInstance().hasKey(key) ? Msg.tr(key) : Msg.raw(id);
    }

    /**
     * Each field stays null when its key is absent from the payload, which is why handleDataEvent
     * checks themeId for null.
     */
    public static class ThemeEventData {
        public String action, themeId, locked;
        public static final BuilderCodec<ThemeEventData> CODEC = BuilderCodec.builder(ThemeEventData.class, ThemeEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (o, s, e) -> o.action = s, (o, e) -> o.action).add()
                .append(new KeyedCodec<>("ThemeId", Codec.STRING), (o, s, e) -> o.themeId = s, (o, e) -> o.themeId).add()
                .append(new KeyedCodec<>("Locked", Codec.STRING), (o, s, e) -> o.locked = s, (o, e) -> o.locked).add()
                .build();
    }
}
