package com.eltavan.mmoskilltree.ability.catalog;

import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.DamageEntityInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat.DamageCalculator;
import com.eltavan.common.interaction.ChainNode;
import com.eltavan.common.interaction.ChainWalk;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Classification helpers for auditing native interaction chains: walk integrity, client-waiting
 * node types, and the damage causes a {@link DamageEntityInteraction} delivers.
 */
public final class NativeChainAudit {

    private NativeChainAudit() {}

    // ---- Chain integrity ------------------------------------------------------------------

    /** Why a walk did or did not yield a trustworthy node set. */
    public enum Integrity {
        /** The walk resolved with no cycle, depth, node-limit, or abort. */
        OK,
        /** No walk, or its root did not resolve. */
        UNRESOLVED,
        /** The walk detected a cycle. */
        CYCLE,
        /** Chain deeper than the walker's depth cap. */
        DEPTH_EXCEEDED,
        /** More nodes than the walker's node cap. */
        NODE_LIMIT_EXCEEDED,
        /** The walk aborted. */
        ABORTED
    }

    /**
     * Classifies a walk's integrity, checked in a fixed order so a single headline reason is
     * reported.
     */
    @Nonnull
    public static Integrity decideIntegrity(@Nullable ChainWalk walk) {
        // Order decides the single reason reported: a walk with both a cycle and a depth overflow
        // is reported as CYCLE.
        if (walk == null || !walk.rootResolved()) return Integrity.UNRESOLVED;
        // Uses cycleDetected, while isDegradedWalk tests cycleAt; the two checks are on different
        // accessors.
        if (walk.cycleDetected()) return Integrity.CYCLE;
        if (walk.depthExceeded()) return Integrity.DEPTH_EXCEEDED;
        if (walk.nodeLimitExceeded()) return Integrity.NODE_LIMIT_EXCEEDED;
        if (walk.aborted()) return Integrity.ABORTED;
        return Integrity.OK;
    }

    // ---- Client-waiting denylist ----------------------------------------------------------
    //
    // Node types that wait for client input, matched by simple class name (with and without
    // the "Interaction" suffix).

    private static final Set<String> CLIENT_WAITING_TYPE_DENYLIST = Set.of(
            "ChargingInteraction",
            "FirstClickInteraction",
            "MovementConditionInteraction",
            "SelectorInteraction",
            "SelectInteraction",
            "Charging",
            "FirstClick",
            "MovementCondition",
            "Selector",
            "Select");

    /** Simple class names treated as safe exceptions to the client-waiting rule. */
    private static final Set<String> CLIENT_EXECUTED_SAFE_TYPES = Set.of(
            "ApplyForceInteraction", "ApplyForce");

    /** {@code true} if a node simpleClassName is in the client-waiting denylist. */
    public static boolean isDenylistedClientType(@Nullable String simpleClassName) {
        // Exact, case-sensitive match; both suffixed and bare spellings are listed so either
        // naming form hits.
        return simpleClassName != null && CLIENT_WAITING_TYPE_DENYLIST.contains(simpleClassName);
    }

    /** {@code true} if the type is a client-executed exception to the waiting rule. */
    public static boolean isClientExecutedSafeType(@Nullable String simpleClassName) {
        return simpleClassName != null && CLIENT_EXECUTED_SAFE_TYPES.contains(simpleClassName);
    }

    /**
     * {@code true} if a node's {@link Interaction#getWaitForDataFrom()} is {@code Client} —
     * independent of the node's type.
     */
    public static boolean waitsForClient(@Nullable Interaction node) {
        if (node == null) return false;
        try {
            WaitForDataFrom wait = node.getWaitForDataFrom();
            // Only the node's declared wait setting counts; the type denylists above are not
            // consulted here.
            return wait == WaitForDataFrom.Client;
        } catch (Throwable t) {
            // a node that cannot report is treated as not waiting
            return false;
        }
    }

    // ---- Damage-path identity -----------------------------------------------------------

    /**
     * The {@link DamageCause} ids a {@link DamageEntityInteraction}'s calculator delivers,
     * enumerated at a {@code 0.0} base. Empty when the calculator is absent or yields no causes.
     */
    @Nonnull
    public static Set<String> damageCauseIdsOf(@Nonnull DamageEntityInteraction node) {
        DamageCalculator calculator = node.getDamageCalculator();
        if (calculator == null) return Set.of();
        // A 0.0 base is used only to enumerate which causes appear; the returned amounts are
        // ignored.
        Object2FloatMap<DamageCause> damage = calculator.calculateDamage(0.0);
        if (damage == null || damage.isEmpty()) return Set.of();
        Set<String> ids = new LinkedHashSet<>();
        for (DamageCause cause : damage.keySet()) {
            // LinkedHashSet keeps the map's iteration order and drops duplicate ids from distinct
            // cause objects.
            if (cause != null && cause.getId() != null) ids.add(cause.getId());
        }
        return ids;
    }

    /** A compact {@code id (depth N, Tag)} label for a walked node. */
    @Nonnull
    public static String describeNode(@Nullable ChainNode node) {
        if (node == null) return "?";
        return node.id() + " (depth " + node.depth() + ", " + node.tag() + ")";
    }
}
