package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltavan.common.quest.asset.QuestOwnerLayers;
import com.eltavan.mmoskilltree.content.SharedSchemaJson;
import com.eltavan.mmoskilltree.migrate.LegacyQuestConverter;
import com.eltavan.mmoskilltree.util.JsonKeys;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One bring-the-file-to-its-owner pass for quest data left in the old
 * owner folder ({@code mods/mmoskilltree/quests/*.json}, holding several quests
 * in a {@code quests[]} array or one bare quest): every quest is converted to
 * the shared schema and written one file per quest into the shared quest
 * folder, after which the source file is renamed to {@code .legacy}.
 *
 * <p>Whole-file moves: when any quest in a file cannot be converted or would
 * collide with an existing file, nothing in that file is moved, and the file
 * is named in a severe block with the reasons. A file already in the shared
 * shape is moved as it is.</p>
 *
 * <p>One retired file name is always echoed and never scanned:
 * {@code _defaults/default-quests.json}, which is renamed in place with a
 * notice.</p>
 */
public final class LegacyQuestOwnerMigration {

    /** The authoring folder this pass reads. */
    public static final Path LEGACY_DIR = LegacyOwnerFile.OWNER_DIR.resolve("quests");

    /** The retired default-quest echo; renamed, never scanned. */
    static final String LEGACY_DEFAULT_QUESTS_FILENAME = "default-quests.json";

    /** The retired default-quest echo's directory inside {@link #LEGACY_DIR}. */
    private static final String DEFAULTS_DIR_NAME = "_defaults";

    /** Directories under {@link #LEGACY_DIR} this pass never opens. */
    private static final Set<String> SKIPPED_DIRS = Set.of(DEFAULTS_DIR_NAME, "backups", "backup");

    /**
     * Pretty printing keeps written quest files hand-editable; with HTML escaping off, characters
     * such as < and = are written as they are, not as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private LegacyQuestOwnerMigration() {}

    /**
     * What one pass did, in one value.
     *
     * @param moved files whose quests now live in the target folder
     * @param left  files that stayed put, with the reasons
     */
    public record Report(@Nonnull List<MovedFile> moved, @Nonnull List<LeftFile> left) {

        public Report {
            // Defensive copies make each report immutable after the lists passed in are built.
            moved = List.copyOf(moved);
            left = List.copyOf(left);
        }

        /** True when the scan found nothing to say at all. */
        public boolean isEmpty() {
            return moved.isEmpty() && left.isEmpty();
        }
    }

    /**
     * One source file that moved: where it ended up, and what each quest in it
     * was written as.
     */
    public record MovedFile(@Nonnull Path file, @Nonnull Path renamedTo, @Nonnull List<WrittenQuest> quests) {
        public MovedFile {
            quests = List.copyOf(quests);
        }
    }

    /** One quest written into the target folder. */
    public record WrittenQuest(@Nonnull String id, @Nonnull Path target, @Nonnull List<String> notes) {
        public WrittenQuest {
            notes = List.copyOf(notes);
        }
    }

    /** A source file that stayed where it is, and why. */
    public record LeftFile(@Nonnull Path file, @Nonnull List<String> reasons) {
        public LeftFile {
            reasons = List.copyOf(reasons);
        }
    }

    /**
     * The production pass: {@link #LEGACY_DIR} into the shared folder. A
     * missing folder costs one directory check.
     */
    public static void run() {
        run(LEGACY_DIR, QuestOwnerLayers.folder());
    }

    /**
     * One scan of {@code legacyDir}, movable files out to {@code targetDir}.
     * Never overwrites an existing target, never deletes a source, and never
     * moves a file it cannot account for quest by quest.
     */
    @Nonnull
    public static Report run(@Nonnull Path legacyDir, @Nonnull Path targetDir) {
        // Runs before the scan so the defaults file is renamed even when the rest of the folder
        // fails to read; its directory is skipped by the scan anyway.
        retireDefaultsEcho(legacyDir);

        List<MovedFile> moved = new ArrayList<>();
        List<LeftFile> left = new ArrayList<>();
        try {
            for (Path file : legacyFiles(legacyDir)) {
                migrateFile(file, targetDir, moved, left);
            }
        } catch (Throwable t) {
            SafeLog.severe("Could not read the older quest folder " + legacyDir
                    + "; the files in it were left exactly as they are: " + t.getMessage());
        }
        Report report = new Report(moved, left);
        if (!report.isEmpty()) {
            announce(report, legacyDir, targetDir);
        }
        return report;
    }

    /**
     * Renames the retired {@code default-quests.json} echo in place with the
     * standard notice; it is never read.
     */
    private static void retireDefaultsEcho(@Nonnull Path legacyDir) {
        LegacyOwnerFile.of(LEGACY_DEFAULT_QUESTS_FILENAME)
                .in(legacyDir.resolve(DEFAULTS_DIR_NAME))
                .rename()
                .headline("Built-in quests are overridable assets")
                .replacement("Read them at Server/EltavanCommon/Quests/MMOSkillTree/ inside the mod"
                        + " jar, and override one by putting a file with the same quest id in"
                        + " mods/ziggfreedcommon/quests/.")
                .retire();
    }

    /** Every {@code .json} file worth opening, in stable order, skipping the reserved subdirs. */
    @Nonnull
    private static List<Path> legacyFiles(@Nonnull Path legacyDir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(legacyDir)) {
            return out;
        }
        try (Stream<Path> walk = Files.walk(legacyDir)) {
            walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .filter(p -> !underSkippedDir(legacyDir, p))
                    .sorted()
                    .forEach(out::add);
        }
        return out;
    }

    private static boolean underSkippedDir(@Nonnull Path root, @Nonnull Path file) {
        Path relative = root.relativize(file);
        // Every directory level above the file itself.
        for (int i = 0; i < relative.getNameCount() - 1; i++) {
            if (SKIPPED_DIRS.contains(relative.getName(i).toString().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * One authoring file, decided in full before anything is written: every
     * quest it holds either converts (move the whole file) or it does not
     * (leave the whole file).
     */
    private static void migrateFile(@Nonnull Path file, @Nonnull Path targetDir,
                                    @Nonnull List<MovedFile> moved, @Nonnull List<LeftFile> left) {
        JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (parsed == null || !parsed.isJsonObject()) {
                left.add(new LeftFile(file, List.of("it is not a JSON object")));
                return;
            }
            root = parsed.getAsJsonObject();
        } catch (Exception e) {
            left.add(new LeftFile(file, List.of("it could not be read as JSON: " + message(e))));
            return;
        }

        // A shared-shape file placed in the old folder is a single quest
        // already; it moves to the target as-is, under its own name.
        if (LegacyQuestConverter.isSharedShape(root)) {
            Path target = targetDir.resolve(file.getFileName().toString());
            // Checked before the move because the target folder is the one the server reads; an
            // existing file there is never replaced.
            if (Files.exists(target)) {
                left.add(new LeftFile(file, List.of(target
                        + " already exists; it is the file the server reads, so delete or rename one of the two")));
                return;
            }
            try {
                Files.createDirectories(targetDir);
                Files.move(file, target);
            } catch (IOException e) {
                left.add(new LeftFile(file, List.of("it could not be moved to " + target + ": " + message(e))));
                return;
            }
            moved.add(new MovedFile(file, target, List.of(new WrittenQuest(
                    SharedSchemaJson.idOfFileName(file.getFileName().toString()), target,
                    List.of("already in the shared shape, moved as it is")))));
            return;
        }

        // Checked after the shared-shape test, so a root that is both shared-shape and has an id
        // moves as it is.
        List<JsonObject> bodies = legacyBodies(root);
        if (bodies == null) {
            left.add(new LeftFile(file, List.of(
                    "it holds neither a quests array, a quest body with an id, nor a quest in the shared shape")));
            return;
        }

        // Two passes: prove every body before writing any of them, so a file
        // whose tenth quest will not convert does not leave nine written files
        // and one missing source behind.
        Map<Path, LegacyQuestConverter.Converted> writes = new LinkedHashMap<>();
        List<String> reasons = new ArrayList<>();
        for (JsonObject body : bodies) {
            LegacyQuestConverter.Outcome outcome = LegacyQuestConverter.convert(body);
            // A refused body does not stop the loop, so every problem in the file is reported in
            // one go rather than one per restart.
            if (outcome instanceof LegacyQuestConverter.Refused refused) {
                reasons.add("'" + refused.id() + "' could not be converted: " + refused.reason());
                continue;
            }
            LegacyQuestConverter.Converted converted = (LegacyQuestConverter.Converted) outcome;
            Path target = targetDir.resolve(SharedSchemaJson.fileNameFor(converted.id()));
            if (Files.exists(target)) {
                reasons.add("'" + converted.id() + "' is already written at " + target
                        + ", which is the file the server reads; delete or rename one of the two");
                continue;
            }
            // The target path, not the raw id, is the key, so two ids that map to the same file
            // name also count as a duplicate.
            if (writes.containsKey(target)) {
                reasons.add("'" + converted.id() + "' appears twice in this file, and only one of them"
                        + " can be the quest of that id");
                continue;
            }
            writes.put(target, converted);
        }
        // An empty or all-non-object quests array yields no bodies; this keeps such a file in the
        // folder and reports it rather than renaming it with nothing written.
        if (bodies.isEmpty()) {
            reasons.add("its quests array is empty, so there is nothing to move");
        }

        if (!reasons.isEmpty()) {
            left.add(new LeftFile(file, reasons));
            return;
        }

        // Write the target copies first, the source rename last: a mid-file IO
        // failure removes what was written and leaves the authoring file present.
        List<Path> written = new ArrayList<>();
        try {
            Files.createDirectories(targetDir);
            for (Map.Entry<Path, LegacyQuestConverter.Converted> entry : writes.entrySet()) {
                Files.writeString(entry.getKey(), GSON.toJson(entry.getValue().body()) + "\n",
                        StandardCharsets.UTF_8);
                written.add(entry.getKey());
            }
            // The rename is last: if it throws, the catch deletes every written target, so the
            // quests do not exist in both folders.
            Path renamed = LegacyOwnerFile.renameInPlace(file);
            List<WrittenQuest> quests = new ArrayList<>();
            for (Map.Entry<Path, LegacyQuestConverter.Converted> entry : writes.entrySet()) {
                quests.add(new WrittenQuest(entry.getValue().id(), entry.getKey(),
                        entry.getValue().notes().lines()));
            }
            moved.add(new MovedFile(file, renamed, quests));
        } catch (IOException e) {
            // Only files this pass created are removed; targets that already existed were refused
            // before writing began.
            for (Path target : written) {
                try {
                    Files.deleteIfExists(target);
                } catch (IOException undo) {
                    SafeLog.severe("Could not remove the half-written " + target
                            + " after a failed quest migration: " + undo.getMessage());
                }
            }
            // Written under the reasons list so the failed file appears in the severe block and is
            // tried again on the next start.
            left.add(new LeftFile(file, List.of("its quests could not be written into " + targetDir
                    + ": " + message(e) + "; nothing was moved")));
        }
    }

    /**
     * The legacy-shape quest bodies a file carries: the members of a
     * {@code quests[]} array, or the root itself when it is one bare quest.
     * Null when the file is some other document.
     */
    @Nullable
    private static List<JsonObject> legacyBodies(@Nonnull JsonObject root) {
        // A "quests" key that is not an array falls through to the single-quest check. Array
        // members that are not objects are dropped without comment.
        JsonElement array = JsonKeys.get(root, "quests");
        if (array != null && array.isJsonArray()) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement entry : array.getAsJsonArray()) {
                if (entry != null && entry.isJsonObject()) {
                    out.add(entry.getAsJsonObject());
                }
            }
            return out;
        }
        // The single-quest file: an id at the root IS the quest body.
        if (JsonKeys.has(root, "id")) {
            return List.of(root);
        }
        return null;
    }

    private static void announce(@Nonnull Report report, @Nonnull Path legacyDir, @Nonnull Path targetDir) {
        StringBuilder sb = new StringBuilder();
        sb.append("===== Your quest files moved to ").append(targetDir).append(" =====\n");
        sb.append(legacyDir).append(" is no longer read. Each quest below is one file in the shared")
          .append(" shape, the same shape a pack drops into Server/EltavanCommon/Quests/;")
          .append(" edit those files from now on. A file naming a quest the jar or a pack")
          .append(" ships merges leaf by leaf over it, so a leaf it does not restate keeps")
          .append(" the shipped value.");
        for (MovedFile moved : report.moved()) {
            sb.append('\n').append(moved.file()).append(" -> ").append(moved.renamedTo().getFileName());
            for (WrittenQuest quest : moved.quests()) {
                sb.append("\n  '").append(quest.id()).append("' -> ").append(quest.target());
                for (String note : quest.notes()) {
                    sb.append("\n    ").append(note);
                }
            }
        }
        for (LeftFile left : report.left()) {
            sb.append('\n').append(left.file()).append(" was left where it is (nothing in it moved):");
            for (String reason : left.reasons()) {
                sb.append("\n  ").append(reason);
            }
        }
        // Severity follows the report: any file left behind needs action, so the whole block goes
        // out at severe level.
        if (report.left().isEmpty()) {
            // Every quest moved cleanly: a warning is enough.
            SafeLog.warn(sb.toString());
        } else {
            sb.append("\nFix each file that stayed and start the server again; it is read on every start until it moves.");
            SafeLog.severe(sb.toString());
        }
    }

    @Nonnull
    private static String message(@Nonnull Throwable t) {
        String text = t.getMessage();
        // Some IO exceptions carry no message; the class name keeps the reason from reading as
        // "null".
        return text != null && !text.isBlank() ? text : t.getClass().getSimpleName();
    }
}
