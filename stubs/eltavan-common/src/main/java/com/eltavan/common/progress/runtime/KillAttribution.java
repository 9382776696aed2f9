// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Redirects a kill's credit: the entity that should be credited for a kill the attacker made, or null to keep the attacker. */
@FunctionalInterface
public interface KillAttribution {
    @Nullable
    Ref<EntityStore> creditFor(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> attackerRef);
}
