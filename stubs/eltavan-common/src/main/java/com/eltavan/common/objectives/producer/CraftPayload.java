// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.producer;

import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;

import javax.annotation.Nonnull;

/** The payload of a CRAFT_ITEM moment: the crafted recipe's id and the game's craft event. */
public record CraftPayload(@Nonnull String recipeId, @Nonnull CraftRecipeEvent event) {
}
