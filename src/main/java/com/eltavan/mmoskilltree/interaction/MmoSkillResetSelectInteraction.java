package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.pages.skill.SingleSkillResetPage;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * Opens the single-skill reset picker for the held scroll. Nothing is consumed here: the page
 * removes one of the held scroll from the hotbar only when the player confirms a reset.
 */
public final class MmoSkillResetSelectInteraction extends SimpleInstantInteraction {

    public static final String TYPE_NAME = "mmo_skill_reset_select";

    public static final BuilderCodec<MmoSkillResetSelectInteraction> CODEC =
            BuilderCodec.builder(MmoSkillResetSelectInteraction.class, MmoSkillResetSelectInteraction::new,
                            SimpleInstantInteraction.CODEC)
                    .build();

    public static BuilderCodec<MmoSkillResetSelectInteraction> getCODEC() {
        return CODEC;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // Every path ends in Finished or Failed. Choosing and consuming a scroll is left to the
        // page.
        try {
            CommandBuffer<EntityStore> commandBuffer = ctx.getCommandBuffer();
            if (commandBuffer == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            Player player = commandBuffer.getComponent(ctx.getEntity(), Player.getComponentType());
            ItemStack held = ctx.getHeldItem();
            // The held item's id is what the page consumes on confirm, so both are required.
            if (player == null || held == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            Ref<EntityStore> ref = player.getReference();
            Store<EntityStore> store = ref.getStore();
            // Without a PlayerRef the page cannot be built, so the interaction fails before
            // anything opens.
            PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
            if (playerRef == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            player.getPageManager().openCustomPage(ref, store,
                    new SingleSkillResetPage(playerRef, held.getItemId()));
            ctx.getState().state = InteractionState.Finished;
        } catch (Exception e) {
            // A failure while opening is logged and ends the interaction as Failed instead of
            // propagating.
            SafeLog.severe("Error opening the skill reset page: " + e.getMessage());
            ctx.getState().state = InteractionState.Failed;
        }
    }
}
