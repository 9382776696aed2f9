// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.producer;

import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;

import javax.annotation.Nonnull;

/** The payload of a BREAK_BLOCK moment: the game's break event. */
public record BlockBreakPayload(@Nonnull BreakBlockEvent event) {
}
