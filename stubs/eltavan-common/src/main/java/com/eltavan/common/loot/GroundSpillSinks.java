// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot;

import com.eltavan.common.inventory.PlayerAccess;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Where granted items go: into a player's inventory when one is set, and what doesn't fit onto the ground at a
 * position (the player's feet, a broken block, a corpse). The stand-in logs what it drops on the ground.
 */
public final class GroundSpillSinks {

    private static final Logger LOG = Logger.getLogger(GroundSpillSinks.class.getName());

    private GroundSpillSinks() {}

    /** Whether all of {@code stacks} fit in the player's inventory right now. */
    public static boolean pickupFits(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                     @Nonnull List<ItemStack> stacks) {
        if (!ref.isValid()) return false;
        ItemContainer inv = PlayerAccess.combinedBackpackStorageHotbar(store.getComponent(ref, Player.getComponentType()));
        if (inv == null) return false;
        Map<String, Integer> need = new LinkedHashMap<>();
        Map<String, ItemStack> sample = new LinkedHashMap<>();
        for (ItemStack s : stacks) {
            if (ItemStack.isEmpty(s)) continue;
            need.merge(s.getItemId(), s.getQuantity(), Integer::sum);
            sample.putIfAbsent(s.getItemId(), s);
        }
        for (Map.Entry<String, Integer> e : need.entrySet()) {
            if (!inv.canAddItemStack(sample.get(e.getKey()).withQuantity(e.getValue()))) return false;
        }
        return true;
    }

    /** The position of an entity, or null. */
    @Nullable
    static Vector3d positionOf(@Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
        if (store == null || ref == null || !ref.isValid()) return null;
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        return t == null || t.getPosition() == null ? null : new Vector3d(t.getPosition());
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /** Configures a sink: an inventory, a ground position, or both. */
    public static final class Builder {
        private Player player;
        private Vector3d ground;
        private Consumer<String> warn = LOG::warning;
        private String source = "loot";

        /** Items go into this player's inventory first (their feet are the ground unless one is set). */
        @Nonnull
        public Builder inventory(@Nullable Player player) {
            this.player = player;
            return this;
        }

        /** What has no inventory room lands here. */
        @Nonnull
        public Builder ground(@Nullable Vector3d at) {
            this.ground = at == null ? null : new Vector3d(at);
            return this;
        }

        @Nonnull
        public Builder warn(@Nonnull Consumer<String> warn) {
            this.warn = warn;
            return this;
        }

        @Nonnull
        public Builder source(@Nonnull String source) {
            this.source = source;
            return this;
        }

        @Nonnull
        public Sink build() {
            Vector3d at = ground;
            if (at == null && player != null) {
                Ref<EntityStore> ref = player.getReference();
                at = ref == null ? null : positionOf(ref.getStore(), ref);
            }
            return new Sink(PlayerAccess.combinedBackpackStorageHotbar(player), at, warn, source);
        }
    }

    /** Places stacks. */
    public static final class Sink {
        @Nullable private final ItemContainer inventory;
        @Nullable private final Vector3d ground;
        private final Consumer<String> warn;
        private final String source;

        private Sink(@Nullable ItemContainer inventory, @Nullable Vector3d ground, @Nonnull Consumer<String> warn,
                     @Nonnull String source) {
            this.inventory = inventory;
            this.ground = ground;
            this.warn = warn;
            this.source = source;
        }

        /**
         * Puts each stack into the inventory, spilling the rest on the ground. Returns the quantity that landed per
         * item id (inventory plus ground); what had nowhere to go is reported and left out.
         */
        @Nonnull
        public Map<String, Integer> spill(@Nonnull List<ItemStack> stacks) {
            Map<String, Integer> landed = new LinkedHashMap<>();
            for (ItemStack stack : stacks) {
                if (ItemStack.isEmpty(stack)) continue;
                ItemStack rest = stack;
                if (inventory != null) {
                    ItemStackTransaction tx = inventory.addItemStack(stack);
                    rest = tx.getRemainder();
                }
                int placed = stack.getQuantity() - (rest == null ? 0 : rest.getQuantity());
                if (rest != null && !rest.isEmpty() && rest.getQuantity() > 0) {
                    if (ground != null) {
                        LOG.info(source + ": dropped " + rest.getQuantity() + "x " + rest.getItemId() + " at " + ground);
                        placed += rest.getQuantity();
                    } else {
                        warn.accept(source + ": no room and no ground for " + rest.getQuantity() + "x " + rest.getItemId());
                    }
                }
                if (placed > 0) landed.merge(stack.getItemId(), placed, Integer::sum);
            }
            return landed;
        }
    }
}
