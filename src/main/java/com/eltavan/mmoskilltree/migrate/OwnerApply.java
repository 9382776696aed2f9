package com.eltavan.mmoskilltree.migrate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltavan.mmoskilltree.config.LegacyBonusDropsMigration;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Applies {@code /mmoskilltree migrate apply}: folds the retired drop files, converts {@code world-rules.json} and
 * {@code ability-overrides.json} into their current forms, and lifts the ability settings a retired
 * {@code abilities.json} still houses out into their own files. Every rewritten original is backed up, and with
 * verification on each rewrite is read back through the mod's own reader before it is kept.
 *
 * <p>Each finding is written to the server log once the run is done, so an operator reading the log sees what
 * {@code apply} did. A rewrite that does not read back is put back exactly as it was.</p>
 */
public final class OwnerApply {

    /** The surface these migrations belong to, used as {@link MigrationFinding#surface()}. */
    public static final String OWNER_SURFACE = "mods/mmoskilltree";

    private static final String WORLD_RULES_FILE = "world-rules.json";
    private static final String ABILITY_OVERRIDES_FILE = "ability-overrides.json";
    private static final String ABILITIES_FILE = "abilities.json";

    private OwnerApply() {}

    /**
     * Converts every owner file in {@code ownerDir} that needs converting, then lifts the ability settings a retired
     * {@code abilities.json} still houses.
     *
     * @param ownerDir the owner folder holding the mod's files
     * @param verify   read every rewritten file back through the mod's reader before keeping it
     * @param at       the instant the backups are stamped with
     */
    @Nonnull
    public static List<MigrationFinding> apply(@Nonnull Path ownerDir, boolean verify, @Nonnull Instant at) {
        final List<MigrationFinding> findings = new ArrayList<>();
        // A missing or non-directory owner folder yields an empty list, and nothing is logged for
        // it.
        if (!Files.isDirectory(ownerDir)) return findings;
        final Path backupDir = ownerDir.resolve("backup");

        // Each step adds its own findings and does not stop the steps after it. The lift runs last
        // and can read a retired abilities file from backup/ when no live one is left.
        foldRestoredDropFiles(ownerDir, findings);
        convertWorldRules(ownerDir, backupDir, verify, at, findings);
        convertAbilityOverrides(ownerDir, backupDir, verify, at, findings);
        liftAbilitySettings(ownerDir, backupDir, at, findings);

        // Logging waits until every step has run, so the log lists findings in the same order as
        // the returned list.
        for (MigrationFinding finding : findings) {
            SafeLog.info("Migration apply [" + finding.surface() + "] " + finding.file()
                    + ": " + finding.status().heading() + " - " + finding.detail());
        }
        return findings;
    }

    /** Folds the two retired drop files through the mod's own fold, the same one boot runs. */
    private static void foldRestoredDropFiles(@Nonnull Path ownerDir, @Nonnull List<MigrationFinding> findings) {
        final boolean luck = Files.exists(ownerDir.resolve("luck-loot.json"));
        final boolean mobs = Files.exists(ownerDir.resolve("mob-drops.json"));
        // With neither retired drop file present, the fold adds no finding at all.
        if (!luck && !mobs) return;
        // The label names only the files that exist, e.g. "mob-drops.json" when luck-loot.json is
        // absent.
        final String present = luck && mobs
                ? "luck-loot.json and mob-drops.json"
                : (luck ? "luck-loot.json" : "mob-drops.json");
        try {
            // delegate to the boot fold so the collision rules and the report of carried rows match a normal start.
            LegacyBonusDropsMigration.run(ownerDir);
            findings.add(MigrationFinding.converted(OWNER_SURFACE, present, MigrationFamily.OWNER_FOLDS,
                    "Folded into bonus-drops.json by the mod's own fold, the same one boot runs, "
                            + "so every collision rule and every carried row is identical to a normal start. Each row "
                            + "it carried is named in the server log, and the older file was moved to a timestamped "
                            + "copy under backup/.",
                    List.of("bonus-drops.json")));
        } catch (Throwable t) {
            findings.add(MigrationFinding.of(OWNER_SURFACE, present, MigrationFamily.OWNER_FOLDS,
                    MigrationStatus.NEEDS_HANDS, "The fold into bonus-drops.json"
                            + " could not finish: " + message(t) + ". Both files were left exactly where they are."));
        }
    }

