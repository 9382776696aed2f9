// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads and writes players' shared settings ({@link PlayerSettingsComponent}) under the server's surface rules.
 * The rules come from the owner file {@code mods/ziggfreedcommon/surfaces.json}:
 * {@code {"Quest_Tracker": {"DefaultShown": true, "ShowLocked": false}}}; a surface it does not name is shown
 * by default and unlocked.
 */
public final class PlayerSettings {

    private static final Logger LOG = Logger.getLogger(PlayerSettings.class.getName());
    static final Path RULES_FILE = Paths.get("mods", "ziggfreedcommon", "surfaces.json");

    private static volatile Map<String, SurfaceRules> rules;

    private PlayerSettings() {}

    /** The server's rules for a surface. */
    @Nonnull
    public static SurfaceRules rules(@Nonnull String surfaceId) {
        Map<String, SurfaceRules> all = rules;
        if (all == null) all = rules = loadRules();
        SurfaceRules r = all.get(surfaceId.toLowerCase(java.util.Locale.ROOT));
        return r != null ? r : SurfaceRules.open(surfaceId);
    }

    /** Whether the surface shows for this player: the default when locked or unset, else their choice. */
    public static boolean shown(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> ref, @Nonnull String surfaceId) {
        SurfaceRules r = rules(surfaceId);
        if (r.showLocked() || PlayerSettingsComponent.TYPE == null || ref == null || !ref.isValid()) {
            return r.defaultShown();
        }
        PlayerSettingsComponent settings = store.getComponent(ref, PlayerSettingsComponent.TYPE);
        Boolean choice = settings == null ? null : settings.shown(surfaceId);
        return choice != null ? choice : r.defaultShown();
    }

    /**
     * Stores the player's choice for a surface and announces the change. False when the surface is locked,
     * the player is not in a world, or nothing changed.
     */
    public static boolean setShown(@Nonnull PlayerRef playerRef, @Nonnull String surfaceId, boolean show) {
        if (rules(surfaceId).showLocked() || PlayerSettingsComponent.TYPE == null) return false;
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return false;
        PlayerSettingsComponent settings = ref.getStore().ensureAndGetComponent(ref, PlayerSettingsComponent.TYPE);
        if (!settings.setShown(surfaceId, show)) return false;
        HytaleServer.get().getEventBus().dispatchFor(ZigPlayerSettingChangedEvent.class)
                .dispatch(new ZigPlayerSettingChangedEvent(playerRef.getUuid(), "shown:" + surfaceId, Boolean.toString(show)));
        return true;
    }

    private static Map<String, SurfaceRules> loadRules() {
        Map<String, SurfaceRules> out = new ConcurrentHashMap<>();
        if (!Files.isRegularFile(RULES_FILE)) return out;
        try {
            JsonElement root = JsonParser.parseString(Files.readString(RULES_FILE, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) return out;
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject o = e.getValue().getAsJsonObject();
                boolean def = !o.has("DefaultShown") || o.get("DefaultShown").getAsBoolean();
                boolean locked = o.has("ShowLocked") && o.get("ShowLocked").getAsBoolean();
                out.put(e.getKey().toLowerCase(java.util.Locale.ROOT), new SurfaceRules(e.getKey(), def, locked));
            }
        } catch (IOException | RuntimeException e) {
            LOG.warning("Could not read " + RULES_FILE + ": " + e.getMessage());
        }
        return out;
    }
}
