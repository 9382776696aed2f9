// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Predicate;

/** Plays sounds to the players who can hear them. */
public final class SoundUtil {
    /** How far a 3D sound carries, in blocks. */
    private static final double HEARING_RANGE = 64.0;

    private SoundUtil() {
    }

    /**
     * Sends a sound event at a position to every player in the store within hearing range whose
     * entity passes {@code filter}.
     */
    public static void playSoundEvent3d(int soundEventIndex, double x, double y, double z,
                                        Predicate<Ref<EntityStore>> filter, ComponentAccessor<EntityStore> accessor) {
        Store<EntityStore> store = accessor instanceof Store<EntityStore> s ? s
                : accessor.getExternalData().getStore();
        for (PlayerRef player : store.getExternalData().getWorld().getPlayerRefs()) {
            Ref<EntityStore> ref = player.getReference();
            if (ref == null || ref.getStore() != store || !filter.test(ref)) continue;
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            if (t != null && t.getPosition().distance(x, y, z) > HEARING_RANGE) continue;
            player.getPacketHandler().write("PlaySoundEvent3D[index=" + soundEventIndex
                    + " at " + x + ", " + y + ", " + z + "]");
        }
    }
}
