// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** Whose ledger is being read: the viewer's entity in its store. */
public record LedgerContext(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
}