    private static void convertWorldRules(@Nonnull Path ownerDir, @Nonnull Path backupDir, boolean verify,
                                          @Nonnull Instant at, @Nonnull List<MigrationFinding> findings) {
        final Path file = ownerDir.resolve(WORLD_RULES_FILE);
        final JsonObject root = readObject(file);
        // A file that is absent or is not a JSON object is skipped silently, with no finding.
        if (root == null) return;
        final WorldRulesConverter.Result result = WorldRulesConverter.convert(root);
        // The three refusals are checked in this order and the first one found stops the run for
        // this file. An owner with several kinds of problem sees them one run at a time.
        if (!result.bothKeys().isEmpty()) {
            findings.add(MigrationFinding.needsHands(OWNER_SURFACE, WORLD_RULES_FILE, MigrationFamily.OWNER_FOLDS,
                    "Left untouched. Rule(s) " + String.join(", ", result.bothKeys()) + " name their worlds twice "
                            + "over, with a Where group and the retired flat Match string, and only you know which "
                            + "one you meant. Delete the Match line from each of those rules, then run this again.",
                    null));
            return;
        }
        if (!result.selectorKeys().isEmpty()) {
            findings.add(MigrationFinding.needsHands(OWNER_SURFACE, WORLD_RULES_FILE, MigrationFamily.OWNER_FOLDS,
                    "Left untouched. Rule(s) " + String.join(", ", result.selectorKeys()) + " name their worlds "
                            + "through a world selector (Where.Names), and named selectors are gone. A Where carries "
                            + "its own patterns now: write the patterns that selector held in its place. The three "
                            + "the mod shipped were default = {\"Match\": [\"default\"]} (a bare word is an exact "
                            + "world name), forgotten_temple = {\"GameplayConfig\": [\"ForgottenTemple\"]} and "
                            + "kweebec_nightmare = {\"Match\": [\"*KweebecNightmare_*\"]}; a selector of your own "
                            + "held whatever your mods/ziggfreedcommon/world-selectors.json said for it. Then run "
                            + "this again.",
                    null));
            return;
        }
        if (!result.flatConflictKeys().isEmpty()) {
            findings.add(MigrationFinding.needsHands(OWNER_SURFACE, WORLD_RULES_FILE, MigrationFamily.OWNER_FOLDS,
                    "Left untouched. Rule(s) " + String.join(", ", result.flatConflictKeys()) + " author a gameplay "
                            + "knob twice over, flat at the top level and inside the nested Rules group, and only you "
                            + "know which value you meant. Delete the flat twin from each of those rules, then run "
                            + "this again.",
                    null));
            return;
        }
        // A file the converter leaves unchanged gets no finding and no backup.
        if (!result.changed()) return; // already nested and spelled right: already current.

        // Only the counts that are above zero contribute a sentence. For example, rewritten 2 and
        // nested 0 gives just the Match sentence, and both above zero joins the two with a space.
        final StringBuilder detail = new StringBuilder();
        if (result.rewritten() > 0) {
            detail.append("Moved the retired flat Match pattern into the Where selector group on ")
                    .append(result.rewritten()).append(" rule(s); each of those rules matched no world at all while "
                            + "it still spelled its worlds the old way, so they only start taking effect now.");
        }
        if (result.nested() > 0) {
            if (detail.length() > 0) detail.append(' ');
            detail.append("Moved the flat 1.5.x gameplay knobs into the nested Rules group on ")
                    .append(result.nested()).append(" rule(s); the flat spelling still worked, with one boot "
                            + "warning per rule, and this is the move that warning asks for.");
        }
        write(ownerDir, backupDir, WORLD_RULES_FILE, result.value(), verify, at, MigrationFamily.OWNER_FOLDS,
                detail.toString(), findings);
    }

