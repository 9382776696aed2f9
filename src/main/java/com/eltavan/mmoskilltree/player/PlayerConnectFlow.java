/*
 * Registers a single PlayerConnectEvent listener that runs a fixed sequence on each login. The
 * readiness check runs first; a refused login stops the flow before any data is touched. An
 * accepted login resolves deferred integrations, asks the repository to prewarm, ensures a
 * SkillComponent on the connecting holder, credits rested XP and then delivers pending boost
 * tokens. Notifications go out only when a step reports a positive count.
 */
package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.boost.XpBoostService;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.skill.RestedXpService;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.awt.Color;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

/**
 * Login flow. Two responsibilities:
 *
 * <ol>
 *   <li><b>Readiness gate:</b> while {@code denyLogins} says so, disconnect the connecting
 *       player with a "backend unavailable" message.</li>
 *   <li><b>Per-login flow:</b> resolve deferred integrations, prewarm player data, rested-XP
 *       credit, token delivery.</li>
 * </ol>
 */
public final class PlayerConnectFlow {

    private PlayerConnectFlow() {}

    /**
     * Registers the {@code PlayerConnectEvent} listener. {@code denyLogins} returns true while
     * logins must be refused.
     */
    public static void register(@Nonnull MMOSkillTreePlugin plugin,
                                @Nonnull BooleanSupplier denyLogins) {
        // denyLogins is evaluated on every event, so the gate can open or close at runtime without
        // registering the listener again.
        plugin.getEventRegistry().register(PlayerConnectEvent.class, event -> {
            try {
                if (denyLogins.getAsBoolean()) {
                    PlayerRef denied = event.getPlayerRef();
                    // When the ref or its packet handler is missing, the player is not
                    // disconnected, but the return below still skips every per-login step.
                    if (denied != null && denied.getPacketHandler() != null) {
                        denied.getPacketHandler().disconnect(
                                Msg.raw("Server data backend unavailable, please try again shortly."));
                    }
                    return;
                }
                IntegrationRegistry.getInstance()
                        .resolveDeferredIfNeeded();
                PlayerRef playerRef = event.getPlayerRef();
                Holder<EntityStore> holder = event.getHolder();

                // 0. Let the repository start preloading this player's data.
                MMOSkillTreePlugin.getInstance().players()
                        .prewarm(PlayerId.of(playerRef));

                // 1. Rested XP catch-up
                SkillComponent skills = holder.ensureAndGetComponent(SkillComponent.TYPE);
                // The return value counts the skills that received credit; zero sends nothing.
                // Each notification reads the multiplier from config, so it shows the current
                // value.
                int restedSkillsTouched = RestedXpService.creditOnConnect(skills, playerRef);
                if (restedSkillsTouched > 0) {
                    double restedMult = SkillConfig.getInstance().getRestedXpMultiplier();
                    Message restedMsg = Msg.tr("notify.rested_xp_earned", restedSkillsTouched,
                            StatValueText.factor(restedMult));
                    NotificationUtil.sendNotification(playerRef.getPacketHandler(), restedMsg.color(Color.CYAN));
                }

                // 2. Boost token delivery
                String username = playerRef.getUsername();
                // Tokens are written into the same SkillComponent taken from the holder. SKILLS is
                // marked dirty only when at least one token was delivered, so a login with nothing
                // pending leaves the domain unmarked.
                int tokenCount = XpBoostService.getInstance().deliverPendingTokens(
                        skills, playerRef.getUuid(), username);
                if (tokenCount > 0) {
                    MMOSkillTreePlugin.getInstance().players()
                            .markDirty(playerRef, PlayerDataDomain.SKILLS);
                    SafeLog.info("Delivered " + tokenCount + " pending boost token(s) to " + username);

                    Message notifyMsg = Msg.tr("notify.tokens_delivered", tokenCount);
                    NotificationUtil.sendNotification(playerRef.getPacketHandler(),
                            notifyMsg.color(Color.YELLOW));
                }
            } catch (Exception e) {
                // Any Exception in one step skips all later steps for this login. Only the message
                // is logged, without a stack trace, and an Error is not caught here.
                SafeLog.warn("Error in PlayerConnectEvent handler: " + e.getMessage());
            }
        });
    }
}
