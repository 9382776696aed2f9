/*
 * Builds one tooltip line for an item stat from the localized key
 * client.itemTooltip.stats.<statId>. Its value placeholder is filled with the points as formatted
 * by StatLineFormat, and the line is colored per stat by StatLineFormat.
 */
package com.eltavan.mmoskilltree.item;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.i18n.Msg;

import java.util.Map;

import javax.annotation.Nonnull;

public final class ItemEnhanceDisplay {

    private ItemEnhanceDisplay() {
    }

    @Nonnull
    public static Message statLineMsg(@Nonnull String statId, double points) {
        Message line = Msg.keyNamed(
            "client.itemTooltip.stats." + statId,
            Map.of("value", Msg.raw(StatLineFormat.formatPoints(points)))
        );
        return line.color(StatLineFormat.colorFor(statId));
    }
}
