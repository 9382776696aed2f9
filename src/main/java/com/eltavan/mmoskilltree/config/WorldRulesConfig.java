/*
 * Holds the per-world rule entries, built from two layers. The first layer is the pack defaults
 * passed in through mergePackLayer; the second is the owner rules read from the saved JSON under
 * "rules". applyPackLayer copies the pack map and lets each owner rule that decodes replace the
 * pack entry with the same id. It then refreshes both the id-keyed map and the immutable list that
 * resolve hands to WorldRulesMatcher. Owner writes validate, save and then rebuild, while
 * setEnabled saves and notifies without rebuilding. The change callback runs after every rebuild
 * and every setEnabled call, and any exception it throws is swallowed.
 */
package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.server.core.universe.world.World;
import com.eltavan.mmoskilltree.asset.type.WorldRulesAsset;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldRules;
import com.eltavan.mmoskilltree.world.WorldRulesMatcher;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server-owned per-world environment overrides.
 * Resolution = merge(pack defaults, owner-scoped {@code rules} from WorldRules.json). On any change,
 * fires {@code onRulesChanged}.
 */
public class WorldRulesConfig extends AbstractOverrideConfig {

    /**
     * Created on the first getInstance call; the constructor starts from an empty, enabled state.
     */
    private static WorldRulesConfig instance;
    public static final int SCHEMA_VERSION = 1;

    private volatile boolean enabled = true;
    /**
     * Keyed by entry id, replaced wholesale by applyPackLayer and exposed read-only through
     * getRules.
     */
    private final ConcurrentHashMap<String, WorldRulesMatcher.Entry> rules = new ConcurrentHashMap<>();
    /**
     * Holds the same entries as rules in merge order, swapped as one immutable list so resolve
     * reads either the old set or the new set.
     */
    private volatile List<WorldRulesMatcher.Entry> matcherEntries = List.of();

    /**
     * Raw owner rule bodies keyed by lower-cased id, kept undecoded so they are written back as
     * stored; insertion order sets their order in the saved file.
     */
    private final Map<String, JsonObject> userOverrides = new java.util.LinkedHashMap<>();

    /**
     * Stays null until mergePackLayer runs; until then owner rules alone make up the effective
     * set.
     */
    @Nullable private Map<String, WorldRulesMatcher.Entry> packLayer = null;
    private boolean packReplace = false;

    private volatile Runnable onRulesChanged = () -> {};

    private WorldRulesConfig() {
        loadDefaults();
    }

    public static WorldRulesConfig getInstance() {
        if (instance == null) instance = new WorldRulesConfig();
        return instance;
    }

    public void setOnRulesChanged(@Nullable Runnable r) {
        this.onRulesChanged = r != null ? r : () -> {};
    }

    @Override protected String configName() { return "WorldRules"; }
    @Override protected int schemaVersion() { return SCHEMA_VERSION; }
    @Override protected boolean supportsReferenceFile() { return false; }

    // ── AbstractOverrideConfig abstracts ─────────────────────────────────

    @Override
    protected void loadDefaults() {
        // Clears the decoded entries but leaves userOverrides in place.
        enabled = true;
        rules.clear();
        matcherEntries = List.of();
    }

