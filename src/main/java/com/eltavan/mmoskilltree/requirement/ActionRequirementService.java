package com.eltavan.mmoskilltree.requirement;

import com.eltavan.common.inventory.ItemLineage;
import com.eltavan.mmoskilltree.config.ActionRequirementsConfig;
import com.eltavan.mmoskilltree.config.defaults.ActionRequirementsDefaults;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides whether the held item meets a configured tool restriction for a block or weapon
 * restriction for a mob, reading ActionRequirementsConfig. Both check methods follow the same
 * steps. A disabled config or missing target id passes, and so does an absent or unrestricted
 * requirement. Otherwise the held item's lineage is matched against the requirement. Results come
 * back as CheckResult for messaging, with boolean shortcuts and raw requirement getters built on
 * the same config lookups.
 */
public final class ActionRequirementService {

    private ActionRequirementService() {
    }

    /**
     * Immutable outcome of a check. In the checks here, requirement is null exactly when no
     * configured requirement applied.
     */
    public static class CheckResult {
        private final boolean meetsRequirement;
        private final ActionRequirementsDefaults.ActionRequirement requirement;
        private final String targetId;
        private final String heldItemId;

        private CheckResult(boolean meetsRequirement,
                           @Nullable ActionRequirementsDefaults.ActionRequirement requirement,
                           String targetId,
                           @Nullable String heldItemId) {
            this.meetsRequirement = meetsRequirement;
            this.requirement = requirement;
            this.targetId = targetId;
            this.heldItemId = heldItemId;
        }

        public boolean meetsRequirement() {
            return meetsRequirement;
        }


        @Nullable
        public ActionRequirementsDefaults.ActionRequirement getRequirement() {
            return requirement;
        }

        public String getTargetId() {
            return targetId;
        }

        @Nullable
        public String getHeldItemId() {
            return heldItemId;
        }

        /**
         * Build a user-friendly message explaining what is required.
         */
        public String getFailureMessage() {
            // A met result gives an empty string; an unmet one shows the requirement summary, with
            // a generic line only if no restricted requirement is attached.
            if (meetsRequirement) {
                return "";
            }
            if (requirement != null && requirement.hasRestriction()) {
                return "Required: " + requirement.getSummary();
            }
            return "A specific tool is required.";
        }

        /**
         * Get a human-readable summary of the required tools.
         */
        public String getRequiredToolsSummary() {
            // Returns the summary whether or not the check passed, and "None" when nothing is
            // restricted.
            if (requirement != null && requirement.hasRestriction()) {
                return requirement.getSummary();
            }
            return "None";
        }

        /**
         * Passes with no attached requirement, so both message methods treat it as unrestricted.
         */
        static CheckResult noRequirement(String targetId, String heldItemId) {
            return new CheckResult(true, null, targetId, heldItemId);
        }

        static CheckResult met(ActionRequirementsDefaults.ActionRequirement requirement,
                               String targetId,
                               String heldItemId) {
            return new CheckResult(true, requirement, targetId, heldItemId);
        }

        static CheckResult notMet(ActionRequirementsDefaults.ActionRequirement requirement,
                                  String targetId,
                                  String heldItemId) {
            return new CheckResult(false, requirement, targetId, heldItemId);
        }
    }

    @Nonnull
    public static CheckResult checkBlockToolRequirement(@Nullable String blockId, @Nullable String heldItemId) {
        ActionRequirementsConfig config = ActionRequirementsConfig.getInstance();
        // A disabled config or a null or empty id passes, and a null id becomes "" so getTargetId
        // never returns null; for example a null block id with any held item gives a met result
        // with target "".
        if (!config.isEnabled() || blockId == null || blockId.isEmpty()) {
            return CheckResult.noRequirement(blockId != null ? blockId : "", heldItemId);
        }
        ActionRequirementsDefaults.ActionRequirement requirement = config.getBlockToolRequirement(blockId);
        // A configured requirement with no restriction counts the same as none, so the result
        // carries no requirement.
        if (requirement == null || !requirement.hasRestriction()) {
            return CheckResult.noRequirement(blockId, heldItemId);
        }
        // The requirement is tested against ItemLineage.of the held id instead of the raw id, and
        // a null held id is passed along unchanged.
        if (requirement.matchesAny(ItemLineage.of(heldItemId))) {
            return CheckResult.met(requirement, blockId, heldItemId);
        }
        return CheckResult.notMet(requirement, blockId, heldItemId);
    }

    @Nonnull
    public static CheckResult checkMobWeaponRequirement(@Nullable String mobId, @Nullable String heldWeaponId) {
        // Follows the same steps as the block check, using the mob weapon table.
        ActionRequirementsConfig config = ActionRequirementsConfig.getInstance();
        if (!config.isEnabled() || mobId == null || mobId.isEmpty()) {
            return CheckResult.noRequirement(mobId != null ? mobId : "", heldWeaponId);
        }
        ActionRequirementsDefaults.ActionRequirement requirement = config.getMobWeaponRequirement(mobId);
        if (requirement == null || !requirement.hasRestriction()) {
            return CheckResult.noRequirement(mobId, heldWeaponId);
        }
        if (requirement.matchesAny(ItemLineage.of(heldWeaponId))) {
            return CheckResult.met(requirement, mobId, heldWeaponId);
        }
        return CheckResult.notMet(requirement, mobId, heldWeaponId);
    }

    /**
     * These boolean shortcuts run the full check and discard the result details.
     */
    public static boolean meetsBlockToolRequirement(@Nullable String blockId, @Nullable String heldItemId) {
        return checkBlockToolRequirement(blockId, heldItemId).meetsRequirement();
    }

    public static boolean meetsMobWeaponRequirement(@Nullable String mobId, @Nullable String heldWeaponId) {
        return checkMobWeaponRequirement(mobId, heldWeaponId).meetsRequirement();
    }

    /**
     * Unlike the check, this returns the configured requirement even when it has no restriction;
     * it gives null for a missing id or a disabled config.
     */
    @Nullable
    public static ActionRequirementsDefaults.ActionRequirement getBlockToolRequirement(@Nullable String blockId) {
        if (blockId == null || blockId.isEmpty()) return null;
        ActionRequirementsConfig config = ActionRequirementsConfig.getInstance();
        if (!config.isEnabled()) return null;
        return config.getBlockToolRequirement(blockId);
    }

    @Nullable
    public static ActionRequirementsDefaults.ActionRequirement getMobWeaponRequirement(@Nullable String mobId) {
        if (mobId == null || mobId.isEmpty()) return null;
        ActionRequirementsConfig config = ActionRequirementsConfig.getInstance();
        if (!config.isEnabled()) return null;
        return config.getMobWeaponRequirement(mobId);
    }

    public static boolean isEnabled() {
        return ActionRequirementsConfig.getInstance().isEnabled();
    }
}
