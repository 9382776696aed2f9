package com.eltavan.mmoskilltree.config;

/**
 * Retires the mod-owned {@code dialogues.json} override file now that
 * conversations live at {@code Server/EltavanCommon/Dialogues/*.json}, with
 * owner overrides in {@code mods/ziggfreedcommon/dialogues.json}.
 */
public final class LegacyDialoguesFileMigration {

    private static final String LEGACY_FILENAME = "dialogues.json";

    private LegacyDialoguesFileMigration() {}

    /** Renames a legacy mod-owned {@code dialogues.json} out of the way. */
    public static void migrateIfPresent() {
        // The file is renamed out of the way rather than converted; its entries must be moved by
        // hand into the shared dialogues owner file the message names.
        LegacyOwnerFile.of(LEGACY_FILENAME).in(LegacyOwnerFile.OWNER_DIR).rename()
            .headline("Owner-authored conversations moved to the shared folder's own owner file")
            .replacement("Move the entries under \"dialogues\" into mods/ziggfreedcommon/dialogues.json, which has the same shape and covers every"
                + " conversation on the server rather than one mod's. The conversations themselves live at"
                + " Server/EltavanCommon/Dialogues/<id>.json.")
            .retire();
    }
}
