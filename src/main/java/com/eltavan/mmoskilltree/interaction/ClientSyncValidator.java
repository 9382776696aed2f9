package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Operation;
import com.eltavan.common.interaction.ChainNode;
import com.eltavan.common.interaction.ChainWalk;
import com.eltavan.common.interaction.ChainWalker;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.catalog.ImplicitAnchorWrappers;
import com.eltavan.mmoskilltree.ability.catalog.NativeChainAudit;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validation for chains that wait on the caster's client.
 *
 * <ul>
 *   <li>An ability fires a chain (its body or implicit anchor wrapper, or an OnHit wrapper) that
 *       contains a node waiting on the client, but does not declare {@code Casting.ClientClock}:
 *       <b>error</b>.</li>
 *   <li>An ability declares {@code Casting.ClientClock}, but none of the resolved chains it fires
 *       contains such a node: <b>error</b>.</li>
 *   <li>A mod-owned root ({@code MMO_*} or {@code Mmo_*}) that no ability fires contains such a
 *       node but does not declare remote sync: <b>warning</b>.</li>
 * </ul>
 */
public final class ClientSyncValidator {

    static final String DOMAIN = "client_sync";

    /**
     * Walk limits for the Body chain scan: at most 64 levels deep and 512 nodes, so a cyclic or
     * huge chain cannot stall validation.
     */
    private static final int MAX_DEPTH = 64;
    private static final int MAX_NODES = 512;

    private ClientSyncValidator() {
    }

    /** Which fireable chain a body wrapper backs. */
    public enum Role { BODY, ON_HIT }

    /**
     * One fireable chain, reduced to the facts the rule needs.
     *
     * @param resolved     false when the root id does not resolve to a live asset.
     * @param waitsOnClient The root has a top-level operation whose node waits on the client.
     * @param declaresRemoteSync The root's own {@code needsRemoteSync()}.
     */
    public record FiredRoot(@Nonnull String abilityId, @Nonnull String rootId, @Nonnull Role role,
                            boolean resolved, boolean waitsOnClient, boolean declaresRemoteSync) {
    }

    /**
     * A mod-owned root no ability fires. It is reported only when it waits on the client and
     * {@code declaresRemoteSync} is false.
     */
    public record OwnedRoot(@Nonnull String rootId, boolean waitsOnClient, boolean declaresRemoteSync) {
    }

    /**
     * Pure decision over pre-probed facts. Kept separate from the asset walking so the rule is provable
     * against tables, not against a live asset catalog.
     *
     * @param clientClockByAbility ability id → Casting.ClientClock declared.
     * @param firedRoots           probes for every chain every ability fires.
     * @param ownedRoots           every mod-owned root the ability sweep did NOT probe.
     * @return findings. Empty when every fired chain and every owned root is sync-safe and consistent
     *         with its declaration.
     */
    @Nonnull
    public static List<Finding> decide(@Nonnull Map<String, Boolean> clientClockByAbility,
                                       @Nonnull List<FiredRoot> firedRoots,
                                       @Nonnull List<OwnedRoot> ownedRoots) {
        List<Finding> out = new ArrayList<>();
        // Linked map keeps the fired chains grouped per ability in the order they were probed,
        // which fixes the order of the findings.
        Map<String, List<FiredRoot>> byAbility = new LinkedHashMap<>();
        for (FiredRoot fr : firedRoots) {
            byAbility.computeIfAbsent(fr.abilityId(), k -> new ArrayList<>()).add(fr);
        }

        for (Map.Entry<String, Boolean> decl : clientClockByAbility.entrySet()) {
            String abilityId = decl.getKey();
            // A null declaration counts as not declared.
            boolean declared = Boolean.TRUE.equals(decl.getValue());
            List<FiredRoot> roots = byAbility.getOrDefault(abilityId, List.of());

            boolean anyResolved = false;
            boolean anyClientChain = false;
            for (FiredRoot fr : roots) {
                // Unresolved roots are skipped entirely, so an ability whose every chain is
                // missing gets neither error; a dangling id is left for other checks.
                if (!fr.resolved()) continue;
                anyResolved = true;
                if (!fr.waitsOnClient()) continue;
                anyClientChain = true;
                // Undeclared abilities get one error per waiting chain, so an ability with a
                // waiting Body and a waiting OnHit chain reports twice.
                if (!declared) {
                    out.add(Finding.error(DOMAIN, "CLIENTCLOCK_UNDECLARED",
                            undeclaredMessage(abilityId, fr), abilityId));
                }
            }
            // One finding per ability, not per chain.
            if (declared && anyResolved && !anyClientChain) {
                out.add(Finding.error(DOMAIN, "CLIENTCLOCK_DECLARED_WITHOUT_CLIENT_NODE",
                        declaredWithoutClientNodeMessage(abilityId, roots), abilityId));
            }
        }
        // Owned roots only warn, and only when they wait on the client without declaring sync; a
        // root that declares sync needlessly is not reported.
        for (OwnedRoot orr : ownedRoots) {
            if (!orr.waitsOnClient() || orr.declaresRemoteSync()) continue;
            out.add(Finding.warning(DOMAIN, "ROOT_CLIENT_NODE_UNSYNCED",
                    unsyncedRootMessage(orr), orr.rootId()));
        }
        return out;
    }

