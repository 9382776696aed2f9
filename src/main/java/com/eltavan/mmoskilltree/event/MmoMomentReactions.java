/*
 * Reacts to gameplay moments through one stateless listener, sending each moment by its kind id to
 * a handler that awards skill XP and related extras. Block breaks, pickups, crafts and placements
 * each run a skill trigger through SkillService. Breaks and pickups may then add a luck bonus, and
 * pickups also fire an objectives-only progress event. Kills take the longest path: after death
 * info and a player attacker are confirmed, configured bonus drops are rolled at the corpse and
 * passive on-kill abilities fire. Fish mobs then go to fishing XP and the catch objective; other
 * mobs get kill XP according to the configured combat XP mode. Each handler runs its main work in
 * a try block that logs a warning and swallows the exception, and the package-visible static
 * helpers wrap the gate, count and pass steps of the drop path.
 */
package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.command.CommandRunner;
import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorRegistry;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.loot.FactorLookup;
import com.eltavan.common.loot.FactorSnapshot;
import com.eltavan.common.loot.GroundSpillSinks;
import com.eltavan.common.loot.LootCues;
import com.eltavan.common.loot.LootEngine;
import com.eltavan.common.loot.Roll;
import com.eltavan.common.loot.trigger.BonusChance;
import com.eltavan.common.loot.trigger.BonusPasses;
import com.eltavan.common.objectives.producer.BlockBreakPayload;
import com.eltavan.common.objectives.producer.CraftPayload;
import com.eltavan.common.objectives.producer.MobKillPayload;
import com.eltavan.common.objectives.producer.PickupPayload;
import com.eltavan.common.objectives.producer.PlaceBlockPayload;
import com.eltavan.common.objectives.producer.ProgressDispatch;
import com.eltavan.common.progress.DispatchOptions;
import com.eltavan.common.progress.runtime.Moment;
import com.eltavan.common.progress.runtime.MomentListener;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.util.HostilityUtil;
import com.eltavan.mmoskilltree.ability.cast.PassiveAbilityTriggers;
import com.eltavan.mmoskilltree.ability.damage.DeployableAttribution;
import com.eltavan.mmoskilltree.ability.damage.LethalHitAttribution;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.asset.type.BonusDropsAsset;
import com.eltavan.mmoskilltree.config.BonusDropsConfig;
import com.eltavan.mmoskilltree.config.MobKillXpConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.config.XpMapsConfig;
import com.eltavan.mmoskilltree.config.defaults.xp.FishMobPatterns;
import com.eltavan.mmoskilltree.content.gate.GateFactors;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.FeedbackContext;
import com.eltavan.mmoskilltree.feedback.FeedbackEvent;
import com.eltavan.mmoskilltree.feedback.FeedbackService;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.skill.CombatXpMode;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skill.TriggerType;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;
import com.eltavan.mmoskilltree.util.LuckUtil;
import com.eltavan.mmoskilltree.util.MmoPlaceholders;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The mmo module's runtime reactions to detected {@link Moment}s — XP processing, luck-bonus
 * rolls, bonus drops and passive ability triggers for break-block, pickup, craft, place-block
 * and kill-entity moments.
 */
public final class MmoMomentReactions implements MomentListener {

    /** Stateless shared instance. */
    public static final MmoMomentReactions INSTANCE = new MmoMomentReactions();

    /**
     * Private, so INSTANCE is the only instance; the class has no fields, so that one instance can
     * serve every moment.
     */
    private MmoMomentReactions() {}

