package com.eltavan.mmoskilltree.mastery;

import com.eltavan.common.progress.gate.GateSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A mastery track: a set of nodes scoped to one ability, one XP skill, or everything.
 */
public final class MasteryTrack {

    /** What the track applies to. */
    public enum Scope { ABILITY, SKILL, GLOBAL }

    /** The target string of a {@link Scope#GLOBAL} track, as reported by {@link #targetString}. */
    public static final String GLOBAL_TARGET = "global";

    /**
     * A track's shape, classified on first use and cached ({@link #getStructure}).
     */
    public enum Structure {
        /** At least two tiers, one node each, every tier after the first having prerequisites. */
        SEQUENTIAL,
        /** At least one node belongs to a choice group. */
        CHOICE,
        /** Anything else, including an empty track. */
        OPEN
    }

    /** The scope-tagged target string ({@code ability:<id>}, {@code skill:<id>}, or {@code "global"}). */
    public @Nonnull String targetString() {
        // GLOBAL ignores targetId, which the constructor blanks anyway.
        return switch (scope) {
            case ABILITY -> "ability:" + targetId;
            case SKILL -> "skill:" + targetId;
            case GLOBAL -> GLOBAL_TARGET;
        };
    }


    public final @Nonnull String id;
    /** What the track applies to; see {@link #parseScope}. */
    public final @Nonnull Scope scope;
    /**
     * The bare ability id (lowercase), bare XP skill id (uppercase), or {@code ""} for a global
     * track.
     */
    public final @Nonnull String targetId;
    /** The title i18n key, or null. */
    public final @Nullable String titleKey;
    public final @Nullable String icon;
    /** Track-level gate, or null. */
    public final @Nullable GateSpec requirements;
    /** Track-level refund percent override, or null for the default. */
    public final @Nullable Integer refundPercent;
    public final @Nonnull List<MasteryNode> nodes;
    public final @Nonnull Map<String, MasteryNode> nodesById;

    /** Cached {@link #classifyStructure()} result - computed on first use. */
    private @Nullable Structure structure;

    public MasteryTrack(@Nonnull String id, @Nonnull Scope scope, @Nonnull String targetId,
                        @Nullable String icon, @Nullable GateSpec requirements, @Nullable Integer refundPercent,
                        @Nonnull List<MasteryNode> nodes) {
        this(id, scope, targetId, null, icon, requirements, refundPercent, nodes);
    }

    public MasteryTrack(@Nonnull String id, @Nonnull Scope scope, @Nonnull String targetId,
                        @Nullable String titleKey, @Nullable String icon,
                        @Nullable GateSpec requirements, @Nullable Integer refundPercent,
                        @Nonnull List<MasteryNode> nodes) {
        this.id = id;
        this.scope = scope;
        // Normalize the target id's case per scope: ability ids lowercase, skill ids uppercase.
        // GLOBAL has no target ("" - carries no data).
        this.targetId = switch (scope) {
            case ABILITY -> targetId.toLowerCase(Locale.ROOT);
            case SKILL -> targetId.toUpperCase(Locale.ROOT);
            case GLOBAL -> "";
        };
        this.titleKey = titleKey;
        this.icon = icon;
        this.requirements = requirements;
        this.refundPercent = refundPercent;
        // The list is wrapped, not copied, so a caller that keeps and mutates the passed list
        // changes this track's nodes; nodesById is built once here and would not follow.
        this.nodes = Collections.unmodifiableList(nodes);
        Map<String, MasteryNode> byId = new LinkedHashMap<>();
        // A duplicate node id keeps the later node in nodesById while nodes still lists both;
        // insertion order follows the list.
        for (MasteryNode n : nodes) byId.put(n.id, n);
        this.nodesById = Collections.unmodifiableMap(byId);
    }

