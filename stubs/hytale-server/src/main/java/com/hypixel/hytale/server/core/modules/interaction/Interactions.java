// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Per-entity overrides of which root interaction an input runs, by input type. */
public class Interactions implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Interactions> TYPE =
            EntityStore.REGISTRY.registerComponent(Interactions.class, Interactions::new);

    private final Map<InteractionType, String> interactionIds = new EnumMap<>(InteractionType.class);

    public static ComponentType<EntityStore, Interactions> getComponentType() {
        return TYPE;
    }

    /** The root interaction id set for the input, or null. */
    @Nullable
    public String getInteractionId(@Nonnull InteractionType type) {
        return interactionIds.get(type);
    }

    public void setInteractionId(@Nonnull InteractionType type, @Nonnull String rootInteractionId) {
        interactionIds.put(type, rootInteractionId);
    }

    public void removeInteractionId(@Nonnull InteractionType type) {
        interactionIds.remove(type);
    }

    @Override
    public String toString() {
        return "Interactions" + interactionIds;
    }
}
