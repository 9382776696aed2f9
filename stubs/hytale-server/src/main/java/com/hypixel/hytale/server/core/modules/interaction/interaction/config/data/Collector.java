// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.data;

import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

/**
 * Visits the interactions reachable from a chain (see {@code Interaction.walk}). {@link #collect}
 * returning true ends the walk.
 */
public interface Collector {

    /** Called with each interaction reached, and the tag of the edge that reached it. */
    boolean collect(CollectorTag tag, InteractionContext context, Interaction interaction);

    /** Called before the children of {@code interaction} are walked. */
    default void into(InteractionContext context, Interaction interaction) {
    }

    /** Called after the children were walked. */
    default void outof() {
    }
}
