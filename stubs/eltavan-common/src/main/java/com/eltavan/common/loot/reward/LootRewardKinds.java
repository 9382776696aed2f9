// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.reward;

import com.eltavan.common.command.CommandRunner;
import com.eltavan.common.loot.GroundSpillSinks;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The item reward kinds ({@code Item}, {@code Stamped_Item}): a stack handed to the player, spilling at their feet
 * when the inventory is full; parked as a {@code give} command when they are offline.
 */
public final class LootRewardKinds {

    private LootRewardKinds() {}

    /** Registers the item kinds on {@code registry}. */
    static void register(@Nonnull RewardKindRegistry registry) {
        RewardHandler items = new RewardHandler() {
            @Override
            public boolean grant(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
                ItemStack stack = stackOf(spec);
                if (stack == null || subject.player() == null) return false;
                Map<String, Integer> landed = handToPlayer(subject, sourceId, msg -> { }).build().spill(List.of(stack));
                return landed.getOrDefault(stack.getItemId(), 0) > 0;
            }

            @Nullable
            @Override
            public String retryCommand(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
                ItemStack stack = stackOf(spec);
                return stack == null ? null
                        : "give " + subject.name() + " " + stack.getItemId() + " --quantity=" + stack.getQuantity();
            }
        };
        registry.register("Item", items);
        registry.register("Stamped_Item", items);
    }

    /** The stack an item reward grants ({@code item}/{@code id}, {@code count}/{@code quantity}), or null. */
    @Nullable
    static ItemStack stackOf(@Nonnull RewardSpec spec) {
        String item = spec.param("item") != null ? spec.param("item") : spec.param("id");
        if (item == null || item.isBlank()) return null;
        long count = spec.param("count") != null ? spec.longParam("count", 1L) : spec.longParam("quantity", 1L);
        if (count <= 0) return null;
        return new ItemStack(item.trim(), (int) Math.min(Integer.MAX_VALUE, count));
    }

    /** A sink preset that hands items to the subject's inventory and spills the rest at their feet. */
    @Nonnull
    public static GroundSpillSinks.Builder handToPlayer(@Nonnull Subject subject, @Nonnull String sourceId,
                                                        @Nonnull Consumer<String> warn) {
        return GroundSpillSinks.builder().inventory(subject.player()).source(sourceId).warn(warn);
    }

    /**
     * Whether every item reward of the list fits in the subject's inventory at once. Non-item rewards always fit;
     * an offline subject passes (its items will be parked).
     */
    public static boolean canAddAll(@Nonnull List<RewardSpec> rewards, @Nonnull Subject subject,
                                    @Nonnull String sourceId) {
        Player player = subject.player();
        Ref<EntityStore> ref = player == null ? null : player.getReference();
        if (ref == null || !ref.isValid()) return true;
        List<ItemStack> stacks = new ArrayList<>();
        for (RewardSpec spec : rewards) {
            String kind = RewardKinds.shared().expand(spec).kind().toLowerCase(Locale.ROOT);
            if (!kind.equals("item") && !kind.equals("stamped_item")) continue;
            ItemStack stack = stackOf(spec);
            if (stack != null) stacks.add(stack);
        }
        return stacks.isEmpty() || GroundSpillSinks.pickupFits(ref, ref.getStore(), stacks);
    }

    /**
     * Replays one parked reward line for a returning player: a {@code give} is handed over (what can't land is
     * parked again), anything else runs as a console command. False when the line was parked again through
     * {@code heldNot} or failed.
     */
    public static boolean replayParked(@Nonnull String line, @Nonnull Subject subject, @Nonnull String sourceId,
                                       @Nonnull BiConsumer<Subject, String> heldNot, @Nonnull Consumer<String> warn) {
        CommandRunner.Give give = CommandRunner.readGive(line);
        if (give != null) {
            if (subject.player() == null) {
                heldNot.accept(subject, line);
                return false;
            }
            Map<String, Integer> landed = handToPlayer(subject, sourceId, warn).build()
                    .spill(List.of(new ItemStack(give.itemId(), give.quantity())));
            int got = landed.getOrDefault(give.itemId(), 0);
            if (got < give.quantity()) {
                heldNot.accept(subject, "give " + subject.name() + " " + give.itemId() + " --quantity="
                        + (give.quantity() - got));
            }
            return got > 0;
        }
        if (CommandRunner.run(line, Map.of("player", subject.name()), warn)) return true;
        heldNot.accept(subject, line);
        return false;
    }
}
