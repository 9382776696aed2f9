// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.inventory;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Reads a player's components (PlayerRef, Player, inventories) from the entity store; null when absent. */
public final class PlayerAccess {

    private PlayerAccess() {}

    @Nullable
    public static PlayerRef playerRef(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return null;
        return store.getComponent(ref, PlayerRef.getComponentType());
    }

    @Nullable
    public static PlayerRef playerRef(@Nullable Player player) {
        Ref<EntityStore> ref = player == null ? null : player.getReference();
        return ref == null || !ref.isValid() ? null : playerRef(ref.getStore(), ref);
    }

    /** The Player entity component of an online player ref. */
    @Nullable
    public static Player player(@Nullable PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef == null ? null : playerRef.getReference();
        if (ref == null || !ref.isValid()) return null;
        return ref.getStore().getComponent(ref, Player.getComponentType());
    }

    @Nullable
    public static InventoryComponent.Hotbar hotbar(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return null;
        return store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
    }

    /** The item in the selected hotbar slot, or null for an empty hand. */
    @Nullable
    public static ItemStack activeHotbarItem(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
        InventoryComponent.Hotbar hotbar = hotbar(store, ref);
        return hotbar == null ? null : hotbar.getActiveItem();
    }

    @Nullable
    public static ItemStack activeHotbarItem(@Nullable Player player) {
        Ref<EntityStore> ref = player == null ? null : player.getReference();
        return ref == null || !ref.isValid() ? null : activeHotbarItem(ref.getStore(), ref);
    }

    /** Backpack, storage and hotbar as one container (in that order), skipping the missing ones. */
    @Nullable
    public static CombinedItemContainer combinedBackpackStorageHotbar(@Nullable Player player) {
        Ref<EntityStore> ref = player == null ? null : player.getReference();
        if (ref == null || !ref.isValid()) return null;
        Store<EntityStore> store = ref.getStore();
        InventoryComponent.Backpack backpack = store.getComponent(ref, InventoryComponent.Backpack.getComponentType());
        InventoryComponent.Storage storage = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        List<ItemContainer> parts = new ArrayList<>();
        if (backpack != null) parts.add(backpack.getInventory());
        if (storage != null) parts.add(storage.getInventory());
        if (hotbar != null) parts.add(hotbar.getInventory());
        if (parts.isEmpty()) return null;
        return new CombinedItemContainer(parts.toArray(new ItemContainer[0]));
    }
}