    private static void convertAbilityOverrides(@Nonnull Path ownerDir, @Nonnull Path backupDir, boolean verify,
                                                @Nonnull Instant at, @Nonnull List<MigrationFinding> findings) {
        final Path file = ownerDir.resolve(ABILITY_OVERRIDES_FILE);
        final JsonObject root = readObject(file);
        if (root == null) return;
        // The Effects check runs before the converter. A single such override keeps the whole file
        // unwritten, including overrides that would have converted cleanly.
        final String offending = firstEffectsOverride(root);
        if (offending != null) {
            // an override still carrying Effects is refused by the mod, so the whole file waits for a manual
            // rewrite rather than half-converting.
            findings.add(MigrationFinding.needsHands(OWNER_SURFACE, ABILITY_OVERRIDES_FILE, MigrationFamily.ABILITIES,
                    "Left untouched. Override '" + offending + "' still authors an Effects list, and an ability "
                            + "composes its whole cast chain through a single Body field now. The mod refuses that "
                            + "override outright rather than half-applying it, so re-author the chain by hand and "
                            + "run this again.",
                    null));
            return;
        }
        final AbilityOverridesConverter.Result result = AbilityOverridesConverter.convert(root);
        if (!result.changed()) return;
        write(ownerDir, backupDir, ABILITY_OVERRIDES_FILE, result.value(), verify, at, MigrationFamily.ABILITIES,
                result.detail(), findings);
    }

    /** The first override id whose body still authors an {@code Effects} list, or null when none of them does. */
    @Nullable
    private static String firstEffectsOverride(@Nonnull JsonObject root) {
        // A missing or non-object "abilities" member means there is nothing to refuse, so the
        // converter still runs.
        if (!root.has("abilities")
                || !root.get("abilities").isJsonObject()) return null;
        final JsonObject abilities = root.getAsJsonObject("abilities");
        // Gson keeps members in document order, so the override named is the first one in the
        // file.
        for (String id : abilities.keySet()) {
            final JsonElement body = abilities.get(id);
            if (body != null && body.isJsonObject() && body.getAsJsonObject().has("Effects")) return id;
        }
        return null;
    }

    /**
     * Lifts the settings a retired {@code abilities.json}, or failing that its newest copy under {@code backup/},
     * still houses out into {@code ability-settings.json} and {@code hud-layout.json}. The write refuses to overwrite
     * a file the owner has already written, so that path is NEEDS_HANDS instead.
     */
    private static void liftAbilitySettings(@Nonnull Path ownerDir, @Nonnull Path backupDir, @Nonnull Instant at,
                                            @Nonnull List<MigrationFinding> findings) {
        Path source = ownerDir.resolve(ABILITIES_FILE);
        String sourceLabel = ABILITIES_FILE;
        // The live file always wins. A backup copy is read only when no live abilities.json
        // exists.
        if (!Files.exists(source)) {
            final Path residue = newestAbilitiesBackup(backupDir);
            if (residue == null) return;
            source = residue;
            // The label is "backup/" plus the copy's own file name, so the finding points at the
            // exact file read.
            sourceLabel = "backup/" + residue.getFileName();
        }
        final JsonObject envelope = readObject(source);
        if (envelope == null) return;
        final AbilitySettingsLift.Result lift = AbilitySettingsLift.lift(envelope);
        // The source file itself is never rewritten, moved or backed up by the lift.
        if (!lift.hasAnything()) return; // no settings block left to lift: already current.

        final List<String> written = new ArrayList<>();
        final List<String> collisions = new ArrayList<>();
        // Each sibling is decided on its own. One may be written while the other collides, and
        // then the same source gets both a converted and a needs-hands finding.
        writeLifted(ownerDir, "ability-settings.json", lift.settings(), written, collisions, findings);
        writeLifted(ownerDir, "hud-layout.json", lift.hudLayout(), written, collisions, findings);

        if (!written.isEmpty()) {
            findings.add(MigrationFinding.converted(OWNER_SURFACE, sourceLabel, MigrationFamily.ABILITIES,
                    lift.detail(), written));
        }
        if (!collisions.isEmpty()) {
            // the owner has already written this file; deciding whose value wins is the owner's call.
            findings.add(MigrationFinding.needsHands(OWNER_SURFACE, sourceLabel, MigrationFamily.ABILITIES,
                    "Some of its settings belong in " + String.join(" and ", collisions) + ", which you have already "
                            + "written yourself. Merging would mean deciding whose value wins between two files you "
                            + "wrote, so those files were left exactly as they are: copy the value(s) across by hand "
                            + "from " + sourceLabel + ".",
                    null));
        }
    }

