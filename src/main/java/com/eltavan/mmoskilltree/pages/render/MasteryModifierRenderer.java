package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.ModifierCondition;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.mastery.MasteryNode;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders a mastery node's structured {@link AbilityModifier}s as localized effect text, one clause
 * per modifier, joined with ". ".
 *
 * <ul>
 *   <li>{@code FLAT} — {@code cooldownMs} → {@code mastery.mod.cooldown_flat} (seconds); school-scoped
 *       damage → {@code mastery.mod.damage.school.flat}; anything else → {@code mastery.mod.flat_plus}
 *       / {@code mastery.mod.flat_minus} by sign.</li>
 *   <li>{@code PERCENT} — school-scoped damage → {@code mastery.mod.damage.school.percent};
 *       school-scoped resist → {@code mastery.mod.schoolresist}; else {@code mastery.mod.percent}.</li>
 *   <li>{@code SET} — {@code mastery.mod.cooldown_override} for cooldown, else
 *       {@code mastery.mod.override}.</li>
 *   <li>{@code ADD_STEP} and {@code TRIGGER} — not rendered here.</li>
 * </ul>
 */
public final class MasteryModifierRenderer {

    private static final String DAMAGE_KEY = "damage";

    private MasteryModifierRenderer() {}

    /** Renders a node's modifier list as one connected effect sentence; {@code count=1} form. */
    @Nonnull
    public static String renderNode(@Nullable SkillComponent skills, @Nonnull MasteryNode node) {
        return renderNode(skills, null, node, 1);
    }

    /**
     * Renders the node's modifiers as ONE connected effect sentence, scaled by {@code count}.
     * Plain-String form; equivalent to flattening {@link #renderNodeMsg} via
     * {@code MessageUtil.formatMessageToPlainString}.
     */
    @Nonnull
    public static String renderNode(@Nullable SkillComponent skills, @Nonnull MasteryNode node,
                                    long count) {
        return renderNode(skills, null, node, count);
    }

    /**
     * Plain-String form of {@link #renderNodeMsg}; empty when no clause renders. {@code owner} supplies
     * the fallback target for modifiers that name no skill or ability; {@code null} leaves the noun
     * unscoped.
     */
    @Nonnull
    public static String renderNode(@Nullable SkillComponent skills,
                                    @Nullable MasteryTrack owner,
                                    @Nonnull MasteryNode node,
                                    long count) {
        // Flatten the composed Message to a plain String.
        Message m = renderNodeMsg(skills, owner, node, count);
        return m == null ? "" :
            MessageUtil.formatMessageToPlainString(m.getFormattedMessage());
    }

    /** A FLAT/PERCENT modifier with its value pre-multiplied by the completion {@code count}. */
    @Nonnull
    private static AbilityModifier scaleForDisplay(@Nonnull AbilityModifier m, long count) {
        // At one completion the modifier is returned unchanged, with no copy built.
        if (count <= 1) return m;
        // SET, ADD_STEP and TRIGGER are not multiplied; a SET value stays the same however many
        // completions there are.
        if (m.shape != AbilityModifier.Shape.FLAT && m.shape != AbilityModifier.Shape.PERCENT) return m;
        // The copy carries only these fields, so the condition is not passed on; the caller adds
        // the original's condition clause. For example, 5 with a count of 3 displays as 15.
        return AbilityModifier.builder().paramKey(m.paramKey).shape(m.shape)
            .number(m.numberValue * count).targetAbility(m.targetAbilityId)
            .targetSkill(m.targetSkillId).school(m.school).build();
    }

    /**
     * Renders the node's modifiers as one {@link Message}, each clause a localized key with its
     * arguments, joined with ". ". Returns {@code null} when no modifier produces a clause.
     */
    @Nullable
    public static Message renderNodeMsg(@Nullable SkillComponent skills,
                                        @Nullable MasteryTrack owner,
                                        @Nonnull MasteryNode node,
                                        long count) {
        // A count of zero or below is treated as one, so the text never shows a value scaled to
        // zero or flipped in sign.
        long c = Math.max(1, count);
        List<Message> clauses = new ArrayList<>();
        for (AbilityModifier m : node.modifiers) {
            AbilityModifier scaled = scaleForDisplay(m, c);
            Message clause = renderModifierMsg(owner, scaled);
            if (clause != null && scaled != m) {
                Message cond = describeConditionMsg(m.condition);
                if (cond != null) clause = Msg.cat(clause, Msg.raw(" "), cond);
            }
            if (clause != null) clauses.add(clause);
        }
        if (clauses.isEmpty()) return null;
        // Sized for the clauses plus one separator between each pair.
        List<Message> joined = new ArrayList<>(clauses.size() * 2);
        for (int i = 0; i < clauses.size(); i++) {
            // The separator goes only between clauses, so the sentence has no leading or trailing
            // ". ".
            if (i > 0) joined.add(Msg.raw(". "));
            joined.add(clauses.get(i));
        }
        return Msg.cat(joined.toArray(Message[]::new));
    }

