// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/** Per-open payloads: each mod captures its own state for the talker when a conversation opens. */
public final class DialoguePayloads {

    /** Builds a mod's payload for the talker. */
    @FunctionalInterface
    public interface Factory<P> {
        @Nonnull
        P create(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Player player);
    }

    private record Registration(String owner, Factory<?> factory) {}

    private static final Map<Class<?>, Registration> FACTORIES = new LinkedHashMap<>();

    private DialoguePayloads() {}

    /** Registers (or replaces) the factory of a payload class. */
    public static synchronized <P> void register(@Nonnull Class<P> type, @Nonnull String owner, @Nonnull Factory<P> factory) {
        FACTORIES.put(type, new Registration(owner, factory));
    }

    /** Every registered payload for the talker; a failing factory is logged and left out. */
    @Nonnull
    static synchronized Map<Class<?>, Object> capture(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                      @Nonnull Player player) {
        Map<Class<?>, Object> out = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, Registration> e : FACTORIES.entrySet()) {
            try {
                out.put(e.getKey(), e.getValue().factory().create(store, ref, player));
            } catch (RuntimeException ex) {
                Logger.getLogger("EltavanCommon").log(Level.WARNING, "Dialogue payload of "
                        + e.getValue().owner() + " failed", ex);
            }
        }
        return out;
    }
}
