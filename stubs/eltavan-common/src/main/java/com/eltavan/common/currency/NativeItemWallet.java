// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.currency;

import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Items in a player's inventory used as money: count, take and give. */
public final class NativeItemWallet {

    public static final NativeItemWallet INSTANCE = new NativeItemWallet();

    private NativeItemWallet() {}

    @Nullable
    private static ItemContainer inventory(@Nonnull Subject subject) {
        Player player = subject.player();
        return PlayerAccess.combinedBackpackStorageHotbar(player);
    }

    /** How many of {@code itemId} the subject holds; 0 when offline. */
    public long count(@Nonnull Subject subject, @Nonnull String itemId) {
        ItemContainer inv = inventory(subject);
        return inv == null ? 0L : inv.countItemStacks(itemId);
    }

    /** Removes {@code count} of {@code itemId}, all or nothing. */
    public synchronized boolean take(@Nonnull Subject subject, @Nonnull String itemId, int count) {
        if (count <= 0) return true;
        ItemContainer inv = inventory(subject);
        if (inv == null || inv.countItemStacks(itemId) < count) return false;
        return inv.removeItemStack(new ItemStack(itemId, count)).succeeded();
    }

    /** Adds {@code count} of {@code itemId}; false when the player is offline or has no room. */
    public synchronized boolean give(@Nonnull Subject subject, @Nonnull String itemId, int count) {
        if (count <= 0) return true;
        ItemContainer inv = inventory(subject);
        if (inv == null) return false;
        ItemStack stack = new ItemStack(itemId, count);
        return inv.canAddItemStack(stack) && inv.addItemStack(stack).succeeded();
    }
}
