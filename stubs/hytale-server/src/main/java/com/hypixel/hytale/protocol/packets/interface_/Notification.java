// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.server.core.util.MessageUtil;

/** The packet that shows a notification toast to a player. */
public class Notification {

    public FormattedMessage message;
    public FormattedMessage secondaryMessage;
    public String icon;
    public ItemWithAllMetadata item;
    public NotificationStyle style;
    public String tag;

    public Notification(FormattedMessage message, FormattedMessage secondaryMessage, String icon,
                        ItemWithAllMetadata item, NotificationStyle style, String tag) {
        this.message = message;
        this.secondaryMessage = secondaryMessage;
        this.icon = icon;
        this.item = item;
        this.style = style;
        this.tag = tag;
    }

    /** The toast as the console shows it. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Notification");
        if (style != null && style != NotificationStyle.Default) sb.append('(').append(style).append(')');
        sb.append(": ").append(MessageUtil.formatMessageToPlainString(message));
        String second = MessageUtil.formatMessageToPlainString(secondaryMessage);
        if (!second.isEmpty()) sb.append(" | ").append(second);
        if (icon != null) sb.append(" [icon ").append(icon).append(']');
        if (item != null) sb.append(" [item ").append(item.itemId).append(']');
        if (tag != null) sb.append(" {").append(tag).append('}');
        return sb.toString();
    }
}
