// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.registry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A registry of pluggable entries by id (case-insensitive), remembering who registered each entry and how
 * often it failed, for admin listings. A later registration of the same id replaces the earlier one (a clash
 * between two owners is logged).
 */
public final class RegistryLedger<T> {

    /** Who registered an entry, how many times it failed and the last failure's message. */
    public record RegistrationInfo(@Nonnull String owner, long failures, @Nullable String lastFailure) {}

    private static final Logger LOG = Logger.getLogger(RegistryLedger.class.getName());

    private final String label;
    private final Map<String, T> entries = new LinkedHashMap<>();
    private final Map<String, RegistrationInfo> info = new LinkedHashMap<>();

    public RegistryLedger(@Nonnull String label) {
        this.label = label;
    }

    /** The registry key form of an id: trimmed and lower-cased. */
    @Nonnull
    public static String normalize(@Nonnull String id) {
        return id.trim().toLowerCase(Locale.ROOT);
    }

    public synchronized void register(@Nonnull String owner, @Nonnull String id, @Nonnull T entry) {
        String key = normalize(id);
        RegistrationInfo old = info.get(key);
        if (old != null && !old.owner().equals(owner)) {
            LOG.warning(label + " '" + key + "' of " + old.owner() + " is replaced by " + owner);
        }
        entries.put(key, entry);
        info.put(key, new RegistrationInfo(owner, 0L, null));
    }

    @Nullable
    public synchronized T get(@Nullable String id) {
        return id == null ? null : entries.get(normalize(id));
    }

    /** Counts a failure of an entry (ignored for an unknown id). */
    public synchronized void recordFailure(@Nonnull String id, @Nullable String message) {
        String key = normalize(id);
        RegistrationInfo old = info.get(key);
        if (old != null) info.put(key, new RegistrationInfo(old.owner(), old.failures() + 1, message));
    }

    /** Every entry's registration info, by normalized id. */
    @Nonnull
    public synchronized Map<String, RegistrationInfo> info() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(info));
    }
}
