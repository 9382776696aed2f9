package com.eltavan.mmoskilltree.asset;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.eltavan.common.damage.HitTags;
import com.eltavan.common.interaction.param.CastScopes;
import com.eltavan.common.command.CommandRunner;
import com.eltavan.common.loot.reward.RewardHandler;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.ability.effect.SchooledDeployableAoeConfig;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModBootstrap;
import com.eltavan.mmoskilltree.achievement.CommonAchievementFold;
import com.eltavan.mmoskilltree.achievement.CommonAchievementTaxonomyFold;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;
import com.eltavan.mmoskilltree.pages.render.RewardIconResolver;
import com.eltavan.mmoskilltree.skilltree.StatSubstrateBootstrap;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;

/**
 * Single bootstrap entry for all JSON-pack asset types.
 *
 * <p>Also the sequence point for the achievement folds: they are registered
 * HERE, AFTER {@code AssetStoreRegistrar.registerAll} (see
 * {@link CommonAchievementFold}).
 */
public final class AssetTypeBootstrap {

    /**
     * Static entry point only; not instantiated.
     */
    private AssetTypeBootstrap() {}

    /**
     * Register every MMO asset store + its post-load listener, then the
     * registrations that build on them.
     *
     * <p>Each registration runs in its own try/catch so an error in one
     * step doesn't prevent the following steps from running. Errors are
     * logged at SEVERE but do not propagate.
     */
    public static void register(@Nonnull JavaPlugin plugin) {
        // Store registration must come first: the achievement folds registered below depend on the
        // stores existing.
        try {
            AssetStoreRegistrar.registerAll(plugin);
        } catch (Exception e) {
            // Only the message is logged here, with no stack trace, unlike the Throwable handlers
            // further down.
            SafeLog.severe("Failed to register MMO asset stores: " + e.getMessage());
        }
        // Fold authored shared-schema achievement fragments; runs after the
        // stores above are registered.
        try {
            CommonAchievementFold.register(plugin);
        } catch (Exception e) {
            SafeLog.severe("Failed to register the shared-schema achievement fold: " + e.getMessage());
        }
        // Fold the shared achievement taxonomy.
        try {
            CommonAchievementTaxonomyFold.register(plugin);
        } catch (Exception e) {
            SafeLog.severe("Failed to register the shared achievement taxonomy fold: " + e.getMessage());
        }
        // The xp reward authoring token: expands to a command reward that runs
        // mmoawardxp for the skill, with that skill's icon.
        try {
            // The authoring token "xp" expands with the skill id; for skill "mining" the command
            // is "mmoawardxp {player} mining {amount}". The {player} and {amount} placeholders are
            // left for the reward layer to fill. It is also registered under the canonical
            // RewardSpecs.KIND_XP, which RewardSpecs.json() folds "xp" to before granting.
            for (String token : List.of("xp", RewardSpecs.KIND_XP)) RewardKinds.shared().registerAuthoring(
                token,
                skill -> RewardSpec.of(
                    "command",
                    Map.of(
                        "id", "mmoawardxp {player} " + skill + " {amount}",
                        "icon", RewardIconResolver
                            .iconForSkill(skill)
                    )
                )
            );
        } catch (Exception e) {
            SafeLog.severe("Failed to register the xp reward-spec token: " + e.getMessage());
        }
        // The boost token, skill lamp and ability modifier kinds are paid by the plug-in's own
        // admin command, built from the params RewardSpecs reads and checks (with its defaults);
        // for an offline player the same line is parked and replayed at login.
        try {
            RewardKinds.shared().register(RewardSpecs.KIND_BOOST_TOKEN, new CommandLineReward((spec, player) ->
                "mmoboost give --args=" + player + "|" + Objects.requireNonNullElse(RewardSpecs.skill(spec), "all")
                    + "|" + RewardSpecs.multiplier(spec) + "|" + RewardSpecs.durationMinutes(spec)));
            RewardKinds.shared().register(RewardSpecs.KIND_LAMP, new CommandLineReward((spec, player) ->
                "mmolamp give " + player + " " + RewardSpecs.amount(spec) + " --picks=" + RewardSpecs.picks(spec)
                    + (spec.param(RewardSpecs.P_SKILLS) == null ? "" : " --skills=" + spec.param(RewardSpecs.P_SKILLS))));
            RewardKinds.shared().register(RewardSpecs.KIND_ABILITY_MOD, new CommandLineReward((spec, player) ->
                "mmoability grantmod --arg1=" + player + " --arg2=" + RewardSpecs.modId(spec)));
        } catch (Exception e) {
            SafeLog.severe("Failed to register the MMO command reward kinds: " + e.getMessage());
        }
        // Wire the shared ability-modifier layer.
        try {
            AbilityModBootstrap.init(plugin);
        } catch (Exception e) {
            SafeLog.severe("Failed to initialize AbilityModBootstrap: " + e.getMessage());
        }
        // Per-skill damage stats.
        try {
            StatSubstrateBootstrap.registerPerSkillStats();
        } catch (Exception e) {
            SafeLog.severe("Failed to register per-skill damage stats: " + e.getMessage());
        }
        // Arm the ability Body codec with the RootInteraction child codec.
        try {
            // Raw cast because the child codec's generic type does not match the parameter
            // armBodyCodec declares.
            AbilityAsset.armBodyCodec((Codec) RootInteraction.CHILD_ASSET_CODEC);
        } catch (Throwable t) {
            SafeLog.severe("Failed to arm AbilityAsset.Body codec", t);
        }
        // Install the CastScope Interaction-meta key.
        try {
            CastScopes.install();
        } catch (Throwable t) {
            SafeLog.severe("Failed to install the CastScope meta key", t);
        }
        // Index the MmoAbility damage hit tag once at boot.
        try {
            HitTags.indexKey("MmoAbility");
        } catch (Throwable t) {
            SafeLog.severe("Failed to index the MmoAbility hit tag", t);
        }
        // Register the "MmoAoe" deployable config type.
        try {
            SchooledDeployableAoeConfig.register();
        } catch (Throwable t) {
            SafeLog.severe("Failed to register the MmoAoe deployable config type", t);
        }
    }

    /** A reward kind paid by running one command line as the console; the same line is its retry. */
    private record CommandLineReward(BiFunction<RewardSpec, String, String> line) implements RewardHandler {
        @Override
        public boolean grant(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
            return CommandRunner.run(line.apply(spec, subject.name()), null, SafeLog::warn);
        }

        @Override
        public String retryCommand(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
            return line.apply(spec, subject.name());
        }
    }
}
