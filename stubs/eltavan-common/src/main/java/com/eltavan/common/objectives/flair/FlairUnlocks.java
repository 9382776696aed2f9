// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.flair;

import com.eltavan.common.entity.flair.ZigFlairComponent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.IEventDispatcher;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Grants and revokes a player's station flairs (kept on the player's {@link ZigFlairComponent}); each change is
 * announced with a {@link ZigFlairChangedEvent} so the host persists it.
 */
public final class FlairUnlocks {

    /** Flair ids are lower-case words: letters, digits, {@code _ - . :}. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.:-]{1,64}");

    public enum Outcome { UNLOCKED, ALREADY_UNLOCKED, REVOKED, NOT_UNLOCKED, REFUSED, NO_RECORD }

    private FlairUnlocks() {}

    @Nonnull
    public static Outcome unlock(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull PlayerRef playerRef, @Nonnull String flairId) {
        return change(store, ref, playerRef, flairId, true);
    }

    @Nonnull
    public static Outcome revoke(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull PlayerRef playerRef, @Nonnull String flairId) {
        return change(store, ref, playerRef, flairId, false);
    }

    /** The player's unlocked flair ids, sorted; empty when the player keeps no flair record. */
    @Nonnull
    public static List<String> unlocked(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        ZigFlairComponent c = component(store, ref);
        if (c == null) return List.of();
        List<String> out = new ArrayList<>(c.unlocked());
        Collections.sort(out);
        return out;
    }

    private static ZigFlairComponent component(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (ZigFlairComponent.TYPE == null || !ref.isValid()) return null;
        return store.getComponent(ref, ZigFlairComponent.TYPE);
    }

    private static Outcome change(Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef,
                                  String rawId, boolean unlock) {
        String id = rawId.trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) return Outcome.REFUSED;
        ZigFlairComponent c = component(store, ref);
        if (c == null) return Outcome.NO_RECORD;
        boolean changed = unlock ? c.unlock(id) : c.revoke(id);
        if (!changed) return unlock ? Outcome.ALREADY_UNLOCKED : Outcome.NOT_UNLOCKED;
        announce(new ZigFlairChangedEvent(playerRef.getUuid(), id, unlock));
        return unlock ? Outcome.UNLOCKED : Outcome.REVOKED;
    }

    @SuppressWarnings("unchecked")
    private static void announce(@Nonnull ZigFlairChangedEvent event) {
        IEventDispatcher<ZigFlairChangedEvent, ZigFlairChangedEvent> d =
                (IEventDispatcher<ZigFlairChangedEvent, ZigFlairChangedEvent>) (Object) HytaleServer.get().getEventBus()
                        .dispatchFor(ZigFlairChangedEvent.class);
        if (d.hasListener()) d.dispatch(event);
    }
}
