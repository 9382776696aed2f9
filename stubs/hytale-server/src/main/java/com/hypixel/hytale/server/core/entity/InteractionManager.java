// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.UnarmedInteractions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.CollectorTag;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs interaction chains for an entity (the component keeps the entity's cooldowns), and walks
 * the interactions reachable from a chain.
 */
public class InteractionManager implements Component<EntityStore> {
    private static final ComponentType<EntityStore, InteractionManager> TYPE =
            EntityStore.REGISTRY.registerComponent(InteractionManager.class, InteractionManager::new);

    /** Section id of the hotbar, where the held item comes from. */
    public static final int HOTBAR_SECTION_ID = -1;

    private final CooldownHandler cooldownHandler = new CooldownHandler();

    public static ComponentType<EntityStore, InteractionManager> getComponentType() {
        return TYPE;
    }

    public CooldownHandler getCooldownHandler() {
        return cooldownHandler;
    }

    /**
     * Runs an interaction for an entity (usually a player) as if the input {@code type} was used:
     * {@code id} names a RootInteraction or a single Interaction; with a null id the root the input
     * drives is used (the entity's {@link Interactions} override, else the held item's, else
     * the unarmed one). Changes are applied to the store before this returns.
     *
     * @return the final state (Failed when nothing ran, the root was on cooldown or a step failed)
     */
    public static InteractionState runInteraction(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entity,
                                                  @Nonnull InteractionType type, @Nullable String id) {
        return runInteraction(store, entity, type, id, null);
    }

    /** As {@link #runInteraction(Store, Ref, InteractionType, String)}, letting the caller prepare the context first. */
    public static InteractionState runInteraction(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entity,
                                                  @Nonnull InteractionType type, @Nullable String id,
                                                  @Nullable Consumer<InteractionContext> decorator) {
        ItemStack held = InventoryComponent.getItemInHand(store, entity);
        RootInteraction root = resolveRoot(store, entity, type, id, held);
        if (root == null) {
            System.out.println("[interaction] nothing to run for " + entity + " " + type + (id != null ? " '" + id + "'" : ""));
            return InteractionState.Failed;
        }
        CooldownHandler cooldowns = store.ensureAndGetComponent(entity, TYPE).cooldownHandler;
        CommandBuffer<EntityStore> buffer = new CommandBuffer<>(store);
        InteractionContext context = new InteractionContext(entity, entity, buffer, held, HOTBAR_SECTION_ID,
                new InteractionChain(type, root, new InteractionChainData()), cooldowns);
        if (decorator != null) decorator.accept(context);
        InteractionState result = runRoot(context, root);
        buffer.consume();
        System.out.println("[interaction] " + root.getId() + " (" + type + ") for " + entity + " ended " + result);
        return result;
    }

    @Nullable
    private static RootInteraction resolveRoot(Store<EntityStore> store, Ref<EntityStore> entity, InteractionType type,
                                               @Nullable String id, @Nullable ItemStack held) {
        if (id == null) {
            Interactions overrides = store.getComponent(entity, Interactions.getComponentType());
            id = overrides != null ? overrides.getInteractionId(type) : null;
        }
        if (id == null) {
            Item item = held == null ? null : held.getItem();
            Map<InteractionType, String> map = item != null ? item.getInteractions() : null;
            if (map == null && item == null) {
                UnarmedInteractions unarmed = UnarmedInteractions.getAssetMap().getAsset("Empty");
                map = unarmed != null ? unarmed.getInteractions() : null;
            }
            id = map != null ? map.get(type) : null;
        }
        if (id == null) return null;
        RootInteraction root = RootInteraction.getAssetMap().getAsset(id);
        if (root == null && Interaction.getAssetMap().getAsset(id) != null) root = new RootInteraction(id, id);
        return root;
    }

    /**
     * Runs the steps of the root in order on the context, stopping at the first failure. A root with
     * a cooldown does not start while the cooldown runs, and starts it when it did not fail.
     */
    public static InteractionState runRoot(@Nonnull InteractionContext context, @Nonnull RootInteraction root) {
        CooldownHandler cooldowns = context.getCooldownHandler();
        if (root.getCooldown() > 0f && cooldowns.isOnCooldown(root.getCooldownId())) {
            context.getState().state = InteractionState.Failed;
            return InteractionState.Failed;
        }
        InteractionType type = context.getChain().getType();
        InteractionState result = InteractionState.Finished;
        for (String stepId : root.getInteractionIds()) {
            Interaction step = Interaction.getAssetMap().getAsset(stepId);
            if (step == null) {
                System.out.println("[interaction] " + root.getId() + ": unknown interaction '" + stepId + "', skipped");
                continue;
            }
            result = step.run(type, context, cooldowns);
            if (result == InteractionState.Failed) break;
        }
        if (result != InteractionState.Failed && root.getCooldown() > 0f) {
            cooldowns.resetCooldown(root.getCooldownId(), root.getCooldown());
        }
        context.getState().state = result;
        return result;
    }

    /**
     * Hands the interaction with that id to the collector, then walks what it leads to. Returns true
     * when the collector ended the walk; an unknown id walks nothing.
     */
    public static boolean walkInteraction(@Nonnull Collector collector, @Nonnull InteractionContext context,
                                          @Nonnull CollectorTag tag, @Nonnull String interactionId) {
        Interaction interaction = Interaction.getAssetMap().getAsset(interactionId);
        if (interaction == null) return false;
        if (collector.collect(tag, context, interaction)) return true;
        collector.into(context, interaction);
        try {
            return interaction.walk(collector, context);
        } finally {
            collector.outof();
        }
    }

    /** {@link #walkInteraction} for each id in order, until one ends the walk. */
    public static boolean walkInteractions(@Nonnull Collector collector, @Nonnull InteractionContext context,
                                           @Nonnull CollectorTag tag, @Nonnull String[] interactionIds) {
        for (String id : interactionIds) {
            if (id != null && walkInteraction(collector, context, tag, id)) return true;
        }
        return false;
    }
}
