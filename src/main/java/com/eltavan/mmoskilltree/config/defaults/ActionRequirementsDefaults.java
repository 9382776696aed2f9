package com.eltavan.mmoskilltree.config.defaults;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Built-in action requirement defaults for gathering (block tools) and combat (mob weapons).
 *
 * <p>A requirement allows one or more whitelist tokens. Each token matches an item id if the item
 * id <em>contains</em> the token, so a broad prefix like {@code "Tool_Pickaxe_"} covers every tier
 * in one rule. Any matching token satisfies the requirement.
 */
public final class ActionRequirementsDefaults {

    private ActionRequirementsDefaults() {}

    /**
     * A tool or weapon requirement: a held item id must contain any of the allowed patterns.
     *
     * @param allowedPatterns whitelist tokens; any match satisfies it. Empty = no requirement.
     */
    public record ActionRequirement(List<String> allowedPatterns) {

        /** Whether the given held item id satisfies the requirement. */
        public boolean matches(String heldItemId) {
            // A null id is checked as an empty lineage. It gives false when a whitelist exists and
            // true when none does.
            return matchesAny(heldItemId == null ? List.of() : List.of(heldItemId));
        }

        /**
         * Whether ANY of the held item ids satisfies the whitelist.
         *
         * @param heldLineage held item ids; null or empty ids are skipped
         */
        public boolean matchesAny(List<String> heldLineage) {
            // This is checked before the lineage, so an unrestricted requirement passes even for a
            // null or empty lineage.
            if (allowedPatterns == null || allowedPatterns.isEmpty()) {
                return true; // No requirement
            }
            if (heldLineage == null) {
                return false;
            }
            for (String itemId : heldLineage) {
                if (itemId == null || itemId.isEmpty()) {
                    continue;
                }
                for (String pattern : allowedPatterns) {
                    // This is a substring match, not a prefix match. "Tool_Pickaxe_" matches
                    // "Tool_Pickaxe_Iron" and also any id that holds it further in.
                    if (itemId.contains(pattern)) {
                        return true; // a matching item is held somewhere in the lineage
                    }
                }
            }
            return false;
        }

        /** True when a whitelist is configured. */
        public boolean hasRestriction() {
            return allowedPatterns != null && !allowedPatterns.isEmpty();
        }

        /** Human-readable summary. */
        public String getSummary() {
            if (!hasRestriction()) {
                return "None";
            }
            // For the patterns "Tool_Pickaxe_" and "Tool_Shovel_" this gives "Tool_Pickaxe_ or
            // Tool_Shovel_".
            return String.join(" or ", allowedPatterns);
        }

        /** Create a requirement with no constraints — every action qualifies. */
        public static ActionRequirement none() {
            return new ActionRequirement(Collections.emptyList());
        }

        /** Create a requirement accepting any of the given id-substring tokens (OR). */
        public static ActionRequirement requiring(String... patterns) {
            // Arrays.asList gives a fixed-size view over the array, so the list can't grow and
            // writes to the array show through.
            return new ActionRequirement(Arrays.asList(patterns));
        }

        public static ActionRequirement requiring(List<String> patterns) {
            // The list is held as given, not copied. Null is accepted and treated as no
            // requirement.
            return new ActionRequirement(patterns);
        }
    }

    // ===== Gathering: category -> required tool family whitelist (block-id substring -> tokens) =====
    public static Map<String, ActionRequirement> getBlockToolDefaults() {
        // Each call builds a new map, so callers may change it without affecting later calls. Keys
        // are block-id substrings: "_Cobble" and "_Brick" catch any material with that part, and a
        // trailing underscore as in "Rock_Gem_" only matches ids that continue past it.
        Map<String, ActionRequirement> defaults = new ConcurrentHashMap<>();

        // === ORE — all metals require a pick ===
        defaults.put("Ore_Copper", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Ore_Iron", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Ore_Silver", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Ore_Gold", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Ore_Cobalt", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Ore_Mithril", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Ore_Adamantite", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Ore_Thorium", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Ore_Onyxium", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Ore_Prisma", ActionRequirement.requiring("Tool_Pickaxe_"));

        // === STONE & ROCK — require a pick ===
        defaults.put("Rock_Gem_", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Stone", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Calcite", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Sandstone", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Basalt", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Shale", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Quartzite", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Salt", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Slate", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Marble", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Aqua", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Volcanic", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Chalk_", ActionRequirement.requiring("Tool_Pickaxe_"));

        // === ROCK FORMATIONS — require a pick ===
        defaults.put("Rock_Gold_", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Crystal_", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("Rock_Stalactite_", ActionRequirement.requiring("Tool_Pickaxe_"));

        // === MASONRY — require a pick ===
        defaults.put("_Cobble", ActionRequirement.requiring("Tool_Pickaxe_"));
        defaults.put("_Brick", ActionRequirement.requiring("Tool_Pickaxe_"));

        // === EARTH MATERIALS — dig with a shovel ===
        defaults.put("Soil_", ActionRequirement.requiring("Tool_Shovel_"));
        defaults.put("Dirt_", ActionRequirement.requiring("Tool_Shovel_"));
        defaults.put("Sand_", ActionRequirement.requiring("Tool_Shovel_"));
        defaults.put("Gravel_", ActionRequirement.requiring("Tool_Shovel_"));
        defaults.put("Clay_", ActionRequirement.requiring("Tool_Shovel_"));
        defaults.put("Mud_", ActionRequirement.requiring("Tool_Shovel_"));
        defaults.put("Snow_", ActionRequirement.requiring("Tool_Shovel_"));

        return defaults;
    }

    // ===== Combat: category -> required weapon whitelist (weapon class -> tokens) =====
    public static Map<String, ActionRequirement> getMobWeaponDefaults() {
        // The map is empty but mutable, so weapon rules can be added to the returned map.
        Map<String, ActionRequirement> defaults = new ConcurrentHashMap<>();

        // No weapon requirements by default.
        return defaults;
    }
}
