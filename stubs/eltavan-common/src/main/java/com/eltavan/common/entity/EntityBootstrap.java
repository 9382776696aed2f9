// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.entity;

import com.eltavan.common.entity.flair.ZigFlairComponent;
import com.eltavan.common.settings.PlayerSettingsComponent;
import com.eltavan.common.stats.EquipStatBridge;
import com.eltavan.common.stats.damage.TypedDamageBonusSystem;
import com.hypixel.hytale.event.EventPriority;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The library's entity-side setup, done once: its saved player components (flair, settings) and its systems
 * (the equip stat bridge, typed damage) are registered with the entity store registry, and every player who
 * joins gets the registered player components (the saved ones are kept as loaded).
 */
public final class EntityBootstrap {

    /** Namespace of the library's component ids and stat modifier keys. */
    public static final String NAMESPACE = "ziggfreedcommon";

    private static EquipStatBridge bridge;

    private EntityBootstrap() {}

    /** Sets the entity side up on first call and returns the shared equip stat bridge. */
    @Nonnull
    public static synchronized EquipStatBridge equipStatBridge() {
        if (bridge == null) {
            if (ZigFlairComponent.TYPE == null) {
                ZigFlairComponent.TYPE = EntityStore.REGISTRY.registerComponent(ZigFlairComponent.class,
                        NAMESPACE + ":flair", ZigFlairComponent.CODEC, ZigFlairComponent::new);
            }
            if (PlayerSettingsComponent.TYPE == null) {
                PlayerSettingsComponent.TYPE = EntityStore.REGISTRY.registerComponent(PlayerSettingsComponent.class,
                        NAMESPACE + ":settings", PlayerSettingsComponent.CODEC, PlayerSettingsComponent::new);
            }
            HytaleServer.get().getEventBus().register(PlayerConnectEvent.class, EventPriority.FIRST, true, null,
                    (PlayerConnectEvent event) -> {
                        event.getHolder().ensureAndGetComponent(ZigFlairComponent.TYPE);
                        event.getHolder().ensureAndGetComponent(PlayerSettingsComponent.TYPE);
                    });
            bridge = new EquipStatBridge(NAMESPACE);
            EntityStore.REGISTRY.registerSystem(bridge);
            EntityStore.REGISTRY.registerSystem(new TypedDamageBonusSystem());
        }
        return bridge;
    }
}