    @Override
    public void react(@Nonnull Moment moment) {
        // Each case fetches its payload by class, and a moment whose payload is missing or of
        // another type is skipped without a reaction or a log line.
        switch (moment.kindId()) {
            case "BREAK_BLOCK":
                BlockBreakPayload breakPayload = moment.payload(BlockBreakPayload.class);
                if (breakPayload != null) {
                    onBlockBreak(moment, breakPayload);
                }
                break;
            case "PICKUP_ITEM":
                PickupPayload pickupPayload = moment.payload(PickupPayload.class);
                if (pickupPayload != null) {
                    onPickup(moment, pickupPayload);
                }
                break;
            case "CRAFT_ITEM":
                CraftPayload craftPayload = moment.payload(CraftPayload.class);
                if (craftPayload != null) {
                    onCraft(moment, craftPayload);
                }
                break;
            case "PLACE_BLOCK":
                // Only the payload's presence is checked, because onPlaceBlock reads everything it
                // needs from the moment itself.
                if (moment.payload(PlaceBlockPayload.class) != null) {
                    onPlaceBlock(moment);
                }
                break;
            case "KILL_ENTITY":
                MobKillPayload killPayload = moment.payload(MobKillPayload.class);
                if (killPayload != null) {
                    onKill(moment, killPayload);
                }
                break;
            default:
                // Other kinds have no reaction here.
                break;
        }
    }

    /** BREAK_BLOCK — skill trigger plus the block luck bonus. */
    private void onBlockBreak(@Nonnull Moment moment, @Nonnull BlockBreakPayload payload) {
        Store<EntityStore> store = moment.store();
        Ref<EntityStore> ref = moment.ref();
        CommandBuffer<EntityStore> commandBuffer = moment.commandBuffer();
        String blockId = moment.target();
        // Store, ref, buffer and target are read before the try, so an exception while reading
        // them is not caught here.
        try {
            SkillService.TriggerResult triggerResult = SkillService.processTrigger(
                    store, commandBuffer, ref, blockId, TriggerType.BREAK_BLOCK);
            // The luck bonus needs both a trigger result and a command buffer; if either is null
            // the trigger still runs, but the bonus is skipped.
            if (triggerResult != null && commandBuffer != null) {
                LuckUtil.tryLuckBonusForBlockByName(
                        store, ref, commandBuffer, triggerResult.skills, triggerResult.skillId,
                        blockId, payload.event().getTargetBlock());
            }
        } catch (Exception e) {
            SafeLog.warn("Block-break reaction error: " + e.getMessage());
        }
    }

    /**
     * PICKUP_ITEM — BREAK_BLOCK skill trigger for the picked item, the pickup luck bonus, and a
     * BREAK_BLOCK objective fire.
     */
    private void onPickup(@Nonnull Moment moment, @Nonnull PickupPayload payload) {
        Store<EntityStore> store = moment.store();
        Ref<EntityStore> ref = moment.ref();
        String itemId = moment.target();
        try {
            // Pickups reuse the BREAK_BLOCK trigger type, so the picked item id is matched against
            // break-block trigger entries and not against a separate pickup table.
            SkillService.TriggerResult triggerResult = SkillService.processTrigger(
                    store, moment.commandBuffer(), ref, itemId, TriggerType.BREAK_BLOCK);

            // Pickup luck bonus — only when the trigger actually paid out XP.
            ItemStack pickedStack = payload.event().getItemStack();
            // Only the presence of the stack is passed to the gate; the stack is read again from
            // the event inside the luck call.
            if (pickupBonusConsidered(triggerResult, pickedStack != null)) {
                LuckUtil.tryLuckBonusForPickup(
                        store, ref, triggerResult.skillId, itemId, payload.event());
            }

            // Picked-up item as a BREAK_BLOCK objective target (objectives only).
            ProgressDispatch.fire(store, ref, ObjectiveType.BREAK_BLOCK.name(), itemId,
                    null, 1L, DispatchOptions.OBJECTIVES_ONLY);
        } catch (Exception e) {
            SafeLog.warn("Pickup reaction error: " + e.getMessage());
        }
    }

    /**
     * Gate for the pickup luck bonus: the trigger must have awarded XP and a picked stack must be
     * present.
     */
    static boolean pickupBonusConsidered(
            @Nullable SkillService.TriggerResult triggerResult, boolean hasStack) {
        // Example: a trigger result with xpAwarded 0 and a stack present returns false, so a
        // pickup that paid no XP can never roll a bonus.
        return triggerResult != null && triggerResult.xpAwarded > 0 && hasStack;
    }

