package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.skill.SkillGauges;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.world.WorldRules;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared raw-XP grant to a skill, with the boss-bar sync ({@link SkillGauges#publish}).
 *
 * Applies the world {@code xpMultiplier}, clamps to the skill's max level, marks the
 * player's skill data dirty, handles level-ups and checks skill tree milestones.
 */
public final class FlatXpGrant {

    private FlatXpGrant() {}

    /**
     * Credit {@code amount} raw XP to {@code skillId}. Returns the XP applied after
     * world-scope gating and clamping (0 when nothing was applied: blank skill id, non-positive
     * amount, unavailable skill, world disabled XP or skill, or already at max level).
     */
    public static long grantFlatXp(@Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull SkillComponent skills,
                                   @Nullable String skillId,
                                   long amount) {
        // Zero, negative, blank or null input grants nothing and touches no state.
        if (skillId == null || skillId.isBlank() || amount <= 0) return 0L;
        if (!SkillRegistry.getInstance().isSkillAvailable(skillId)) return 0L;

        long xpAmount = amount;

        int levelBefore = skills.getLevelByName(skillId);
        int maxLevel = CustomSkillsConfig.getInstance().getMaxLevel(skillId);
        long maxXp = SkillComponent.getXpForLevel(maxLevel);

        long currentXp = skills.getXpByName(skillId);
        if (currentXp >= maxXp) return 0L;

        WorldRules worldRules = WorldScope.rulesFor(store);
        if (worldRules.isSkillDisabled(skillId) || worldRules.xpDisabled()) return 0L;
        if (worldRules.xpMultiplier() != 1.0) {
            // The product is truncated toward zero and floored at 0, so a multiplier of 0.4 on 2
            // XP yields 0 and the grant is refused below.
            xpAmount = Math.max(0, (long) (xpAmount * worldRules.xpMultiplier()));
        }
        // The max-level cap is applied after the world multiplier, so the grant never overshoots
        // it; for example current 900, cap 1000, amount 300 and a 2.0 multiplier grant 100.
        if (currentXp + xpAmount > maxXp) xpAmount = maxXp - currentXp;
        if (xpAmount <= 0) return 0L;

        skills.addByName(skillId, xpAmount);
        // Marked dirty right after the change so the skill data is saved even if later steps
        // throw.
        MMOSkillTreePlugin.getInstance().players().markDirty(store, ref, PlayerDataDomain.SKILLS);

        int levelAfter = skills.getLevelByName(skillId);
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        String username = playerRef == null ? null : playerRef.getUsername();
        UUID uuid = playerRef == null ? null : playerRef.getUuid();
        // Boss bars are refreshed only when the player's uuid is known.
        if (playerRef != null && uuid != null) SkillGauges.publish(uuid, username, skills);

        // Level-up handling fires once with the final level, even if the grant crossed several
        // levels.
        if (levelAfter > levelBefore) {
            SkillService.handleLevelUpByName(store, ref, skills, skillId, levelAfter);
        }

        if (playerRef != null) {
            // Milestones are checked on every grant, not only on level-up.
            SkillTreeService.checkMilestonesByName(playerRef, skills, skillId);
        }
        return xpAmount;
    }
}
