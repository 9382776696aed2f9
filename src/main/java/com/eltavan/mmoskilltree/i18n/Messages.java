package com.eltavan.mmoskilltree.i18n;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.ability.cast.AbilitySpec;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.catalog.ChainDescriptionRenderer;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierRegistry;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.boost.BoostTarget;
import com.eltavan.mmoskilltree.commandreward.CommandRewardEntry;
import com.eltavan.mmoskilltree.pages.render.StatValueText;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skill.CustomSkill;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Centralized server-side message factory.
 *
 * <p>Each factory returns a {@link Message}; translation keys go through {@link Msg#tr},
 * which namespaces them under {@code mmoskilltree.}. Author-supplied text (reward display
 * names and descriptions, custom skill names) is passed through with {@link Msg#raw}.
 */
public final class Messages {

    private Messages() {}

    /**
     * Resolves {@code key} for an explicit locale code through {@link LocalizationConfig}.
     */
    public static String getForLang(String langCode, String key) {
        return LocalizationConfig.getInstance().get(langCode, key);
    }

    /** {@link #getForLang(String, String)} with format args. */
    public static String getForLang(String langCode, String key, Object... args) {
        return LocalizationConfig.getInstance().get(langCode, key, args);
    }

    /**
     * Extract the owning skill ID from a reward id by matching known skill ids as a
     * prefix: reward ids follow {@code {skillId}_...} (e.g. {@code MINING_MAX_VEINS}).
     * The reward id is upper-cased before matching. Returns {@code null} when no
     * registered skill id matches.
     */
    private static String extractSkillIdFromRewardId(String rewardId) {
        if (rewardId == null || rewardId.isEmpty()) {
            return null;
        }
        // Skill ids are matched against the upper-cased reward id, so "mining_max_veins" still
        // resolves to MINING. This assumes registered skill ids are upper case. Locale.ROOT keeps
        // the casing stable under locales such as Turkish.
        final String upperRewardId = rewardId.toUpperCase(Locale.ROOT);
        // The first prefix in registry iteration order wins. If one skill id is a prefix of
        // another followed by "_", the result depends on that order.
        for (final String skillId : SkillRegistry.getInstance().allSkillIds()) {
            // The trailing underscore stops a bare prefix such as "MINE" from matching "MINER_..."
            // and requires the full {skillId}_ separator.
            final String skillPrefix = skillId + "_";
            if (upperRewardId.startsWith(skillPrefix)) {
                return skillId;
            }
        }
        return null;
    }

    /**
     * The reward's numeric value shaped for {@code reward.desc.*} templates: flat stat adds
     * and Vein Miner are whole numbers, flat damage types use the typed value, ability rewards
     * have none, and every other type is shown as percentage points.
     */
    @Nullable
    private static Number descriptionValue(SkillReward reward) {
        // Every branch takes the absolute value, so a negative authored value renders the same as
        // a positive one. The sign comes from the template wording, not from the number.
        return switch (reward.getType()) {
            // The long cast truncates toward zero, so 2.9 health shows as 2. This differs from
            // rewardValueMsg, where STAT_* go through StatValueText.typed.
            case STAT_HEALTH, STAT_STAMINA, STAT_MANA, VEIN_MINER ->
                    (long) Math.abs(reward.getValue());
            case FLAT_DAMAGE, FLAT_LIFESTEAL, FLAT_COMBO_DAMAGE ->
                    StatValueText.typed(Math.abs(reward.getValue()));
            // Never rendered (see generateRewardDescMsg)
            case ABILITY_UNLOCK, ABILITY_MOD -> null;
            // Fractions become percentage points here, e.g. 0.15 shows as 15, assuming
            // percentPoints scales by 100.
            default -> StatValueText.percentPoints(Math.abs(reward.getValue()));
        };
    }

    /**
     * Display name for a skill: translation key when the client bundle has it, otherwise the
     * built-in display name (base) or the author-supplied custom name, else the bare id.
     */
    @Nonnull
    public static Message skillNameMsg(@Nonnull String skillId) {
        final String key = "skill." + skillId.toLowerCase(Locale.ROOT);
        // The key is checked against the client bundle, not the server one, because the translated
        // message is resolved on the client. A server-only key would show up raw there.
        if (LocalizationConfig.getInstance().hasClientKey(key)) {
            return Msg.tr(key);
        }
        if (SkillRegistry.isBuiltinSkill(skillId)) {
            return Msg.raw(SkillRegistry.getInstance().getDisplayName(skillId));
        }
        final CustomSkill custom = SkillRegistry.getInstance().getCustomSkill(skillId);
        // Falls back to the raw id when the skill is neither built in nor registered as custom, so
        // unknown ids still show something readable.
        return Msg.raw(custom != null ? custom.getDisplayName() : skillId);
    }

    /**
     * Quest-tracker tag label for a tag id: {@code ui.quest.tag.<slug>}, falling back to
     * {@code skill.<slug>} through {@link LocalizedText#resolveMsg}; may return null.
     */
    @Nullable
    public static Message questTagLabelMsg(@Nonnull String rawTag) {
        // Only spaces become underscores. Other punctuation passes into the key unchanged.
        final String slug = rawTag.toLowerCase(Locale.ROOT).replace(' ', '_');
        return LocalizedText.resolveMsg("ui.quest.tag." + slug, "skill." + slug, null);
    }

    /** Level label via the {@code ui.viewxp.level_prefix} key. */
    @Nonnull
    public static Message levelMsg(int level) {
        return Msg.tr("ui.viewxp.level_prefix", level);
    }

    /**
     * Player-facing name of an ability: {@code identity.titleKey} when present (with
     * {@code ability.<id>.name} as the default), translated if the key is known, else the bare id.
     * <p>This overload reads the identity from {@link AbilitySpec#identity()}.
     */
    @Nonnull
    public static Message abilityNameMsg(@Nonnull AbilitySpec spec) {
        final AbilityAsset.Identity id = spec.identity();
        return abilityNameMsg(spec.id(), id != null ? id.getTitleKey() : null);
    }

    /** Ability asset display name — same key-then-id rule, against the asset's own identity.
     *  See {@link #abilityNameMsg(AbilitySpec)}. */
    @Nonnull
    public static Message abilityNameMsg(@Nonnull AbilityAsset asset) {
        final AbilityAsset.Identity id = asset.getIdentity();
        return abilityNameMsg(asset.getId(), id != null ? id.getTitleKey() : null);
    }

    /** Resolves key (default {@code ability.<id>.name}) → bare id. */
    @Nonnull
    private static Message abilityNameMsg(@Nonnull String id, @Nullable String titleKey) {
        // An empty titleKey is treated the same as a missing one and falls back to the generated
        // ability.<id>.name key.
        final String key = (titleKey == null || titleKey.isEmpty())
                ? "ability." + id.toLowerCase(Locale.ROOT) + ".name" : titleKey;
        // Unlike skillNameMsg, this checks hasKey rather than hasClientKey.
        if (LocalizationConfig.getInstance().hasKey(key)) {
            return Msg.tr(key);
        }
        return Msg.raw(id);
    }

    /**
     * Baseline player-facing description of an ability: {@code identity.descriptionKey} when it
     * is set and known to the active translation, else {@code null}.
     */
    @Nullable
    public static Message abilityDescMsg(@Nonnull AbilityAsset asset) {
        final AbilityAsset.Identity id = asset.getIdentity();
        final String key = id != null ? id.getDescriptionKey() : null;
        if (key == null || key.isEmpty()) {
            return null;
        }
        // A key set but missing from the translation yields null rather than a raw key, so callers
        // can omit the description entirely.
        return LocalizationConfig.getInstance().hasKey(key) ? Msg.tr(key) : null;
    }

    /** Name for a boost target by TYPE — raw target enum has no display names. */
    @Nonnull
    public static Message boostTargetNameMsg(@Nonnull BoostTarget target) {
        return switch (target.getType()) {
            case ALL_SKILLS -> Msg.tr("boost.target.all_skills");
            case SKILL -> target.getSkillId() != null
                    ? skillNameMsg(target.getSkillId()) : Msg.raw("Unknown");
            // Category label keyed by the lowered enum name.
            case CATEGORY -> target.getCategory() != null
                    ? Msg.tr("ui.viewxp.category." + target.getCategory().name().toLowerCase(Locale.ROOT))
                    : Msg.raw("Unknown");
        };
    }

    // ===== Reward name =====

    @Nonnull
    public static Message rewardTypeNameMsg(@Nonnull SkillRewardType rewardType) {
        return Msg.tr("reward." + rewardType.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Localized display name for a {@code SCHOOL_RESIST} reward's damage school, via the
     * {@code damageschool.<id>.name} key. An unresolvable ({@code null}) canonical school
     * degrades to an empty literal.
     */
    @Nonnull
    public static Message schoolNameMsg(@Nonnull SkillReward r) {
        final String school = DamageSchools.canonicalSchool(r.getTargetString());
        final Message m = schoolNameMsg(school);
        // An unknown school gives an empty literal rather than null, so the reward.school_resist.line
        // template still gets its argument.
        return m != null ? m : Msg.raw("");
    }

    /**
     * Localized display name for a canonical school id ({@code damageschool.<id>.name}),
     * or {@code null} for a null id.
     */
    @Nullable
    public static Message schoolNameMsg(@Nullable String school) {
        return school != null
                ? Msg.tr("damageschool." + school.toLowerCase(Locale.ROOT) + ".name") : null;
    }

    /**
     * The numeric value of a reward in its display unit, from the absolute reward value:
     * flat stat and flat damage types use {@code reward.format.flat}, Vein Miner uses
     * {@code reward.format.blocks}, ability rewards carry no value, and the remaining
     * types use {@code reward.format.percent}.
     */
    @Nonnull
    public static Message rewardValueMsg(@Nonnull SkillReward r) {
        // This switch lists every constant with no default. Adding a SkillRewardType constant
        // fails compilation here until it is placed in a branch.
        return switch (r.getType()) {
            case STAT_HEALTH, STAT_STAMINA, STAT_MANA -> Msg.tr("reward.format.flat",
                    StatValueText.typed(Math.abs(r.getValue())));

            case FLAT_DAMAGE, FLAT_LIFESTEAL, FLAT_COMBO_DAMAGE -> Msg.tr("reward.format.flat",
                    StatValueText.typed(Math.abs(r.getValue())));

            // Block counts are truncated to whole numbers, e.g. 3.7 shows as 3.
            case VEIN_MINER -> Msg.tr("reward.format.blocks", (long) Math.abs(r.getValue()));

            // No numeric value — target-only
            case ABILITY_UNLOCK, ABILITY_MOD -> Msg.raw("");

            case STAT_DAMAGE, STAT_DEFENSE, STAT_SPEED, LUCK, BONUS_XP,
                 CRITICAL_CHANCE, LIFESTEAL, COMBO_DAMAGE, DODGE_COUNTERATTACK,
                 KNOCKBACK_RESISTANCE, HASTE, FORTUNE, FALL_DAMAGE_REDUCTION,
                 EFFECT_DURATION, COOLDOWN_REDUCTION,
                 PARRY_COUNTERATTACK, PARRY_REFLECT, PARRY_STAMINA_DRAIN,
                 PARRY_STUN_DAMAGE, HEALTH_REGEN, MANA_REGEN,
                 SCHOOL_RESIST -> Msg.tr("reward.format.percent",
                    StatValueText.percentPoints(Math.abs(r.getValue())));
        };
    }

    /**
     * Display name for a reward.
     *
     * <ul>
     *   <li><b>ABILITY_UNLOCK</b> with a catalog ability:
     *       {@code reward.ability_unlock.title} with the ability's name.</li>
     *   <li><b>Any type with an author-set display name</b>: passed through raw.</li>
     *   <li><b>Everything else:</b> generated from the reward type and value.</li>
     * </ul>
     *
     * @param reward  the reward
     * @param skillId the skill the reward belongs to, used as a fallback skill for
     *                BONUS_XP/LUCK labels
     */
    @Nonnull
    public static Message rewardDisplayMsg(@Nonnull SkillReward reward,
                                                       @Nullable String skillId) {
        final SkillRewardType type = reward.getType();

        if (type == SkillRewardType.ABILITY_UNLOCK) {
            // If the catalog has no ability for this id, the code falls through to the display
            // name and generated label, just like the other types.
            AbilityAsset ability = AbilityCatalog.getInstance().getAbility(reward.getId());
            if (ability != null) {
                return Msg.tr("reward.ability_unlock.title", abilityNameMsg(ability));
            }
        }

        // Author-supplied display_name wins.
        final String displayName = reward.getDisplayName();
        if (displayName != null && !displayName.isEmpty()) {
            return Msg.raw(displayName);
        }

        return generateRewardDisplayMsg(reward, skillId);
    }

    /**
     * Display value with combat-target suffix.
     */
    @Nonnull
    public static Message rewardValueWithTargetMsg(@Nonnull SkillReward reward) {
        return withTargetSuffix(rewardValueMsg(reward), reward);
    }

    /**
     * Appends the combat-target suffix " (name)" to a base reward label/value — the custom
     * combat-target skill name or the combat target's localized name. Nothing is appended
     * for the ALL target without a custom target.
     */
    @Nonnull
    private static Message withTargetSuffix(@Nonnull Message base, @Nonnull SkillReward reward) {
        // The suffix is skipped only when both are true: there is no custom target and the combat
        // target is ALL. A custom target always adds the suffix, even alongside ALL.
        if (!reward.hasCustomCombatTarget() && reward.getCombatTarget() == CombatTarget.ALL) {
            return base;
        }
        Message targetName = reward.hasCustomCombatTarget()
                ? skillNameMsg(reward.getCustomCombatTargetId())
                : Msg.tr(reward.getCombatTarget().getLocalizationKey());
        return Msg.cat(base, Msg.raw(" ("), targetName, Msg.raw(")"));
    }

    /** See {@link #rewardDisplayMsg} for behavior. */
    @Nonnull
    private static Message generateRewardDisplayMsg(@Nonnull SkillReward reward, @Nullable String skillId) {
        final SkillRewardType type = reward.getType();
        Message formattedValue = rewardValueMsg(reward);

        // SCHOOL_RESIST is handled first because its template places the value and school name
        // itself, outside the usual "value label" layout.
        if (type == SkillRewardType.SCHOOL_RESIST) {
            return Msg.tr("reward.school_resist.line", formattedValue, schoolNameMsg(reward));
        }

        if (type == SkillRewardType.BONUS_XP) {
            String bonusSkillId = extractSkillIdFromRewardId(reward.getId());
            // The owning skill from the reward id takes priority. The caller's skillId is used
            // only when no registered prefix matches, and it is upper-cased to match registry ids.
            if (bonusSkillId == null && skillId != null) {
                bonusSkillId = skillId.toUpperCase(Locale.ROOT);
            }
            // If no skill can be found, control continues to the generic "value reward.bonus_xp"
            // label below.
            if (bonusSkillId != null) {
                return Msg.cat(formattedValue, Msg.raw(" "),
                        skillNameMsg(bonusSkillId), Msg.raw(" "), Msg.tr("reward.xp_suffix"));
            }
        }

        if (type == SkillRewardType.LUCK) {
            String luckSkillId = extractSkillIdFromRewardId(reward.getId());
            if (luckSkillId == null && skillId != null) {
                luckSkillId = skillId.toUpperCase(Locale.ROOT);
            }
            if (luckSkillId != null) {
                return Msg.cat(formattedValue, Msg.raw(" "),
                        skillNameMsg(luckSkillId), Msg.raw(" "), Msg.tr("reward.luck_suffix"));
            }
        }

        Message label;
        if (type == SkillRewardType.ABILITY_MOD) {
            AbilityAsset target = abilityModTargetAsset(reward);
            Message base = target != null
                    ? Msg.tr("reward.ability_mod_target", abilityNameMsg(target))
                    : Msg.tr("reward." + type.name().toLowerCase(Locale.ROOT));
            Message effect = abilityModEffectSuffixMsg(reward);
            label = effect != null ? Msg.cat(base, Msg.raw(" "), effect) : base;
        } else {
            label = Msg.tr("reward." + type.name().toLowerCase(Locale.ROOT));
        }

        label = withTargetSuffix(label, reward);

        // Ability rewards have no numeric value (rewardValueMsg returns an empty literal), so no
        // "value " prefix is added.
        if (type == SkillRewardType.ABILITY_UNLOCK || type == SkillRewardType.ABILITY_MOD) {
            return label;
        }
        return Msg.cat(formattedValue, Msg.raw(" "), label);
    }

    // ===== Reward description =====

    @Nonnull
    public static Message rewardDescriptionMsg(@Nonnull SkillReward reward,
                                                           @Nullable String skillId) {
        if (reward.getType() == SkillRewardType.ABILITY_UNLOCK) {
            final AbilityAsset ability = AbilityCatalog.getInstance().getAbility(reward.getId());
            if (ability != null) {
                Message cardSummary = com.eltavan.mmoskilltree.ability.catalog
                        .ChainDescriptionRenderer.renderCardMsg(ability);
                // An empty card summary falls through to the authored/generated description.
                if (!"".equals(cardSummary.getRawText())) {
                    return cardSummary;
                }
            }
        }

        // Author-supplied description wins; otherwise generate one from the type.
        final String rawDesc = reward.getDescription();
        if (rawDesc != null && !rawDesc.isEmpty()) {
            return Msg.raw(rawDesc);
        }
        return generateRewardDescMsg(reward, skillId);
    }

    /** See {@link #rewardDescriptionMsg} for behavior. */
    @Nonnull
    private static Message generateRewardDescMsg(@Nonnull SkillReward reward, @Nullable String skillId) {
        final SkillRewardType type = reward.getType();
        // This is null for ABILITY_UNLOCK and ABILITY_MOD. The ABILITY_MOD fallback template below
        // then receives a null argument.
        final Number val = descriptionValue(reward);

        if (type == SkillRewardType.SCHOOL_RESIST) {
            return Msg.tr("reward.desc.school_resist", schoolNameMsg(reward), val);
        }

        if (type == SkillRewardType.BONUS_XP) {
            String bonusSkillId = extractSkillIdFromRewardId(reward.getId());
            if (bonusSkillId == null && skillId != null) {
                bonusSkillId = skillId.toUpperCase(Locale.ROOT);
            }
            // When no skill can be found, an empty literal fills the skill slot so the template's
            // argument count stays the same.
            Message skillName = bonusSkillId != null ? skillNameMsg(bonusSkillId) : Msg.raw("");
            return Msg.tr("reward.desc.bonus_xp", val, skillName);
        }

        if (type == SkillRewardType.LUCK) {
            String luckSkillId = extractSkillIdFromRewardId(reward.getId());
            if (luckSkillId == null && skillId != null) {
                luckSkillId = skillId.toUpperCase(Locale.ROOT);
            }
            Message skillName = luckSkillId != null ? skillNameMsg(luckSkillId) : Msg.raw("");
            return Msg.tr("reward.desc.luck", val, skillName);
        }

        // Resolved ability-mod target, hoisted so the ability-filter suffix below can be
        // suppressed when it would name the same ability again.
        AbilityAsset abilityModTarget = null;
        Message desc;
        if (type == SkillRewardType.ABILITY_MOD) {
            abilityModTarget = abilityModTargetAsset(reward);
            if (abilityModTarget != null) {
                desc = Msg.tr("reward.desc.ability_mod_target", abilityNameMsg(abilityModTarget));
                // Append what the mod actually does, if it has a describable effect.
                Message effect = abilityModEffectSuffixMsg(reward);
                if (effect != null) {
                    desc = Msg.join(desc, effect);
                }
            } else {
                desc = Msg.tr("reward.desc." + type.name().toLowerCase(Locale.ROOT), val);
            }
        } else {
            desc = Msg.tr("reward.desc." + type.name().toLowerCase(Locale.ROOT), val);
        }

        // Same condition as withTargetSuffix, but rendered as a joined description clause rather
        // than a parenthesised name.
        if (reward.hasCustomCombatTarget() || reward.getCombatTarget() != CombatTarget.ALL) {
            Message targetName = reward.hasCustomCombatTarget()
                    ? skillNameMsg(reward.getCustomCombatTargetId())
                    : Msg.tr(reward.getCombatTarget().getLocalizationKey());
            desc = Msg.join(desc, Msg.tr("reward.desc.with_target", targetName));
        }

        Message condition = hpConditionSuffixMsg(reward);
        if (condition != null) {
            desc = Msg.join(desc, condition);
        }

        // Skips the ability-filter condition when the filter names the ability the mod already
        // targets, so the ability is not mentioned twice.
        boolean abilityAlreadyNamed = abilityModTarget != null && reward.hasAbilityIdFilter()
                && reward.getAbilityIdFilter().equals(abilityModTarget.getId());
        if (!abilityAlreadyNamed) {
            Message abilityCond = abilityFilterSuffixMsg(reward);
            if (abilityCond != null) {
                desc = Msg.join(desc, abilityCond);
            }
        }

        return desc;
    }

    /** Renders an ability-filter reward condition, or {@code null} if none or unknown. */
    @Nullable
    private static Message abilityFilterSuffixMsg(@Nonnull SkillReward reward) {
        if (!reward.hasAbilityIdFilter()) {
            return null;
        }
        AbilityAsset asset = AbilityCatalog.getInstance().getAbility(reward.getAbilityIdFilter());
        if (asset == null) {
            return null;
        }
        return Msg.italic(Msg.tr("reward.desc.cond.ability", abilityNameMsg(asset)));
    }

    /** Resolves an ability-mod reward's first known target ability, or {@code null} if missing. */
    @Nullable
    private static AbilityAsset abilityModTargetAsset(@Nonnull SkillReward reward) {
        // Returns null when no modifiers are registered for this reward id.
        List<AbilityModifier> mods = AbilityModifierRegistry.get(reward.getId());
        if (mods == null) {
            return null;
        }
        for (var m : mods) {
            // Modifiers without a target, or whose target is not in the catalog, are skipped. The
            // first match in list order wins.
            if (m.targetAbilityId != null) {
                AbilityAsset asset = AbilityCatalog.getInstance().getAbility(m.targetAbilityId);
                if (asset != null) {
                    return asset;
                }
            }
        }
        return null;
    }

    /** Param keys whose change is a player BENEFIT (power/heal) — ranked first. */
    private static final List<String> ABILITY_MOD_BENEFIT_PARAM_KEYS = List.of(
            "damage", "onhithealpercent", "durationms", "radius", "damageradius",
            "distance", "piercecount");
    /** Param keys whose change is a player COST (cooldown/resource) — ranked LAST so a benefit is
     *  never crowded out by it; still rendered when nothing better exists. */
    private static final List<String> ABILITY_MOD_COST_PARAM_KEYS = List.of("cost", "cooldownms");

    /**
     * Effect text for an ability-mod reward — names WHAT the mod does beyond the target.
     * Describes numeric FLAT/PERCENT (or non-zero SET) modifiers that have a param label.
     * BENEFIT params render before other params, COST params last; at most
     * {@link #MAX_ABILITY_MOD_EFFECT_LINES} effects, joined with the
     * {@code reward.desc.ability_mod_effect.sep} separator.
     */
    private static final int MAX_ABILITY_MOD_EFFECT_LINES = 2;

    @Nullable
    static Message abilityModEffectSuffixMsg(@Nonnull SkillReward reward) {
        List<AbilityModifier> mods = AbilityModifierRegistry.get(reward.getId());
        if (mods == null) {
            return null;
        }
        // Bucket by rank (benefit → other → cost) so the cap keeps the most important effect.
        List<Message> benefitLines = new ArrayList<>();
        List<Message> costLines = new ArrayList<>();
        List<Message> otherLines = new ArrayList<>();
        for (var m : mods) {
            boolean isFoldable = m.shape == AbilityModifier.Shape.FLAT
                    || m.shape == AbilityModifier.Shape.PERCENT
                    || (m.shape == AbilityModifier.Shape.SET && m.numberValue != 0.0);
            // Only numeric FLAT/PERCENT (or non-zero SET) modifiers are described; others are skipped.
            if (!isFoldable) {
                continue;
            }
            // paramKey is lower-cased before the label lookup and the rank lists, which are
            // written in lower case. "cooldownMs" becomes "cooldownms".
            String paramKey = m.paramKey.toLowerCase(Locale.ROOT);
            // Params without their own label key are omitted rather than shown raw.
            String paramLabelKey = "reward.desc.ability_mod_param." + paramKey;
            if (!LocalizationConfig.getInstance().hasKey(paramLabelKey)) {
                continue;
            }
            Message paramLabel = Msg.tr(paramLabelKey);
            // A non-percent cooldownMs is authored in ms; surface as seconds.
            double displayValue = "cooldownms".equals(paramKey) && m.shape != AbilityModifier.Shape.PERCENT
                    ? m.numberValue / 1000.0 : m.numberValue;
            // A key ending in "percent" (e.g. onhithealpercent) is shown as a percent even when
            // its shape is FLAT.
            boolean formatAsPercent = m.shape == AbilityModifier.Shape.PERCENT || paramKey.endsWith("percent");
            Message line = formatAsPercent
                    ? Msg.tr("reward.desc.ability_mod_effect.percent",
                            StatValueText.signedPercent(displayValue), paramLabel)
                    : Msg.tr("reward.desc.ability_mod_effect.flat",
                            StatValueText.signedFlat(displayValue), paramLabel);
            if (ABILITY_MOD_BENEFIT_PARAM_KEYS.contains(paramKey)) {
                benefitLines.add(line);
            } else if (ABILITY_MOD_COST_PARAM_KEYS.contains(paramKey)) {
                costLines.add(line);
            } else {
                otherLines.add(line);
            }
        }
        // Order is benefit, other, cost, which is not the order the lists were declared in. The
        // cap below keeps items from the front.
        List<Message> ranked = new ArrayList<>(benefitLines.size() + otherLines.size() + costLines.size());
        ranked.addAll(benefitLines);
        ranked.addAll(otherLines);
        ranked.addAll(costLines);
        if (ranked.isEmpty()) {
            return null;
        }
        int shown = Math.min(ranked.size(), MAX_ABILITY_MOD_EFFECT_LINES);
        if (shown == 1) {
            return ranked.get(0);
        }
        // shown is at least 2 here, so "shown" items plus "shown - 1" separators gives exactly
        // 2*shown-1 parts.
        List<Message> parts = new ArrayList<>(shown * 2 - 1);
        for (int i = 0; i < shown; i++) {
            if (i > 0) {
                parts.add(Msg.tr("reward.desc.ability_mod_effect.sep"));
            }
            parts.add(ranked.get(i));
        }
        return Msg.cat(parts.toArray(new Message[0]));
    }

    // ===== HP-condition suffix =====

    /**
     * Composes the reward's HP conditions (ranges default 0.0/1.0 = no constraint) into
     * one suffix — up to an independent SELF clause + TARGET clause joined together.
     * Returns {@code null} when neither is specified.
     *
     * <p>Self-range framing:
     * <ul>
     *   <li>{@code min >= 1.0} → full HP required</li>
     *   <li>{@code min > 0} with {@code max >= 1.0} → above {min}% HP</li>
     *   <li>{@code max < 1.0} → below {max}% HP</li>
     * </ul>
     * A target upper bound below 1.0 → target below {n}% HP.
     */
    @Nullable
    private static Message hpConditionSuffixMsg(@Nonnull SkillReward reward) {
        Message self = null;
        double selfMin = reward.getSelfHpRangeMin();
        double selfMax = reward.getSelfHpRangeMax();
        // A minimum of 1.0 or more means full HP is required. This is checked first, so the max is
        // ignored in that case.
        if (selfMin >= 1.0) {
            self = Msg.italic(Msg.tr("reward.desc.cond.self_full_hp"));
        } else if (selfMin > 0.0 && selfMax >= 1.0) {
            self = Msg.italic(Msg.tr("reward.desc.cond.self_above_hp", pctOf(selfMin)));
        } else if (selfMax < 1.0) {
            self = Msg.italic(Msg.tr("reward.desc.cond.self_below_hp", pctOf(selfMax)));
        }

        Message target = null;
        // Only the target's upper bound is described. A target minimum is never rendered.
        if (reward.getTargetHpRangeMax() < 1.0) {
            target = Msg.italic(Msg.tr("reward.desc.cond.target_below_hp",
                    pctOf(reward.getTargetHpRangeMax())));
        }

        if (self == null) {
            return target;
        }
        // When both a self clause and a target clause exist, they are joined self first.
        return target == null ? self : Msg.join(self, target);
    }

    /** Converts a 0–1 fraction to percentage points via the shared {@link StatValueText} formatter. */
    private static Number pctOf(double fraction) {
        return StatValueText.percentPoints(fraction);
    }


    /**
     * Display name for a command reward: its localization key if present and known, else its
     * display name, else {@code ui.rewards.total_at} for the {@code TOTAL} skill key or
     * {@code ui.rewards.level} otherwise.
     */
    @Nonnull
    public static Message commandRewardDisplayNameMsg(@Nonnull CommandRewardEntry r,
                                                                  @Nonnull String skillKey, int level) {
        // The localization key is used only when the active translation knows it. Otherwise the
        // display name or a generic level label follows.
        if (r.hasLocalizationKey() && LocalizationConfig.getInstance().hasKey(r.getLocalizationKey())) {
            return Msg.tr(r.getLocalizationKey());
        }
        if (r.hasDisplayName()) {
            return Msg.raw(r.getDisplayName());
        }
        // "TOTAL" is matched exactly and case-sensitively. Any other skillKey gets the per-level
        // label.
        return "TOTAL".equals(skillKey)
                ? Msg.tr("ui.rewards.total_at", level)
                : Msg.tr("ui.rewards.level", level);
    }

    // ===== Level-up notification =====

    @Nonnull
    public static Message levelUpMsg(@Nonnull String skillId, int newLevel) {
        return Msg.tr("notify.level_up", skillNameMsg(skillId), newLevel);
    }
}
