package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.loot.reward.RewardChip;
import com.eltavan.common.loot.reward.RewardChips;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModCatalog;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.asset.type.AbilityModAsset;
import com.eltavan.mmoskilltree.boost.BoostGiveLine;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Chip descriptors (icon + label) for this module's reward kinds, registered with the common
 * library's {@link RewardChips} registry.
 */
public final class MmoChipReading {

    private static final AtomicBoolean INSTALLED = new AtomicBoolean();

    private MmoChipReading() {}

    /** Contributes this module's chips. Idempotent. */
    public static void install() {
        // compareAndSet ensures that repeated or concurrent calls register the reader only once.
        if (INSTALLED.compareAndSet(false, true)) {
            RewardChips.contribute(MmoChipReading::chipFor);
        }
    }

    /**
     * Reads {@code spec} into a chip descriptor, or {@code null} for a kind this module does not own.
     * Kinds are matched case-insensitively.
     */
    @Nullable
    public static RewardChip chipFor(@Nonnull RewardSpec spec) {
        // The kind is first mapped to its canonical spelling so that the case-sensitive switch
        // matches any casing. An unowned kind returns null so other contributors can read it.
        return switch (spellingOf(RewardSpecs.kindOf(spec))) {
            case "Mmo_Xp" -> xpChip(spec);
            case "Mmo_Boost_Token" -> boostChip(spec);
            case "Mmo_Ability_Mod" -> RewardChip.of(
                RewardChips.plan(spec).iconItemId(), abilityModTitle(spec));
            case "Command" -> commandChip(spec);
            case "Mmo_Lamp" -> lampChip(spec);
            default -> null;
        };
    }

    /** The canonical spelling from {@link #READ_KINDS} matching {@code kind} case-insensitively, or the
     *  raw kind when none matches. */
    @Nonnull
    private static String spellingOf(@Nonnull String kind) {
        // READ_KINDS must list every switch label, or that kind will only match in its exact
        // casing.
        for (String id : READ_KINDS) {
            if (id.equalsIgnoreCase(kind)) return id;
        }
        return kind;
    }

    /** Every kind id this module reads. */
    private static final List<String> READ_KINDS = List.of(
        "Mmo_Xp", "Mmo_Boost_Token", "Mmo_Ability_Mod", "Command", "Mmo_Lamp");

    /** A lamp award's chip: the plan's icon and a label naming the amount, the picks and, when set,
     *  the pool. */
    @Nonnull
    private static RewardChip lampChip(@Nonnull RewardSpec spec) {
        Message pool = RewardSpecs.lampPool(spec).label();
        long amount = RewardSpecs.amount(spec);
        int picks = RewardSpecs.picks(spec);
        // Without a pool label, the "all" wording is used.
        Message label = pool == null
            ? Msg.tr("reward.lamp.all", amount, picks)
            : Msg.tr("reward.lamp.from", amount, picks, pool);
        return RewardChip.of(RewardChips.plan(spec).iconItemId(), label);
    }

    /**
     * The {@code Mmo_Xp} chip. A concrete skill names itself and carries its icon; an all-skills award
     * uses the "all skills" label with a fixed icon.
     */
    @Nullable
    private static RewardChip xpChip(@Nonnull RewardSpec spec) {
        String skill = RewardSpecs.skill(spec);
        // An all-skills award uses a fixed icon instead of a skill lookup.
        if (SkillDisplayUtil.isAllSkills(skill)) {
            return RewardChip.of("Rock_Crystal_Iridescent_Small",
                Msg.tr("reward.xp.all", RewardSpecs.amount(spec)));
        }
        return RewardChip.of(SkillDisplayUtil.resolveSkillOrAllIconItemId(skill),
            Msg.tr("reward.line.xp", RewardSpecs.amount(spec), Messages.skillNameMsg(skill)));
    }

