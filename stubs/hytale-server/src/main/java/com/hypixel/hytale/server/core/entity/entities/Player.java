// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/**
 * The player component of a player entity: its game mode, fall distance, and the page and HUD
 * managers of its client.
 */
public class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE =
            EntityStore.REGISTRY.registerComponent(Player.class, Player::new);

    private final PageManager pageManager = new PageManager();
    private final HudManager hudManager = new HudManager();
    @Nullable
    private Ref<EntityStore> reference;
    private GameMode gameMode = GameMode.Adventure;
    private double currentFallDistance;

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public HudManager getHudManager() {
        return hudManager;
    }

    /** The player entity, once it was added to a store. */
    @Nullable
    public Ref<EntityStore> getReference() {
        return reference;
    }

    /** Set when the player entity is added to a world's store. */
    public void setReference(@Nullable Ref<EntityStore> reference) {
        this.reference = reference;
    }

    /** The world the player is in, or null before it was added to one. */
    @Nullable
    public World getWorld() {
        return reference == null || !reference.isValid() ? null : reference.getStore().getExternalData().getWorld();
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /** How far the player has fallen since it last stood on ground, in blocks. */
    public double getCurrentFallDistance() {
        return currentFallDistance;
    }

    public void setCurrentFallDistance(double currentFallDistance) {
        this.currentFallDistance = currentFallDistance;
    }
}
