package com.eltavan.mmoskilltree.skilltree;

import com.hypixel.hytale.protocol.EntityStatResetBehavior;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.eltavan.common.asset.AssetStoreWriter;
import com.eltavan.mmoskilltree.ability.modifier.AbilityChannels;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;
import com.eltavan.mmoskilltree.reward.MmoStats;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers the MMO's per-skill, ability-channel and global damage {@link EntityStatType} assets
 * (ids from {@link MmoStats} and {@link AbilityChannels}) in the engine's stat asset store.
 * Ids already present in {@link EntityStatType#getAssetMap()} are skipped.
 */
public final class StatSubstrateBootstrap {

    private static final String PACK_KEY = "mmoskilltree";

    private StatSubstrateBootstrap() {}

    /**
     * Register every per-skill combat/utility stat across {@link SkillRegistry#allSkillIds()}
     * (Damage / DamageFlat / CritChance / CritMultiplier / Lifesteal / LifestealFlat /
     * ComboDamage / ComboDamageFlat / Luck / BonusXp / CooldownReduction / Level — 12 stats per
     * skill) plus the global ability channels in {@link AbilityChannels#ALL} plus the global
     * Damage / DamageFlat pair. Ids already registered are skipped.
     */
    public static void registerPerSkillStats() {
        // Any failure while building or queuing the batch is logged as a warning and swallowed, so
        // startup continues with whatever stats were already registered.
        try {
            List<EntityStatType> toLoad = new ArrayList<>();
            for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
                // Null or empty skill ids are skipped so no stat id is built from a missing skill
                // name.
                if (skillId == null || skillId.isEmpty()) continue;
                addIfAbsent(toLoad, MmoStats.damageStatId(skillId));
                addIfAbsent(toLoad, MmoStats.damageFlatStatId(skillId));
                addIfAbsent(toLoad, MmoStats.critChanceStatId(skillId));
                addIfAbsent(toLoad, MmoStats.critMultiplierStatId(skillId));
                addIfAbsent(toLoad, MmoStats.lifestealStatId(skillId));
                addIfAbsent(toLoad, MmoStats.lifestealFlatStatId(skillId));
                addIfAbsent(toLoad, MmoStats.comboDamageStatId(skillId));
                addIfAbsent(toLoad, MmoStats.comboDamageFlatStatId(skillId));
                addIfAbsent(toLoad, MmoStats.luckStatId(skillId));
                addIfAbsent(toLoad, MmoStats.bonusXpStatId(skillId));
                addIfAbsent(toLoad, MmoStats.cooldownReductionStatId(skillId));
                addIfAbsent(toLoad, MmoStats.levelStatId(skillId));
            }
            // Channel ids from AbilityChannels.ALL are used as stat ids directly, with no
            // per-skill prefix.
            for (String channelId : AbilityChannels.ALL) {
                addIfAbsent(toLoad, channelId);
            }
            // Global Damage / DamageFlat pair, shared by all skills.
            addIfAbsent(toLoad, "MMO_Damage");
            addIfAbsent(toLoad, "MMO_DamageFlat");
            // An empty batch means every id is already registered; no write is issued and nothing
            // is logged.
            if (!toLoad.isEmpty()) {
                // Log the real count once the asset write completes.
                final int count = toLoad.size();
                // The whole batch goes in one write under PACK_KEY; the success line is logged
                // only after the write's completion future finishes.
                AssetStoreWriter.writeAssets("MMO stat batch of " + count, EntityStatType.getAssetStore(), PACK_KEY, toLoad)
                        .completion().thenRun(() -> SafeLog.info("Registered " + count
                                + " MMO stats (12 per-skill combat/utility channels: Damage/DamageFlat/CritChance/"
                                + "CritMultiplier/Lifesteal/LifestealFlat/ComboDamage/ComboDamageFlat/Luck/BonusXp/"
                                + "CooldownReduction/Level, plus " + AbilityChannels.ALL.size()
                                + " global ability channels: Range/Radius/Duration/CostReduction/IFrames/Pierce, "
                                + "plus the global Damage/DamageFlat pair)"));
            }
        } catch (Throwable t) {
            // Only the message is logged, so a failure with a null message shows as "null".
            SafeLog.warn("Failed to register per-skill stats: " + t.getMessage());
        }
    }

    /**
     * Register the per-ability Damage / DamageFlat stat pair for every ability id that
     * {@link MasteryService#damageChannelAbilityIds} derives from the given mastery tracks.
     * Ids already registered are skipped.
     */
    public static void registerMasteryAbilityDamageStats(@Nonnull Collection<MasteryTrack> tracks) {
        try {
            List<EntityStatType> toLoad = new ArrayList<>();
            // Each ability id queues two stats, Damage and DamageFlat, each skipped if already
            // present.
            for (String abilityId : MasteryService.damageChannelAbilityIds(tracks)) {
                addIfAbsent(toLoad, MmoStats.abilityDamageStatId(abilityId));
                addIfAbsent(toLoad, MmoStats.abilityDamageFlatStatId(abilityId));
            }
            if (!toLoad.isEmpty()) {
                final int count = toLoad.size();
                AssetStoreWriter.writeAssets("per-ability MMO damage stat batch of " + count, EntityStatType.getAssetStore(),
                        PACK_KEY, toLoad).completion()
                        .thenRun(() -> SafeLog.info("Registered " + count + " per-ability MMO damage channels"
                                + " (Damage/DamageFlat for " + (count / 2) + " mastery-targeted abilities)"));
            }
        } catch (Throwable t) {
            SafeLog.warn("Failed to register per-ability damage stats: " + t.getMessage());
        }
    }

    /**
     * Queue a stat type with the supplied id unless the asset map already has one.
     */
    private static void addIfAbsent(List<EntityStatType> toLoad, String statId) {
        // A non-negative index means the id already exists; re-adding it would replace the
        // registered type.
        if (EntityStatType.getAssetMap().getIndex(statId) >= 0) return;
        // New stats start at 0 with a minimum of -1000 and a maximum of 0 as passed here, and
        // reset to their initial value.
        toLoad.add(new EntityStatType(
                statId,
                0,
                -1000,
                0,
                false,
                null,
                null,
                null,
                EntityStatResetBehavior.InitialValue
        ));
    }
}
