// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.event;

import com.hypixel.hytale.event.IEvent;

import java.util.UUID;

import javax.annotation.Nonnull;

/** A subject collected a completed quest (its claim rewards were paid). */
public record QuestClaimedEvent(@Nonnull UUID playerId, @Nonnull String questId) implements IEvent<Void> {
}