    @Nonnull
    private static String undeclaredMessage(@Nonnull String abilityId, @Nonnull FiredRoot fr) {
        String where = fr.role() == Role.ON_HIT ? "OnHit chain" : "Body chain";
        // The wording depends on whether the chain already syncs on its own: if it does, the
        // ability merely lacks the declaration; if not, the cast is broken now.
        String engine = fr.declaresRemoteSync()
                ? " The chain does sync itself today, so nothing is broken, but the ability's own schema is "
                + "silent about it: one Serial wrapper or one RunRootInteraction reference moved over that node "
                + "and the sync silently stops."
                : " The chain does NOT sync itself: the client is never told to run it, the server parks on that "
                + "node, and the cast is cancelled at the ping-scaled timeout. This one is broken right now.";
        return "Ability '" + abilityId + "' fires a " + where + " ('" + fr.rootId() + "') that waits on the "
                + "caster's client, but does not declare Casting.ClientClock." + engine;
    }

    @Nonnull
    private static String declaredWithoutClientNodeMessage(@Nonnull String abilityId, @Nonnull List<FiredRoot> roots) {
        return "Ability '" + abilityId + "' declares Casting.ClientClock, but none of the " + roots.size()
                + " chain(s) it fires contains a node that waits on the caster's client. The flag forces a sync "
                + "packet and makes the client run a chain it cannot contribute to. Drop it, or move the "
                + "client-run node into a chain the cast actually fires (a node reached only through a "
                + "separate fire, such as an MmoDash NativeMotion root, is its own chain and makes its own "
                + "decision).";
    }

    @Nonnull
    private static String unsyncedRootMessage(@Nonnull OwnedRoot orr) {
        return "RootInteraction '" + orr.rootId() + "' contains a node that waits on the client while declaring "
                + "it needs no client sync, so a chain fired from it parks forever and is cancelled at the "
                + "ping-scaled timeout. The usual cause is a Serial wrapper: it inlines its children into the "
                + "same operation list but reports 'no client needed' for itself. Author the client node as a "
                + "top-level entry, or behind Next/Failed, where the root's own scan can see it.";
    }

    /** Mod-owned root namespace: ids starting with {@code MMO_} or {@code Mmo_}. */
    public static boolean isModOwnedRootId(@Nullable String rootId) {
        // Case-sensitive: "mmo_x" or "MMo_x" is not mod-owned.
        return rootId != null && (rootId.startsWith("MMO_") || rootId.startsWith("Mmo_"));
    }

    /** Live pack audit: walks every authored ability's fired chains (through their wrappers) plus every unowned mod root. */
    @Nonnull
    public static List<Finding> validate() {
        try {
            Map<String, RootInteraction> roots = liveRoots();
            // With no asset map there is nothing to check, so an empty list is returned instead of
            // false findings.
            if (roots == null) return new ArrayList<>();

            Map<String, AbilityAsset> abilities = AbilityCatalog.getInstance().all();
            Map<String, Boolean> declarations = new LinkedHashMap<>();
            List<FiredRoot> firedRoots = new ArrayList<>();
            Set<String> claimed = new LinkedHashSet<>();

            for (Map.Entry<String, AbilityAsset> e : abilities.entrySet()) {
                String abilityId = e.getKey();
                AbilityAsset asset = e.getValue();
                AbilityAsset.Casting casting = asset.getCasting();
                // Every ability gets a declaration entry, even one without a body, so a declared
                // flag on a bodiless ability is seen with no chains and produces no finding.
                declarations.put(abilityId,
                        casting != null && casting.isClientClock());

                String body = asset.getBody();
                if (body == null || body.isBlank()) continue;
                // When an implicit anchor wrapper exists, probe it instead of the body.
                String wrapper = ImplicitAnchorWrappers.getInstance().wrapperFor(abilityId);
                // Only the chain actually fired is probed; the bare body behind a wrapper is not
                // probed as a Body chain.
                String firedBodyRoot = wrapper != null ? wrapper : body;
                firedRoots.add(probe(abilityId, firedBodyRoot, Role.BODY, roots));
                // Claimed ids are excluded from the owned-root sweep, so a root fired by an
                // ability is never warned about a second time.
                claimed.add(firedBodyRoot);
                // OnHit wrappers are found by walking the raw body, not the anchor wrapper.
                for (String onHitRoot : onHitWrapperRoots(body, roots)) {
                    firedRoots.add(probe(abilityId, onHitRoot, Role.ON_HIT, roots));
                    claimed.add(onHitRoot);
                }
            }
            return decide(declarations, firedRoots, sweepModOwnedRoots(roots, claimed));
        } catch (Throwable t) {
            SafeLog.warn("Client-sync validation aborted: " + t.getMessage());
            return new ArrayList<>();
        }
    }

