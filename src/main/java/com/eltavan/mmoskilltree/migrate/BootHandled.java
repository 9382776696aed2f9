package com.eltavan.mmoskilltree.migrate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Census of the older-name files the mod's boot migrations fold, keep, back up or rename
 * themselves at their next start, each with the plain-language detail that explains its
 * disposal.
 *
 * <p>A file renamed in place keeps a {@code .legacy} suffix and a file moved to
 * {@code backup/} keeps a timestamped name: {@link #isResidue} recognizes both, and
 * {@link #canonicalNameOfResidue} recovers the canonical name they came from.
 */
public final class BootHandled {

    /** The {@code backup/} folder the boot migrations write to. */
    public static final String BACKUP_DIR = "backup";
    /**
     * Matched case-insensitively in canonicalNameOfResidue.
     */
    private static final String LEGACY_SUFFIX = ".legacy";

    /** The disposal of one older-name file. */
    private enum Disposal {
        /** Folded into a current file at boot, the source moved to a timestamped backup. */
        FOLDED_TO_BACKUP,
        /** Read as-is under the schema version it carries (no rename). Still "handled", just in place. */
        KEPT_IN_PLACE,
        /** Never parsed: moved to a timestamped backup wholesale. */
        BACKED_UP_UNREAD,
        /** Renamed in place to {@code <name>.legacy}: left on disk, inert, never read again. */
        RENAMED_IN_PLACE
    }

    /**
     * One older-name file, its disposal, and the plain-language detail for it.
     * {@link #describe} serves {@code sentence} verbatim.
     */
    private record Row(@Nonnull String name, @Nonnull Disposal disposal, @Nonnull String sentence) { }

    /** Possible owner shells of the commerce files; must be initialized before {@link #ROWS}. */
    public static final Set<String> COMMERCE_OWNER_FILES =
            Set.of("currencies.json", "bounty-board.json", "token-shop.json");

    /** Every older-name file the boot migrations handle. */
    private static final List<Row> ROWS = buildRows();

    /**
     * The String constants declared later (DEFAULTS_ECHO_DETAIL, PLACED_BLOCKS_FILE,
     * DIALOGUES_OWNER_LAYER_REPLACEMENT) can be read here only because they are compile-time
     * constants and so are inlined; making any of them computed at run time would leave it null
     * here.
     */
    @Nonnull
    private static List<Row> buildRows() {
        // Every row name must be written lower-case: lookups lower-case their input before
        // matching it against these names.
        List<Row> rows = new ArrayList<>();
        rows.add(new Row("luck-loot.json", Disposal.FOLDED_TO_BACKUP,
                "Folded into bonus-drops.json at boot, every override carried, then moved to a timestamped copy under backup/."));
        rows.add(new Row("mob-drops.json", Disposal.FOLDED_TO_BACKUP,
                "Folded into bonus-drops.json at boot, every override carried, then moved to a timestamped copy under backup/."));
        rows.add(new Row("defaults-luck-loot.json", Disposal.FOLDED_TO_BACKUP,
                "A generated reference copy the older lucky-find file wrote under _reference/; the mod deletes it from _reference/ at boot. Nothing to do."));
        rows.add(new Row("pending-quest-rewards.json", Disposal.FOLDED_TO_BACKUP,
                "Drained into pending-rewards.json at boot; anything filed under a player name rather than a uuid is named in the boot log."));
        rows.add(new Row("mob-drop-commands.json", Disposal.KEPT_IN_PLACE,
                "Read as it is, at schema version 4. Two fields that no longer do anything (requiredTier, retired at version 3, and delay, retired at version 4) are dropped on load, each named in the boot log; a pool's commands run immediately, in the order written."));
        rows.add(new Row("pending-xp-resets.json", Disposal.KEPT_IN_PLACE,
                "Read as it is, every start: the spool of XP resets waiting for offline players, drained as each one connects. A file still keyed by player NAMES is rewritten onto player UUIDs in place, one time; a name no known player resolves is left out of that rewrite but never lost - the old file is kept as a timestamped copy under backup/ and the boot log says to re-run the reset once each named player has connected."));
        rows.add(new Row("abilities.json", Disposal.BACKED_UP_UNREAD,
                "Moved to a timestamped copy under backup/ at boot, without being read: the JSON-blob ability format is retired."));
        rows.add(new Row("spawn-hub.json", Disposal.RENAMED_IN_PLACE,
                "Renamed to spawn-hub.json.legacy at boot. NPC placement is an authored asset now."));
        rows.add(new Row("quest-givers.json", Disposal.RENAMED_IN_PLACE,
                "Renamed to quest-givers.json.legacy at boot. NPC placement is an authored asset now."));
        rows.add(new Row("spawn-hub-placements.json", Disposal.RENAMED_IN_PLACE,
                "Renamed to spawn-hub-placements.json.legacy at boot. It was an internal spawn registry, and the placement engine keeps its own."));
        rows.add(new Row("elite-mobs.json", Disposal.KEPT_IN_PLACE,
                "Checked for at boot and reported once, never read and never deleted. Mob difficulty scaling lives in the MMO Mob Scaling sibling mod, which has its own settings and assets: re-tune it there."));
        // Owner-shell commerce files: renamed in place, never read.
        for (String name : COMMERCE_OWNER_FILES) {
            rows.add(new Row(name, Disposal.RENAMED_IN_PLACE,
                    "Renamed to " + name + ".legacy at boot, never read. Wallets, storefronts, "
                            + "their rotating shelves and boards of contracts are assets of the "
                            + "shared economy now (Server/EltavanCommon/{Currencies,Shops,"
                            + "ShopPools,ShopEntries,Boards,Bounties}), tuned from mods/"
                            + "ziggfreedcommon/{currencies,shops,shop-pools,boards}.json. Upload "
                            + "this folder to the web converter: it rewrites what has an owner "
                            + "layer (wallets, boards) into those files and quotes the shape for "
                            + "the rest (an offer is a pack asset now, addressed by file name)."));
        }
        // Dialogue overrides file: renamed in place, nothing carried automatically.
        rows.add(new Row("dialogues.json", Disposal.RENAMED_IN_PLACE,
                "Renamed to dialogues.json.legacy at boot, never read. Conversations are "
                        + "authored in one folder every mod on the server reads back "
                        + "(Server/EltavanCommon/Dialogues/<id>.json), so the owner layer over "
                        + "them belongs beside it. " + DIALOGUES_OWNER_LAYER_REPLACEMENT
                        + " Nothing is carried automatically, so a server that overrode a "
                        + "conversation keeps its own copy to check rather than having it change "
                        + "hands silently. A conversation that is really content is better shipped "
                        + "as its own file under Server/EltavanCommon/Dialogues/; upload this "
                        + "folder to the web converter to have those files written for you."));
        // Retired placed-block ledger: renamed in place, never read or folded.
        rows.add(new Row(PLACED_BLOCKS_FILE, Disposal.RENAMED_IN_PLACE,
                "Renamed to placed-blocks.json.legacy at boot, never read. The one placed-block "
                        + "ledger is the shared library's, at mods/ziggfreedcommon/placed-blocks.json, "
                        + "and its four knobs stay in skill-config.json. Blocks placed before the "
                        + "upgrade are forgotten once, so nothing is carried across: place them "
                        + "again and they are remembered as usual. Nothing to do."));
        // Generated reference copies of shipped content, retired by rename.
        rows.add(new Row("default-quests.json", Disposal.RENAMED_IN_PLACE,
                DEFAULTS_ECHO_DETAIL));
        rows.add(new Row("default-achievements.json", Disposal.RENAMED_IN_PLACE,
                DEFAULTS_ECHO_DETAIL));
        rows.add(new Row("default-point-milestones.json", Disposal.RENAMED_IN_PLACE,
                DEFAULTS_ECHO_DETAIL));
        // Immutable, so the census cannot change after class load.
        return List.copyOf(rows);
    }

    /** The detail text every generated reference copy shares. */
    public static final String DEFAULTS_ECHO_DETAIL =
            "A generated reference copy of the content the mod ships. It retires itself to a "
                    + ".legacy name on the first boot of this version. Nothing to do.";

    /** Lower-cased handled filenames mapped to their detail, in row order. */
    private static final Map<String, String> HANDLED = buildHandled();

    /**
     * A name that appears twice would keep the later row's sentence while keeping the earlier
     * row's position.
     */
    @Nonnull
    private static Map<String, String> buildHandled() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Row row : ROWS) {
            m.put(row.name(), row.sentence());
        }
        return m;
    }

    /** Files folded into a current file at boot. */
    private static final Set<String> CONVERTED_AT_BOOT = namesWith(Disposal.FOLDED_TO_BACKUP);

    /** Files renamed in place to {@code <name>.legacy}. */
    private static final Set<String> RENAMED_AT_BOOT = namesWith(Disposal.RENAMED_IN_PLACE);

    /** The lower-cased names whose rows carry {@code disposal}. */
    @Nonnull
    private static Set<String> namesWith(@Nonnull Disposal disposal) {
        // Must run after ROWS is set; the field order above ensures that.
        Set<String> names = new LinkedHashSet<>();
        for (Row row : ROWS) {
            if (row.disposal() == disposal) {
                names.add(row.name());
            }
        }
        return names;
    }

    /** The retired placed-block ledger file. */
    public static final String PLACED_BLOCKS_FILE = "placed-blocks.json";

    /** The authored dialogue overrides file. */
    public static final String DIALOGUES_FILE = "dialogues.json";

    /** The pending XP-reset spool. */
    public static final String PENDING_XP_RESETS_FILE = "pending-xp-resets.json";

    /** The folder owner quest files live in. */
    public static final String QUESTS_FOLDER = "quests";

    /** Detail served for an owner quest file that the mod still converts at boot. */
    public static final String OWNER_QUEST_FILE_DETAIL =
            "The mod converts it at the next start into mods/ziggfreedcommon/quests/<Id>.json, "
                    + "one file per quest in the shared shape, and renames the original <name>.legacy "
                    + "beside it; a quest that cannot be converted is named in the boot log and its "
                    + "file is left where it is. Nothing to do.";

    /** Detail served for an owner quest file already converted at boot. */
    public static final String OWNER_QUEST_RESIDUE_DETAIL =
            "Boot already converted it into mods/ziggfreedcommon/quests/<Id>.json, one file per "
                    + "quest in the shared shape, which is where the server reads it from now; this "
                    + "copy is history: keep it for reference, or delete it.";

    /** The owner-layer shape {@link #DIALOGUES_FILE} migrates to. */
    public static final String DIALOGUES_OWNER_LAYER_REPLACEMENT =
            "An entry you want to keep as an override belongs in mods/ziggfreedcommon/dialogues.json: "
                    + "a bare map keyed by conversation id, each entry merged LEAF BY LEAF over the "
                    + "stored conversation of that id (restate only the nodes you change), with "
                    + "$-prefixed keys reserved ($SchemaVersion, absent means 1).";

    /**
     * Matches a backup name and captures the canonical name that preceded the
     * {@code -timestamp} suffix, e.g. {@code luck-loot-20260101_120000.json} &rarr;
     * {@code luck-loot} (plus {@code .json}). Tolerates an optional {@code _N} collision
     * counter.
     */
    private static final Pattern BACKUP_NAME = Pattern.compile(
            "^(.*)-\\d{8}_\\d{6}(?:_\\d+)?\\.json$", Pattern.CASE_INSENSITIVE);

    private BootHandled() { }

    /** True when {@code fileNameOrPath} is a handled filename or an owner quest file. */
    public static boolean isHandled(@Nonnull String fileNameOrPath) {
        // Lower-casing makes the match case-insensitive; a path with folders only matches HANDLED
        // if it is a bare name, so paths fall through to the owner quest check.
        return HANDLED.containsKey(fileNameOrPath.toLowerCase(Locale.ROOT))
                || isOwnerQuestFile(fileNameOrPath);
    }

    /**
     * The plain-language detail for a handled file, or null if it is not one. Owner quest
     * files are matched by location rather than a fixed name.
     */
    @Nullable
    public static String describe(@Nonnull String fileNameOrPath) {
        String sentence = HANDLED.get(fileNameOrPath.toLowerCase(Locale.ROOT));
        // The fixed rows win over the location rule, so a quests/ file that shares a row's name
        // gets the row's sentence.
        if (sentence == null && isOwnerQuestFile(fileNameOrPath)) return OWNER_QUEST_FILE_DETAIL;
        return sentence;
    }

    /** True when {@code fileNameOrPath} is folded into a current file at boot, or is an owner quest file. */
    public static boolean isConvertedAtBoot(@Nonnull String fileNameOrPath) {
        // Owner quest files count as converted at boot even though they have no FOLDED_TO_BACKUP
        // row.
        return CONVERTED_AT_BOOT.contains(fileNameOrPath.toLowerCase(Locale.ROOT))
                || isOwnerQuestFile(fileNameOrPath);
    }

    /**
     * True when {@code relativePath} is an owner quest file: a {@code .json} under the
     * top-level {@code quests/} folder, outside any {@code _defaults}, {@code backups} or
     * {@code backup} subfolder. Accepts either separator.
     */
    public static boolean isOwnerQuestFile(@Nonnull String relativePath) {
        String norm = relativePath.replace('\\', '/').toLowerCase(Locale.ROOT);
        // Relative to the scan root: "quests/a.json" qualifies, while "x/quests/a.json" and a bare
        // "quests.json" do not.
        if (!norm.startsWith(QUESTS_FOLDER + "/") || !norm.endsWith(".json")) return false;
        // The loop runs only over folder segments between quests/ and the file, so a file named
        // "backup.json" directly under quests/ still qualifies.
        String[] segments = norm.split("/");
        // Only subfolders are checked (index 0 is the quests folder, the last is the file).
        for (int i = 1; i < segments.length - 1; i++) {
            if (segments[i].equals("_defaults") || segments[i].equals("backups")
                    || segments[i].equals("backup")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recover the canonical name a boot-retired file carried, or null if it carries none the
     * census knows. A {@code .legacy}-suffixed name resolves to an owner quest path or a
     * renamed-at-boot name; a file under {@code backup/} resolves to its name with the
     * timestamp stripped, or its own name when it has none.
     */
    @Nullable
    public static String canonicalNameOfResidue(@Nonnull String relativePath) {
        String norm = relativePath.replace('\\', '/');
        String leaf = norm.substring(norm.lastIndexOf('/') + 1);
        // Whatever precedes ".legacy" is the candidate canonical name.
        int legacy = leaf.toLowerCase(Locale.ROOT).indexOf(".legacy");
        // legacy > 0 needs a non-empty name before ".legacy"; the first occurrence is used, so
        // "a.json.legacy.bak" yields "a.json".
        if (legacy > 0) {
            String canonical = leaf.substring(0, legacy);
            // The canonical name is put back into the original folder, so an owner quest residue
            // resolves to its full path, e.g. quests/x.json.legacy -> quests/x.json.
            String canonicalPath = norm.substring(0, norm.length() - leaf.length()) + canonical;
            if (isOwnerQuestFile(canonicalPath)) {
                return canonicalPath;
            }
            // A plain renamed-at-boot name resolves to the bare file name, not a path; an unknown
            // .legacy file is not residue.
            return RENAMED_AT_BOOT.contains(canonical.toLowerCase(Locale.ROOT)) ? canonical : null;
        }
        // Timestamped backup copy.
        if (isInBackupDir(norm)) {
            Matcher m = BACKUP_NAME.matcher(leaf);
            // A backup file without a timestamp is reported under its own name, e.g.
            // backup/notes.txt -> notes.txt; with one, backup/luck-loot-20260101_120000_2.json ->
            // luck-loot.json.
            return m.matches() ? m.group(1) + ".json" : leaf;
        }
        // Outside backup/ and without .legacy, a file is never residue.
        return null;
    }

    /** True when {@code relativePath} sits under a {@code backup/} folder. */
    public static boolean isInBackupDir(@Nonnull String relativePath) {
        String norm = relativePath.replace('\\', '/').toLowerCase(Locale.ROOT);
        // Matches a backup folder at the root or at any depth, case-insensitively, but not a name
        // that merely contains "backup".
        return norm.startsWith(BACKUP_DIR + "/") || norm.contains("/" + BACKUP_DIR + "/");
    }

    /** True when {@code relativePath} is boot-handled residue with a recoverable canonical name. */
    public static boolean isResidue(@Nonnull String relativePath) {
        return canonicalNameOfResidue(relativePath) != null;
    }
}
