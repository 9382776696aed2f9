// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.effect.buff;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;

import javax.annotation.Nonnull;

/** A mod's contribution to a player's buff rail. */
public interface TimedBuffSource {

    @Nonnull
    Collection<TimedBuff> buffsOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref);
}
