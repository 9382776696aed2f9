// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonDocument;

import javax.annotation.Nonnull;

/** A page whose events arrive decoded with the page's own codec as a {@code T}. */
public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {

    @Nonnull
    protected final BuilderCodec<T> eventDataCodec;

    public InteractiveCustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime,
                                   @Nonnull BuilderCodec<T> eventDataCodec) {
        super(playerRef, lifetime);
        this.eventDataCodec = eventDataCodec;
    }

    /** One event of this page, its data decoded. */
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull T data) {
    }

    @Override
    protected void handleRawEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                  @Nonnull BsonDocument data) {
        T decoded = eventDataCodec.decode(data, new ExtraInfo());
        if (decoded != null) handleDataEvent(ref, store, decoded);
    }
}
