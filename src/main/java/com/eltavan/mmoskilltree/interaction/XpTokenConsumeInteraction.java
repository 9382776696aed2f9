/*
 * Consumes one held token item and applies its effect. The effect is either a flat XP grant to a
 * skill or an activated XP boost, as chosen by the token's configured type. firstRun checks a
 * chain of preconditions and stops at the first one that fails with state Failed: the command
 * buffer, the player and held item, the item id, the PlayerRef, the SkillComponent, the global
 * config switch, and the item's definition and its own disabled flag. It also rejects tokens aimed
 * at a skill the registry does not make available. Only after the chosen handler reports success
 * is one matching item removed from the hotbar inventory. Until then a refused or failed use
 * leaves the player's items untouched.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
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
import com.eltavan.mmoskilltree.boost.BoostScope;
import com.eltavan.mmoskilltree.boost.BoostTarget;
import com.eltavan.mmoskilltree.boost.BoostToken;
import com.eltavan.mmoskilltree.boost.XpBoostService;
import com.eltavan.mmoskilltree.config.XpTokenConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.xptoken.XpTokenDefinition;
import com.eltavan.mmoskilltree.xptoken.XpTokenType;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * Interaction that processes XP token consumption when a player uses an item.
 * If the held item is recognized as a Flat XP token, grants flat XP to a
 * specified skill. Otherwise the held item is treated as a Boost Token and
 * activated on the player. On success the item is consumed.
 *
 * <p>Codec: {@code TYPE_NAME} is "mmo_xp_token_consume". This codec carries
 * no own fields.
 */
public final class XpTokenConsumeInteraction extends SimpleInstantInteraction {

    public static final String TYPE_NAME = "mmo_xp_token_consume";

    /**
     * No extra keys are appended, so this decodes exactly what the base instant interaction
     * defines.
     */
    public static final BuilderCodec<XpTokenConsumeInteraction> CODEC = BuilderCodec
            .builder(XpTokenConsumeInteraction.class, XpTokenConsumeInteraction::new, SimpleInstantInteraction.CODEC)
            .build();

    public static BuilderCodec<XpTokenConsumeInteraction> getCODEC() {
        return CODEC;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        try {
            CommandBuffer<EntityStore> commandBuffer = ctx.getCommandBuffer();
            if (commandBuffer == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }

            Player player = commandBuffer.getComponent(ctx.getEntity(), Player.getComponentType());
            ItemStack held = ctx.getHeldItem();
            // Both the player and the held item are required. The held stack supplies the id that
            // selects the token definition.
            if (player == null || held == null) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }

            String itemId = held.getItemId();
            if (itemId == null || itemId.isEmpty()) {
                SafeLog.warn("XpToken interaction: no item ID in context");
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
            // A player without skill data cannot receive XP or hold boost tokens, so the
            // interaction fails with only a log entry and no player notice.
            SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                    .peekComponent(store, ref, SkillComponent.TYPE);
            if (skills == null) {
                SafeLog.warn("XpToken interaction: player has no SkillComponent");
                ctx.getState().state = InteractionState.Failed;
                return;
            }

            XpTokenConfig config = XpTokenConfig.getInstance();
            // The global switch is checked before the per-item lookup, so with tokens disabled
            // every token shows the disabled notice, even unknown ones.
            if (!config.isEnabled()) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                        Msg.tr("notify.xptoken.disabled").color(Color.RED));
                ctx.getState().state = InteractionState.Failed;
                return;
            }

