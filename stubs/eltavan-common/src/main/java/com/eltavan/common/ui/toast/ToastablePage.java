// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.toast;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A custom page with a toast slot. The page paints its current toast in every build through
 * {@link #renderToastInto}; {@link #showToast} shows one in place. The last toastable page built for
 * a player is that player's active page, so toasts raised elsewhere ({@link #showOnActive}) land on
 * it; with no page open they fall back to a notification.
 */
public abstract class ToastablePage<T> extends InteractiveCustomUIPage<T> {

    /** Root of the toast slot every toastable page template carries. */
    public static final String TOAST = "#ZigToast";
    /** Template of one toast line, appended into {@code #ZigToast #ToastLines}. */
    public static final String LINE_TEMPLATE = "Common/ZigToastLine.ui";
    /** How long a toast stays up, in milliseconds. */
    public static final long SHOW_MS = 4000L;

    /** Each player's active toastable page, keyed by player uuid. */
    private static final Map<UUID, ToastablePage<?>> ACTIVE = new ConcurrentHashMap<>();

    @Nullable
    private ToastSpec toast;
    private long toastAt;

    protected ToastablePage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime,
                            @Nonnull BuilderCodec<T> eventDataCodec) {
        super(playerRef, lifetime, eventDataCodec);
    }

    /** Shows a toast on this page: kept for the next builds while it lasts and painted in place now. */
    protected void showToast(@Nonnull ToastSpec spec) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            // A higher-priority toast still on screen is not replaced by a lower one.
            if (toast != null && now - toastAt < SHOW_MS && toast.priority() > spec.priority()) return;
            toast = spec;
            toastAt = now;
        }
        if (isActive()) {
            UICommandBuilder cmd = new UICommandBuilder();
            renderToastInto(cmd);
            sendUpdate(cmd, new UIEventBuilder(), false);
        }
    }

    /** Shows a toast with a headline only. */
    protected void showToast(@Nonnull ToastKind kind, @Nonnull Message headline) {
        showToast(ToastSpec.of(kind, headline));
    }

    /**
     * Paints the current toast into the toast slot, or hides the slot when there is none or it
     * has run out. Building a page through this marks it as its player's active page.
     */
    protected void renderToastInto(@Nonnull UICommandBuilder cmd) {
        UUID id = playerRef.getUuid();
        if (id != null) ACTIVE.put(id, this);
        ToastSpec spec;
        synchronized (this) {
            if (toast != null && System.currentTimeMillis() - toastAt >= SHOW_MS) toast = null;
            spec = toast;
        }
        if (spec == null) {
            cmd.set(TOAST + ".Visible", false);
            return;
        }
        cmd.set(TOAST + ".Visible", true);
        cmd.set(TOAST + " #ToastAccent.Background", spec.kind().color());
        cmd.set(TOAST + " #ToastHeadline.TextSpans", spec.headline());
        cmd.set(TOAST + " #ToastHeadline.Style.TextColor", spec.kind().color());
        String icon = spec.icon();
        boolean hasIcon = icon != null && !icon.isEmpty();
        cmd.set(TOAST + " #ToastIcon.Visible", hasIcon);
        if (hasIcon) cmd.set(TOAST + " #ToastIcon.Slots", List.of(new ItemGridSlot(new ItemStack(icon, 1))));
        String list = TOAST + " #ToastLines";
        cmd.clear(list);
        List<ToastLine> lines = spec.lines();
        for (int i = 0; i < lines.size(); i++) {
            ToastLine line = lines.get(i);
            cmd.append(list, LINE_TEMPLATE);
            String row = list + "[" + i + "]";
            cmd.set(row + " #LineIcon.Visible", line.hasIcon());
            if (line.hasIcon()) {
                cmd.set(row + " #LineIcon.Slots", List.of(new ItemGridSlot(new ItemStack(line.itemId(), line.quantity()))));
            }
            cmd.set(row + " #LineText.TextSpans", line.text());
        }
    }

    /** Called by the server when the page is closed or replaced: it stops being the active page. */
    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        UUID id = playerRef.getUuid();
        if (id != null) ACTIVE.remove(id, this);
    }

    private boolean isActive() {
        UUID id = playerRef.getUuid();
        return id != null && ACTIVE.get(id) == this;
    }

    /** Whether the player has a toastable page open. */
    public static boolean isShowing(@Nullable UUID player) {
        return player != null && ACTIVE.containsKey(player);
    }

    /**
     * Shows a toast on the player's open toastable page. With none open, a non-silent toast is
     * sent as a notification instead. Returns whether the player was reached.
     */
    public static boolean showOnActive(@Nullable UUID player, @Nonnull ToastSpec spec) {
        if (player == null) return false;
        ToastablePage<?> page = ACTIVE.get(player);
        if (page != null) {
            page.showToast(spec);
            return true;
        }
        if (spec.isSilent()) return false;
        PlayerRef ref = Universe.get().getPlayer(player);
        if (ref == null) return false;
        NotificationUtil.sendNotification(ref.getPacketHandler(), spec.headline(), secondaryText(spec), null, null,
                styleOf(spec.kind()), null);
        return true;
    }

    /** The toast's lines as one text, one per line; {@code null} when it has none. */
    @Nullable
    static Message secondaryText(@Nonnull ToastSpec spec) {
        if (spec.lines().isEmpty()) return null;
        Message out = Message.empty();
        for (int i = 0; i < spec.lines().size(); i++) {
            if (i > 0) out.insert(Message.raw("\n"));
            out.insert(spec.lines().get(i).text());
        }
        return out;
    }

    /** The notification style closest to a toast kind. */
    @Nonnull
    static NotificationStyle styleOf(@Nonnull ToastKind kind) {
        return switch (kind) {
            case REWARD, SUCCESS -> NotificationStyle.Success;
            case WARNING -> NotificationStyle.Warning;
            case ERROR -> NotificationStyle.Danger;
            case INFO -> NotificationStyle.Default;
        };
    }
}
