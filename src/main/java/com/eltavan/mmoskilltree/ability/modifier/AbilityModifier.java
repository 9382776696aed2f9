package com.eltavan.mmoskilltree.ability.modifier;

import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single modification the skill tree applies to an ability.
 *
 * <p>Value modifiers ({@link Shape#FLAT}/{@link Shape#PERCENT}/{@link Shape#SET}) adjust a named
 * parameter of the ability. A {@link Shape#TRIGGER} modifier carries no value — it names a skill-tree
 * event and a payload. An {@link Shape#ADD_STEP} modifier inserts a payload chain into the ability's graph
 * ({@link InsertAnchor}+{@link #sourceId}+{@link #stepPayload}).</p>
 *
 * <p><b>Scope</b>: {@link #targetAbilityId} and {@link #targetSkillId} are OR-combined by {@link #appliesTo}
 * (both null ⇒ uniform). {@link #combatTarget}/{@link #customCombatTargetId} scope a modifier to a swing,
 * checked per swing by {@link #appliesToSwing}; such modifiers do not fold at cast ({@link #foldsOnCast}).</p>
 *
 * <p><b>Param keys</b> are canonicalised via {@link ParamKeys}.</p>
 */
public final class AbilityModifier {

    /**
     * Value shapes (FLAT, PERCENT, SET) use numberValue and paramKey; TRIGGER and ADD_STEP ignore
     * both.
     */
    public enum Shape {
        FLAT,        // add a numeric amount
        PERCENT,     // scale by a fraction
        SET,         // set to a value (JSON OVERRIDE/ADD_PARAM coerce here)
        TRIGGER,     // no value; names a skill-tree event + payload
        ADD_STEP     // no value; inserts a payload chain into the ability's graph
    }

    /**
     * Where an {@link Shape#ADD_STEP} payload attaches in the ability's own graph.
     */
    public enum InsertAnchor {
        START,
        END,
        ON_HIT;

        /** The slot name for this anchor. */
        @Nonnull
        public String anchorName() {
            // Maps each anchor to its slot name, for example ON_HIT becomes "OnHit".
            return switch (this) {
                case START -> "Start";
                case END -> "End";
                case ON_HIT -> "OnHit";
            };
        }
    }

    /** Null = no ability scope; non-null = this one ability (lowercase). */
    @Nullable
    public final String targetAbilityId;

    /** Null = no skill scope; non-null = abilities whose XP skills include this skill (uppercase). */
    @Nullable
    public final String targetSkillId;

    /**
     * Null = no restriction; non-null = the native combat-skill family the swing must present.
     * Exclusive with {@link #customCombatTargetId}.
     */
    @Nullable
    public final CombatTarget combatTarget;

    /**
     * Null = no restriction; non-null = the swing's skill id must equal this (uppercase).
     * Exclusive with {@link #combatTarget}.
     */
    @Nullable
    public final String customCombatTargetId;

    /** Null = no restriction; non-null = a damage school ({@link DamageSchools#canonicalSchool canonical} when known). */
    @Nullable
    public final String school;

    /** The ability-param key this affects, canonicalised via {@link ParamKeys}; null when none is set. */
    @Nullable
    public final String paramKey;

    /**
     * Never null; the builder defaults to FLAT, so a modifier built without a shape is a FLAT one.
     */
    @Nonnull
    public final Shape shape;

    /** Magnitude: an amount for FLAT, a fraction for PERCENT, the value for SET. */
    public final double numberValue;

    /** Optional gate; null = always applies. */
    @Nullable
    public final ModifierCondition condition;

    /** For {@link Shape#TRIGGER} only: the skill-tree event the modifier reacts to; null for other shapes. */
    @Nullable
    public final String triggerEvent;

    /** For {@link Shape#TRIGGER} only: the payload config; empty for other shapes. */
    @Nonnull
    public final Map<String, Object> triggerPayload;

    /** For {@link Shape#ADD_STEP} only: the id of the {@code RootInteraction} payload chain; null for other shapes. */
    @Nullable
    public final String stepPayload;

    /** For {@link Shape#ADD_STEP} only: where the payload attaches; null otherwise. */
    @Nullable
    public final InsertAnchor insertAnchor;

    /** For {@link Shape#ADD_STEP} only: the slot's source id; null for other shapes. */
    @Nullable
    public final String sourceId;

    private AbilityModifier(@Nonnull Builder b) {
        // Case is fixed once here so the matching code can rely on lowercase ability ids and
        // uppercase skill ids.
        this.targetAbilityId = b.targetAbilityId == null ? null : b.targetAbilityId.toLowerCase(Locale.ROOT);
        this.targetSkillId = b.targetSkillId == null ? null : b.targetSkillId.toUpperCase(Locale.ROOT);
        this.combatTarget = b.combatTarget;
        this.customCombatTargetId = b.customCombatTargetId == null ? null : b.customCombatTargetId.toUpperCase(Locale.ROOT);
        if (b.school == null) {
            this.school = null;
        } else {
            String canon = DamageSchools.canonicalSchool(b.school);
            // A school the canonical lookup does not recognise is still stored, so it can be
            // compared as written.
            this.school = canon != null ? canon : b.school; // an unknown school is kept verbatim
        }
        // Every param key passes through ParamKeys, so aliases of one key compare equal after
        // construction.
        this.paramKey = ParamKeys.canonical(b.paramKey);
        this.shape = b.shape;
        this.numberValue = b.numberValue;
        this.condition = b.condition;
        this.triggerEvent = b.triggerEvent;
        // The payload is copied in insertion order and made unmodifiable, so later changes to the
        // builder's map do not reach a built modifier.
        this.triggerPayload = b.triggerPayload == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(b.triggerPayload));
        this.stepPayload = b.stepPayload;
        this.insertAnchor = b.insertAnchor;
        this.sourceId = b.sourceId;
    }

    /**
     * Whether this modifier applies to the ability {@code abilityId}, whose XP skills are
     * {@code xpSkills}. OR-across-scope: matches when either set scope matches. All-unscoped ⇒
     * uniform, matches anything.
     */
    public boolean appliesTo(@Nonnull String abilityId, @Nonnull List<String> xpSkills) {
        boolean hasAbility = targetAbilityId != null;
        boolean hasSkill = targetSkillId != null;
        // With neither ability nor skill scope set, the modifier applies to every ability.
        if (!hasAbility && !hasSkill) return true; // uniform
        // Both scopes are ORed: a matching ability id is enough, even when the skill scope would
        // not match.
        if (hasAbility && targetAbilityId.equalsIgnoreCase(abilityId)) return true;
        if (hasSkill) {
            // An empty xpSkills list can only match through the ability scope.
            for (String s : xpSkills) {
                if (targetSkillId.equalsIgnoreCase(s)) return true;
            }
        }
        return false;
    }

    /**
     * Whether this modifier may fold at cast time. A combat-target scoped modifier may not, since it
     * needs the swing; it is resolved per swing through {@link #appliesToSwing}.
     */
    public boolean foldsOnCast() {
        // A modifier with either combat selector waits for a swing and is resolved through
        // appliesToSwing instead.
        return combatTarget == null && customCombatTargetId == null;
    }

    /**
     * Whether this modifier adjusts a named ability param (FLAT/PERCENT/SET), as opposed to
     * {@link Shape#TRIGGER} or {@link Shape#ADD_STEP}.
     */
    public boolean isValueShape() {
        return shape == Shape.FLAT || shape == Shape.PERCENT || shape == Shape.SET;
    }

    /**
     * Whether this modifier is a value shape that has no {@link #paramKey}.
     */
    public boolean isValueShapeWithoutKey() {
        // A whitespace-only key counts as missing here, just like a null one.
        return isValueShape() && (paramKey == null || paramKey.isBlank());
    }

    /**
     * Whether this modifier's combat scope matches {@code swing}. False for a null swing or when no
     * combat scope is set. A custom scope ({@link #customCombatTargetId}) matches by the swing's skill id;
     * otherwise the native {@link #combatTarget} family decides.
     */
    public boolean appliesToSwing(@Nullable CombatWeaponUtil.CombatSkillResult swing) {
        if (swing == null) return false;
        if (customCombatTargetId != null) {
            // The selector is uppercased in the constructor; the swing's skill id may be lowercase.
            return customCombatTargetId.equalsIgnoreCase(swing.getSkillId());
        }
        // With neither selector set this returns false, so an unscoped modifier never matches by
        // swing.
        return combatTarget != null && combatTarget.appliesTo(swing);
    }

    /** FLAT: add {@code amount} to {@code key}. */
    @Nonnull
    public static Builder flat(@Nonnull String key, double amount) {
        // The value shapes leave the scope unset; callers chain targetAbility or targetSkill
        // before build.
        return new Builder().paramKey(key).shape(Shape.FLAT).number(amount);
    }

    /** PERCENT: scale {@code key} by {@code fraction}. */
    @Nonnull
    public static Builder percent(@Nonnull String key, double fraction) {
        return new Builder().paramKey(key).shape(Shape.PERCENT).number(fraction);
    }

    /** SET: set {@code key} to {@code value}. */
    @Nonnull
    public static Builder set(@Nonnull String key, double value) {
        return new Builder().paramKey(key).shape(Shape.SET).number(value);
    }

    /** TRIGGER: react to a skill-tree {@code event} (no {@code paramKey}/value). */
    @Nonnull
    public static Builder trigger(@Nonnull String event) {
        return new Builder().shape(Shape.TRIGGER).triggerEvent(event);
    }

    /**
     * ADD_STEP: insert the payload chain {@code payload} at {@code anchor} into
     * {@code targetAbilityId}, tagged with {@code sourceId}.
     */
    @Nonnull
    public static Builder addStep(@Nonnull String targetAbilityId, @Nonnull InsertAnchor anchor,
                                  @Nonnull String payload, @Nullable String sourceId) {
        // ADD_STEP always carries an ability scope, since the chain is inserted into that one
        // ability's graph.
        return new Builder().targetAbility(targetAbilityId).shape(Shape.ADD_STEP)
                .stepPayload(payload).insertAnchor(anchor).sourceId(sourceId);
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        @Nullable private String targetAbilityId;
        @Nullable private String targetSkillId;
        @Nullable private CombatTarget combatTarget;
        @Nullable private String customCombatTargetId;
        @Nullable private String school;
        @Nullable private String paramKey;
        /**
         * The default matches parse, which also treats an absent "Shape" as FLAT.
         */
        @Nonnull private Shape shape = Shape.FLAT;
        private double numberValue;
        @Nullable private ModifierCondition condition;
        @Nullable private String triggerEvent;
        @Nullable private Map<String, Object> triggerPayload;
        @Nullable private String stepPayload;
        @Nullable private InsertAnchor insertAnchor;
        @Nullable private String sourceId;

        /** Null (or omitted) = no ability scope. */
        public Builder targetAbility(@Nullable String id) { this.targetAbilityId = id; return this; }

        /** Null (or omitted) = no skill scope. */
        public Builder targetSkill(@Nullable String id) { this.targetSkillId = id; return this; }

        /** Native combat-target scope; null = no combat-target restriction. */
        public Builder combatTarget(@Nullable CombatTarget target) {
            this.combatTarget = target;
            // Setting the native family clears the custom id, so at most one combat selector is
            // ever set.
            this.customCombatTargetId = null; // exclusive fields — the later set wins
            return this;
        }

        /** Custom combat-target skill id (any case; uppercased); null = no custom scope. */
        public Builder combatTarget(@Nullable String customSkillId) {
            this.customCombatTargetId = customSkillId;
            // Setting a custom id clears the native family, keeping the two selectors exclusive.
            this.combatTarget = null; // exclusive fields — the later set wins
            return this;
        }

        /** Null (or omitted) = no damage-school restriction; any case, alias-normalized. */
        public Builder school(@Nullable String school) { this.school = school; return this; }

        public Builder paramKey(@Nullable String key) { this.paramKey = key; return this; }
        public Builder shape(@Nonnull Shape shape) { this.shape = shape; return this; }
        public Builder number(double value) { this.numberValue = value; return this; }

        /** Null = always applies. */
        public Builder condition(@Nullable ModifierCondition condition) { this.condition = condition; return this; }

        public Builder triggerEvent(@Nullable String event) { this.triggerEvent = event; return this; }
        public Builder triggerPayload(@Nullable Map<String, Object> payload) { this.triggerPayload = payload; return this; }
        public Builder stepPayload(@Nullable String payloadId) { this.stepPayload = payloadId; return this; }
        public Builder insertAnchor(@Nullable InsertAnchor anchor) { this.insertAnchor = anchor; return this; }
        public Builder sourceId(@Nullable String sourceId) { this.sourceId = sourceId; return this; }

        @Nonnull
        public AbilityModifier build() {
            // No shape-specific fields are checked here; for example a TRIGGER may be built with
            // no event.
            return new AbilityModifier(this);
        }
    }
}
