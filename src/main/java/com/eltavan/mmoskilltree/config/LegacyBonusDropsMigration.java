package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltavan.mmoskilltree.asset.type.BonusDropsAsset;
import com.eltavan.mmoskilltree.util.JsonKeys;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One-shot migration of the two drop tables that have collapsed into one.
 *
 * <p>{@code mob-drops.json} (drops from a killed mob) and {@code luck-loot.json}
 * (drops from a broken block) are folded into {@code bonus-drops.json}, with
 * {@code When.Kind} choosing whether the pattern reads a killed mob's id or a
 * broken block's id.
 *
 * <p>Luck-loot entries without a {@code Notify} get one that is enabled;
 * mob-drops entries bring their {@code Notify} as written.
 *
 * <p>Merge, not overwrite: any row already written in {@code bonus-drops.json}
 * wins and is left untouched. Carried lucky-find rows get a {@code Luck_*} id,
 * mob-drop rows keep their (renamed) id; either is collision-suffixed if needed.
 */
public final class LegacyBonusDropsMigration {

    public static final String LUCK_FILE = "luck-loot.json";
    public static final String MOB_DROPS_FILE = "mob-drops.json";
    public static final String TARGET_FILE = "bonus-drops.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Bare ids an older {@code luck-loot.json} might carry that read as items
     * ({@code Items}); any other bare id reads as a drop list.
     */
    private static final Set<String> LEGACY_ITEM_DROPS = Set.of(
        "Ore_Copper", "Ore_Iron", "Ore_Silver", "Ore_Gold", "Ore_Cobalt",
        "Ore_Mithril", "Ore_Adamantite", "Ore_Thorium", "Ore_Onyxium", "Ore_Prisma");

    /**
     * Older key spellings a {@code luck-loot.json} entry might carry its drop
     * under, with the leaf each reads as.
     */
    private static final Map<String, String> LEGACY_DROP_KEYS = new LinkedHashMap<>();
    static {
        LEGACY_DROP_KEYS.put("DropList", "DropLists");
        LEGACY_DROP_KEYS.put("Drop", "DropLists");
        LEGACY_DROP_KEYS.put("Lootable", "Lootables");
        LEGACY_DROP_KEYS.put("Item", "Items");
    }

    /** Explanation logged when an override is re-filed under a row's current id. */
    public static final String RENAMED_ROW_IDS_NOTE =
        "The jar's shipped bonus-drop rows are keyed under one Mmo_ convention "
            + "(Mmo_Ore_Adamantite, Mmo_Vortex_Charm, Mmo_Trork_Kill, ...), so an "
            + "override keyed by a row's old id is re-filed under the id that row "
            + "answers to now.";

    /**
     * Old shipped row ids, lower-cased, mapped to the id each row answers to
     * now: the {@code Luck_Ore_<X>} rows became {@code Mmo_Ore_<X>}, plus two
     * other renamed rows. An id absent from the map is unchanged.
     */
    private static final Map<String, String> RENAMED_ROW_IDS = buildRenamedRowIds();