    /** CRAFT_ITEM — skill trigger for the recipe, then marks the craft for the player. */
    private void onCraft(@Nonnull Moment moment, @Nonnull CraftPayload payload) {
        Store<EntityStore> store = moment.store();
        Ref<EntityStore> ref = moment.ref();
        try {
            // The trigger is matched on the recipe id from the payload, not on the moment's
            // target.
            SkillService.processTrigger(
                    store, moment.commandBuffer(), ref, payload.recipeId(), TriggerType.CRAFT_ITEM);

            PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
            if (playerRef != null) {
                // The mark is keyed by the player's UUID, and it is skipped when the ref does not
                // resolve to a player.
                ConsumeItemEventSystem.markCraft(playerRef.getUuid());
            }
        } catch (Exception e) {
            SafeLog.warn("Craft reaction error: " + e.getMessage());
        }
    }

    /** PLACE_BLOCK — skill trigger for the placed block. */
    private void onPlaceBlock(@Nonnull Moment moment) {
        try {
            SkillService.processTrigger(
                    moment.store(), moment.commandBuffer(), moment.ref(), moment.target(),
                    TriggerType.PLACE_BLOCK);
        } catch (Exception e) {
            SafeLog.warn("Place-block reaction error: " + e.getMessage());
        }
    }

    /**
     * KILL_ENTITY — mob drops, passive on-kill ability triggers, fishing XP / catch-fish objective
     * for fish mobs, and kill XP according to the combat XP mode.
     */
    private void onKill(@Nonnull Moment moment, @Nonnull MobKillPayload payload) {
        Store<EntityStore> store = moment.store();
        CommandBuffer<EntityStore> commandBuffer = moment.commandBuffer();
        Ref<EntityStore> attackerRef = moment.ref();
        Ref<EntityStore> victimRef = payload.victimRef();

        try {
            Damage deathInfo = payload.death().getDeathInfo();
            // Without death info nothing at all happens for this kill: no drops, no passive
            // triggers and no XP.
            if (deathInfo == null) return;

            PlayerRef killerPlayerRef = PlayerAccess.playerRef(store, attackerRef);
            // A non-player attacker ends the reaction here, so only kills credited to a player
            // reach drops, abilities or XP.
            if (killerPlayerRef == null) return; // Only handle player attacker below

            // XP skills of a deployable that dealt the damage, if any.
            List<String> deployableXpSkills = deployableXpSkills(
                    store, resolveAttackerRef(deathInfo));

            String victimType = moment.target();
            SkillComponent killerSkills = store.getComponent(attackerRef, SkillComponent.TYPE);
            // Bonus drops on kill; the qualifier is passed through to the drop placeholders.
            if (commandBuffer != null) {
                String killQualifier = moment.qualifier();
                handleMobDrops(store, commandBuffer, victimRef, attackerRef, killerPlayerRef,
                        killerSkills, victimType, killQualifier);
            }

            // Passive ability on-kill triggers.
            if (killerSkills != null) {
                CombatWeaponUtil.CombatSkillResult killerCombatSkill =
                        CombatWeaponUtil.resolveCombatSkill(store, attackerRef);
                // The combat skill comes from the killer's current weapon and is passed as null
                // when none resolves. A null SkillComponent skips the passive triggers entirely.
                PassiveAbilityTriggers.onKill(store, attackerRef, killerSkills, victimRef, null,
                        killerCombatSkill != null ? killerCombatSkill.getSkillId() : null);
            }

            // XP awarding mode
            CombatXpMode mode = SkillConfig.getInstance().getCombatXpMode();

            // Fish mobs always return here, so they never receive combat kill XP in any mode, even
            // when a fishing integration is active and nothing is awarded here.
            if (FishMobPatterns.isFishMob(victimType)) {
                // When a fishing integration is active, it owns fishing XP and the catch objective.
                if (!IntegrationRegistry.getInstance()
                        .hasActiveIntegration(IntegrationDomain.FISHING)) {
                    handleFishKillXp(store, attackerRef, victimType);
                    ProgressEvents.fire(store, commandBuffer, attackerRef, ObjectiveType.CATCH_FISH, victimType, null, 1L);
                }
                return;
            }

            // KILL_ONLY grants kill XP for every kill that gets this far. In DAMAGE_PLUS_KILL, a
            // passive mob with no explicit config entry gets none, while a hostile mob or one with
            // an explicit config entry does.
            if (mode == CombatXpMode.KILL_ONLY) {
                handleKillXp(store, commandBuffer, attackerRef, killerPlayerRef, victimRef, victimType,
                        deployableXpSkills);
            } else if (mode == CombatXpMode.DAMAGE_PLUS_KILL) {
                // Only award kill bonus for explicitly configured mobs or hostile ones
                boolean inConfig = MobKillXpConfig.getInstance().hasExplicitMatch(victimType);
                if (inConfig || HostilityUtil.isHostileTowards(store, victimRef, attackerRef)) {
                    handleKillXp(store, commandBuffer, attackerRef, killerPlayerRef, victimRef, victimType,
                            deployableXpSkills);
                }
            }
            // Other modes award no kill XP
        } catch (Exception e) {
            SafeLog.warn("Kill reaction error: " + e.getMessage());
        }
    }

