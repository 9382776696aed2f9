package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.knockback.KnockbackComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.cast.ArmedStateStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.stats.damage.TypedDamageBonusSystem;
import com.eltavan.common.util.EntityIdentifierUtil;
import com.eltavan.mmoskilltree.ability.cast.CasterContext;
import com.eltavan.mmoskilltree.ability.cast.PassiveAbilityTriggers;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageUtil;
import com.eltavan.mmoskilltree.ability.damage.DotDamageSource;
import com.eltavan.mmoskilltree.ability.damage.MmoDamageSource;
import com.eltavan.mmoskilltree.ability.effect.AbilityMarkService;
import com.eltavan.mmoskilltree.ability.effect.AbilityStateService;
import com.eltavan.mmoskilltree.ability.modifier.ParamClampTable;
import com.eltavan.mmoskilltree.ability.util.AbilityStatusEffectUtil;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.FeedbackContext;
import com.eltavan.mmoskilltree.feedback.FeedbackEvent;
import com.eltavan.mmoskilltree.feedback.FeedbackService;
import com.eltavan.mmoskilltree.feedback.NotificationCategory;
import com.eltavan.mmoskilltree.feedback.NotificationThrottle;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.pages.render.RequirementText;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.requirement.ActionRequirementService;
import com.eltavan.mmoskilltree.requirement.ItemRequirementService;
import com.eltavan.mmoskilltree.reward.MmoStats;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.skilltree.ComboStateService;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;
import com.eltavan.mmoskilltree.util.DamageUtil;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.awt.Color;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Intercepts combat damage to apply skill-based bonuses and penalties.
 * Handles:
 * - Dodge invulnerability (negates incoming damage, may arm a counterattack)
 * - Critical hits (attacker's critical chance and damage multiplier)
 * - Armed ability and mark consumption
 * - Combo finishers
 * - Lifesteal (healing from damage dealt)
 * - Defense reduction (reducing incoming damage)
 * - Fall damage reduction
 *
 * Runs in the "Filter damage" group to allow modification of damage amount before it's applied.
 */
public class CombatDamageEventSystem extends DamageEventSystem {

    private static final Random random = new Random();

    // ParamClampTable supplies these caps; the accessors fall back to the constants when no row is loaded.
    /** ParamClampTable row resolving the defense-reduction ceiling (value = max). */
    public static final String DEFENSE_REDUCTION_CLAMP_KEY = "defensereduction";
    /** ParamClampTable row resolving the summed %-damage gate (value = max). */
    public static final String HIT_DAMAGE_CLAMP_KEY = "hitdamage";

    /** Default ceiling for defense reduction when no {@code defensereduction} row is loaded. */
    static final double DEFENSE_REDUCTION_CAP_FALLBACK = 0.80;
    /** Fall-damage reduction ceiling. */
    public static final double FULL_FALL_REDUCTION = 1.0;

    /** Defense-reduction ceiling: the {@code defensereduction} ParamClampTable row, fallback 0.80. */
    public static double defenseReductionCeiling() {
        // A loaded row overrides 0.80; its value is not validated here.
        return ParamClampTable.getInstance().maxOr(DEFENSE_REDUCTION_CLAMP_KEY, DEFENSE_REDUCTION_CAP_FALLBACK);
    }

    /**
     * This system must run before the typed damage bonus system within the filter group.
     */
    @Nonnull
    private final Set<Dependency<EntityStore>> dependencies = Set.of(
        new SystemDependency(Order.BEFORE, TypedDamageBonusSystem.class)
    );

    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return dependencies;
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return Query.any();
    }

    @Override
    public void handle(
        int index,
        @Nonnull ArchetypeChunk<EntityStore> chunk,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Damage damage
    ) {
        if (damage.isCancelled() || damage.getAmount() <= 0) {
            return;
        }

        Ref<EntityStore> targetRef = chunk.getReferenceTo(index);
        PlayerRef targetPlayerRef = PlayerAccess.playerRef(store, targetRef);

        // Dodge invulnerability: an active invulnerability on a player victim negates the hit and its
        // knockback. Within the dodge window it may also arm the victim's counterattack multiplier and aura.
        if (targetPlayerRef != null) {
            UUID victimUuid = CasterContext.casterUuid(store, targetRef);
            ArmedStateStore.InvulnerabilityState inv = victimUuid != null
                ? AbilityStateService.getInstance().peekInvulnerability(victimUuid) : null;
            if (inv != null) {
                // Setting the amount to zero and returning skips every later step, including
                // requirement checks, procs, lifesteal and defense reduction.
                damage.setAmount(0f);
                commandBuffer.tryRemoveComponent(targetRef, KnockbackComponent.getComponentType());
                // A negative elapsed time, as from a clock step backwards, falls outside the
                // window and arms nothing.
                long elapsedMs = System.currentTimeMillis() - inv.armedAtMs;
                long window = AbilitySettingsConfig.getInstance().getDodgeWindowMs();
                if (elapsedMs >= 0 && elapsedMs <= window) {
                    SkillComponent victimSkill = store.getComponent(targetRef, SkillComponent.TYPE);
                    if (victimSkill != null) {
                        // Arm the counterattack and its aura only when the dodge grants a bonus.
                        double bonus = SkillTreeService.getDodgeCounterattackBonus(victimSkill, inv.abilityId);
                        if (bonus > 0) {
                            long slotMs = AbilitySettingsConfig.getInstance().getCounterattackSlotDurationMs();
                            AbilityStateService.getInstance().armMultiplier(
                                victimUuid, inv.abilityId, "dodge", 1.0 + bonus, slotMs, null, inv.attribution);
                            // The aura lasts as long as the counterattack slot; for example, 3000
                            // ms gives a 3.0-second aura.
                            AbilityStatusEffectUtil.tryAttach(commandBuffer, targetRef,
                                "MMO_CounterattackAura", slotMs / 1000f,
                                OverlapBehavior.OVERWRITE);
                        }
                        CombatWeaponUtil.CombatSkillResult victimCombatSkill =
                            CombatWeaponUtil.resolveCombatSkill(store, targetRef);
                        PassiveAbilityTriggers.onDodgeArmed(store, targetRef, victimSkill, inv.abilityId,
                            victimCombatSkill != null ? victimCombatSkill.getSkillId() : null);
                    }
                }
                return;
            }
        }

        Damage.Source source = damage.getSource();

        // A suppressed source skips the attacker-side procs (crit, armed consumption, lifesteal) and only
        // receives the suppressed damage fold; defense reduction on the victim still applies.
        boolean suppress = MmoDamageSource.isSuppressed(source);

        // A native DoT tick with an attacker skips the attacker-side branches entirely.
        boolean nativeDotTick = MmoDamageSource.isNativeDotTick(source);

        Ref<EntityStore> attackerRef = resolveAttackerRef(source);

        // When there is no attacker the nativeDotTick flag is ignored and the fall branch can
        // still run; with an attacker, a native DoT tick skips every attacker-side branch but
        // still reaches defense reduction below.
        if (attackerRef == null || !nativeDotTick) {
            if (attackerRef != null && !suppress) {
                PlayerRef attackerPlayerRef = PlayerAccess.playerRef(store, attackerRef);
                if (attackerPlayerRef != null) {
                    String heldWeaponId = getHeldWeaponId(store, attackerRef);
                    String targetModelId = EntityIdentifierUtil.getMobId(store, targetRef);
                    ActionRequirementService.CheckResult weaponTypeCheck =
                        ActionRequirementService.checkMobWeaponRequirement(targetModelId, heldWeaponId);

                    // An unmet mob weapon requirement cancels the hit to zero before any bonus or
                    // proc runs, and the attacker is notified.
                    if (!weaponTypeCheck.meetsRequirement()) {
                        damage.setAmount(0f);
                        String required = weaponTypeCheck.getRequiredToolsSummary();
                        Message msg = Msg.tr("notify.weapon_requirement_not_met", required)
                            .color(new Color(0xFF4A4A));
                        NotificationUtil.sendNotification(attackerPlayerRef.getPacketHandler(), msg);
                        return;
                    }

                    // Enforce the held weapon's item requirement: an unmet requirement does no damage.
                    ItemRequirementService.CheckResult weaponReqCheck =
                        ItemRequirementService.checkRequirement(store, attackerRef, heldWeaponId);
                    if (!weaponReqCheck.meetsRequirement()) {
                        damage.setAmount(0f);
                        Message msg = Msg.tr("notify.item_requirement_not_met",
                                RequirementText.summary(weaponReqCheck.getRequirement()))
                            .color(new Color(0xFF4A4A));
                        NotificationUtil.sendNotification(attackerPlayerRef.getPacketHandler(), msg);
                        return;
                    }

                    // Resolve the attack's skill (ability origin, else held weapon) once for the whole fold.
                    CombatWeaponUtil.CombatSkillResult combatSkill =
                        resolveCombatSkillForDamage(store, attackerRef);
                    float modifiedDamage = applyAttackerEffects(store, attackerRef, attackerPlayerRef,
                        targetRef, damage, combatSkill, MmoDamageSource.gearEnhancementEnabled(source));
                    damage.setAmount(modifiedDamage);

                    // Lifesteal uses the attacker-modified amount, before the victim's defense
                    // reduction.
                    applyLifesteal(store, attackerRef, attackerPlayerRef, targetRef, modifiedDamage, combatSkill);
                }
            } else if (attackerRef != null && suppress) {
                // Suppressed transfer: no procs, but the damage-% and flat folds still apply.
                applySuppressedAttackerEffects(store, attackerRef, targetRef, damage);
            } else if (targetPlayerRef != null && DamageUtil.isCause(damage, "FALL")) {
                // Fall-damage reduction applies to the FALL cause only.
                float originalDamage = damage.getAmount();
                float reducedDamage = applyFallDamageReduction(store, targetRef, originalDamage);
                damage.setAmount(reducedDamage);

                // Report the post-reduction taken amount for TAKE_FALL_DAMAGE objectives, with an empty key;
                // the falling player is its own target.
                long fallDamage = (long) Math.max(0f, reducedDamage);
                if (fallDamage > 0) {
                    // A failing objective dispatch must not abort damage handling, so any
                    // Throwable is logged and ignored.
                    try {
                        ProgressEvents.fire(store, null, targetRef, ObjectiveType.TAKE_FALL_DAMAGE, "", null, fallDamage);
                    } catch (Throwable t) {
                        SafeLog.warn("ProgressEvents fall-damage dispatch failed: " + t.getMessage());
                    }
                }
            }
        }

        // Defense reduction runs last, after every attacker-side fold, so it scales the fully
        // modified amount; it applies only to player victims hit by an entity or projectile, so
        // fall damage never takes this reduction.
        if (targetPlayerRef != null && attackerRef != null) {
            damage.setAmount(applyDefenseReduction(store, targetRef, damage.getAmount()));
        }
    }

    @Nullable
    private String getHeldWeaponId(Store<EntityStore> store, Ref<EntityStore> ref) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return null;
        }
        ItemStack item = PlayerAccess.activeHotbarItem(store, ref);
        return item != null ? item.getItemId() : null;
    }

    private float applyAttackerEffects(
        Store<EntityStore> store,
        Ref<EntityStore> attackerRef,
        @Nonnull PlayerRef attackerPlayerRef,
        Ref<EntityStore> targetRef,
        @Nonnull Damage damage,
        CombatWeaponUtil.CombatSkillResult combatSkill,
        boolean includeEnhancement
    ) {
        float baseDamage = damage.getAmount();
        SkillComponent skills = combatBonusSkills(store, attackerRef);
        // Combat bonuses disabled in this world or no skill component: the hit passes through
        // unchanged, with no crit, armed consumption, combo or passives.
        if (skills == null) {
            return baseDamage;
        }

        double modifiedDamage = baseDamage;

        // Health fractions of attacker and target feed the conditional bonuses.
        // A missing target defaults to full health (1.0).
        double selfHealthPct = readHealthPct(store, attackerRef);
        double targetHealthPct = targetRef != null ? readHealthPct(store, targetRef) : 1.0;

        // The ability origin of this hit, read before the armed/mark consumes below.
        String preConsumeAbilityId = originAbilityId(damage);

        // Damage channels:
        //   gearFlat        — flat damage added before the % bonus
        //   percentSum      — summed %-damage bonuses plus the mastery residual, clamped once
        //                     (the "hitdamage" ParamClampTable row)
        //   progressionFlat — flat damage added after the multipliers
        DamageChannelFold channels = readDamageChannels(store, attackerRef, combatSkill, preConsumeAbilityId, includeEnhancement);

        double percentSum = channels.percentSum()
            + MasteryService.getInstance().getConditionalDamagePercentResidual(
                skills, combatSkill, preConsumeAbilityId, selfHealthPct, targetHealthPct);
        // Example: base 10, gearFlat 2, clamped percentSum 0.5 gives (10 + 2) * 1.5 = 18 before
        // crit and ability multipliers.
        modifiedDamage = foldBaseDamage(modifiedDamage, channels.gearFlat(), clampHitPercent(percentSum));

        // 1. Critical hit
        // An ability hit that does not allow crits skips the roll; hits without an origin payload can always crit.
        if (allowsCrit(AbilityDamageOrigin.current())) {
            double critChance = SkillTreeService.resolveCriticalChance(store, attackerRef, skills, combatSkill);
            double critMultiplier = SkillTreeService.resolveCriticalMultiplier(store, attackerRef, combatSkill);
            // A chance of 1 or more always crits; a chance of zero or below never rolls.
            if (critChance > 0 && random.nextDouble() < critChance) {
                modifiedDamage *= critMultiplier;
                FeedbackService.emit(FeedbackEvent.CRIT, FeedbackContext.builder(store)
                    .anchor(targetRef).viewer(attackerRef).playerRef(attackerPlayerRef).skills(skills)
                    .combatText(Messages.getForLang("en", "ui.combattext.crit"), -20f)
                    .build());
                if (skills.isNotifEnabled(NotificationCategory.CRIT)) {
                    notifyCriticalHit(attackerPlayerRef, critMultiplier);
                }
            }
        }

        // 2. Armed ability damage bonus
        UUID armedPlayerId = CasterContext.casterUuid(store, attackerRef);
        double abilityMultiplier = 1.0;
        double abilityFlatDamage = 0.0;
        String consumedAbilityId = null;
        if (armedPlayerId != null) {
            ArmedStateStore.ArmedState armed = AbilityStateService.getInstance().consumeArmed(armedPlayerId);
            // An armed state with multiplier 1.0, no flat damage and no on-hit action is consumed
            // but has no effect: no notification and no origin change.
            if (armed != null && (armed.multiplier > 1.0 || armed.flatDamage > 0.0 || armed.onHitConsumer != null)) {
                consumedAbilityId = armed.abilityId;
                abilityMultiplier *= armed.multiplier;
                abilityFlatDamage += armed.flatDamage;

                if (skills.isNotifEnabled(NotificationCategory.COMBAT_EFFECTS)) {
                    notifyAbilityArmedConsumed(attackerPlayerRef, armed.abilityId, armed.multiplier);
                }

                // Run the armed state's on-hit action against the target; failures are logged and ignored.
                if (armed.onHitConsumer != null && targetRef != null) {
                    try {
                        armed.onHitConsumer.accept(store, targetRef);
                    } catch (Throwable t) {
                        SafeLog.fine("Armed onHit consumer threw: " + t.getMessage());
                    }
                }
                // The consumed armed state's attribution becomes this hit's origin unless one is already set.
                AbilityDamageOrigin.Payload armedOrigin = AbilityStateService.foldPayload(armed.attributions, armed.abilityId);
                // An origin with no xpSkills is not installed, so a prior origin or the catalog
                // lookup stays in force.
                if (!armedOrigin.xpSkills().isEmpty()) {
                    AbilityDamageOrigin.setIfAbsent(armedOrigin);
                }
            }
        }

        float detonateDamage = 0f;
        String detonateCauseAsset = null;
        if (armedPlayerId != null && targetRef != null) {
            AbilityMarkService.ConsumedMark mark =
                AbilityMarkService.getInstance().consumeOne(armedPlayerId, targetRef.getIndex());
            if (mark != null) {
                // Mark multipliers compound with the armed multiplier before the pre-defense cap,
                // so together they can never exceed the configured maximum.
                abilityMultiplier *= mark.bonusMultiplier;
                if (mark.exhausted && mark.detonateDamage > 0f) {
                    detonateDamage = mark.detonateDamage;
                    detonateCauseAsset = mark.damageCauseAsset;
                }
            }
        }

        // Cap pre-defense ability multipliers
        double cap = SkillConfig.getInstance().getMaxPreDefenseMultiplier();
        if (abilityMultiplier > cap) {
            abilityMultiplier = cap;
        }
        modifiedDamage *= abilityMultiplier;
        if (abilityFlatDamage > 0.0) {
            modifiedDamage += abilityFlatDamage;
        }

        // A consumed armed ability takes precedence over the hit's origin ability for flat
        // residuals, finisher and passive triggers.
        String effectiveAbilityId = consumedAbilityId != null ? consumedAbilityId : preConsumeAbilityId;

        // Progression flat plus the conditional flat residual, added after the multipliers.
        double flatDamage = channels.progressionFlat()
            + conditionalFlatDamage(skills, combatSkill, effectiveAbilityId, selfHealthPct, targetHealthPct);
        if (flatDamage != 0.0) {
            modifiedDamage += flatDamage;
        }

        // Mark detonation: deal the stored damage as a separate hit from the attacker.
        // Failures are logged and ignored.
        if (detonateDamage > 0f && targetRef != null) {
            // The detonation is a separate Damage executed directly, so it goes through the damage
            // pipeline itself and is not counted in this hit's returned amount.
            try {
                Damage.Source src = new Damage.EntitySource(attackerRef);
                DamageSystems.executeDamage(targetRef, store,
                    new Damage(src, AbilityDamageUtil.resolveCause(detonateCauseAsset), detonateDamage));
            } catch (Throwable t) {
                SafeLog.fine("Mark detonate damage failed: " + t.getMessage());
            }
        }

        // 3. Combo finisher detection
        // When this hit completes a combo on the target, apply the percent and flat finisher bonuses.
        boolean isFinisher = false;
        UUID attackerId = attackerPlayerRef.getUuid();
        if (attackerId != null && targetRef != null) {
            try {
                // The target id is built from the ref's hash code in both halves, so combo
                // tracking per target is only as distinct as hashCode; two refs with equal hashes
                // share one combo counter.
                UUID targetId = new UUID(targetRef.hashCode(), targetRef.hashCode());
                // A null combatSkill here throws a NullPointerException that the catch below logs,
                // so finisher detection is skipped for that hit.
                isFinisher = ComboStateService.getInstance().recordHitAndCheckFinisher(
                    attackerId, targetId, combatSkill.getSkillId());

                if (isFinisher) {
                    // Percent finisher bonus plus flat finisher damage (skill tree and mastery).
                    double finisherBonus = SkillTreeService.resolveComboFinisher(
                        store, attackerRef, skills, combatSkill.getSkillId());
                    double finisherFlat = SkillTreeService.resolveFlatComboFinisher(
                        store, attackerRef, skills, combatSkill.getSkillId(),
                        effectiveAbilityId, selfHealthPct, targetHealthPct);
                    finisherFlat += MasteryService.getInstance().getSwingFlatComboFinisherBonus(
                        skills, combatSkill, effectiveAbilityId, selfHealthPct, targetHealthPct);
                    if (finisherBonus > 0 || finisherFlat > 0) {
                        // The percent bonus scales damage after crit, multipliers and flat damage.
                        // Example: 40 damage, 0.25 bonus, 5 flat gives 15 extra, 55 total.
                        double finisherExtra = modifiedDamage * finisherBonus + finisherFlat;
                        modifiedDamage += finisherExtra;
                        FeedbackService.emit(FeedbackEvent.COMBO_FINISHER, FeedbackContext.builder(store)
                            .anchor(targetRef).viewer(attackerRef).playerRef(attackerPlayerRef).build());
                        if (skills.isNotifEnabled(NotificationCategory.COMBO)) {
                            notifyComboFinisher(attackerPlayerRef, finisherExtra);
                        }
                    }
                    PassiveAbilityTriggers.onFinisher(
                        store, attackerRef, skills, targetRef, effectiveAbilityId,
                        combatSkill != null ? combatSkill.getSkillId() : null,
                        selfHealthPct, targetHealthPct);
                }
            } catch (Exception e) {
                SafeLog.warn("Error detecting combo finisher: " + e.getMessage());
            }
        }

        // 4. Passive triggers for a dealt hit
        if (targetRef != null && modifiedDamage > 0) {
            PassiveAbilityTriggers.onHitDealt(
                store, attackerRef, skills, targetRef, effectiveAbilityId, isFinisher,
                combatSkill != null ? combatSkill.getSkillId() : null, selfHealthPct, targetHealthPct);
        }

        return (float) modifiedDamage;
    }

    /**
     * Damage fold for a suppressed attacker source: applies the damage-% and flat channels without
     * crits, armed consumption, combo or lifesteal.
     */
    private void applySuppressedAttackerEffects(
        Store<EntityStore> store,
        Ref<EntityStore> attackerRef,
        @Nullable Ref<EntityStore> targetRef,
        Damage damage
    ) {
        SkillComponent skills = combatBonusSkills(store, attackerRef);
        if (skills == null) {
            return;
        }
        Damage.Source source = damage.getSource();
        DotDamageSource.Origin dotOrigin = DotDamageSource.originOf(source);
        boolean gearEnhancement = MmoDamageSource.gearEnhancementEnabled(source);
        // A DoT origin uses its first declared skill and its ability id instead of the held weapon.
        CombatWeaponUtil.CombatSkillResult combatSkill = dotOrigin != null
            ? firstDeclaredSkill(dotOrigin) : resolveCombatSkillForDamage(store, attackerRef);
        String abilityId = dotOrigin != null ? dotOrigin.abilityId() : originAbilityId(damage);
        DamageChannelFold channels =
            readDamageChannels(store, attackerRef, combatSkill, abilityId, gearEnhancement);
        double selfHealthPct = readHealthPct(store, attackerRef);
        double targetHealthPct = targetRef != null ? readHealthPct(store, targetRef) : 1.0;
        double percentSum = channels.percentSum()
            + MasteryService.getInstance().getConditionalDamagePercentResidual(
                skills, combatSkill, abilityId, selfHealthPct, targetHealthPct);
        double folded = foldBaseDamage(damage.getAmount(), channels.gearFlat(), clampHitPercent(percentSum));
        // Unlike the full fold, flat damage here is added without ability multipliers, crits or
        // finishers.
        folded += channels.progressionFlat()
            + conditionalFlatDamage(skills, combatSkill, abilityId, selfHealthPct, targetHealthPct);
        damage.setAmount((float) folded);
    }

    /** Resolve the ability id this hit should scope to: the origin payload if present, else the catalog lookup. */
    @Nullable
    private static String originAbilityId(@Nonnull Damage damage) {
        AbilityDamageOrigin.Payload origin = AbilityDamageOrigin.current();
        if (origin != null && origin.abilityId() != null) {
            return origin.abilityId();
        }
        return AbilityCatalog.getInstance().abilityIdForHit(damage);
    }

    /**
     * The first non-blank declared skill of a DoT origin, without falling back to the held weapon.
     * Null when none is declared.
     */
    @Nullable
    private static CombatWeaponUtil.CombatSkillResult firstDeclaredSkill(@Nonnull DotDamageSource.Origin origin) {
        for (String entry : origin.xpSkills()) {
            if (entry != null && !entry.isBlank()) {
                return CombatWeaponUtil.CombatSkillResult.of(entry);
            }
        }
        return null;
    }

    /**
     * The entity's skills when combat bonuses are enabled in its world; {@code null} otherwise, in which
     * case callers leave the damage unchanged.
     */
    @Nullable
    private static SkillComponent combatBonusSkills(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        if (!WorldScope.rulesFor(store).combatBonusesEnabled()) {
            return null;
        }
        return store.getComponent(ref, SkillComponent.TYPE);
    }

    /**
     * Per-channel accumulator for damage stat contributions. Flat contributions with a progression key
     * go to {@code progressionFlat}, the rest to {@code gearFlat}. Enhancement-bridge contributions are
     * skipped unless {@code includeEnhancement} is set.
     */
    public static final class DamageChannelFold {
        private double percentSum;
        private double gearFlat;
        private double progressionFlat;

        public void addPercent(@Nonnull Map<String, Double> contributions, boolean includeEnhancement) {
            for (Map.Entry<String, Double> e : contributions.entrySet()) {
                if (excluded(e.getKey(), includeEnhancement)) {
                    continue;
                }
                percentSum += e.getValue();
            }
        }

        public void addFlat(@Nonnull Map<String, Double> contributions, boolean includeEnhancement) {
            for (Map.Entry<String, Double> e : contributions.entrySet()) {
                String key = e.getKey();
                if (excluded(key, includeEnhancement)) {
                    continue;
                }
                // Keys classified as progression are added after the multipliers; all other flat
                // keys are added before the % bonus and get scaled by it.
                if (MmoStats.KeySegments.isProgressionKey(key)) {
                    progressionFlat += e.getValue();
                } else {
                    gearFlat += e.getValue();
                }
            }
        }

        private static boolean excluded(@Nonnull String key, boolean includeEnhancement) {
            return !includeEnhancement && MmoStats.KeySegments.isEnhancementBridgeKey(key);
        }

        public double percentSum() {
            return percentSum;
        }

        public double gearFlat() {
            return gearFlat;
        }

        public double progressionFlat() {
            return progressionFlat;
        }
    }

    /** Folds the global, skill and ability damage stats into the per-channel accumulator for one attack. */
    @Nonnull
    private static DamageChannelFold readDamageChannels(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nullable CombatWeaponUtil.CombatSkillResult combatSkill,
        @Nullable String abilityId,
        boolean includeEnhancement
    ) {
        DamageChannelFold fold = new DamageChannelFold();
        String skillId = combatSkill != null ? combatSkill.getSkillId() : null;
        // Global damage stats.
        fold.addPercent(StatModifierUtil.percentContributions(store, ref, "MMO_Damage"), includeEnhancement);
        fold.addFlat(StatModifierUtil.flatContributions(store, ref, "MMO_DamageFlat"), includeEnhancement);
        // Damage stats of the attacking skill.
        if (skillId != null) {
            fold.addPercent(StatModifierUtil.percentContributions(
                store, ref, MmoStats.damageStatId(skillId)), includeEnhancement);
            fold.addFlat(StatModifierUtil.flatContributions(
                store, ref, MmoStats.damageFlatStatId(skillId)), includeEnhancement);
        }
        // Damage stats of the ability.
        if (abilityId != null && !abilityId.isEmpty()) {
            fold.addPercent(StatModifierUtil.percentContributions(
                store, ref, MmoStats.abilityDamageStatId(abilityId)), includeEnhancement);
            fold.addFlat(StatModifierUtil.flatContributions(
                store, ref, MmoStats.abilityDamageFlatStatId(abilityId)), includeEnhancement);
        }
        return fold;
    }

    /**
     * Clamp a summed %-damage bonus once via the "hitdamage" ParamClampTable row, before it is fed to
     * {@link #foldBaseDamage}.
     */
    public static double clampHitPercent(double percentSum) {
        return ParamClampTable.getInstance().clampTotalPercent(HIT_DAMAGE_CLAMP_KEY, percentSum);
    }

    /** Conditional flat damage residual from the skill tree and mastery. */
    private static double conditionalFlatDamage(
        @Nonnull SkillComponent skills,
        @Nullable CombatWeaponUtil.CombatSkillResult combatSkill,
        @Nullable String abilityId,
        double selfHealthPct,
        double targetHealthPct
    ) {
        return SkillTreeService.getFlatDamageResidual(skills, combatSkill, abilityId, selfHealthPct, targetHealthPct)
            + MasteryService.getInstance().getConditionalDamageFlatResidual(
                skills, combatSkill, abilityId, selfHealthPct, targetHealthPct);
    }

    /**
     * Pure per-hit damage fold: the pre-percent flat is added to the base, then scaled by
     * {@code (1 + percentSum)}.
     */
    public static double foldBaseDamage(double base, double prePercentFlat, double percentSum) {
        return (base + prePercentFlat) * (1.0 + percentSum);
    }

    /**
     * A reduction never turns a landing hit (damage ≥ 1) into less than 1 damage; a hit below 1 stays
     * as reduced, floored at 0.
     */
    private static float keepLandingHitsLanding(float incoming, float reduced) {
        // Example: incoming 5 with 0.9 reduction gives 0.5, raised to 1; incoming 0.5 with 0.5
        // reduction stays 0.25.
        if (incoming >= 1f && reduced < 1f) {
            return 1f;
        }
        return Math.max(0f, reduced);
    }

    /**
     * Apply defense reduction to incoming damage.
     * Only reduces damage (ignores non-positive values).
     */
    private float applyDefenseReduction(Store<EntityStore> store, Ref<EntityStore> targetRef, float baseDamage) {
        SkillComponent skills = combatBonusSkills(store, targetRef);
        if (skills == null) {
            return baseDamage;
        }
        double defenseReduction = SkillTreeService.resolveDefenseReduction(store, targetRef, skills);
        if (defenseReduction <= 0) {
            return baseDamage;
        }

        // Armor penetration discounts the reduction, capped at the defense-reduction ceiling.
        double reduction = reductionWithArmorPen(
            defenseReduction, armorPenetrationOf(AbilityDamageOrigin.current()), defenseReductionCeiling());
        float reducedDamage = keepLandingHitsLanding(baseDamage, (float) (baseDamage * (1 - reduction)));
        float blockedDamage = baseDamage - reducedDamage;
        if (blockedDamage >= 1f && skills.isNotifEnabled(NotificationCategory.DEFENSE_BLOCK)) {
            notifyDefenseBlock(PlayerAccess.playerRef(store, targetRef), blockedDamage);
        }
        return reducedDamage;
    }

    /** Crit eligibility: an ability hit that disallows crits cannot crit; a hit without payload always can. */
    static boolean allowsCrit(@Nullable AbilityDamageOrigin.Payload origin) {
        return origin == null || origin.canCrit();
    }

    /** The ability-carried armor-penetration magnitude — 0 with no payload. */
    static double armorPenetrationOf(@Nullable AbilityDamageOrigin.Payload origin) {
        return origin == null ? 0.0 : origin.armorPenetration();
    }

    /**
     * Defense reduction discounted by armor penetration (clamped to [0, 1], 1 = full bypass), then
     * capped at {@code cap}.
     */
    static double reductionWithArmorPen(double defenseReduction, double armorPenetration, double cap) {
        // Negative penetration counts as none and values above 1 count as full bypass, so
        // reduction never grows from penetration.
        double pen = armorPenetration <= 0 ? 0.0 : Math.min(1.0, armorPenetration);
        return Math.min(defenseReduction * (1.0 - pen), cap);
    }

    /** Apply the target's fall-damage reduction. */
    private float applyFallDamageReduction(Store<EntityStore> store, Ref<EntityStore> targetRef, float baseDamage) {
        SkillComponent skills = combatBonusSkills(store, targetRef);
        if (skills == null) {
            return baseDamage;
        }
        double fallReduction = SkillTreeService.resolveFallDamageReduction(store, targetRef, skills);
        if (fallReduction <= 0) {
            return baseDamage;
        }
        // A reduction of 1 or more removes all fall damage; unlike defense, no 1-damage floor is
        // kept here.
        double reduction = Math.min(fallReduction, FULL_FALL_REDUCTION);
        float reducedDamage = (float) (baseDamage * (1 - reduction));
        float blockedDamage = baseDamage - reducedDamage;
        if (blockedDamage >= 1f && skills.isNotifEnabled(NotificationCategory.FALL_REDUCED)) {
            notifyFallReduction(PlayerAccess.playerRef(store, targetRef), blockedDamage);
        }
        return reducedDamage;
    }

    /** Heal the attacker by a percentage of damage dealt plus flat lifesteal. */
    private void applyLifesteal(
        Store<EntityStore> store,
        Ref<EntityStore> attackerRef,
        @Nonnull PlayerRef attackerPlayerRef,
        Ref<EntityStore> targetRef,
        float damageDealt,
        CombatWeaponUtil.CombatSkillResult combatSkill
    ) {
        SkillComponent skills = combatBonusSkills(store, attackerRef);
        if (skills == null) {
            return;
        }
        double lifesteal = SkillTreeService.resolveLifesteal(store, attackerRef, skills, combatSkill);
        double selfHealthPct = readHealthPct(store, attackerRef);
        double flatLifesteal = SkillTreeService.resolveFlatLifesteal(
            store, attackerRef, skills, combatSkill, selfHealthPct, 1.0);
        flatLifesteal += MasteryService.getInstance().getSwingFlatLifestealBonus(
            skills, combatSkill, selfHealthPct, 1.0);
        if (lifesteal <= 0 && flatLifesteal <= 0) {
            return;
        }
        // Example: 30 damage, 0.1 lifesteal and 2 flat heals 5.
        float healAmount = (float) (damageDealt * lifesteal + flatLifesteal);
        if (healAmount > 0) {
            StatModifierUtil.healEntity(store, attackerRef, healAmount);
            if (skills.isNotifEnabled(NotificationCategory.LIFESTEAL)) {
                notifyLifesteal(attackerPlayerRef, healAmount);
            }
        }
    }

    /** Health fraction clamped to [0,1]; 1.0 when the stat is unavailable or reading fails. */
    private static double readHealthPct(Store<EntityStore> store, Ref<EntityStore> ref) {
        try {
            EntityStatMap stats = store.getComponent(ref, EntityStatsModule.get().getEntityStatMapComponentType());
            if (stats == null) {
                return 1.0;
            }
            int idx = DefaultEntityStatTypes.getHealth();
            EntityStatValue val = stats.get(idx);
            if (val == null) {
                return 1.0;
            }
            float max = val.getMax();
            if (max <= 0.0F) {
                return 1.0;
            }
            float pct = val.get() / max;
            // Example: 50 of 200 health gives 0.25; overheal above max is read as 1.0.
            return pct < 0.0F ? 0.0F : (pct > 1.0F ? 1.0 : (double) pct);
        } catch (Throwable t) {
            return 1.0;
        }
    }

    private void notifyLifesteal(PlayerRef playerRef, float healAmount) {
        // A negative total means the throttle is holding this notification back, so nothing is
        // sent.
        double total = NotificationThrottle.accumulate(playerRef, "lifesteal", healAmount);
        if (total < 0) {
            return;
        }
        PacketHandler packetHandler = playerRef.getPacketHandler();
        Message msg = Msg.tr("notify.lifesteal", StatValueText.typed(total)).color(new Color(0x7FFF7F));
        NotificationUtil.sendNotification(packetHandler, msg);
    }

    private void notifyCriticalHit(PlayerRef playerRef, double critMultiplier) {
        double count = NotificationThrottle.accumulate(playerRef, "crit", 1);
        if (count < 0) {
            return;
        }
        PacketHandler packetHandler = playerRef.getPacketHandler();
        Message base = Msg.tr("notify.critical_hit", StatValueText.factor(critMultiplier));
        // Throttled crits are grouped, so the message shows a count suffix when more than one crit
        // was merged.
        Message msg = (count > 1 ? Msg.join(base, Msg.raw(" x"), Msg.num((long) count)) : base)
            .color(new Color(0xFF7F00));
        NotificationUtil.sendNotification(packetHandler, msg);
    }

    private void notifyDefenseBlock(@Nullable PlayerRef playerRef, float blockedDamage) {
        if (playerRef == null) {
            return;
        }
        double total = NotificationThrottle.accumulate(playerRef, "defense", blockedDamage);
        if (total < 0) {
            return;
        }
        PacketHandler packetHandler = playerRef.getPacketHandler();
        Message msg = Msg.tr("notify.defense_blocked", StatValueText.typed(total)).color(new Color(0x7F7FFF));
        NotificationUtil.sendNotification(packetHandler, msg);
    }

    private void notifyFallReduction(@Nullable PlayerRef playerRef, float blockedDamage) {
        if (playerRef == null) {
            return;
        }
        double total = NotificationThrottle.accumulate(playerRef, "fall", blockedDamage);
        if (total < 0) {
            return;
        }
        PacketHandler packetHandler = playerRef.getPacketHandler();
        Message msg = Msg.tr("notify.fall_reduced", StatValueText.typed(total)).color(new Color(0x7FFFFF));
        NotificationUtil.sendNotification(packetHandler, msg);
    }

    private void notifyAbilityArmedConsumed(PlayerRef playerRef, @Nullable String abilityId, double multiplier) {
        PacketHandler packetHandler = playerRef.getPacketHandler();
        Message abilityName = null;
        if (abilityId != null) {
            AbilityAsset ability = AbilityCatalog.getInstance().getAbility(abilityId);
            if (ability != null) {
                abilityName = Messages.abilityNameMsg(ability);
            }
        }
        if (abilityName == null) {
            abilityName = Msg.tr("ability.armed_consumed.fallback");
        }
        Message msg = Msg.tr("notify.ability_armed_consumed", abilityName, StatValueText.factor(multiplier))
            .color(new Color(0xFFAA00));
        NotificationUtil.sendNotification(packetHandler, msg);
    }

    private void notifyComboFinisher(PlayerRef playerRef, double bonusDamage) {
        double total = NotificationThrottle.accumulate(playerRef, "combo", bonusDamage);
        if (total < 0) {
            return;
        }
        PacketHandler packetHandler = playerRef.getPacketHandler();
        Message msg = Msg.tr("notify.combo_damage", StatValueText.typed(total)).color(new Color(0xFF7FCF));
        NotificationUtil.sendNotification(packetHandler, msg);
    }

    /** Resolve the attacker's entity ref from the damage source, or null when there is none. */
    @Nullable
    private static Ref<EntityStore> resolveAttackerRef(Damage.Source source) {
        if (source instanceof Damage.EntitySource es) {
            return es.getRef();
        } else if (source instanceof Damage.ProjectileSource ps) {
            return ps.getRef();
        }
        return null;
    }

    /**
     * Resolve the skill for an attack: the first usable entry of the ability origin's {@code xpSkills},
     * where {@code $HELD} stands for the held-weapon skill. A {@code $HELD} entry is skipped when nothing
     * resolves, when it resolves to {@code UNARMED}, or when the skill is in the origin's
     * {@code heldExclude}. Without a usable entry, the held-weapon skill is used.
     */
    @Nullable
    private CombatWeaponUtil.CombatSkillResult resolveCombatSkillForDamage(Store<EntityStore> store, Ref<EntityStore> attackerRef) {
        AbilityDamageOrigin.Payload origin = AbilityDamageOrigin.current();
        // An origin with an empty skill list falls straight back to the held weapon.
        if (origin != null && !origin.xpSkills().isEmpty()) {
            for (String entry : origin.xpSkills()) {
                if (entry == null || entry.isEmpty()) {
                    continue;
                }
                // $HELD matches case-insensitively; any other non-empty entry is used as a skill
                // id as written, without checking it.
                if ("$HELD".equalsIgnoreCase(entry)) {
                    CombatWeaponUtil.CombatSkillResult held = CombatWeaponUtil.resolveCombatSkill(store, attackerRef);
                    if (held == null) {
                        continue;
                    }
                    String heldId = held.getSkillId();
                    if (heldId != null
                        && !"UNARMED".equalsIgnoreCase(heldId)
                        && !origin.heldExclude().contains(heldId)) {
                        return held;
                    }
                } else {
                    return CombatWeaponUtil.CombatSkillResult.of(entry);
                }
            }
            // No usable entry: fall back to the held-weapon skill.
            return CombatWeaponUtil.resolveCombatSkill(store, attackerRef);
        }
        return CombatWeaponUtil.resolveCombatSkill(store, attackerRef);
    }
}
