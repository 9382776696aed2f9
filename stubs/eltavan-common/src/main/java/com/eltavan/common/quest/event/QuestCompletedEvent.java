// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.event;

import com.hypixel.hytale.event.IEvent;

import java.util.UUID;

import javax.annotation.Nonnull;

/** A subject finished a quest's objectives; {@code parked} when it now waits to be claimed. */
public record QuestCompletedEvent(@Nonnull UUID playerId, @Nonnull String questId, boolean parked) implements IEvent<Void> {
}
