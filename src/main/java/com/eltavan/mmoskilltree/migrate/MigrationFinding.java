package com.eltavan.mmoskilltree.migrate;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One finding about one migratable surface: the set it belongs to, the file, its family
 * and status, a plain-language detail, the target shape where one exists, and the files a
 * migration wrote for it. Value type, immutable.
 */
public record MigrationFinding(
        @Nonnull String surface,
        @Nonnull String file,
        @Nonnull MigrationFamily family,
        @Nonnull MigrationStatus status,
        @Nonnull String detail,
        @Nullable String targetShape,
        @Nonnull List<String> outputs) {

    /**
     * A defensive copy keeps the record immutable whatever list the caller passes.
     */
    public MigrationFinding {
        outputs = List.copyOf(outputs);
    }

    /** A finding with the given status, no target shape and no outputs. */
    @Nonnull
    public static MigrationFinding of(@Nonnull String surface, @Nonnull String file, @Nonnull MigrationFamily family,
                                      @Nonnull MigrationStatus status, @Nonnull String detail) {
        // targetShape is null and outputs is empty, so this form suits statuses with neither.
        return new MigrationFinding(surface, file, family, status, detail, null, List.of());
    }

    /** A surface that has to be carried by hand, with its target shape if any and no outputs. */
    @Nonnull
    public static MigrationFinding needsHands(@Nonnull String surface, @Nonnull String file,
                                              @Nonnull MigrationFamily family, @Nonnull String detail,
                                              @Nullable String targetShape) {
        // Status is always NEEDS_HANDS and outputs is always empty; targetShape may be null when
        // there is no shape to quote.
        return new MigrationFinding(surface, file, family, MigrationStatus.NEEDS_HANDS, detail, targetShape, List.of());
    }

    /** A surface a migration converted, with the files it wrote. */
    @Nonnull
    public static MigrationFinding converted(@Nonnull String surface, @Nonnull String file,
                                             @Nonnull MigrationFamily family, @Nonnull String detail,
                                             @Nonnull List<String> outputs) {
        // Status is always CONVERTED and targetShape is always null; the outputs are copied by the
        // constructor.
        return new MigrationFinding(surface, file, family, MigrationStatus.CONVERTED, detail, null, outputs);
    }
}