    /**
     * Classify the {@link Scope} from the target string. {@code global} or a {@code global:} prefix
     * is a global track; a {@code skill:<id>} target scopes to that XP skill; anything else
     * (an {@code ability:<id>} target or a bare {@code <id>}) scopes to an ability.
     */
    public static @Nonnull Scope parseScope(@Nonnull String target) {
        // Matching is case-insensitive: "Skill:Mining" scopes to SKILL, and "global:anything" is
        // GLOBAL with its suffix ignored.
        String t = target.toLowerCase(Locale.ROOT);
        if (t.equals(GLOBAL_TARGET) || t.startsWith("global:")) return Scope.GLOBAL;
        if (t.startsWith("skill:")) return Scope.SKILL;
        return Scope.ABILITY;
    }

    /**
     * Extract the bare target id from the {@code <scope>:<id>} target string - everything after
     * the first colon. A target with no colon is returned unchanged.
     */
    public static @Nonnull String parseTargetId(@Nonnull String target) {
        // Only the first colon splits, so "skill:a:b" yields "a:b"; the scope prefix is not
        // checked, so "global:x" yields "x".
        int colon = target.indexOf(':');
        if (colon < 0) return target;
        return target.substring(colon + 1);
    }

    /**
     * The track's shape (see {@link Structure}), classified on first call and cached.
     * An empty node set classifies OPEN.
     */
    public @Nonnull Structure getStructure() {
        // The cache is unsynchronized; concurrent first calls may each classify, which is harmless
        // because the result depends only on the immutable node list.
        Structure s = structure;
        if (s == null) {
            s = classifyStructure();
            structure = s;
        }
        return s;
    }

    private @Nonnull Structure classifyStructure() {
        if (nodes.isEmpty()) return Structure.OPEN;
        for (MasteryNode n : nodes) {
            // Any grouped node makes the whole track CHOICE, whatever its tier layout.
            if (n.choiceGroup != null) return Structure.CHOICE;
        }
        // No choice groups: SEQUENTIAL when it is a pure ladder (one node per tier, each tier
        // after the first having prerequisites), OPEN otherwise.
        TreeMap<Integer, List<MasteryNode>> byTier = new TreeMap<>();
        for (MasteryNode n : nodes) {
            // TreeMap orders tiers ascending, so "first" below means the lowest tier number, not
            // the first node listed.
            byTier.computeIfAbsent(n.tier, k -> new ArrayList<>()).add(n);
        }
        // A single tier, even with one node, stays OPEN: a ladder needs at least two rungs.
        if (byTier.size() >= 2) {
            boolean chain = true;
            boolean first = true;
            for (List<MasteryNode> tier : byTier.values()) {
                if (tier.size() != 1) { chain = false; break; }
                // Only non-emptiness of prerequisites is checked, not that they point at the
                // previous tier.
                if (!first && tier.get(0).prerequisites.isEmpty()) { chain = false; break; }
                first = false;
            }
            if (chain) return Structure.SEQUENTIAL;
        }
        return Structure.OPEN;
    }

    /**
     * The largest node count an owner can reach: ungrouped nodes plus distinct choice groups,
     * each group counting once however many members it carries. Equals {@code nodes.size()}
     * when no node is grouped.
     */
    public int getMaxOwnableNodeCount() {
        int count = 0;
        Set<String> seenGroups = new HashSet<>();
        for (MasteryNode n : nodes) {
            if (n.choiceGroup == null) {
                count++;
                continue;
            }
            // First member of each group carries the group's one reachable pick; later members add
            // nothing.
            if (seenGroups.add(n.choiceGroup)) count++;
        }
        return count;
    }

    /** True iff this track applies to the ability {@code abilityId} or any of its {@code xpSkills}. */
    public boolean appliesTo(@Nonnull String abilityId, @Nonnull List<String> xpSkills) {
        if (scope == Scope.GLOBAL) return true;       // a global track applies to every ability
        // targetId is already normalized, but the incoming id is not, so the comparison ignores
        // case.
        if (scope == Scope.ABILITY) return targetId.equalsIgnoreCase(abilityId);
        // An empty xpSkills list means a SKILL track never applies.
        for (String s : xpSkills) if (targetId.equalsIgnoreCase(s)) return true;
        return false;
    }
}
