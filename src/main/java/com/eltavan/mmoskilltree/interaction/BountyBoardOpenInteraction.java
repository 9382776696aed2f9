/*
 * Opens a bounty board when a player triggers this instant interaction. The codec reads the board
 * id from the interaction JSON's Board field into boardId, on top of the fields the base instant
 * interaction decodes. firstRun then resolves the acting player, their store reference and player
 * ref, normalizes the id and asks the commerce pages to open that board. Every exit sets the
 * interaction state: Failed when a lookup comes back null or anything throws, Finished otherwise,
 * even when the board stays closed.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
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
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.commerce.page.CommercePages;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.awt.Color;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Native custom Interaction opening the bounty board identified by {@link #boardId}
 * (field {@code Board} in the interaction JSON). A blank board id is passed on as
 * {@code null}; when the board cannot be opened the player gets a "locked" notification.
 */
public final class BountyBoardOpenInteraction extends SimpleInstantInteraction {

    public static final String TYPE_NAME = "mmo_bounty_board_open";

    /** Board id from the {@code Board} field; blank means none. */
    protected String boardId;

    /**
     * Chaining the base codec decodes the inherited fields too. The setter stores the raw string
     * as written, so lower-casing happens only when the interaction runs.
     */
    public static final BuilderCodec<BountyBoardOpenInteraction> CODEC = BuilderCodec.builder(
            BountyBoardOpenInteraction.class, BountyBoardOpenInteraction::new,
            SimpleInstantInteraction.CODEC)
            .append(new KeyedCodec<>("Board", Codec.STRING),
                    (i, s, e) -> i.boardId = s, (i, e) -> i.boardId)
            .add()
            .build();

    public static BuilderCodec<BountyBoardOpenInteraction> getCODEC() {
        return CODEC;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        try {
            CommandBuffer<EntityStore> commandBuffer = ctx.getCommandBuffer();
            // Each missing piece fails the interaction before anything is opened, because later
            // steps need the player component, the store and the player ref.
            if (commandBuffer == null) { ctx.getState().state = InteractionState.Failed; return; }
            Player player = commandBuffer.getComponent(ctx.getEntity(), Player.getComponentType());
            if (player == null) { ctx.getState().state = InteractionState.Failed; return; }
            Ref<EntityStore> ref = player.getReference();
            Store<EntityStore> store = ref.getStore();
            PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
            if (playerRef == null) { ctx.getState().state = InteractionState.Failed; return; }

            // Blank or whitespace-only ids become null. Other ids are lower-cased with Locale.ROOT
            // so the result does not depend on the server locale; for example "Town_Hunters"
            // becomes "town_hunters".
            String targetBoard = (boardId == null || boardId.isBlank())
                    ? null : boardId.toLowerCase(Locale.ROOT);
            boolean opened = CommercePages.openBoard(targetBoard, store, ref, player);
            // A false result only sends the player a yellow locked notice. The state below is
            // still set to Finished, not Failed.
            if (!opened) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                        Msg.tr("ui.bounty.locked").color(Color.YELLOW));
            }
            ctx.getState().state = InteractionState.Finished;
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            SafeLog.severe("Error opening bounty board: " + e.getMessage());
            ctx.getState().state = InteractionState.Failed;
        }
    }
}
