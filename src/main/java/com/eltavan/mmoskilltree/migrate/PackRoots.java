package com.eltavan.mmoskilltree.migrate;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The content roots a migration scan reads alongside its target root, supplied to the scanner from outside.
 */
public interface PackRoots {

    /** One content root to scan: a short display name, the folder to read, and (when known) its location. */
    record Entry(@Nonnull String name, @Nonnull Path root, @Nullable Path location) {}

    /** The content roots to scan alongside the target root. */
    @Nonnull
    List<Entry> list();

    /** A provider with no roots — the scan sees only what lives under the target root. */
    @Nonnull
    static PackRoots none() {
        // Each call returns an empty immutable list.
        return List::of;
    }

    /** A provider that always reports {@code entries}, however many times it is asked. */
    @Nonnull
    static PackRoots of(@Nonnull List<Entry> entries) {
        // The copy is a snapshot, so later changes to the caller's list are never seen.
        // List.copyOf rejects null elements.
        final List<Entry> copy = List.copyOf(entries);
        return () -> copy;
    }
}
