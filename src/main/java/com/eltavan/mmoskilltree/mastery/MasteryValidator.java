package com.eltavan.mmoskilltree.mastery;

import com.eltavan.common.factor.FactorCondition;
import com.eltavan.common.progress.gate.GateClause;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.ParamClampTable;
import com.eltavan.mmoskilltree.ability.modifier.ParamKeys;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cross-content checks for the mastery tracks. The {@link MasteryConfig} fold produces its own
 * {@link MasteryConfig#lastFoldFindings() fold findings}; this class adds the findings that
 * reference other content (abilities, skills, nodes, param keys).
 *
 * <p>Unresolved ability, skill, node-gate and param-key references are warnings; a prerequisite
 * naming a node the track lacks, and a value-shape modifier with no param key, are errors.
 */
public final class MasteryValidator {

    /** The domain stamped on every finding. */
    public static final @Nonnull String DOMAIN = "mastery";

    /** The factor id of a mastery-node gate condition. */
    private static final @Nonnull String MASTERY_NODE_FACTOR = "mmoskilltree:mastery_node";

    /** @return the canonical param-key vocabulary. */
    static @Nonnull Set<String> canonicalParamKeys() {
        return ParamKeys.CANONICAL;
    }

    private MasteryValidator() {}

    /**
     * Run every cross-content check against the fold's current state.
     *
     * @return the findings, fold findings first
     */
    public static @Nonnull List<Finding> validate() {
        MasteryConfig config = MasteryConfig.getInstance();
        // Fold findings are copied first so they lead the returned list, ahead of the
        // cross-content findings.
        List<Finding> findings = new ArrayList<>(config.lastFoldFindings());
        Set<String> abilityIds = new LinkedHashSet<>();
        for (String id : AbilityCatalog.getInstance().all().keySet()) {
            // Ids are folded to lowercase to match checkAbilityRef, which lowercases before
            // lookup.
            abilityIds.add(id.toLowerCase(Locale.ROOT));
        }
        Set<String> skillIds = new LinkedHashSet<>();
        for (String id : SkillRegistry.getInstance().allSkillIds()) {
            // Skill ids are uppercased because track targets and skill lookups below compare
            // against this set as-is.
            skillIds.add(id.toUpperCase(Locale.ROOT));
        }
        // The data paramKey sink (ParamClampTable): a declared key is as valid as a canonical one,
        // so a key with a declared clamp entry never warns.
        Set<String> clampStoreKeys;
        // A failing ParamClampTable just means no declared keys - degrade to canonical-only.
        try {
            clampStoreKeys = ParamClampTable.getInstance().declaredParamKeys();
        } catch (Throwable t) {
            clampStoreKeys = Set.of();
        }
        findings.addAll(validateTracks(config.getTracks(), abilityIds, skillIds, clampStoreKeys));
        return findings;
    }

    /**
     * The check core, over an explicit track set and known-id domains, with no declared clamp
     * keys (canonical-only). Emits, per track and node:
     *
     * <ol>
     *   <li>an ability target absent from the known ids - {@code DANGLING_ABILITY};</li>
     *   <li>a skill target nothing registered - {@code UNKNOWN_SKILL};</li>
     *   <li>a prerequisite naming a node the track lacks - {@code UNKNOWN_PREREQUISITE}; a
     *       {@code mastery_node} gate param naming no loaded node - {@code UNKNOWN_NODE_REF},
     *       over track and node gates;</li>
     *   <li>a modifier naming an absent ability - {@code DANGLING_ABILITY}; an unregistered skill -
     *       {@code UNKNOWN_SKILL}; an unknown {@code paramKey} - {@code UNKNOWN_PARAM_KEY}; a
     *       value-shape leaf with no {@code paramKey} - {@code MISSING_PARAM_KEY}, an error.</li>
     * </ol>
     */
    @Nonnull
    static List<Finding> validateTracks(@Nonnull Collection<MasteryTrack> tracks,
                                        @Nonnull Set<String> knownAbilityIds,
                                        @Nonnull Set<String> knownSkillIds) {
        // Empty clamp keys mean any key outside ParamKeys.CANONICAL warns.
        return validateTracks(tracks, knownAbilityIds, knownSkillIds, Set.of());
    }

    @Nonnull
    static List<Finding> validateTracks(@Nonnull Collection<MasteryTrack> tracks,
                                        @Nonnull Set<String> knownAbilityIds,
                                        @Nonnull Set<String> knownSkillIds,
                                        @Nonnull Set<String> clampStoreKeys) {
        List<Finding> findings = new ArrayList<>();
        // Node refs are gathered across every track before any check runs, so a gate may name a
        // node in a track validated later.
        Set<String> nodeRefs = allNodeRefs(tracks);
        for (MasteryTrack t : tracks) {
            validateTrack(t, knownAbilityIds, knownSkillIds, nodeRefs, clampStoreKeys, findings);
        }
        return findings;
    }

    /** Every loaded {@code "<trackId>:<nodeId>"} ref (lowercase) - the mastery_node gate-param space. */
    private static @Nonnull Set<String> allNodeRefs(@Nonnull Collection<MasteryTrack> tracks) {
        Set<String> refs = new LinkedHashSet<>();
        for (MasteryTrack t : tracks) {
            for (MasteryNode n : t.nodes) {
                // Both halves are lowercased; gate params are lowercased at lookup, so refs match
                // regardless of case.
                refs.add(t.id.toLowerCase(Locale.ROOT) + ":" + n.id.toLowerCase(Locale.ROOT));
            }
        }
        return refs;
    }

    private static void validateTrack(@Nonnull MasteryTrack t,
                                      @Nonnull Set<String> knownAbilityIds,
                                      @Nonnull Set<String> knownSkillIds,
                                      @Nonnull Set<String> nodeRefs,
                                      @Nonnull Set<String> clampStoreKeys,
                                      @Nonnull List<Finding> findings) {
        // A typo'd target scopes nothing and the track contributes to nothing - warn where it lives.
        if (t.scope == MasteryTrack.Scope.ABILITY) {
            checkAbilityRef(t.targetId, knownAbilityIds, findings, t.id,
                "track target 'ability:" + t.targetId + "'");
        } else if (t.scope == MasteryTrack.Scope.SKILL && !knownSkillIds.contains(t.targetId)) {
            findings.add(Finding.warning(DOMAIN, "UNKNOWN_SKILL",
                "track target 'skill:" + t.targetId + "' names a skill nothing registered, "
                    + "so the track never applies to anything", t.id));
        }
        checkGateNodeRefs(t.requirements, nodeRefs, findings, t.id, "track");
        for (MasteryNode n : t.nodes) {
            validateNode(t, n, knownAbilityIds, knownSkillIds, nodeRefs, clampStoreKeys, findings);
        }
    }

    private static void validateNode(@Nonnull MasteryTrack t, @Nonnull MasteryNode n,
                                     @Nonnull Set<String> knownAbilityIds,
                                     @Nonnull Set<String> knownSkillIds,
                                     @Nonnull Set<String> nodeRefs,
                                     @Nonnull Set<String> clampStoreKeys,
                                     @Nonnull List<Finding> findings) {
        String where = "node '" + n.id + "'";
        // A prerequisite edge to an absent node is a permanent lock (never buyable): an error.
        for (String pre : n.prerequisites) {
            // Prerequisite ids are matched exactly against nodesById, so a case difference counts
            // as a missing node.
            if (t.nodesById.get(pre) == null) {
                findings.add(Finding.error(DOMAIN, "UNKNOWN_PREREQUISITE",
                    where + " requires node '" + pre + "', which this track does not have, "
                        + "so it can never be bought", t.id));
            }
        }
        checkGateNodeRefs(n.requirements, nodeRefs, findings, t.id, where);
        for (int i = 0; i < n.modifiers.size(); i++) {
            AbilityModifier leaf = n.modifiers.get(i);
            String at = where + " modifier #" + i;
            if (leaf.targetAbilityId != null) {
                checkAbilityRef(leaf.targetAbilityId, knownAbilityIds, findings, t.id,
                    at + " targetAbility '" + leaf.targetAbilityId + "'");
            }
            // Unlike the track target, a modifier's targetSkillId is not uppercased before lookup,
            // so a lowercase id warns.
            if (leaf.targetSkillId != null && !knownSkillIds.contains(leaf.targetSkillId)) {
                findings.add(Finding.warning(DOMAIN, "UNKNOWN_SKILL",
                    at + " targetSkill '" + leaf.targetSkillId + "' names a skill nothing "
                        + "registered, so the value never applies", t.id));
            }
            checkParamKey(leaf, clampStoreKeys, findings, t.id, at);
        }
    }

    /** Warns on an ability id absent from the known ids (the contribution is inert). */
    private static void checkAbilityRef(@Nonnull String abilityId, @Nonnull Set<String> knownAbilityIds,
                                        @Nonnull List<Finding> findings, @Nonnull String sourceId,
                                        @Nonnull String what) {
        if (!knownAbilityIds.contains(abilityId.toLowerCase(Locale.ROOT))) {
            findings.add(Finding.warning(DOMAIN, "DANGLING_ABILITY",
                what + " names an ability nothing loaded, so the contribution is silently "
                    + "inert until whichever pack owns it is installed", sourceId));
        }
    }

    /** Warns on a {@code paramKey} that is neither canonical nor declared by a clamp asset;
     *  errors on a value-shape leaf that names no {@code paramKey} at all. */
    private static void checkParamKey(@Nonnull AbilityModifier leaf, @Nonnull Set<String> clampStoreKeys,
                                      @Nonnull List<Finding> findings, @Nonnull String sourceId,
                                      @Nonnull String at) {
        String key = leaf.paramKey;
        // An empty key is treated like an absent one and falls through to the value-shape check.
        if (key != null && !key.isEmpty()) {
            if (ParamKeys.isKnown(key, clampStoreKeys)) return;
            findings.add(Finding.warning(DOMAIN, "UNKNOWN_PARAM_KEY",
                at + " targets paramKey '" + key + "', which is outside the canonical vocabulary "
                    + "and no ModifierClamps asset declares it - it only does anything for an "
                    + "ability body that declares it, so check the spelling (or ship a "
                    + "ModifierClamps/<Key>.json to declare and bound a new key)", sourceId));
            // A present but unknown key returns here, so one leaf never gets both a warning and an
            // error.
            return;
        }
        if (leaf.isValueShape()) {
            findings.add(Finding.error(DOMAIN, "MISSING_PARAM_KEY",
                at + " is shape " + leaf.shape + " but names no ParamKey, so its Value has "
                    + "nothing to apply to; author ParamKey beside Shape and Value", sourceId));
        }
    }

    /** Every {@code mastery_node} condition param inside a track/node gate must name a loaded node. */
    private static void checkGateNodeRefs(@Nullable GateSpec gate, @Nonnull Set<String> nodeRefs,
                                          @Nonnull List<Finding> findings, @Nonnull String sourceId,
                                          @Nonnull String where) {
        if (gate == null) return;
        // The spec itself is checked as a clause, then each nested allOf, anyOf and not clause,
        // one level deep.
        checkClauseNodeRefs(gate, nodeRefs, findings, sourceId, where);
        for (GateClause c : gate.allOfOrEmpty()) checkClauseNodeRefs(c, nodeRefs, findings, sourceId, where);
        for (GateClause c : gate.anyOfOrEmpty()) checkClauseNodeRefs(c, nodeRefs, findings, sourceId, where);
        for (GateClause c : gate.notOrEmpty()) checkClauseNodeRefs(c, nodeRefs, findings, sourceId, where);
    }

    private static void checkClauseNodeRefs(@Nonnull GateClause clause, @Nonnull Set<String> nodeRefs,
                                            @Nonnull List<Finding> findings, @Nonnull String sourceId,
                                            @Nonnull String where) {
        for (FactorCondition fc : clause.factorsOrEmpty()) {
            // The factor id is matched case-insensitively; null conditions and other factors are
            // skipped.
            if (fc == null || !MASTERY_NODE_FACTOR.equalsIgnoreCase(fc.getFactor())) continue;
            String param = fc.getParam();
            // A blank param is skipped rather than reported.
            if (param == null || param.isBlank()) continue;
            if (!nodeRefs.contains(param.toLowerCase(Locale.ROOT))) {
                findings.add(Finding.warning(DOMAIN, "UNKNOWN_NODE_REF",
                    where + " gates on mastery node '" + param + "', which no loaded track has, "
                        + "so the gate can never pass", sourceId));
            }
        }
    }
}
