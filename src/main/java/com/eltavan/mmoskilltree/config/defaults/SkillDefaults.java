/*
 * Resolves a skill ID to its default XP table and hands it back with double values. A fixed map
 * links upper-case IDs to the getDefaults method of each per-skill defaults class. A lookup
 * upper-cases the given ID, calls the matching method, and copies its key-to-long entries into a
 * new HashMap of doubles. Unknown IDs yield an empty map instead of an error. The class also
 * exposes three built-in custom skill IDs, each of which has its own entry in the same table.
 */
package com.eltavan.mmoskilltree.config.defaults;

import com.eltavan.mmoskilltree.config.defaults.xp.AcrobaticsDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.ArcheryDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.ArtilleryDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.AxesDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.BluntDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.BuildingDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.CraftingDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.DaggersDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.DefenseDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.EnchantingDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.ExcavationDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.FishingDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.HarvestingDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.MagicDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.MiningDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.PolearmsDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.StaffDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.SwordsDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.TamingDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.UnarmedDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.WoodcuttingDefaults;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Central access point for all skill XP defaults.
 */
public final class SkillDefaults {

    /**
     * Private constructor keeps the class static-only.
     */
    private SkillDefaults() {}

    /**
     * Built-in custom skill IDs.
     */
    private static final List<String> BUILTIN_CUSTOM_SKILL_IDS = List.of("MAGIC", "ARTILLERY", "ENCHANTING");

    /**
     * Map.ofEntries builds an immutable map and throws at class initialization if a key repeats,
     * so each skill ID appears once. Keys must be upper case to match the upper-cased lookup.
     * Values are method references, so no table is built until a lookup calls one. STAVES is
     * served by StaffDefaults.
     */
    private static final Map<String, Supplier<Map<String, Long>>> DEFAULTS = Map.ofEntries(
            Map.entry("MINING", MiningDefaults::getDefaults),
            Map.entry("WOODCUTTING", WoodcuttingDefaults::getDefaults),
            Map.entry("EXCAVATION", ExcavationDefaults::getDefaults),
            Map.entry("HARVESTING", HarvestingDefaults::getDefaults),
            Map.entry("FISHING", FishingDefaults::getDefaults),
            Map.entry("SWORDS", SwordsDefaults::getDefaults),
            Map.entry("DAGGERS", DaggersDefaults::getDefaults),
            Map.entry("POLEARMS", PolearmsDefaults::getDefaults),
            Map.entry("STAVES", StaffDefaults::getDefaults),
            Map.entry("AXES", AxesDefaults::getDefaults),
            Map.entry("BLUNT", BluntDefaults::getDefaults),
            Map.entry("ARCHERY", ArcheryDefaults::getDefaults),
            Map.entry("UNARMED", UnarmedDefaults::getDefaults),
            Map.entry("DEFENSE", DefenseDefaults::getDefaults),
            Map.entry("TAMING", TamingDefaults::getDefaults),
            Map.entry("ACROBATICS", AcrobaticsDefaults::getDefaults),
            Map.entry("CRAFTING", CraftingDefaults::getDefaults),
            Map.entry("BUILDING", BuildingDefaults::getDefaults),
            Map.entry("MAGIC", MagicDefaults::getDefaults),
            Map.entry("ARTILLERY", ArtilleryDefaults::getDefaults),
            Map.entry("ENCHANTING", EnchantingDefaults::getDefaults)
    );

    /**
     * Get defaults for any skill. Returns an empty map for unknown skill IDs.
     *
     * @param skillId The skill ID (case-insensitive: "MINING", "mining")
     * @return Copy of the defaults map with the values converted to double
     */
    public static Map<String, Double> getDefaults(String skillId) {
        // Locale.ROOT upper-casing gives the same key whatever the default locale, so "mining" and
        // "Mining" both find MINING. A null skillId throws NullPointerException here.
        Supplier<Map<String, Long>> supplier = DEFAULTS.get(skillId.toUpperCase(Locale.ROOT));
        if (supplier == null) {
            // Unknown IDs get the immutable empty map, so unlike a known-ID result it cannot be
            // written to.
            return Collections.emptyMap();
        }
        Map<String, Long> raw = supplier.get();
        // A new HashMap on every call, so a caller may change its copy without affecting other
        // callers or later lookups.
        Map<String, Double> out = new HashMap<>(raw.size());
        for (Map.Entry<String, Long> e : raw.entrySet()) {
            // Widening is exact for amounts this small. For example, acrobatics Fall 50 becomes
            // 50.0.
            out.put(e.getKey(), e.getValue().doubleValue());
        }
        return out;
    }

    /**
     * Built-in custom skill IDs (order matches {@link #DEFAULTS} declaration order for these three).
     */
    public static List<String> getBuiltinCustomSkillIds() {
        // Returns the immutable list itself, so callers cannot modify it.
        return BUILTIN_CUSTOM_SKILL_IDS;
    }
}
