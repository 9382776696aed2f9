package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.pages.MenuShellFactory;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * Opens the MMO menu for the interacting player: the landing page that
 * {@link MenuShellFactory#getActiveLanding} reports as active, the same page {@code /mmoxp} opens.
 */
public final class MmoMenuOpenInteraction extends SimpleInstantInteraction {

    public static final String TYPE_NAME = "mmo_menu_open";

    /**
     * Adds no fields; the codec carries only what SimpleInstantInteraction.CODEC defines.
     */
    public static final BuilderCodec<MmoMenuOpenInteraction> CODEC =
            BuilderCodec.builder(MmoMenuOpenInteraction.class, MmoMenuOpenInteraction::new,
                            SimpleInstantInteraction.CODEC)
                    .build();

    public static BuilderCodec<MmoMenuOpenInteraction> getCODEC() {
        return CODEC;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // Every path through firstRun ends in Finished or Failed, including a thrown exception.
        try {
            CommandBuffer<EntityStore> commandBuffer = ctx.getCommandBuffer();
            if (commandBuffer == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            Player player = commandBuffer.getComponent(ctx.getEntity(), Player.getComponentType());
            if (player == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            // The store is taken from the player's own ref rather than from the context.
            Ref<EntityStore> ref = player.getReference();
            Store<EntityStore> store = ref.getStore();
            PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
            if (playerRef == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            // Finished is set only after the page opened without throwing.
            player.getPageManager().openCustomPage(ref, store, MenuShellFactory.getActiveLanding(playerRef));
            ctx.getState().state = InteractionState.Finished;
        } catch (Exception e) {
            SafeLog.severe("Error opening the MMO menu: " + e.getMessage());
            ctx.getState().state = InteractionState.Failed;
        }
    }
}