    @Nullable
    private static Message renderModifierMsg(@Nullable MasteryTrack owner, @Nonnull AbilityModifier m) {
        // A value-shaped modifier with no parameter key yields no clause and adds no separator.
        if (m.isValueShapeWithoutKey()) return null; // nothing keyed to apply → no visible effect
        Message base = switch (m.shape) {
            case FLAT          -> renderFlatMsg(owner, m, m.numberValue);
            case PERCENT       -> renderPercentMsg(owner, m, m.numberValue);
            case SET           -> renderSetMsg(owner, m, m.numberValue);
            // ADD_STEP and TRIGGER produce no clause in this text.
            case ADD_STEP, TRIGGER -> null;
        };
        // A condition is only attached when there is a base clause, so it never appears alone.
        if (base == null) return null;
        Message cond = describeConditionMsg(m.condition);
        return cond == null ? base : Msg.cat(base, Msg.raw(" "), cond);
    }

    /** Flat line: cooldown in seconds, school-scoped damage with the school's name, else a signed
     *  "+N X" / "-N X" around the noun. */
    @Nonnull
    private static Message renderFlatMsg(@Nullable MasteryTrack owner, @Nonnull AbilityModifier m,
                                         double value) {
        // The cooldown check comes before the school check, so a school-scoped cooldown still
        // reads as a cooldown. The value is converted from milliseconds, so -1500 shows as -1.5
        // seconds.
        if ("cooldownMs".equals(m.paramKey)) {
            return Msg.tr("mastery.mod.cooldown_flat",
                StatValueText.signedFlat(value / 1000.0), nounMsg(owner, m));
        }
        // School-scoped flat damage (e.g. "+14 Fire Damage").
        Message schoolName = schoolNameMsg(m);
        // A school on any key other than damage falls through to the generic signed form, and its
        // school is not shown.
        if (schoolName != null && DAMAGE_KEY.equals(m.paramKey)) {
            return Msg.tr("mastery.mod.damage.school.flat", StatValueText.signedFlat(value), schoolName);
        }
        // Zero counts as non-negative and uses the plus template.
        boolean neg = value < 0;
        // The lang key carries the sign; the value is passed as its magnitude.
        String tmpl = neg ? "mastery.mod.flat_minus" : "mastery.mod.flat_plus";
        return Msg.tr(tmpl, StatValueText.typed(Math.abs(value)), nounMsg(owner, m));
    }

    /** Percent line: school-scoped damage or resist with the school's name, else "+N% X". */
    @Nonnull
    private static Message renderPercentMsg(@Nullable MasteryTrack owner, @Nonnull AbilityModifier m,
                                            double value) {
        Message signed = StatValueText.signedPercent(value); // "+N%" / "-N%"
        // School-scoped percent (e.g. "+15% Fire Damage").
        Message schoolName = schoolNameMsg(m);
        // A school with any key other than damage or schoolResist falls through to the generic
        // percent line with no school name.
        if (schoolName != null) {
            if (DAMAGE_KEY.equals(m.paramKey)) {
                return Msg.tr("mastery.mod.damage.school.percent", signed, schoolName);
            }
            if ("schoolResist".equals(m.paramKey)) {
                return Msg.tr("mastery.mod.schoolresist", signed, schoolName);
            }
        }
        return Msg.tr("mastery.mod.percent", signed, nounMsg(owner, m));
    }

    /** The school display name for a school-scoped modifier, or {@code null} when the modifier has no
     *  recognized school. */
    @Nullable
    private static Message schoolNameMsg(@Nonnull AbilityModifier m) {
        // The school is canonicalized first, so an unrecognized school is treated the same as
        // having none.
        String school = DamageSchools.canonicalSchool(m.school);
        return school == null ? null : Messages.schoolNameMsg(school);
    }

    /** Cooldown set converts ms→seconds; others set the raw value. */
    @Nonnull
    private static Message renderSetMsg(@Nullable MasteryTrack owner, @Nonnull AbilityModifier m,
                                        double value) {
        if ("cooldownMs".equals(m.paramKey)) {
            return Msg.tr("mastery.mod.cooldown_override",
                StatValueText.typed(value / 1000.0), nounMsg(owner, m));
        }
        // Unlike the cooldown form, the noun comes before the value in this template's arguments.
        return Msg.tr("mastery.mod.override", nounMsg(owner, m), StatValueText.typed(value));
    }

