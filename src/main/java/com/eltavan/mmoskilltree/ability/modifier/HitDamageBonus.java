/*
 * Collects the damage bonuses a caster's stats give to one hit and folds them into a damage value.
 * `of` reads percent and flat stat contributions through ChannelReader into global, combat-skill,
 * ability and per-school scopes. Each scope is split by ModifierSource category and into percent,
 * pre-fold flat and post-fold flat terms. It also sums the other typed damage sources and the
 * unconditional ability flat damage from the skill tree. Two channel sets are kept, one with
 * enhancement bridge contributions and one without, and dotVariant picks between them;
 * applyThrough then walks DISPLAY_CATEGORIES in order, folds the main terms into the base and
 * applies school and other typed bonuses last.
 */
package com.eltavan.mmoskilltree.ability.modifier;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.stats.damage.TypedDamageBonuses;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.event.CombatDamageEventSystem;
import com.eltavan.mmoskilltree.reward.MmoStats;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class HitDamageBonus {
    public static final String HIT_DAMAGE_CLAMP_KEY = "hitdamage";

    /**
     * Order matters: applyThrough sums categories in this order and stops at the requested one,
     * and apply treats the last entry, OTHER, as "every category".
     */
    public static final List<ModifierSource> DISPLAY_CATEGORIES =
            List.of(ModifierSource.GEAR, ModifierSource.SKILLS, ModifierSource.MASTERY, ModifierSource.OTHER);

    /**
     * Used when there is no store or caster; every channel term is zero, and the null combat skill
     * makes folds() return false for every reward.
     */
    public static final HitDamageBonus NONE =
            new HitDamageBonus(Channels.EMPTY, Channels.EMPTY, null, null, 0.0);

    /**
     * One contribution split three ways. Percent is summed and clamped before the fold, and
     * preFlat goes into foldBaseDamage together with that percent. postFlat is added after the
     * fold, so this percent does not scale it.
     */
    record Terms(double percent, double preFlat, double postFlat) {
        static final Terms ZERO = new Terms(0.0, 0.0, 0.0);

        @Nonnull
        Terms plus(@Nonnull Terms other) {
            return new Terms(percent + other.percent, preFlat + other.preFlat, postFlat + other.postFlat);
        }

        /**
         * Used to leave all-zero entries out of the maps, so an absent category and a zero entry
         * read the same.
         */
        boolean isZero() {
            return percent == 0.0 && preFlat == 0.0 && postFlat == 0.0;
        }
    }

    /**
     * Per-category terms for each stat scope, with bySchool keyed by school id; a category missing
     * from a map reads as Terms.ZERO.
     */
    record Channels(
            @Nonnull Map<ModifierSource, Terms> global,
            @Nonnull Map<ModifierSource, Terms> skill,
            @Nonnull Map<ModifierSource, Terms> ability,
            @Nonnull Map<String, Map<ModifierSource, Terms>> bySchool) {

        static final Channels EMPTY = new Channels(Map.of(), Map.of(), Map.of(), Map.of());

        @Nonnull
        Terms termsFor(@Nonnull ModifierSource category, @Nullable String school) {
            Terms out = global.getOrDefault(category, Terms.ZERO)
                    .plus(skill.getOrDefault(category, Terms.ZERO))
                    .plus(ability.getOrDefault(category, Terms.ZERO));
            if (school != null) {
                Map<ModifierSource, Terms> schoolTerms = bySchool.get(school);
                if (schoolTerms != null) out = out.plus(schoolTerms.getOrDefault(category, Terms.ZERO));
            }
            return out;
        }
    }

    /**
     * Builder that sets only skill gear and school gear terms; every other input is zero or null.
     */
    @Nonnull
    public static HitDamageBonus fixture(
            double skillPercent, double skillFlat,
            @Nonnull Map<String, Double> schoolPercentById,
            @Nonnull Map<String, Double> schoolFlatById) {
        return fixture(skillPercent, skillFlat, schoolPercentById, schoolFlatById, 0.0, 0.0, null, null);
    }

    @Nonnull
    public static HitDamageBonus fixture(
            double skillPercent, double skillFlat,
            @Nonnull Map<String, Double> schoolPercentById,
            @Nonnull Map<String, Double> schoolFlatById,
            double progressionPercent, double progressionFlat,
            @Nullable CombatWeaponUtil.CombatSkillResult combatSkill,
            @Nullable String abilityId) {
        return fixture(skillPercent, skillFlat, schoolPercentById, schoolFlatById,
                progressionPercent, progressionFlat, 0.0, 0.0, combatSkill, abilityId, 0.0);
    }

    /**
     * Builds the channels directly instead of reading stats. Skill gear percent and flat go to
     * GEAR as preFlat, while progression and mastery flat go to SKILLS and MASTERY as postFlat.
     * Each school in SCHOOL_IDS with a non-zero value gets a GEAR term, and school ids outside
     * SCHOOL_IDS are ignored.
     */
    @Nonnull
    public static HitDamageBonus fixture(
            double skillPercent, double skillFlat,
            @Nonnull Map<String, Double> schoolPercentById,
            @Nonnull Map<String, Double> schoolFlatById,
            double progressionPercent, double progressionFlat,
            double masteryPercent, double masteryFlat,
            @Nullable CombatWeaponUtil.CombatSkillResult combatSkill,
            @Nullable String abilityId,
            double residualFlat) {
        Map<ModifierSource, Terms> skill = new EnumMap<>(ModifierSource.class);
        putIfLive(skill, ModifierSource.GEAR, new Terms(skillPercent, skillFlat, 0.0));
        putIfLive(skill, ModifierSource.SKILLS, new Terms(progressionPercent, 0.0, progressionFlat));
        putIfLive(skill, ModifierSource.MASTERY, new Terms(masteryPercent, 0.0, masteryFlat));
        Map<String, Map<ModifierSource, Terms>> bySchool = new HashMap<>();
        for (String school : DamageSchools.SCHOOL_IDS) {
            Terms gear = new Terms(
                    schoolPercentById.getOrDefault(school, 0.0),
                    schoolFlatById.getOrDefault(school, 0.0), 0.0);
            if (!gear.isZero()) {
                Map<ModifierSource, Terms> terms = new EnumMap<>(ModifierSource.class);
                terms.put(ModifierSource.GEAR, gear);
                bySchool.put(school, terms);
            }
        }
        // The same Channels instance serves as both active and enhancement-free, so dotVariant
        // returns this instance unchanged.
        Channels channels = new Channels(Map.of(), Collections.unmodifiableMap(skill),
                Map.of(), Collections.unmodifiableMap(bySchool));
        return new HitDamageBonus(channels, channels, combatSkill, abilityId, residualFlat);
    }

    /**
     * Builds a bonus whose only term is MASTERY on the ability scope, with no residual flat and no
     * other typed sources.
     */
    @Nonnull
    static HitDamageBonus abilityChannelFixture(double masteryPercent, double masteryFlat,
            @Nullable CombatWeaponUtil.CombatSkillResult combatSkill, @Nullable String abilityId) {
        Map<ModifierSource, Terms> ability = new EnumMap<>(ModifierSource.class);
        putIfLive(ability, ModifierSource.MASTERY, new Terms(masteryPercent, 0.0, masteryFlat));
        Channels channels = new Channels(Map.of(), Map.of(),
                Collections.unmodifiableMap(ability), Map.of());
        return new HitDamageBonus(channels, channels, combatSkill, abilityId, 0.0);
    }

    /**
     * Keeps all-zero terms out of the map, so gearApplied and the lookups see them as absent.
     */
    private static void putIfLive(
            @Nonnull Map<ModifierSource, Terms> into, @Nonnull ModifierSource category, @Nonnull Terms terms) {
        if (!terms.isZero()) into.put(category, terms);
    }

    /**
     * Read by every query and apply call; when built by of(), it includes enhancement bridge
     * contributions.
     */
    private final @Nonnull Channels active;

    /**
     * Same stat reads with enhancement bridge contributions left out; dotVariant makes it the
     * active set.
     */
    private final @Nonnull Channels enhancementFree;
    /**
     * Per-school terms read by applyThrough; set from the with-enhancement channels and carried
     * over as-is by dotVariant.
     */
    private final @Nonnull Map<String, Map<ModifierSource, Terms>> schoolChannels;
    /**
     * Other typed damage sums keyed by lower-cased type id, matched against the types of a cause
     * in otherSourcesFor.
     */
    private final @Nonnull Map<String, TypedDamageBonuses.Sums> otherByType;
    private final @Nullable CombatWeaponUtil.CombatSkillResult combatSkill;
    private final @Nullable String abilityId;
    /**
     * Unconditional ability flat damage from the skill tree, added once as post-fold flat in
     * applyThrough.
     */
    private final double residualFlat;

    private HitDamageBonus(
            @Nonnull Channels active,
            @Nonnull Channels enhancementFree,
            @Nullable CombatWeaponUtil.CombatSkillResult combatSkill,
            @Nullable String abilityId,
            double residualFlat) {
        // Takes the school terms from the active channels and leaves other typed sources empty.
        this(active, enhancementFree, active.bySchool(), Map.of(), combatSkill, abilityId, residualFlat);
    }

    private HitDamageBonus(
            @Nonnull Channels active,
            @Nonnull Channels enhancementFree,
            @Nonnull Map<String, Map<ModifierSource, Terms>> schoolChannels,
            @Nonnull Map<String, TypedDamageBonuses.Sums> otherByType,
            @Nullable CombatWeaponUtil.CombatSkillResult combatSkill,
            @Nullable String abilityId,
            double residualFlat) {
        this.active = active;
        this.enhancementFree = enhancementFree;
        this.schoolChannels = schoolChannels;
        this.otherByType = otherByType;
        this.combatSkill = combatSkill;
        this.abilityId = abilityId;
        this.residualFlat = residualFlat;
    }

    /**
     * A null store or caster yields NONE. The combat skill is resolved only when skills are given,
     * so without skills folds() is false and the residual flat is 0. The ability scope is read
     * only for a non-empty ability id.
     */
    @Nonnull
    public static HitDamageBonus of(
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> caster,
            @Nonnull String combatSkillId,
            @Nullable SkillComponent skills,
            @Nullable String abilityId) {
        if (store == null || caster == null) return NONE;
        CombatWeaponUtil.CombatSkillResult combatSkill =
                skills == null ? null : CombatWeaponUtil.CombatSkillResult.of(combatSkillId);
        ChannelReader reader = new ChannelReader();
        reader.read(store, caster, "MMO_Damage", "MMO_DamageFlat", ChannelSlot.GLOBAL, null);
        reader.read(store, caster, MmoStats.damageStatId(combatSkillId),
                MmoStats.damageFlatStatId(combatSkillId), ChannelSlot.SKILL, null);
        if (abilityId != null && !abilityId.isEmpty()) {
            reader.read(store, caster, MmoStats.abilityDamageStatId(abilityId),
                    MmoStats.abilityDamageFlatStatId(abilityId), ChannelSlot.ABILITY, null);
        }
        // School stats read here are excluded when summing the other typed bonus sources.
        Set<String> ownSchoolStats = new HashSet<>();
        for (String school : DamageSchools.SCHOOL_IDS) {
            reader.read(store, caster, DamageSchools.bonusStatId(school),
                    DamageSchools.bonusFlatStatId(school), ChannelSlot.SCHOOL, school);
            ownSchoolStats.addAll(DamageSchools.bonusStatIds(school));
            ownSchoolStats.addAll(DamageSchools.bonusFlatStatIds(school));
        }
        // channels() must run after every read, because the maps it returns are unmodifiable views
        // over the reader's own maps.
        Channels withEnhancement = reader.channels(true);
        return new HitDamageBonus(withEnhancement, reader.channels(false),
                withEnhancement.bySchool(), readOtherSources(store, caster, ownSchoolStats),
                combatSkill, abilityId, readResidualFlat(skills, combatSkill, abilityId));
    }

    /**
     * Sums every typed damage source except the school stats already read, keeping only non-zero
     * sums. Any failure drops them all and returns an empty map, so apply then adds no
     * other-source bonus.
     */
    @Nonnull
    private static Map<String, TypedDamageBonuses.Sums> readOtherSources(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> caster,
            @Nonnull Set<String> ownSchoolStats) {
        Map<String, TypedDamageBonuses.Sums> out = new HashMap<>();
        try {
            for (String type : TypedDamageBonuses.TYPE_IDS) {
                TypedDamageBonuses.Sums sums =
                        TypedDamageBonuses.sumsFor(store, caster, type, ownSchoolStats);
                // Lower-cased so otherSourcesFor can match type ids regardless of case.
                if (!sums.isZero()) out.put(type.toLowerCase(Locale.ROOT), sums);
            }
        } catch (Throwable t) {
            return Map.of();
        }
        return Collections.unmodifiableMap(out);
    }

    @Nonnull
    public HitDamageBonus dotVariant(boolean enhancementIncluded) {
        if (enhancementIncluded || active == enhancementFree) return this;
        return new HitDamageBonus(enhancementFree, enhancementFree,
                schoolChannels, otherByType, combatSkill, abilityId, residualFlat);
    }

    /**
     * Gear percent over the global, skill and ability scopes, plus the school resolved from the
     * cause; an unresolvable cause adds no school term.
     */
    public double gearPercentFor(@Nullable String causeId) {
        return active.termsFor(ModifierSource.GEAR, resolveSchoolSafe(causeId)).percent();
    }

    /**
     * Pre-fold and post-fold gear flat combined, including the cause's school.
     */
    public double gearFlatFor(@Nullable String causeId) {
        Terms gear = active.termsFor(ModifierSource.GEAR, resolveSchoolSafe(causeId));
        return gear.preFlat() + gear.postFlat();
    }

    /**
     * Percent of every display category except GEAR, looked up with no school, so school terms
     * never count here.
     */
    public double progressionPercent() {
        double out = 0.0;
        for (ModifierSource category : DISPLAY_CATEGORIES) {
            if (category != ModifierSource.GEAR) out += active.termsFor(category, null).percent();
        }
        return out;
    }

    /**
     * Starts from residualFlat, which applyGearOnly leaves out, then adds both flats of every
     * non-gear category.
     */
    public double progressionFlat() {
        double out = residualFlat;
        for (ModifierSource category : DISPLAY_CATEGORIES) {
            if (category != ModifierSource.GEAR) {
                Terms terms = active.termsFor(category, null);
                out += terms.preFlat() + terms.postFlat();
            }
        }
        return out;
    }

    /**
     * Passing the last display category makes applyThrough walk every category.
     */
    public double apply(double base, @Nullable String causeId) {
        return applyThrough(DISPLAY_CATEGORIES.get(DISPLAY_CATEGORIES.size() - 1), base, causeId);
    }

    /**
     * Stops after GEAR, so progression, mastery and other terms and the residual flat are all left
     * out.
     */
    public double applyGearOnly(double base, @Nullable String causeId) {
        return applyThrough(ModifierSource.GEAR, base, causeId);
    }

    /**
     * Walks DISPLAY_CATEGORIES up to and including upTo. It sums main terms without any school,
     * and sums the cause's school terms separately. The clamped main percent is folded with
     * preFlat into base, then postFlat is added, and the school and other typed bonuses apply to
     * that result last. Example: upTo SKILLS sums GEAR and SKILLS, adds residualFlat at SKILLS,
     * and skips MASTERY and OTHER.
     */
    public double applyThrough(@Nonnull ModifierSource upTo, double base, @Nullable String causeId) {
        String school = resolveSchoolSafe(causeId);
        double percent = 0.0, preFlat = 0.0, postFlat = 0.0;
        double schoolPercent = 0.0, schoolFlat = 0.0;
        boolean residualCounted = false;
        for (ModifierSource category : DISPLAY_CATEGORIES) {
            Terms terms = active.termsFor(category, null);
            percent += terms.percent();
            preFlat += terms.preFlat();
            postFlat += terms.postFlat();
            Terms schoolTerms = schoolTermsFor(category, school);
            schoolPercent += schoolTerms.percent();
            schoolFlat += schoolTerms.preFlat() + schoolTerms.postFlat();
            // The residual flat belongs to the first non-gear category and is added only once.
            if (!residualCounted && category != ModifierSource.GEAR) {
                postFlat += residualFlat;
                residualCounted = true;
            }
            // Breaks after the requested category has been added, so upTo itself is included.
            if (category == upTo) break;
        }
        double folded = CombatDamageEventSystem.foldBaseDamage(base, preFlat, clampHitPercent(percent))
                + postFlat;
        TypedDamageBonuses.Sums other = otherSourcesFor(causeId);
        // School percent is a fraction while other sources are in percent points, so the school
        // value is scaled by 100 first: 0.15 becomes 15 points and is added to the other sources'
        // points.
        return com.eltavan.common.stats.damage.TypedDamageBonuses.apply(
                folded, schoolPercent * 100.0 + other.percentPoints(), schoolFlat + other.flat());
    }

    @Nonnull
    private TypedDamageBonuses.Sums otherSourcesFor(@Nullable String causeId) {
        // A null cause, no stored sources, or a failure while resolving the cause's types gives
        // NONE; types with no stored sum are skipped.
        if (otherByType.isEmpty() || causeId == null) return TypedDamageBonuses.Sums.NONE;
        double percent = 0.0, flat = 0.0;
        try {
            for (String type : TypedDamageBonuses.typesFor(causeId)) {
                TypedDamageBonuses.Sums sums = otherByType.get(type.toLowerCase(Locale.ROOT));
                if (sums != null) {
                    percent += sums.percentPoints();
                    flat += sums.flat();
                }
            }
        } catch (Throwable t) {
            return TypedDamageBonuses.Sums.NONE;
        }
        return new TypedDamageBonuses.Sums(percent, flat);
    }

    @Nonnull
    private Terms schoolTermsFor(@Nonnull ModifierSource category, @Nullable String school) {
        if (school == null) return Terms.ZERO;
        Map<ModifierSource, Terms> terms = schoolChannels.get(school);
        return terms == null ? Terms.ZERO : terms.getOrDefault(category, Terms.ZERO);
    }

    /**
     * Tells whether a skill reward's damage is already covered here. STAT_DAMAGE counts when it
     * applies to the combat skill. FLAT_DAMAGE counts only without an HP constraint and when it
     * applies to both the combat skill and the ability. Any other type, a null reward or a null
     * combat skill gives false.
     */
    public boolean folds(@Nullable SkillReward reward) {
        if (reward == null || combatSkill == null) return false;
        SkillRewardType type = reward.getType();
        if (type == SkillRewardType.STAT_DAMAGE) {
            return reward.appliesToCombatSkill(combatSkill);
        }
        if (type == SkillRewardType.FLAT_DAMAGE) {
            return !reward.hasHpConstraint()
                    && reward.appliesToCombatSkill(combatSkill)
                    && reward.appliesToAbility(abilityId);
        }
        return false;
    }

    /**
     * Looks for a non-zero GEAR entry only in the skill scope and the school scopes; global and
     * ability gear are not checked.
     */
    public boolean gearApplied() {
        if (!active.skill().getOrDefault(ModifierSource.GEAR, Terms.ZERO).isZero()) return true;
        for (Map<ModifierSource, Terms> schoolTerms : active.bySchool().values()) {
            if (!schoolTerms.getOrDefault(ModifierSource.GEAR, Terms.ZERO).isZero()) return true;
        }
        return false;
    }

    /**
     * Skill-scope gear only, unlike gearPercentFor, which also adds the global, ability and school
     * scopes.
     */
    public double skillPercent() {
        return active.skill().getOrDefault(ModifierSource.GEAR, Terms.ZERO).percent();
    }

    public double skillFlat() {
        Terms gear = active.skill().getOrDefault(ModifierSource.GEAR, Terms.ZERO);
        return gear.preFlat() + gear.postFlat();
    }

    public double schoolPercent(@Nullable String school) {
        return schoolGear(school).percent();
    }

    public double schoolFlat(@Nullable String school) {
        Terms gear = schoolGear(school);
        return gear.preFlat() + gear.postFlat();
    }

    /**
     * Gear terms of one school from the active channels; a null or unknown school gives zero.
     */
    @Nonnull
    private Terms schoolGear(@Nullable String school) {
        if (school == null) return Terms.ZERO;
        Map<ModifierSource, Terms> terms = active.bySchool().get(school);
        return terms == null ? Terms.ZERO : terms.getOrDefault(ModifierSource.GEAR, Terms.ZERO);
    }

    /**
     * If the clamp call fails, the unclamped sum is used.
     */
    private static double clampHitPercent(double percentSum) {
        try {
            return CombatDamageEventSystem.clampHitPercent(percentSum);
        } catch (Throwable t) {
            return percentSum;
        }
    }

    /**
     * Needs skills, a combat skill and a non-empty ability id; otherwise, or if the skill tree
     * lookup fails, the residual is 0.
     */
    private static double readResidualFlat(
            @Nullable SkillComponent skills,
            @Nullable CombatWeaponUtil.CombatSkillResult combatSkill,
            @Nullable String abilityId) {
        if (skills == null || combatSkill == null || abilityId == null || abilityId.isEmpty()) return 0.0;
        try {
            return SkillTreeService.getUnconditionalAbilityFlatDamage(skills, combatSkill, abilityId);
        } catch (Throwable t) {
            return 0.0;
        }
    }

    /**
     * A failure while resolving is treated as no school, so school terms drop out of the result.
     */
    @Nullable
    private static String resolveSchoolSafe(@Nullable String causeId) {
        try {
            return DamageSchools.resolveHitSchool(causeId);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Which scope a read fills; SCHOOL also needs the school id.
     */
    private enum ChannelSlot { GLOBAL, SKILL, ABILITY, SCHOOL }

    /**
     * Accumulator used once per of() call. Each read fills both the with-enhancement and the
     * enhancement-free map of one scope, and channels() exposes one of the two sets.
     */
    private static final class ChannelReader {
        private final Map<ModifierSource, Terms> global = new EnumMap<>(ModifierSource.class);
        private final Map<ModifierSource, Terms> globalFree = new EnumMap<>(ModifierSource.class);
        private final Map<ModifierSource, Terms> skill = new EnumMap<>(ModifierSource.class);
        private final Map<ModifierSource, Terms> skillFree = new EnumMap<>(ModifierSource.class);
        private final Map<ModifierSource, Terms> ability = new EnumMap<>(ModifierSource.class);
        private final Map<ModifierSource, Terms> abilityFree = new EnumMap<>(ModifierSource.class);
        private final Map<String, Map<ModifierSource, Terms>> bySchool = new HashMap<>();
        private final Map<String, Map<ModifierSource, Terms>> bySchoolFree = new HashMap<>();

        /**
         * Either stat id may be null to skip that half; a failed stat lookup adds nothing.
         */
        void read(
                @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> caster,
                @Nullable String percentStatId, @Nullable String flatStatId,
                @Nonnull ChannelSlot slot, @Nullable String school) {
            if (percentStatId != null) {
                accumulate(percentContributions(store, caster, percentStatId), true, slot, school);
            }
            if (flatStatId != null) {
                accumulate(flatContributions(store, caster, flatStatId), false, slot, school);
            }
        }

        @Nonnull
        Channels channels(boolean withEnhancement) {
            Map<String, Map<ModifierSource, Terms>> schools = new HashMap<>();
            for (Map.Entry<String, Map<ModifierSource, Terms>> e
                    : (withEnhancement ? bySchool : bySchoolFree).entrySet()) {
                schools.put(e.getKey(), Collections.unmodifiableMap(e.getValue()));
            }
            return new Channels(
                    Collections.unmodifiableMap(withEnhancement ? global : globalFree),
                    Collections.unmodifiableMap(withEnhancement ? skill : skillFree),
                    Collections.unmodifiableMap(withEnhancement ? ability : abilityFree),
                    Collections.unmodifiableMap(schools));
        }

        /**
         * Turns each keyed contribution into Terms and merges it into the category its key names;
         * a null key or zero value is skipped. For flat stats, progression keys become post-fold
         * flat and all other keys pre-fold flat.
         */
        private void accumulate(
                @Nonnull Map<String, Double> contributions, boolean percent,
                @Nonnull ChannelSlot slot, @Nullable String school) {
            for (Map.Entry<String, Double> entry : contributions.entrySet()) {
                String key = entry.getKey();
                double value = entry.getValue() == null ? 0.0 : entry.getValue();
                if (value == 0.0 || key == null) continue;
                Terms terms = percent
                        ? new Terms(value, 0.0, 0.0)
                        : (MmoStats.KeySegments.isProgressionKey(key)
                        ? new Terms(0.0, 0.0, value)
                        : new Terms(0.0, value, 0.0));
                ModifierSource category = MmoStats.KeySegments.categoryOf(key);
                add(target(slot, school, false), category, terms);
                // Enhancement bridge contributions are kept out of the enhancement-free channels.
                if (!MmoStats.KeySegments.isEnhancementBridgeKey(key)) {
                    add(target(slot, school, true), category, terms);
                }
            }
        }

        /**
         * For SCHOOL, the school's map is created on first use.
         */
        @Nonnull
        private Map<ModifierSource, Terms> target(
                @Nonnull ChannelSlot slot, @Nullable String school, boolean enhancementFree) {
            return switch (slot) {
                case GLOBAL -> enhancementFree ? globalFree : global;
                case SKILL -> enhancementFree ? skillFree : skill;
                case ABILITY -> enhancementFree ? abilityFree : ability;
                case SCHOOL -> (enhancementFree ? bySchoolFree : bySchool)
                        .computeIfAbsent(school == null ? "" : school,
                                k -> new EnumMap<>(ModifierSource.class));
            };
        }

        /**
         * Merging by summing lets several keys in the same category add up.
         */
        private static void add(
                @Nonnull Map<ModifierSource, Terms> into,
                @Nonnull ModifierSource category, @Nonnull Terms terms) {
            into.merge(category, terms, Terms::plus);
        }

        /**
         * A failed lookup becomes an empty map, so one bad stat does not abort the whole read.
         */
        @Nonnull
        private static Map<String, Double> percentContributions(
                @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> caster, @Nonnull String statId) {
            try {
                return StatModifierUtil.percentContributions(store, caster, statId);
            } catch (Throwable t) {
                return Map.of();
            }
        }

        @Nonnull
        private static Map<String, Double> flatContributions(
                @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> caster, @Nonnull String statId) {
            try {
                return StatModifierUtil.flatContributions(store, caster, statId);
            } catch (Throwable t) {
                return Map.of();
            }
        }
    }
}
