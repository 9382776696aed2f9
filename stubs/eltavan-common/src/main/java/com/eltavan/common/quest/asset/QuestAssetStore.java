// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.asset;

import com.eltavan.common.progress.asset.GeneratedBody;
import com.eltavan.common.progress.asset.GeneratorAxisAsset;
import com.eltavan.common.progress.asset.GeneratorCore;
import com.eltavan.common.progress.asset.GeneratorSpec;
import com.eltavan.common.progress.gate.FeatureLift;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.validation.Finding;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared quest store: the pack quests ({@code Server/EltavanCommon/Quests}), the quests other code contributes
 * (converted retired-format quests) and the owner's folder layer, resolved into a {@link QuestPool}.
 */
public final class QuestAssetStore {

    private static final QuestAssetStore INSTANCE = new QuestAssetStore();

    static {
        // The quest store is the first shared store the progression runtime reads at start-up, before any asset loads.
        SharedContentStores.registerAll();
    }

    /** A resolved pool and what resolving it found. */
    public record Resolution(@Nonnull QuestPool pool, @Nonnull List<Finding> issues) {}

    private volatile Map<String, QuestAsset> contributed = Map.of();
    private volatile Set<String> modGateRefused = Set.of();

    private QuestAssetStore() {}

    @Nonnull
    public static QuestAssetStore getInstance() {
        return INSTANCE;
    }

    /** Replaces the contributed layer (it overrides a same-id pack quest). */
    public void mergeContributed(@Nonnull Map<String, QuestAsset> layer) {
        contributed = Collections.unmodifiableMap(new LinkedHashMap<>(layer));
    }

    /** Pack quests then contributed ones, by id (the later layer wins). */
    @Nonnull
    public Map<String, QuestAsset> assets() {
        Map<String, QuestAsset> out = new LinkedHashMap<>();
        try {
            AssetStore<String, QuestAsset, DefaultAssetMap<String, QuestAsset>> store =
                    AssetRegistry.getAssetStore(QuestAsset.class);
            if (store != null) out.putAll(store.getAssetMap().getAssetMap());
        } catch (Throwable ignored) {
            // no asset store registered (yet): contributed quests only
        }
        out.putAll(contributed);
        return out;
    }

