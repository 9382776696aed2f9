// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.subject;

import com.eltavan.common.inventory.PlayerAccess;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The subject handle of an online player: serves the {@link PlayerRef} and the {@link Player} entity (read
 * from the store when it was not given).
 */
public record PlayerRefSubjectHandle(@Nonnull PlayerRef playerRef, @Nullable Player player)
        implements Subject.HandleFacets {

    @Nullable
    @Override
    public Object facet(@Nonnull Class<?> type) {
        if (type.isInstance(playerRef)) return playerRef;
        if (type == Player.class) return player != null ? player : PlayerAccess.player(playerRef);
        return null;
    }

    /** A subject for {@code playerRef} named {@code name}. */
    @Nonnull
    public static Subject subjectFor(@Nonnull PlayerRef playerRef, @Nullable String name) {
        return subjectFor(playerRef, name, null);
    }

    /** A subject for {@code playerRef} named {@code name}, with the player entity when known. */
    @Nonnull
    public static Subject subjectFor(@Nonnull PlayerRef playerRef, @Nullable String name, @Nullable Player player) {
        UUID id = playerRef.getUuid();
        return new Subject(id, name == null ? "" : name, new PlayerRefSubjectHandle(playerRef, player));
    }
}
