// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings.page;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * The shared Settings screen's content: each consuming mod registers a supplier of its sections, asked again
 * every time the screen is built so it reflects live config.
 */
public final class ZigSettings {

    private static final Logger LOG = Logger.getLogger(ZigSettings.class.getName());
    private static final List<Supplier<List<SettingsSection>>> CONSUMERS = new CopyOnWriteArrayList<>();

    private ZigSettings() {}

    /** Adds a mod's sections. */
    public static void consumer(@Nonnull Supplier<List<SettingsSection>> sections) {
        if (!CONSUMERS.contains(sections)) CONSUMERS.add(sections);
    }

    /** Every registered section, in registration order; a failing supplier is logged and skipped. */
    @Nonnull
    public static List<SettingsSection> sections() {
        List<SettingsSection> out = new ArrayList<>();
        for (Supplier<List<SettingsSection>> s : CONSUMERS) {
            try {
                List<SettingsSection> got = s.get();
                if (got != null) out.addAll(got);
            } catch (RuntimeException e) {
                LOG.warning("A settings section supplier failed: " + e.getMessage());
            }
        }
        return out;
    }

    /** The row with this id among all sections, or null. */
    static SettingsRow row(@Nonnull String id) {
        for (SettingsSection section : sections()) {
            for (SettingsRow row : section.rows()) if (row.id().equals(id)) return row;
        }
        return null;
    }
}