    /**
     * The condition clause for a {@link ModifierCondition}, or {@code null} when there is no condition.
     * HP thresholds are shown as an integer percent; the first matching condition wins.
     */
    @Nullable
    private static Message describeConditionMsg(@Nullable ModifierCondition c) {
        if (c == null) return null;
        // The checks are ordered, so a condition with both HP limits shows only the target limit.
        // A value of 1.0 or more means there is no limit. For example, 0.35 shows as 35.
        if (c.targetHpMax < 1.0) {
            return Msg.tr("mastery.mod.cond.target_hp_below",
                (int) Math.round(c.targetHpMax * 100.0));
        }
        if (c.selfHpMax < 1.0) {
            return Msg.tr("mastery.mod.cond.self_hp_below",
                (int) Math.round(c.selfHpMax * 100.0));
        }
        // On-crit is shown only when neither HP limit applies.
        if (c.onCritOnly) {
            return Msg.tr("mastery.mod.cond.on_crit");
        }
        return null;
    }

    /** The {@code mastery.mod.noun.<suffix>} key tail for a known {@code paramKey}, or {@code null}
     *  when the key has no curated noun (the caller then humanizes the raw key). */
    @Nullable
    static String nounSuffix(@Nonnull String paramKey) {
        return switch (paramKey) {
            // Several keys can map to one noun, such as radius and damageRadius.
            case DAMAGE_KEY -> "damage";
            case "damageMultiplier" -> "damage_multiplier";
            case "armMultiplier" -> "arm_multiplier";
            case "armFlatBonus" -> "arm_flat_bonus";
            case "hitDamage" -> "hit_damage";
            case "cooldownMs" -> "cooldown";
            case "cost" -> "cost";
            case "pierceCount" -> "pierce";
            case "distance" -> "distance";
            case "radius", "damageRadius" -> "radius";
            case "lifesteal" -> "lifesteal";
            case "comboFinisherBonus" -> "combo_finisher";
            case "lootMultiplier" -> "luck";
            case "onHitHealPercent" -> "on_hit_heal";
            case "schoolResist" -> "school_resist";
            case "iframesDurationMs" -> "iframe_duration";
            case "durationMs" -> "duration";
            default ->
                null;
        };
    }

    /**
     * The noun for the modified value, prefixed with its target's name when there is one. Curated
     * {@code paramKey}s use a localized noun ({@link #nounSuffix}); others are humanized. The target is
     * the modifier's skill, else its ability (resolved via {@link AbilityCatalog}), else the owning
     * track's skill or ability unless the track is global.
     */
    @Nonnull
    private static Message nounMsg(@Nullable MasteryTrack owner, @Nonnull AbilityModifier m) {
        // A null key gets no curated noun and humanizes to an empty string.
        String suffix = m.paramKey == null ? null : nounSuffix(m.paramKey);
        Message baseNoun = suffix != null ? Msg.tr("mastery.mod.noun." + suffix) :
            Msg.raw(humanizeKey(m.paramKey == null ? "" : m.paramKey));
        Message targetName = null;
        boolean skillScoped = false;
        // Precedence is the modifier's own skill, then its own ability, then the owning track. An
        // empty id counts as absent.
        if (m.targetSkillId != null && !m.targetSkillId.isEmpty()) {
            targetName = Messages.skillNameMsg(m.targetSkillId);
            skillScoped = true;
        } else if (m.targetAbilityId != null && !m.targetAbilityId.isEmpty()) {
            AbilityAsset asset = AbilityCatalog.getInstance().getAbility(m.targetAbilityId);
            // An ability missing from the catalog still shows, using its raw id.
            targetName = asset != null ? Messages.abilityNameMsg(asset) : Msg.raw(m.targetAbilityId);
        } else if (owner != null && owner.scope != MasteryTrack.Scope.GLOBAL) {
            if (owner.scope == MasteryTrack.Scope.SKILL) {
                targetName = Messages.skillNameMsg(owner.targetId);
                skillScoped = true;
            } else {
                AbilityAsset asset = AbilityCatalog.getInstance().getAbility(owner.targetId);
                targetName = asset != null ? Messages.abilityNameMsg(asset) : Msg.raw(owner.targetId);
            }
        }
        if (targetName != null) {
            // A skill-scoped cooldown uses its own prefixed template.
            String tmpl = skillScoped && "cooldownMs".equals(m.paramKey) ?
                "mastery.mod.noun.skill_prefixed_cooldown" : "mastery.mod.noun.skill_prefixed";
            return Msg.tr(tmpl, targetName, baseNoun);
        }
        return baseNoun;
    }

    /** Fallback for a {@code paramKey} with no curated noun: {@code "maxHealth"} → {@code "max health"}. */
    @Nonnull
    private static String humanizeKey(@Nonnull String key) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if (ch == '_' || ch == '-') {
                out.append(' ');
            } else {
                // A split happens only on a lower-to-upper change, so runs of capitals stay
                // together: "maxHP" becomes "max hp". An underscore or hyphen becomes a space, so
                // "a__b" keeps two spaces.
                if (i > 0 && Character.isUpperCase(ch) && Character.isLowerCase(key.charAt(i - 1))) {
                    out.append(' ');  // word boundary before a mid-word capital (camelCase split)
                }
                out.append(Character.toLowerCase(ch));
            }
        }
        return out.toString();
    }
}
