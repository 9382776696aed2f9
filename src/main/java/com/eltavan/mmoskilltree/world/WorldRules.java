package com.eltavan.mmoskilltree.world;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The resolved, immutable gameplay rules in force for a single world: which skills are off, whether abilities, combat bonuses
 * and stat bonuses are available, and what XP multiplier applies.
 */
public final class WorldRules {

    /** The unrestricted rules: full XP, abilities on, no skills disabled. Used when no rule matches. */
    public static final WorldRules DEFAULT = new WorldRules(1.0, true, true, Collections.emptySet());

    private final double xpMultiplier;
    private final boolean abilitiesEnabled;
    private final boolean combatBonusesEnabled;
    /** False when a rule turns off the stat bonuses in this world. */
    private final boolean statBonusesEnabled;
    /** Skill ids (lowercase) disabled in this world. */
    private final Set<String> disabledSkillsLower;
    /**
     * Skill ids (lowercase) that ARE available in this world — a non-empty allow-list — or empty for "no allow-list" (every skill
     * available). When non-empty, any skill not in it is NOT available ({@link #isSkillDisabled} returns true), which applies on top
     * of {@link #disabledSkillsLower}.
     */
    private final Set<String> enabledSkillsLower;

    public WorldRules(double xpMultiplier, boolean abilitiesEnabled, @Nonnull Set<String> disabledSkills) {
        this(xpMultiplier, abilitiesEnabled, true, disabledSkills);
    }

    public WorldRules(double xpMultiplier, boolean abilitiesEnabled, boolean combatBonusesEnabled,
            @Nonnull Set<String> disabledSkills) {
        this(xpMultiplier, abilitiesEnabled, combatBonusesEnabled, disabledSkills, Collections.emptySet());
    }

    public WorldRules(double xpMultiplier, boolean abilitiesEnabled, boolean combatBonusesEnabled,
            @Nonnull Set<String> disabledSkills, @Nonnull Set<String> enabledSkills) {
        this(xpMultiplier, abilitiesEnabled, combatBonusesEnabled, true, disabledSkills, enabledSkills);
    }

    public WorldRules(double xpMultiplier, boolean abilitiesEnabled, boolean combatBonusesEnabled,
            boolean statBonusesEnabled, @Nonnull Set<String> disabledSkills, @Nonnull Set<String> enabledSkills) {
        // A negative multiplier is clamped to 0, so -2.0 behaves as "no XP" rather than taking XP
        // away.
        this.xpMultiplier = Math.max(0.0, xpMultiplier);
        this.abilitiesEnabled = abilitiesEnabled;
        this.combatBonusesEnabled = combatBonusesEnabled;
        this.statBonusesEnabled = statBonusesEnabled;
        this.disabledSkillsLower = toLowerSet(disabledSkills);
        this.enabledSkillsLower = toLowerSet(enabledSkills);
    }

    @Nonnull
    private static Set<String> toLowerSet(@Nonnull Set<String> ids) {
        if (ids.isEmpty()) {
            return Collections.emptySet();
        }
        // The capacity is doubled so the set stays under HashSet's default 0.75 load factor
        // without rehashing, e.g. 4 ids get room for 8.
        Set<String> lower = new HashSet<>(ids.size() * 2);
        for (String id : ids) {
            // Null and empty ids are dropped, so a set holding only those collapses to an empty
            // set; for the allow-list that means no allow-list, with every skill available.
            if (id != null && !id.isEmpty()) {
                // Locale.ROOT keeps lowercasing independent of the server's locale, so ids such as
                // "MINING" match "mining" everywhere.
                lower.add(id.toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(lower);
    }

    /** XP awarded in this world is multiplied by this factor (0 = no XP). */
    public double xpMultiplier() {
        return xpMultiplier;
    }

    /** True if no XP is awarded at all in this world. */
    public boolean xpDisabled() {
        return xpMultiplier <= 0.0;
    }

    /** True if players can engage active abilities in this world. */
    public boolean abilitiesEnabled() {
        return abilitiesEnabled;
    }

    /** True if combat bonuses apply in this world. */
    public boolean combatBonusesEnabled() {
        return combatBonusesEnabled;
    }

    /** True if stat bonuses apply in this world. */
    public boolean statBonusesEnabled() {
        return statBonusesEnabled;
    }

    /**
     * True if the given skill is NOT available in this world — i.e. it is explicitly disabled, or it is excluded by a non-empty
     * allow-list.
     */
    public boolean isSkillDisabled(@Nonnull String skillId) {
        String lower = skillId.toLowerCase(Locale.ROOT);
        // The allow-list is checked first and wins outright, so a skill it excludes is disabled
        // even when the disabled list is empty.
        if (!enabledSkillsLower.isEmpty() && !enabledSkillsLower.contains(lower)) {
            return true;
        }
        // A skill in both lists still ends up disabled, since passing the allow-list does not
        // clear the disabled list.
        return !disabledSkillsLower.isEmpty() && disabledSkillsLower.contains(lower);
    }

    /** True if this world disables at least one skill. */
    public boolean hasDisabledSkills() {
        return !disabledSkillsLower.isEmpty();
    }

    /** The set of disabled skill ids (lowercase, unmodifiable). May be empty. */
    @Nonnull
    public Set<String> disabledSkillsLower() {
        return disabledSkillsLower;
    }

    /** The set of allow-listed skill ids (lowercase, unmodifiable). Empty means no allow-list (every skill available). */
    @Nonnull
    public Set<String> enabledSkillsLower() {
        return enabledSkillsLower;
    }

    /** True if this world changes nothing versus the default (full XP, everything on, no disabled skills, no allow-list). */
    public boolean isUnrestricted() {
        // This is an exact double comparison, so a multiplier of 0.9999 counts as restricted.
        return xpMultiplier == 1.0 && abilitiesEnabled && combatBonusesEnabled && statBonusesEnabled
                && disabledSkillsLower.isEmpty() && enabledSkillsLower.isEmpty();
    }

    @Override
    public String toString() {
        return "WorldRules{xp=" + xpMultiplier + ", abilities=" + abilitiesEnabled
                + ", combatBonuses=" + combatBonusesEnabled + ", statBonuses=" + statBonusesEnabled + ", disabledSkills=" + disabledSkillsLower
                + ", enabledSkills=" + enabledSkillsLower + "}";
    }
}