    /**
     * The XP skills attributed to a non-player damager (a deployable): the owner redirect's
     * skills, else the deployable's own recorded skills, else {@code null}. Players and missing
     * damagers yield {@code null}.
     */
    @Nullable
    private static List<String> deployableXpSkills(@Nonnull Store<EntityStore> store,
                                                   @Nullable Ref<EntityStore> rawAttackerRef) {
        // Player damagers return null here; their kills are credited through the lethal-hit record
        // or the held weapon in handleKillXp instead.
        if (rawAttackerRef == null || PlayerAccess.playerRef(store, rawAttackerRef) != null) {
            return null;
        }
        DeployableAttribution.OwnerRedirect redirect = DeployableAttribution.resolveOwner(store, rawAttackerRef);
        // A damager with no owner redirect is not treated as a deployable, and the kill falls back
        // to the player paths.
        if (redirect == null) {
            return null;
        }
        // An empty skill list on the redirect counts as absent, so the recorded entry is consulted
        // next.
        if (redirect.xpSkills() != null && !redirect.xpSkills().isEmpty()) {
            return redirect.xpSkills();
        }
        // Fall back to the deployable's own recorded attribution.
        DeployableAttribution.Entry recorded =
                DeployableAttribution.getInstance().peek(redirect.deployableUuid());
        // An empty recorded list also yields null, so callers only ever see null or a non-empty
        // list.
        return recorded != null && !recorded.xpSkills().isEmpty() ? recorded.xpSkills() : null;
    }

