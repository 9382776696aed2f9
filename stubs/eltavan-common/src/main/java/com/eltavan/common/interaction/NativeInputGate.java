// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.StatsConditionInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Asks whether a native input's chain could start right now for an entity: the root resolves, is off cooldown,
 * and every stat-cost check it reaches passes against the entity's stats (each check run on a scratch context
 * whose writes are dropped).
 */
public final class NativeInputGate {

    private static final int MAX_DEPTH = 16;
    private static final int MAX_NODES = 128;

    /** What the probe found. */
    public record Probe(boolean rootResolved, boolean onCooldown, boolean statsReady) {
        /** Whether firing the native chain now would pay its costs. */
        public boolean readyToSpend() {
            return rootResolved && !onCooldown && statsReady;
        }
    }

    private NativeInputGate() {}

    @Nonnull
    public static Probe probe(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entity,
                              @Nullable Item originalItemType, @Nullable ItemStack held, @Nullable String rootId) {
        ChainWalk walk = ChainWalker.walk(rootId, InteractionType.Primary, MAX_DEPTH, MAX_NODES);
        if (!walk.rootResolved() || !entity.isValid()) return new Probe(false, false, false);
        RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
        InteractionManager manager = store.getComponent(entity, InteractionManager.getComponentType());
        boolean onCooldown = root != null && root.getCooldown() > 0f && manager != null
                && manager.getCooldownHandler().isOnCooldown(root.getCooldownId());
        boolean statsReady = true;
        for (StatsConditionInteraction check : walk.nodesOfType(StatsConditionInteraction.class)) {
            InteractionContext scratch = new InteractionContext(entity, entity, new CommandBuffer<>(store), held,
                    InteractionManager.HOTBAR_SECTION_ID,
                    new InteractionChain(InteractionType.Primary, root, new com.hypixel.hytale.protocol.InteractionChainData()),
                    new CooldownHandler());
            check.run(InteractionType.Primary, scratch, scratch.getCooldownHandler());
            if (scratch.getState().state == InteractionState.Failed) {
                statsReady = false;
                break;
            }
        }
        return new Probe(true, onCooldown, statsReady);
    }
}