    /** Null when the root interaction asset map is not available. */
    @Nullable
    private static Map<String, RootInteraction> liveRoots() {
        try {
            return RootInteraction.getAssetMap().getAssetMap();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nonnull
    private static FiredRoot probe(@Nonnull String abilityId, @Nonnull String rootId, @Nonnull Role role,
                                   @Nonnull Map<String, RootInteraction> roots) {
        RootInteraction r = roots.get(rootId);
        if (r == null) return new FiredRoot(abilityId, rootId, role, false, false, false);
        return new FiredRoot(abilityId, rootId, role, true, waitsOnClient(r), declaresRemoteSync(r));
    }

    /**
     * True when any top-level op is an interaction for which {@link NativeChainAudit#waitsForClient}
     * holds.
     */
    private static boolean waitsOnClient(@Nonnull RootInteraction r) {
        try {
            // Only top-level operations are inspected; a client node nested inside a wrapper that
            // hides it is not seen here.
            int max = r.getOperationMax();
            for (int i = 0; i < max; i++) {
                Operation op = r.getOperation(i);
                if (op == null || !(op.getInnerOperation() instanceof Interaction ix)) continue;
                if (NativeChainAudit.waitsForClient(ix)) return true;
            }
        } catch (Throwable ignored) {
            // A root whose ops cannot be read is treated as not waiting: the report must not be
            // manufactured out of an unreadable asset.
        }
        return false;
    }

    private static boolean declaresRemoteSync(@Nonnull RootInteraction r) {
        try {
            return r.needsRemoteSync();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The OnHit wrapper roots, as mapped by {@link OnHitRootBridge#rootIdFor}, of every node the walker
     * reaches from the Body chain; only those that exist as live roots are kept.
     */
    @Nonnull
    private static Set<String> onHitWrapperRoots(@Nonnull String bodyId,
                                                 @Nonnull Map<String, RootInteraction> roots) {
        Set<String> out = new LinkedHashSet<>();
        ChainWalk walk;
        try {
            // The walk is made as a Dodge interaction; the type affects which branches the walker
            // follows.
            walk = ChainWalker.walk(bodyId, InteractionType.Dodge, MAX_DEPTH, MAX_NODES);
        } catch (Throwable ignored) {
            return out;
        }
        if (walk == null || !walk.rootResolved()) return out;
        for (ChainNode n : walk.nodes()) {
            String c = n.id();
            // Nodes with no id have no OnHit wrapper to look up.
            if (c.isEmpty()) continue;
            String wrapper = OnHitRootBridge.rootIdFor(c);
            // Mapped ids with no live root are dropped, so only wrappers that exist are probed.
            if (roots.containsKey(wrapper)) out.add(wrapper);
        }
        return out;
    }

    /** Every mod-owned root no ability fired, probed the same way as the fired ones. */
    @Nonnull
    private static List<OwnedRoot> sweepModOwnedRoots(@Nonnull Map<String, RootInteraction> roots,
                                                      @Nonnull Set<String> claimed) {
        List<OwnedRoot> out = new ArrayList<>();
        // Sorted so the report order is stable.
        for (String id : new TreeSet<>(roots.keySet())) {
            if (!isModOwnedRootId(id) || claimed.contains(id)) continue;
            RootInteraction r = roots.get(id);
            // Guards against a key whose value is null.
            if (r == null) continue;
            out.add(new OwnedRoot(id, waitsOnClient(r), declaresRemoteSync(r)));
        }
        return out;
    }
}