    @Override
    protected void clearAll() {
        // Unlike loadDefaults, this also drops the owner bodies.
        enabled = true;
        rules.clear();
        userOverrides.clear();
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        JsonElement root = JsonParser.parseReader(reader);
        // A root that is not a JSON object leaves the current state unchanged.
        if (root == null || !root.isJsonObject()) return;
        JsonObject o = root.getAsJsonObject();
        if (o.has("enabled") && o.get("enabled").isJsonPrimitive()) {
            enabled = o.get("enabled").getAsBoolean();
        }
        if (o.has("rules") && o.get("rules").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("rules").entrySet()) {
                // Non-object bodies are dropped, and keys are lower-cased, so "Nether" and
                // "nether" collapse into one entry and the later one wins.
                if (e.getValue().isJsonObject()) {
                    userOverrides.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsJsonObject());
                }
            }
        }
    }

    @Override
    protected int getOverrideCount() { return userOverrides.size(); }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("enabled", enabled);
        JsonObject overrides = new JsonObject();
        // Bodies are saved as read, including any that decodeOwnerRule rejects when the rules are
        // rebuilt.
        for (Map.Entry<String, JsonObject> e : userOverrides.entrySet()) overrides.add(e.getKey(), e.getValue());
        root.add("rules", overrides);
        GSON.toJson(root, writer);
    }

    // ── Pack layering (built-in / pack tier) ────────────────────────────

    /**
     * Accept the merged pack defaults (already decoded entries) and rebuild the effective rules.
     */
    public void mergePackLayer(@Nonnull Map<String, WorldRulesMatcher.Entry> layer, boolean replace) {
        this.packLayer = layer;
        this.packReplace = replace;
        applyPackLayer();
        try {
            SafeLog.info("[AssetPacks] World-rules layer applied (" + layer.size() + " entries, mode="
                + (replace ? "replace" : "add") + ") - " + rules.size() + " effective");
        } catch (Throwable ignored) {}
    }

    /** Apply layers 1+2: pack defaults, then server-owned overrides (which always win). */
    @Override
    protected synchronized void applyPackLayer() {
        // Insertion order keeps pack entries first and appends owner-only ids. For example, pack
        // {a, b} with owner {b, c} yields a, b (owner version), c, because replacing b keeps its
        // slot.
        Map<String, WorldRulesMatcher.Entry> effective = new java.util.LinkedHashMap<>();
        if (packLayer != null) effective.putAll(packLayer);

        for (Map.Entry<String, JsonObject> e : userOverrides.entrySet()) {
            WorldRulesMatcher.Entry entry = decodeOwnerRule(e.getKey(), e.getValue());
            // A body that fails to decode is skipped, so the pack entry with that id, if any,
            // stays in effect.
            if (entry != null) effective.put(entry.id, entry);
        }

        rules.clear();
        rules.putAll(effective);
        matcherEntries = List.copyOf(effective.values());
        try { onRulesChanged.run(); } catch (Throwable ignored) {}
    }

    @Nullable
    private static WorldRulesMatcher.Entry decodeOwnerRule(@Nonnull String id, @Nonnull JsonObject body) {
        try {
            WorldRulesAsset asset = WorldRulesAsset.CODEC.decodeJson(
                RawJsonReader.fromJsonString(body.toString()), new ExtraInfo());
            // The id is lower-cased here too, so entries decoded from mixed-case callers match the
            // keys of userOverrides.
            return asset.toEntry(id.toLowerCase(Locale.ROOT));
        } catch (Exception ex) {
            try { SafeLog.warn("Skipping world rule '" + id + "': " + ex.getMessage()); } catch (Throwable ignored) {}
            return null;
        }
    }

    // ── Query API ────────────────────────────────────────────────────────

    /** Resolve the effective rules for {@code world}, or {@link WorldRules#DEFAULT} if disabled. */
    @Nonnull
    public WorldRules resolve(@Nullable World world) {
        // When disabled, every world gets the default rules without the entries being consulted.
        if (!enabled) return WorldRules.DEFAULT;
        return WorldRulesMatcher.resolve(matcherEntries, world);
    }

    public boolean isEnabled() { return enabled; }

    /**
     * No rebuild is needed because resolve checks the flag on each call.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        save();
        try { onRulesChanged.run(); } catch (Throwable ignored) {}
    }

    @Nonnull
    public Map<String, WorldRulesMatcher.Entry> getRules() { return Collections.unmodifiableMap(rules); }

    @Nonnull
    public List<WorldRulesMatcher.Entry> entries() { return matcherEntries; }

    /**
     * Reports true only when rules are enabled and at least one effective entry exists.
     */
    public boolean isAvailable() { return enabled && !rules.isEmpty(); }

    // ── Owner-tier writes ────────────────────────────────────────────────

    public boolean hasOwnerRule(@Nonnull String id) {
        return userOverrides.containsKey(id.toLowerCase(Locale.ROOT));
    }

    @Nullable
    public JsonObject ownerRuleBody(@Nonnull String id) {
        JsonObject body = userOverrides.get(id.toLowerCase(Locale.ROOT));
        // Returns a deep copy, so callers can edit the result without changing the stored
        // override.
        return body == null ? null : body.deepCopy();
    }

    /** Set an owner-scoped rule (schema-validated). Returns false (no-op) if invalid. */
    public boolean putOwnerRule(@Nonnull String id, @Nonnull JsonObject body) {
        String key = id.toLowerCase(Locale.ROOT);
        // Decoding runs before anything is stored, so an invalid body changes neither the file nor
        // the effective rules.
        if (decodeOwnerRule(key, body) == null) return false; // schema gate
        userOverrides.put(key, body);
        save();
        applyPackLayer();
        return true;
    }

    /** Remove an owner-scoped rule, reverting to the pack default. Returns false if none. */
    public boolean removeOwnerRule(@Nonnull String id) {
        // After removal, the rebuild brings back the pack entry with this id, or leaves no entry
        // if the pack has none.
        if (userOverrides.remove(id.toLowerCase(Locale.ROOT)) == null) return false;
        save();
        applyPackLayer();
        return true;
    }
}