    /** The {@code Mmo_Boost_Token} chip: the skill's icon and the boost label. */
    @Nonnull
    private static RewardChip boostChip(@Nonnull RewardSpec spec) {
        String skill = RewardSpecs.skill(spec);
        return RewardChip.of(SkillDisplayUtil.resolveSkillOrAllIconItemId(skill),
            boostLine(skill, RewardSpecs.multiplier(spec), RewardSpecs.durationMinutes(spec), false));
    }

    /**
     * The {@code Command} chip: a command that parses as a boost grant reads as a boost line; any other
     * command reads as a generic text line.
     */
    @Nonnull
    private static RewardChip commandChip(@Nonnull RewardSpec spec) {
        BoostGiveLine.BoostGive boost = BoostGiveLine.parse(RewardSpecs.command(spec));
        // A command that does not parse as a boost gives no detail and uses a text chip with no
        // icon.
        if (boost != null) {
            return RewardChip.of(
                SkillDisplayUtil.resolveSkillOrAllIconItemId(boost.skill()),
                boostLine(boost.skill(), boost.multiplier(), boost.durationMinutes(), boost.global()));
        }
        return RewardChip.text(Msg.tr("reward.line.command_generic"));
    }

    /**
     * The {@code Mmo_Ability_Mod} chip title: the mod's own title key, else the target ability's name,
     * else a generic label; an unknown mod gets its own label.
     */
    @Nonnull
    private static Message abilityModTitle(@Nonnull RewardSpec spec) {
        AbilityModAsset mod = resolveAbilityMod(spec);
        if (mod == null) return Msg.tr("reward.ability_mod_unknown");
        // The title key wins even when a target ability exists.
        if (mod.getTitleKey() != null) return Msg.tr(mod.getTitleKey());
        // An unknown target ability falls back to the generic label.
        AbilityAsset target = AbilityCatalog.getInstance().getAbility(mod.getTargetAbility());
        if (target != null) return Msg.tr("reward.ability_mod_target", Messages.abilityNameMsg(target));
        return Msg.tr("reward.ability_mod");
    }

    /** The {@code Mmo_Ability_Mod} description, or null when the mod does not resolve or has no
     *  description key. */
    @Nullable
    static Message abilityModDescription(@Nonnull RewardSpec spec) {
        AbilityModAsset mod = resolveAbilityMod(spec);
        return mod == null || mod.getDescriptionKey() == null
            ? null : Msg.tr(mod.getDescriptionKey());
    }

    /** The ability mod named by the spec, or null for a blank or unknown mod id. */
    @Nullable
    private static AbilityModAsset resolveAbilityMod(@Nonnull RewardSpec spec) {
        String modId = RewardSpecs.modId(spec);
        // A blank id is rejected before the catalog lookup.
        return modId == null || modId.isBlank() ? null : AbilityModCatalog.getInstance().get(modId);
    }

    /**
     * The boost-line wording. A skill id still containing a "{" placeholder uses the skill-less keys;
     * an all-skills boost uses the "all" keys; otherwise the skill's display name is included.
     * {@code global} selects the global variants.
     */
    @Nonnull
    static Message boostLine(@Nullable String skill, double multiplier, int durationMinutes, boolean global) {
        // The multiplier is formatted once and shared by every template below.
        Number mult = StatValueText.factor(multiplier);
        // An unresolved placeholder must not leak into the text as a skill name.
        boolean braceSkill = skill != null && skill.indexOf('{') >= 0;
        // The placeholder check comes before the all-skills check, so a brace id never reaches the
        // skill-name lookup.
        if (braceSkill) {
            return Msg.tr(global ? "reward.line.boost_global_skill" : "reward.line.boost_skill",
                mult, durationMinutes);
        }
        if (SkillDisplayUtil.isAllSkills(skill)) {
            return Msg.tr(global ? "reward.line.boost_global_all" : "reward.line.boost_all",
                mult, durationMinutes);
        }
        return Msg.tr(global ? "reward.line.boost_global" : "reward.line.boost",
            Messages.skillNameMsg(skill), mult, durationMinutes);
    }
}
