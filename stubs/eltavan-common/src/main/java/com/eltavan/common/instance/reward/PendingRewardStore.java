// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.reward;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Rewards waiting for players, by UUID, kept in a JSON file that is rewritten on every change. */
public final class PendingRewardStore {

    private static final Logger LOG = Logger.getLogger(PendingRewardStore.class.getName());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type TYPE = new TypeToken<LinkedHashMap<UUID, List<InstanceReward>>>() {}.getType();

    private final String fileName;
    @Nullable
    private Path file;
    private final Map<UUID, List<InstanceReward>> pending = new LinkedHashMap<>();

    public PendingRewardStore(@Nonnull String fileName) {
        this.fileName = fileName;
    }

    /** Loads the file in {@code dataDir} (a missing file is an empty store). */
    public synchronized void init(@Nonnull Path dataDir) throws IOException {
        file = dataDir.resolve(fileName);
        pending.clear();
        if (!Files.isRegularFile(file)) return;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<UUID, List<InstanceReward>> read = GSON.fromJson(r, TYPE);
            if (read != null) {
                read.forEach((id, list) -> {
                    if (id != null && list != null && !list.isEmpty()) pending.put(id, new ArrayList<>(list));
                });
            }
        }
    }

    public synchronized void queue(@Nonnull UUID player, @Nonnull List<InstanceReward> rewards) {
        if (rewards.isEmpty()) return;
        pending.computeIfAbsent(player, id -> new ArrayList<>()).addAll(rewards);
        save();
    }

    /** Removes and returns everything waiting for {@code player}. */
    @Nonnull
    public synchronized List<InstanceReward> drain(@Nonnull UUID player) {
        List<InstanceReward> out = pending.remove(player);
        if (out == null) return List.of();
        save();
        return out;
    }

    public synchronized boolean has(@Nonnull UUID player) {
        List<InstanceReward> list = pending.get(player);
        return list != null && !list.isEmpty();
    }

    private void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(fileName + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(pending, TYPE, w);
            }
            Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.warning("Could not save " + file + ": " + e.getMessage());
        }
    }
}