    private void handleKillXp(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer,
                              Ref<EntityStore> attackerRef, @Nonnull PlayerRef killerPlayerRef,
                              Ref<EntityStore> victimRef, String victimType,
                              @Nullable List<String> deployableXpSkills) {
        try {
            // Blacklisted victims give no kill XP and no feedback; this is checked before any
            // lookup.
            if (SkillConfig.getInstance().isEntityBlacklisted(victimType)) return;

            Player attacker = store.getComponent(attackerRef, Player.getComponentType());
            if (attacker == null) return;

            ItemStack activeItem = PlayerAccess.activeHotbarItem(store, attackerRef);
            String itemId = activeItem != null ? activeItem.getItemId() : null;
            // Weapon resolution uses only the active hotbar item, which may be null when the hand
            // is empty.
            CombatWeaponUtil.CombatSkillResult weaponResult = CombatWeaponUtil.resolveCombatSkillFromItem(activeItem);

            double mobBaseXp = MobKillXpConfig.getInstance().getXpForMob(victimType);
            // A mob with zero or negative base XP ends the award here, before any feedback is
            // sent.
            if (mobBaseXp <= 0) return;

            // Apply weapon XP scaling — better weapons yield proportionally more XP
            double killXp = mobBaseXp;
            if (MobKillXpConfig.getInstance().isWeaponXpScaling()) {
                double weaponXp = CombatWeaponUtil.getWeaponXpValue(weaponResult, itemId);
                // Weapon XP is a percentage on top of the base. Example: base 10 and weapon value
                // 50 give 10 * 150 / 100 = 15, and a weapon value of -20 gives 8.
                killXp = mobBaseXp * (100.0 + weaponXp) / 100.0;
            }

            // The API multiplier is applied after weapon scaling, so both scale the same total.
            killXp *= MMOSkillTreeAPI.mobKillXpMultiplier(
                    store, victimRef, attackerRef);

            // Award the kill XP
            SkillComponent skills = store.getComponent(attackerRef, SkillComponent.TYPE);
            if (skills == null) return;

            // Skill choice has a fixed priority: deployable skills first, then lethal-hit skills,
            // then the held weapon's skill. Each chosen skill gets the full killXp; the amount is
            // not divided among them.
            if (deployableXpSkills != null && !deployableXpSkills.isEmpty()) {
                // Deployable attribution: award to its skills; "$HELD" means the held weapon's skill.
                for (String entry : deployableXpSkills) {
                    // The "$HELD" token is matched case-insensitively and replaced by the held
                    // weapon's skill. If that resolves to null, the entry is skipped.
                    String skillId = "$HELD".equalsIgnoreCase(entry)
                            ? weaponResult.getSkillName() : entry;
                    if (skillId == null) continue;
                    // A permission failure skips only that skill, and the loop continues with the
                    // rest.
                    if (!PermissionUtil.canGainSkillXpByName(attacker, skillId)) continue;
                    SkillService.addXpByName(store, attackerRef, skills, skillId, killXp);
                }
            } else {
                // Skills recorded for the lethal hit on this victim by this killer, if any.
                List<String> lethalHitSkills = resolveLethalHitSkills(store, victimRef, killerPlayerRef);
                // The lethal-hit record is looked up by victim and killer UUIDs, so skills
                // recorded for another player's hits on the same victim are not used.
                if (lethalHitSkills != null && !lethalHitSkills.isEmpty()) {
                    for (String skillId : lethalHitSkills) {
                        if (skillId == null) continue;
                        if (!PermissionUtil.canGainSkillXpByName(attacker, skillId)) continue;
                        SkillService.addXpByName(store, attackerRef, skills, skillId, killXp);
                    }
                } else {
                    // In this fallback a permission failure returns early and skips the feedback
                    // below. The loop paths above still send feedback even when every skill is
                    // skipped.
                    if (!PermissionUtil.canGainSkillXpByName(attacker, weaponResult.getSkillName())) return;
                    SkillService.addXpByName(store, attackerRef, skills, weaponResult.getSkillName(), killXp);
                }
            }

            // The feedback is anchored at the victim and shown to the attacker. It is sent once
            // per kill, not once per skill.
            FeedbackService.emit(FeedbackEvent.KILL_XP, FeedbackContext.builder(store)
                    .anchor(victimRef).viewer(attackerRef).playerRef(killerPlayerRef).build());
        } catch (Exception e) {
            SafeLog.warn("Error awarding kill XP: " + e.getMessage());
        }
    }

    /**
     * The skills recorded for the lethal hit on the victim by the killing player, or {@code null}
     * when either UUID is unavailable.
     */
    @Nullable
    private static List<String> resolveLethalHitSkills(Store<EntityStore> store,
                                                       Ref<EntityStore> victimRef,
                                                       PlayerRef killerPlayerRef) {
        // A missing UUID on either side yields null, which sends handleKillXp to the held-weapon
        // fallback.
        UUID attackerUuid = killerPlayerRef.getUuid();
        if (attackerUuid == null) {
            return null;
        }
        UUIDComponent victimUuidComponent = store.getComponent(
                victimRef, UUIDComponent.getComponentType());
        if (victimUuidComponent == null) {
            return null;
        }
        // The record is keyed by the (victim UUID, attacker UUID) pair.
        return LethalHitAttribution.getInstance().peek(victimUuidComponent.getUuid(), attackerUuid);
    }

