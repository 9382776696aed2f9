// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings;

import com.hypixel.hytale.event.IEvent;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Fired after a player's shared setting changed: which player, which setting and its new value (null = cleared). */
public record ZigPlayerSettingChangedEvent(@Nonnull UUID playerId, @Nonnull String setting, @Nullable String value)
        implements IEvent<Void> {
}
