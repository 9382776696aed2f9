// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.producer;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The payload of a KILL_ENTITY moment: the victim, its death (with the killing blow), and the entity that landed
 * it (the moment itself is credited to whoever the kill attribution names).
 */
public record MobKillPayload(@Nonnull Ref<EntityStore> victimRef, @Nonnull DeathComponent death,
                             @Nonnull Ref<EntityStore> attackerRef) {
}
