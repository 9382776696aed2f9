/*
 * Decides whether a player's skill levels meet the requirement configured for an item, taking the
 * requirement of the first id in the item's lineage that has one. checkRequirement reads the
 * player's SkillComponent from the entity store and compares each required skill and the total
 * level. It records the player's levels and the shortfalls in a CheckResult, whose
 * getFailureMessage turns them into text. A disabled config, an empty id or no requirement passes
 * with empty maps.
 */
package com.eltavan.mmoskilltree.requirement;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.ItemLineage;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.config.ItemRequirementsConfig;
import com.eltavan.mmoskilltree.config.defaults.ItemRequirementsDefaults;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ItemRequirementService {

    private ItemRequirementService() {
    }

    public static class CheckResult {
        private final boolean meetsRequirement;
        private final ItemRequirementsDefaults.ItemRequirement requirement;
        private final String itemId;
        /**
         * Holds only the skills the requirement names, not every skill the player has.
         */
        private final Map<String, Integer> playerSkillLevels;
        private final int playerTotalLevel;
        /**
         * Maps each skill below its requirement to the shortfall (required minus current);
         * missingTotalLevels is the total-level shortfall, or 0.
         */
        private final Map<String, Integer> missingSkillLevels;
        private final int missingTotalLevels;

        private CheckResult(boolean meetsRequirement,
                           @Nullable ItemRequirementsDefaults.ItemRequirement requirement,
                           String itemId,
                           Map<String, Integer> playerSkillLevels,
                           int playerTotalLevel,
                           Map<String, Integer> missingSkillLevels,
                           int missingTotalLevels) {
            this.meetsRequirement = meetsRequirement;
            this.requirement = requirement;
            this.itemId = itemId;
            this.playerSkillLevels = playerSkillLevels;
            this.playerTotalLevel = playerTotalLevel;
            this.missingSkillLevels = missingSkillLevels;
            this.missingTotalLevels = missingTotalLevels;
        }

        public boolean meetsRequirement() {
            return meetsRequirement;
        }


        @Nullable
        public ItemRequirementsDefaults.ItemRequirement getRequirement() {
            return requirement;
        }

        public String getItemId() {
            return itemId;
        }

        public Map<String, Integer> getPlayerSkillLevels() {
            return playerSkillLevels;
        }

        public int getPlayerTotalLevel() {
            return playerTotalLevel;
        }

        public Map<String, Integer> getMissingSkillLevels() {
            return missingSkillLevels;
        }

        public int getMissingTotalLevels() {
            return missingTotalLevels;
        }

        /**
         * Build a user-friendly message explaining what is missing.
         */
        public String getFailureMessage() {
            if (meetsRequirement) {
                return "";
            }

            List<String> missing = new ArrayList<>();

            for (Map.Entry<String, Integer> entry : missingSkillLevels.entrySet()) {
                // Lists required and current levels rather than the stored shortfall; for example
                // Mining required 20 with the player at 12 gives "Mining 20 (have 12)" under the
                // registry display name. Entries follow HashMap order, so their order is not
                // fixed.
                int required = requirement != null ? requirement.getRequiredLevel(entry.getKey()) : 0;
                int have = playerSkillLevels.getOrDefault(entry.getKey(), 0);
                String displayName = SkillRegistry.getInstance().getDisplayName(entry.getKey());
                missing.add(displayName + " " + required + " (have " + have + ")");
            }

            // The total-level part is added only when a shortfall exists and a requirement is
            // attached.
            if (missingTotalLevels > 0 && requirement != null) {
                missing.add("Total Level " + requirement.totalLevelRequired() + " (have " + playerTotalLevel + ")");
            }

            if (missing.isEmpty()) {
                // Generic text for a failing result that recorded no specific shortfall.
                return "You don't meet the requirements for this item.";
            }

            return "Required: " + String.join(", ", missing);
        }


        /**
         * Passes with a null requirement, fresh empty maps and zero levels, so callers can read
         * the maps without null checks.
         */
        static CheckResult noRequirement(String itemId) {
            return new CheckResult(true, null, itemId, new HashMap<>(), 0, new HashMap<>(), 0);
        }
    }

    @Nonnull
    public static CheckResult checkRequirement(@Nonnull Store<EntityStore> store,
                                               @Nonnull Ref<EntityStore> ref,
                                               @Nullable String itemId) {
        ItemRequirementsConfig config = ItemRequirementsConfig.getInstance();

        if (!config.isEnabled() || itemId == null || itemId.isEmpty()) {
            // A null id becomes "" so getItemId never returns null.
            return CheckResult.noRequirement(itemId != null ? itemId : "");
        }

        ItemRequirementsDefaults.ItemRequirement requirement = requirementFor(config, itemId);

        // A resolved requirement with no entries counts as none.
        if (requirement == null || !requirement.hasRequirements()) {
            return CheckResult.noRequirement(itemId);
        }

        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
        // A player with no skill component is checked against a new SkillComponent instead of
        // failing the check outright.
        if (skills == null) {
            skills = new SkillComponent();
        }

        Map<String, Integer> playerLevels = new HashMap<>();
        Map<String, Integer> missingLevels = new HashMap<>();
        boolean meetsSkillRequirements = true;

        // For example, a requirement {mining: 20, smithing: 10} with the player at mining 25 and
        // smithing 4 records both levels, stores smithing 6 as missing, and fails.
        for (Map.Entry<String, Integer> entry : requirement.skillRequirements().entrySet()) {
            String skillId = entry.getKey();
            int required = entry.getValue();
            int playerLevel = skills.getLevelByName(skillId);

            playerLevels.put(skillId, playerLevel);

            if (playerLevel < required) {
                meetsSkillRequirements = false;
                missingLevels.put(skillId, required - playerLevel);
            }
        }

        int playerTotalLevel = skills.getTotalLevel();
        int missingTotalLevels = 0;
        boolean meetsTotalRequirement = true;

        // A total requirement of 0 or less skips this check; for example, required 50 with a total
        // of 42 records a shortfall of 8.
        if (requirement.totalLevelRequired() > 0 && playerTotalLevel < requirement.totalLevelRequired()) {
            meetsTotalRequirement = false;
            missingTotalLevels = requirement.totalLevelRequired() - playerTotalLevel;
        }

        // Both the per-skill and total-level conditions must hold.
        boolean meetsRequirement = meetsSkillRequirements && meetsTotalRequirement;

        return new CheckResult(meetsRequirement, requirement, itemId,
                playerLevels, playerTotalLevel, missingLevels, missingTotalLevels);
    }

    public static boolean meetsRequirement(@Nonnull Store<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nullable String itemId) {
        return checkRequirement(store, ref, itemId).meetsRequirement();
    }

    /**
     * Uses the same lineage lookup but can return a requirement with no entries, which
     * checkRequirement treats as none.
     */
    @Nullable
    public static ItemRequirementsDefaults.ItemRequirement getRequirement(@Nullable String itemId) {
        if (itemId == null || itemId.isEmpty()) {
            return null;
        }
        ItemRequirementsConfig config = ItemRequirementsConfig.getInstance();
        if (!config.isEnabled()) {
            return null;
        }
        return requirementFor(config, itemId);
    }

    /**
     * Resolves an item id to its requirement through its lineage: the requirement of the first
     * id in the lineage that has one, or null if none does.
     */
    @Nullable
    private static ItemRequirementsDefaults.ItemRequirement requirementFor(@Nonnull ItemRequirementsConfig config,
                                                                            @Nonnull String itemId) {
        // The config is queried twice for the matching id: once inside the predicate and again to
        // fetch the requirement.
        String source = ItemLineage.firstMatching(itemId, id -> config.getRequirement(id) != null);
        return source != null ? config.getRequirement(source) : null;
    }

    public static boolean isEnabled() {
        return ItemRequirementsConfig.getInstance().isEnabled();
    }
}
