// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.stamp;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/** The registered stat namers, asked in registration order. */
public final class StatNamerRegistry {

    private static final List<StatNamer> NAMERS = new CopyOnWriteArrayList<>();

    private StatNamerRegistry() {}

    public static void register(@Nonnull StatNamer namer) {
        NAMERS.add(namer);
    }

    /** The line for one stat: the first namer's, else {@code +points statId}. */
    @Nonnull
    public static Message name(@Nonnull String statId, double points) {
        for (StatNamer n : NAMERS) {
            Message m = n.name(statId, points);
            if (m != null) return m;
        }
        String num = points == Math.rint(points) ? Long.toString((long) points) : Double.toString(points);
        return Message.raw((points >= 0 ? "+" : "") + num + " " + statId);
    }
}
