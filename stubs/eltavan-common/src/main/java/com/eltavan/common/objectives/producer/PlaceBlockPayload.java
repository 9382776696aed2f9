// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.producer;

import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;

import javax.annotation.Nonnull;

/** The payload of a PLACE_BLOCK moment: the game's place event. */
public record PlaceBlockPayload(@Nonnull PlaceBlockEvent event) {
}
