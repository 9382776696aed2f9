package com.eltavan.mmoskilltree.skilltree;

import com.eltavan.common.stats.StatAliases;
import com.eltavan.common.stats.damage.TypedDamageBonuses;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.util.List;

/**
 * Retired-id compatibility for the Damage Schools bonus stats: maps each school's retired bonus and
 * flat-bonus stat ids to their successor stat ids ({@link DamageSchools#bonusStatIds} /
 * {@link DamageSchools#bonusFlatStatIds}) via {@link StatAliases}, and installs the attacker gate for
 * typed damage bonuses.
 */
public final class SchoolBonusStats {

    private SchoolBonusStats() {}

    /**
     * Wire the retired-id aliases for every roster school and install the attacker gate. Any failure
     * is logged, never thrown.
     */
    public static void register() {
        // Aliases and the gate share one try block, so a failure on any school skips the remaining
        // aliases and the gate install.
        try {
            for (String school : DamageSchools.ROSTER) {
                alias(DamageSchools.retiredBonusStatId(school),
                        DamageSchools.bonusStatIds(school));
                alias(DamageSchools.retiredBonusFlatStatId(school),
                        DamageSchools.bonusFlatStatIds(school));
            }
            // Typed damage bonuses only apply when the attacker's world enables combat bonuses.
            TypedDamageBonuses.installAttackerGate((accessor, attacker) ->
                    WorldScope.rulesFor(attacker).combatBonusesEnabled());
        } catch (Throwable t) {
            SafeLog.warn("SchoolBonusStats: registration failed: " + t.getMessage());
        }
    }

    private static void alias(String retiredId, List<String> successors) {
        // The successors go in as an array, keeping the order of the given list.
        StatAliases.register(retiredId, successors.toArray(String[]::new));
    }
}
