// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.subject;

import com.eltavan.common.inventory.PlayerAccess;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Who a progression, wallet or reward call is about: a stable id, a display name and an opaque handle the
 * caller attached (a live player, a component bundle, ...). {@link #handleAs} reads the handle back by type,
 * asking a {@link HandleFacets} handle for a facet when the handle itself is not of that type.
 */
public record Subject(@Nonnull UUID id, @Nonnull String name, @Nullable Object handle) {

    /** A handle that serves several typed views ("facets") of itself; null for an unsupported type. */
    public interface HandleFacets {
        @Nullable
        Object facet(@Nonnull Class<?> type);
    }

    /** A handle-less subject (an offline id and name). */
    @Nonnull
    public static Subject of(@Nonnull UUID id, @Nonnull String name) {
        return new Subject(id, name, null);
    }

    /** The subject of a live player, or null when the player is null or has no {@link PlayerRef}. */
    @Nullable
    public static Subject of(@Nullable Player player) {
        if (player == null) return null;
        PlayerRef ref = PlayerAccess.playerRef(player);
        return ref == null ? null : of(ref, player);
    }

    /** The subject of a player ref (the player entity is optional); null for a null ref. */
    @Nullable
    public static Subject of(@Nullable PlayerRef playerRef, @Nullable Player player) {
        if (playerRef == null) return null;
        return PlayerRefSubjectHandle.subjectFor(playerRef, playerRef.getUsername(), player);
    }

    /** The handle as {@code type}: the handle itself when it is one, else its facet, else null. */
    @Nullable
    public <T> T handleAs(@Nonnull Class<T> type) {
        if (type.isInstance(handle)) return type.cast(handle);
        if (handle instanceof HandleFacets facets) {
            Object facet = facets.facet(type);
            if (type.isInstance(facet)) return type.cast(facet);
        }
        return null;
    }

    /** The wrapped player ref, if the handle carries one. */
    @Nullable
    public PlayerRef playerRef() {
        return handleAs(PlayerRef.class);
    }

    /** The wrapped player entity, if the handle carries one. */
    @Nullable
    public Player player() {
        return handleAs(Player.class);
    }
}
