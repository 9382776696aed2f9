// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.i18n;

import com.hypixel.hytale.server.core.Message;

import java.util.Locale;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Display names of the game's own things (items, NPC roles, zones): the server's translation when it has one,
 * else the id made readable by {@link #prettify}.
 */
public final class NativeNames {

    private NativeNames() {}

    /**
     * An item's name: a mod's own {@code items.<id>.name} key when {@code hasFullKey} knows it, else the
     * server's {@code server.items.<id>.name}, else the prettified id.
     */
    @Nonnull
    public static Message itemNameMsg(@Nonnull String itemId, @Nonnull Predicate<String> hasFullKey) {
        String id = itemId.trim();
        for (String key : new String[]{"items." + id + ".name", "server.items." + id + ".name"}) {
            if (hasFullKey.test(key) || LangCatalog.has(key)) return Message.translation(key);
        }
        return Message.raw(prettify(id));
    }

    /** An NPC role's name ({@code server.npcRoles.<role>.name}) or the prettified role id. */
    @Nonnull
    public static Message entityNameMsg(@Nonnull String roleId) {
        String key = "server.npcRoles." + roleId.trim() + ".name";
        return LangCatalog.has(key) ? Message.translation(key) : Message.raw(prettify(roleId));
    }

    /** A zone's name ({@code server.map.zone.<zone>}) or the prettified zone id. */
    @Nonnull
    public static Message zoneNameMsg(@Nonnull String zone) {
        String key = "server.map.zone." + zone.trim();
        return LangCatalog.has(key) ? Message.translation(key) : Message.raw(prettify(zone));
    }

    /**
     * A readable label from an id: the namespace before a colon is dropped, underscores, dashes and dots
     * become spaces, camel case is split and each word is capitalised ({@code Weapon_Sword_Iron} →
     * {@code Weapon Sword Iron}, {@code ns:fireBolt} → {@code Fire Bolt}). Null gives "".
     */
    @Nonnull
    public static String prettify(@Nullable String id) {
        if (id == null) return "";
        String s = id.trim();
        int colon = s.lastIndexOf(':');
        if (colon >= 0 && colon < s.length() - 1) s = s.substring(colon + 1);
        s = s.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replaceAll("[_\\-.]+", " ").trim();
        StringBuilder out = new StringBuilder();
        for (String word : s.split("\\s+")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return out.toString();
    }
}
