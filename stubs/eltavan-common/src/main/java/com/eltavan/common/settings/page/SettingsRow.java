// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings.page;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One row of a settings section: an on/off toggle or a choice among options. A row is shown only to viewers
 * {@code offered} accepts; the row's handler reads and writes the setting.
 */
public record SettingsRow(@Nonnull String id, @Nonnull Message label, @Nullable Message description,
                          @Nonnull Predicate<SettingsViewer> offered, @Nullable Toggle toggle,
                          @Nullable Choice choice) {

    /** Reads and writes an on/off setting; {@link #set} returns whether it was written. */
    public interface Toggle {
        boolean on(@Nonnull SettingsViewer viewer);

        boolean set(@Nonnull SettingsViewer viewer, boolean on);
    }

    /** Reads and writes a setting with a fixed set of values; {@link #set} returns whether it was written. */
    public interface Choice {
        @Nonnull
        List<SettingsOption> options(@Nonnull SettingsViewer viewer);

        @Nonnull
        String value(@Nonnull SettingsViewer viewer);

        boolean set(@Nonnull SettingsViewer viewer, @Nonnull String value);
    }

    @Nonnull
    public static SettingsRow toggle(@Nonnull String id, @Nonnull Message label, @Nullable Message description,
                                     @Nonnull Predicate<SettingsViewer> offered, @Nonnull Toggle toggle) {
        return new SettingsRow(id, label, description, offered, toggle, null);
    }

    @Nonnull
    public static SettingsRow choice(@Nonnull String id, @Nonnull Message label, @Nullable Message description,
                                     @Nonnull Predicate<SettingsViewer> offered, @Nonnull Choice choice) {
        return new SettingsRow(id, label, description, offered, null, choice);
    }
}
