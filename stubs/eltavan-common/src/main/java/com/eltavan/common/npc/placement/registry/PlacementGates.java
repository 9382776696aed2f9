// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.registry;

import com.eltavan.common.npc.placement.asset.NpcPlacementOverrides;
import com.eltavan.common.registry.RegistryLedger;

import javax.annotation.Nonnull;

/**
 * The placement gates, asked in registration order; the first denial wins. Built in: the placement's own
 * {@code Enabled} and the owner's toggle ("disabled").
 */
public final class PlacementGates {

    private static final RegistryLedger<PlacementGate> GATES = new RegistryLedger<>("placement gate");

    static {
        register("enabled", "EltavanCommon", ctx -> {
            String id = ctx.placement().getId();
            Boolean owner = id == null ? null : NpcPlacementOverrides.getInstance().enabledFor(id);
            boolean on = owner != null ? owner : ctx.placement().isEnabled();
            return on ? PlacementGate.GateVerdict.ALLOW : PlacementGate.GateVerdict.deny("disabled");
        });
    }

    private PlacementGates() {}

    public static void register(@Nonnull String id, @Nonnull String owner, @Nonnull PlacementGate gate) {
        GATES.register(owner, id, gate);
    }

    /** The first denial of any gate; a gate that throws denies ("gate_failed") and is counted as failing. */
    @Nonnull
    public static PlacementGate.GateVerdict decide(@Nonnull PlacementGate.GateContext ctx) {
        for (String id : GATES.info().keySet()) {
            PlacementGate gate = GATES.get(id);
            if (gate == null) continue;
            PlacementGate.GateVerdict v;
            try {
                v = gate.decide(ctx);
            } catch (RuntimeException e) {
                GATES.recordFailure(id, e.getMessage());
                return PlacementGate.GateVerdict.deny("gate_failed");
            }
            if (v.isDenied()) return v;
        }
        return PlacementGate.GateVerdict.ALLOW;
    }
}
