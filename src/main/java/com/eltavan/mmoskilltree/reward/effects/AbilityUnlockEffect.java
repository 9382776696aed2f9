/*
 * Turns a claimed reward into an ability unlock on the player's skill data, and locks the ability
 * again when the reward is removed. On claim, the reward id must be non-empty and must name an
 * ability in the catalog. If either check fails, a warning is logged and nothing changes. On
 * removal only the non-empty check applies, and the catalog is not consulted.
 */
package com.eltavan.mmoskilltree.reward.effects;

import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.reward.RewardEffectContext;
import com.eltavan.mmoskilltree.reward.RewardEffectHandler;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.util.SafeLog;

/**
 * Handler for ABILITY_UNLOCK rewards.
 * Unlocks the ability with the reward's ID if it exists in the AbilityCatalog.
 * 
 * Configuration: id (ability ID)
 */
public class AbilityUnlockEffect implements RewardEffectHandler {

    @Override
    public void onClaim(RewardEffectContext ctx, SkillReward reward) {
        SkillComponent skills = ctx.getSkills();
        String abilityId = reward.getId();
        if (abilityId == null || abilityId.isEmpty()) {
            SafeLog.warn("ABILITY_UNLOCK reward has no id, cannot unlock");
            return;
        }
        // A catalog miss, such as an id of "fireball" with no matching asset, stops here, so an
        // unknown id is never written into the skill data.
        AbilityAsset asset = AbilityCatalog.getInstance().getAbility(abilityId);
        if (asset == null) {
            SafeLog.warn("ABILITY_UNLOCK reward '" + abilityId + "' has no matching ability in the AbilityCatalog - skipping unlock");
            return;
        }
        skills.unlockAbility(abilityId);
    }

    @Override
    public void onRemove(RewardEffectContext ctx, SkillReward reward) {
        SkillComponent skills = ctx.getSkills();
        String abilityId = reward.getId();
        // Locking skips the catalog, so an id unlocked earlier can still be locked after its asset
        // is gone.
        if (abilityId != null && !abilityId.isEmpty()) {
            skills.lockAbility(abilityId);
        }
    }

    @Override
    public boolean requiresImmediateApplication() {
        return true;
    }
}
