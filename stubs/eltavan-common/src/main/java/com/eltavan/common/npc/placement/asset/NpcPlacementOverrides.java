// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.asset;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The server owner's placement file: per-placement enable toggles ({@code "Enabled": {"id" | "prefix*" | "*": bool}})
 * and placements authored in game ({@code "Placements": {id: {...}}}, the owner layer of {@link NpcPlacementConfig}).
 */
public final class NpcPlacementOverrides {

    private static final Logger LOG = Logger.getLogger(NpcPlacementOverrides.class.getName());
    private static final NpcPlacementOverrides INSTANCE = new NpcPlacementOverrides(
            Path.of("mods", "ziggfreedcommon", "npc-placements.json"));

    private final Path file;
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, NpcPlacementAsset> placements = new LinkedHashMap<>();
    private boolean loaded;

    private NpcPlacementOverrides(@Nonnull Path file) {
        this.file = file;
    }

    @Nonnull
    public static NpcPlacementOverrides getInstance() {
        INSTANCE.ensureLoaded();
        return INSTANCE;
    }

    @Nonnull
    public Path getFile() {
        return file;
    }

    /** Sets a toggle and writes the file; false (and nothing changed) when the write fails. */
    public synchronized boolean setEnabled(@Nonnull String key, boolean on) {
        String k = key.trim().toLowerCase(Locale.ROOT);
        Boolean old = enabled.put(k, on);
        if (write()) return true;
        if (old == null) enabled.remove(k);
        else enabled.put(k, old);
        return false;
    }

    /** The owner's toggle for a placement: its exact key, else the longest matching prefix pattern; null if none. */
    @Nullable
    public synchronized Boolean enabledFor(@Nonnull String placementId) {
        String id = placementId.trim().toLowerCase(Locale.ROOT);
        Boolean exact = enabled.get(id);
        if (exact != null) return exact;
        Boolean best = null;
        int bestLen = -1;
        for (Map.Entry<String, Boolean> e : enabled.entrySet()) {
            String k = e.getKey();
            if (!k.endsWith("*")) continue;
            String prefix = k.substring(0, k.length() - 1);
            if (id.startsWith(prefix) && prefix.length() > bestLen) {
                best = e.getValue();
                bestLen = prefix.length();
            }
        }
        return best;
    }

    public synchronized boolean hasPlacement(@Nonnull String id) {
        return placements.containsKey(id.trim().toLowerCase(Locale.ROOT));
    }

    /** Adds an authored placement, writes the file and refolds the owner layer; false when the write fails. */
    public synchronized boolean addPlacement(@Nonnull NpcPlacementAsset placement) {
        String k = placement.getId().trim().toLowerCase(Locale.ROOT);
        NpcPlacementAsset old = placements.put(k, placement);
        if (!write()) {
            if (old == null) placements.remove(k);
            else placements.put(k, old);
            return false;
        }
        NpcPlacementConfig.getInstance().mergeOwnerLayer(placements);
        return true;
    }

    private synchronized void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject on = root.getAsJsonObject("Enabled");
            if (on != null) {
                for (Map.Entry<String, JsonElement> e : on.entrySet()) {
                    enabled.put(e.getKey().trim().toLowerCase(Locale.ROOT), e.getValue().getAsBoolean());
                }
            }
            JsonObject authored = root.getAsJsonObject("Placements");
            if (authored != null) {
                for (Map.Entry<String, JsonElement> e : authored.entrySet()) {
                    NpcPlacementAsset a = NpcPlacementAsset.CODEC.decodeJson(
                            RawJsonReader.fromJsonString(e.getValue().toString()), new ExtraInfo());
                    if (a != null) placements.put(e.getKey().trim().toLowerCase(Locale.ROOT), a.withId(e.getKey().trim()));
                }
            }
            NpcPlacementConfig.getInstance().mergeOwnerLayer(placements);
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Could not read " + file, e);
        }
    }

    private boolean write() {
        JsonObject root = new JsonObject();
        JsonObject on = new JsonObject();
        enabled.forEach(on::addProperty);
        root.add("Enabled", on);
        JsonObject authored = new JsonObject();
        for (NpcPlacementAsset a : placements.values()) {
            BsonValue bson = NpcPlacementAsset.CODEC.encode(a, new ExtraInfo());
            authored.add(a.getId(), JsonParser.parseString(((BsonDocument) bson).toJson()));
        }
        root.add("Placements", authored);
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not write " + file, e);
            return false;
        }
    }
}