            // The lookup is keyed by the raw held item id, with no case folding.
            XpTokenDefinition definition = config.getDefinition(itemId);
            if (definition == null) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                        Msg.tr("notify.xptoken.not_recognized").color(Color.RED));
                ctx.getState().state = InteractionState.Failed;
                return;
            }
            if (definition.isDisabled()) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                        Msg.tr("notify.xptoken.disabled").color(Color.RED));
                ctx.getState().state = InteractionState.Failed;
                return;
            }

            // A token aimed at a skill the runtime doesn't have is unusable on
            // this server. Refuse the consume before touching the inventory so
            // the player keeps the item rather than burning it for nothing.
            String gatedSkillId = null;
            // A flat token is gated on its own skill id. A boost token is gated only when its
            // resolved target is a single skill, so other boost targets skip this check. A flat
            // token with a null skill id also passes here and is refused later inside
            // processFlatXpToken.
            if (definition.getType() == XpTokenType.FLAT_XP) {
                gatedSkillId = definition.getSkillId();
            } else {
                BoostTarget bt = definition.resolveBoostTarget();
                if (bt != null && bt.getType() == BoostTarget.TargetType.SKILL) {
                    gatedSkillId = bt.getSkillId();
                }
            }
            if (gatedSkillId != null && !SkillRegistry.getInstance().isSkillAvailable(gatedSkillId)) {
                NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                        Msg.tr("notify.xptoken.not_recognized").color(Color.RED));
                ctx.getState().state = InteractionState.Failed;
                return;
            }

            boolean success;
            if (definition.getType() == XpTokenType.FLAT_XP) {
                success = processFlatXpToken(store, ref, skills, definition);
            } else {
                success = processBoostToken(playerRef, skills, definition);
            }
            // Returning before the hotbar step is what keeps the item when granting or activation
            // fails.
            if (!success) {
                ctx.getState().state = InteractionState.Failed;
                return;
            }

            // Consume the item from inventory
            InventoryComponent.Hotbar hotbar = PlayerAccess.hotbar(store, ref);
            // If no hotbar is found, nothing is removed but the use still finishes as successful.
            // The removal asks for a fresh stack of quantity 1 with the held id, so one unit of
            // that item id is taken from the hotbar inventory.
            if (hotbar != null) {
                hotbar.getInventory().removeItemStack(new ItemStack(held.getItemId(), 1));
            }

            ctx.getState().state = InteractionState.Finished;

        } catch (Exception e) {
            // Any exception, including one thrown after the effect was applied, ends as Failed
            // with only the message logged.
            SafeLog.severe("Error processing XP token: " + e.getMessage());
            ctx.getState().state = InteractionState.Failed;
        }
    }

    /**
     * Process a Flat XP token: grant XP to the target skill and send a notification.
     */
    private boolean processFlatXpToken(Store<EntityStore> store, Ref<EntityStore> ref,
                                       SkillComponent skillComponent, XpTokenDefinition definition) {
        // Looked up again here; a null result only suppresses the success notice and does not
        // block the grant.
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        String skillId = definition.getSkillId();
        if (skillId == null) {
            return false;
        }

        // A result of zero or less counts as nothing granted, so false is returned and the caller
        // keeps the item.
        long granted = FlatXpGrant.grantFlatXp(store, ref, skillComponent, skillId, definition.getXpAmount());
        if (granted <= 0) {
            return false;
        }

        // The success notice shows the amount actually granted, not the configured xp amount.
        String tokenName = formatTokenName(definition.getItemId());
        if (playerRef != null) {
            NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                    Msg.tr("notify.xptoken.consumed_flat", tokenName, granted, Messages.skillNameMsg(skillId)).color(Color.GREEN));
        }

        return true;
    }

    /**
     * Process a Boost token: create a BoostToken on the player and try to activate it.
     */
    private boolean processBoostToken(PlayerRef playerRef, SkillComponent skillComponent,
                                      XpTokenDefinition definition) {
        // The username is passed to activateToken along with the component and token id.
        String username = playerRef.getUsername();
        BoostTarget target = definition.resolveBoostTarget();
        if (target == null) {
            SafeLog.warn("XpToken: could not resolve boost target for " + definition.getItemId());
            return false;
        }

        // A definition without a scope falls back to SELF, which also picks the non-global success
        // message below.
        BoostScope scope = definition.getScope();
        if (scope == null) {
            scope = BoostScope.SELF;
        }

        // The last argument tags where the token came from.
        BoostToken token = BoostToken.create(
                target, scope,
                definition.getMultiplier(),
                definition.getDurationMinutes(),
                "xp_token_item");

        // The token is stored in serialized form before activation, because activateToken receives
        // only the component and the token id.
        skillComponent.getBoostTokens().put(token.getTokenId(), token.serialize());

        com.hypixel.hytale.server.core.Message refusal =
                XpBoostService.getInstance().activateToken(skillComponent, token.getTokenId(), username);

        // A non-null refusal means activation was rejected. The token just added is removed so no
        // inactive token is left behind, and the player sees the generic boost_limit notice
        // instead of the refusal message itself.
        if (refusal != null) {
            // Activation refused — remove the token we just added and notify
            skillComponent.getBoostTokens().remove(token.getTokenId());
            NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                    Msg.tr("notify.xptoken.boost_limit").color(Color.RED));
            return false;
        }

        // Persist the changed skill data.
        MMOSkillTreePlugin.getInstance().players().markDirty(playerRef, PlayerDataDomain.SKILLS);

        // Saving is requested only on the success path. The refused path has already removed its
        // token, so there is nothing to persist there.
        String tokenName = formatTokenName(definition.getItemId());
        com.hypixel.hytale.server.core.Message targetName = Messages.boostTargetNameMsg(target);
        Number mult = StatValueText.factor(definition.getMultiplier());
        int duration = definition.getDurationMinutes();

        com.hypixel.hytale.server.core.Message msg;
        // The ALL_PLAYERS scope uses the global message key. Every other scope uses the personal
        // one with the same four arguments.
        if (scope == BoostScope.ALL_PLAYERS) {
            msg = Msg.tr("notify.xptoken.consumed_boost_global", tokenName, mult, targetName, duration);
        } else {
            msg = Msg.tr("notify.xptoken.consumed_boost", tokenName, mult, targetName, duration);
        }
        NotificationUtil.sendNotification(playerRef.getPacketHandler(), msg.color(Color.GREEN));

        return true;
    }

    /**
     * Format a token item ID into a human-readable name.
     * Strips "XpToken_" or "BoostToken_" prefix and converts underscores to spaces.
     */
    private static String formatTokenName(String itemId) {
        // Only the first matching prefix is stripped and the check is case-sensitive. For example,
        // "XpToken_Mining_Large" becomes "Mining Large", "BoostToken_Combat" becomes "Combat", and
        // "Rare_Gem" becomes "Rare Gem".
        if (itemId.startsWith("XpToken_")) {
            return itemId.substring("XpToken_".length()).replace("_", " ");
        }
        if (itemId.startsWith("BoostToken_")) {
            return itemId.substring("BoostToken_".length()).replace("_", " ");
        }
        return itemId.replace("_", " ");
    }
}
