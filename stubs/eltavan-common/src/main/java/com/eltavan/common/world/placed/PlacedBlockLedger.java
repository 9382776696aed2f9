// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.world.placed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Remembers which blocks players placed themselves, so breaking them again earns nothing. Kept per world by
 * {@code x,y,z} in {@code mods/ziggfreedcommon/placed-blocks.json}. Mods install a {@link Policy} that says
 * whether tracking is on, whose placements are guarded and how long an item-owned placement is remembered.
 */
public final class PlacedBlockLedger {

    /** A mod's answers to the ledger's questions. */
    public interface Policy {
        /** Tracking on, everyone guarded, item-owned placements kept for an hour. */
        Policy DEFAULT = new Policy() {
            @Override
            public boolean enabled() {
                return true;
            }

            @Override
            public boolean guardsPlacementsBy(@Nonnull PlayerRef placer) {
                return true;
            }

            @Override
            public int itemExpireMinutes() {
                return 60;
            }
        };

        boolean enabled();

        boolean guardsPlacementsBy(@Nonnull PlayerRef placer);

        /** Minutes an item-owned placement is remembered; 0 or less keeps it until broken. */
        int itemExpireMinutes();
    }

    /** One remembered placement. */
    record Entry(String placer, long placedAtMs, boolean itemOwned) {}

    private static final Logger LOG = Logger.getLogger(PlacedBlockLedger.class.getName());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type FILE_TYPE = new TypeToken<Map<String, Map<String, Entry>>>() {}.getType();
    private static final PlacedBlockLedger INSTANCE = new PlacedBlockLedger(Paths.get("mods", "ziggfreedcommon", "placed-blocks.json"));

    private final Path file;
    private final Map<String, Policy> policies = new LinkedHashMap<>();
    @Nullable
    private Map<String, Map<String, Entry>> worlds;

    PlacedBlockLedger(@Nonnull Path file) {
        this.file = file;
    }

    @Nonnull
    public static PlacedBlockLedger getInstance() {
        return INSTANCE;
    }

    /** Installs (or replaces) a mod's policy. */
    public synchronized void setPolicy(@Nonnull String owner, @Nonnull Policy policy) {
        policies.put(owner, policy);
    }

    private Policy policy() {
        return policies.isEmpty() ? Policy.DEFAULT : policies.values().iterator().next();
    }

    /**
     * Records a block a player placed (when tracking is on and the placer is guarded); true when it was
     * recorded.
     */
    public synchronized boolean record(@Nonnull String world, int x, int y, int z, @Nonnull PlayerRef placer,
                                       boolean itemOwned) {
        Policy p = policy();
        if (!p.enabled() || !p.guardsPlacementsBy(placer)) return false;
        load().computeIfAbsent(world, w -> new LinkedHashMap<>())
                .put(key(x, y, z), new Entry(placer.getUuid().toString(), System.currentTimeMillis(), itemOwned));
        save();
        return true;
    }

    /** Whether a live (not expired) player placement is remembered at the position. */
    public synchronized boolean isPlayerPlaced(@Nonnull String world, int x, int y, int z) {
        if (!policy().enabled()) return false;
        Map<String, Entry> blocks = load().get(world);
        Entry e = blocks == null ? null : blocks.get(key(x, y, z));
        if (e == null) return false;
        int minutes = policy().itemExpireMinutes();
        if (e.itemOwned() && minutes > 0 && System.currentTimeMillis() - e.placedAtMs() > minutes * 60_000L) {
            blocks.remove(key(x, y, z));
            save();
            return false;
        }
        return true;
    }

    /** Forgets the placement at the position (the block was broken); true when one was remembered. */
    public synchronized boolean forget(@Nonnull String world, int x, int y, int z) {
        Map<String, Entry> blocks = load().get(world);
        if (blocks == null || blocks.remove(key(x, y, z)) == null) return false;
        save();
        return true;
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    private Map<String, Map<String, Entry>> load() {
        if (worlds != null) return worlds;
        worlds = new LinkedHashMap<>();
        if (Files.isRegularFile(file)) {
            try {
                Map<String, Map<String, Entry>> read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), FILE_TYPE);
                if (read != null) read.forEach((w, m) -> worlds.put(w, new LinkedHashMap<>(m)));
            } catch (IOException | RuntimeException e) {
                LOG.warning("Could not read " + file + ": " + e.getMessage());
            }
        }
        return worlds;
    }

    private void save() {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(worlds, FILE_TYPE), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warning("Could not write " + file + ": " + e.getMessage());
        }
    }
}
