// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction;

import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import javax.annotation.Nullable;

/**
 * One interaction reached by a chain walk: its id, the interaction (null when the id resolves to nothing), its
 * depth below the root (0 for the root's own steps) and the tag of the edge that reached it ("Root", "Next",
 * "OnHit", ...).
 */
public record ChainNode(@Nullable String id, @Nullable Interaction interaction, int depth, String tag) {

    @Override
    public String toString() {
        return id + " (depth " + depth + ", " + tag + ")";
    }
}
