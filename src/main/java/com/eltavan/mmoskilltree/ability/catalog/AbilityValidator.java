/*
 * Checks the loaded ability catalog and reports content problems as a list of findings instead of
 * throwing. Each ability goes through identity, cooldown/cost and presentation checks. Its Body
 * interaction chain is then walked once, and that one ChainWalk feeds every per-node check:
 * client-waiting layering, damage causes, deployables, gates, icons, describers, animations and
 * presentation sites. The loop also builds cross-ability state: passive flags, MmoNum param keys,
 * the walks themselves and AoE config owners. After the loop, whole-catalog checks use that state:
 * unlock placement, modifier param keys, ADD_STEP anchors and shared AoE configs. Asset lookups
 * return null when a store cannot answer, and that outcome never produces a finding.
 */
package com.eltavan.mmoskilltree.ability.catalog;

import com.hypixel.hytale.builtin.deployables.config.DeployableConfig;
import com.hypixel.hytale.builtin.deployables.config.DeployableSpawner;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.ItemAnimation;
import com.hypixel.hytale.protocol.ModelTrail;
import com.hypixel.hytale.protocol.MovementEffects;
import com.hypixel.hytale.server.core.asset.type.camera.CameraEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.ApplicationEffects;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.itemanimation.config.ItemPlayerAnimations;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSystem;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.InteractionEffects;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.DamageEntityInteraction;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.eltavan.common.interaction.ChainNode;
import com.eltavan.common.interaction.ChainWalk;
import com.eltavan.common.interaction.ChainWalker;
import com.eltavan.common.validation.Finding;
import com.eltavan.common.validation.ValidationReport;
import com.eltavan.mmoskilltree.ability.effect.SchooledDeployableAoeConfig;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierRegistry;
import com.eltavan.mmoskilltree.ability.modifier.ParamClampTable;
import com.eltavan.mmoskilltree.ability.modifier.ParamKeys;
import com.eltavan.mmoskilltree.ability.util.AbilityCostUtil;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.asset.type.Presentation;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.feedback.FeedbackEvent;
import com.eltavan.mmoskilltree.interaction.MmoCastAbilityInteraction;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.mastery.MasteryNode;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;
import com.eltavan.mmoskilltree.util.JarResources;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.validation.ContentAudit;
import com.eltavan.mmoskilltree.validation.ValidationChecks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Never instantiated; every check is a static method that appends to a list the caller owns. The
 * only mutable static state is the lazily built cache of jar-shipped ability ids.
 */
public final class AbilityValidator {

    /**
     * Tag stamped on every finding; it is also the key ContentAudit uses to label and log this
     * domain.
     */
    static final String DOMAIN = "ability";

    /**
     * 20 × 60,000 = 1,200,000 ms, which is 20 minutes. It is only the fallback handed to
     * ParamClampTable.maxOr for the cooldownMs key; MAX_SANE_COST_AMOUNT plays the same role for
     * the cost key.
     */
    private static final long MAX_SANE_COOLDOWN_MS = 20L * 60_000L;
    private static final int MAX_SANE_COST_AMOUNT = 200_000;
    /**
     * Depth and node bounds handed to ChainWalker.walk. The BODY_DEPTH_EXCEEDED and
     * BODY_NODE_LIMIT_EXCEEDED messages print these constants, so the text follows any change.
     */
    private static final int MAX_DEPTH = 64;
    private static final int MAX_NODES = 512;
    /**
     * Compared with equals against a class's package name, so only classes directly in this
     * package count as the mod's interaction types; classes in subpackages such as the param
     * package do not.
     */
    private static final String MMO_TYPE_PACKAGE = "com.eltavan.mmoskilltree.interaction";
    /**
     * The STARTDELAY_OUT_OF_BOUNDS message spells "5.0" literally, so that text does not follow
     * this constant.
     */
    private static final float MAX_START_DELAY = 5.0f;
    /**
     * Reflective MmoNum scans start at depth 0 on the interaction and stop once depth exceeds 3.
     * The interaction itself plus three nested levels of mod-owned objects are therefore examined.
     */
    private static final int MAX_PARAM_KEY_FIELD_DEPTH = 3;
    /**
     * Reflective scans recurse only into values whose package starts with this prefix. Engine
     * objects, strings, arrays and java.util collections are never descended into, even when they
     * hold mod objects.
     */
    private static final String MOD_PACKAGE_PREFIX = "com.eltavan.mmoskilltree";
    private static final String JAR_ABILITIES_DIR = "/Server/MMOSkillTree/Abilities";
    @Nullable
    private static volatile Set<String> jarAbilityIds;
    /**
     * Minimum RunTime, in the seconds used by getRunTime, for the last timed node after a
     * leap-slam landing.
     */
    private static final float MIN_TERMINAL_RUN_TIME = 0.2f;
    /**
     * Depth cap shared by the particle-ref and Presentation-group scans; the counting is the same
     * as for MAX_PARAM_KEY_FIELD_DEPTH.
     */
    private static final int MAX_PARTICLE_FIELD_DEPTH = 3;

    private AbilityValidator() {}

    @Nonnull
    public static List<Finding> validate() {
        try {
            List<Finding> out = validate(
                AbilityCatalog.getInstance().all(),
                collectAuthoredParamKeys(),
                collectAbilityUnlockRewardIds(),
                collectAuthoredAddStepModifiers());
            // Engine-global cross-check (no ability id), outside the per-ability walk.
            checkEntityEffectMovementLeaves(out);
            return out;
        } catch (Throwable t) {
            SafeLog.warn("Ability validation aborted: " + t.getMessage());
            return new ArrayList<>();
        }
    }

    @Nonnull
    public static List<Finding> validate(@Nonnull Map<String, AbilityAsset> abilities,
                                         @Nonnull Set<String> authoredParamKeys,
                                         @Nonnull Set<String> abilityUnlockRewardIds) {
        return validate(abilities, authoredParamKeys, abilityUnlockRewardIds, java.util.List.of());
    }

    @Nonnull
    public static List<Finding> validate(@Nonnull Map<String, AbilityAsset> abilities,
                                         @Nonnull Set<String> authoredParamKeys,
                                         @Nonnull Set<String> abilityUnlockRewardIds,
                                         @Nonnull List<AbilityModifier> addStepModifiers) {
        List<Finding> out = new ArrayList<>();
        Set<String> nonPassiveIds = new LinkedHashSet<>();
        // Computed once before the loop because each ability's cast-ability guardrail check needs
        // to know whether that ability is unlock-placed. The ids are lower-cased here.
        Set<String> unlockReferencedIds = referencedUnlockIds(abilityUnlockRewardIds);
        Set<String> bodyParamKeys = new LinkedHashSet<>();
        // A walk that threw is stored as a null value. checkAddStepModifiers then skips anchor
        // verification for that target instead of reporting a missing anchor.
        Map<String, ChainWalk> walksByAbilityId = new HashMap<>();
        // AoE config instances reachable from each Body, keyed by identity, mapped to the abilities
        // that reference them; checkAoeAttribution (after this loop) warns on shared instances.
        Map<Object, Set<String>> aoeConfigOwners = new IdentityHashMap<>();
        for (Map.Entry<String, AbilityAsset> e : abilities.entrySet()) {
            String id = e.getKey();
            AbilityAsset asset = e.getValue();
            String label = "Ability '" + id + "'";
            checkIdentity(out, id, asset);
            checkCooldownAndCost(out, id, asset);
            checkPresentation(out, label, id, asset.getPresentation(), "Presentation", true, asset);
            // Null means the walk threw; no Body check runs for that ability and nothing reports
            // it. A blank Body still yields a non-null unresolved walk, so MISSING_BODY is
            // reported.
            ChainWalk walk = walkBody(asset);
            walksByAbilityId.put(id, walk);
            if (walk != null) {
                checkBodyIntegrity(out, label, id, asset, walk);
                // Integrity problems are reported for any non-null walk, but the node-reading
                // checks need a resolved root. A walk that resolved yet hit a cycle or a limit
                // still reaches them with whatever nodes it collected.
                if (walk.rootResolved()) {
                    collectBodyParamKeys(walk, bodyParamKeys);
                    checkLayering(out, label, id, walk);
                    checkCauses(out, label, id, walk);
                    checkDeployables(out, label, id, walk);
                    checkCastAbilityGuardrails(out, label, id, walk, unlockReferencedIds.contains(id));
                    checkArmNextHitMomentumBranch(out, label, id, walk);
                    checkDanglingGateKeys(out, label, id, walk);
                    checkEffectStatusIcons(out, label, id, walk);
                    checkSelectorReachability(out, label, id, walk);
                    checkDescriberCoverage(out, label, id, walk);
                    checkLeapSlamPresentationParity(out, label, id, walk);
                    checkBodyOneShotParticleBounds(out, label, id, walk);
                    checkNodePresentationGroups(out, label, id, walk);
                    checkAnimationResolution(out, label, id, asset, walk);
                    checkStartDelayBounds(out, label, id, walk);
                    collectAoeConfigOwners(walk, id, aoeConfigOwners);
                }
            }
            // Passive abilities are left out of the orphan check. They are still validated and
            // still checked as unlock reward targets.
            if (!isPassive(asset)) {
                nonPassiveIds.add(id);
            }
        }
        // These checks read the whole-catalog state, so they must stay after the loop. Moving them
        // inside it would judge each ability against a partial set.
        checkUnlockPlacement(out, abilities.keySet(), nonPassiveIds, abilityUnlockRewardIds, unlockReferencedIds);
        checkModifierParamKeys(out, authoredParamKeys, bodyParamKeys);
        checkAddStepModifiers(out, abilities, addStepModifiers, walksByAbilityId);
        checkAoeAttribution(out, aoeConfigOwners);
        return out;
    }

    private static void checkIdentity(@Nonnull List<Finding> out, @Nonnull String id,
                                      @Nonnull AbilityAsset asset) {
        if (id.isBlank()) {
            out.add(Finding.error(DOMAIN, "BLANK_ABILITY_ID", "An ability has a blank id", id));
            return;
        }
        String label = "Ability '" + id + "'";
        AbilityAsset.Identity identity = asset.getIdentity();
        if (identity == null) {
            out.add(Finding.error(DOMAIN, "MISSING_IDENTITY",
                label + " has no Identity group (no display name/description can ever render)", id));
            return;
        }
        if (identity.getTitleKey() == null || identity.getTitleKey().isBlank()) {
            out.add(Finding.error(DOMAIN, "BLANK_TITLE_KEY",
                label + " has a blank Identity.TitleKey (its display name can never resolve)", id));
        }
        if (identity.getDescriptionKey() == null || identity.getDescriptionKey().isBlank()) {
            out.add(Finding.warning(DOMAIN, "BLANK_DESCRIPTION_KEY",
                label + " has a blank Identity.DescriptionKey", id));
        }
        if (identity.getLegacyPassive() != null) {
            out.add(Finding.warning(DOMAIN, "IDENTITY_PASSIVE_LEGACY",
                label + " authors the legacy Identity.Passive leaf, which nothing reads - "
                    + "passivity derives from the PassiveTrigger group's presence (author a PassiveTrigger to make an "
                    + "ability passive; remove the Passive leaf)", id));
        }
    }

    /**
     * Passivity comes from AbilityAsset.isPassive. The legacy Identity.Passive leaf that
     * checkIdentity warns about plays no part here.
     */
    private static boolean isPassive(@Nonnull AbilityAsset asset) {
        return asset.isPassive();
    }

