// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings.page;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** The player looking at the Settings screen, with whichever handles are available. */
public record SettingsViewer(@Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref,
                             @Nullable Player player, @Nullable PlayerRef playerRef) {
}
