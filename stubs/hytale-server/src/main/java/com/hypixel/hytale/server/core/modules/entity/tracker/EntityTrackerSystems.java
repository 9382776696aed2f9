// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.CombatTextUpdate;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Which entities each player's client sees, and the updates sent to it about them. */
public final class EntityTrackerSystems {

    private EntityTrackerSystems() {
    }

    /** On a player entity: the entities its client sees; updates about them go to its connection. */
    public static class EntityViewer implements Component<EntityStore> {
        private static final ComponentType<EntityStore, EntityViewer> TYPE =
                EntityStore.REGISTRY.registerComponent(EntityViewer.class, () -> null);

        public final Set<Ref<EntityStore>> visible = new LinkedHashSet<>();
        private final PacketHandler packetHandler;

        public EntityViewer(PacketHandler packetHandler) {
            this.packetHandler = packetHandler;
        }

        public static ComponentType<EntityStore, EntityViewer> getComponentType() {
            return TYPE;
        }

        public void queueUpdate(Ref<EntityStore> entity, CombatTextUpdate update) {
            packetHandler.write("EntityUpdate[" + entity + " " + update + "]");
        }
    }

    /** On a tracked entity: the viewers that see it. */
    public static class Visible implements Component<EntityStore> {
        private static final ComponentType<EntityStore, Visible> TYPE =
                EntityStore.REGISTRY.registerComponent(Visible.class, Visible::new);

        public final Map<Ref<EntityStore>, EntityViewer> visibleTo = new LinkedHashMap<>();

        public static ComponentType<EntityStore, Visible> getComponentType() {
            return TYPE;
        }
    }

    /** Makes {@code viewer} (on {@code viewerRef}) see {@code entity} (which carries {@code visible}). */
    public static void track(Ref<EntityStore> viewerRef, EntityViewer viewer, Ref<EntityStore> entity, Visible visible) {
        viewer.visible.add(entity);
        visible.visibleTo.put(viewerRef, viewer);
    }
}