    private static void checkCooldownAndCost(@Nonnull List<Finding> out, @Nonnull String id,
                                             @Nonnull AbilityAsset asset) {
        String label = "Ability '" + id + "'";
        AbilityAsset.Cooldown cooldown = asset.getCooldown();
        if (cooldown != null && cooldown.getMs() != null) {
            long ms = cooldown.getMs();
            // The clamp table's configured max wins, with the 20-minute constant as the fallback;
            // the cast to long drops any fraction. Example: Ms 1,500,000 against a max of
            // 1,200,000 gives ABSURD_COOLDOWN reading "20 minutes". A value exactly equal to the
            // max is not flagged.
            long maxMs = (long) ParamClampTable.getInstance().maxOr("cooldownMs", MAX_SANE_COOLDOWN_MS);
            if (ms < 0) {
                out.add(Finding.error(DOMAIN, "NEGATIVE_COOLDOWN", label + " has a negative Cooldown.Ms (" + ms + ")",
                    id));
            } else if (ms > maxMs) {
                out.add(Finding.warning(DOMAIN, "ABSURD_COOLDOWN",
                    label + " has a Cooldown.Ms (" + ms + ") above " + maxMs
                        + " (" + minutes(maxMs) + " minutes, the CooldownMs clamp's Max) - likely a data-entry mistake",
                    id));
            }
        }
        AbilityAsset.CastCost cost = asset.getCost();
        if (cost != null) {
            Integer amount = cost.getAmount();
            String stat = cost.getStat();
            if (amount != null) {
                // Same pattern for Cost.Amount, with 200,000 as the fallback. A negative amount is
                // an error; above the max is a warning.
                long maxAmount = (long) ParamClampTable.getInstance().maxOr("cost", MAX_SANE_COST_AMOUNT);
                if (amount < 0) {
                    out.add(Finding.error(DOMAIN, "NEGATIVE_COST", label + " has a negative Cost.Amount (" + amount + ")",
                        id));
                } else if (amount > maxAmount) {
                    out.add(Finding.warning(DOMAIN, "ABSURD_COST",
                        label + " has a Cost.Amount (" + amount + ") above " + maxAmount
                            + " (the Cost clamp's Max) - likely a data-entry mistake", id));
                }
            }
            // A null or blank stat is never reported as unknown here; it is handled by the
            // amount-without-stat check below instead.
            if (stat != null && !stat.isBlank() && !AbilityCostUtil.isKnownStat(stat)) {
                out.add(Finding.error(DOMAIN, "UNKNOWN_COST_STAT",
                    label + " has an unknown Cost.Stat '" + stat
                        + "' (expected MANA/HEALTH/STAMINA; the cost check silently no-ops)", id));
            }
            // Only a positive amount with no stat is dead config. An amount of 0 or a missing
            // amount with no stat produces no finding.
            if (amount != null && amount > 0 && (stat == null || stat.isBlank())) {
                out.add(Finding.warning(DOMAIN, "COST_AMOUNT_WITHOUT_STAT",
                    label + " has a Cost.Amount with no Cost.Stat - the cost is dead config (nothing is ever drained)",
                    id));
            }
        }
    }

    @Nonnull
    private static String minutes(long ms) {
        return ms % 60_000L == 0L ? Long.toString(ms / 60_000L)
            : String.format(Locale.ROOT, "%.1f", ms / 60_000.0);
    }

    private static void checkUnlockPlacement(@Nonnull List<Finding> out, @Nonnull Set<String> catalogIds,
                                             @Nonnull Set<String> nonPassiveIds,
                                             @Nonnull Set<String> abilityUnlockRewardIds,
                                             @Nonnull Set<String> referenced) {
        for (String rewardId : abilityUnlockRewardIds) {
            if (rewardId == null || rewardId.isBlank()) {
                continue;
            }
            // The reward id is lower-cased before the lookup, so a match depends on the catalog
            // map being keyed by lower-case ids. A reward "Bolt" matches the catalog key "bolt".
            String lower = rewardId.toLowerCase(Locale.ROOT);
            if (!catalogIds.contains(lower)) {
                out.add(Finding.error(DOMAIN, "UNRESOLVED_UNLOCK_REWARD", "ABILITY_UNLOCK reward '" + rewardId
                    + "' does not resolve to any ability in the catalog - it can never unlock anything", rewardId));
            }
        }
        // referenced already holds lower-cased ids, while nonPassiveIds keeps the catalog keys as
        // they are. The two sets agree only for lower-case catalog keys.
        for (String id : nonPassiveIds) {
            if (!referenced.contains(id)) {
                out.add(Finding.info(DOMAIN, "ORPHAN_ABILITY", "Ability '" + id
                    + "' is not referenced by any ABILITY_UNLOCK reward in the skill tree - a player can never "
                    + "unlock it via the tree (may be intentional: command-granted, class-granted, etc.)", id));
            }
        }
    }

    @Nonnull
    private static Set<String> referencedUnlockIds(@Nonnull Set<String> abilityUnlockRewardIds) {
        Set<String> referenced = new LinkedHashSet<>();
        for (String rewardId : abilityUnlockRewardIds) {
            if (rewardId != null && !rewardId.isBlank()) {
                referenced.add(rewardId.toLowerCase(Locale.ROOT));
            }
        }
        return referenced;
    }

