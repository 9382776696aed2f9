// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.stats.damage;

import com.eltavan.common.stats.StatChannels;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Typed damage bonuses: per damage type a percent stat ({@code DamageBonus_<Type>}, whole percent points) and
 * a flat stat ({@code DamageBonusFlat_<Type>}). A hit of a cause gets the bonuses of every type the cause is or
 * inherits from. An optional attacker gate can switch the bonuses off per attacker.
 */
public final class TypedDamageBonuses {

    /** The damage types with bonus (and resistance) stats: Physical and its native sub-causes, then the elements. */
    public static final Set<String> TYPE_IDS = java.util.Collections.unmodifiableSet(new LinkedHashSet<>(List.of(
            "Physical", "Bludgeoning", "Slashing", "Crush", "Projectile",
            "Fire", "Ice", "Lightning", "Water", "Wind", "Earth", "Poison", "Arcane", "Void", "Life")));

    public static final String PERCENT_PREFIX = "DamageBonus_";
    public static final String FLAT_PREFIX = "DamageBonusFlat_";

    /** Summed bonus of one type: percent points and flat damage. */
    public record Sums(double percentPoints, double flat) {
        public static final Sums NONE = new Sums(0.0, 0.0);

        public boolean isZero() {
            return percentPoints == 0.0 && flat == 0.0;
        }
    }

    /** Whether an attacker's typed bonuses apply at all. */
    @FunctionalInterface
    public interface AttackerGate extends BiPredicate<ComponentAccessor<EntityStore>, Ref<EntityStore>> {
    }

    private static volatile AttackerGate gate;

    private TypedDamageBonuses() {}

    public static void installAttackerGate(@Nonnull AttackerGate attackerGate) {
        gate = attackerGate;
    }

    /** Whether the installed gate (if any) lets this attacker's bonuses apply. */
    public static boolean attackerAllowed(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> attacker) {
        AttackerGate g = gate;
        return g == null || g.test(accessor, attacker);
    }

    /** The attacker's bonus of one type, skipping the stat ids in {@code excludedStats}. */
    @Nonnull
    public static Sums sumsFor(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> attacker,
                               @Nonnull String type, @Nonnull Set<String> excludedStats) {
        String percentStat = PERCENT_PREFIX + type;
        String flatStat = FLAT_PREFIX + type;
        double pct = excludedStats.contains(percentStat) ? 0.0 : StatChannels.max(accessor, attacker, percentStat);
        double flat = excludedStats.contains(flatStat) ? 0.0 : StatChannels.max(accessor, attacker, flatStat);
        return pct == 0.0 && flat == 0.0 ? Sums.NONE : new Sums(pct, flat);
    }

    /** The typed ids a damage cause counts as: the cause and its inherited causes that are {@link #TYPE_IDS}. */
    @Nonnull
    public static List<String> typesFor(@Nullable String causeId) {
        List<String> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        String id = causeId;
        while (id != null && seen.add(id.toLowerCase(Locale.ROOT))) {
            String typed = canonical(id);
            if (typed != null && !out.contains(typed)) out.add(typed);
            DamageCause cause = DamageCause.getAssetMap().getAsset(id);
            id = cause == null ? null : cause.getInherits();
        }
        return out;
    }

    /** {@code (base + flat) × (1 + percentPoints / 100)}, never below 0. */
    public static double apply(double base, double percentPoints, double flat) {
        return Math.max(0.0, (base + flat) * (1.0 + percentPoints / 100.0));
    }

    @Nullable
    static String canonical(@Nonnull String id) {
        for (String t : TYPE_IDS) if (t.equalsIgnoreCase(id.trim())) return t;
        return null;
    }
}
