// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.ui;

import javax.annotation.Nonnull;

/** One dropdown choice: the label shown and the value reported when it is picked. */
public class DropdownEntryInfo {

    private final LocalizableString label;
    private final String value;

    public DropdownEntryInfo(@Nonnull LocalizableString label, @Nonnull String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label + "=" + value;
    }
}
