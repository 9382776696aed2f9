// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.flair;

import com.hypixel.hytale.event.IEvent;

import java.util.UUID;

import javax.annotation.Nonnull;

/** A player's unlocked station flairs changed: {@code flairId} was unlocked ({@code unlocked}) or revoked. */
public record ZigFlairChangedEvent(@Nonnull UUID playerId, @Nonnull String flairId, boolean unlocked) implements IEvent<Void> {
}
