// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.assetstore.codec.AssetCodec;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The assets of one type: where their JSON files live ({@code Server/<path>/**}/*.json under a
 * pack root, the key being the file name without {@code .json}), the codec that reads them, the
 * map that holds them and the stores that must load first. Each load puts the assets into the map
 * under the pack that supplied them and fires a {@link LoadedAssetsEvent} keyed by the asset class.
 */
public class AssetStore<K, T, M extends AssetMap<K, T>> {

    private static final Logger LOGGER = Logger.getLogger(AssetStore.class.getName());

    private final Class<T> assetClass;
    private final M assetMap;
    private final String path;
    private final Function<T, K> keyFunction;
    private final AssetCodec<K, T> codec;
    private final List<Class<?>> loadsAfter;

    public AssetStore(Class<T> assetClass, M assetMap, String path, Function<T, K> keyFunction,
                      AssetCodec<K, T> codec, Class<?>... loadsAfter) {
        this.assetClass = assetClass;
        this.assetMap = assetMap;
        this.path = path;
        this.keyFunction = keyFunction;
        this.codec = codec;
        this.loadsAfter = loadsAfter == null ? List.of() : List.of(loadsAfter);
    }

    public Class<T> getAssetClass() {
        return assetClass;
    }

    public M getAssetMap() {
        return assetMap;
    }

    /** Asset classes whose stores load before this one. */
    public List<Class<?>> getLoadsAfter() {
        return loadsAfter;
    }

    /**
     * Reads every {@code Server/<path>/**}/*.json under {@code packRoot}; a missing folder loads
     * nothing, and the load event still fires (every registered store is loaded). Returns the assets
     * loaded, by key.
     */
    public Map<K, T> loadAssetsFromDirectory(String packName, Path packRoot) throws IOException {
        Path dir = packRoot.resolve("Server").resolve(path);
        if (!Files.isDirectory(dir)) return loadAssets(packName, List.of());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json"))
                    .sorted().toList();
        }
        List<RawAsset<K>> raws = new ArrayList<>();
        for (Path file : files) {
            String name = file.getFileName().toString();
            K key = codec.getKeyCodec().decode(new BsonString(name.substring(0, name.length() - ".json".length())), null);
            String text = Files.readString(file);
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            raws.add(new RawAsset<>(file, key, null, 0, text.toCharArray(), null, ContainedAssetCodec.Mode.GENERATE_ID));
        }
        return loadRawAssets(packName, raws);
    }

    /**
     * Decodes the raw assets and loads them. An asset naming a {@code Parent} (in its JSON or its
     * raw parent key) is decoded on top of that parent, taken from the same batch or else from the
     * map. An asset that fails to decode is logged and left out.
     */
    public Map<K, T> loadRawAssets(String packName, List<RawAsset<K>> raws) {
        Map<K, RawAsset<K>> byKey = new LinkedHashMap<>();
        for (RawAsset<K> raw : raws) byKey.put(raw.getKey(), raw);
        Map<K, T> decoded = new LinkedHashMap<>();
        Set<K> failed = new HashSet<>();
        for (K key : byKey.keySet()) {
            decodeRaw(packName, key, byKey, decoded, failed, new HashSet<>());
        }
        return loadAssets(packName, decoded.values());
    }

    /** Puts decoded assets into the map under the pack, keyed by the key function, and fires the load event. */
    public Map<K, T> loadAssets(String packName, Collection<T> assets) {
        Map<K, T> byKey = new LinkedHashMap<>();
        for (T asset : assets) byKey.put(keyFunction.apply(asset), asset);
        assetMap.putAll(packName, byKey);
        HytaleServer.get().getEventBus()
                .<LoadedAssetsEvent<K, T, M>>dispatchFor(LoadedAssetsEvent.class, assetClass)
                .dispatch(new LoadedAssetsEvent<>(assetMap));
        return byKey;
    }

    private T decodeRaw(String packName, K key, Map<K, RawAsset<K>> batch, Map<K, T> decoded, Set<K> failed,
                        Set<K> visiting) {
        if (decoded.containsKey(key)) return decoded.get(key);
        if (failed.contains(key)) return null;
        RawAsset<K> raw = batch.get(key);
        String where = raw.getPath() != null ? raw.getPath().toString() : String.valueOf(key);
        try {
            BsonDocument doc = new RawJsonReader(raw.getBuffer()).readBsonValue().asDocument();
            K parentKey = raw.getParentKey();
            BsonValue parentValue = doc.get("Parent");
            if (parentKey == null && parentValue != null && parentValue.isString()) {
                parentKey = codec.getKeyCodec().decode(parentValue, null);
            }
            T parent = null;
            if (parentKey != null) {
                if (!visiting.add(key)) throw new IllegalStateException("Parent cycle through '" + key + "'");
                parent = batch.containsKey(parentKey)
                        ? decodeRaw(packName, parentKey, batch, decoded, failed, visiting)
                        : assetMap.getAsset(parentKey);
                if (parent == null) throw new IllegalStateException("unknown Parent '" + parentKey + "'");
            }
            AssetExtraInfo.Data data = new AssetExtraInfo.Data(assetClass, key, parentKey);
            readTags(doc.get("Tags"), data);
            T asset = codec.decodeAndInheritJsonAsset(new RawJsonReader(raw.getBuffer()), parent,
                    new AssetExtraInfo(packName, data));
            decoded.put(key, asset);
            return asset;
        } catch (Exception e) {
            failed.add(key);
            String offset = raw.getLineOffset() > 0 ? " (text starts after line " + raw.getLineOffset() + ")" : "";
            LOGGER.log(Level.WARNING, "Failed to load " + assetClass.getSimpleName() + " '" + key + "' from "
                    + where + offset + " (pack " + packName + "): " + e.getMessage());
            return null;
        }
    }

    /** {@code "Tags": {"Name": ["a", "b"] | "a"}} into the data's raw tags. */
    private static void readTags(BsonValue tags, AssetExtraInfo.Data data) {
        if (tags == null || !tags.isDocument()) return;
        for (Map.Entry<String, BsonValue> e : tags.asDocument().entrySet()) {
            BsonValue v = e.getValue();
            if (v.isString()) {
                data.putRawTag(e.getKey(), new String[]{v.asString().getValue()});
            } else if (v.isArray()) {
                data.putRawTag(e.getKey(), v.asArray().stream()
                        .filter(BsonValue::isString).map(x -> x.asString().getValue()).toArray(String[]::new));
            }
        }
    }
}
