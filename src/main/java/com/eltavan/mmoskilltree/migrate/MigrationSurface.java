package com.eltavan.mmoskilltree.migrate;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * One place a migration scan looks: the boot owner folder ({@code mods/mmoskilltree/}), or one loaded
 * content pack's root.
 */
public record MigrationSurface(
        @Nonnull String label,
        @Nonnull Kind kind,
        @Nonnull Path root
) {

    /** Selects which classification arms run over a surface's files. */
    public enum Kind {
        /** The boot owner folder. */
        OWNER,
        /** A loaded content pack. */
        PACK
    }

    /** Builds an owner-folder surface. */
    @Nonnull
    public static MigrationSurface owner(@Nonnull String label, @Nonnull Path root) {
        // Owner surfaces are classified with classifyOwner, and that kind also decides whether a
        // surface takes part in applyOwner's merge.
        return new MigrationSurface(label, Kind.OWNER, root);
    }

    /** Builds a surface for a loaded pack. */
    @Nonnull
    public static MigrationSurface pack(@Nonnull String label, @Nonnull Path root) {
        // Pack surfaces are classified with classifyPack. The pack name becomes the label used in
        // reports and logs.
        return new MigrationSurface(label, Kind.PACK, root);
    }
}
