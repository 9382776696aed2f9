/*
 * Resets every skill-tree reward of the player using a held item, then asks the hotbar to remove
 * one of that item. firstRun resolves the Player, its PlayerRef and its SkillComponent in turn,
 * and fails the interaction as soon as any of them is missing. The steps are: strip stat
 * modifiers, reset rewards, rebuild stats, flush the skills data, then notify the player. Success
 * sets Finished; every early exit or exception sets Failed.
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
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * Reset all Skill rewards for a player
 */
public final class MmoSkillAllResetInteraction extends SimpleInstantInteraction {
    public static final String TYPE_NAME = "mmo_skill_all_reset";

    /**
     * The codec appends no fields, so only what SimpleInstantInteraction.CODEC reads configures
     * this interaction.
     */
    public static final BuilderCodec<MmoSkillAllResetInteraction> CODEC =
            BuilderCodec.builder(MmoSkillAllResetInteraction.class, MmoSkillAllResetInteraction::new,
                            SimpleInstantInteraction.CODEC)
                    .build();

    public static BuilderCodec<MmoSkillAllResetInteraction> getCODEC() {
        return CODEC;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        try {
            CommandBuffer<EntityStore> commandBuffer = ctx.getCommandBuffer();
            // Without a command buffer the Player component cannot be read, so the interaction
            // fails before any change is made.
            if (commandBuffer == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            Player player = commandBuffer.getComponent(ctx.getEntity(), Player.getComponentType());
            ItemStack held = ctx.getHeldItem();
            // The held item is required because its id decides what is removed from the hotbar
            // after the reset.
            if (player == null || held == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            Ref<EntityStore> ref = player.getReference();
            Store<EntityStore> store = ref.getStore();
            PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
            if (playerRef == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            SkillComponent skills = MMOSkillTreePlugin.getInstance().players().peekComponent(store, ref, SkillComponent.TYPE);
            if (skills == null) {
                // No state has been touched yet, so failing here leaves the player unchanged.
                SafeLog.warn("SkillTreeReset interaction: player has no SkillComponent");
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            // Modifiers are removed while the component still holds its current rewards, before
            // resetAllRewards clears them; the stat substrate is then rebuilt from the reset
            // state.
            SkillTreeService.removeAllStatModifiers(store, ref, skills);
            skills.resetAllRewards();
            SkillTreeService.rebuildAllStatSubstrate(store, ref, skills);
            // Marks the SKILLS domain dirty and flushes it, so the reset is stored right away.
            MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(store, ref, PlayerDataDomain.SKILLS);
            NotificationUtil.sendNotification(playerRef.getPacketHandler(), Msg.tr("notify.skill_tree_reset").color(Color.GREEN));
            InventoryComponent.Hotbar hotbar = PlayerAccess.hotbar(store, ref);
            // With no hotbar the reset still counts as Finished, and no item is removed.
            if (hotbar != null) {
                // Removes a fresh one-count stack with the held item's id, not the held stack
                // object itself.
                hotbar.getInventory().removeItemStack(new ItemStack(held.getItemId(), 1));
            }
            ctx.getState().state = InteractionState.Finished;
        } catch (Exception e) {
            // An exception after the reset began does not undo the steps already done; only the
            // state is set to Failed.
            SafeLog.severe("Error resetting skill tree rewards: " + e.getMessage());
            ctx.getState().state = InteractionState.Failed;
        }
    }

}
