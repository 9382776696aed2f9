package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.ui.hud.AbilityCooldownHud;
import com.eltavan.mmoskilltree.world.WorldScope;

import javax.annotation.Nonnull;

/**
 * Keeps each player's ability HUD live: cooldown countdowns and fills, bindings and the stance pip.
 * Every tick asks the HUD for an unforced push, which the HUD lets through once per its update
 * interval (200 ms). The pips are hidden while the player cannot cast (abilities off for the player
 * or for the world).
 */
public class AbilityHudTickingSystem extends AbstractPlayerTickingSystem {

    public AbilityHudTickingSystem() {
    }

    @Override
    protected void tickPlayer(float dt, @Nonnull Store<EntityStore> store,
                              @Nonnull CommandBuffer<EntityStore> commands,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull SkillComponent skills) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // A ref without a Player component gets no HUD push.
        if (player == null) return;
        // Only players the ready flow installed a HUD for get pushes.
        AbilityCooldownHud hud = AbilityCooldownHud.get(player);
        if (hud == null) return;
        // Evaluated every tick, so a change in the player's setting or the world's rules shows or
        // hides the pips on the next push that gets through.
        boolean canCast = AbilitySettingsConfig.getInstance().isEnabledFor(player)
                && WorldScope.rulesFor(store).abilitiesEnabled();
        // Unforced, so the HUD's own interval throttles the pushes even though this runs every
        // tick.
        hud.pushUpdate(skills, false, canCast);
    }
}
