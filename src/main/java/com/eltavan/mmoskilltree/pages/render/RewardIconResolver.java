package com.eltavan.mmoskilltree.pages.render;

import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.config.RewardIconsConfig;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared reward-icon resolution for reward rows and toast lines. An icon is a cosmetic hint only;
 * it never changes what a reward grants.
 *
 * <p>Resolution order:
 * <ol>
 *   <li>The reward's own authored icon ({@link SkillReward#getIcon()}), used verbatim.</li>
 *   <li>For an {@code ABILITY_UNLOCK} reward, or a reward filtered to a specific ability, that
 *       ability's catalog icon.</li>
 *   <li>Otherwise the type-level default from {@link RewardIconsConfig}.</li>
 * </ol>
 */
public final class RewardIconResolver {

    private RewardIconResolver() {}

    /**
     * Resolves the icon name for a reward, or {@code null} for "no icon".
     */
    @Nullable
    public static String resolve(@Nonnull SkillReward reward, @Nullable String normalizedSkillId) {
        String authored = reward.getIcon();
        // An empty authored icon counts as absent, so resolution continues to the ability and type
        // defaults.
        if (authored != null && !authored.isEmpty()) return authored;
        // The ability unlock itself shows the unlocked ability's icon.
        if (reward.getType() == SkillRewardType.ABILITY_UNLOCK) {
            // For an ability unlock the reward id is used as the ability id; if the catalog has no
            // icon for it, resolution falls through.
            String own = abilityIcon(reward.getId());
            if (own != null) return own;
        }
        // A reward narrowed to a specific ability shows that ability's icon.
        String buffAbility = reward.getAbilityIdFilter();
        // An ability-filter icon is tried even for non-unlock rewards, and ranks after the
        // unlock's own ability icon.
        if (buffAbility != null && !buffAbility.isEmpty()) {
            String own = abilityIcon(buffAbility);
            if (own != null) return own;
        }
        // The type-level lookup is the last step and may still yield null.
        return resolve(reward.getType(), reward.getCombatTarget(), reward.getCustomCombatTargetId(),
                normalizedSkillId);
    }

    /**
     * The type-level default icon for a reward without an authored icon, or {@code null} for "no
     * icon". The custom combat target id wins over the enum target; {@code ALL} counts as no target.
     * The config's disabled sentinel maps to {@code null}.
     */
    @Nullable
    public static String resolve(@Nonnull SkillRewardType type, @Nullable CombatTarget combatTarget,
            @Nullable String customCombatTargetId, @Nullable String normalizedSkillId) {
        // An empty custom id is treated as no custom target, and ALL becomes a null target so the
        // config uses its untargeted default.
        String targetName = customCombatTargetId != null && !customCombatTargetId.isEmpty()
                ? customCombatTargetId
                : (combatTarget != null && combatTarget != CombatTarget.ALL ? combatTarget.name() : null);
        String resolved = RewardIconsConfig.getInstance().resolve(type, targetName, normalizedSkillId);
        // The config returns this sentinel to mean an icon is deliberately turned off; it is
        // converted to null so callers see "no icon".
        return "__DISABLED__".equals(resolved) ? null : resolved;
    }

    /**
     * Icon for a skill: the file name (without directory and extension) of the skill's registered
     * icon path, or null when the skill has no registered icon.
     */
    @Nullable
    public static String iconForSkill(@Nonnull String skillPath) {
        String asset = SkillRegistry.getInstance().getIconPath(skillPath);
        if (asset == null || asset.isEmpty()) return null;
        // Both slash kinds are checked so Unix and Windows-style paths reduce alike, e.g.
        // "Icons\\Skills/mining.png" gives "mining.png".
        int slash = Math.max(asset.lastIndexOf('/'), asset.lastIndexOf('\\'));
        String name = slash >= 0 ? asset.substring(slash + 1) : asset;
        int dot = name.lastIndexOf('.');
        // Only the last extension is dropped, so "a.b.png" becomes "a.b".
        if (dot >= 0) name = name.substring(0, dot);
        // A path that is just a directory or only an extension, such as "dir/" or ".png", yields
        // no icon.
        return name.isEmpty() ? null : name;
    }

    /** A granted ability's own catalog icon, or null when it is unknown or carries none. */
    @Nullable
    private static String abilityIcon(@Nonnull String abilityId) {
        AbilityAsset granted = AbilityCatalog.getInstance().getAbility(abilityId);
        // A catalog entry with no identity block is treated the same as an unknown ability.
        if (granted == null || granted.getIdentity() == null) return null;
        String own = granted.getIdentity().getIcon();
        return own == null || own.isEmpty() ? null : own;
    }
}
