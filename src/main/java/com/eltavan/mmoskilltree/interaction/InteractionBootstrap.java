/*
 * Puts every interaction type of the plugin into the plugin's codec registry for
 * Interaction.CODEC, each keyed by a string id and paired with its class and codec. Eight ids are
 * registered one at a time, each inside its own try/catch that logs success or a severe failure
 * and then moves on. The twenty-six ability Types go through one InteractionTypes.registerAll
 * call, whose returned count is logged. The two projectile impact Types follow with individual
 * InteractionTypes.register calls that have no catch here, so an exception from either leaves
 * register.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.eltavan.common.interaction.type.InteractionTypeSpec;
import com.eltavan.common.interaction.type.InteractionTypes;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers this plugin's interactions (the XP-token consume, the menu openers, the skill resets and the lamp rub),
 * the data-driven MMO ability node Types, and the per-apply projectile impact nodes.
 *
 * Each named interaction registration is isolated in its own try/catch so one bad type cannot sink the rest.
 *
 * @see com.eltavan.mmoskilltree.interaction.XpTokenConsumeInteraction
 */
public final class InteractionBootstrap {

    /**
     * The private constructor keeps the class static-only; register is the single entry point.
     */
    private InteractionBootstrap() {}

    /** Registers all interactions. */
    public static void register(@Nonnull JavaPlugin plugin) {
        // Consume a held XP token.
        try {
            // The id string, class and codec are registered together under one key. Each id in
            // this method is distinct, so every block adds a separate entry rather than replacing
            // an earlier one.
            plugin.getCodecRegistry(Interaction.CODEC).register("mmo_xp_token_consume",
                XpTokenConsumeInteraction.class, XpTokenConsumeInteraction.CODEC);
            // This line is reached only when register returns normally, so the info line confirms
            // that the id is in the registry.
            SafeLog.info("Registered interaction: mmo_xp_token_consume");
        } catch (Exception e) {
            // Catching Exception keeps control in this method: the token consume id stays
            // unregistered, but every later block still runs. If getMessage() is null, the log
            // shows the text "null".
            SafeLog.severe("Failed to register XpToken interaction: " + e.getMessage());
        }

        // Opens the MMO menu.
        try {
            plugin.getCodecRegistry(Interaction.CODEC).register("mmo_menu_open",
                MmoMenuOpenInteraction.class, MmoMenuOpenInteraction.CODEC);
            // Each success line names the exact id, so the log can be matched against the ids that
            // asset files use.
            SafeLog.info("Registered interaction: mmo_menu_open");
        } catch (Exception e) {
            SafeLog.severe("Failed to register MmoMenuOpen interaction: " + e.getMessage());
        }

        // Opens the quest menu.
        try {
            plugin.getCodecRegistry(Interaction.CODEC).register("mmo_quest_menu_open",
                MmoQuestMenuOpenInteraction.class, MmoQuestMenuOpenInteraction.CODEC);
            SafeLog.info("Registered interaction: mmo_quest_menu_open");
        } catch (Exception e) {
            // A failure here only leaves the quest menu opener missing; the bounty board, shop,
            // reset and lamp blocks below do not depend on it.
            SafeLog.severe("Failed to register MmoQuestMenuOpen interaction: " + e.getMessage());
        }

        // Opens the bounty board.
        try {
            plugin.getCodecRegistry(Interaction.CODEC).register("mmo_bounty_board_open",
                BountyBoardOpenInteraction.class, BountyBoardOpenInteraction.CODEC);
            SafeLog.info("Registered interaction: mmo_bounty_board_open");
        } catch (Exception e) {
            SafeLog.severe("Failed to register BountyBoardOpen interaction: " + e.getMessage());
        }

        // Opens the token shop.
        try {
            plugin.getCodecRegistry(Interaction.CODEC).register("mmo_token_shop_open",
                TokenShopOpenInteraction.class, TokenShopOpenInteraction.CODEC);
            SafeLog.info("Registered interaction: mmo_token_shop_open");
        } catch (Exception e) {
            // The severe message names the class, not the id, so it has to be matched back to
            // "mmo_token_shop_open" by hand.
            SafeLog.severe("Failed to register TokenShopOpen interaction: " + e.getMessage());
        }

        // Resets every skill.
        try {
            plugin.getCodecRegistry(Interaction.CODEC).register("mmo_skill_all_reset",
                MmoSkillAllResetInteraction.class, MmoSkillAllResetInteraction.CODEC);
            SafeLog.info("Registered interaction: mmo_skill_all_reset");
        } catch (Exception e) {
            // Both reset interactions register under separate ids, so one can fail while the other
            // still registers.
            SafeLog.severe("Failed to register MmoSkillAllReset interaction: " + e.getMessage());
        }

        // Resets a single selected skill.
        try {
            plugin.getCodecRegistry(Interaction.CODEC).register("mmo_skill_reset_select",
                MmoSkillResetSelectInteraction.class, MmoSkillResetSelectInteraction.CODEC);
            SafeLog.info("Registered interaction: mmo_skill_reset_select");
        } catch (Exception e) {
            SafeLog.severe("Failed to register MmoSkillResetSelect interaction: " + e.getMessage());
        }

        // The skill lamp's rub.
        try {
            // This is the last of the individually guarded blocks. Everything after it uses the
            // shared InteractionTypes helpers instead of calling the codec registry directly.
            plugin.getCodecRegistry(Interaction.CODEC).register("mmo_skill_lamp_rub",
                SkillLampRubInteraction.class, SkillLampRubInteraction.CODEC);
            SafeLog.info("Registered interaction: mmo_skill_lamp_rub");
        } catch (Exception e) {
            SafeLog.severe("Failed to register SkillLampRub interaction: " + e.getMessage());
        }

        // The data-driven MMO ability node Types. Each is a Type name -> the interaction class + its codec.
        int registeredTypes = InteractionTypes.registerAll(plugin, List.of(
            InteractionTypeSpec.of("MmoCastAbility", MmoCastAbilityInteraction.class, MmoCastAbilityInteraction::getCODEC),
            InteractionTypeSpec.of("MmoRequireGate", MmoRequireGateInteraction.class, MmoRequireGateInteraction::getCODEC),
            InteractionTypeSpec.of("MmoGrantReward", MmoGrantRewardInteraction.class, MmoGrantRewardInteraction::getCODEC),
            InteractionTypeSpec.of("MmoSelect", MmoSelectInteraction.class, MmoSelectInteraction::getCODEC),
            InteractionTypeSpec.of("MmoModSteps", MmoModStepsInteraction.class, MmoModStepsInteraction::getCODEC),
            InteractionTypeSpec.of("MmoDamage", MmoDamageInteraction.class, MmoDamageInteraction::getCODEC),
            InteractionTypeSpec.of("MmoStun", MmoStunInteraction.class, MmoStunInteraction::getCODEC),
            InteractionTypeSpec.of("MmoHookshotPull", MmoHookshotPullInteraction.class, MmoHookshotPullInteraction::getCODEC),
            InteractionTypeSpec.of("MmoTeleport", MmoTeleportInteraction.class, MmoTeleportInteraction::getCODEC),
            InteractionTypeSpec.of("MmoVanish", MmoVanishInteraction.class, MmoVanishInteraction::getCODEC),
            InteractionTypeSpec.of("MmoTaunt", MmoTauntInteraction.class, MmoTauntInteraction::getCODEC),
            InteractionTypeSpec.of(MmoAggroSuppressInteraction.TYPE_NAME, MmoAggroSuppressInteraction.class, MmoAggroSuppressInteraction::getCODEC),
            InteractionTypeSpec.of("MmoMark", MmoMarkInteraction.class, MmoMarkInteraction::getCODEC),
            InteractionTypeSpec.of("MmoArmNextHit", MmoArmNextHitInteraction.class, MmoArmNextHitInteraction::getCODEC),
            InteractionTypeSpec.of("MmoStatDrain", MmoStatDrainInteraction.class, MmoStatDrainInteraction::getCODEC),
            InteractionTypeSpec.of("MmoDot", MmoDotInteraction.class, MmoDotInteraction::getCODEC),
            InteractionTypeSpec.of("MmoZone", MmoZoneInteraction.class, MmoZoneInteraction::getCODEC),
            InteractionTypeSpec.of("MmoBeam", MmoBeamInteraction.class, MmoBeamInteraction::getCODEC),
            InteractionTypeSpec.of("MmoHeal", MmoHealInteraction.class, MmoHealInteraction::getCODEC),
            InteractionTypeSpec.of("MmoProjectile", MmoProjectileInteraction.class, MmoProjectileInteraction::getCODEC),
            InteractionTypeSpec.of("MmoDash", MmoDashInteraction.class, MmoDashInteraction::getCODEC),
            InteractionTypeSpec.of("MmoSummon", MmoSummonInteraction.class, MmoSummonInteraction::getCODEC),
            InteractionTypeSpec.of("MmoDeployable", MmoDeployableInteraction.class, MmoDeployableInteraction::getCODEC),
            InteractionTypeSpec.of("MmoBuffAura", MmoBuffAuraInteraction.class, MmoBuffAuraInteraction::getCODEC),
            InteractionTypeSpec.of("MmoChangeStat", MmoChangeStatInteraction.class, MmoChangeStatInteraction::getCODEC),
            InteractionTypeSpec.of("MmoApplyEffect", MmoApplyEffectInteraction.class, MmoApplyEffectInteraction::getCODEC)));
        // The literal 26 is kept by hand and must equal the number of specs passed above. The
        // count returned by registerAll is only logged, never checked, so a shortfall shows up
        // only as a log line such as "25/26".
        SafeLog.info("Registered " + registeredTypes + "/26 MMO ability interaction Types");

        // The per-apply projectile impact nodes.
        InteractionTypes.register(plugin, "MmoProjectileHit", MmoProjectileHitInteraction.class, MmoProjectileHitInteraction.getCODEC());
        // Unlike the batch above, where each spec holds a method reference, these two calls pass
        // the codec object itself, obtained by calling getCODEC() at this point. They run after
        // the batch, and nothing in this method catches an exception thrown by either call.
        InteractionTypes.register(plugin, "MmoProjectileMiss", MmoProjectileMissInteraction.class, MmoProjectileMissInteraction.getCODEC());

    }
}