    private void handleFishKillXp(Store<EntityStore> store, Ref<EntityStore> attackerRef, String victimType) {
        try {
            // The checks run from cheapest to most specific: blacklist, configured XP, player
            // component, permission, then skills. The first failure returns without XP.
            if (SkillConfig.getInstance().isEntityBlacklisted(victimType)) return;

            double xp = lookupFishingXp(victimType);
            if (xp <= 0) return;

            Player attacker = store.getComponent(attackerRef, Player.getComponentType());
            if (attacker == null) return;
            // Fishing uses the fixed skill name "FISHING", both for the permission check and for
            // the award.
            if (!PermissionUtil.canGainSkillXpByName(attacker, "FISHING")) return;

            SkillComponent skills = store.getComponent(attackerRef, SkillComponent.TYPE);
            if (skills == null) return;

            SkillService.addXpByName(store, attackerRef, skills, "FISHING", xp);
        } catch (Exception e) {
            SafeLog.warn("Error awarding fishing XP: " + e.getMessage());
        }
    }

    private double lookupFishingXp(String mobType) {
        // The fishing XP map is scanned with substring matching, and the longest matching key with
        // a positive value wins. Example: for "Fish_Salmon_Large", with keys "Salmon"=5 and
        // "Salmon_Large"=8, the result is 8.
        Map<String, Double> xpMap = XpMapsConfig.getInstance().getXpMapByName("FISHING");
        String bestPattern = null;
        double bestXp = 0;
        for (Map.Entry<String, Double> entry : xpMap.entrySet()) {
            // Non-positive entries are skipped before matching, so a zero entry cannot override a
            // shorter positive match.
            if (entry.getValue() <= 0) continue;
            if (mobType.contains(entry.getKey())) {
                // The strict length comparison keeps the first of two equal-length matches, so a
                // tie depends on the map's iteration order.
                if (bestPattern == null || entry.getKey().length() > bestPattern.length()) {
                    bestPattern = entry.getKey();
                    bestXp = entry.getValue();
                }
            }
        }
        // With no match the result is 0, which the caller treats as "no fishing XP".
        return bestXp;
    }

    private void handleMobDrops(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer,
                                Ref<EntityStore> victimRef, Ref<EntityStore> killerRef,
                                @Nonnull PlayerRef killerPlayerRef,
                                @Nullable SkillComponent killerSkills, String victimType,
                                @Nullable String killQualifier) {
        try {
            // Each configured kill-mob entry is gated, rolled at the corpse, cued, and noted.
            List<BonusDropsConfig.Entry> entries = BonusDropsConfig.getInstance().onKillMob(victimType);
            // Mobs with no configured kill-mob entries exit before any lookup or player work.
            if (entries.isEmpty()) return;

            String username = killerPlayerRef.getUsername();
            // A killer without a username gets no drops, since the placeholders need a name.
            if (username == null) return;

            // The factor registry, context, lookup snapshot, subject and placeholders are built
            // once per kill and shared by every entry.
            FactorRegistry factors = GateFactors.registry();
            FactorContext about =
                    FactorContext.about(store, killerRef, victimRef);
            FactorLookup lookup = new FactorSnapshot(factors, about);
            Player killer = store.getComponent(killerRef, Player.getComponentType());
            Subject subject =
                    killSubject(store, killerRef, killer, killerSkills);
            Map<String, String> placeholders =
                    MmoPlaceholders.mobDropValues(username, victimType, killQualifier);

            for (BonusDropsConfig.Entry entry : entries) {
                // Each entry gets its own gate chance from its factors and its own independent
                // draw, so several entries can fire on the same kill.
                double chance = entry.chanceFraction(factors, about, 0.0);
                if (!killRowFires(chance, Math::random)) continue;

                // The corpse preset places spills at the victim. Commands run as console, with
                // "mobdrop:" plus the victim type as the pass's source id.
                BonusPasses.Outcome pass = killEntryPass(
                        BonusPasses.atCorpse(
                                store, commandBuffer, victimRef),
                        BonusDropsConfig.getInstance().rollsOf(entry), lookup, Math::random,
                        subject, CommandRunner.CONSOLE,
                        placeholders, "mobdrop:" + victimType, SafeLog::warn);
                // Cues are shown for every entry that fires, whether or not anything was granted,
                // and are tagged with the entry's own source id.
                LootCues.presentAll(pass.result().getCues(), subject,
                        "bonusdrop:" + entry.sourceId());
                // Chat note only when something was actually granted.
                if (pass.result().anyGranted() && entry.note() != null
                        && entry.note().isEnabled()) {
                    // The note count comes from the items that landed, floored at 1 by
                    // killNoteCount.
                    LuckUtil.notifyBonus(BonusDropsAsset.Kind.KILL_MOB, killerSkills, killerPlayerRef,
                            null, killNoteCount(pass.result().getItems()), entry.note());
                }
            }
        } catch (Exception e) {
            SafeLog.warn("Bonus-drop error: " + e.getMessage());
        }
    }