    @Nonnull
    private static Set<String> collectAbilityUnlockRewardIds() {
        Set<String> ids = new LinkedHashSet<>();
        SkillTreeConfig treeConfig = SkillTreeConfig.getInstance();
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            List<SkillTreeNode> nodes = treeConfig.getSkillTreeByName(skillId);
            if (nodes == null) {
                continue;
            }
            for (SkillTreeNode node : nodes) {
                for (SkillReward reward : node.getChoices()) {
                    if (reward.getType() == SkillRewardType.ABILITY_UNLOCK && reward.getId() != null) {
                        ids.add(reward.getId());
                    }
                }
            }
        }
        return ids;
    }

    @Nullable
    private static ChainWalk walkBody(@Nonnull AbilityAsset asset) {
        String bodyId = asset.getBody();
        if (bodyId == null || bodyId.isBlank()) {
            return ChainWalk.builder(bodyId).rootResolved(false).build();
        }
        try {
            return ChainWalker.walk(bodyId, InteractionType.Dodge, MAX_DEPTH, MAX_NODES);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void checkBodyIntegrity(@Nonnull List<Finding> out, @Nonnull String label,
                                           @Nonnull String id, @Nonnull AbilityAsset asset,
                                           @Nonnull ChainWalk walk) {
        String bodyId = asset.getBody();
        if (bodyId == null || bodyId.isBlank()) {
            out.add(Finding.error(DOMAIN, "MISSING_BODY",
                label + " has no Body - it can never cast", id));
            return;
        }
        // NativeChainAudit reduces the walk to a single verdict, so at most one integrity finding
        // comes out per ability. The default branch covers a walk with nothing to report.
        switch (NativeChainAudit.decideIntegrity(walk)) {
            case UNRESOLVED -> out.add(Finding.error(DOMAIN, "UNRESOLVED_BODY",
                label + "'s Body '" + bodyId + "' does not resolve in the RootInteraction asset store", id));
            case CYCLE -> out.add(Finding.error(DOMAIN, "BODY_CYCLE",
                label + "'s Body contains a cycle at " + NativeChainAudit.describeNode(walk.cycleAt())
                    + " - the engine would stack-overflow at load", id));
            case DEPTH_EXCEEDED -> out.add(Finding.error(DOMAIN, "BODY_DEPTH_EXCEEDED",
                label + "'s Body exceeds the max chain depth (" + MAX_DEPTH + ")", id));
            case NODE_LIMIT_EXCEEDED -> out.add(Finding.error(DOMAIN, "BODY_NODE_LIMIT_EXCEEDED",
                label + "'s Body exceeds the max node count (" + MAX_NODES + ")", id));
            case ABORTED -> out.add(Finding.error(DOMAIN, "BODY_WALK_ABORTED",
                label + "'s Body walk aborted: " + walk.abortReason(), id));
            default -> {
                // clean walk - nothing to report.
            }
        }
    }

    private static void checkLayering(@Nonnull List<Finding> out, @Nonnull String label,
                                      @Nonnull String id, @Nonnull ChainWalk walk) {
        boolean hasRunRoot = false;
        boolean hasClientWaiting = false;
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            // Unresolved nodes can still match the deny-list and set hasRunRoot through their tag,
            // but waitsForClient needs a real interaction.
            String typeName = interaction != null ? interaction.getClass().getSimpleName() : node.tag();
            if ("RunRootInteraction".equals(typeName)) {
                hasRunRoot = true;
            }
            if (NativeChainAudit.isDenylistedClientType(typeName)) {
                hasClientWaiting = true;
                out.add(Finding.error(DOMAIN, "BODY_CLIENT_WAITING_NODE",
                    label + "'s Body node " + NativeChainAudit.describeNode(node)
                        + " reads CLIENT-sourced data a server-fired cast never receives"
                        + " (decision 38, amended 2026-08-03)", id));
            } else if (interaction != null && NativeChainAudit.waitsForClient(interaction)) {
                hasClientWaiting = true;
                if (!NativeChainAudit.isClientExecutedSafeType(typeName)) {
                    // Known to neither roster: warning, not error.
                    out.add(Finding.warning(DOMAIN, "BODY_CLIENT_WAITING_UNVERIFIED",
                        label + "'s Body node " + NativeChainAudit.describeNode(node)
                            + " declares WaitForDataFrom.Client but is on neither the client-sourced deny-list"
                            + " nor the client-executed-safe roster - classify it before shipping"
                            + " (does it READ client input, or just run client-side?)", id));
                }
            }
        }
        // Only a definitive miss is flagged: the root resolved and its static needsRemoteSync scan
        // reports false. An unresolved root yields null and is not reported here.
        if (hasClientWaiting && hasRunRoot
            && Boolean.FALSE.equals(bodyStaticNeedsRemoteSync(walk.rootId()))) {
            out.add(Finding.error(DOMAIN, "BODY_CLIENT_NODE_BEHIND_RUNROOT",
                label + "'s Body reaches a Client-waiting node only behind a RunRootInteraction ref:"
                    + " the engine's static needsRemoteSync scan cannot see it, the chain fires"
                    + " requiresClient=false, and the cast times out cancelled. Hoist the client node to"
                    + " the fired root's own graph (or port it to its Mmo* replacement)", id));
        }
    }

    /** The root's static needsRemoteSync bit; null when the id is blank, unresolved or the store is unavailable. */
    @Nullable
    private static Boolean bodyStaticNeedsRemoteSync(@Nullable String bodyId) {
        if (bodyId == null || bodyId.isBlank()) {
            return null;
        }
        try {
            RootInteraction root = RootInteraction.getAssetMap().getAsset(bodyId);
            return root != null ? root.needsRemoteSync() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Nonnull
    private static String anchorNameFor(@Nonnull AbilityModifier.InsertAnchor anchor) {
        return switch (anchor) {
            case START -> "Start";
            case END -> "End";
            case ON_HIT -> "OnHit";
        };
    }

    private static void checkModifierParamKeys(@Nonnull List<Finding> out, @Nonnull Set<String> authoredParamKeys,
                                               @Nonnull Set<String> bodyParamKeys) {
        Set<String> clampStoreKeys;
        try {
            clampStoreKeys = ParamClampTable.getInstance().declaredParamKeys();
        } catch (Throwable t) {
            clampStoreKeys = Set.of();
        }
        decideParamKeyFindings(out, authoredParamKeys, bodyParamKeys, clampStoreKeys);
    }

    static void decideParamKeyFindings(@Nonnull List<Finding> out, @Nonnull Set<String> authoredParamKeys,
                                       @Nonnull Set<String> bodyParamKeys, @Nonnull Set<String> clampStoreKeys) {
        for (String key : authoredParamKeys) {
            if (key == null || key.isBlank()) {
                continue;
            }
            if (!ParamKeys.isKnown(key, clampStoreKeys)) {
                out.add(Finding.error(DOMAIN, "UNKNOWN_MODIFIER_PARAM_KEY", "Modifier paramKey '" + key
                    + "' is not in the canonical ParamKeys vocabulary and no ModifierClamps asset declares it - a "
                    + "mastery/reward targeting it would silently drop the modifier (ship a ModifierClamps/<Key>.json "
                    + "to declare and bound a new key)", key));
                continue;
            }
            if (!clampStoreKeys.contains(key.toLowerCase(Locale.ROOT))) {
                out.add(Finding.warning(DOMAIN, "MODIFIER_PARAM_KEY_UNCLAMPED", "Modifier paramKey '" + key
                    + "' has no ModifierClamps asset - its fold is completely unbounded (a repeatable-purchase "
                    + "stack can run away); ship a ModifierClamps/<Key>.json with sensible bounds", key));
            }
        }
        for (String key : bodyParamKeys) {
            if (!ParamKeys.isKnown(key, clampStoreKeys)) {
                out.add(Finding.error(DOMAIN, "MMONUM_PARAMKEY_UNCLASSIFIED",
                    "An ability Body declares MmoNum ParamKeys entry '" + key
                        + "', which is not in the canonical ParamKeys vocabulary and no ModifierClamps asset "
                        + "declares it - likely a typo'd declaration (a modifier can never reach it)", key));
            }
        }
    }

    /**
     * Engine-global cross-check over the mod's own (mmo-prefixed) EntityEffects: a horizontal speed
     * multiplier with no matching player movement speed multiplier never affects a player.
     */
    private static void checkEntityEffectMovementLeaves(@Nonnull List<Finding> out) {
        Map<String, EntityEffect> effects;
        try {
            effects = EntityEffect.getAssetMap().getAssetMap();
        } catch (Throwable t) {
            return; // catalog not loaded this pass - cannot prove absence, do not guess
        }
        for (Map.Entry<String, EntityEffect> e : effects.entrySet()) {
            String id = e.getKey();
            // Only effects whose id starts with "mmo" in any case are scanned, so both "MMO_" and
            // "Mmo_" prefixes qualify. Effects with a null value are skipped.
            if (id == null || !id.toLowerCase(Locale.ROOT).startsWith("mmo") || e.getValue() == null) {
                continue;
            }
            try {
                ApplicationEffects app = e.getValue().getApplicationEffects();
                if (app == null) {
                    continue;
                }
                // The player-facing speed is read from the packet form because that is what the
                // client receives. A conversion failure inside the per-effect try skips only that
                // effect.
                MovementEffects movement = app.toPacket().movementEffects;
                Float playerSpeed = movement == null ? null : movement.speedMultiplier;
                decideEffectMovementFinding(out, id, app.getHorizontalSpeedMultiplier(), playerSpeed);
            } catch (Throwable ignored) {
                // defensive: one odd effect's packet conversion must not break the pass
            }
        }
    }

    /** The dead-leaf predicate, pure for tests: the effect authors a horizontal speed multiplier but
     *  the packet the client reads carries no SpeedMultiplier, so a player feels nothing. */
    static void decideEffectMovementFinding(@Nonnull List<Finding> out, @Nonnull String effectId,
                                            float horizontalSpeedMultiplier, @Nullable Float playerSpeedMultiplier) {
        if (horizontalSpeedMultiplier == 1.0f) {
            return; // the default: nothing authored
        }
        // Example: a horizontal multiplier of 0.5 with a packet speed of null or 1.0 warns. With a
        // packet speed of 0.5 there is no finding, and a horizontal value of exactly 1.0 never
        // warns.
        if (playerSpeedMultiplier != null && playerSpeedMultiplier != 1.0f) {
            return; // the player packet carries the speed: the leaf is live
        }
        out.add(Finding.warning(DOMAIN, "EFFECT_SPEED_NPC_ONLY", "EntityEffect '" + effectId
            + "' authors ApplicationEffects.HorizontalSpeedMultiplier " + horizontalSpeedMultiplier
            + " but no MovementEffects.SpeedMultiplier - the NPC leaf does nothing to a player target, so this "
            + "slow/haste never moves a player; author MovementEffects.SpeedMultiplier beside it with the same value",
            effectId));
    }

    @Nonnull
    private static Set<String> collectAuthoredParamKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (List<AbilityModifier> list : AbilityModifierRegistry.allRegisteredModifiers()) {
            collectParamKeys(keys, list);
        }
        for (MasteryTrack track : MasteryConfig.getInstance().getTracks()) {
            for (MasteryNode node : track.nodes) {
                collectParamKeys(keys, node.modifiers);
            }
        }
        for (AbilityAsset asset : AbilityCatalog.getInstance().all().values()) {
            AbilityAsset.PassiveTrigger trigger = asset.getPassiveTrigger();
            AbilityAsset.PassiveTrigger.Bonus bonus = trigger != null ? trigger.getBonus() : null;
            if (bonus != null && bonus.getScalesParam() != null && !bonus.getScalesParam().isBlank()) {
                keys.add(bonus.getScalesParam());
            }
        }
        return keys;
    }

    private static void collectParamKeys(@Nonnull Set<String> out, @Nonnull List<AbilityModifier> modifiers) {
        // TRIGGER and ADD_STEP shapes and null keys are skipped, so only the remaining shapes'
        // paramKeys reach the vocabulary check. ADD_STEP modifiers are gathered separately by
        // collectAuthoredAddStepModifiers.
        for (AbilityModifier m : modifiers) {
            if (m.shape != AbilityModifier.Shape.TRIGGER && m.shape != AbilityModifier.Shape.ADD_STEP
                && m.paramKey != null) {
                out.add(m.paramKey);
            }
        }
    }

    private static void collectBodyParamKeys(@Nonnull ChainWalk walk, @Nonnull Set<String> out) {
        // Only the mod's own interaction types are scanned reflectively; native engine
        // interactions never contribute Body param keys.
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            if (interaction != null && MMO_TYPE_PACKAGE.equals(interaction.getClass().getPackageName())) {
                collectMmoNumKeysFromFields(interaction, out, 0);
            }
        }
    }

    /** Collects the ParamKeys of every MmoNum reachable through the mod's own field objects (depth-capped). */
    private static void collectMmoNumKeysFromFields(@Nonnull Object owner, @Nonnull Set<String> out, int depth) {
        if (depth > MAX_PARAM_KEY_FIELD_DEPTH) {
            return;
        }
        // Walks the whole class chain up to Object, so fields inherited from mod base classes are
        // scanned as well.
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object v;
                try {
                    // A field that cannot be made accessible or read is skipped rather than
                    // aborting the scan.
                    f.setAccessible(true);
                    v = f.get(owner);
                } catch (Throwable t) {
                    continue;
                }
                if (v == null) {
                    continue;
                }
                // An MmoNum is a leaf: its non-blank paramKeys are added and its own fields are
                // not descended into. Any other mod-owned value is scanned one level deeper.
                if (v instanceof MmoNum num) {
                    String[] keys = num.paramKeys();
                    if (keys != null) {
                        for (String k : keys) {
                            if (k != null && !k.isBlank()) {
                                out.add(k);
                            }
                        }
                    }
                } else if (v.getClass().getPackageName().startsWith(MOD_PACKAGE_PREFIX)) {
                    collectMmoNumKeysFromFields(v, out, depth + 1);
                }
            }
        }
    }

    @Nonnull
    private static List<AbilityModifier> collectAuthoredAddStepModifiers() {
        List<AbilityModifier> out = new ArrayList<>();
        for (List<AbilityModifier> list : AbilityModifierRegistry.allRegisteredModifiers()) {
            collectAddStepModifiers(out, list);
        }
        for (MasteryTrack track : MasteryConfig.getInstance().getTracks()) {
            for (MasteryNode node : track.nodes) {
                collectAddStepModifiers(out, node.modifiers);
            }
        }
        return out;
    }

    private static void collectAddStepModifiers(@Nonnull List<AbilityModifier> out,
                                                @Nonnull List<AbilityModifier> modifiers) {
        for (AbilityModifier m : modifiers) {
            if (m.shape == AbilityModifier.Shape.ADD_STEP) {
                out.add(m);
            }
        }
    }

    private static void checkAddStepModifiers(@Nonnull List<Finding> out, @Nonnull Map<String, AbilityAsset> abilities,
                                              @Nonnull List<AbilityModifier> addStepMods,
                                              @Nonnull Map<String, ChainWalk> walksByAbilityId) {
        for (AbilityModifier m : addStepMods) {
            String label = "ADD_STEP modifier"
                + (m.targetAbilityId != null ? " targeting '" + m.targetAbilityId + "'" : "");
            if (m.stepPayload == null) {
                out.add(Finding.error(DOMAIN, "ADD_STEP_MISSING_PAYLOAD",
                    label + " has no decodable stepPayload - it is skipped at cast time (nothing is ever spliced)",
                    m.targetAbilityId));
                continue;
            }
            AbilityModifier.InsertAnchor insertAnchor = m.insertAnchor;
            if (insertAnchor == null) {
                out.add(Finding.error(DOMAIN, "ADD_STEP_MISSING_ANCHOR",
                    label + " has no insertAnchor - it is skipped at cast time (nothing is ever spliced)",
                    m.targetAbilityId));
                continue;
            }
            String targetAbilityId = m.targetAbilityId;
            if (targetAbilityId == null) {
                continue;
            }
            // Looked up lower-cased, the same way unlock reward ids are, so the match again
            // depends on lower-case catalog keys.
            AbilityAsset target = abilities.get(targetAbilityId.toLowerCase(Locale.ROOT));
            if (target == null) {
                out.add(Finding.warning(DOMAIN, "ADD_STEP_UNKNOWN_TARGET_ABILITY",
                    label + " does not resolve in the ability catalog - the splice never finds an ability to attach to",
                    targetAbilityId));
                continue;
            }
            // Only ON_HIT, or a body the implicit anchors cannot cover, needs an explicitly declared anchor.
            ChainWalk targetWalk = walksByAbilityId.get(targetAbilityId.toLowerCase(Locale.ROOT));
            if (targetWalk != null && targetWalk.rootResolved()
                && (insertAnchor == AbilityModifier.InsertAnchor.ON_HIT
                    || ImplicitAnchorWrappers.isDegradedWalk(targetWalk)
                    || ImplicitAnchorWrappers.containsClientWaitingNode(targetWalk))) {
                String anchorName = anchorNameFor(insertAnchor);
                // Example: an ON_HIT modifier on an ability whose Body declares only Start and End
                // anchors fails the contains check on "OnHit" and produces
                // ADD_STEP_ANCHOR_NOT_FOUND.
                if (!ImplicitAnchorWrappers.collectAnchors(targetWalk).contains(anchorName)) {
                    out.add(Finding.error(DOMAIN, "ADD_STEP_ANCHOR_NOT_FOUND",
                        label + " anchors '" + anchorName + "', but '" + targetAbilityId
                            + "'s Body has no MmoModSteps node declaring that anchor", targetAbilityId));
                }
            }
        }
    }

    private static void checkCauses(@Nonnull List<Finding> out, @Nonnull String label, @Nonnull String id,
                                    @Nonnull ChainWalk walk) {
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            if (interaction == null || !MMO_TYPE_PACKAGE.equals(interaction.getClass().getPackageName())) {
                continue;
            }
            String cause = invokeString(interaction, "getCause");
            checkAssetRef(out, label, id, interaction.getClass().getSimpleName() + ".Cause", cause,
                AssetKind.DAMAGE_CAUSE);
            checkArmorPenetration(out, label, id, interaction);
            checkKnockbackDuration(out, label, id, interaction);
        }
        for (DamageEntityInteraction dmg : walk.nodesOfType(DamageEntityInteraction.class)) {
            for (String causeId : NativeChainAudit.damageCauseIdsOf(dmg)) {
                checkAssetRef(out, label, id, "native DamageEntity.BaseDamage", causeId, AssetKind.DAMAGE_CAUSE);
            }
        }
    }

    private static void checkArmorPenetration(@Nonnull List<Finding> out, @Nonnull String label,
                                              @Nonnull String id, @Nonnull Interaction interaction) {
        MmoNum num = mmoNumFieldNamed(interaction, "armorPenetration");
        if (num == null) {
            return;
        }
        double base = num.base();
        if (base < 0.0 || base > 1.0) {
            out.add(Finding.warning(DOMAIN, "ARMOR_PENETRATION_RANGE",
                label + "'s " + interaction.getClass().getSimpleName() + " ArmorPenetration.Base " + base
                    + " is outside [0,1] - it is a fraction of the MMO defense reduction removed", id));
            return;
        }
        // In range, but close enough to 1.0 to bypass nearly all defense.
        if (base >= 0.9) {
            out.add(Finding.warning(DOMAIN, "ARMOR_PENETRATION_NEAR_CAP",
                label + "'s " + interaction.getClass().getSimpleName() + " ArmorPenetration.Base " + base
                    + " is at or above 0.9 - it bypasses nearly all defense", id));
        }
    }

    /** A Knockback with a positive Duration: the finding text explains why it compounds. */
    private static void checkKnockbackDuration(@Nonnull List<Finding> out, @Nonnull String label,
                                               @Nonnull String id, @Nonnull Interaction interaction) {
        // Both fields are read by name. The duration has to be a Number to be judged, so a missing
        // or non-numeric duration gives no finding. Example: a duration of 0.5 is an error, while
        // 0 passes.
        Object knockback = fieldValue(interaction, "knockback");
        if (knockback == null) {
            return;
        }
        Object duration = fieldValue(knockback, "duration");
        if (duration instanceof Number n && n.doubleValue() > 0.0) {
            out.add(Finding.error(DOMAIN, "KNOCKBACK_SUSTAINED_DURATION",
                label + "'s " + interaction.getClass().getSimpleName() + " authors a Knockback with Duration "
                    + n.doubleValue() + " - a knockback component that survives past the tick it is "
                    + "stamped on is re-scaled by the engine's per-tick horizontal knockback multiplier (25x) on every "
                    + "tick it lives, so the impulse compounds as 25^ticks and throws the target hundreds of blocks. "
                    + "Set Duration to 0 (apply once, what every vanilla knockback does); a sustained pull must re-stamp "
                    + "a fresh zero-duration knockback each tick instead", id));
        }
    }

    private static void checkDeployables(@Nonnull List<Finding> out, @Nonnull String label,
                                         @Nonnull String id, @Nonnull ChainWalk walk) {
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            if (interaction == null || !"MmoDeployableInteraction".equals(interaction.getClass().getSimpleName())) {
                continue;
            }
            String spawnerId = invokeString(interaction, "getSpawnerId");
            if (spawnerId == null || spawnerId.isBlank()) {
                out.add(Finding.error(DOMAIN, "DEPLOYABLE_MISSING_SPAWNER_ID",
                    label + " authors an MmoDeployable node with no SpawnerId - it fails to resolve at cast time",
                    id));
                continue;
            }
            // ValidationChecks.isMalformedIcon is applied to asset ids throughout this class, and
            // its result is reported as MALFORMED_ASSET_ID.
            if (ValidationChecks.isMalformedIcon(spawnerId)) {
                out.add(Finding.warning(DOMAIN, "MALFORMED_ASSET_ID",
                    label + " Deployable.SpawnerId '" + spawnerId + "' is malformed (blank/whitespace)",
                    id));
                continue;
            }
            DeployableSpawnerProbe probe = probeDeployableSpawner(spawnerId);
            if (probe == null) {
                continue; // store not loaded this pass - cannot prove absence, do not guess
            }
            if (!probe.resolved()) {
                out.add(Finding.error(DOMAIN, "UNRESOLVED_DEPLOYABLE_SPAWNER",
                    label + " Deployable.SpawnerId '" + spawnerId
                        + "' does not resolve in the DeployableSpawner asset store - the cast spawns nothing",
                    id));
                continue;
            }
            if (probe.liveDurationDefaulted()) {
                out.add(Finding.warning(DOMAIN, "DEPLOYABLE_LIVEDURATION_DEFAULT",
                    label + "'s spawner '" + spawnerId
                        + "' resolves LiveDuration to the engine default of 1 second - the deployable despawns "
                        + "almost immediately unless this is intentional; author an explicit LiveDuration",
                    id));
            }
            // When both conditions hold, the message names only the CountTowardsGlobalLimit
            // default, because the ternary checks that condition first.
            if (probe.countsTowardsGlobalLimit() || probe.maxLiveCountUnbounded()) {
                out.add(Finding.warning(DOMAIN, "DEPLOYABLE_RELIES_ON_GLOBAL_LIMIT",
                    label + "'s spawner '" + spawnerId + "' "
                        + (probe.countsTowardsGlobalLimit()
                            ? "leaves CountTowardsGlobalLimit at its default (true)"
                            : "authors no MaxLiveCount (defaults to unbounded)")
                        + " - the engine's per-owner GLOBAL deployable cap is hardcoded to a literal 1 in this "
                        + "build, so a CountTowardsGlobalLimit=true deployable can be destroyed the instant its "
                        + "owner has any other global-limited deployable live; author CountTowardsGlobalLimit:false "
                        + "and an explicit per-id MaxLiveCount instead",
                    id));
            }
        }
    }

    /** One store probe of a deployable spawner id: resolution plus the config defaults checked above. */
    private record DeployableSpawnerProbe(boolean resolved, boolean liveDurationDefaulted,
                                          boolean countsTowardsGlobalLimit, boolean maxLiveCountUnbounded) {}

    /** Null = uncheckable (store not loaded), resolved-probe otherwise. */
    @Nullable
    private static DeployableSpawnerProbe probeDeployableSpawner(@Nonnull String spawnerId) {
        // Any exception becomes null, meaning the store could not answer. A spawner with a null
        // config counts as resolved with every default flag false, so it draws no default
        // warnings. LiveDuration is compared exactly with 1.0f.
        try {
            DeployableSpawner spawner = DeployableSpawner.getAssetMap().getAsset(spawnerId);
            if (spawner == null) {
                return new DeployableSpawnerProbe(false, false, false, false);
            }
            DeployableConfig config = spawner.getConfig();
            if (config == null) {
                return new DeployableSpawnerProbe(true, false, false, false);
            }
            return new DeployableSpawnerProbe(true,
                config.getLiveDuration() == 1.0f,
                config.getCountTowardsGlobalLimit(),
                // Integer.MAX_VALUE marks an unbounded MaxLiveCount.
                config.getMaxLiveCount() == Integer.MAX_VALUE);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Shared presentation-ref check (ability-level + per-node). */
    private static void checkPresentation(@Nonnull List<Finding> out, @Nonnull String label,
                                          @Nonnull String id, @Nullable Presentation p,
                                          @Nonnull String fieldLabel, boolean abilityLevel,
                                          @Nonnull AbilityAsset asset) {
        // The passive warning is the only check that runs before the null guard, and it needs a
        // non-null Presentation. Ability-level Sound and Particles are checked for existence just
        // as node-level ones are.
        if (abilityLevel && asset.getPassiveTrigger() != null && p != null) {
            out.add(Finding.warning(DOMAIN, "PASSIVE_ABILITY_PRESENTATION", label
                + " has a PassiveTrigger and an ability-level Presentation, but a passive never routes through the "
                + "cast-moment player - the Presentation is dead config", id));
        }
        if (p == null) {
            return;
        }
        checkAssetRef(out, label, id, fieldLabel + " Sound", p.getSound(), AssetKind.SOUND);
        checkAssetRef(out, label, id, fieldLabel + " Particles", p.getParticles(), AssetKind.PARTICLE);
        // Camera, Feedback and the site-read check apply to the ability-level group only.
        if (abilityLevel) {
            // Ability-level only: node groups get their site-read checks through
            // checkNodePresentationGroups instead.
            checkCameraRef(out, label, id, fieldLabel + " Camera", p.getCamera());
            checkAssetRef(out, label, id, fieldLabel + " Feedback", p.getFeedback(), AssetKind.FEEDBACK);
            decidePresentationSiteFindings(out, label, id, "Presentation", p);
        }
    }

    /** Camera ref check: an unresolved camera is an error on a jar-shipped ability, a warning otherwise. */
    private static void checkCameraRef(@Nonnull List<Finding> out, @Nonnull String label,
                                       @Nonnull String id, @Nonnull String fieldName,
                                       @Nullable String assetId) {
        // A blank id is not reported and a malformed id is a warning. Otherwise the registry
        // verdict and the jar-shipped id set go to decideCameraFinding; the set is built even when
        // the camera resolves.
        if (assetId == null || assetId.isBlank()) {
            return;
        }
        if (ValidationChecks.isMalformedIcon(assetId)) {
            out.add(Finding.warning(DOMAIN, "MALFORMED_ASSET_ID",
                label + " " + fieldName + " '" + assetId + "' is malformed (blank/whitespace)",
                id));
            return;
        }
        decideCameraFinding(out, label, id, fieldName, assetId,
            resolveInEngineRegistry(assetId, AssetKind.CAMERA), jarShippedAbilityIds());
    }

    /** Pure camera-resolution verdict. Only {@code Boolean.FALSE} (registry answered "does not resolve")
     *  produces a finding; null (registry unavailable) and true do not. */
    static void decideCameraFinding(@Nonnull List<Finding> out, @Nonnull String label,
                                    @Nonnull String id, @Nonnull String fieldName,
                                    @Nonnull String assetId, @Nullable Boolean resolves,
                                    @Nonnull Set<String> jarShippedIds) {
        if (!Boolean.FALSE.equals(resolves)) {
            return;
        }
        String message = label + " " + fieldName + " '" + assetId
            + "' does not resolve in the camera registry - the shake service no-ops on it, so the cast "
            + "plays with no camera shake and nothing reports it";
        // Example: an ability "bolt" listed in the jar set with an unresolved camera gets an
        // error, while the same miss on an ability loaded from elsewhere is a warning. Both use
        // the code UNRESOLVED_ASSET_ID.
        if (jarShippedIds.contains(id.toLowerCase(Locale.ROOT))) {
            out.add(Finding.error(DOMAIN, "UNRESOLVED_ASSET_ID",
                message + " (a jar-shipped ability, so this is a shipping bug)", id));
        } else {
            out.add(Finding.warning(DOMAIN, "UNRESOLVED_ASSET_ID", message, id));
        }
    }

    /** Lower-cased ids of the abilities that have a JSON file in the jar's abilities directory (cached). */
    @Nonnull
    static Set<String> jarShippedAbilityIds() {
        // Two threads may race and both build the set. The contents come out equal and the last
        // write wins. An empty scan result is cached too, so the directory is read once per class
        // load. Example: "Bolt.json" becomes "bolt".
        Set<String> ids = jarAbilityIds;
        if (ids == null) {
            Set<String> built = new HashSet<>();
            JarResources.forEachFile(JAR_ABILITIES_DIR, ".json", (fileName, content) ->
                built.add(fileName.substring(0, fileName.length() - ".json".length()).toLowerCase(Locale.ROOT)));
            ids = Set.copyOf(built);
            jarAbilityIds = ids;
        }
        return ids;
    }

    /**
     * Warns on an {@code MmoCastAbilityInteraction} node with every gate (RequireUnlock, RequireClass,
     * PayCost, CheckConditions) explicitly off, and on an unlock-placed ability whose node explicitly
     * turns Progression.AwardXp on.
     */
    private static void checkCastAbilityGuardrails(@Nonnull List<Finding> out, @Nonnull String label,
                                                   @Nonnull String id, @Nonnull ChainWalk walk,
                                                   boolean unlockPlaced) {
        for (ChainNode node : walk.nodes()) {
            // Nodes are matched by simple class name, and the gate and progression leaves are read
            // by field name, so a renamed field quietly stops these warnings.
            Interaction interaction = node.interaction();
            if (interaction == null
                || !"MmoCastAbilityInteraction".equals(interaction.getClass().getSimpleName())) {
                continue;
            }
            // Only an authored-explicit false counts - a null leaf is not a deliberate opt-out.
            Object gates = fieldValue(interaction, "gates");
            // All four gates must be literally Boolean.FALSE. One null or true gate is enough to
            // suppress the warning.
            if (gates != null
                && Boolean.FALSE.equals(fieldValue(gates, "requireUnlock"))
                && Boolean.FALSE.equals(fieldValue(gates, "requireClass"))
                && Boolean.FALSE.equals(fieldValue(gates, "payCost"))
                && Boolean.FALSE.equals(fieldValue(gates, "checkConditions"))) {
                out.add(Finding.warning(DOMAIN, "CAST_ABILITY_ALL_GATES_OFF",
                    label + "'s Body fires an MmoCastAbility node with every Gate explicitly off - any chain "
                        + "reaching this node can cast for free, bypassing every authored gate", id));
            }
            Object progression = fieldValue(interaction, "progression");
            // unlockPlaced comes from the lower-cased reward set, so only abilities placed by an
            // ABILITY_UNLOCK reward can get the XP warning.
            if (progression != null && unlockPlaced
                && Boolean.TRUE.equals(fieldValue(progression, "awardXp"))) {
                out.add(Finding.warning(DOMAIN, "CAST_ABILITY_AWARD_XP_ON_UNLOCK_PLACED",
                    label + " is unlock-placed and its Body fires an MmoCastAbility node with"
                        + " Progression.AwardXp explicitly on - double-check this isn't double-awarding XP"
                        + " on top of the outer cast's own award", id));
            }
        }
    }

    private static void checkArmNextHitMomentumBranch(@Nonnull List<Finding> out, @Nonnull String label,
                                                      @Nonnull String id, @Nonnull ChainWalk walk) {
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            if (interaction == null
                || !"MmoArmNextHitInteraction".equals(interaction.getClass().getSimpleName())) {
                continue;
            }
            // The momentum field is cast to Boolean, so a null value means Momentum is absent and
            // yields an empty list. The other leaves only count when present and non-null.
            List<String> inert = armNextHitMomentumInertLeaves(
                (Boolean) fieldValue(interaction, "momentum"),
                fieldValue(interaction, "flatBonus") != null,
                fieldValue(interaction, "onHit") != null,
                fieldValue(interaction, "castRay") != null,
                fieldValue(interaction, "castDamage") != null);
            if (!inert.isEmpty()) {
                out.add(Finding.warning(DOMAIN, "ARM_NEXT_HIT_MOMENTUM_INERT_LEAVES",
                    label + "'s Body arms an MmoArmNextHit node with Momentum: true AND "
                        + String.join("/", inert) + " - the momentum branch never reads "
                        + (inert.size() == 1 ? "that leaf" : "those leaves")
                        + ", so they are silently inert. Drop Momentum to run the full next-hit-buff cast, "
                        + "or drop the unread " + (inert.size() == 1 ? "leaf" : "leaves") + ".",
                    id));
            }
        }
    }

    /** The leaves an MmoArmNextHit node with Momentum:true leaves unread
     *  (FlatBonus / OnHit / CastRay / CastDamage); empty unless Momentum is true. */
    @Nonnull
    static List<String> armNextHitMomentumInertLeaves(@Nullable Boolean momentum, boolean hasFlatBonus,
                                                      boolean hasOnHit, boolean hasCastRay, boolean hasCastDamage) {
        // Example: Momentum true with FlatBonus and CastRay present gives ["FlatBonus",
        // "CastRay"], which the caller prints as "FlatBonus/CastRay" with the plural wording.
        // Momentum false or null always gives an empty list, whatever leaves are present.
        if (!Boolean.TRUE.equals(momentum)) {
            return List.of();
        }
        List<String> inert = new ArrayList<>();
        if (hasFlatBonus) {
            inert.add("FlatBonus");
        }
        if (hasOnHit) {
            inert.add("OnHit");
        }
        if (hasCastRay) {
            inert.add("CastRay");
        }
        if (hasCastDamage) {
            inert.add("CastDamage");
        }
        return inert;
    }

    /**
     * Warns on each GateOnly {@code MmoCastAbilityInteraction} key with no paired non-GateOnly cast;
     * {@link MmoCastAbilityInteraction#danglingGateKeys} does the walk.
     */
    private static void checkDanglingGateKeys(@Nonnull List<Finding> out, @Nonnull String label,
                                              @Nonnull String id, @Nonnull ChainWalk walk) {
        // Defensive: validation must never throw.
        List<String> dangling;
        // Any exception in the shared walk drops this check for the ability and keeps the rest of
        // the validation running.
        try {
            dangling = MmoCastAbilityInteraction.danglingGateKeys(walk);
        } catch (Throwable t) {
            return;
        }
        for (String key : dangling) {
            out.add(Finding.warning(DOMAIN, "CAST_GATE_ONLY_UNPAIRED",
                label + "'s Body has a GateOnly MmoCastAbility node keyed '" + key
                    + "' with no paired non-GateOnly cast sharing that key - the chain gates and then "
                    + "never casts. Pair it with a real MmoCastAbility node after the hold/consume it guards",
                id));
        }
    }

    /**
     * An effect-apply node whose {@code EffectAsset} resolves with no status icon leaves the player
     * HUD without a cue for that effect.
     */
    private static void checkEffectStatusIcons(@Nonnull List<Finding> out, @Nonnull String label,
                                               @Nonnull String id, @Nonnull ChainWalk walk) {
        for (ChainNode node : walk.nodes()) {
            // Only mod nodes whose effectAsset field holds a non-blank String are probed. A
            // warning needs an explicit false from the probe; an unresolved or uncheckable effect
            // is silent.
            Interaction interaction = node.interaction();
            if (interaction == null
                || !MMO_TYPE_PACKAGE.equals(interaction.getClass().getPackageName())) {
                continue;
            }
            String effectAssetId = fieldValue(interaction, "effectAsset") instanceof String s ? s : null;
            if (effectAssetId == null || effectAssetId.isBlank()) {
                continue;
            }
            Boolean hasIcon = probeEffectHasStatusIcon(effectAssetId);
            if (Boolean.FALSE.equals(hasIcon)) {
                out.add(Finding.warning(DOMAIN, "EFFECT_MISSING_STATUS_ICON",
                    label + "'s " + interaction.getClass().getSimpleName() + " references EffectAsset '"
                        + effectAssetId + "', which resolves with no status icon - a player has no HUD cue this "
                        + "effect is active", id));
            }
        }
    }

    /** null = uncheckable; true = has an icon; false = no icon. Reflective so it degrades on API drift. */
    @Nullable
    private static Boolean probeEffectHasStatusIcon(@Nonnull String effectAssetId) {
        try {
            // Tries the three getter names in order. A blank String icon gives false, and any
            // other non-null value gives true. A getter that exists but returns null falls through
            // to the next name. A null icon from every getter therefore ends as null and produces
            // no warning; only a blank String does.
            Object effect = EntityEffect.getAssetMap().getAsset(effectAssetId);
            if (effect == null) {
                return null;
            }
            for (String getter : new String[] {"getStatusEffectIcon", "getIcon", "getStatusIcon"}) {
                try {
                    Object icon = effect.getClass().getMethod(getter).invoke(effect);
                    if (icon instanceof String s) {
                        return !s.isBlank();
                    }
                    if (icon != null) {
                        return true;
                    }
                } catch (NoSuchMethodException ignored) {
                    // try next name
                }
            }
            return null; // no icon getter found on this API version - cannot tell
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Info-level nudge: a native {@code SelectorInteraction}/{@code SelectInteraction} whose subtree
     * reaches an MMO Type carrying at least one {@link MmoNum} leaf - {@code MmoSelect} is preferred
     * there. One finding per selector.
     */
    private static void checkSelectorReachability(@Nonnull List<Finding> out, @Nonnull String label,
                                                  @Nonnull String id, @Nonnull ChainWalk walk) {
        // Treats the node list as depth-first pre-order, so a selector's subtree is the run of
        // following nodes that are deeper than the selector. Example: a selector at depth 1
        // followed by depths 2, 3, 2, 1 covers the three deeper nodes and stops at the second
        // depth-1 node.
        List<ChainNode> nodes = walk.nodes();
        for (int i = 0; i < nodes.size(); i++) {
            ChainNode selectorNode = nodes.get(i);
            Interaction selectorInteraction = selectorNode.interaction();
            if (selectorInteraction == null) {
                continue;
            }
            String simpleName = selectorInteraction.getClass().getSimpleName();
            if (!"SelectorInteraction".equals(simpleName) && !"SelectInteraction".equals(simpleName)) {
                continue;
            }
            // Walk forward to the end of this selector's subtree: every node strictly deeper
            // than the selector sits under it.
            int selectorDepth = selectorNode.depth();
            for (int j = i + 1; j < nodes.size(); j++) {
                ChainNode child = nodes.get(j);
                if (child.depth() <= selectorDepth) {
                    break; // left the subtree
                }
                Interaction childInteraction = child.interaction();
                if (childInteraction == null
                    || !MMO_TYPE_PACKAGE.equals(childInteraction.getClass().getPackageName())) {
                    continue;
                }
                if (hasAnyMmoNumLeaf(childInteraction)) {
                    out.add(Finding.info(DOMAIN, "NUMBER_BEARING_TYPE_UNDER_NATIVE_SELECTOR",
                        label + "'s Body reaches a number-bearing MMO Type ("
                            + childInteraction.getClass().getSimpleName()
                            + ") only through a native Selector fork - prefer MmoSelect, whose cast-frame "
                            + "propagation is guaranteed", id));
                    break; // one finding per selector
                }
            }
        }
    }

    /** Recursively: does this node, or any of the mod's own objects under its fields, hold a {@link MmoNum}? */
    private static boolean hasAnyMmoNumLeaf(@Nonnull Interaction interaction) {
        return hasMmoNumField(interaction, 0);
    }

    /**
     * Same field walk and depth cap as collectMmoNumKeysFromFields, but it returns true at the
     * first MmoNum it finds, whether or not that MmoNum declares any param keys.
     */
    private static boolean hasMmoNumField(@Nonnull Object owner, int depth) {
        if (depth > MAX_PARAM_KEY_FIELD_DEPTH) {
            return false;
        }
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object v;
                try {
                    f.setAccessible(true);
                    v = f.get(owner);
                } catch (Throwable t) {
                    continue;
                }
                if (v == null) {
                    continue;
                }
                if (v instanceof MmoNum) {
                    return true;
                }
                if (v.getClass().getPackageName().startsWith(MOD_PACKAGE_PREFIX)
                    && hasMmoNumField(v, depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reflectively read a {@link MmoNum} leaf by field name. */
    @Nullable
    private static MmoNum mmoNumFieldNamed(
            @Nonnull Object owner, @Nonnull String fieldName) {
        // Stops at the first class in the chain that declares the name. If that field does not
        // hold an MmoNum, the result is null even when a superclass declares a field of the same
        // name.
        Class<?> c = owner.getClass();
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                Object v = f.get(owner);
                return v instanceof MmoNum num ? num : null;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Describer coverage: warns on every Body node that {@link ChainDescriptionRenderer#rendersOnlyFiller}
     * reports as rendering only the generic filler text.
     */
    private static void checkDescriberCoverage(@Nonnull List<Finding> out, @Nonnull String label,
                                               @Nonnull String id, @Nonnull ChainWalk walk) {
        // ChainDescriptionRenderer decides what counts as filler. This check only sorts flagged
        // nodes into mod types, which should supply a basic summary key, and native types, which
        // should supply a native summary key.
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            if (interaction == null
                || !ChainDescriptionRenderer.rendersOnlyFiller(interaction)) {
                continue;
            }
            String simpleName = interaction.getClass().getSimpleName();
            if (MMO_TYPE_PACKAGE.equals(interaction.getClass().getPackageName())) {
                // Example: MmoZoneInteraction maps to "ability.summary.mmozone.basic", and a
                // native ApplyForceInteraction maps to "ability.summary.native.applyforce".
                String basicKey = "ability.summary." + describerMmoTypeKey(simpleName) + ".basic";
                out.add(Finding.warning(DOMAIN, "MMO_TYPE_NO_DESCRIBER",
                    label + "'s Body node " + simpleName + " implements neither MmoDescribable nor has an "
                        + "authored '" + basicKey + "' key - it renders as generic filler (\"Does something.\") "
                        + "on every claim card / tooltip", id));
            } else {
                String nativeKey = "ability.summary.native." + describerMmoTypeKey(simpleName);
                out.add(Finding.warning(DOMAIN, "NATIVE_NODE_NO_DESCRIBER",
                    label + "'s Body node " + simpleName + " has no authored '" + nativeKey + "' key - it renders "
                        + "as generic filler (\"Does something.\") on every claim card / tooltip", id));
            }
        }
    }

    /** The summary-key type segment: the simple name without its {@code Interaction} suffix, lowercased. */
    @Nonnull
    static String describerMmoTypeKey(@Nonnull String simpleName) {
        // Only a trailing "Interaction" is removed before lower-casing. "MmoDashInteraction"
        // becomes "mmodash", and a name without the suffix is just lower-cased.
        String stripped = simpleName.endsWith("Interaction")
            ? simpleName.substring(0, simpleName.length() - "Interaction".length())
            : simpleName;
        return stripped.toLowerCase(Locale.ROOT);
    }

    /**
     * Leap-slam presentation parity: after the first root-level ApplyForce with WaitForGround, warns on
     * nodes that play a weapon animation without Effects.Trails, and on a last timed node whose RunTime
     * is under {@link #MIN_TERMINAL_RUN_TIME}.
     */
    private static void checkLeapSlamPresentationParity(@Nonnull List<Finding> out, @Nonnull String label,
                                                        @Nonnull String id, @Nonnull ChainWalk walk) {
        // Both warnings look only at nodes after the launch. The launch is the first depth-0
        // ApplyForceInteraction whose waitForGround field is TRUE; a body without one is skipped
        // entirely.
        List<ChainNode> nodes = walk.nodes();
        // The landing wait: the first depth-0 ApplyForceInteraction with WaitForGround set.
        int launchIndex = -1;
        for (int i = 0; i < nodes.size(); i++) {
            ChainNode node = nodes.get(i);
            Interaction interaction = node.interaction();
            if (interaction != null && node.depth() == 0
                && "ApplyForceInteraction".equals(interaction.getClass().getSimpleName())
                && Boolean.TRUE.equals(fieldValue(interaction, "waitForGround"))) {
                launchIndex = i;
                break;
            }
        }
        if (launchIndex < 0) {
            return; // not a leap slam
        }
        float terminalRunTime = 0.0f;
        String terminalNode = null;
        // Every later node with a positive RunTime replaces the terminal candidate, so the last
        // timed node in walk order wins. Example: run times 0.5 then 0.1 leave 0.1, which is below
        // 0.2 and draws a warning.
        for (int i = launchIndex + 1; i < nodes.size(); i++) {
            ChainNode node = nodes.get(i);
            Interaction interaction = node.interaction();
            if (interaction == null) {
                continue;
            }
            InteractionEffects effects = interaction.getEffects();
            String animationId = effects != null ? effects.getItemAnimationId() : null;
            if (animationId != null && !animationId.isBlank()) {
                ModelTrail[] trails = effects.getTrails();
                if (trails == null || trails.length == 0) {
                    out.add(Finding.warning(DOMAIN, "SLAM_POST_LANDING_NODE_WITHOUT_TRAIL",
                        label + "'s Body node " + NativeChainAudit.describeNode(node)
                            + " plays the weapon animation '" + animationId + "' after the landing but authors"
                            + " no Effects.Trails - a leap-slam swing with no weapon trail reads as a flat,"
                            + " unweighted swing", id));
                }
            }
            float runTime = interaction.getRunTime();
            if (runTime > 0.0f) {
                terminalRunTime = runTime;
                terminalNode = NativeChainAudit.describeNode(node);
            }
        }
        // With no timed node after the launch, terminalNode stays null and no short-beat warning
        // is raised.
        if (terminalNode != null && terminalRunTime < MIN_TERMINAL_RUN_TIME) {
            out.add(Finding.warning(DOMAIN, "SLAM_TERMINAL_BEAT_TOO_SHORT",
                label + "'s Body ends on the timed node " + terminalNode + " at RunTime " + terminalRunTime
                    + "s, under " + MIN_TERMINAL_RUN_TIME + "s - the chain finishes while the landing swing"
                    + " clip, its camera curve and its sound are still playing. Author a terminal beat (the"
                    + " slam family's shared explosion tail is a 0.7s Simple) to pad the chain out", id));
        }
    }

    /**
     * Existence check of the one-shot particle refs on the mod's own Body nodes: Presentation groups'
     * Particles and String fields named *particle / *particles, each checked via {@link #checkAssetRef}.
     */
    private static void checkBodyOneShotParticleBounds(@Nonnull List<Finding> out, @Nonnull String label,
                                                       @Nonnull String id, @Nonnull ChainWalk walk) {
        // Despite the name, this checks that each collected particle id exists, through
        // checkAssetRef with the PARTICLE kind. It covers mod nodes only.
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            if (interaction == null || !MMO_TYPE_PACKAGE.equals(interaction.getClass().getPackageName())) {
                continue;
            }
            String typeName = interaction.getClass().getSimpleName();
            Map<String, String> refs = new LinkedHashMap<>();
            collectOneShotParticleRefs(interaction, typeName, refs, 0);
            for (Map.Entry<String, String> ref : refs.entrySet()) {
                checkAssetRef(out, label, id, ref.getKey(), ref.getValue(), AssetKind.PARTICLE);
            }
        }
    }

    /** Collects particle refs keyed by field path, recursing into the mod's own objects (depth-capped). */
    static void collectOneShotParticleRefs(@Nonnull Object owner, @Nonnull String path,
                                           @Nonnull Map<String, String> out, int depth) {
        // Paths are the simple type name followed by capitalized field names. Example: a field
        // impact holding a Presentation with particles yields the key
        // "MmoZoneInteraction.Impact.Particles". A Presentation is not descended into further;
        // other mod objects are.
        if (depth > MAX_PARTICLE_FIELD_DEPTH) {
            return;
        }
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object v;
                try {
                    f.setAccessible(true);
                    v = f.get(owner);
                } catch (Throwable t) {
                    continue;
                }
                if (v == null) {
                    continue;
                }
                String fieldPath = path + "." + capitalize(f.getName());
                if (v instanceof Presentation presentation) {
                    if (presentation.getParticles() != null) {
                        out.put(fieldPath + ".Particles", presentation.getParticles());
                    }
                } else if (v instanceof String s) {
                    // String fields qualify by name suffix, case-insensitively; so a field named
                    // hitParticle counts, while particleId does not.
                    String lower = f.getName().toLowerCase(Locale.ROOT);
                    if (lower.endsWith("particle") || lower.endsWith("particles")) {
                        out.put(fieldPath, s);
                    }
                } else if (v.getClass().getPackageName().startsWith(MOD_PACKAGE_PREFIX)) {
                    collectOneShotParticleRefs(v, fieldPath, out, depth + 1);
                }
            }
        }
    }

    @Nonnull
    private static String capitalize(@Nonnull String s) {
        // Upper-cases only the first character, so "impact" becomes "Impact" and field paths match
        // the PascalCase site keys in PRESENTATION_READ_LEAVES. An empty name comes back
        // unchanged.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Site -> the Presentation leaves that site reads. Sites absent from the table are not checked.
     */
    private static final Map<String, Set<String>> PRESENTATION_READ_LEAVES = Map.of(
        "Presentation", Set.of("Sound", "Particles", "Animation", "Camera", "Feedback"),
        "MmoZoneInteraction.Impact", Set.of("Sound", "Particles"),
        "MmoZoneInteraction.Tick", Set.of("Sound", "Particles"),
        "MmoZoneInteraction.Telegraph", Set.of("Sound", "Particles"),
        "MmoDotInteraction.Tick", Set.of("Sound"),
        "MmoBeamInteraction.Hit", Set.of("Sound"),
        "MmoDashInteraction.Travel", Set.of("Effect"),
        "MmoTeleportInteraction.Arrive", Set.of("Sound", "Particles"),
        "MmoProjectileInteraction.Impact", Set.of("Sound", "Particles"),
        "MmoBeamInteraction.Channel", Set.of("Effect"));

    /** Sites whose presentation replays on a cadence, so an authored particle max duration does nothing. */
    private static final Set<String> CADENCE_PRESENTATION_SITES =
        Set.of("MmoZoneInteraction.Tick", "MmoDotInteraction.Tick", "MmoBeamInteraction.Hit");

    /** Leaf name -> getter for the {@link Presentation} leaves. */
    private static final Map<String, Function<Presentation, Object>> PRESENTATION_LEAF_READERS =
        presentationLeafReaders();

    /**
     * Particles and Animation are read through their group getters, so a group that is present
     * with empty contents still counts as authored. The map is unmodifiable and keeps insertion
     * order, which fixes the order of inert-leaf findings.
     */
    @Nonnull
    private static Map<String, Function<Presentation, Object>> presentationLeafReaders() {
        Map<String, Function<Presentation, Object>> m = new LinkedHashMap<>();
        m.put("Sound", Presentation::getSound);
        m.put("Particles", Presentation::getParticlesGroup);
        m.put("Animation", Presentation::getAnimationGroup);
        m.put("Camera", Presentation::getCamera);
        m.put("Feedback", Presentation::getFeedback);
        m.put("Effect", Presentation::getEffect);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Per-node {@link Presentation} groups found by {@link #collectPresentationRefs}: Sound and Effect
     * existence checks, plus the site-read checks of {@link #decidePresentationSiteFindings}.
     */
    private static void checkNodePresentationGroups(@Nonnull List<Finding> out, @Nonnull String label,
                                                    @Nonnull String id, @Nonnull ChainWalk walk) {
        // Node groups get Sound and Effect existence checks here. Their Particles are checked by
        // checkBodyOneShotParticleBounds, so no particle lookup is repeated.
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            if (interaction == null || !MMO_TYPE_PACKAGE.equals(interaction.getClass().getPackageName())) {
                continue;
            }
            String typeName = interaction.getClass().getSimpleName();
            Map<String, Presentation> groups = new LinkedHashMap<>();
            collectPresentationRefs(interaction, typeName, groups, 0);
            for (Map.Entry<String, Presentation> e : groups.entrySet()) {
                String site = e.getKey();          // e.g. "MmoZoneInteraction.Impact"
                Presentation p = e.getValue();
                checkAssetRef(out, label, id, site + ".Sound", p.getSound(), AssetKind.SOUND);
                checkAssetRef(out, label, id, site + ".Effect", p.getEffect(), AssetKind.ENTITY_EFFECT);
                decidePresentationSiteFindings(out, label, id, site, p);
            }
        }
    }

    /**
     * The dead-config verdicts for one group at one site: a cadence site authoring a particle max
     * duration, and any authored leaf outside the site's read set. Pure for tests.
     */
    static void decidePresentationSiteFindings(@Nonnull List<Finding> out, @Nonnull String label,
                                               @Nonnull String id, @Nonnull String site,
                                               @Nonnull Presentation p) {
        // Example: the site "MmoDotInteraction.Tick" reads only Sound. A group there that also
        // authors Particles and a particle max duration draws the cadence warning plus an inert
        // warning for Particles, which lists "[Sound]".
        Set<String> read = PRESENTATION_READ_LEAVES.get(site);
        if (read == null) {
            return; // not a tabled site
        }
        boolean cadence = CADENCE_PRESENTATION_SITES.contains(site);
        if (cadence && p.getParticlesMaxSeconds() != null) {
            out.add(Finding.warning(DOMAIN, "PRESENTATION_MAXSECONDS_ON_CADENCE", label + "'s " + site
                + " authors Particles.MaxMs, but this moment replays on a cadence - every replay is its own "
                + "one-shot spawn, so the cap is fixed at the shared default and the authored value does "
                + "nothing. Shorten the interval or the effect itself instead", id));
        }
        for (Map.Entry<String, Function<Presentation, Object>> leaf : PRESENTATION_LEAF_READERS.entrySet()) {
            String leafName = leaf.getKey();
            if (leaf.getValue().apply(p) != null && !read.contains(leafName)) {
                out.add(Finding.warning(DOMAIN, "PRESENTATION_LEAF_INERT_AT_SITE", label + "'s " + site
                    + " authors " + leafName + ", which this site does not read (it reads "
                    + new TreeSet<>(read) // name-ordered so the finding text is stable
                    + ") - the value renders nothing. Move it to a site that plays it, or drop it", id));
            }
        }
    }

    /** Warns on the perspectives a resolved clip leaves blank; only for the mod's own animation sets. */
    static void checkPerspectiveNulls(@Nonnull List<Finding> out, @Nonnull String label,
                                      @Nonnull String id, @Nonnull String siteLabel,
                                      @Nullable String setId, @Nonnull ItemAnimation clip) {
        // Only sets with a mod-owned id are held to full perspective coverage. All missing
        // perspectives are joined into one finding, such as "ThirdPersonFace/FirstPerson".
        if (!isModOwnedAssetId(setId)) {
            return;
        }
        List<String> missing = new ArrayList<>();
        if (isBlank(clip.thirdPerson)) {
            missing.add("ThirdPerson");
        }
        if (isBlank(clip.thirdPersonMoving)) {
            missing.add("ThirdPersonMoving");
        }
        if (isBlank(clip.thirdPersonFace)) {
            missing.add("ThirdPersonFace");
        }
        if (isBlank(clip.firstPerson)) {
            missing.add("FirstPerson");
        }
        if (missing.isEmpty()) {
            return;
        }
        out.add(Finding.warning(DOMAIN, "PRESENTATION_ANIMATION_NULL_PERSPECTIVE", label + "'s " + siteLabel
            + " resolved item-animation clip has a null " + String.join("/", missing) + " id", id));
    }

    private static boolean isBlank(@Nullable String s) {
        return s == null || s.isBlank();
    }

    /**
     * Case-sensitive with exactly these two prefixes: "MMO_Staff" and "Mmo_Staff" qualify, while
     * "mmo_Staff" does not.
     */
    static boolean isModOwnedAssetId(@Nullable String assetId) {
        return assetId != null && (assetId.startsWith("MMO_") || assetId.startsWith("Mmo_"));
    }

    /** One {@link Presentation} group's Animation.Name / Animation.Item resolution at one site. */
    private static void checkPresentationAnimation(@Nonnull List<Finding> out, @Nonnull String label,
                                                   @Nonnull String id, @Nonnull String siteLabel,
                                                   @Nullable Presentation p) {
        // A Presentation group never carries the wait-for-animation gate, so the FirstPerson wait
        // warning cannot fire from this path.
        if (p == null) {
            return;
        }
        String clipKey = p.getAnimation();
        if (isBlank(clipKey)) {
            return;
        }
        String setId = p.getAnimationItem();
        boolean explicitSet = !isBlank(setId);
        ItemAnimationProbe probe = explicitSet ? probeItemAnimation(setId, clipKey) : null;
        decideAnimationFindings(out, label, id, siteLabel, "Animation.Item", "Animation.Name", setId, clipKey,
            explicitSet, probe, false);
    }

    /** The same resolution for a node's native Effects.ItemAnimationId / Effects.ItemPlayerAnimationsId. */
    private static void checkNativeEffectsAnimation(@Nonnull List<Finding> out, @Nonnull String label,
                                                    @Nonnull String id, @Nonnull String siteLabel,
                                                    @Nullable InteractionEffects effects) {
        // Native nodes pass their isWaitForAnimationToFinish flag, which is the only way the
        // null-FirstPerson wait warning can be raised.
        if (effects == null) {
            return;
        }
        String clipKey = effects.getItemAnimationId();
        if (isBlank(clipKey)) {
            return;
        }
        String setId = effects.getItemPlayerAnimationsId();
        boolean explicitSet = !isBlank(setId);
        ItemAnimationProbe probe = explicitSet ? probeItemAnimation(setId, clipKey) : null;
        decideAnimationFindings(out, label, id, siteLabel, "Effects.ItemPlayerAnimationsId",
            "Effects.ItemAnimationId", setId, clipKey, explicitSet, probe,
            effects.isWaitForAnimationToFinish());
    }

    private static void checkAnimationResolution(@Nonnull List<Finding> out, @Nonnull String label,
                                                 @Nonnull String id, @Nonnull AbilityAsset asset,
                                                 @Nonnull ChainWalk walk) {
        checkPresentationAnimation(out, label, id, "Presentation", asset.getPresentation());
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            if (interaction == null) {
                continue;
            }
            String nodeDesc = "Body node " + NativeChainAudit.describeNode(node);
            checkNativeEffectsAnimation(out, label, id, nodeDesc, interaction.getEffects());
            if (!MMO_TYPE_PACKAGE.equals(interaction.getClass().getPackageName())) {
                continue;
            }
            String typeName = interaction.getClass().getSimpleName();
            Map<String, Presentation> presentations = new LinkedHashMap<>();
            collectPresentationRefs(interaction, nodeDesc, presentations, 0);
            for (Map.Entry<String, Presentation> e : presentations.entrySet()) {
                // Rebuild the type-keyed site name to look up the site's read set.
                String rowKey = typeName + e.getKey().substring(nodeDesc.length());
                if (siteReadSetExcludesAnimation(rowKey)) {
                    continue;
                }
                checkPresentationAnimation(out, label, id, e.getKey(), e.getValue());
            }
        }
    }

    /**
     * A site missing from the table returns false, so its Animation leaves are still checked.
     */
    static boolean siteReadSetExcludesAnimation(@Nonnull String siteKey) {
        Set<String> read = PRESENTATION_READ_LEAVES.get(siteKey);
        return read != null && !read.contains("Animation");
    }

    /** Collects every nested {@link Presentation} keyed by field path, recursing into the mod's own objects. */
    static void collectPresentationRefs(@Nonnull Object owner, @Nonnull String path,
                                        @Nonnull Map<String, Presentation> out, int depth) {
        if (depth > MAX_PARTICLE_FIELD_DEPTH) {
            return;
        }
        for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object v;
                try {
                    f.setAccessible(true);
                    v = f.get(owner);
                } catch (Throwable t) {
                    continue;
                }
                if (v == null) {
                    continue;
                }
                String fieldPath = path + "." + capitalize(f.getName());
                if (v instanceof Presentation presentation) {
                    out.put(fieldPath, presentation);
                } else if (v.getClass().getPackageName().startsWith(MOD_PACKAGE_PREFIX)) {
                    collectPresentationRefs(v, fieldPath, out, depth + 1);
                }
            }
        }
    }

    /** Null = the store is unavailable. */
    @Nullable
    private static ItemAnimationProbe probeItemAnimation(@Nonnull String setId, @Nonnull String clipKey) {
        // Three outcomes: null when the store throws, an unresolved probe when the set is absent,
        // and a resolved probe whose clip is null when the key is missing from the set's
        // Animations map.
        try {
            ItemPlayerAnimations set = ItemPlayerAnimations.getAssetMap().getAsset(setId);
            if (set == null) {
                return new ItemAnimationProbe(false, null);
            }
            return new ItemAnimationProbe(true, set.getAnimations().get(clipKey));
        } catch (Throwable t) {
            return null; // store not loaded this pass - cannot prove absence
        }
    }

    /**
     * Result of one lookup: {@code setResolved} false means the set id does not resolve; true with a
     * null {@code clip} means the key is absent from the set's Animations map.
     */
    record ItemAnimationProbe(boolean setResolved, @Nullable ItemAnimation clip) {}

    /** Pure verdict. An unresolved set or clip is an error; the null-FirstPerson warning additionally
     *  requires {@code waitForAnimGated}. */
    static void decideAnimationFindings(@Nonnull List<Finding> out, @Nonnull String label,
                                        @Nonnull String id, @Nonnull String siteLabel,
                                        @Nonnull String setFieldName, @Nonnull String clipFieldName,
                                        @Nullable String setId, @Nonnull String clipKey,
                                        boolean explicitSet, @Nullable ItemAnimationProbe probe,
                                        boolean waitForAnimGated) {
        // Checks run in order, and each failing step ends the decision. No explicit set gives an
        // info finding. An unavailable store is silent. An unknown set is an error, then an
        // unknown clip is an error. Only a resolved clip goes on to the perspective and wait
        // checks.
        if (!explicitSet) {
            out.add(Finding.info(DOMAIN, "PRESENTATION_ANIMATION_IMPLICIT_SET", label + "'s " + siteLabel
                + " authors " + clipFieldName + " '" + clipKey + "' with no " + setFieldName
                + " authored - it resolves against the caster's implicit held-item (or Default) "
                + "item-animation set, so it cannot be checked at boot; author the set to have it verified, "
                + "or test this one in game", id));
            return;
        }
        if (probe == null) {
            return; // store unavailable
        }
        if (!probe.setResolved()) {
            out.add(Finding.error(DOMAIN, "PRESENTATION_ANIMATION_UNRESOLVED", label + "'s " + siteLabel + " "
                + setFieldName + " '" + setId
                + "' does not resolve in ItemPlayerAnimations.getAssetMap()", id));
            return;
        }
        if (probe.clip() == null) {
            out.add(Finding.error(DOMAIN, "PRESENTATION_ANIMATION_UNRESOLVED", label + "'s " + siteLabel + " "
                + clipFieldName + " '" + clipKey + "' is absent from the resolved '" + setId
                + "' item-animation set's Animations map (Parent inheritance merges per key - this reads the fully resolved map)", id));
            return;
        }
        checkPerspectiveNulls(out, label, id, siteLabel, setId, probe.clip());
        if (waitForAnimGated && isBlank(probe.clip().firstPerson)) {
            out.add(Finding.warning(DOMAIN, "PRESENTATION_ANIMATION_WAIT_NULL_FIRSTPERSON", label + "'s " + siteLabel
                + " sets Effects.WaitForAnimationToFinish but its resolved clip has a null FirstPerson id "
                + "- only FirstPerson feeds getAnimationDuration, so this silently degrades to the node's "
                + "bare RunTime instead of waiting on the animation", id));
        }
    }

    static void decideStartDelayFindings(@Nonnull List<Finding> out, @Nonnull String label, @Nonnull String id,
                                         @Nonnull String nodeDesc, float startDelay, float runTime) {
        // Example: a StartDelay of 0 is ignored; 6.0 is an out-of-bounds error and skips the
        // RunTime comparison; 1.0 against a RunTime of 0.5 is a warning; 0.3 against 0.5 passes.
        if (startDelay <= 0.0f) {
            return;
        }
        if (startDelay > MAX_START_DELAY) {
            out.add(Finding.error(DOMAIN, "STARTDELAY_OUT_OF_BOUNDS", label + "'s " + nodeDesc
                + " authors Effects.StartDelay " + startDelay
                + " above 5.0 - StartDelay's unit is UNVERIFIED (client-only, seconds by sibling convention, zero "
                + "vanilla uses; this bound is deliberately unit-agnostic) - almost certainly a data-entry mistake "
                + "either way", id));
            return;
        }
        if (startDelay >= runTime) {
            out.add(Finding.warning(DOMAIN, "STARTDELAY_EXCEEDS_RUNTIME", label + "'s " + nodeDesc
                + " authors Effects.StartDelay " + startDelay + " at or above its own RunTime " + runTime
                + " - the delayed effects may never visibly land before the node moves on. StartDelay's unit is "
                + "UNVERIFIED (client-only, seconds by sibling convention, zero vanilla uses)", id));
        }
    }

    private static void checkStartDelayBounds(@Nonnull List<Finding> out, @Nonnull String label,
                                              @Nonnull String id, @Nonnull ChainWalk walk) {
        // Runs on every resolved node, native ones included, because every interaction exposes
        // Effects and RunTime.
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            if (interaction == null) {
                continue;
            }
            InteractionEffects effects = interaction.getEffects();
            if (effects == null) {
                continue;
            }
            decideStartDelayFindings(out, label, id, "Body node " + NativeChainAudit.describeNode(node),
                effects.getStartDelay(), interaction.getRunTime());
        }
    }

    /** Records which abilities reach each schooled AoE deployable config instance. */
    private static void collectAoeConfigOwners(@Nonnull ChainWalk walk, @Nonnull String abilityId,
                                               @Nonnull Map<Object, Set<String>> aoeConfigOwners) {
        // Two sources: the config field of native SpawnDeployableAtLocationInteraction nodes, and
        // the config of the spawner a mod deployable names. Only SchooledDeployableAoeConfig
        // instances are recorded. The set makes an ability that reaches one instance twice count
        // once.
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            if (interaction == null) {
                continue;
            }
            String simpleName = interaction.getClass().getSimpleName();
            Object config = null;
            if ("SpawnDeployableAtLocationInteraction".equals(simpleName)) {
                config = fieldValue(interaction, "config");
            } else if ("MmoDeployableInteraction".equals(simpleName)) {
                String spawnerId = invokeString(interaction, "getSpawnerId");
                if (spawnerId != null && !spawnerId.isBlank()) {
                    config = resolveDeployableConfig(spawnerId);
                }
            }
            if (config instanceof SchooledDeployableAoeConfig) {
                aoeConfigOwners.computeIfAbsent(config, k -> new LinkedHashSet<>()).add(abilityId);
            }
        }
    }

    @Nullable
    private static Object resolveDeployableConfig(@Nonnull String spawnerId) {
        // Returns the spawner's config, or null when the spawner is missing or the store throws.
        try {
            DeployableSpawner spawner = DeployableSpawner.getAssetMap().getAsset(spawnerId);
            return spawner != null ? spawner.getConfig() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void checkAoeAttribution(@Nonnull List<Finding> out,
                                            @Nonnull Map<Object, Set<String>> aoeConfigOwners) {
        for (Map.Entry<Object, Set<String>> entry : aoeConfigOwners.entrySet()) {
            Set<String> owners = entry.getValue();
            // Example: one config instance reached by "bolt" and "nova" with no attribution field
            // set gives a warning that names both, with "bolt,nova" as the subject. A single owner
            // is never reported.
            if (owners.size() >= 2 && !hasAuthoredAttributionField(entry.getKey())) {
                out.add(Finding.warning(DOMAIN, "AOE_ATTRIBUTION_SHARED_UNSTAMPABLE",
                    "A Body-reachable MmoAoe config is referenced by " + owners.size() + " abilities ("
                        + String.join(", ", owners)
                        + ") - AbilityCatalog's fold-time XP attribution stamp (ability id + XpRouting) mutates the "
                        + "config instance in place and can only fit ONE owner, so every ability but at most one "
                        + "misattributes its zone damage's XP. Author an explicit Attribution override on this config",
                    String.join(",", owners)));
            }
        }
    }

    /** True when any non-static field whose name contains "attribution" holds a non-null value. */
    static boolean hasAuthoredAttributionField(@Nonnull Object config) {
        // Matches any non-static field whose name contains "attribution" in any case, along the
        // whole class chain. Unreadable fields are skipped, and the first non-null value is
        // enough.
        for (Class<?> c = config.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())
                    || !f.getName().toLowerCase(Locale.ROOT).contains("attribution")) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    if (f.get(config) != null) {
                        return true;
                    }
                } catch (Throwable t) {
                    // unreadable field - keep looking
                }
            }
        }
        return false;
    }

    /**
     * Selects the registry that resolveInEngineRegistry queries. SHAPE_ONLY skips the lookup, so
     * only blank and malformed ids are reported for it.
     */
    private enum AssetKind {
        SOUND,
        ENTITY_EFFECT,
        PROJECTILE,
        PARTICLE,
        CAMERA,
        FEEDBACK,
        DAMAGE_CAUSE,
        ENTITY_STAT,
        SHAPE_ONLY
    }

    private static void checkAssetRef(@Nonnull List<Finding> out, @Nonnull String label, @Nonnull String id,
                                      @Nonnull String fieldName, @Nullable String assetId,
                                      @Nonnull AssetKind kind) {
        if (assetId == null || assetId.isBlank()) {
            return;
        }
        if (ValidationChecks.isMalformedIcon(assetId)) {
            out.add(Finding.warning(DOMAIN, "MALFORMED_ASSET_ID",
                label + " " + fieldName + " '" + assetId + "' is malformed (blank/whitespace)", id));
            return;
        }
        if (kind == AssetKind.SHAPE_ONLY) {
            return;
        }
        Boolean resolved = resolveInEngineRegistry(assetId, kind);
        if (Boolean.FALSE.equals(resolved)) {
            out.add(Finding.warning(DOMAIN, "UNRESOLVED_ASSET_ID",
                label + " " + fieldName + " '" + assetId + "' does not resolve in the "
                    + kind.name().toLowerCase(Locale.ROOT) + " registry", id));
        }
    }

    /** True/false when the registry answers; null when it is unavailable or the kind is shape-only. */
    @Nullable
    private static Boolean resolveInEngineRegistry(@Nonnull String assetId, @Nonnull AssetKind kind) {
        try {
            // Index-based stores treat Integer.MIN_VALUE as "not found", while the others test
            // getAsset for null. Feedback ids are checked against FeedbackEvent.fromString rather
            // than an asset store. Any exception yields null, which suppresses the finding.
            return switch (kind) {
                case SOUND -> SoundEvent.getAssetMap().getIndex(assetId) != Integer.MIN_VALUE;
                case ENTITY_EFFECT -> EntityEffect.getAssetMap().getIndex(assetId) != Integer.MIN_VALUE;
                case PROJECTILE -> ProjectileConfig.getAssetMap().getAsset(assetId) != null;
                case PARTICLE -> ParticleSystem.getAssetMap().getAsset(assetId) != null;
                case CAMERA -> CameraEffect.getAssetMap().getIndex(assetId) != Integer.MIN_VALUE;
                case FEEDBACK -> FeedbackEvent.fromString(assetId) != null;
                case DAMAGE_CAUSE -> DamageCause.getAssetMap().getAsset(assetId) != null;
                case ENTITY_STAT -> EntityStatType.getAssetMap().getIndex(assetId) != Integer.MIN_VALUE;
                case SHAPE_ONLY -> null;
            };
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    private static String invokeString(@Nonnull Object o, @Nonnull String methodName) {
        try {
            Object v = o.getClass().getMethod(methodName).invoke(o);
            return v instanceof String s ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Reflectively read a declared field by name, searching superclasses; null on any failure. */
    @Nullable
    private static Object fieldValue(@Nullable Object o, @Nonnull String fieldName) {
        // A field that exists but holds null looks the same to callers as a missing field, so
        // checks built on it treat "absent" and "null" alike.
        if (o == null) {
            return null;
        }
        Class<?> c = o.getClass();
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    @Nonnull
    public static String summarize(@Nonnull List<Finding> findings) {
        return ValidationReport.summarize(ContentAudit.labelOf(DOMAIN), findings);
    }

    public static int problemCount(@Nonnull List<Finding> findings) {
        return ValidationReport.problemCount(findings);
    }

    /**
     * Uses the no-argument validate, so the logged pass includes the entity-effect movement scan
     * and never throws to the caller.
     */
    public static void runAndLog() {
        ContentAudit.logDomain(DOMAIN, validate());
    }

}
