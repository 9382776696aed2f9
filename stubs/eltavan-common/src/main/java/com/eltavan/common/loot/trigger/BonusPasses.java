// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.trigger;

import com.eltavan.common.command.CommandRunner;
import com.eltavan.common.loot.FactorLookup;
import com.eltavan.common.loot.GroundSpillSinks;
import com.eltavan.common.loot.LootEngine;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.joml.Vector3i;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One bonus pass: a row's rolls drawn and handed over at a place (a block, a corpse, the harvester). */
public final class BonusPasses {

    /** What a pass granted, and how many items landed. */
    public record Outcome(@Nonnull LootEngine.Result result, int landed) {}

    private BonusPasses() {}

    /** Items drop at the centre of a broken block. */
    @Nonnull
    public static GroundSpillSinks.Builder atBlock(@Nonnull Store<EntityStore> store,
                                                   @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                   @Nonnull Vector3i block) {
        return GroundSpillSinks.builder().ground(new Vector3d(block.x + 0.5, block.y + 0.5, block.z + 0.5));
    }

    /** Items drop where the killed entity stands. */
    @Nonnull
    public static GroundSpillSinks.Builder atCorpse(@Nonnull Store<EntityStore> store,
                                                    @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                    @Nonnull Ref<EntityStore> victim) {
        TransformComponent t = victim.isValid() ? store.getComponent(victim, TransformComponent.getComponentType()) : null;
        return GroundSpillSinks.builder().ground(t == null ? null : t.getPosition());
    }

    /** Items go to the harvester's inventory, spilling at their feet. */
    @Nonnull
    public static GroundSpillSinks.Builder atHarvester(@Nonnull Ref<EntityStore> ref, @Nonnull Player player) {
        return GroundSpillSinks.builder().inventory(player);
    }

    /** Runs {@code task} after the current pickup has resolved (on the world's next tick). */
    public static void afterHarvest(@Nonnull Store<EntityStore> store, @Nonnull Runnable task) {
        EntityStore es = store.getExternalData();
        World world = es == null ? null : es.getWorld();
        if (world != null) world.execute(task);
        else task.run();
    }

    /** The stack a pickup event carries, or null. */
    @Nullable
    public static ItemStack harvestOf(@Nonnull InteractivelyPickupItemEvent event) {
        ItemStack stack = event.getItemStack();
        return ItemStack.isEmpty(stack) ? null : stack;
    }

    /** Draws the rolls and places what fired through {@code preset}. */
    @Nonnull
    public static Outcome run(@Nonnull GroundSpillSinks.Builder preset, @Nonnull LootEngine.Resolved rolls,
                              @Nonnull FactorLookup factors, @Nonnull DoubleSupplier rng, @Nullable ItemStack harvest,
                              @Nonnull Subject subject, @Nullable CommandRunner.Dispatcher commands,
                              @Nullable Map<String, String> placeholders, @Nonnull String sourceId,
                              @Nonnull Consumer<String> diagnostic) {
        GroundSpillSinks.Sink sink = preset.source(sourceId).warn(diagnostic).build();
        LootEngine.Result result = LootEngine.run(rolls, factors, rng, harvest, subject, commands, placeholders, sink,
                sourceId, diagnostic);
        return new Outcome(result, landedCount(result.getItems()));
    }

    /** Total items across the landed counts. */
    public static int landedCount(@Nonnull Map<String, Integer> landed) {
        int n = 0;
        for (Integer q : landed.values()) if (q != null && q > 0) n += q;
        return n;
    }
}
