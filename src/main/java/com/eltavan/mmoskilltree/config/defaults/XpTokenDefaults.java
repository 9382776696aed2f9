package com.eltavan.mmoskilltree.config.defaults;

import com.eltavan.mmoskilltree.boost.BoostScope;
import com.eltavan.mmoskilltree.boost.BoostTokenTier;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.xptoken.XpTokenDefinition;
import com.eltavan.mmoskilltree.xptoken.XpTokenTier;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Default XP Token and boost token item configurations.
 */
public class XpTokenDefaults {

    /**
     * Skills that have no {@code XpToken_<Skill>_*} items and no per-skill boost tokens.
     */
    private static final Set<String> SKILLS_WITHOUT_TOKEN_ITEMS = Set.of("ENCHANTING");

    /** Skills that generate tokens. Derived from
     *  {@link SkillRegistry#BUILTIN_SKILL_NAMES} minus {@link #SKILLS_WITHOUT_TOKEN_ITEMS}.
     *  Immutable, built once at class-init. */
    private static final Set<String> IMPLEMENTED_SKILLS = computeImplementedSkills();

    private static Set<String> computeImplementedSkills() {
        LinkedHashSet<String> set = new LinkedHashSet<>(SkillRegistry.BUILTIN_SKILL_NAMES);
        // SKILLS_WITHOUT_TOKEN_ITEMS is already set only because it is declared above
        // IMPLEMENTED_SKILLS. Static fields initialise in textual order, so moving it below would
        // pass null to removeAll and throw.
        set.removeAll(SKILLS_WITHOUT_TOKEN_ITEMS);
        return Collections.unmodifiableSet(set);
    }

    /** Target identifiers used by generic category boost token items. */
    private static final String TARGET_ALL = "all";
    private static final String TARGET_GATHERING = "gathering";
    private static final String TARGET_COMBAT = "combat";
    private static final String TARGET_CRAFTING = "crafting";

    /**
     * Returns all default token item configurations.
     * Includes XP tokens for all implemented skills and the timed boost tokens.
     *
     * @return Map of item ID to XpTokenDefinition
     */
    public static Map<String, XpTokenDefinition> getAllDefaults() {
        // LinkedHashMap keeps this order: XP tokens, category personal boosts, per-skill personal
        // boosts, then global category boosts. A repeated item ID replaces the value but keeps its
        // first position.
        Map<String, XpTokenDefinition> defaults = new LinkedHashMap<>();

        for (String skillId : IMPLEMENTED_SKILLS) {
            for (XpTokenTier tier : XpTokenTier.values()) {
                // One entry per skill and tier, so the count is implemented skills times the
                // number of XpTokenTier values.
                String itemId = xpTokenItemId(skillId, tier);
                defaults.put(itemId, XpTokenDefinition.flatXpByName(itemId,
                        skillId, tier.getXpAmount()));
            }
        }

        // Generic category-targeted personal boost tokens.
        for (String target : new String[]{TARGET_ALL, TARGET_GATHERING, TARGET_COMBAT, TARGET_CRAFTING}) {
            for (BoostTokenTier tier : BoostTokenTier.values()) {
                // For example, "gathering" gives "BoostToken_Gathering_Personal_" plus the tier
                // display name. The stored target stays lower case.
                String itemId = "BoostToken_" + capitalize(target) + "_Personal_" + tier.getDisplayName();
                defaults.put(itemId, XpTokenDefinition.timedBoost(
                        itemId, target, BoostScope.SELF,
                        tier.getMultiplier(), tier.getDurationMinutes()));
            }
        }

        // Per-skill personal boost tokens.
        for (String skillId : IMPLEMENTED_SKILLS) {
            // These IDs share the BoostToken_<Name>_Personal_ pattern with the category tokens
            // above. A display name equal to a capitalised target would replace that category
            // entry.
            String displayName = SkillRegistry.getInstance().getDisplayName(skillId);
            for (BoostTokenTier tier : BoostTokenTier.values()) {
                String itemId = "BoostToken_" + displayName + "_Personal_" + tier.getDisplayName();
                defaults.put(itemId, XpTokenDefinition.timedBoost(
                        itemId, skillId.toLowerCase(java.util.Locale.ROOT), BoostScope.SELF,
                        tier.getMultiplier(), tier.getDurationMinutes()));
            }
        }

        // Global (ALL_PLAYERS) category tokens, only for tiers with global availability.
        for (String target : new String[]{TARGET_ALL, TARGET_GATHERING, TARGET_COMBAT, TARGET_CRAFTING}) {
            for (BoostTokenTier tier : BoostTokenTier.values()) {
                // Tiers without global availability get personal tokens only.
                if (!tier.isGlobalAvailable()) continue;
                String itemId = "BoostToken_" + capitalize(target) + "_Global_" + tier.getDisplayName();
                defaults.put(itemId, XpTokenDefinition.timedBoost(
                        itemId, target, BoostScope.ALL_PLAYERS,
                        tier.getMultiplier(), tier.getDurationMinutes()));
            }
        }

        return defaults;
    }

    /**
     * Returns the item registry key for a skill+tier XP token.
     */
    public static String xpTokenItemId(String skillId, XpTokenTier tier) {
        // IDs come from the registry display name, not the skill ID, so changing a display name
        // changes every item ID built from it.
        String displayName = SkillRegistry.getInstance().getDisplayName(skillId);
        return "XpToken_" + displayName + "_" + tier.getItemIdSuffix();
    }

    /**
     * Creates a command template string for giving players XP tokens.
     *
     * @param skillId The skill ID
     * @param tier The token tier
     * @param quantity Number of tokens
     * @return Command template string
     */
    public static String giveXpToken(String skillId, XpTokenTier tier, int quantity) {
        String itemId = xpTokenItemId(skillId, tier);
        // {player} is left as a literal placeholder for the caller to fill in; quantity is
        // inserted as given.
        return "/give {player} " + itemId + " --quantity=" + quantity;
    }

    /**
     * Check if a skill is one that generates XP and has token items defined.
     *
     * @param skillId The skill ID to check (case-insensitive)
     * @return true if the skill is implemented
     */
    public static boolean isImplementedSkill(String skillId) {
        // Null returns false instead of throwing. The upper-casing makes "mining" and "MINING"
        // both match.
        return skillId != null && IMPLEMENTED_SKILLS.contains(skillId.toUpperCase(java.util.Locale.ROOT));
    }

    /**
     * Get the set of skills that generate XP.
     *
     * @return Set of implemented skill IDs
     */
    public static Set<String> getImplementedSkills() {
        // The returned set is unmodifiable.
        return IMPLEMENTED_SKILLS;
    }

    private static String capitalize(String s) {
        // Null or empty input is returned unchanged; "combat" becomes "Combat".
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + s.substring(1);
    }
}
