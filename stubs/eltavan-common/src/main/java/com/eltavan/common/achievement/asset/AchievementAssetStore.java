// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement.asset;

import com.eltavan.common.progress.gate.FeatureLift;
import com.eltavan.common.quest.asset.QuestDefinition;
import java.util.logging.Logger;
import com.eltavan.common.validation.Finding;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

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

/** The shared achievement store: the pack achievement files resolved into an {@link AchievementPool}. */
public final class AchievementAssetStore {

    private static final AchievementAssetStore INSTANCE = new AchievementAssetStore();

    /** A resolved pool and what resolving it found. */
    public record Resolution(@Nonnull AchievementPool pool, @Nonnull List<Finding> issues) {}

    private volatile Set<String> modGateRefused = Set.of();

    private AchievementAssetStore() {}

    @Nonnull
    public static AchievementAssetStore getInstance() {
        return INSTANCE;
    }

    /** The loaded achievement files by id; empty before the store is loaded. */
    @Nonnull
    public Map<String, AchievementAsset> assets() {
        Map<String, AchievementAsset> out = new LinkedHashMap<>();
        try {
            AssetStore<String, AchievementAsset, DefaultAssetMap<String, AchievementAsset>> store =
                    AssetRegistry.getAssetStore(AchievementAsset.class);
            if (store != null) out.putAll(store.getAssetMap().getAssetMap());
        } catch (Throwable ignored) {
            // store not registered
        }
        return out;
    }

    public boolean modGateRefused(@Nullable String id) {
        return id != null && modGateRefused.contains(id.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Reads every non-abstract file, leaves out those whose required mod is missing, and fills meta children from
     * each meta selector ({@code Category}, {@code Subcategory}, {@code IdPrefix}).
     */
    @Nonnull
    public Resolution resolve() {
        List<Finding> issues = new ArrayList<>();
        Map<String, AchievementDefinition> defs = new LinkedHashMap<>();
        Map<String, JsonObject> selectors = new LinkedHashMap<>();
        Set<String> refused = new LinkedHashSet<>();
        for (Map.Entry<String, AchievementAsset> e : assets().entrySet()) {
            AchievementAsset asset = e.getValue();
            if (asset == null || asset.isAbstract()) continue;
            String id = e.getKey().toLowerCase(Locale.ROOT);
            AchievementDefinition d = AchievementDefinition.read(id, asset.body(), issues::add);
            if (modRefused(d)) {
                refused.add(id);
                continue;
            }
            defs.put(id, d);
            if (asset.getMetaSelector() != null) selectors.put(id, asset.getMetaSelector());
        }
        for (Map.Entry<String, JsonObject> s : selectors.entrySet()) {
            List<String> children = select(s.getValue(), s.getKey(), defs);
            if (children.isEmpty()) {
                issues.add(Finding.warning(AchievementDefinition.DOMAIN, "EMPTY_SELECTOR", "Achievement '"
                        + s.getKey() + "' MetaSelector picks no achievement", s.getKey()));
            }
            AchievementDefinition d = defs.get(s.getKey());
            defs.put(s.getKey(), d.with(d.achievement().withMetaChildren(children)));
        }
        modGateRefused = Collections.unmodifiableSet(refused);
        return new Resolution(new AchievementPool(defs.values()), issues);
    }

    @Nonnull
    private static List<String> select(@Nonnull JsonObject selector, @Nonnull String self,
                                       @Nonnull Map<String, AchievementDefinition> defs) {
        String category = QuestDefinition.string(selector, "Category");
        String subcategory = QuestDefinition.string(selector, "Subcategory");
        String prefix = QuestDefinition.string(selector, "IdPrefix");
        List<String> out = new ArrayList<>();
        for (AchievementDefinition d : defs.values()) {
            if (d.id().equals(self)) continue;
            if (category != null && !category.equalsIgnoreCase(d.category())) continue;
            if (subcategory != null && !subcategory.equalsIgnoreCase(d.subcategory())) continue;
            if (prefix != null && !d.id().startsWith(prefix.toLowerCase(Locale.ROOT))) continue;
            out.add(d.id());
        }
        return out;
    }

    private static boolean modRefused(@Nonnull AchievementDefinition d) {
        FeatureLift.Result lift = FeatureLift.lift(d.requires(), null, d.id(), msg -> { });
        for (FeatureLift.Lifted l : lift.lifted()) if (l.isModPresence() && !l.present()) return true;
        return false;
    }

    /** Logs each finding once, errors as warnings of the shared store. */
    public static void logIssues(@Nonnull List<Finding> issues) {
        Logger log = Logger.getLogger("EltavanCommon");
        for (Finding f : issues) log.warning("[Achievements] " + f.format());
    }
}
