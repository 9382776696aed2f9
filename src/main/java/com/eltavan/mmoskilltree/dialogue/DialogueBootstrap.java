package com.eltavan.mmoskilltree.dialogue;

import com.eltavan.mmoskilltree.config.LegacyDialoguesFileMigration;
import com.eltavan.mmoskilltree.pages.MmoDestinations;
import com.eltavan.mmoskilltree.util.SafeLog;

/**
 * Boot wiring for dialogues: registers the MMO dialogue vocabulary, retires the legacy dialogues owner file and registers
 * the pages this mod owns as dialogue destinations.
 */
public final class DialogueBootstrap {

    private DialogueBootstrap() {}

    /** Register the MMO dialogue vocabulary and point dialogues/pointers at the pages this mod owns. */
    public static void register() {
        // Each step is wrapped on its own, so a failure in vocabulary registration still lets the
        // legacy migration and the destination registration run.
        try {
            // Fetching the engine installs the vocabulary on first use.
            MmoDialogueEngine.engine();
        } catch (Exception e) {
            SafeLog.severe("Failed to register the MMO dialogue vocabulary, so this mod's dialogue lines may be missing from conversations: "
                    + e.getMessage());
        }
        // Migrate the legacy dialogues owner file if one is still present.
        try {
            // This runs after the engine is fetched; a failure is logged and boot carries on.
            LegacyDialoguesFileMigration.migrateIfPresent();
        } catch (Exception e) {
            SafeLog.severe("Failed to retire the legacy dialogues owner file: " + e.getMessage());
        }
        // Point dialogues/pointers at this mod's pages.
        MmoDestinations.register();
    }
}