    /** Whether a bonus-drop entry fires for the given gate chance; delegates to {@link BonusChance#fires}. */
    static boolean killRowFires(
            double chance, @Nonnull DoubleSupplier draw) {
        // The draw is passed in as a supplier, so the caller chooses the random source;
        // handleMobDrops passes Math::random.
        return BonusChance.fires(chance, draw);
    }

    /** The bonus-drop note count for the landed items, floored at 1. */
    static int killNoteCount(@Nonnull Map<String, Integer> landed) {
        // Example: if the landed count is 0, Math.max turns it into 1, so a note never reports
        // zero items.
        return Math.max(1, LuckUtil.landedCount(landed));
    }

    /** Runs one bonus-drop entry's rolls through {@link BonusPasses#run} with the given preset. */
    @Nonnull
    static BonusPasses.Outcome killEntryPass(
            @Nonnull GroundSpillSinks.Builder preset,
            @Nonnull List<Roll> rolls,
            @Nonnull FactorLookup lookup,
            @Nonnull DoubleSupplier sample,
            @Nonnull Subject subject,
            @Nullable CommandRunner.Dispatcher commands,
            @Nullable Map<String, String> placeholders,
            @Nonnull String sourceId,
            @Nonnull Consumer<String> warn) {
        // The entry's rolls are wrapped in a Resolved with an empty second list, and null is
        // passed for the run argument after the sampler.
        return BonusPasses.run(preset,
                new LootEngine.Resolved(rolls, List.of()),
                lookup, sample, null, subject, commands, placeholders, sourceId, warn);
    }

    /** The killer's subject for bonus-drop dispatch, built by {@link LuckUtil#bonusSubject}. */
    @Nonnull
    static Subject killSubject(
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> killerRef,
            @Nullable Player killer,
            @Nullable SkillComponent killerSkills) {
        // The caller may pass a null Player when the killer has no Player component.
        return LuckUtil.bonusSubject(store, killerRef, killer, killerSkills);
    }

    /** Resolve the entity ref behind an entity or projectile damage source. */
    @Nullable
    private static Ref<EntityStore> resolveAttackerRef(@Nonnull Damage damage) {
        // Only entity and projectile sources resolve to a ref; a null source or any other source
        // type yields null, which means no deployable attribution.
        Damage.Source source = damage.getSource();
        if (source == null) return null;
        if (source instanceof Damage.EntitySource entitySource) {
            return entitySource.getRef();
        }
        if (source instanceof Damage.ProjectileSource projectileSource) {
            // For a projectile the ref returned is the one the projectile source holds.
            return projectileSource.getRef();
        }
        return null;
    }
}
