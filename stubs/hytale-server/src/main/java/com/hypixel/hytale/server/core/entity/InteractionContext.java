// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionSyncData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.meta.DynamicMetaStore;
import com.hypixel.hytale.server.core.meta.MetaKey;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a running interaction step sees: the entity running it (and its owner), the command buffer
 * to change the world through, the held item, the step state to report the outcome in, and a meta
 * store of per-chain values such as the target.
 */
public class InteractionContext {
    private final Ref<EntityStore> entity;
    private final Ref<EntityStore> owningEntity;
    private final CommandBuffer<EntityStore> commandBuffer;
    @Nullable
    private final ItemStack heldItem;
    private final int heldItemSectionId;
    private final CooldownHandler cooldownHandler;
    private final MetaStore metaStore = new MetaStore(this);
    private InteractionChain chain;
    private InteractionSyncData state = new InteractionSyncData();

    public InteractionContext(@Nonnull Ref<EntityStore> entity, @Nonnull Ref<EntityStore> owningEntity,
                              @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nullable ItemStack heldItem,
                              int heldItemSectionId, @Nonnull InteractionChain chain,
                              @Nonnull CooldownHandler cooldownHandler) {
        this.entity = entity;
        this.owningEntity = owningEntity;
        this.commandBuffer = commandBuffer;
        this.heldItem = heldItem;
        this.heldItemSectionId = heldItemSectionId;
        this.chain = chain;
        this.cooldownHandler = cooldownHandler;
    }

    /** The entity running the interaction. */
    @Nonnull
    public Ref<EntityStore> getEntity() {
        return entity;
    }

    /** The entity the interaction is run for (the same as {@link #getEntity()} unless run by a projectile or deployable). */
    @Nonnull
    public Ref<EntityStore> getOwningEntity() {
        return owningEntity;
    }

    /** The {@link Interaction#TARGET_ENTITY} of this context, or null. */
    @Nullable
    public Ref<EntityStore> getTargetEntity() {
        return metaStore.getMetaObject(Interaction.TARGET_ENTITY);
    }

    @Nonnull
    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    /** The item held when the chain started, or null for an empty hand. */
    @Nullable
    public ItemStack getHeldItem() {
        return heldItem;
    }

    /** The item asset of the held item, or null. */
    @Nullable
    public Item getOriginalItemType() {
        return heldItem == null ? null : heldItem.getItem();
    }

    /** The inventory section the held item came from (negative ids name the hotbar, utility, ... sections). */
    public int getHeldItemSectionId() {
        return heldItemSectionId;
    }

    @Nonnull
    public CooldownHandler getCooldownHandler() {
        return cooldownHandler;
    }

    /** The state of the running step; set {@code state} to report Failed/Finished. */
    @Nonnull
    public InteractionSyncData getState() {
        return state;
    }

    @Nonnull
    public DynamicMetaStore<InteractionContext> getMetaStore() {
        return metaStore;
    }

    @Nonnull
    public InteractionChain getChain() {
        return chain;
    }

    /** Where the entity is now. */
    @Nullable
    public EntitySnapshot getSnapshot(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
        if (!ref.isValid()) return null;
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        return transform == null ? null : new EntitySnapshot(transform.getPosition());
    }

    /** A copy of this context with its own copy of the meta store and a fresh step state. */
    @Nonnull
    public InteractionContext duplicate() {
        InteractionContext copy = new InteractionContext(entity, owningEntity, commandBuffer, heldItem,
                heldItemSectionId, chain, cooldownHandler);
        copy.metaStore.copyFrom(metaStore);
        return copy;
    }

    /** Runs the root's steps now, on this context; this step's own state is kept. */
    public void execute(@Nonnull RootInteraction root) {
        InteractionSyncData own = state;
        state = new InteractionSyncData();
        try {
            InteractionManager.runRoot(this, root);
        } finally {
            state = own;
        }
    }

    /** Runs the root as a new chain of the given input type on {@code context} (usually a {@link #duplicate()}). */
    public void fork(@Nonnull InteractionChainData data, @Nonnull InteractionType type, @Nonnull InteractionContext context,
                     @Nonnull RootInteraction root, boolean predicted) {
        context.chain = new InteractionChain(type, root, data);
        context.state = new InteractionSyncData();
        InteractionState result = InteractionManager.runRoot(context, root);
        System.out.println("[interaction] forked chain " + root.getId() + " (" + type + ") ended " + result);
    }

    /** The meta store, keeping track of its keys so a duplicate can copy them. */
    private static final class MetaStore extends DynamicMetaStore<InteractionContext> {
        private final Map<MetaKey<?>, Object> values = new LinkedHashMap<>();

        MetaStore(InteractionContext owner) {
            super(owner);
        }

        @Override
        public <V> void putMetaObject(MetaKey<V> key, V value) {
            super.putMetaObject(key, value);
            values.put(key, value);
        }

        @Override
        public void removeMetaObject(MetaKey<?> key) {
            super.removeMetaObject(key);
            values.remove(key);
        }

        @SuppressWarnings("unchecked")
        void copyFrom(MetaStore other) {
            for (Map.Entry<MetaKey<?>, Object> e : other.values.entrySet()) {
                putMetaObject((MetaKey<Object>) e.getKey(), e.getValue());
            }
        }
    }
}
