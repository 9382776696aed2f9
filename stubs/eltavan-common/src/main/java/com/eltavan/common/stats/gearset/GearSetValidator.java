// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.stats.gearset;

import com.eltavan.common.inventory.ItemIds;
import com.eltavan.common.stats.StatChannels;
import com.eltavan.common.validation.Finding;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Audits the gear sets in {@code mods/ziggfreedcommon/gear-sets.json}:
 * {@code {"<SetId>": {"Items": ["<itemId>", ...], "Bonuses": {"<pieces>": {"<statId>": amount}}}}}.
 * Unknown items and stats, set bonuses needing more pieces than the set has, and sets without items or
 * bonuses are reported.
 */
public final class GearSetValidator {

    public static final String DOMAIN = "gear_set";
    static final Path FILE = Paths.get("mods", "ziggfreedcommon", "gear-sets.json");

    private GearSetValidator() {}

    @Nonnull
    public static List<Finding> audit() {
        List<Finding> out = new ArrayList<>();
        if (!Files.isRegularFile(FILE)) return out;
        JsonElement root;
        try {
            root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            out.add(Finding.error(DOMAIN, "UNREADABLE", FILE + " could not be read: " + e.getMessage(), null));
            return out;
        }
        if (!root.isJsonObject()) {
            out.add(Finding.error(DOMAIN, "UNREADABLE", FILE + " is not a JSON object", null));
            return out;
        }
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
            String id = e.getKey();
            if (!e.getValue().isJsonObject()) {
                out.add(Finding.error(DOMAIN, "NOT_AN_OBJECT", "Gear set '" + id + "' is not an object", id));
                continue;
            }
            audit(id, e.getValue().getAsJsonObject(), out);
        }
        return out;
    }

    private static void audit(String id, JsonObject set, List<Finding> out) {
        int pieces = 0;
        if (set.has("Items") && set.get("Items").isJsonArray()) {
            for (JsonElement item : set.getAsJsonArray("Items")) {
                String itemId = item.isJsonPrimitive() ? item.getAsString() : null;
                pieces++;
                if (!ItemIds.exists(itemId)) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_ITEM",
                            "Gear set '" + id + "' names the item '" + itemId + "', which is not loaded", id));
                }
            }
        }
        if (pieces == 0) out.add(Finding.error(DOMAIN, "NO_ITEMS", "Gear set '" + id + "' has no Items", id));
        if (!set.has("Bonuses") || !set.get("Bonuses").isJsonObject() || set.getAsJsonObject("Bonuses").size() == 0) {
            out.add(Finding.warning(DOMAIN, "NO_BONUSES", "Gear set '" + id + "' grants no Bonuses", id));
            return;
        }
        for (Map.Entry<String, JsonElement> tier : set.getAsJsonObject("Bonuses").entrySet()) {
            int needed;
            try {
                needed = Integer.parseInt(tier.getKey().trim());
            } catch (NumberFormatException nfe) {
                out.add(Finding.error(DOMAIN, "BAD_PIECE_COUNT",
                        "Gear set '" + id + "' has the bonus key '" + tier.getKey() + "', which is not a piece count", id));
                continue;
            }
            if (needed < 1 || (pieces > 0 && needed > pieces)) {
                out.add(Finding.warning(DOMAIN, "UNREACHABLE_BONUS", "Gear set '" + id + "' grants a bonus at "
                        + needed + " pieces, but the set has " + pieces, id));
            }
            if (!tier.getValue().isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> stat : tier.getValue().getAsJsonObject().entrySet()) {
                if (StatChannels.indexOf(stat.getKey()) < 0) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_STAT", "Gear set '" + id + "' raises the stat '"
                            + stat.getKey() + "', which is not loaded", id));
                }
                if (!stat.getValue().isJsonPrimitive() || !stat.getValue().getAsJsonPrimitive().isNumber()) {
                    out.add(Finding.error(DOMAIN, "BAD_AMOUNT", "Gear set '" + id + "' gives the stat '"
                            + stat.getKey() + "' a value that is not a number", id));
                }
            }
        }
    }
}