    @Nonnull
    private static Map<String, String> buildRenamedRowIds() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String ore : new String[] {
            "Copper", "Iron", "Silver", "Gold", "Cobalt", "Mithril", "Adamantite",
            "Thorium", "Onyxium", "Prisma", "Thorium_Mud_Cracked",
            "Cobalt_Slate_Cracked", "Adamantite_Magma_Cracked", "Iron_Basalt_Cracked" }) {
            m.put("luck_ore_" + ore.toLowerCase(Locale.ROOT), "Mmo_Ore_" + ore);
        }
        m.put("mmo_vortex_charm", "Mmo_Vortex_Charm");
        m.put("trork_bonus", "Mmo_Trork_Kill");
        return m;
    }

    @Nonnull
    static String renamedId(@Nonnull String id) {
        String mapped = RENAMED_ROW_IDS.get(id.toLowerCase(Locale.ROOT));
        return mapped != null ? mapped : id;
    }

    private LegacyBonusDropsMigration() {}

    public static void run(@Nonnull Path dir) {
        try {
            // Renamed old ids are re-filed before the legacy files are read, so the owner id set
            // built below already holds current ids and carried rows collide with them correctly.
            // This runs even when neither legacy file exists.
            rekeyOwnerRows(dir.resolve(TARGET_FILE));
            Path luck = dir.resolve(LUCK_FILE);
            Path mobDrops = dir.resolve(MOB_DROPS_FILE);
            boolean hasLuck = Files.exists(luck);
            boolean hasMobDrops = Files.exists(mobDrops);
            // With neither legacy file present nothing is written or retired, so a second run
            // after retirement is a no-op apart from the re-keying.
            if (!hasLuck && !hasMobDrops) return;

            // Re-read after the re-key so the rows reflect any ids it moved on disk.
            Map<String, JsonElement> rows = readExistingRows(dir.resolve(TARGET_FILE));
            // Ids already written in bonus-drops.json before the carry: a carried
            // row naming one of them is left behind, since what is written wins.
            Set<String> ownerIds = lowerCased(rows.keySet());
            // Luck rows are carried before mob rows, so on a clash the mob row takes the numeric
            // suffix.
            int carried = 0;
            if (hasLuck) carried += convertLuckFile(luck, rows, ownerIds);
            if (hasMobDrops) carried += convertMobDropsFile(mobDrops, rows, ownerIds);

            // Written before the legacy files are retired: if writing throws, the catch below
            // leaves both legacy files in place.
            writeTarget(dir.resolve(TARGET_FILE), rows);
            SafeLog.info("Bonus drops: carried " + carried + " override(s) into " + TARGET_FILE);

            // Retirement backs the legacy files up under backup, so they are not read again on the
            // next run.
            LegacyOwnerFile.of(LUCK_FILE, MOB_DROPS_FILE).in(dir).backup(dir.resolve("backup"))
                .headline("Lucky finds and mob bonus drops are one table now")
                .replacement("Every override was carried into mods/mmoskilltree/"
                    + TARGET_FILE
                    + ", where each row names the moment it answers for (BreakBlock or"
                    + " KillMob). The shipped rows live in the jar and in packs under"
                    + " Server/MMOSkillTree/BonusDrops/, and are re-tuned by naming their"
                    + " id in that file.")
                .retire();
        } catch (Throwable t) {
            // Throwable is caught so a failed carry never stops startup; the legacy files stay as
            // they are and the next run tries again.
            SafeLog.severe("Could not fold the older drop files into bonus-drops.json,"
                + " so they were left exactly as they are: " + t.getMessage());
        }
    }

    /**
     * Re-files every override whose key is a shipped row's old id under the id
     * that row answers to now. An override whose current id is already written
     * in the file is left as it is; ids absent from {@link #RENAMED_ROW_IDS}
     * are untouched.
     */
    private static void rekeyOwnerRows(@Nonnull Path target) throws Exception {
        // With no target file there is nothing to re-key.
        if (!Files.exists(target)) return;
        Map<String, JsonElement> rows = readExistingRows(target);
        if (rows.isEmpty()) return;
        Map<String, JsonElement> out = new LinkedHashMap<>();
        Set<String> lowerIds = lowerCased(rows.keySet());
        boolean moved = false;
        for (Map.Entry<String, JsonElement> e : rows.entrySet()) {
            String id = e.getKey();
            String renamed = renamedId(id);
            // Ids not in the rename map keep their place and value.
            if (renamed.equals(id)) {
                out.put(id, e.getValue());
                continue;
            }
            // A case-only difference is the same row: a rename, not a supersession.
            if (!lowerIds.contains(renamed.toLowerCase(Locale.ROOT))
                    || renamed.equalsIgnoreCase(id)) {
                out.put(renamed, e.getValue());
                moved = true;
                SafeLog.info("Bonus drops: override '" + id
                    + "' is filed under '" + renamed + "' now. " + RENAMED_ROW_IDS_NOTE);
            } else {
                SafeLog.info("Bonus drops: override '" + id + "' names an old row id, "
                    + "and '" + renamed + "' is already written in " + TARGET_FILE
                    + " - what is written under the current id wins, so '" + id
                    + "' was left as it is for you to fold or delete.");
                // The old key is kept so no authored data is lost when the current id is already
                // taken.
                out.put(id, e.getValue());
            }
        }
        // The file is only rewritten when at least one key moved, so an untouched file keeps its
        // formatting.
        if (moved) writeTarget(target, out);
    }

    @Nonnull
    private static Map<String, JsonElement> readExistingRows(@Nonnull Path target) {
        Map<String, JsonElement> rows = new LinkedHashMap<>();
        // A missing file yields an empty table; an unreadable one throws, so it is never
        // overwritten and the caller leaves every file as it is.
        if (!Files.exists(target)) return rows;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(target, StandardCharsets.UTF_8));
            if (root != null && root.isJsonObject()) {
                JsonObject table = JsonKeys.getObject(root.getAsJsonObject(), "drops");
                if (table != null) {
                    for (Map.Entry<String, JsonElement> e : table.entrySet()) rows.put(e.getKey(), e.getValue());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the existing " + TARGET_FILE
                + ": " + e.getMessage(), e);
        }
        return rows;
    }

    private static void writeTarget(@Nonnull Path target, @Nonnull Map<String, JsonElement> rows) throws Exception {
        JsonObject root = new JsonObject();
        // Always writes schemaVersion 1 and only the "drops" table; any other top-level key in an
        // existing file is not kept.
        root.addProperty("schemaVersion", 1);
        JsonObject table = new JsonObject();
        for (Map.Entry<String, JsonElement> e : rows.entrySet()) table.add(e.getKey(), e.getValue());
        root.add("drops", table);
        Path parent = target.getParent();
        if (parent != null) Files.createDirectories(parent);
        Files.writeString(target, GSON.toJson(root), StandardCharsets.UTF_8);
    }

    // ===== luck-loot.json: block-break drops ===============================

    private static int convertLuckFile(@Nonnull Path file,
                                       @Nonnull Map<String, JsonElement> rows,
                                       @Nonnull Set<String> ownerIds) throws Exception {
        JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        if (root == null || !root.isJsonObject()) return 0;
        JsonObject o = root.getAsJsonObject();
        JsonObject table = JsonKeys.getObject(o, "luckLootTable");
        if (table == null) return 0;
        // A missing or older schema version means the entries use the older spellings.
        JsonElement version = JsonKeys.get(o, "schemaVersion");
        // A non-numeric primitive here makes getAsInt throw, which aborts the whole run through
        // the caller's catch.
        boolean olderSpelling = version == null || !version.isJsonPrimitive()
            || version.getAsInt() < 3;

        int carried = 0;
        // Patterns whose ids clash with rows carried earlier in this pass get a
        // numeric suffix from freeId.
        for (Map.Entry<String, JsonElement> e : table.entrySet()) {
            String pattern = e.getKey();
            JsonElement authored = e.getValue();
            // Keys starting with "$" are metadata, not patterns, and null entries carry nothing.
            if (pattern.startsWith("$") || authored == null || authored.isJsonNull()) continue;

            // Example: pattern "Ore_Iron" gives "Luck_Ore_Iron", which the rename map turns into
            // "Mmo_Ore_Iron".
            String base = renamedId("Luck_" + sanitize(pattern));
            String id = carryId(rows, ownerIds, base);
            if (id == null) {
                SafeLog.info("Bonus drops: lucky-find pattern '" + pattern + "' was"
                    + " left where it is: row '" + base + "' is already written in "
                    + TARGET_FILE + ", and what is written there wins.");
                continue;
            }

            JsonObject body = luckBody(pattern, authored, olderSpelling);
            // An entry in none of the known forms is skipped without a log line and is not
            // counted.
            if (body == null) continue;

            rows.put(id, body);
            carried++;
            SafeLog.info("Bonus drops: lucky-find pattern '" + pattern + "' is now row '"
                + id + "', matching '" + wrap(pattern) + "' when a block is broken.");
        }
        return carried;
    }

    @Nullable
    private static JsonObject luckBody(@Nonnull String pattern,
                                       @Nonnull JsonElement authored, boolean olderSpelling) {
        JsonObject body = new JsonObject();
        body.add("When", when(BonusDropsAsset.Kind.BREAK_BLOCK, wrap(pattern)));

        // Entry forms, most specific first: the disabled sentinel, then the older
        // spellings rewritten, then the spelled mapping ("Loot"/"Chance"/"Notify").
        if (isDisabledSentinel(authored)) {
            body.addProperty("Enabled", false);
            return body;
        }
        JsonElement current = olderSpelling ? rewriteOlderLuckEntry(pattern, authored) : authored;
        if (isDisabledSentinel(current)) {
            body.addProperty("Enabled", false);
            return body;
        }
        // A rewritten blank id arrives here as an empty object and becomes a row with only When
        // and an enabled Notify.
        if (!current.isJsonObject()) return null; // an entry in none of the forms is dropped

        JsonObject entry = current.getAsJsonObject();
        copyIfPresent(entry, body, "Loot");
        copyIfPresent(entry, body, "Chance");
        copyIfPresent(entry, body, "Enabled");
        // An entry without a Notify gets one that is enabled.
        if (!JsonKeys.has(entry, "Notify")) {
            JsonObject note = new JsonObject();
            note.addProperty("Enabled", true);
            body.add("Notify", note);
        } else {
            copyIfPresent(entry, body, "Notify");
        }
        return body;
    }

    /**
     * Rewrites one older-spelling {@code luck-loot.json} entry to the current
     * spelling, logging what it reads as.
     *
     * <ul>
     *   <li>A bare id reads as {@code Items} when it is one of
     *       {@link #LEGACY_ITEM_DROPS}, otherwise as {@code DropLists}.
     *   <li>An object without {@code Loot} carrying one of the
     *       {@link #LEGACY_DROP_KEYS} re-files under that key's leaf, keeping its
     *       {@code Chance}.
     * </ul>
     *
     * @return the rewritten entry, or the entry unchanged when no rewrite applies
     */
    @Nonnull
    private static JsonElement rewriteOlderLuckEntry(@Nonnull String pattern,
                                                      @Nonnull JsonElement authored) {
        if (authored.isJsonPrimitive()) {
            String id = authored.getAsString();
            // A blank string becomes an empty object so it is carried as a row with no loot rather
            // than dropped.
            if (id.isBlank()) return new JsonObject(); // an empty entry carries no loot
            String leaf = LEGACY_ITEM_DROPS.contains(id)
                ? "Items" : "DropLists";
            return logLeaf(pattern, id, leaf, entry(loot(leaf, id), null));
        }
        if (!authored.isJsonObject()) return authored;

        JsonObject o = authored.getAsJsonObject();
        // An entry that already has Loot is in the current shape even under an older schema
        // version.
        if (JsonKeys.has(o, "Loot")) return authored;
        JsonObject chance = JsonKeys.getObject(o, "Chance");
        // LEGACY_DROP_KEYS keeps insertion order, so when several aliases are present "DropList"
        // wins over "Drop", then "Lootable", then "Item".
        for (Map.Entry<String, String> alias : LEGACY_DROP_KEYS.entrySet()) {
            JsonElement e = JsonKeys.get(o, alias.getKey());
            if (e != null && e.isJsonPrimitive() && !e.getAsString().isBlank()) {
                String id = e.getAsString();
                return logLeaf(pattern, id, alias.getValue(),
                    entry(loot(alias.getValue(), id), chance));
            }
        }
        return authored;
    }

    /** Logs, for the operator, which leaf an older entry's id was read as. */
    @Nonnull
    private static JsonElement logLeaf(@Nonnull String pattern, @Nonnull String id,
                                       @Nonnull String leaf, @Nonnull JsonElement converted) {
        SafeLog.info("Bonus drops: lucky-find pattern '" + pattern + "': '" + id
            + "' now reads as " + describe(leaf) + ". Re-author the row if it was meant"
            + " as something else.");
        return converted;
    }

    @Nonnull
    private static String describe(@Nonnull String leaf) {
        // Any leaf other than the two named reads as an item, which covers "Items".
        return switch (leaf) {
            case "Lootables" -> "a shared loot table";
            case "DropLists" -> "a native drop list";
            default -> "an item";
        };
    }

    /** {@code Loot} for one granted leaf — the id lands inside the leaf's own array. */
    @Nonnull
    private static JsonObject loot(@Nonnull String leaf, @Nonnull String id) {
        JsonObject block = new JsonObject();
        JsonArray ids = new JsonArray();
        // Lootables sits directly in Loot; Items and DropLists sit inside a single roll's Grants.
        // Example: Items with "Ore_Iron" gives Rolls [ { Grants { Items [ { Item: Ore_Iron } ] } }
        // ].
        if ("Lootables".equals(leaf)) {
            ids.add(id);
            block.add("Lootables", ids);
            return block;
        }
        JsonObject grants = new JsonObject();
        if ("Items".equals(leaf)) {
            JsonObject item = new JsonObject();
            item.addProperty("Item", id);
            ids.add(item);
        } else {
            ids.add(id);
        }
        grants.add(leaf, ids);
        JsonObject roll = new JsonObject();
        roll.add("Grants", grants);
        JsonArray rolls = new JsonArray();
        rolls.add(roll);
        block.add("Rolls", rolls);
        return block;
    }

    @Nonnull
    private static JsonObject entry(@Nonnull JsonObject loot, @Nullable JsonObject chance) {
        JsonObject out = new JsonObject();
        out.add("Loot", loot);
        if (chance != null) out.add("Chance", chance);
        return out;
    }

    // ===== mob-drops.json: kill drops ======================================

    private static int convertMobDropsFile(@Nonnull Path file,
                                           @Nonnull Map<String, JsonElement> rows,
                                           @Nonnull Set<String> ownerIds) throws Exception {
        JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        if (root == null || !root.isJsonObject()) return 0;
        JsonObject table = JsonKeys.getObject(root.getAsJsonObject(), "drops");
        if (table == null) return 0;

        int carried = 0;
        for (Map.Entry<String, JsonElement> e : table.entrySet()) {
            String authoredId = e.getKey();
            JsonElement authored = e.getValue();
            // Only object entries are carried; a bare or null mob-drops entry is skipped without a
            // log line.
            if (authoredId.startsWith("$") || authored == null || !authored.isJsonObject()) continue;

            // An override keyed by a shipped row's old id is carried under its current id.
            String id = carryId(rows, ownerIds, renamedId(authoredId));
            if (id == null) {
                SafeLog.info("Bonus drops: mob-drop override '" + authoredId + "' was left"
                    + " where it is: that row is already written in " + TARGET_FILE
                    + ", and what is written there wins.");
                continue;
            }

            JsonObject body = mobBody(authored.getAsJsonObject());
            rows.put(id, body);
            carried++;
            JsonObject when = JsonKeys.getObject(body, "When");
            String match = when == null ? null : stringOf(when, "Match");
            String filed = id.equals(authoredId)
                ? "'" + authoredId + "' keeps its id and "
                : "'" + authoredId + "' is now row '" + id + "' and ";
            SafeLog.info("Bonus drops: mob-drop override " + filed + (match == null
                ? "keeps the pattern of the row it overrides."
                : "now matches '" + match + "' when a mob is killed."));
        }
        return carried;
    }

    @Nonnull
    private static JsonObject mobBody(@Nonnull JsonObject authored) {
        JsonObject body = new JsonObject();
        String mob = stringOf(authored, "Mob");
        // Without a Mob the row gets no When, so it keeps the pattern of the shipped row it
        // overrides.
        if (mob != null) body.add("When", when(BonusDropsAsset.Kind.KILL_MOB, wrap(mob)));
        copyIfPresent(authored, body, "Loot");
        copyIfPresent(authored, body, "Chance");
        copyIfPresent(authored, body, "Notify");
        copyIfPresent(authored, body, "Enabled");
        return body;
    }

    // ===== shared ===========================================================

    @Nonnull
    private static JsonObject when(@Nonnull BonusDropsAsset.Kind kind, @Nonnull String match) {
        JsonObject when = new JsonObject();
        when.addProperty("Kind", kind.token());
        when.addProperty("Match", match);
        return when;
    }

    /**
     * A bare name is wrapped in asterisks so it matches as a substring. Patterns
     * that author their own asterisks pass through verbatim.
     */
    @Nonnull
    static String wrap(@Nullable String bare) {
        String trimmed = bare == null ? "" : bare.trim();
        // A blank pattern matches everything.
        if (trimmed.isEmpty()) return "*";
        if (trimmed.indexOf('*') >= 0) return trimmed;
        return "*" + trimmed + "*";
    }

    /** A pattern becomes its id's word: non-alphanumerics collapse to single {@code _}. */
    @Nonnull
    static String sanitize(@Nonnull String pattern) {
        StringBuilder sb = new StringBuilder();
        // Starting as if after a separator drops leading separators. Example: "  iron--ore!" gives
        // "iron_ore".
        boolean lastWasSeparator = true;
        for (char c : pattern.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
                lastWasSeparator = false;
            } else if (!lastWasSeparator) {
                sb.append('_');
                lastWasSeparator = true;
            }
        }
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '_') sb.setLength(sb.length() - 1);
        // A pattern with no letters or digits, such as "*", becomes "Any".
        return sb.length() == 0 ? "Any" : sb.toString();
    }

    /**
     * The id a carried row may take, or {@code null} when {@code base} is
     * already written in the owner file, whose row wins.
     */
    @Nullable
    private static String carryId(@Nonnull Map<String, JsonElement> rows, @Nonnull Set<String> ownerIds,
                                  @Nonnull String base) {
        // Only ids present in the owner file before this carry are a hard block; clashes with rows
        // carried in this pass get a suffix from freeId instead.
        if (ownerIds.contains(base.toLowerCase(Locale.ROOT))) return null;
        return freeId(rows, base);
    }

    @Nonnull
    private static Set<String> lowerCased(@Nonnull Set<String> ids) {
        Set<String> out = new LinkedHashSet<>();
        for (String id : ids) out.add(id.toLowerCase(Locale.ROOT));
        return out;
    }

    @Nonnull
    private static String freeId(@Nonnull Map<String, JsonElement> rows, @Nonnull String base) {
        // Comparison ignores case, so "Luck_Iron" and "luck_iron" count as the same row. Example:
        // with base and base_2 taken, base_3 is returned.
        if (!containsIgnoringCase(rows, base)) return base;
        for (int n = 2; n < 1000; n++) {
            String candidate = base + "_" + n;
            if (!containsIgnoringCase(rows, candidate)) return candidate;
        }
        // Reached only when suffixes 2 through 999 are all taken.
        return base + "_" + System.nanoTime(); // pathological; uniqueness is the only contract
    }

    private static boolean containsIgnoringCase(@Nonnull Map<String, JsonElement> rows, @Nonnull String id) {
        String needle = id.toLowerCase(Locale.ROOT);
        for (String key : rows.keySet()) if (key.toLowerCase(Locale.ROOT).equals(needle)) return true;
        return false;
    }

    @Nullable
    private static String stringOf(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement value = JsonKeys.get(o, key);
        return (value != null && value.isJsonPrimitive()) ? value.getAsString() : null;
    }

    private static boolean isDisabledSentinel(@Nullable JsonElement value) {
        return value != null && value.isJsonPrimitive()
            && "__DISABLED__".equals(value.getAsString());
    }

    private static void copyIfPresent(@Nonnull JsonObject from, @Nonnull JsonObject to, @Nonnull String key) {
        JsonElement value = JsonKeys.get(from, key);
        // A JSON null is treated as absent and not copied.
        if (value != null && !value.isJsonNull()) to.add(key, value);
    }
}
