package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.damage.HitTags;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.util.EntityIdentifierUtil;
import com.eltavan.common.util.HostilityUtil;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.damage.DeployableAttribution;
import com.eltavan.mmoskilltree.ability.damage.DotDamageSource;
import com.eltavan.mmoskilltree.ability.damage.LethalHitAttribution;
import com.eltavan.mmoskilltree.ability.damage.MmoDamageSource;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.config.MobKillXpConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.config.defaults.xp.FishMobPatterns;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.skill.CombatXpMode;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skill.TriggerType;
import com.eltavan.mmoskilltree.statistics.StatisticsService;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;
import com.eltavan.mmoskilltree.util.DamageUtil;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Unified combat/damage event system.
 * Handles both XP awarding (for configured combat modes) and trigger processing (procs).
 */
public class CombatXpEventSystem extends DamageEventSystem {

    /**
     * Runs in the inspect-damage group, so it only reacts to damage and never changes it; XP and
     * triggers follow the hit rather than altering its amount.
     */
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getInspectDamageGroup();
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // Matches every entity, because victims can be players, mobs, projectiles or deployables
        // and each is filtered inside the handler.
        return Query.any();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull com.hypixel.hytale.server.core.modules.entity.damage.Damage damage) {
        // Clear the ability damage origin even on an early return so it never leaks onto the next hit.
        try {
            handleDamageEvent(index, chunk, store, commandBuffer, damage);
        } finally {
            AbilityDamageOrigin.clear();
        }
    }

    private void handleDamageEvent(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
            @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull com.hypixel.hytale.server.core.modules.entity.damage.Damage damage) {

        // Cancelled hits award no XP, fire no triggers and record no statistics.
        if (damage.isCancelled()) {
            return;
        }

        float damageAmount = damage.getAmount();
        // Zero or negative damage is ignored entirely, so a fully absorbed hit counts as nothing.
        if (damageAmount <= 0) {
            return;
        }

        Ref<EntityStore> targetRef = chunk.getReferenceTo(index);
        PlayerRef targetPlayerRef = PlayerAccess.playerRef(store, targetRef);

        // An invulnerable victim yields no XP, triggers or damage-taken statistics, even for a
        // player target.
        Invulnerable invulnerable = store.getComponent(targetRef, Invulnerable.getComponentType());
        if (invulnerable != null) return;

        // Fall damage is only handled when no attacker resolves; a fall with an entity source
        // takes the attacker path instead.
        boolean isFallDamage = DamageUtil.isCause(damage, "FALL");

        Damage.Source source = damage.getSource();
        String attackerMobId = null; // Mob id used for TAKE_DAMAGE trigger matching
        // Only entity and projectile sources give an attacker; environmental causes leave this
        // null.
        Ref<EntityStore> attackerRef = resolveAttackerRef(source);

        // Skills credited when the hit came from a player-owned deployable redirected to its owner.
        List<String> deployableXpSkills = null;

        if (attackerRef != null) {
            PlayerRef attackerPlayerRef = PlayerAccess.playerRef(store, attackerRef);

            // A non-player attacker that is a player-owned deployable is redirected to its owner.
            if (attackerPlayerRef == null) {
                // A redirect is only honoured when its owner resolves to a player; otherwise the
                // deployable stays a mob attacker and is matched by mob id.
                DeployableAttribution.OwnerRedirect redirect =
                        DeployableAttribution.resolveOwner(store, attackerRef);
                if (redirect != null && redirect.ownerRef() != null) {
                    PlayerRef ownerPlayerRef = PlayerAccess.playerRef(store, redirect.ownerRef());
                    if (ownerPlayerRef != null) {
                        attackerRef = redirect.ownerRef();
                        attackerPlayerRef = ownerPlayerRef;
                        // Skills carried on the redirect win over the skills stored in the
                        // tracker; an empty list counts as absent.
                        if (redirect.xpSkills() != null && !redirect.xpSkills().isEmpty()) {
                            deployableXpSkills = redirect.xpSkills();
                        } else {
                            // Fall back to the skills recorded for the deployable.
                            DeployableAttribution.Entry entry =
                                    DeployableAttribution.getInstance().peek(redirect.deployableUuid());
                            if (entry != null && !entry.xpSkills().isEmpty()) {
                                deployableXpSkills = entry.xpSkills();
                            }
                        }
                    }
                }
            }

            // The mob id is set only for non-player attackers, so TAKE_DAMAGE keys on the mob id
            // for mob hits and on the damage cause otherwise.
            if (attackerPlayerRef == null) {
                attackerMobId = EntityIdentifierUtil.getMobId(store, attackerRef);
            }

            if (attackerPlayerRef != null) {
                // Attacker is a player — route XP to their skills based on configured mode

                String targetEntityType = getEntityType(chunk, store, targetRef);

                // Blacklisted and fish targets still reach the TAKE_DAMAGE handling below, because
                // these branches skip only the XP block and do not return.
                if (isEntityBlacklistedForCombatXp(targetEntityType)) {
                    // Skip XP for blacklisted entities
                } else if (isFishMobWithFishingIntegration(targetEntityType)) {
                    // Fish mobs are left to the fishing integration
                } else combatXp: {
                    MobKillXpConfig mobKillXpConfig = MobKillXpConfig.getInstance();

                    // XP zero-out: explicit mob entry with 0 XP suppresses all combat XP
                    if (mobKillXpConfig.hasExplicitMatch(targetEntityType) && mobKillXpConfig.getXpForMob(targetEntityType) <= 0) {
                        break combatXp;
                    }

                    // Friendly-fire gate: for mobs with no explicit XP entry,
                    // only award XP for hostile mobs.
                    if (!mobKillXpConfig.hasExplicitMatch(targetEntityType)
                            && !HostilityUtil.isHostileTowards(store, targetRef, attackerRef)) {
                        break combatXp;
                    }

                    CombatXpMode mode = SkillConfig.getInstance().getCombatXpMode();

                    switch (mode) {
                        // DAMAGE_PLUS_KILL gives the same per-hit XP here as DAMAGE_BASED;
                        // whatever it adds on kills is not handled in this class.
                        case DAMAGE_BASED, DAMAGE_PLUS_KILL:
                            handleDamageBasedXp(store, commandBuffer, attackerRef, attackerPlayerRef, targetRef,
                                    targetPlayerRef != null, damageAmount, damage, deployableXpSkills);
                            break;
                        case PER_HIT:
                            // Deployable-sourced hits don't fire DEAL_DAMAGE triggers.
                            if (deployableXpSkills == null) {
                                handlePlayerDealsDamage(store, commandBuffer, attackerRef, damage);
                            }
                            break;
                        default:
                            break;
                    }

                    // Fire DEAL_DAMAGE as a progress objective.
                    if (targetEntityType != null) {
                        // Progress is counted in whole damage points; 2.4 rounds to 2 and 2.6 to
                        // 3, with the floor at zero.
                        ProgressEvents.fire(store, commandBuffer, attackerRef,
                                ObjectiveType.DEAL_DAMAGE, targetEntityType, null,
                                Math.max(0L, Math.round(damageAmount)));
                    }
                } // close blacklist else block
            }
        } else if (targetPlayerRef != null && isFallDamage) {
            // Fall damage has no attacker reference
            handleFallDamage(store, commandBuffer, targetRef);
        }

        // Check for TAKE_DAMAGE trigger when a player takes damage
        if (targetPlayerRef != null) {
            // Record damage-taken statistics.
            StatisticsService.getInstance().onTakeDamage(store, targetRef,
                    Math.max(0L, Math.round(damageAmount)));
            // Runs for player victims in every combat mode, including hits from other players.
            handlePlayerTakesDamage(store, commandBuffer, targetRef, damage, attackerMobId);
        }
    }

    /**
     * Awards XP based on damage dealt (damage-based combat XP modes).
     */
    private void handleDamageBasedXp(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer,
            Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, Ref<EntityStore> targetRef, boolean victimIsPlayer,
            float damageAmount, @Nonnull com.hypixel.hytale.server.core.modules.entity.damage.Damage damage,
            @Nullable List<String> deployableXpSkills) {
        // XP goes to a player entity that has a SkillComponent; a redirected owner that is missing
        // either gets nothing.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;

        SkillComponent skills = store.getComponent(ref, SkillComponent.TYPE);
        if (skills == null) return;

        // One point of damage gives one XP to each credited skill, so a 7.5 damage hit routed to
        // two skills gives 7.5 XP to each.
        double xpAmount = damageAmount;
        if (xpAmount <= 0) return;

        // A native DoT tick credits only the skill mapped from its hit tags and never falls
        // through to the held-weapon routing below.
        if (MmoDamageSource.isNativeDotTick(damage.getSource())) {
            String mappedSkill = CombatWeaponUtil.resolveCombatSkillFromHitTags(HitTags.of(damage));
            if (mappedSkill != null) {
                List<String> resolved = awardXpToSkills(store, ref, skills, player,
                        List.of(mappedSkill), List.of(), xpAmount);
                recordLethalHitAttribution(store, targetRef, victimIsPlayer, playerRef, resolved);
            }
            return;
        }

        // Precedence (highest first):
        //  1. The per-hit ability origin set by the casting path.
        AbilityDamageOrigin.Payload origin = AbilityDamageOrigin.current();
        // An origin with an empty skill list does not stop the search and falls through to the
        // next source.
        if (origin != null && !origin.xpSkills().isEmpty()) {
            List<String> resolved = awardXpToSkills(store, ref, skills, player,
                    origin.xpSkills(), origin.heldExclude(), xpAmount);
            recordLethalHitAttribution(store, targetRef, victimIsPlayer, playerRef, resolved);
            return;
        }

        // 1.5 Origin skills stamped on a DoT damage source.
        DotDamageSource.Origin dotOrigin = DotDamageSource.originOf(damage.getSource());
        if (dotOrigin != null && !dotOrigin.xpSkills().isEmpty()) {
            List<String> resolved = awardXpToSkills(store, ref, skills, player,
                    dotOrigin.xpSkills(), List.of(), xpAmount);
            recordLethalHitAttribution(store, targetRef, victimIsPlayer, playerRef, resolved);
            return;
        }

        // 2. Tracked deployable owner routing.
        if (deployableXpSkills != null && !deployableXpSkills.isEmpty()) {
            // Deployable XP is not recorded for lethal-hit attribution, unlike the other routes.
            awardXpToSkills(store, ref, skills, player, deployableXpSkills, List.of(), xpAmount);
            return;
        }

        // 2.5 Hit tagged with an ability: credit that ability's xpRouting skills.
        String taggedAbilityId = AbilityCatalog.getInstance().abilityIdForHit(damage);
        if (taggedAbilityId != null) {
            AbilityAsset taggedAbility = AbilityCatalog.getInstance().getAbility(taggedAbilityId);
            AbilityAsset.XpRouting routing = taggedAbility != null ? taggedAbility.getXpRouting() : null;
            String[] taggedSkills = routing != null ? routing.getSkills() : null;
            // An ability tag without routing skills falls through to the tag and cause mapping,
            // then to the held weapon.
            if (taggedSkills != null && taggedSkills.length > 0) {
                String[] heldExclude = routing.getExcludeSkills();
                List<String> resolved = awardXpToSkills(store, ref, skills, player,
                        List.of(taggedSkills), heldExclude != null ? List.of(heldExclude) : List.of(),
                        xpAmount);
                recordLethalHitAttribution(store, targetRef, victimIsPlayer, playerRef, resolved);
                return;
            }
        }

        // 3. Hit-tag / damage-cause mapping.
        String skillId = mappedDamageSkill(damage);
        // The held weapon is consulted only when neither the hit tags nor the damage cause map to
        // a skill.
        if (skillId == null) {
            // No mapped tag or cause: defer to the held weapon.
            skillId = resolveHeldWeaponSkill(player);
        }
        if (skillId == null) return;
        // Permission is checked only for the final single skill here; the list-based routes check
        // each entry inside awardXpToSkills.
        if (!PermissionUtil.canGainSkillXpByName(player, skillId)) return;

        SkillService.addXpByName(store, ref, skills, skillId, xpAmount);
        recordLethalHitAttribution(store, targetRef, victimIsPlayer, playerRef, List.of(skillId));
    }

    /**
     * Credits {@code xpAmount} to each skill in {@code skillEntries}, resolving the {@code $HELD}
     * sentinel to the player's held weapon skill (skipping the entry when that skill is in
     * {@code heldExclude} or the player holds no weapon). Every skill is gated through
     * {@link PermissionUtil#canGainSkillXpByName}. Returns the skill ids actually credited.
     */
    @Nonnull
    private List<String> awardXpToSkills(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull SkillComponent skills, @Nonnull Player player,
            @Nonnull List<String> skillEntries, @Nonnull List<String> heldExclude, double xpAmount) {
        List<String> resolved = new ArrayList<>(skillEntries.size());
        for (String entry : skillEntries) {
            String skillId;
            // The sentinel is matched without regard to case, so "$held" also resolves to the held
            // weapon.
            if ("$HELD".equalsIgnoreCase(entry)) {
                skillId = resolveHeldWeaponSkill(player);
                // The exclude list applies only to a skill resolved from the sentinel; the same
                // skill named directly is still credited.
                if (skillId == null || heldExclude.contains(skillId)) continue;
            } else {
                skillId = entry;
            }
            if (skillId == null || !PermissionUtil.canGainSkillXpByName(player, skillId)) continue;
            SkillService.addXpByName(store, ref, skills, skillId, xpAmount);
            // Repeated entries are credited once per entry, and a skill can appear twice in the
            // returned list.
            resolved.add(skillId);
        }
        return resolved;
    }

    /**
     * Records the credited skills against the victim in {@link LethalHitAttribution} so a later lethal
     * hit can attribute kill XP. No-op for a player victim, an empty skill set, or an attacker without a UUID.
     */
    private static void recordLethalHitAttribution(@Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> targetRef, boolean victimIsPlayer,
            @Nonnull PlayerRef attackerPlayerRef, @Nonnull List<String> resolvedSkills) {
        // Player victims never get kill attribution here, so PvP kills are not credited through
        // this record.
        if (resolvedSkills.isEmpty() || victimIsPlayer) return;
        UUID attackerUuid = attackerPlayerRef.getUuid();
        if (attackerUuid == null) return;
        UUIDComponent victimUuidComponent = store.getComponent(targetRef, UUIDComponent.getComponentType());
        if (victimUuidComponent == null) return;
        // The attribution lasts 3000 ms, so a kill within about three seconds of the last credited
        // hit can use these skills.
        LethalHitAttribution.getInstance().record(victimUuidComponent.getUuid(), attackerUuid,
                resolvedSkills, LethalHitAttribution.DEFAULT_TTL_MS);
    }

    /**
     * Resolves the combat skill of the player's held item via {@link CombatWeaponUtil},
     * or null when the held item maps to no combat skill.
     */
    @Nullable
    private static String resolveHeldWeaponSkill(@Nonnull Player player) {
        ItemStack activeItem = PlayerAccess.activeHotbarItem(player);
        CombatWeaponUtil.CombatSkillResult result = CombatWeaponUtil.resolveCombatSkillFromItem(activeItem);
        // Assumes resolveCombatSkillFromItem always returns a result object, including when the
        // active item is null.
        return result.getSkillId();
    }

    /**
     * Maps a damage event to a combat skill id from its HitTags, falling back to its damage cause.
     * Returns null when neither maps to a skill.
     */
    @Nullable
    private static String mappedDamageSkill(@Nonnull Damage damage) {
        String skillId = CombatWeaponUtil.resolveCombatSkillFromHitTags(HitTags.of(damage));
        // Tags take precedence over the cause; the cause is used only when no tag maps.
        return skillId != null ? skillId : CombatWeaponUtil.resolveCombatSkillFromDamageCause(causeIdOf(damage));
    }

    /**
     * The routing key for a combat event: the first matching tag key, else the cause key.
     * Null when neither resolves.
     */
    @Nullable
    private static String routingKeyFor(@Nonnull Damage damage, @Nonnull TriggerType trigger) {
        String tagKey = tagRoutingKey(damage, trigger);
        if (tagKey != null) return tagKey;
        String causeId = causeIdOf(damage);
        // An empty cause id gives no cause key, so the caller falls back to its own default.
        return (causeId != null && !causeId.isEmpty())
                ? CombatWeaponUtil.routingKey(trigger, "cause:", List.of(causeId))
                : null;
    }

    /**
     * The first {@code tag:} routing key among the hit's tags, or null when none resolves.
     */
    @Nullable
    private static String tagRoutingKey(@Nonnull Damage damage, @Nonnull TriggerType trigger) {
        // Tags are tried in order and the first one that maps wins, so tag order decides ties.
        for (String tag : HitTags.of(damage)) {
            String tagKey = CombatWeaponUtil.routingKey(trigger, "tag:", List.of(tag));
            if (tagKey != null) return tagKey;
        }
        return null;
    }

    /**
     * Check for DEAL_DAMAGE trigger when a player attacks something.
     *
     * <p>A routed tag/cause key takes priority; otherwise the held item's damage identifier is used.
     */
    private void handlePlayerDealsDamage(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer,
            Ref<EntityStore> ref, com.hypixel.hytale.server.core.modules.entity.damage.Damage damage) {

        // 1. Try a source-specific (tag/cause) routed key first.
        boolean nativeTick = MmoDamageSource.isNativeDotTick(damage.getSource());
        // A native DoT tick is keyed only by its own tags and never falls to the weapon layer below.
        String routedKey = nativeTick ? tagRoutingKey(damage, TriggerType.DEAL_DAMAGE_PHYSICAL)
                : routingKeyFor(damage, TriggerType.DEAL_DAMAGE_PHYSICAL);
        if (routedKey != null) {
            SkillService.processTrigger(store, commandBuffer, ref, routedKey, TriggerType.DEAL_DAMAGE_PHYSICAL);
            return;
        }
        // A DoT tick with no matching tag fires no DEAL_DAMAGE trigger at all.
        if (nativeTick) return;

        // 2. No routed key — fall back to the held-item identifier.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;

        ItemStack activeItem = PlayerAccess.activeHotbarItem(store, ref);
        String holdingItem = activeItem != null ? activeItem.getItemId() : null;

        // Holding nothing passes null to damageXpIdentifier, which is left to decide the key for
        // an empty hand.
        String identifier = CombatWeaponUtil.damageXpIdentifier(holdingItem);
        TriggerType trigger = TriggerType.DEAL_DAMAGE_PHYSICAL;
        SkillService.processTrigger(store, commandBuffer, ref, identifier, trigger);
    }

    /**
     * Check for TAKE_DAMAGE trigger when a player takes damage.
     *
     * <p>Uses the attacking mob's identifier if available,
     * falling back to the damage cause identifier (e.g., "Physical").
     */
    private void handlePlayerTakesDamage(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer,
            Ref<EntityStore> ref, com.hypixel.hytale.server.core.modules.entity.damage.Damage damage,
            @Nullable String attackerMobId) {
        // A native DoT tick routes on its tag/cause key when one resolves.
        String identifier = MmoDamageSource.isNativeDotTick(damage.getSource())
                ? routingKeyFor(damage, TriggerType.TAKE_DAMAGE) : null;
        // For non-tick hits, or ticks with no key, the attacker's mob id wins over the cause.
        if (identifier == null) {
            identifier = attackerMobId != null ? attackerMobId : getDamageCauseIdentifier(damage);
        }
        SkillService.processTrigger(store, commandBuffer, ref, identifier, TriggerType.TAKE_DAMAGE);
    }

    /**
     * Check for FALL_DAMAGE trigger.
     */
    private void handleFallDamage(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer,
            Ref<EntityStore> ref) {
        // The fixed "Fall" key is what FALL_DAMAGE trigger configs must match.
        SkillService.processTrigger(store, commandBuffer, ref, "Fall", TriggerType.FALL_DAMAGE);
    }

    /**
     * Gets the damage cause identifier for trigger matching.
     */
    private String getDamageCauseIdentifier(com.hypixel.hytale.server.core.modules.entity.damage.Damage damage) {
        String causeId = causeIdOf(damage);
        // "Physical" is used when no cause can be read from the event.
        return causeId != null ? causeId : "Physical";
    }

    /** The damage-cause id, or null when the event carries no recoverable cause. */
    @Nullable
    private static String causeIdOf(@Nonnull Damage damage) {
        DamageCause cause = DamageUtil.causeOf(damage);
        return cause != null ? cause.getId() : null;
    }

    /**
     * Gets the entity type from the victim's archetype.
     * Used for projectile/deployable detection and general entity type matching.
     */
    @Nullable
    private String getEntityType(ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
            Ref<EntityStore> ref) {
        // Type detection relies on the archetype's toString text; any failure is logged and falls
        // back to the mob id.
        try {
            Archetype<EntityStore> archetype = chunk.getArchetype();
            if (archetype != null) {
                String archetypeInfo = archetype.toString();
                // Projectile is tested before Deployable, so an archetype whose text matches both
                // is reported as a projectile.
                if (archetypeInfo.contains("Projectile")) {
                    return "Projectile";
                }
                if (archetypeInfo.contains("DeployableComponent")) {
                    return "Deployable";
                }
            }
        } catch (Exception e) {
            SafeLog.warn("Failed to get entity type: " + e.getMessage());
        }

        // Fall back to mob type identifier
        return EntityIdentifierUtil.getMobId(store, ref);
    }

    private boolean isEntityBlacklistedForCombatXp(@Nullable String entityType) {
        // Null or empty types are never blacklisted, so unidentifiable targets still go through
        // the XP checks.
        if (entityType == null || entityType.isEmpty()) {
            return false;
        }
        // Always blacklist "Projectile" — it's a reserved flag set by getEntityType()
        // for projectile entities and must never receive combat XP
        if (entityType.equals("Projectile")) {
            return true;
        }
        return SkillConfig.getInstance().isEntityBlacklisted(entityType);
    }

    /**
     * True if this entity is a fish mob and the Fishing integration is active.
     */
    private boolean isFishMobWithFishingIntegration(@Nullable String entityType) {
        // Fish mobs are skipped only while a fishing integration is active; without one they give
        // normal combat XP.
        return entityType != null
            && FishMobPatterns.isFishMob(entityType)
            && IntegrationRegistry.getInstance().hasActiveIntegration(IntegrationDomain.FISHING);
    }

    @Nullable
    private static Ref<EntityStore> resolveAttackerRef(Damage.Source source) {
        // A projectile source yields the shooter's ref from getRef, so ranged hits credit the
        // shooter the same way melee hits do.
        if (source instanceof Damage.EntitySource es) {
            return es.getRef();
        }
        if (source instanceof Damage.ProjectileSource ps) {
            return ps.getRef();
        }
        return null;
    }
}
