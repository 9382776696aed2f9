package com.eltavan.mmoskilltree.commandreward;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.loot.GroundSpillSinks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The per-claim-flow admit budget for command rewards.
 *
 * <p>Each {@code /give} reward is tested together with every stack admitted before it,
 * so two gives cannot each pass on their own and then together exceed the space.
 * The batch belongs to the whole flow — it lives above the per-reward loop.
 */
public final class GiveBatch {

    /**
     * Stacks already admitted in this flow; every new candidate is tested together with them.
     */
    private final List<ItemStack> passed = new ArrayList<>();

    /** The bag test for all admitted stacks plus the candidate, or {@code null}
     *  when ungated (no player). */
    @Nullable
    private final Predicate<List<ItemStack>> bag;

    GiveBatch(@Nullable Predicate<List<ItemStack>> bag) {
        this.bag = bag;
    }

    /**
     * @param player the claiming player (space is read live, net of every admitted reward);
     *               null ⇒ ungated
     */
    @Nonnull
    public static GiveBatch of(@Nullable Player player) {
        // Captures the player, so the room check reads the inventory as it is at each admit, not
        // as it was when the batch was made.
        return new GiveBatch(player == null ? null : stacks -> bagTakes(player, stacks));
    }

    /**
     * Tries to admit one reward. A {@code null} stack is admitted as no bag demand.
     *
     * @param stack this reward's resolved give stack, or null
     * @return true if it fits alongside everything admitted before it
     */
    public boolean admit(@Nullable ItemStack stack) {
        // Stacks are recorded only after a successful test, so a refused reward takes no space
        // from later ones.
        if (stack == null || bag == null) return true;
        List<ItemStack> together = new ArrayList<>(passed.size() + 1);
        together.addAll(passed);
        together.add(stack);
        if (!bag.test(together)) return false;
        passed.add(stack);
        return true;
    }

    /**
     * Whether the player can pick up all the given stacks without spilling onto the ground.
     */
    private static boolean bagTakes(@Nonnull Player player, @Nonnull List<ItemStack> stacks) {
        Ref<EntityStore> ref = player.getReference();
        // A player with no entity reference is treated as having no room.
        return ref != null && GroundSpillSinks.pickupFits(ref, ref.getStore(), stacks);
    }
}