    /**
     * Writes one lifted sibling, refusing to clobber a file that already exists. Adds the file to {@code written} on
     * success or to {@code collisions} when the owner's own file is in the way; a failed write becomes its own
     * finding rather than aborting the whole command.
     */
    private static void writeLifted(@Nonnull Path ownerDir, @Nonnull String fileName, @Nullable JsonObject document,
                                    @Nonnull List<String> written, @Nonnull List<String> collisions,
                                    @Nonnull List<MigrationFinding> findings) {
        // A null block adds to neither list, so no finding mentions this file.
        if (document == null) return; // no block of this kind to lift: already current.
        final Path target = ownerDir.resolve(fileName);
        // An existing file counts as a collision unless its content is already identical to the lifted block.
        if (Files.exists(target)) {
            if (document.equals(readObject(target))) return; // lifted on an earlier run: already current.
            collisions.add(fileName);
            return;
        }
        try {
            // No backup is taken here, because the target did not exist before this write.
            OwnerFileWriter.writeJson(target, document);
            // read back what reached the disk and compare it to what was meant to.
            final JsonObject actual = JsonParser.parseString(
                    Files.readString(target, StandardCharsets.UTF_8)).getAsJsonObject();
            // This read-back runs whether or not verification was asked for. The comparison is
            // structural JSON equality, not byte equality.
            if (!actual.equals(document)) {
                // Deleting means a later run finds no file and tries again, instead of reporting a
                // collision against this unchecked write.
                Files.deleteIfExists(target);
                findings.add(MigrationFinding.of(OWNER_SURFACE, fileName, MigrationFamily.ABILITIES,
                        MigrationStatus.NEEDS_HANDS, "This file was written and then read back as something else, "
                                + "so it was removed again rather than left in a state nobody had checked."
                                + " Write it by hand."));
                return;
            }
            written.add(fileName);
        } catch (Throwable t) {
            findings.add(MigrationFinding.of(OWNER_SURFACE, fileName, MigrationFamily.ABILITIES,
                    MigrationStatus.NEEDS_HANDS,
                    "Could not be written: " + message(t) + ". Write it by hand."));
        }
    }