    /** Whether the last resolve left this quest out because a mod it requires is not present. */
    public boolean modGateRefused(@Nullable String questId) {
        return questId != null && modGateRefused.contains(questId.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Reads every layer into definitions: the pack and contributed bodies, each overlaid leaf by leaf with the
     * owner's file of the same id; owner files with no base are quests of their own.
     */
    @Nonnull
    public Resolution resolve() {
        List<Finding> issues = new ArrayList<>();
        Map<String, JsonObject> bodies = new LinkedHashMap<>();
        for (Map.Entry<String, QuestAsset> e : assets().entrySet()) {
            JsonObject body = e.getValue() == null ? null : e.getValue().body();
            if (body != null) bodies.put(e.getKey().toLowerCase(Locale.ROOT), body);
        }
        for (Map.Entry<String, JsonObject> e : ownerBodies(issues).entrySet()) {
            JsonObject base = bodies.get(e.getKey());
            bodies.put(e.getKey(), base == null ? e.getValue() : overlay(base, e.getValue()));
        }
        expandGenerators(bodies, issues);
        List<QuestDefinition> defs = new ArrayList<>();
        Set<String> refused = new LinkedHashSet<>();
        for (Map.Entry<String, JsonObject> e : bodies.entrySet()) {
            JsonObject body = e.getValue();
            JsonElement abs = body.get("$Abstract");
            if (abs != null && abs.isJsonPrimitive() && abs.getAsBoolean()) continue;
            if (body.has("Generator")) continue;
            QuestDefinition d = QuestDefinition.read(e.getKey(), body, issues::add);
            if (d == null) continue;
            if (refusedByModGate(d)) {
                refused.add(d.id());
                continue;
            }
            defs.add(d);
        }
        modGateRefused = Collections.unmodifiableSet(refused);
        return new Resolution(new QuestPool(defs), issues);
    }

    /**
     * Expands every generator body ({@code "Generator": {Enabled, Base, IdPattern, ForEach: [axes], Child}}): one
     * quest per combination of its axes, each the base quest's body overlaid with the filled-in child. An axis
     * {@code Source} is enumerated through the shared quest axis registry. Generated ids never replace a written quest.
     */
    private static void expandGenerators(@Nonnull Map<String, JsonObject> bodies, @Nonnull List<Finding> issues) {
        Map<String, JsonObject> made = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> e : bodies.entrySet()) {
            JsonElement g = e.getValue().get("Generator");
            if (g == null || !g.isJsonObject()) continue;
            GeneratorSpec spec = generator(e.getKey(), g.getAsJsonObject(), issues);
            GeneratorCore.Expansion x = GeneratorCore.expand(spec, QuestDefinition.DOMAIN, "quest",
                    QuestGeneratorExpander.axisValues(ProgressionRuntime.questAxes()));
            issues.addAll(x.issues());
            for (GeneratedBody child : x.bodies()) {
                JsonObject base = bodies.get(child.baseId().toLowerCase(Locale.ROOT));
                if (base == null) {
                    issues.add(Finding.error(QuestDefinition.DOMAIN, "UNKNOWN_BASE", "Generator '" + e.getKey()
                            + "' derives from unknown quest '" + child.baseId() + "'", e.getKey()));
                    break;
                }
                if (bodies.containsKey(child.id()) || made.containsKey(child.id())) continue;
                JsonObject body = overlay(base, child.body());
                body.remove("$Abstract");
                made.put(child.id(), body);
            }
        }
        bodies.putAll(made);
    }

    @Nonnull
    private static GeneratorSpec generator(@Nonnull String id, @Nonnull JsonObject g, @Nonnull List<Finding> issues) {
        List<GeneratorAxisAsset> axes = new ArrayList<>();
        JsonElement forEach = g.get("ForEach");
        if (forEach != null && forEach.isJsonArray()) {
            for (JsonElement a : forEach.getAsJsonArray()) {
                try {
                    GeneratorAxisAsset axis = GeneratorAxisAsset.CODEC.decodeJson(
                            RawJsonReader.fromJsonString(a.toString()), new ExtraInfo());
                    if (axis != null) axes.add(axis);
                } catch (Exception ex) {
                    issues.add(Finding.error(QuestDefinition.DOMAIN, "GENERATOR_AXIS", "Generator '" + id
                            + "' has an axis that cannot be read: " + ex.getMessage(), id));
                }
            }
        }
        JsonElement child = g.get("Child");
        return new GeneratorSpec() {
            @Override public String generatorId() { return id; }
            @Override public boolean isEnabled() { return QuestDefinition.bool(g, "Enabled", true); }
            @Override public String getBase() { return QuestDefinition.string(g, "Base"); }
            @Override public String getIdPattern() { return QuestDefinition.string(g, "IdPattern"); }
            @Override public GeneratorAxisAsset[] axesOrEmpty() { return axes.toArray(new GeneratorAxisAsset[0]); }
            @Override public JsonObject getChild() { return child != null && child.isJsonObject() ? child.getAsJsonObject() : null; }
        };
    }

    private static boolean refusedByModGate(@Nonnull QuestDefinition d) {
        for (FeatureLift.Lifted l : d.lifted()) {
            if (l.isModPresence() && !l.present()) return true;
        }
        return false;
    }

    /** The owner's quest files by lower-cased file name (without {@code .json}); unreadable files are reported. */
    @Nonnull
    private static Map<String, JsonObject> ownerBodies(@Nonnull List<Finding> issues) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        Path folder = QuestOwnerLayers.folder();
        if (!Files.isDirectory(folder)) return out;
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.json")) {
            for (Path p : stream) if (!p.getFileName().toString().startsWith("$")) files.add(p);
        } catch (IOException e) {
            issues.add(Finding.warning(QuestDefinition.DOMAIN, "OWNER_FOLDER", "Cannot list " + folder + ": " + e, null));
            return out;
        }
        Collections.sort(files);
        for (Path p : files) {
            String name = p.getFileName().toString();
            String id = name.substring(0, name.length() - 5).toLowerCase(Locale.ROOT);
            try (Reader r = Files.newBufferedReader(p)) {
                JsonElement el = JsonParser.parseReader(r);
                if (el.isJsonObject()) out.put(id, el.getAsJsonObject());
            } catch (Exception e) {
                issues.add(Finding.error(QuestDefinition.DOMAIN, "OWNER_FILE", "Quest file " + p + " cannot be read: "
                        + e.getMessage(), id));
            }
        }
        return out;
    }

    /** {@code top} over {@code base}: objects merge key by key, anything else replaces. */
    @Nonnull
    static JsonObject overlay(@Nonnull JsonObject base, @Nonnull JsonObject top) {
        JsonObject out = base.deepCopy();
        for (Map.Entry<String, JsonElement> e : top.entrySet()) {
            JsonElement under = out.get(e.getKey());
            if (under != null && under.isJsonObject() && e.getValue().isJsonObject()) {
                out.add(e.getKey(), overlay(under.getAsJsonObject(), e.getValue().getAsJsonObject()));
            } else {
                out.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return out;
    }
}
