package com.eltavan.mmoskilltree.boost;

import com.eltavan.common.asset.AbstractKeyedAssetConfig;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.mmoskilltree.asset.type.BoostRuleAsset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * The live set of {@link BoostRuleAsset} rules, rebuilt from whatever layers are currently merged.
 * Keyed and merged by id (see the parent {@link AbstractKeyedAssetConfig}), so a pack or owner JSON
 * sharing an id with an earlier layer replaces it.
 *
 * <p>The usable rules are kept as an immutable copy in a volatile field, so readers get a consistent
 * set without locking.
 */
public final class BoostRuleConfig extends AbstractKeyedAssetConfig<BoostRuleAsset> {

    private static final BoostRuleConfig INSTANCE = new BoostRuleConfig();

    /** The usable rules, in id order — recomputed once after each layer merge. */
    private volatile List<BoostRuleAsset> active = List.of();

    private BoostRuleConfig() {}

    @Nonnull
    public static BoostRuleConfig getInstance() { return INSTANCE; }

    @Override
    public synchronized void loadDefaults(@Nonnull Map<String, BoostRuleAsset> jarDefaults) {
        super.loadDefaults(jarDefaults);
        rebuild();
    }

    @Override
    public synchronized void mergePackLayer(@Nonnull Map<String, BoostRuleAsset> layer) {
        super.mergePackLayer(layer);
        rebuild();
    }

    @Override
    public synchronized void mergeOwnerLayer(@Nonnull Map<String, BoostRuleAsset> layer) {
        super.mergeOwnerLayer(layer);
        rebuild();
    }

    /** Whether no rule is live — a cheap skip for callers, one volatile read. */
    public boolean isEmpty() { return active.isEmpty(); }

    /**
     * The live rules that touch {@code skillId} and pass their gate. {@code passes} is the caller's
     * gate check.
     */
    @Nonnull
    public List<BoostRuleAsset> liveFor(@Nonnull String skillId, @Nonnull Predicate<GateSpec> passes) {
        // One read keeps the empty check and the loop on the same list when a rebuild runs
        // concurrently.
        List<BoostRuleAsset> rules = active; // snapshot the volatile once
        if (rules.isEmpty()) return List.of();
        List<BoostRuleAsset> out = new ArrayList<>(rules.size());
        for (BoostRuleAsset rule : rules) {
            // The skill is checked before the gate, so the caller's predicate only runs for
            // matching rules.
            if (rule.appliesTo(skillId) && passes.test(rule.getRequires())) out.add(rule);
        }
        return out;
    }

    /**
     * Every active rule whose gate passes, in id order, regardless of skill.
     */
    @Nonnull
    public List<BoostRuleAsset> live(@Nonnull Predicate<GateSpec> passes) {
        List<BoostRuleAsset> out = new ArrayList<>();
        for (BoostRuleAsset rule : active) {
            if (passes.test(rule.getRequires())) out.add(rule);
        }
        return out;
    }

    /** Sorts by id, then keeps the usable rules. */
    private void rebuild() {
        List<Map.Entry<String, BoostRuleAsset>> entries = new ArrayList<>(all().entrySet());
        // Sorting by key gives a fixed id order whatever order the map returns.
        entries.sort(Map.Entry.comparingByKey());
        List<BoostRuleAsset> usable = new ArrayList<>();
        for (Map.Entry<String, BoostRuleAsset> e : entries) {
            // Unusable rules stay in the merged map for auditing but never go live.
            if (e.getValue().isUsable()) usable.add(e.getValue());
        }
        // An immutable copy is published in one volatile write after it is fully built.
        this.active = List.copyOf(usable);
    }
}
