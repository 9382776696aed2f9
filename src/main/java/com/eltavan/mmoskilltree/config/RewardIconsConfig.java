/*
 * Keeps the icon id shown for each skill reward at three levels: one per reward type, one per
 * combat target within a type, and one per skill within a type. All three maps are seeded from
 * RewardIconsDefaults and then layered with entries read from a JSON override file through the
 * AbstractOverrideConfig hooks. resolve checks the skill level first, then the combat target, then
 * the type, and finally a built-in icon. The live file it writes is an empty override template,
 * while the reference file carries the shipped per-type and per-target defaults.
 */
package com.eltavan.mmoskilltree.config;

import com.eltavan.mmoskilltree.config.defaults.RewardIconsDefaults;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RewardIconsConfig extends AbstractOverrideConfig {

    public static final int SCHEMA_VERSION = 1;
    public static final String DISABLED_TOKEN = "__DISABLED__";

    private static RewardIconsConfig instance;

    private boolean enabled = true;
    private final ConcurrentHashMap<SkillRewardType, String> effectiveByType = new ConcurrentHashMap<>();
    /**
     * Keyed by reward type, then by combat target name; resolve looks target names up upper-cased.
     */
    private final ConcurrentHashMap<SkillRewardType, ConcurrentHashMap<String, String>> effectiveByCombatTarget = new ConcurrentHashMap<>();
    /**
     * Keyed by upper-cased skill id, then by reward type.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<SkillRewardType, String>> effectiveBySkill = new ConcurrentHashMap<>();

    /**
     * Seeding here lets resolve return the shipped icons even before any override file has been
     * read.
     */
    private RewardIconsConfig() { loadDefaults(); }

    public static RewardIconsConfig getInstance() {
        if (instance == null) instance = new RewardIconsConfig();
        return instance;
    }

    @Override protected String configName() { return "RewardIcons"; }
    @Override protected int schemaVersion() { return SCHEMA_VERSION; }
    @Override protected String referenceFileName() { return "defaults-reward-icons.json"; }

    @Override
    protected void loadDefaults() {
        for (Map.Entry<SkillRewardType, String> e : RewardIconsDefaults.byType().entrySet()) {
            effectiveByType.put(e.getKey(), e.getValue());
        }
        for (Map.Entry<SkillRewardType, Map<String, String>> e : RewardIconsDefaults.byCombatTarget().entrySet()) {
            // Copies each default bucket into its own map, because readOverrides later puts
            // entries into these buckets and must not change the defaults' maps.
            ConcurrentHashMap<String, String> bucket = new ConcurrentHashMap<>(e.getValue());
            effectiveByCombatTarget.put(e.getKey(), bucket);
        }
        for (Map.Entry<String, Map<SkillRewardType, String>> e : RewardIconsDefaults.bySkill().entrySet()) {
            ConcurrentHashMap<SkillRewardType, String> bucket = new ConcurrentHashMap<>(e.getValue());
            // Skill ids are stored upper-cased so the upper-cased lookup in resolve matches any
            // input casing, for example "mining" and "MINING".
            effectiveBySkill.put(e.getKey().toUpperCase(Locale.ROOT), bucket);
        }
    }

    @Override
    protected void clearAll() {
        effectiveByType.clear();
        effectiveByCombatTarget.clear();
        effectiveBySkill.clear();
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        ConfigData data = GSON.fromJson(reader, ConfigData.class);
        // Gson returns null for an empty file, which leaves the defaults untouched.
        if (data == null) return;
        // A missing "enabled" key keeps the current value rather than resetting it.
        if (data.enabled != null) enabled = data.enabled;
        if (data.overrides == null) return;

        if (data.overrides.byType != null) {
            for (Map.Entry<String, String> e : data.overrides.byType.entrySet()) {
                SkillRewardType type = SkillRewardType.fromString(e.getKey());
                // Type names that fromString cannot map, and null icons, are skipped without
                // error, so a typo in one entry drops only that entry.
                if (type == null || e.getValue() == null) continue;
                effectiveByType.put(type, e.getValue());
            }
        }

        if (data.overrides.byCombatTarget != null) {
            for (Map.Entry<String, Map<String, String>> e : data.overrides.byCombatTarget.entrySet()) {
                SkillRewardType type = SkillRewardType.fromString(e.getKey());
                if (type == null || e.getValue() == null) continue;
                // Merges into the existing default bucket, so an override replaces or adds single
                // targets and keeps the other default targets of that type.
                ConcurrentHashMap<String, String> bucket = effectiveByCombatTarget.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
                for (Map.Entry<String, String> targetEntry : e.getValue().entrySet()) {
                    if (targetEntry.getKey() == null || targetEntry.getValue() == null) continue;
                    bucket.put(targetEntry.getKey().toUpperCase(Locale.ROOT), targetEntry.getValue());
                }
            }
        }

        if (data.overrides.bySkill != null) {
            for (Map.Entry<String, Map<String, String>> e : data.overrides.bySkill.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                ConcurrentHashMap<SkillRewardType, String> bucket = effectiveBySkill.computeIfAbsent(e.getKey().toUpperCase(Locale.ROOT), k -> new ConcurrentHashMap<>());
                for (Map.Entry<String, String> typeEntry : e.getValue().entrySet()) {
                    SkillRewardType type = SkillRewardType.fromString(typeEntry.getKey());
                    if (type == null || typeEntry.getValue() == null) continue;
                    bucket.put(type, typeEntry.getValue());
                }
            }
        }
    }

    @Override
    protected int getOverrideCount() {
        // Counts entries that differ from the shipped defaults. With three default types and an
        // override changing one of them, byType adds 1. An override that repeats a default value
        // adds 0.
        int n = 0;
        Map<SkillRewardType, String> defByType = RewardIconsDefaults.byType();
        for (Map.Entry<SkillRewardType, String> e : effectiveByType.entrySet()) {
            String def = defByType.get(e.getKey());
            if (def == null || !def.equals(e.getValue())) n++;
        }

        Map<SkillRewardType, Map<String, String>> defByTarget = RewardIconsDefaults.byCombatTarget();
        for (Map.Entry<SkillRewardType, ConcurrentHashMap<String, String>> e : effectiveByCombatTarget.entrySet()) {
            // A type with no default bucket compares against an empty map, so every target entry
            // under it counts.
            Map<String, String> defBucket = defByTarget.getOrDefault(e.getKey(), Map.of());
            for (Map.Entry<String, String> te : e.getValue().entrySet()) {
                String def = defBucket.get(te.getKey());
                if (def == null || !def.equals(te.getValue())) n++;
            }
        }

        // Every per-skill entry counts, including any seeded from the defaults, because no
        // comparison is made here.
        for (Map<SkillRewardType, String> bucket : effectiveBySkill.values()) {
            n += bucket.size();
        }
        return n;
    }

    // The live file is a minimal override template.
    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        ConfigData data = new ConfigData();
        data.schemaVersion = SCHEMA_VERSION;
        // Carries the current enabled flag, while all three override maps are written empty so the
        // file holds no copied defaults.
        data.enabled = enabled;
        data.overrides = new OverridesData();
        data.overrides.byType = new LinkedHashMap<>();
        data.overrides.byCombatTarget = new LinkedHashMap<>();
        data.overrides.bySkill = new LinkedHashMap<>();
        GSON.toJson(data, writer);
    }

    // The full shipped default lives in the generated reference file.
    @Override
    protected void writeReferenceData(Writer writer) throws IOException {
        ConfigData data = new ConfigData();
        data.schemaVersion = SCHEMA_VERSION;
        // The reference always shows enabled true and an empty bySkill section, whatever the live
        // state is.
        data.enabled = true;
        data.overrides = new OverridesData();
        data.overrides.byType = new LinkedHashMap<>();
        for (Map.Entry<SkillRewardType, String> e : RewardIconsDefaults.byType().entrySet()) {
            // Writes enum names as keys, the form readOverrides passes through
            // SkillRewardType.fromString.
            data.overrides.byType.put(e.getKey().name(), e.getValue());
        }
        data.overrides.byCombatTarget = new LinkedHashMap<>();
        for (Map.Entry<SkillRewardType, Map<String, String>> e : RewardIconsDefaults.byCombatTarget().entrySet()) {
            data.overrides.byCombatTarget.put(e.getKey().name(), new LinkedHashMap<>(e.getValue()));
        }
        data.overrides.bySkill = new LinkedHashMap<>();
        GSON.toJson(data, writer);
    }

    public boolean isEnabled() { return enabled; }

    @Nonnull
    public String resolve(@Nonnull SkillRewardType type, @Nullable String combatTargetName, @Nullable String skillId) {
        if (skillId != null) {
            ConcurrentHashMap<SkillRewardType, String> skillBucket = effectiveBySkill.get(skillId.toUpperCase(Locale.ROOT));
            if (skillBucket != null) {
                String hit = skillBucket.get(type);
                if (hit != null) return hit;
            }
        }
        if (combatTargetName != null) {
            ConcurrentHashMap<String, String> targetBucket = effectiveByCombatTarget.get(type);
            if (targetBucket != null) {
                String hit = targetBucket.get(combatTargetName.toUpperCase(Locale.ROOT));
                if (hit != null) return hit;
            }
        }
        String byType = effectiveByType.get(type);
        return byType != null ? byType : "Ingredient_Bar_Iron";
    }

    /**
     * Boxed fields stay null when a key is absent from the JSON, which is how readOverrides tells
     * a missing value apart from false or zero.
     */
    private static class ConfigData {
        Integer schemaVersion;
        Boolean enabled;
        OverridesData overrides;
    }

    private static class OverridesData {
        Map<String, String> byType;
        Map<String, Map<String, String>> byCombatTarget;
        Map<String, Map<String, String>> bySkill;
    }
}
