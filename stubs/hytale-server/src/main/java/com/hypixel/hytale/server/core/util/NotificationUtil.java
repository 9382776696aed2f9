// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.protocol.packets.interface_.Notification;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Sends notification toasts to a player's connection. */
public final class NotificationUtil {

    private NotificationUtil() {
    }

    public static void sendNotification(@Nonnull PacketHandler handler, @Nonnull Message message) {
        sendNotification(handler, message, null, null, null, NotificationStyle.Default, null);
    }

    public static void sendNotification(@Nonnull PacketHandler handler, @Nonnull Message message,
                                        @Nullable Message secondary) {
        sendNotification(handler, message, secondary, null, null, NotificationStyle.Default, null);
    }

    public static void sendNotification(@Nonnull PacketHandler handler, @Nonnull Message message,
                                        @Nullable Message secondary, @Nullable String iconPath) {
        sendNotification(handler, message, secondary, iconPath, null, NotificationStyle.Default, null);
    }

    public static void sendNotification(@Nonnull PacketHandler handler, @Nonnull Message message,
                                        @Nullable Message secondary, @Nullable ItemWithAllMetadata item) {
        sendNotification(handler, message, secondary, null, item, NotificationStyle.Default, null);
    }

    /** The full form: texts, an icon path or an item icon, a style and a tag naming the feed. */
    public static void sendNotification(@Nonnull PacketHandler handler, @Nonnull Message message,
                                        @Nullable Message secondary, @Nullable String iconPath,
                                        @Nullable ItemWithAllMetadata item, @Nullable NotificationStyle style,
                                        @Nullable String tag) {
        handler.writeNoCache(new Notification(message.getFormattedMessage(),
                secondary == null ? null : secondary.getFormattedMessage(), iconPath, item,
                style == null ? NotificationStyle.Default : style, tag));
    }
}
