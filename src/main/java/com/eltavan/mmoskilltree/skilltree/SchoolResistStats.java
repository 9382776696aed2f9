package com.eltavan.mmoskilltree.skilltree;

import com.eltavan.common.stats.StatAliases;
import com.eltavan.common.stats.damage.DamageResistances;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.ability.modifier.ParamClampTable;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.util.List;

/**
 * Damage Schools resistance wiring: aliases each school's retired resist stat id to its successor
 * stat ids ({@link DamageSchools#resistStatIds}) via {@link StatAliases}, and installs the
 * {@link DamageResistances} gate and ceiling.
 */
public final class SchoolResistStats {

    private SchoolResistStats() {}

    /**
     * Wire the retired-id aliases for every roster school, then the resistance gate and ceiling.
     * Any failure is logged, never thrown.
     */
    public static void register() {
        // Everything is in one try block, so an alias failure also leaves the gate and ceiling
        // uninstalled.
        try {
            for (String school : DamageSchools.ROSTER) {
                alias(DamageSchools.retiredResistStatId(school), DamageSchools.resistStatIds(school));
            }
            DamageResistances.installGate((accessor, holder) ->
                    WorldScope.rulesFor(holder).combatBonusesEnabled());
            // The library ceiling, replaced by the balance-table schoolResist max when one is set.
            DamageResistances.installCeiling((accessor, holder, libraryCeiling) ->
                    ceilingOr(libraryCeiling));
        } catch (Throwable t) {
            SafeLog.warn("SchoolResistStats: registration failed: " + t.getMessage());
        }
    }

    /**
     * The resistance ceiling as a whole percent clamped to {@code [0, 100]}: the asset-derived
     * {@link DamageResistances#assetCeilingPercent()} composed by {@link #ceilingOr}.
     */
    public static int maxPercent() {
        double ceiling = ceilingOr(DamageResistances.assetCeilingPercent());
        // Example: a table max of 0.755 becomes 75.5, which rounds to 76; values over 100 or under
        // 0 are clamped first.
        return (int) Math.round(Math.max(0.0, Math.min(100.0, ceiling)));
    }

    /** The balance-table {@code schoolResist} max (as a percent) when the table bounds that param,
     *  else {@code libraryCeiling}. */
    static double ceilingOr(double libraryCeiling) {
        // The NaN default marks "not bounded", since no real max can be NaN.
        double max = ParamClampTable.getInstance().maxOr("schoolResist", Double.NaN);
        // The table stores a fraction, so 0.8 becomes 80 percent; the library value is assumed to
        // be a percent already.
        return Double.isNaN(max) ? libraryCeiling : max * 100.0;
    }

    /** Register a read-only alias from a retired id to its successors. */
    private static void alias(String retiredId, List<String> successors) {
        StatAliases.register(retiredId, successors.toArray(String[]::new));
    }
}
