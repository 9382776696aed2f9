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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.objectives.book.ObjectiveBookPages;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * Opens the quest book ({@code "quests"}) for the interacting player, as {@code /mmoquests} does.
 */
public final class MmoQuestMenuOpenInteraction extends SimpleInstantInteraction {

    public static final String TYPE_NAME = "mmo_quest_menu_open";

    public static final BuilderCodec<MmoQuestMenuOpenInteraction> CODEC =
            BuilderCodec.builder(MmoQuestMenuOpenInteraction.class, MmoQuestMenuOpenInteraction::new,
                            SimpleInstantInteraction.CODEC)
                    .build();

    public static BuilderCodec<MmoQuestMenuOpenInteraction> getCODEC() {
        return CODEC;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // Every path ends in Finished or Failed, including a thrown exception.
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
            Ref<EntityStore> ref = player.getReference();
            Store<EntityStore> store = ref.getStore();
            // Unlike the MMO menu, no PlayerRef lookup is needed; the book opens from the ref and
            // the Player.
            ObjectiveBookPages.open("quests", store, ref, player);
            ctx.getState().state = InteractionState.Finished;
        } catch (Exception e) {
            // A failure while opening is logged and ends the interaction as Failed instead of
            // propagating.
            SafeLog.severe("Error opening the quest book: " + e.getMessage());
            ctx.getState().state = InteractionState.Failed;
        }
    }
}
