/*
 * Opens a shop page for the player who triggered the interaction. firstRun resolves the command
 * buffer, then the Player component, then the PlayerRef, and marks the interaction Failed at the
 * first one that is missing. It then normalises the codec-configured shop id and hands off to
 * CommercePages. When the shop does not open, the player gets a notice but the interaction still
 * finishes. Any exception is logged and turns into Failed.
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
 * Interaction that opens a token shop for the interacting player. The optional
 * {@code Shop} codec field selects which shop to open; when it is missing or
 * blank, {@code null} is passed to {@link CommercePages}.
 *
 * <p>Codec: {@code TYPE_NAME} is "mmo_token_shop_open".
 */
public final class TokenShopOpenInteraction extends SimpleInstantInteraction {

    public static final String TYPE_NAME = "mmo_token_shop_open";

    /**
     * Filled only from the Shop codec key, so it stays null when the key is absent from the asset.
     */
    protected String shopId;

    /**
     * Builds on the SimpleInstantInteraction codec so inherited fields decode as well, and adds
     * one string key whose setter and getter read and write shopId directly.
     */
    public static final BuilderCodec<TokenShopOpenInteraction> CODEC = BuilderCodec
            .builder(TokenShopOpenInteraction.class, TokenShopOpenInteraction::new, SimpleInstantInteraction.CODEC)
            .append(new KeyedCodec<>("Shop", Codec.STRING),
                    (i, v, e) -> i.shopId = v,
                    (i, e) -> i.shopId)
            .add()
            .build();

    public static BuilderCodec<TokenShopOpenInteraction> getCODEC() {
        return CODEC;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        try {
            CommandBuffer<EntityStore> commandBuffer = ctx.getCommandBuffer();
            // Without a command buffer the Player component cannot be looked up, so the
            // interaction fails before touching the entity.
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
            PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
            // The PlayerRef is required up front because its packet handler is the only way to
            // deliver the locked notice below.
            if (playerRef == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }

            // Optional codec-configured shop id; null when none is set.
            String targetShop = (shopId == null || shopId.isBlank()) ? null : shopId.toLowerCase(Locale.ROOT);
            // A blank or missing id becomes null and anything else is lower-cased with the root
            // locale. For example, "Mining" becomes "mining" and "  " becomes null. A false return
            // is reported as locked, yet the interaction still counts as Finished.
            if (!CommercePages.openShop(targetShop, store, ref, player)) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                        Msg.tr("ui.shop.locked").color(Color.YELLOW));
            }

            ctx.getState().state = InteractionState.Finished;

        } catch (Exception e) {
            // Failures, including any thrown from openShop, are logged with only the exception
            // message and do not propagate to the caller.
            SafeLog.severe("Error opening token shop: " + e.getMessage());
            ctx.getState().state = InteractionState.Failed;
        }
    }
}
