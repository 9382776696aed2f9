/*
 * Handles using a skill lamp item by reading lamp metadata from the held stack and opening a
 * SkillLampPage for the player. The interaction fails when any of these is missing: the command
 * buffer, a Player component, the held item, or a PlayerRef. Missing or invalid lamp metadata
 * sends a red notification first, then fails. Success sets Finished, and any exception is logged
 * as severe and also ends in Failed.
 */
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
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.lamp.SkillLampMeta;
import com.eltavan.mmoskilltree.pages.skill.SkillLampPage;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.awt.Color;

import javax.annotation.Nonnull;

public final class SkillLampRubInteraction extends SimpleInstantInteraction {

    public static final String TYPE_NAME = "mmo_skill_lamp_rub";

    /**
     * The codec adds no fields of its own, so only the inherited interaction settings are read.
     */
    public static final BuilderCodec<SkillLampRubInteraction> CODEC =
            BuilderCodec.builder(SkillLampRubInteraction.class,
                            SkillLampRubInteraction::new, SimpleInstantInteraction.CODEC)
                    .build();

    public static BuilderCodec<SkillLampRubInteraction> getCODEC() { return CODEC; }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // An exception thrown by any step below still leaves a state set, through the catch that
        // marks Failed.
        try {
            CommandBuffer<EntityStore> commandBuffer = ctx.getCommandBuffer();
            if (commandBuffer == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            // The Player component is looked up on the interacting entity, so entities that are
            // not players fail here.
            Player player = commandBuffer.getComponent(ctx.getEntity(), Player.getComponentType());
            ItemStack held = ctx.getHeldItem();
            if (player == null || held == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            // The ref and store come from the Player itself. Both the PlayerRef lookup and
            // openCustomPage use them.
            Ref<EntityStore> ref = player.getReference();
            Store<EntityStore> store = ref.getStore();
            PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
            if (playerRef == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }

            // Both a null result and an invalid lamp get the same lamp.empty notification before
            // failing.
            SkillLampMeta lamp = SkillLampMeta.of(held);
            if (lamp == null || !lamp.isValid()) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                        Msg.tr("lamp.empty").color(Color.RED));
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            // Finished is set only after openCustomPage returns. A throw while opening lands in
            // the catch and becomes Failed.
            player.getPageManager().openCustomPage(ref, store, new SkillLampPage(playerRef, lamp));
            ctx.getState().state = InteractionState.Finished;
        } catch (Exception e) {
            SafeLog.severe("Error opening the Skill Lamp page: " + e.getMessage());
            ctx.getState().state = InteractionState.Failed;
        }
    }
}
