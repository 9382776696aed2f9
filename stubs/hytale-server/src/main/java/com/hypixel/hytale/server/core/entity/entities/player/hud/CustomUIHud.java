// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An overlay the server draws on a player's screen. {@link #build} fills it when it is shown;
 * {@link #update} sends changes. While it is not on a player's {@link HudManager} nothing is sent.
 */
public abstract class CustomUIHud {

    @Nonnull
    protected final PlayerRef playerRef;
    @Nullable
    private HudManager manager;

    protected CustomUIHud(@Nonnull PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    protected abstract void build(@Nonnull UICommandBuilder commandBuilder);

    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    /** The name this HUD is kept under on the HUD manager: its class unless a subclass names one. */
    @Nonnull
    public String key() {
        return getClass().getName();
    }

    /** Sends changes; with {@code clear} the HUD is emptied first. */
    public void update(boolean clear, @Nonnull UICommandBuilder commandBuilder) {
        if (manager != null) manager.update(this, clear, commandBuilder);
    }

    void attach(@Nullable HudManager manager) {
        this.manager = manager;
    }

    /** Package hook for the manager: runs {@link #build}. */
    void buildInto(@Nonnull UICommandBuilder commandBuilder) {
        build(commandBuilder);
    }
}
