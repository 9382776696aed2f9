// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.almanac.asset;

import com.eltavan.common.almanac.page.AlmanacMenuTab;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The server owner's Almanac layer: the menu-tab knobs in {@code mods/EltavanCommon/Almanac/MenuTab.json}. */
public final class AlmanacOwnerLayers {

    private static final Path MENU_TAB = Paths.get("mods", "EltavanCommon", "Almanac", "MenuTab.json");

    private AlmanacOwnerLayers() {}

    @Nonnull
    public static Path menuTabFile() {
        return MENU_TAB;
    }

    /** Writes the knobs (atomically, through a temp file). False when the file cannot be written. */
    public static boolean writeMenuTab(@Nonnull AlmanacMenuTab.Knobs knobs) {
        JsonObject o = new JsonObject();
        o.addProperty("Show", knobs.show());
        o.addProperty("OnlyWhileLive", knobs.onlyWhileLive());
        try {
            Files.createDirectories(MENU_TAB.getParent());
            Path tmp = MENU_TAB.resolveSibling(MENU_TAB.getFileName() + ".tmp");
            Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, MENU_TAB, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The written knobs, or null when there is no owner file; an unreadable file also reads null. */
    @Nullable
    public static AlmanacMenuTab.Knobs readMenuTab() {
        if (!Files.isRegularFile(MENU_TAB)) return null;
        try (Reader r = Files.newBufferedReader(MENU_TAB, StandardCharsets.UTF_8)) {
            JsonElement el = JsonParser.parseReader(r);
            if (!el.isJsonObject()) return null;
            JsonObject o = el.getAsJsonObject();
            return new AlmanacMenuTab.Knobs(bool(o, "Show", true), bool(o, "OnlyWhileLive", false));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean bool(@Nonnull JsonObject o, @Nonnull String key, boolean fallback) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean() ? el.getAsBoolean() : fallback;
    }
}