    /**
     * The newest copy of the retired abilities file under {@code backup/}, recognised by the canonical name
     * {@link BootHandled} gives a backup residue, or {@code null} when there is none.
     */
    @Nullable
    static Path newestAbilitiesBackup(@Nonnull Path backupDir) {
        if (!Files.isDirectory(backupDir)) return null;
        try (Stream<Path> stream = Files.list(backupDir)) {
            // Name order stands in for age, because the yyyyMMdd_HHmmss stamp sorts
            // chronologically. Lowercasing with Locale.ROOT keeps the order independent of the
            // server's locale.
            final Optional<Path> newest = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> ABILITIES_FILE.equalsIgnoreCase(
                            BootHandled.canonicalNameOfResidue("backup/" + path.getFileName())))
                    .max(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)));
            return newest.isPresent() ? newest.get() : null;
        } catch (IOException | RuntimeException e) {
            SafeLog.fine("Could not look for a retired ability file copy: " + e.getMessage());
            return null;
        }
    }

    /** Backs up, writes, and verifies one rewritten file, restoring the original if the verification disagrees. */
    private static void write(@Nonnull Path ownerDir, @Nonnull Path backupDir, @Nonnull String fileName,
                              @Nonnull JsonObject document, boolean verify, @Nonnull Instant at,
                              @Nonnull MigrationFamily family, @Nonnull String detail,
                              @Nonnull List<MigrationFinding> findings) {
        final Path target = ownerDir.resolve(fileName);
        OwnerFileWriter.Backup backup = null;
        try {
            // The backup is taken before anything is written, so every failure after this point
            // has something to restore.
            backup = OwnerFileWriter.backup(target, backupDir, at);
            OwnerFileWriter.writeJson(target, document);
            // With verification off, this path keeps the write without reading it back.
            if (verify) {
                final String problem = check(target, fileName, document);
                if (problem != null) {
                    // If this restore throws, the catch below attempts the restore once more.
                    OwnerFileWriter.restore(backup);
                    findings.add(MigrationFinding.of(OWNER_SURFACE, fileName, family, MigrationStatus.NEEDS_HANDS,
                            "The rewrite was undone and your original file is back exactly as it was, because "
                                    + "reading the new one back said: " + problem + ". Nothing was lost; the change "
                                    + "has to be made by hand."));
                    return;
                }
            }
            // The backup note appears only when a file existed before the run.
            final String note = backup.existed()
                    ? " Your file as it was is copied to backup/"
                            + backup.backup().getFileName() + "." : "";
            findings.add(MigrationFinding.converted(OWNER_SURFACE, fileName, family, detail + note, List.of(fileName)));
        } catch (Throwable t) {
            // a failure after the backup was taken may leave a half-done rewrite, so put the original back here too.
            if (backup != null) {
                try {
                    OwnerFileWriter.restore(backup);
                } catch (Throwable restoreFailure) {
                    // The backup path is logged so the original can still be recovered by hand.
                    SafeLog.severe("Could not put '" + fileName + "' back after a failed rewrite; the copy is at "
                            + backup.backup(), restoreFailure);
                }
            }
            findings.add(MigrationFinding.of(OWNER_SURFACE, fileName, family, MigrationStatus.NEEDS_HANDS,
                    "Could not be rewritten: " + message(t) + ". Your original file is unchanged."));
        }
    }

    /** Reads {@code target} back and proves it lands identically, then through the mod's own reader. Null = accepted. */
    @Nullable
    private static String check(@Nonnull Path target, @Nonnull String fileName, @Nonnull JsonObject intended) {
        // readObject never throws, so an unreadable result becomes a problem message rather than
        // an exception.
        final JsonObject actual = readObject(target);
        if (actual == null) return "the file could not be read back as JSON at all";
        // Exact equality is checked before the schema check, so the mod's reader only ever sees
        // what was intended.
        if (!actual.equals(intended)) return "what landed on disk is not what was meant to be written";
        final String schemaProblem = MigrationVerifier.verify(fileName, actual);
        return schemaProblem == null ? null : "the mod's own reader rejected it - " + schemaProblem;
    }

    /** Reads an owner file as a JSON object, or null when it is absent or is not one. Never throws. */
    @Nullable
    static JsonObject readObject(@Nonnull Path file) {
        // Directories and missing paths return null without attempting a read.
        if (!Files.isRegularFile(file)) return null;
        try {
            final JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Nonnull
    private static String message(@Nonnull Throwable t) {
        final String text = t.getMessage();
        // A throwable with no usable message falls back to its simple class name, e.g.
        // "NullPointerException".
        return text == null || text.isBlank() ? t.getClass().getSimpleName() : text;
    }
}
