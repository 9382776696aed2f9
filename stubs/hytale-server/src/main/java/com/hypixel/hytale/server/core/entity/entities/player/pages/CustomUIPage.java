// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonDocument;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A page the server draws on a player's screen. {@link #build} fills it when it opens and on each
 * {@link #rebuild()}; {@link #sendUpdate} sends changes to the open page.
 */
public abstract class CustomUIPage {

    @Nonnull
    protected final PlayerRef playerRef;
    @Nonnull
    protected CustomPageLifetime lifetime;
    /** The page manager showing this page, while it is open. */
    @Nullable
    private PageManager manager;

    public CustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
    }

    public abstract void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                               @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store);

    /** Data the client sent for an event of this page; a plain page ignores it. */
    protected void handleRawEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                  @Nonnull BsonDocument data) {
    }

    /** Called when the page closes for any reason. */
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
    }

    @Nonnull
    public CustomPageLifetime getLifetime() {
        return lifetime;
    }

    /** Builds the page again from scratch and sends it whole. */
    protected void rebuild() {
        if (manager != null) manager.rebuild(this);
    }

    /**
     * Sends changes to the open page; with {@code clear} the page's earlier event bindings are
     * dropped before the new ones are added.
     */
    protected void sendUpdate(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                              boolean clear) {
        if (manager != null) manager.update(this, commandBuilder, eventBuilder, clear);
    }

    /** Closes this page if it is still the open one. */
    protected void close() {
        if (manager != null) manager.closeCustomPage(this);
    }

    void attach(@Nullable PageManager manager) {
        this.manager = manager;
    }
}
