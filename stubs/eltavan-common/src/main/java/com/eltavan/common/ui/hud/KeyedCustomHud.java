// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.hud;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A HUD panel registered under a key, one per player and key, so several mods can each keep their
 * own panel. The panel knows its root, size and configured {@link HudPosition}; pushes are
 * throttled to {@link #updateIntervalMs()} unless forced.
 */
public abstract class KeyedCustomHud extends CustomUIHud {

    /** Player uuid, then key, to the live panel. */
    private static final Map<UUID, Map<String, KeyedCustomHud>> REGISTRY = new ConcurrentHashMap<>();

    private final String key;
    private long lastPushMs;

    protected KeyedCustomHud(@Nonnull PlayerRef playerRef, @Nonnull String key) {
        super(playerRef);
        this.key = Objects.requireNonNull(key, "key");
        UUID id = playerRef.getUuid();
        if (id != null) REGISTRY.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(key, this);
    }

    /** The key the panel is kept under, on the player's HUD manager and in the registry. */
    @Nonnull
    @Override
    public String key() {
        return key;
    }

    /** The panel's root element in its document. */
    @Nonnull
    protected abstract String rootSelector();

    protected abstract int panelWidth();

    protected abstract int panelHeight();

    /** Least time between two unforced pushes. */
    protected abstract long updateIntervalMs();

    /** The position the panel should take now. */
    @Nonnull
    protected abstract HudPosition configuredPosition();

    /** Places the root at {@link #configuredPosition()}. */
    protected void applyConfiguredPosition(@Nonnull UICommandBuilder commandBuilder) {
        applyPosition(commandBuilder, configuredPosition());
    }

    /** Places the root at {@code position}. */
    protected void applyPosition(@Nonnull UICommandBuilder commandBuilder, @Nonnull HudPosition position) {
        commandBuilder.setObject(rootSelector() + ".Anchor", position.toAnchor(panelWidth(), panelHeight()));
    }

    /**
     * Whether a push may go out now: always when forced, else only once the update interval has
     * passed since the last push. A granted push starts a new interval.
     */
    protected synchronized boolean acquirePush(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastPushMs < updateIntervalMs()) return false;
        lastPushMs = now;
        return true;
    }

    /** The player's panel under {@code key} if it is of {@code type}, else {@code null}. */
    @Nullable
    public static <H extends KeyedCustomHud> H get(@Nonnull Player player, @Nonnull String key, @Nonnull Class<H> type) {
        UUID id = uuidOf(player);
        return id == null ? null : get(id, key, type);
    }

    /** The panel of the player with this uuid under {@code key} if it is of {@code type}, else {@code null}. */
    @Nullable
    public static <H extends KeyedCustomHud> H get(@Nonnull UUID player, @Nonnull String key, @Nonnull Class<H> type) {
        Map<String, KeyedCustomHud> huds = REGISTRY.get(player);
        KeyedCustomHud hud = huds == null ? null : huds.get(key);
        return type.isInstance(hud) ? type.cast(hud) : null;
    }

    /** Moves every online player's panel under {@code key} to {@code position} at once. */
    public static void refreshPositionForAllOnline(@Nonnull String key, @Nonnull HudPosition position) {
        for (KeyedCustomHud hud : online(key)) {
            UICommandBuilder cmd = new UICommandBuilder();
            hud.applyPosition(cmd, position);
            hud.update(false, cmd);
        }
    }

    /** The panels under {@code key} of players still online; panels of players gone are dropped. */
    @Nonnull
    static List<KeyedCustomHud> online(@Nonnull String key) {
        List<KeyedCustomHud> out = new ArrayList<>();
        for (Map.Entry<UUID, Map<String, KeyedCustomHud>> e : REGISTRY.entrySet()) {
            if (Universe.get().getPlayer(e.getKey()) == null) {
                REGISTRY.remove(e.getKey());
                continue;
            }
            KeyedCustomHud hud = e.getValue().get(key);
            if (hud != null) out.add(hud);
        }
        return out;
    }

    @Nullable
    static UUID uuidOf(@Nonnull Player player) {
        Ref<EntityStore> ref = player.getReference();
        if (ref == null) return null;
        PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        return playerRef == null ? null : playerRef.getUuid();
    }
}
