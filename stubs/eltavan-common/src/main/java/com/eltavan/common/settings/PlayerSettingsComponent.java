// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A player's shared settings, saved with the player: per UI surface whether they chose to show it, and their
 * progression notification level. An unset value means "use the server default".
 */
public class PlayerSettingsComponent implements Component<EntityStore> {

    /** Set when the component type is registered (see {@code EntityBootstrap}); null until then. */
    public static ComponentType<EntityStore, PlayerSettingsComponent> TYPE;

    public static final BuilderCodec<PlayerSettingsComponent> CODEC = BuilderCodec
            .builder(PlayerSettingsComponent.class, PlayerSettingsComponent::new)
            .append(new KeyedCodec<>("Shown", new MapCodec<>(Codec.BOOLEAN, LinkedHashMap::new)),
                    (c, v) -> {
                        c.shown.clear();
                        if (v != null) c.shown.putAll(v);
                    },
                    c -> c.shown.isEmpty() ? null : new LinkedHashMap<>(c.shown))
            .add()
            .append(new KeyedCodec<>("NotificationLevel", Codec.STRING),
                    (c, v) -> c.level = NotificationLevel.parse(v),
                    c -> c.level == null ? null : c.level.name())
            .add()
            .build();

    private final Map<String, Boolean> shown = new LinkedHashMap<>();
    @Nullable
    private NotificationLevel level;

    public PlayerSettingsComponent() {
    }

    /** The player's choice for a surface, or null when they never set one. */
    @Nullable
    public synchronized Boolean shown(@Nonnull String surfaceId) {
        return shown.get(surfaceId);
    }

    /** Sets (or with null clears) the choice for a surface; true when it changed. */
    public synchronized boolean setShown(@Nonnull String surfaceId, @Nullable Boolean value) {
        Boolean old = value == null ? shown.remove(surfaceId) : shown.put(surfaceId, value);
        return !Objects.equals(old, value);
    }

    @Nullable
    public synchronized NotificationLevel level() {
        return level;
    }

    /** Sets (or with null clears) the notification level; true when it changed. */
    public synchronized boolean setLevel(@Nullable NotificationLevel value) {
        if (level == value) return false;
        level = value;
        return true;
    }
}
