// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement.event;

import com.hypixel.hytale.event.IEvent;

import java.util.UUID;

import javax.annotation.Nonnull;

/** A subject unlocked an achievement. */
public record AchievementUnlockedEvent(@Nonnull UUID playerId, @Nonnull String achievementId) implements IEvent<Void> {
}
