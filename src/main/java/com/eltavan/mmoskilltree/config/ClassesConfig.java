/*
 * Loads the classes override file, merges its per-class bodies over a pack-supplied layer of class
 * assets, and publishes the result as runtime class definitions keyed by lowercased id. load first
 * retires a below-v2 file that still carries v1 body keys. The base loader then calls
 * readOverrides, which records the scalar settings and keeps each class body as raw JSON.
 * mergePackAssetLayer stores the pack layer and calls applyPackLayer, which sorts pack ids, drops
 * legacy-shaped assets, and decodes each user body with inheritance over the pack asset of the
 * same id. It then folds every surviving asset through foldDefinition, toSwitchPolicy and
 * toGrants, while writeConfigData writes the scalars and raw bodies back as they were read.
 */
package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.mmoskilltree.asset.type.ClassDefinitionAsset;
import com.eltavan.mmoskilltree.classes.ClassAdvancement;
import com.eltavan.mmoskilltree.classes.ClassDefinition;
import com.eltavan.mmoskilltree.classes.ClassGrants;
import com.eltavan.mmoskilltree.classes.SwitchPolicy;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.util.JsonKeys;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Schema-v2 classes.json - user class bodies decoded as
 * {@link ClassDefinitionAsset} fragments and merged with codec inheritance
 * over the loaded definition of the same id: users override a leaf by naming
 * it, not by restating it.
 *
 * <p>Layering: pack-authored class assets ({@link #mergePackAssetLayer}) are
 * the base; the override file's {@code classes.<id>} bodies merge over them;
 * {@link #applyPackLayer()} folds everything into the read-only
 * ClassDefinition registry.</p>
 */
public class ClassesConfig extends AbstractOverrideConfig {

    /**
     * Written into every saved file and compared in retireLegacyOwnerFile: a file whose
     * schemaVersion is below this, or missing and so read as 0, is a candidate for retirement.
     */
    public static final int SCHEMA_VERSION = 2;

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ClassesConfig instance;

    /**
     * Together with a non-empty class map this gates isAvailable; clearAll sets it back to true.
     */
    private boolean enabled = true;
    /**
     * Replaced only when the override file's globalSwitchPolicy decodes to a policy; otherwise the
     * default stays.
     */
    private SwitchPolicy globalSwitchPolicy = SwitchPolicy.DEFAULT;

    /** The globalSwitchPolicy body as read from the override file, kept for writing back. */
    @Nullable
    private JsonObject globalSwitchPolicyJson = null;

    /** What happens to a player's class state when their classId matches no loaded class:
     *  "preserve" (default) or "clear". */
    private String orphanClassBehavior = "preserve";

    /** Loaded classes by id (lowercased) - the pack definitions and user overrides
     *  merged into one published map. Repopulated by applyPackLayer. */
    private final ConcurrentHashMap<String, ClassDefinition> classes = new ConcurrentHashMap<>();

    /** Override file bodies by class id - the raw JSON, re-decoded on every merge. */
    private final ConcurrentHashMap<String, JsonObject> userOverrides = new ConcurrentHashMap<>();

    /** The last pack asset layer, retained for re-merge. */
    @Nullable
    private volatile Map<String, ClassDefinitionAsset> packAssetLayer = null;

    /** The last computed effective asset per class. Repopulated by applyPackLayer. */
    private final ConcurrentHashMap<String, ClassDefinitionAsset> effectiveAssets = new ConcurrentHashMap<>();

    /**
     * Only getInstance constructs; nothing is seeded because loadDefaults is empty.
     */
    private ClassesConfig() {
    }

    @Nonnull
    public static ClassesConfig getInstance() {
        if (instance == null) {
            instance = new ClassesConfig();
        }
        return instance;
    }

    // --- Public Getters ---

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * False when switched off, or when no class survived folding, for example when every loaded
     * asset is abstract or disabled.
     */
    public boolean isAvailable() {
        return enabled && !classes.isEmpty();
    }

    @Nonnull
    public SwitchPolicy getGlobalSwitchPolicy() {
        return globalSwitchPolicy;
    }

    /** Orphaned-class behaviour: "preserve" (keep dormant state) or "clear" (reset). */
    @Nonnull
    public String getOrphanClassBehavior() {
        return orphanClassBehavior;
    }

    @Nullable
    public ClassDefinition getClassById(@Nonnull String id) {
        // Lowercased with Locale.ROOT to match the keys stored by readOverrides and
        // applyPackLayer, so "Warrior" and "WARRIOR" find the same entry.
        return classes.get(id.toLowerCase(Locale.ROOT));
    }

    @Nonnull
    public Collection<ClassDefinition> getClasses() {
        // A read-only view over the live map values, so it reflects later applyPackLayer updates
        // rather than a snapshot.
        return Collections.unmodifiableCollection(classes.values());
    }

    /** Every loaded class is currently visible. */
    public boolean isClassVisible(@Nonnull ClassDefinition def) {
        // The argument is not consulted; the result is constant.
        return true;
    }

    @Nonnull
    public List<ClassDefinition> getVisibleClasses() {
        // A snapshot copy; its order follows ConcurrentHashMap iteration, not the sorted pack
        // order.
        List<ClassDefinition> out = new ArrayList<>(classes.size());
        for (ClassDefinition c : classes.values()) {
            if (isClassVisible(c)) {
                out.add(c);
            }
        }
        return Collections.unmodifiableList(out);
    }

    // --- AbstractOverrideConfig SPI ---

    @Override
    protected String configName() {
        return "Classes";
    }

    @Override
    protected int schemaVersion() {
        return SCHEMA_VERSION;
    }

    /** v2 has no reference file. */
    @Override
    protected boolean supportsReferenceFile() {
        return false;
    }

    @Override
    protected void loadDefaults() {
        // No built-in classes to seed.
    }

    /** Full reset: drops the loaded definitions and overrides and returns the
     *  config-owned scalars to their defaults. */
    @Override
    protected void clearAll() {
        // packAssetLayer is not cleared here, so the next applyPackLayer still has the pack base
        // to merge over.
        classes.clear();
        userOverrides.clear();
        effectiveAssets.clear();
        enabled = true;
        globalSwitchPolicy = SwitchPolicy.DEFAULT;
        globalSwitchPolicyJson = null;
        orphanClassBehavior = "preserve";
    }

    /** Retires a v1 classes.json before the base load runs over it. */
    @Override
    public void load(boolean checkVersion) {
        // Runs before super.load so the legacy check sees the file as it is on disk before the
        // base loader reads it.
        retireLegacyOwnerFile();
        super.load(checkVersion);
    }

    /** Cheap schemaVersion probe: a present file below v2 that still carries v1
     *  class bodies is backed up and retired. */
    private void retireLegacyOwnerFile() {
        // With no path or no file on disk there is nothing to probe.
        if (configPath == null || !Files.exists(configPath)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(configPath)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root == null || !root.isJsonObject()) {
                return;
            }
            JsonObject json = root.getAsJsonObject();
            JsonElement versionEl = JsonKeys.get(json, "schemaVersion");
            // A missing or non-primitive schemaVersion counts as 0; a non-numeric string makes
            // getAsInt throw, which the catch below turns into a warning and no retirement.
            int version = versionEl != null && versionEl.isJsonPrimitive()
                    ? versionEl.getAsInt() : 0;
            if (version >= SCHEMA_VERSION) {
                return;
            }
            JsonObject classesNode = JsonKeys.getObject(json, "classes");
            // An older schemaVersion alone is not enough; at least one body must hold a v1 key, so
            // a version-0 file whose bodies use only v2 keys is kept.
            if (classesNode == null || !hasLegacyClassBody(classesNode)) {
                // No v1 class bodies on an older schemaVersion: nothing to retire.
                return;
            }
        } catch (Exception e) {
            // A parse or read failure leaves the file in place and lets the base load deal with
            // it.
            SafeLog.warn("ClassesConfig: could not probe classes.json for the v2 format check: "
                    + e.getMessage());
            return;
        }
        // Reached only when the version is below 2 and a v1 body was found; the backup goes to a
        // "backup" folder beside the file.
        LegacyOwnerFile.of(configPath.getFileName().toString())
                .in(configPath.getParent())
                .backup(configPath.getParent().resolve("backup"))
                .headline("classes.json class format replaced (schema v2)")
                .replacement("A class override is a PascalCase ClassDefinitionAsset fragment now - "
                        + "the same schema a pack authors under Server/MMOSkillTree/Classes/ - merged "
                        + "per leaf over the loaded class of the same id. The extends/params class-"
                        + "template DSL is retired; a shared skeleton is an Abstract class file named "
                        + "as Parent. Copy any customization across by hand from the backup; see "
                        + "CONTENT_PACKS.md.")
                .retire();
    }

    /** True when any class body carries a v1-format key. */
    private static boolean hasLegacyClassBody(@Nonnull JsonObject classesNode) {
        for (Map.Entry<String, JsonElement> entry : classesNode.entrySet()) {
            // Non-object class values cannot carry keys, so they never count as legacy.
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject body = entry.getValue().getAsJsonObject();
            // One hit is enough: a body holding only "displayName" marks the whole file as v1.
            for (String legacyKey : List.of("extends", "params", "baseGrants",
                    "baseGrantsOverrides", "advancements", "advancementOverrides",
                    "extraAdvancements", "unlockRequirements", "switchPolicy",
                    "displayName", "disabled")) {
                if (body.has(legacyKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        // A non-object root, such as an array, leaves every setting as it was.
        JsonElement root = JsonParser.parseReader(reader);
        if (root == null || !root.isJsonObject()) {
            return;
        }
        JsonObject json = root.getAsJsonObject();
        if (JsonKeys.has(json, "enabled")) {
            // A value that cannot be read as a boolean throws out of readOverrides to the base
            // loader.
            enabled = JsonKeys.get(json, "enabled").getAsBoolean();
        }
        JsonElement orphanEl = JsonKeys.get(json, "orphanClassBehavior");
        if (orphanEl != null && orphanEl.isJsonPrimitive()) {
            String mode = orphanEl.getAsString();
            // Only the two known modes are accepted, case-insensitively, and stored lowercased, so
            // "CLEAR" becomes "clear"; any other value leaves the previous setting.
            if ("preserve".equalsIgnoreCase(mode) || "clear".equalsIgnoreCase(mode)) {
                orphanClassBehavior = mode.toLowerCase(Locale.ROOT);
            }
        }
        JsonObject globalSwitchObj = JsonKeys.getObject(json, "globalSwitchPolicy");
        if (globalSwitchObj != null) {
            // Kept even when decoding fails below, so writeConfigData echoes the user's block
            // unchanged.
            globalSwitchPolicyJson = globalSwitchObj;
            SwitchPolicy sp = parseGlobalSwitchPolicy(globalSwitchObj);
            if (sp != null) {
                globalSwitchPolicy = sp;
            }
        }
        JsonObject classesNode = JsonKeys.getObject(json, "classes");
        if (classesNode != null) {
            for (Map.Entry<String, JsonElement> entry : classesNode.entrySet()) {
                // Non-object class values are ignored.
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                // Keys are lowercased, so "Mage" and "mage" in one file collapse to one entry and
                // the later body wins.
                userOverrides.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().getAsJsonObject());
            }
        }
    }

    @Override
    protected int getOverrideCount() {
        // Counts user class bodies only; the scalar settings are not counted.
        return userOverrides.size();
    }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        // LinkedHashMap keeps the written key order: schemaVersion, enabled, orphanClassBehavior,
        // globalSwitchPolicy, classes.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("schemaVersion", SCHEMA_VERSION);
        root.put("enabled", enabled);
        root.put("orphanClassBehavior", orphanClassBehavior);
        // A hand-written globalSwitchPolicy is written back as it was read.
        if (globalSwitchPolicyJson != null) {
            root.put("globalSwitchPolicy", globalSwitchPolicyJson);
        }
        // Bodies are written under their lowercased keys, so one authored as "Warrior" comes back
        // as "warrior".
        root.put("classes", new LinkedHashMap<>(userOverrides));
        GSON.toJson(root, writer);
    }

    // --- Pack asset layer ---

    /**
     * Takes the pack class asset layer and re-merges. {@code null} means there is
     * no pack content to merge, but the user override file still applies and is
     * folded in.
     */
    public void mergePackAssetLayer(@Nullable Map<String, ClassDefinitionAsset> layer) {
        // Stored before applying so any later applyPackLayer call re-merges over this same layer.
        this.packAssetLayer = layer;
        applyPackLayer();
        // Logging is guarded so a logging failure cannot escape after the new maps are already
        // published.
        try {
            SafeLog.info("[AssetPacks] Class asset layer applied ("
                    + (layer == null ? 0 : layer.size()) + " entries) - "
                    + classes.size() + " classes effective");
        } catch (Throwable t) {
            // logging is optional here
        }
    }

    /** Builds the effective class map from scratch: pack asset layer first, then the
     *  user override bodies inherit-and-merge over it. */
    @Override
    protected synchronized void applyPackLayer() {
        // Rebuilt from nothing on every call, so a removed override or pack entry drops out on the
        // next merge.
        Map<String, ClassDefinitionAsset> resolved = new LinkedHashMap<>();
        Map<String, ClassDefinitionAsset> assets = packAssetLayer;
        if (assets != null) {
            List<String> ids = new ArrayList<>(assets.keySet());
            // Sorting gives a fixed processing order, which decides which of two case-variant ids
            // wins below.
            Collections.sort(ids);
            for (String id : ids) {
                ClassDefinitionAsset asset = assets.get(id);
                if (id == null || asset == null) {
                    continue;
                }
                // Case variants share one key: natural order puts "Mage" before "mage", so the
                // "mage" asset replaces the other.
                String key = id.toLowerCase(Locale.ROOT);
                // Skipped assets never reach resolved, so a user body for that id decodes with no
                // base.
                if (asset.looksLikeLegacyPayload()) {
                    SafeLog.warn("ClassesConfig: class file '" + key
                            + "' carries none of the class fields - probably the old Name/Payload "
                            + "wrapper, which is not read any more. Author the class fields at the "
                            + "TOP level of the file (see CONTENT_PACKS.md) - skipping.");
                    continue;
                }
                resolved.put(key, asset);
            }
        }
        for (Map.Entry<String, JsonObject> entry : userOverrides.entrySet()) {
            String id = entry.getKey();
            // The stored body is re-serialised for RawJsonReader; its base is the pack asset of
            // the same id, or null when there is none.
            ClassDefinitionAsset merged = decodeBody(id, entry.getValue().toString(), resolved.get(id));
            // A failed decode returns null, leaving any pack asset for that id in place unchanged.
            if (merged != null) {
                resolved.put(id, merged);
            }
        }
        Map<String, ClassDefinition> effective = new LinkedHashMap<>();
        for (Map.Entry<String, ClassDefinitionAsset> entry : resolved.entrySet()) {
            // Abstract and disabled assets stay in effectiveAssets but get no ClassDefinition, so
            // they never reach classes.
            ClassDefinition def = foldDefinition(entry.getKey(), entry.getValue());
            if (def != null) {
                effective.put(entry.getKey(), def);
            }
        }
        // Both maps are refilled first and stale keys removed after, so readers without the lock
        // never see a class that stays loaded go missing.
        effectiveAssets.putAll(resolved);
        effectiveAssets.keySet().retainAll(resolved.keySet());
        classes.putAll(effective);
        classes.keySet().retainAll(effective.keySet());
    }

    /**
     * Decodes one id-keyed class body, inheriting from {@code currentBase} when one
     * is loaded for the same id.
     */
    @Nullable
    private static ClassDefinitionAsset decodeBody(@Nonnull String id, @Nonnull String body,
                                                    @Nullable ClassDefinitionAsset currentBase) {
        try {
            // The parent key names the id itself only when a base exists; without one the body
            // decodes with no parent.
            AssetExtraInfo.Data data = new AssetExtraInfo.Data(ClassDefinitionAsset.class, id,
                    currentBase != null ? id : null);
            return ClassDefinitionAsset.CODEC.decodeAndInheritJsonAsset(
                    RawJsonReader.fromJsonString(body), currentBase, new AssetExtraInfo(data));
        } catch (Exception e) {
            // The failure is logged and null returned; the caller keeps whatever was already
            // resolved for the id.
            SafeLog.warn("ClassesConfig: skipping class body '" + id + "': " + e.getMessage());
            return null;
        }
    }

    /** Folds one merged asset into the read-only ClassDefinition; abstract/disabled
     *  assets are building blocks or switched-off classes, not playable entries. */
    @Nullable
    private ClassDefinition foldDefinition(@Nonnull String id, @Nonnull ClassDefinitionAsset asset) {
        // Abstract and disabled assets are not playable entries, so they yield no definition.
        if (asset.isAbstract() || !asset.isEnabled()) {
            return null;
        }
        // A class with no requirement is unlocked by default through GateSpec.OPEN.
        GateSpec unlock = asset.getRequires() != null ? asset.getRequires() : GateSpec.OPEN;
        // Stays null when the asset has no policy of its own, and also when toSwitchPolicy fails.
        SwitchPolicy switchPolicy = asset.getSwitchPolicy() != null
                ? toSwitchPolicy(asset.getSwitchPolicy()) : null;
        // A missing grants group folds to ClassGrants.EMPTY rather than null.
        ClassGrants baseGrants = toGrants(asset.getGrants());
        List<ClassAdvancement> advancements = new ArrayList<>();
        Map<String, ClassDefinitionAsset.Advancement> advMap = asset.getAdvancements();
        if (advMap != null) {
            for (Map.Entry<String, ClassDefinitionAsset.Advancement> e : advMap.entrySet()) {
                ClassDefinitionAsset.Advancement adv = e.getValue();
                // Null advancements and null or blank keys are dropped; the rest keep advMap's
                // iteration order.
                if (adv == null || e.getKey() == null || e.getKey().isBlank()) {
                    continue;
                }
                GateSpec reqs = adv.getRequires() != null ? adv.getRequires() : GateSpec.OPEN;
                advancements.add(new ClassAdvancement(e.getKey(), adv.getIcon(), reqs, toGrants(adv.getGrants())));
            }
        }
        return new ClassDefinition(id, asset.getIcon(), asset.getColor(), unlock,
                switchPolicy, baseGrants, advancements);
    }

    /** Fields left null keep the builder's defaults. */
    @Nullable
    private SwitchPolicy toSwitchPolicy(@Nonnull ClassDefinitionAsset.SwitchPolicyAsset sp) {
        try {
            SwitchPolicy.Builder b = SwitchPolicy.builder();
            if (sp.getFirstSwitchFree() != null) b.firstSwitchFree(sp.getFirstSwitchFree());
            ClassDefinitionAsset.SwitchCost cost = sp.getCost();
            if (cost != null) {
                // A cost with no currency name leaves out the currency part; a named currency with
                // no amount is folded at 0.
                if (cost.getCurrency() != null && !cost.getCurrency().isBlank()) {
                    b.costCurrency(cost.getCurrency(),
                            cost.getAmount() == null ? 0L : cost.getAmount());
                }
                if (cost.getItems() != null) {
                    for (Map.Entry<String, Integer> e : cost.getItems().entrySet()) {
                        // Entries with a null item id or count are dropped.
                        if (e.getKey() != null && e.getValue() != null) {
                            b.costItem(e.getKey(), e.getValue());
                        }
                    }
                }
            }
            if (sp.getCooldownMs() != null) b.cooldownMs(sp.getCooldownMs());
            if (sp.getEscalationMultiplier() != null) b.escalationMultiplier(sp.getEscalationMultiplier());
            if (sp.getPermanentLock() != null) b.permanentLock(sp.getPermanentLock());
            return b.build();
        } catch (Exception e) {
            SafeLog.warn("ClassesConfig: failed to fold a SwitchPolicy: " + e.getMessage());
            return null;
        }
    }

    @Nullable
    private SwitchPolicy parseGlobalSwitchPolicy(@Nonnull JsonObject json) {
        try {
            // Uses the same codec as per-class policies, so the global block shares their schema.
            ClassDefinitionAsset.SwitchPolicyAsset decoded = ClassDefinitionAsset.SwitchPolicyAsset.CODEC
                    .decodeJson(RawJsonReader.fromJsonString(json.toString()), new ExtraInfo());
            // A null decode returns null, and readOverrides then keeps the current global policy.
            return decoded == null ? null : toSwitchPolicy(decoded);
        } catch (Exception e) {
            SafeLog.warn("ClassesConfig: failed to parse globalSwitchPolicy: " + e.getMessage());
            return null;
        }
    }

    /** Folds an asset Grants group into the immutable runtime ClassGrants - the
     *  single fold shared by the base grants and each advancement's additive
     *  payload. Null group (or null field) is the no-op contribution. */
    @Nonnull
    private ClassGrants toGrants(@Nullable ClassDefinitionAsset.Grants grants) {
        // Both the base grants and each advancement use this fold, so a missing group contributes
        // nothing in either place.
        if (grants == null) {
            return ClassGrants.EMPTY;
        }
        ClassGrants.Builder b = ClassGrants.builder();
        if (grants.getXpMultipliers() != null) {
            for (Map.Entry<String, Double> e : grants.getXpMultipliers().entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    b.xpMultiplier(e.getKey(), e.getValue());
                }
            }
        }
        // Method references route each group's allow and deny arrays to the matching builder
        // calls.
        addAllowDeny(grants.getAbilities(), b::allowAbility, b::denyAbility);
        addAllowDeny(grants.getMastery(), b::allowMastery, b::denyMastery);
        addAllowDeny(grants.getSkillRewards(), b::allowSkillReward, b::denySkillReward);
        JsonElement passiveArr = grants.getPassiveRewards();
        // Passive rewards stay raw JSON; a non-array value, non-object entries and rewards that
        // parseSkillReward rejects are skipped.
        if (passiveArr != null && passiveArr.isJsonArray()) {
            for (JsonElement elem : passiveArr.getAsJsonArray()) {
                if (elem != null && elem.isJsonObject()) {
                    SkillReward r = parseSkillReward(elem.getAsJsonObject());
                    if (r != null) {
                        b.passive(r);
                    }
                }
            }
        }
        if (grants.getStartingItems() != null) {
            for (Map.Entry<String, Integer> e : grants.getStartingItems().entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    b.startingItem(e.getKey(), e.getValue());
                }
            }
        }
        addAll(grants.getStartingMasteryNodes(), b::startingMasteryNode);
        addAll(grants.getClassQuests(), b::classQuest);
        return b.build();
    }

    private static void addAll(@Nullable String[] values, @Nonnull Consumer<String> sink) {
        // A null array is a no-op.
        if (values == null) {
            return;
        }
        for (String value : values) {
            // Null and blank entries are skipped, so ["a", "", null, "b"] sends only "a" and "b".
            if (value != null && !value.isBlank()) {
                sink.accept(value);
            }
        }
    }

    private static void addAllowDeny(@Nullable ClassDefinitionAsset.AllowDeny group,
                                     @Nonnull Consumer<String> allowSink,
                                     @Nonnull Consumer<String> denySink) {
        if (group == null) {
            return;
        }
        addAll(group.getAllow(), allowSink);
        addAll(group.getDeny(), denySink);
    }

    // --- PassiveRewards objects parsed straight from the merged JSON ---

    @Nullable
    private SkillReward parseSkillReward(@Nonnull JsonObject json) {
        // A reward with no id, or an empty one, is dropped.
        String id = str(json, "id");
        if (id == null || id.isEmpty()) {
            return null;
        }
        String typeStr = str(json, "type");
        // A reward with no type is dropped.
        if (typeStr == null) {
            return null;
        }
        SkillRewardType type;
        try {
            // Matched to the enum constant after uppercasing, so a lowercase spelling of a
            // constant's name is accepted.
            type = SkillRewardType.valueOf(typeStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            SafeLog.warn("ClassesConfig: unknown SkillReward type '" + typeStr + "' on reward '" + id + "' - skipping");
            return null;
        }
        // A missing or non-numeric value defaults to 0.0.
        double value = doubleOr(json, "value", 0.0);
        String displayName = str(json, "displayName");
        String description = str(json, "description");
        // An unknown combat target falls back to ALL silently, while an unknown type drops the
        // whole reward.
        CombatTarget combatTarget = CombatTarget.ALL;
        String combatTargetStr = str(json, "combatTarget");
        if (combatTargetStr != null) {
            try {
                combatTarget = CombatTarget.valueOf(combatTargetStr.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // fall back to ALL
            }
        }
        String customTargetId = str(json, "customCombatTargetId");
        String abilityIdFilter = str(json, "abilityIdFilter");
        // Health ranges default to the full 0.0 to 1.0 span; no clamping or min-below-max check is
        // made here.
        double selfMin = doubleOr(json, "selfHpRangeMin", 0.0);
        double selfMax = doubleOr(json, "selfHpRangeMax", 1.0);
        double tgtMin = doubleOr(json, "targetHpRangeMin", 0.0);
        double tgtMax = doubleOr(json, "targetHpRangeMax", 1.0);
        String icon = str(json, "icon");
        return new SkillReward(id, type, value, displayName, description, combatTarget, customTargetId,
                abilityIdFilter, selfMin, selfMax, tgtMin, tgtMax, icon);
    }

    @Nullable
    private static String str(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement e = JsonKeys.get(o, key);
        // Non-primitive values read as null; numbers and booleans come back in their string form.
        return (e != null && e.isJsonPrimitive()) ? e.getAsString() : null;
    }

    private static double doubleOr(@Nonnull JsonObject o, @Nonnull String key, double def) {
        JsonElement e = JsonKeys.get(o, key);
        if (e != null && e.isJsonPrimitive()) {
            try {
                // A non-numeric string or a boolean throws NumberFormatException here, and the
                // default is returned.
                return e.getAsDouble();
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        // A missing key or a non-primitive value, such as an object or array, also yields the
        // default.
        return def;
    }
}
