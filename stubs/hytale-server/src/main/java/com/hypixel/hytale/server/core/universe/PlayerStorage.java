// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.json.JsonWriterSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Saved players: {@code universe/players/<uuid>.json} (under the working directory) holds each
 * component that was registered with an id and a codec, under that id.
 */
public class PlayerStorage {
    private final Path dir;

    public PlayerStorage() {
        this(Paths.get("universe", "players"));
    }

    public PlayerStorage(Path dir) {
        this.dir = dir;
    }

    /** The saved components of a player; an empty holder when none were saved. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized Holder<EntityStore> load(UUID uuid) {
        Holder<EntityStore> holder = new Holder<>();
        Path file = dir.resolve(uuid + ".json");
        if (!Files.exists(file)) return holder;
        try {
            BsonDocument doc = BsonDocument.parse(Files.readString(file, StandardCharsets.UTF_8));
            for (Map.Entry<String, BsonValue> e : doc.entrySet()) {
                ComponentType type = EntityStore.REGISTRY.getComponentType(e.getKey());
                if (type == null || type.getCodec() == null) {
                    System.err.println("[PlayerStorage] " + file + ": no component registered as " + e.getKey()
                            + ", left out");
                    continue;
                }
                Object value = type.getCodec().decode(e.getValue(), new ExtraInfo());
                if (value != null) holder.putComponent(type, (Component<EntityStore>) value);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return holder;
    }

    /** Writes the player's persistent components. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized void save(UUID uuid, Holder<EntityStore> holder) {
        BsonDocument doc = new BsonDocument();
        for (Map.Entry<ComponentType<EntityStore, ?>, Component<EntityStore>> e : holder.getComponents().entrySet()) {
            ComponentType type = e.getKey();
            Codec codec = type.getCodec();
            if (type.getId() == null || codec == null) continue;
            doc.put(type.getId(), codec.encode(e.getValue(), new ExtraInfo()));
        }
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(uuid + ".json"),
                    doc.toJson(JsonWriterSettings.builder().indent(true).build()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Changes an offline player's saved components and writes them back. */
    public CompletableFuture<Void> update(UUID uuid, Consumer<Holder<EntityStore>> work) {
        try {
            synchronized (this) {
                Holder<EntityStore> holder = load(uuid);
                work.accept(holder);
                save(uuid, holder);
            }
            return CompletableFuture.completedFuture(null);
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }
}
