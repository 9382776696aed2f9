package com.eltavan.mmoskilltree.config;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Retires the state files the NPC-spawning subsystems kept, now that an NPC's
 * spawn is an asset at {@code Server/EltavanCommon/NpcPlacements/<id>.json}.
 * The legacy files' data is not copied over.
 */
public final class LegacyNpcPlacementMigration {

    static final List<String> LEGACY_FILENAMES =
        List.of("spawn-hub.json", "quest-givers.json", "spawn-hub-placements.json");

    private LegacyNpcPlacementMigration() {}

    /** Renames the retired files out of the way in the owner directory. */
    public static void migrateIfPresent() {
        // Uses the shared owner directory; the Path overload lets another directory be given.
        migrateIfPresent(LegacyOwnerFile.OWNER_DIR);
    }

    static void migrateIfPresent(@Nonnull Path dir) {
        // The files are renamed and their placements are not carried over; an owner must re-author
        // them as placement assets or overrides, as the message explains.
        LegacyOwnerFile.of(LEGACY_FILENAMES.toArray(new String[0])).in(dir).rename()
            .headline("NPC spawning moved to the placement engine")
            .replacement("An NPC's position, the worlds it stands in, what pressing F on it does,"
                + " and whether it appears at all are now one asset:"
                + " Server/EltavanCommon/NpcPlacements/<id>.json.\n"
                + "Owner overrides live in mods/ziggfreedcommon/npc-placements.json"
                + " ({\"<placementId>\": {\"enabled\": false}}, \"*\" for all), and"
                + " /mmonpc list|enable|disable|reconcile manages them live.\n"
                + "See CONTENT_PACKS.md for the authoring shape.")
            .retire();
    }
}
