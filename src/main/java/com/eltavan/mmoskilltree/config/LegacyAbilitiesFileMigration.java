package com.eltavan.mmoskilltree.config;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Retires the legacy {@code abilities.json} file: it is backed up and a notice
 * explains that its contents were never read and must be re-authored in
 * {@code ability-overrides.json} or a pack asset.
 */
public final class LegacyAbilitiesFileMigration {

    /** Legacy file name retired by this migration. */
    static final String LEGACY_FILENAME = "abilities.json";

    /**
     * Static utility; not meant to be instantiated.
     */
    private LegacyAbilitiesFileMigration() {}

    /** Run the migration against the live owner dir. */
    public static void migrateIfPresent() {
        // Backups go to a "backup" folder inside the live owner directory, so the retired file
        // stays next to the config it was removed from.
        migrateIfPresent(LegacyOwnerFile.OWNER_DIR, LegacyOwnerFile.OWNER_DIR.resolve("backup"));
    }

    /** Run the migration against the given directories. */
    static void migrateIfPresent(@Nonnull Path dir, @Nonnull Path backupDir) {
        // The file is only backed up and retired, never parsed, so no override values carry over
        // to the new format; the notice tells admins to re-author them by hand.
        LegacyOwnerFile.of(LEGACY_FILENAME).in(dir).backup(backupDir)
                .headline("HARD BREAK: legacy abilities.json retired")
                .replacement("The JSON-blob ability override format is gone and the old file was NEVER READ, so nothing was converted; the backup copy is there to re-author from and is safe to delete once you have.\n"
                        + "Re-author overrides in mods/mmoskilltree/ability-overrides.json (a PascalCase AbilityAsset body per ability id, decoded through AbilityAsset.CODEC), "
                        + "or ship a full pack asset under Server/MMOSkillTree/Abilities/<id>.json using a native \"Parent\" reference. See CONTENT_PACKS.md for the authoring shape.")
                .retire();
    }
}
