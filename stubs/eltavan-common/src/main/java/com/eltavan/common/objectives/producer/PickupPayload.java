// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.producer;

import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;

import javax.annotation.Nonnull;

/** The payload of a PICKUP_ITEM moment: the game's pickup event. */
public record PickupPayload(@Nonnull InteractivelyPickupItemEvent event) {
}
