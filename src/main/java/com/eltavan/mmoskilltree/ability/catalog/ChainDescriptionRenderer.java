/*
 * Turns an ability asset into a localized tooltip message. `renderMsg` builds the full,
 * viewer-specific text in stages: it folds the viewer's modifiers, walks the ability's body
 * interaction chain, and turns each node into a fragment that is deduplicated and capped. It then
 * appends a stat breakdown, on-hit bonus lines, the school, cooldown and cost, casting
 * requirements and conditional passives, with blank lines between blocks. `renderCardMsg` builds
 * compact card text from authored base values, with at most three fragments. Node text comes from
 * `MmoDescribable` nodes or from reflective reads of native interaction fields, and most
 * reflective or service failures degrade to simpler text instead of propagating.
 */
package com.eltavan.mmoskilltree.ability.catalog;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BoolParamValue;
import com.hypixel.hytale.protocol.DoubleParamValue;
import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.IntParamValue;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.LongParamValue;
import com.hypixel.hytale.protocol.ParamValue;
import com.hypixel.hytale.protocol.StringParamValue;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.MovementConditionInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.EffectConditionInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.SerialInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.StatsConditionInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.StatsConditionWithModifierInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.ClearEntityEffectInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.ChainNode;
import com.eltavan.common.interaction.ChainWalk;
import com.eltavan.common.interaction.ChainWalker;
import com.eltavan.mmoskilltree.ability.cast.AbilitySpec;
import com.eltavan.mmoskilltree.ability.cast.PassiveAbilityTriggers;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.ability.modifier.AbilityChannels;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierService;
import com.eltavan.mmoskilltree.ability.modifier.AttributedFold;
import com.eltavan.mmoskilltree.ability.modifier.HitDamageBonus;
import com.eltavan.mmoskilltree.ability.modifier.ModifierContext;
import com.eltavan.mmoskilltree.ability.modifier.ModifierSource;
import com.eltavan.mmoskilltree.ability.modifier.ParamBreakdown;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.event.CombatDamageEventSystem;
import com.eltavan.mmoskilltree.i18n.LocalizedText;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.MmoDescribable;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ChainDescriptionRenderer {

    /**
     * Depth limit handed to `ChainWalker.walk`, together with `MAX_NODES`, so a deep or cyclic
     * chain cannot grow the walk without bound.
     */
    private static final int MAX_DEPTH = 64;

    private static final int MAX_NODES = 512;

    /**
     * Prefix that decides which classes count as this mod's interaction types. `describeNode`
     * requires an exact package match, while the stat-leaf sweep accepts any package starting with
     * this prefix, so subpackage types feed the breakdown but are described through the native
     * path.
     */
    private static final String MMO_TYPE_PACKAGE =
        "com.eltavan.mmoskilltree.interaction";

    /**
     * Fragment cap for full renders. Past it, `dedupeAndCapDetailed` keeps the leading lines in
     * chain order.
     */
    static final int MAX_FRAGMENTS = 6;

    /**
     * Fragment cap for cards. `dedupeAndCapDetailed` switches to priority-based selection whenever
     * the cap passed in equals this value, whoever the caller is.
     */
    static final int MAX_CARD_FRAGMENTS = 3;

    /**
     * Priorities set by `priorityFor`. In card mode, higher values survive the cap first: payload
     * 2, utility 1, generic filler 0.
     */
    static final int PRIORITY_FILLER = 0;

    static final int PRIORITY_UTILITY = 1;

    static final int PRIORITY_PAYLOAD = 2;

    private ChainDescriptionRenderer() {}

    /**
     * Compared against `mmoTypeKey` output, which is the simple class name with a trailing
     * "Interaction" removed and lowercased; for example `DamageEntityInteraction` becomes
     * "damageentity".
     */
    private static final Set<String> PAYLOAD_TYPE_KEYS = Set.of(
        "mmodamage", "mmoheal", "mmodot", "mmozone", "mmobeam",
        "mmoprojectile", "mmomark", "mmostun", "mmosummon", "mmodeployable",
        "mmodash", "mmohookshotpull",
        "damageentity", "spawndeployableatlocation",
        "spawndeployableathitlocation");

    /**
     * Combined cap on a fragment's own qualifiers plus inherited scope qualifiers in
     * `composeLine`. Extra qualifiers are dropped without any note.
     */
    static final int MAX_QUALIFIERS = 4;

    /**
     * Shared prefix for every localization key used by the breakdown section.
     */
    private static final String BREAKDOWN = "ability.summary.breakdown.";

    /**
     * Tint per `ModifierSource.key()`. A source key missing from this map falls back to
     * `BASE_TINT` in `breakdownLine`.
     */
    private static final Map<String, String> SOURCE_TINTS = Map.of(
        "gear", "#7ECFC0",
        "skills", "#8FD18A",
        "mastery", "#D4B3FF",
        "grants", "#E0B46A",
        "other", "#9FB0C4");

    private static final String BASE_TINT = "#9FB0C4";

    /**
     * Limits only the per-stat breakdown lines. Cooldown and cost lines are passed as exempt and
     * are always shown; lines past the limit are counted in a trailing "more" note.
     */
    static final int MAX_BREAKDOWN_LINES = 5;

    private static final int BREAKDOWN_DECIMALS = 2;

    /**
     * Parameters stored in milliseconds. `display` converts them to seconds, and their breakdown
     * numbers get the seconds suffix.
     */
    private static final Set<String> MILLISECOND_KEYS = Set.of(
        "cooldownMs", "durationMs", "iframesDurationMs");

    /**
     * Parameters shown with no decimals; every other non-millisecond key keeps
     * `BREAKDOWN_DECIMALS`.
     */
    private static final Set<String> INTEGER_KEYS = Set.of(
        "cost", "pierceCount");

    /**
     * The sweep stops once depth exceeds this value, so the root object plus three nested levels
     * of mod-package objects are read.
     */
    private static final int MAX_LEAF_DEPTH = 3;

    /**
     * Per-class cache of instance fields that were made accessible, shared across threads and
     * never cleared.
     */
    private static final Map<Class<?>, Field[]> LEAF_FIELDS = new ConcurrentHashMap<>();

    /**
     * Walk tag for a node reached as a selector's hit child. Such a node may inherit the
     * selector's reach and target qualifiers.
     */
    private static final String SCOPE_TAG = "HitEntity";

    /**
     * Walk tags for nodes that run on a hit. They get an "on that hit" qualifier instead of an
     * inherited scope.
     */
    private static final Set<String> ON_HIT_EDGE_TAGS = Set.of(
        "OnHit", "CastRay.OnHit");

    /**
     * Past this nesting depth, `appendSignature` writes a '!' marker instead of descending
     * further.
     */
    private static final int MAX_SIGNATURE_DEPTH = 24;

    /**
     * Mod types that only route or gate the chain. `describeMmoType` returns null for them, so
     * they produce no fragment, but their stat leaves still carry forward to the next fragment.
     */
    private static final Set<String> STRUCTURAL_TYPE_KEYS = Set.of(
        "mmocastability", "mmorequiregate", "mmoselect", "mmomodsteps");

    @Nonnull
    private static AttributedFold viewerAttributedFold(
            @Nonnull SkillComponent skills,
            @Nonnull AbilityAsset asset,
            @Nullable Store<EntityStore> store,
            @Nullable Ref<EntityStore> caster) {
        // Any failure, including in building the spec or reading gear extras, yields an empty
        // fold, so the tooltip shows authored base values instead of failing.
        try {
            AbilitySpec spec = AbilitySpec.fromAsset(asset);
            return AbilityModifierService.getInstance().attributedFold(skills, spec,
                ModifierContext.DEFAULT,
                AbilityModifierService.viewerGearExtras(store, caster));
        } catch (Throwable t) {
            SafeLog.fine("ChainDescriptionRenderer: viewer fold unavailable for '"
                + asset.getId() + "', rendering authored base values: " + t.getMessage());
            return AttributedFold.empty();
        }
    }

    @Nonnull
    public static Message renderMsg(@Nonnull SkillComponent skills, @Nonnull AbilityAsset asset) {
        // Without a store and caster there is no breakdown section, no gear hit bonus, and the
        // combat skill stays "UNARMED".
        return renderMsg(skills, asset, null, null);
    }

    @Nonnull
    public static Message renderMsg(@Nonnull SkillComponent skills, @Nonnull AbilityAsset asset,
                                    @Nullable Store<EntityStore> store,
                                    @Nullable Ref<EntityStore> caster) {

        // The fold is computed once and shared by body rendering, the cooldown and cost breakdowns
        // and the stat lines, so every number uses the same modifier view.
        AttributedFold attributed = viewerAttributedFold(skills, asset, store, caster);
        ParamFoldTable fold = attributed.table();
        // Entity-dependent work (combat skill, hit bonus, gear cooldown reduction, breakdown
        // lines) needs both the store and the caster; if either is null, all of it is skipped.
        boolean withBreakdown = store != null && caster != null;
        String combatSkillId = withBreakdown ? resolveCombatSkillId(asset, store, caster) : "UNARMED";

        // Stays `NONE` when there is no entity or when building the bonus throws. Every later gear
        // check then finds nothing applied.
        HitDamageBonus gear = HitDamageBonus.NONE;
        if (withBreakdown) {
            try {
                gear = HitDamageBonus.of(store, caster, combatSkillId, skills, asset.getId());
            } catch (Throwable t) {
                SafeLog.fine("ChainDescriptionRenderer: hit damage bonus unavailable for '"
                    + asset.getId() + "': " + t.getMessage());
            }
        }

        List<Message> blocks = new ArrayList<>();

        Message flavor = Messages.abilityDescMsg(asset);
        if (flavor != null) {
            blocks.add(Msg.tr("ability.summary.flavor", Msg.italic(flavor)));
        }

        // Filled by `renderBodyMsg` only with leaves from fragments that stay visible after
        // capping. `LinkedHashMap` keeps the breakdown in the order the chain was walked.
        Map<String, MmoNum> statLeaves = withBreakdown ? new LinkedHashMap<>() : null;
        Message triggerLead = PassiveAbilityTriggers.describeTriggerMsg(asset);
        // Full renders number the lines and attach qualifiers. The trigger lead is prepended after
        // capping, so it never counts against `MAX_FRAGMENTS`.
        BodyResult bodyResult = renderBodyMsg(asset, fold, true, true, MAX_FRAGMENTS,
            statLeaves, triggerLead, gear);
        Message summary = bodyResult.message();
        if (summary != null) blocks.add(summary);

        // A missing cooldown, or one without a millisecond value, reads as 0, and no cooldown is
        // rendered at all.
        long cdMs = asset.getCooldown() != null && asset.getCooldown().getMs() != null
            ? asset.getCooldown().getMs().longValue() : 0L;
        AbilityAsset.CastCost cost = asset.getCost();
        // A cost is shown only with a non-empty stat name and an amount above zero.
        boolean hasCost = cost != null && cost.getStat() != null && !cost.getStat().isEmpty()
            && cost.getAmount() != null && cost.getAmount().intValue() > 0;

        // Modifiers are folded onto the authored milliseconds, then floored at zero. For example,
        // base 8000 with a -10000 term totals -2000; `clampTo(…, 0)` shrinks the term to -8000,
        // giving total 0.
        ParamBreakdown cooldownFolded = cdMs > 0
            ? floorAtZero(attributed.breakdownOne("cooldownMs", cdMs)) : null;
        // Gear cooldown reduction is applied after the floor and only when an entity is present,
        // so it is added as its own gear term.
        if (cooldownFolded != null && withBreakdown) {
            cooldownFolded = withGearCooldownReduction(cooldownFolded,
                safeCooldownReduction(store, caster, skills, asset.getId()));
        }
        // Converts the millisecond breakdown to seconds for display. Cost is snapped to whole
        // numbers instead.
        ParamBreakdown cooldown = cooldownFolded != null
            ? display(cooldownFolded, true, false)
            : null;
        ParamBreakdown costs = hasCost
            ? display(floorAtZero(attributed.breakdownOne("cost", cost.getAmount().intValue())), false, true)
            : null;

        List<Message> breakdown = List.of();
        if (withBreakdown) {
            // Cooldown and cost go in the exempt list, so they are always shown and never push
            // stat lines past `MAX_BREAKDOWN_LINES`. Plain breakdowns are left out because the
            // envelope already prints them.
            List<StatLine> envelopeStats = new ArrayList<>(2);
            if (cooldown != null && !cooldown.isPlain()) {
                envelopeStats.add(new StatLine(
                    Msg.bold(Msg.tr(BREAKDOWN + "stat.cooldownms")), cooldown, true));
            }
            if (costs != null && !costs.isPlain()) {
                envelopeStats.add(new StatLine(
                    Msg.tr(BREAKDOWN + "stat.cost_of",
                        Msg.tr("stat." + cost.getStat().toLowerCase(Locale.ROOT)),
                        MmoDescribable.hl(BREAKDOWN + "stat.cost_of")),
                    costs, false));
            }
            breakdown = breakdownLines(envelopeStats,
                statLines(statLeaves, attributed, fold, gear, bodyResult.damageCause()));
        }
        // The section, including its header, is emitted only when at least one non-plain breakdown
        // line exists.
        if (!breakdown.isEmpty()) {
            List<Message> section = new ArrayList<>(breakdown.size() + 1);
            section.add(Msg.bold(Msg.tr("ability.summary.breakdown.header")));
            section.addAll(breakdown);
            blocks.add(joinLines(section, "\n"));
        }

        String school = null;
        // The hit school is resolved only when gear bonuses apply, from the damage cause shared by
        // the visible fragments. A failure leaves it null, which drops the school-based on-hit
        // lines.
        if (gear.gearApplied()) {
            try {
                school = DamageSchools.resolveHitSchool(bodyResult.damageCause());
            } catch (Throwable t) {
                school = null;
            }
        }
        // Claimed rewards the hit bonus reports as folded are listed in the on-hit section. All
        // others go to the conditional passives section at the end.
        List<SkillReward> claimed = SkillTreeService.getClaimedRewardsForAbility(skills, asset);
        List<SkillReward> includedPassives = new ArrayList<>();
        List<SkillReward> conditionalPassives = new ArrayList<>();
        for (SkillReward r : claimed) {
            (gear.folds(r) ? includedPassives : conditionalPassives).add(r);
        }
        // Gear percent and flat lines come first, followed by one bullet per included passive.
        List<Message> onHit = new ArrayList<>(onHitDamageBonusLines(gear, school, combatSkillId));
        for (SkillReward r : includedPassives) onHit.add(passivesBulletMsg(r));
        if (!onHit.isEmpty()) {
            List<Message> section = new ArrayList<>(onHit.size() + 1);
            section.add(Msg.bold(Msg.tr("ability.summary.onhit.header")));
            section.addAll(onHit);
            blocks.add(joinLines(section, "\n"));
        }

        // Holds the school, cooldown and cost lines, in that order, printed together as one block.
        List<Message> envelope = new ArrayList<>(3);
        String abilitySchool;
        try {
            abilitySchool = DamageSchools.resolveAbilitySchool(asset);
        } catch (Throwable t) {
            abilitySchool = null;
        }
        if (abilitySchool != null) {
            envelope.add(Msg.tr("ability.desc.school",
                Msg.bold(Msg.color(Messages.schoolNameMsg(abilitySchool),
                    DamageSchools.displayColor(abilitySchool))),
                MmoDescribable.hl("ability.desc.school")));
        }
        // With a breakdown, a non-plain cooldown is shown only in the breakdown section, so it
        // never appears twice. The total is already in seconds because `display` ran with
        // milliseconds set.
        if (cooldown != null && (!withBreakdown || cooldown.isPlain())) {
            envelope.add(Msg.tr("ability.desc.cooldown",
                MmoDescribable.num(cooldown.total()),
                MmoDescribable.hl("ability.desc.cooldown")));
        }
        // The cost total is rounded to a whole number for the envelope line.
        if (costs != null && (!withBreakdown || costs.isPlain())) {
            envelope.add(Msg.tr("ability.desc.cost",
                MmoDescribable.num((int) Math.round(costs.total())),
                Msg.tr("stat." + cost.getStat().toLowerCase(Locale.ROOT)),
                MmoDescribable.hl("ability.desc.cost")));
        }
        if (!envelope.isEmpty()) {
            blocks.add(joinLines(envelope, "\n"));
        }

        List<Message> castingGates = castingRequirementLines(asset.getCasting());
        if (!castingGates.isEmpty()) {
            blocks.add(joinLines(castingGates, "\n"));
        }
        Message passives = claimedPassivesSectionMsg(conditionalPassives);
        if (passives != null) blocks.add(passives);

        // Blocks are separated by a blank line. Empty sections were never added, so no extra gaps
        // appear.
        return joinLines(blocks, "\n\n");
    }

    @Nonnull
    public static Message renderCardMsg(@Nonnull AbilityAsset asset) {

        // An authored description replaces the chain walk entirely, with the trigger lead prefixed
        // and a space between them.
        Message triggerLead = PassiveAbilityTriggers.describeTriggerMsg(asset);
        Message authored = Messages.abilityDescMsg(asset);
        Message summary;
        if (authored != null) {
            summary = triggerLead != null ? Msg.join(triggerLead, Msg.raw(" "), authored) : authored;
        } else {
            // The fallback uses an empty fold and no gear, so the numbers are authored base
            // values. The card cap turns on priority selection, and the lines are joined with
            // spaces without numbers or qualifiers.
            summary = renderBodyMsg(asset, ParamFoldTable.empty(), false, false,
                MAX_CARD_FRAGMENTS, null, triggerLead, HitDamageBonus.NONE).message();
        }
        // Cooldown and cost share one line, below the summary; casting requirements follow on
        // their own lines.
        Message envelope = cardEnvelopeMsg(asset);
        List<Message> lines = new ArrayList<>(3);
        if (summary != null) lines.add(summary);
        if (envelope != null) lines.add(envelope);
        lines.addAll(castingRequirementLines(asset.getCasting()));
        // Returns an empty raw message instead of null when nothing at all can be said.
        if (lines.isEmpty()) return Msg.raw("");
        return joinLines(lines, "\n");
    }

    @Nullable
    private static Message cardEnvelopeMsg(@Nonnull AbilityAsset asset) {
        // Uses the authored values without any fold. For example, 2500 ms becomes 2.5 through the
        // division by 1000.0; the cost is shown as the raw integer amount.
        long cdMs = asset.getCooldown() != null && asset.getCooldown().getMs() != null
            ? asset.getCooldown().getMs().longValue() : 0L;
        AbilityAsset.CastCost cost = asset.getCost();
        boolean hasCost = cost != null && cost.getStat() != null && !cost.getStat().isEmpty()
            && cost.getAmount() != null && cost.getAmount().intValue() > 0;
        List<Message> parts = new ArrayList<>(2);
        if (cdMs > 0) parts.add(Msg.tr("ability.desc.cooldown",
            MmoDescribable.num(cdMs / 1000.0), MmoDescribable.hl("ability.desc.cooldown")));
        if (hasCost) parts.add(Msg.tr("ability.desc.cost",
            MmoDescribable.num(cost.getAmount().intValue()),
            Msg.tr("stat." + cost.getStat().toLowerCase(Locale.ROOT)),
            MmoDescribable.hl("ability.desc.cost")));
        // Null when there is neither a cooldown nor a cost, so the card omits the line.
        if (parts.isEmpty()) return null;
        return joinLines(parts, " ");
    }

    @Nonnull
    private static Message joinLines(@Nonnull List<Message> parts, @Nonnull String separator) {
        // The separator is inserted only between parts. A single part passes through unchanged,
        // and an empty list yields an empty join.
        List<Message> glued = new ArrayList<>(parts.size() * 2);
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) glued.add(Msg.raw(separator));
            glued.add(parts.get(i));
        }
        return Msg.join(glued.toArray(new Message[0]));
    }

    @Nonnull
    private static List<Message> onHitDamageBonusLines(@Nonnull HitDamageBonus gear,
                                                       @Nullable String school,
                                                       @Nonnull String combatSkillId) {
        // Nothing is shown unless gear bonuses applied. School lines need a resolvable school
        // name, and skill lines are skipped for "UNARMED".
        if (!gear.gearApplied()) return List.of();
        List<Message> lines = new ArrayList<>(4);
        Message schoolName = Messages.schoolNameMsg(school);
        if (schoolName != null) {
            addBonusLine(lines, percentBonusLine(gear.schoolPercent(school), schoolName));
            addBonusLine(lines, flatBonusLine(gear.schoolFlat(school), schoolName));
        }
        if (!"UNARMED".equals(combatSkillId)) {
            Message skillName = Messages.skillNameMsg(combatSkillId);
            addBonusLine(lines, percentBonusLine(gear.skillPercent(), skillName));
            addBonusLine(lines, flatBonusLine(gear.skillFlat(), skillName));
        }
        return lines;
    }

    @Nonnull
    private static String resolveCombatSkillId(@Nonnull AbilityAsset asset,
                                               @Nonnull Store<EntityStore> store,
                                               @Nonnull Ref<EntityStore> caster) {
        // Resolution works through the spec's XP skill entries in order. The first literal entry
        // wins, while "$HELD" resolves the held weapon's skill and is skipped if that skill is
        // unknown, "UNARMED" or listed in `heldExclude`.
        AbilitySpec spec = AbilitySpec.fromAsset(asset);
        for (String entry : spec.xpSkills()) {
            if (entry == null || entry.isEmpty()) continue;
            if ("$HELD".equalsIgnoreCase(entry)) {
                CombatWeaponUtil.CombatSkillResult held =
                    CombatWeaponUtil.resolveCombatSkill(store, caster);
                if (held == null) continue;
                String heldId = held.getSkillId();
                if (heldId != null && !"UNARMED".equalsIgnoreCase(heldId)
                        && !spec.heldExclude().contains(heldId)) {
                    return heldId;
                }
                continue;
            }
            return entry;
        }
        // Reached only when no entry produced an id. Here the held skill is returned without
        // checking `heldExclude`, and "UNARMED" is returned when nothing resolves.
        CombatWeaponUtil.CombatSkillResult held = CombatWeaponUtil.resolveCombatSkill(store, caster);
        return held != null ? held.getSkillId() : "UNARMED";
    }

    private static void addBonusLine(@Nonnull List<Message> into, @Nullable Message line) {
        if (line != null) into.add(line);
    }

    @Nullable
    static Message percentBonusLine(double percent, @Nonnull Message name) {
        // The fraction is turned into a whole percent. For example, 0.125 gives Math.round(12.5) =
        // 13, while -0.004 rounds to 0 and yields no line.
        int whole = (int) Math.round(percent * 100.0);
        if (whole == 0) return null;
        // Negative bonuses use a separate key and pass the magnitude, so the text supplies the
        // sign.
        String key = whole < 0
            ? "ability.summary.onhit.percent_negative"
            : "ability.summary.onhit.percent";
        return Msg.tr(key, MmoDescribable.num(Math.abs(whole)), name);
    }

    @Nullable
    static Message flatBonusLine(double flat, @Nonnull Message name) {
        // Only an exact zero suppresses the line; any other value is shown unrounded, with a
        // separate key for negatives.
        if (flat == 0.0) return null;
        String key = flat < 0.0
            ? "ability.summary.onhit.flat_negative"
            : "ability.summary.onhit.flat";
        return Msg.tr(key, MmoDescribable.num(Math.abs(flat)), name);
    }

    @Nonnull
    private static List<Message> castingRequirementLines(
            @Nullable AbilityAsset.Casting casting) {
        if (casting == null) return List.of();
        List<Message> lines = new ArrayList<>(2);

        // The health gate is shown only for a maximum strictly between 0 and 1. For example, 0.35
        // renders as 35; 0 or 1 and above are treated as no requirement.
        Double maxHealthPercent = casting.getSelfHp() != null
            ? casting.getSelfHp().getMax()
            : null;
        if (maxHealthPercent != null && maxHealthPercent > 0.0 && maxHealthPercent < 1.0) {
            lines.add(Msg.italic(Msg.tr("ability.desc.requires_health_below",
                (int) Math.round(maxHealthPercent * 100.0))));
        }

        // Categories are shown as skill names, separated by the localized list separator, inside
        // one italic requirement line.
        String[] categories = casting.getHeldWeaponCategories();
        if (categories != null && categories.length > 0) {
            List<Message> names = new ArrayList<>(categories.length * 2);
            for (int i = 0; i < categories.length; i++) {
                if (i > 0) names.add(Msg.tr("ability.summary.frag.list_sep"));
                names.add(Messages.skillNameMsg(categories[i]));
            }
            lines.add(Msg.italic(Msg.tr("ability.desc.requires_weapon",
                Msg.cat(names.toArray(new Message[0])))));
        }
        return lines;
    }

    @Nullable
    private static Message claimedPassivesSectionMsg(@Nonnull List<SkillReward> rewards) {
        if (rewards.isEmpty()) return null;
        List<Message> lines = new ArrayList<>();
        // Each reward bullet sits on its own line below the header; null is returned when there
        // are no rewards.
        lines.add(Msg.tr("ability.desc.passives.header"));
        for (SkillReward r : rewards) {
            lines.add(Msg.raw("\n"));
            lines.add(passivesBulletMsg(r));
        }
        return Msg.join(lines.toArray(new Message[0]));
    }

    @Nonnull
    private static Message passivesBulletMsg(@Nonnull SkillReward r) {
        Message name = r.resolveNameMsg();
        boolean nameIsCustomAuthored = r.getNameKey() != null
            || (r.getDisplayName() != null && !r.getDisplayName().isEmpty());
        // A description follows the name for ability modifiers, rewards with a custom key or
        // display name, and rewards with an HP constraint. Other rewards show only the name.
        if (r.getType() == SkillRewardType.ABILITY_MOD || nameIsCustomAuthored || r.hasHpConstraint()) {
            return Msg.join(Msg.raw("• "), name,
                Msg.raw(": "), r.resolveDescriptionMsg());
        }
        return Msg.join(Msg.raw("• "), name);
    }

    @Nonnull
    private static BodyResult renderBodyMsg(@Nonnull AbilityAsset asset,
                                            @Nonnull ParamFoldTable fold,
                                            boolean numbered,
                                            boolean qualifiers,
                                            int maxFragments,
                                            @Nullable Map<String, MmoNum> statSink,
                                            @Nullable Message leadLine,
                                            @Nonnull HitDamageBonus gear) {
        // With no body, a failed walk, or an unresolved root, the result holds just the lead line,
        // if any, and no damage cause.
        String bodyId = asset.getBody();
        if (bodyId == null || bodyId.isBlank()) {
            return new BodyResult(
                leadLine != null ? assembleLines(List.of(leadLine), numbered) : null, null);
        }

        ChainWalk walk;
        try {
            // The walker is called with the `Dodge` interaction type and the depth and node
            // limits. Any throwable from it is swallowed by the catch below.
            walk = ChainWalker.walk(bodyId, InteractionType.Dodge, MAX_DEPTH, MAX_NODES);
        } catch (Throwable t) {
            return new BodyResult(
                leadLine != null ? assembleLines(List.of(leadLine), numbered) : null, null);
        }
        if (!walk.rootResolved()) {
            return new BodyResult(
                leadLine != null ? assembleLines(List.of(leadLine), numbered) : null, null);
        }

        List<Fragment> fragments = new ArrayList<>();

        // These lists are parallel to `fragments`: index i holds the stat leaves and the authored
        // damage cause of fragment i. They exist only when a stat sink was requested.
        List<List<MmoNum>> leavesByFragment = statSink != null ? new ArrayList<>() : null;
        List<MmoNum> pendingLeaves = statSink != null ? new ArrayList<>() : null;

        List<String> causeByFragment = statSink != null ? new ArrayList<>() : null;
        // Holds the latest selector scope registered at each depth, while `nodeByDepth` holds the
        // latest node seen at each depth. Together they let a hit child confirm that its direct
        // parent is the selector.
        Map<Integer, ScopeEntry> scopeByDepth = new HashMap<>();
        Map<Integer, Object> nodeByDepth = new HashMap<>();
        // Compared by identity, so each selector gives its qualifiers to only the first hit child
        // that produces a fragment.
        Set<Object> scopeOwnersUsed = Collections.newSetFromMap(new IdentityHashMap<>());

        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            // Recorded before the skip checks, so a hidden or presentation-only node still
            // replaces its depth. A later child at the next depth then does not inherit scope from
            // an older selector.
            nodeByDepth.put(node.depth(), interaction);
            if (isSummaryHidden(interaction)) continue;
            if (isPresentationOnlyNode(interaction)) continue;
            if (isTrivialRepeat(interaction)) continue;
            // Leaves are gathered before the node is described. If no fragment results, they stay
            // in `pendingLeaves` and are attributed to the next fragment that is produced.
            collectStatLeaves(interaction, pendingLeaves);
            ScopeShape declaredScope = selectScope(interaction, fold);
            if (declaredScope != null && interaction != null) {
                scopeByDepth.put(node.depth(), new ScopeEntry(
                    interaction, declaredScope.qualifiers(), declaredScope.reachValue()));
            }
            // A null result, such as a structural mod type or facts that returned null, produces
            // no fragment.
            Described described = describeNode(interaction, fold, gear);
            if (described == null) continue;
            List<Message> scope = null;
            // Filler fragments never receive scope qualifiers, and neither does any fragment when
            // qualifiers are off, as in card renders.
            if (qualifiers && !described.filler()) {
                if (SCOPE_TAG.equals(node.tag())) {
                    // A selector's reach/target qualifiers are attached only to its first hit child.
                    List<Message> inherited = inheritedScope(scopeByDepth, nodeByDepth, node.depth());
                    if (inherited != null) {
                        // This lookup cannot be null here, because `inheritedScope` returned
                        // qualifiers only after finding an entry at depth-1.
                        ScopeEntry entry = scopeByDepth.get(node.depth() - 1);
                        if (scopeOwnersUsed.add(entry.owner())) {
                            scope = withoutDuplicateReach(inherited, entry.reachValue(), interaction, fold);
                        }
                    }
                } else if (ON_HIT_EDGE_TAGS.contains(node.tag())) {
                    scope = List.of(Msg.tr("ability.summary.frag.on_that_hit"));
                }
            }
            // Card renders keep just the lead of the facts and drop all qualifiers.
            Message line = qualifiers ? composeLine(described.facts(), scope) : described.facts().lead();
            fragments.add(new Fragment(line, described.filler(),
                priorityFor(interaction, described.filler())));
            // Hands the accumulated leaves to this fragment and starts a fresh list for the
            // following ones.
            if (leavesByFragment != null) {
                leavesByFragment.add(pendingLeaves);
                pendingLeaves = new ArrayList<>();
            }
            if (causeByFragment != null) {
                causeByFragment.add(DamageSchools.authoredCause(interaction));
            }
        }

        // `sourceFragmentsShown` counts how many of the original fragments the visible lines
        // cover, so leaves and causes from hidden fragments are ignored below.
        Capped capped = dedupeAndCapDetailed(fragments, maxFragments);

        if (statSink != null) {
            mergeVisibleLeaves(leavesByFragment, capped.sourceFragmentsShown(), statSink);
        }

        String damageCause = resolveVisibleDamageCause(causeByFragment, capped.sourceFragmentsShown());
        List<Message> lines = capped.lines();
        // The lead line is prepended after deduplication and capping, so it never merges with or
        // displaces a chain fragment.
        if (leadLine != null) {
            List<Message> withLead = new ArrayList<>(lines.size() + 1);
            withLead.add(leadLine);
            withLead.addAll(lines);
            lines = withLead;
        }
        // With no lines at all, the message is null and the caller skips the block.
        return new BodyResult(lines.isEmpty() ? null : assembleLines(lines, numbered), damageCause);
    }

    private record BodyResult(@Nullable Message message, @Nullable String damageCause) {}

    @Nullable
    private static String resolveVisibleDamageCause(@Nullable List<String> causeByFragment,
                                                    int fragmentsShown) {
        // Returns the one non-null cause shared by the first `fragmentsShown` fragments. For
        // example, [null, "A", "A"] gives "A", while ["A", "B"] gives null; fragments without a
        // cause are ignored.
        if (causeByFragment == null) return null;
        String cause = null;
        boolean seen = false;
        int shown = Math.min(fragmentsShown, causeByFragment.size());
        for (int i = 0; i < shown; i++) {
            String c = causeByFragment.get(i);
            if (c == null) continue;
            if (!seen) {
                cause = c;
                seen = true;
            } else if (!cause.equals(c)) {
                return null;
            }
        }
        return cause;
    }

    @Nonnull
    static Message assembleLines(@Nonnull List<Message> lines, boolean numbered) {
        // Numbering needs at least two lines, and it also numbers a lead or overflow line. For
        // example, three lines become "1. a", "2. b", "3. c" on separate lines; unnumbered lists
        // are joined by spaces.
        boolean number = numbered && lines.size() > 1;
        List<Message> parts = new ArrayList<>(lines.size() * 3);
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) parts.add(Msg.raw(numbered ? "\n" : " "));
            if (number) parts.add(Msg.raw((i + 1) + ". "));
            parts.add(lines.get(i));
        }
        return Msg.join(parts.toArray(new Message[0]));
    }

    @Nonnull
    public static Message composeLine(@Nonnull MmoDescribable.Facts facts,
                                      @Nullable List<Message> scope) {
        // The fragment's own qualifiers come before the inherited scope. For example, three own
        // plus two scope qualifiers show only the first four.
        List<Message> quals = new ArrayList<>(facts.qualifiers());
        if (scope != null) quals.addAll(scope);
        if (quals.isEmpty()) return facts.lead();
        List<Message> parts = new ArrayList<>(MAX_QUALIFIERS * 2);
        int shown = Math.min(quals.size(), MAX_QUALIFIERS);
        for (int i = 0; i < shown; i++) {
            if (i > 0) parts.add(Msg.tr("ability.summary.frag.list_sep"));
            parts.add(quals.get(i));
        }
        return Msg.join(facts.lead(), Msg.tr("ability.summary.frag.qualifiers",
            Msg.cat(parts.toArray(new Message[0]))));
    }

    record Fragment(@Nonnull Message msg, boolean filler, int priority) {
        /**
         * Fragments built without a priority default to utility.
         */
        Fragment(@Nonnull Message msg, boolean filler) {
            this(msg, filler, PRIORITY_UTILITY);
        }
    }

    /**
     * `filler` marks a generic fallback line. Runs of such lines collapse into one and rank lowest
     * when cards are capped.
     */
    private record Described(@Nonnull MmoDescribable.Facts facts, boolean filler) {}

    /**
     * `owner` is the selector node itself, compared by identity. `reachValue` is its folded reach,
     * used to spot a duplicate radius on the child.
     */
    record ScopeEntry(@Nonnull Object owner, @Nonnull List<Message> qualifiers, double reachValue) {}

    @Nullable
    static List<Message> inheritedScope(@Nonnull Map<Integer, ScopeEntry> scopeByDepth,
                                        @Nonnull Map<Integer, Object> nodeByDepth,
                                        int depth) {
        // Scope is inherited only when the node last recorded at depth-1 is the same object that
        // registered it. For example, a selector at depth 2 passes its qualifiers to a hit node at
        // depth 3, but not after a sibling has taken over depth 2.
        ScopeEntry entry = scopeByDepth.get(depth - 1);
        if (entry == null) return null;
        Object parent = nodeByDepth.get(depth - 1);
        return parent == entry.owner() ? entry.qualifiers() : null;
    }

    static boolean isPresentationOnlyNode(@Nullable Interaction interaction) {
        if (interaction == null) return false;
        // Matching is on exact classes, so subclasses of these types are not treated as
        // presentation-only and still render.
        Class<?> c = interaction.getClass();
        return c == SimpleInteraction.class
            || c == SerialInteraction.class
            || c == ClearEntityEffectInteraction.class
            || c == EffectConditionInteraction.class
            || c == StatsConditionInteraction.class
            || c == StatsConditionWithModifierInteraction.class
            || c == MovementConditionInteraction.class
            || isUnnamedCosmeticApplyEffect(interaction);
    }

    private static boolean isUnnamedCosmeticApplyEffect(@Nonnull Interaction interaction) {
        // Matched by simple name. The node is hidden when `effectId` is not a String or has no
        // display name.
        if (!"ApplyEffectInteraction".equals(interaction.getClass().getSimpleName())) return false;
        Object effectId = readField(interaction, "effectId");
        return !(effectId instanceof String id) || MmoDescribable.effectName(id) == null;
    }

    private static boolean isTrivialRepeat(@Nullable Interaction interaction) {
        if (interaction == null
                || !"RepeatInteraction".equals(interaction.getClass().getSimpleName())) return false;
        // A repeat count of exactly 1 adds nothing, so this entry is skipped; larger counts are
        // described by `NativeFacts.repeat`.
        Object raw = readField(interaction, "repeat");
        return raw instanceof Number n && n.intValue() == 1;
    }

    @Nonnull
    static List<Message> dedupeAndCap(@Nonnull List<Fragment> fragments) {
        return dedupeAndCap(fragments, MAX_FRAGMENTS);
    }

    record StatLine(@Nonnull Message label, @Nonnull ParamBreakdown breakdown, boolean seconds) {}

    @Nonnull
    private static List<StatLine> statLines(@Nullable Map<String, MmoNum> leaves,
                                            @Nonnull AttributedFold attributed,
                                            @Nonnull ParamFoldTable fold,
                                            @Nonnull HitDamageBonus gear,
                                            @Nullable String damageCause) {
        List<StatLine> out = new ArrayList<>();
        // Leaves are visited in insertion order, and keys without a localized label are skipped.
        if (leaves == null) return out;
        for (Map.Entry<String, MmoNum> e : leaves.entrySet()) {
            String paramKey = e.getKey();
            Message label = statLabel(paramKey);
            if (label == null) continue;
            MmoNum leaf = e.getValue();
            boolean seconds = MILLISECOND_KEYS.contains(paramKey);

            // The attributed breakdown is clamped to the value `MmoDescribable.resolve` computes,
            // so its terms add up to the same number the fragment text shows.
            ParamBreakdown raw = clampTo(attributed.breakdown(leaf.paramKeys(), leaf.base()),
                MmoDescribable.resolve(leaf, fold));
            // Damage also receives the hit-resolution terms, such as gear, for the shared damage
            // cause.
            if ("damage".equals(paramKey)) {
                raw = withHitResolutionDamage(raw, gear, damageCause);
            }
            ParamBreakdown shown = display(raw, seconds, INTEGER_KEYS.contains(paramKey));
            // Stats whose breakdown is plain after display snapping have nothing to attribute and
            // are dropped.
            if (shown.isPlain()) continue;
            out.add(new StatLine(label, shown, seconds));
        }
        return out;
    }

    @Nonnull
    static ParamBreakdown display(@Nonnull ParamBreakdown breakdown,
                                  boolean milliseconds, boolean integer) {
        if (milliseconds) {
            // Milliseconds are snapped to whole values first, then scaled by 1/1000, then snapped
            // to two decimals. For example, 1234.6 ms is snapped with 0 decimals before becoming
            // seconds.
            return scale(breakdown.snapped(0), 1.0 / 1000.0).snapped(BREAKDOWN_DECIMALS);
        }
        return breakdown.snapped(integer ? 0 : BREAKDOWN_DECIMALS);
    }

    // Shifts the gap to the target total onto the trailing terms; falls back to a plain value if it can't.
    @Nonnull
    static ParamBreakdown clampTo(@Nonnull ParamBreakdown breakdown, double total) {
        // Returns the breakdown unchanged only on exact double equality; with no terms, the result
        // is plain. For example, base 10 with skills +3 and gear +2 (total 15) clamped to 12 drops
        // gear and carries -1, leaving skills +2.
        if (breakdown.total() == total) return breakdown;
        if (breakdown.terms().isEmpty()) return ParamBreakdown.plain(total);
        List<ParamBreakdown.CategoryTerm> terms = new ArrayList<>(breakdown.terms());
        double remaining = total - breakdown.total();
        for (int i = terms.size() - 1; i >= 0 && remaining != 0.0; i--) {
            double delta = terms.get(i).delta();
            double adjusted = delta + remaining;
            // A term is removed, and its delta is added back to the carry, when absorbing the
            // remainder would flip its sign or zero it.
            if ((delta > 0.0 && adjusted < 0.0)
                    || (delta < 0.0 && adjusted > 0.0)
                    || adjusted == 0.0) {
                remaining += delta;
                terms.remove(i);
            } else {
                terms.set(i, new ParamBreakdown.CategoryTerm(terms.get(i).source(), adjusted));
                remaining = 0.0;
            }
        }
        // If removing every term still leaves a gap, no consistent attribution exists, and a plain
        // total is shown.
        if (remaining != 0.0) return ParamBreakdown.plain(total);
        return new ParamBreakdown(breakdown.base(), total, terms, breakdown.overriddenBy());
    }

    @Nonnull
    static ParamBreakdown floorAtZero(@Nonnull ParamBreakdown breakdown) {
        // Only negative totals are changed, and they are clamped to exactly zero through
        // `clampTo`.
        return breakdown.total() < 0.0 ? clampTo(breakdown, 0.0) : breakdown;
    }

    @Nonnull
    static ParamBreakdown withGearCooldownReduction(@Nonnull ParamBreakdown breakdown, double cdr) {
        // The current total is rounded to whole milliseconds and passed through the channel's
        // reduction, and the difference is added as a gear term. For example, if 8000 comes back
        // as 6000, the gear term is -2000.
        if (cdr == 0.0) return breakdown;
        long baseMs = Math.round(breakdown.total());
        long afterMs = AbilityChannels.applyCooldownReductionPercent(baseMs, cdr);
        return withExtraTerm(breakdown, ModifierSource.GEAR, afterMs - baseMs);
    }

    @Nonnull
    static ParamBreakdown withExtraTerm(@Nonnull ParamBreakdown breakdown,
                                        @Nonnull ModifierSource source, double delta) {
        // The delta merges into the first term from the same source, or is inserted before the
        // first term with a higher source ordinal, keeping terms in enum order. The base stays the
        // same and the total moves by the delta.
        if (delta == 0.0) return breakdown;
        List<ParamBreakdown.CategoryTerm> terms = new ArrayList<>(breakdown.terms().size() + 1);
        boolean merged = false;
        for (ParamBreakdown.CategoryTerm t : breakdown.terms()) {
            if (!merged && t.source() == source) {
                terms.add(new ParamBreakdown.CategoryTerm(source, t.delta() + delta));
                merged = true;
            } else {
                terms.add(t);
            }
        }
        if (!merged) {
            int at = 0;
            while (at < terms.size()
                    && terms.get(at).source().ordinal() < source.ordinal()) at++;
            terms.add(at, new ParamBreakdown.CategoryTerm(source, delta));
        }
        return new ParamBreakdown(breakdown.base(), breakdown.total() + delta,
            terms, breakdown.overriddenBy());
    }

    private static double safeCooldownReduction(@Nonnull Store<EntityStore> store,
                                                @Nonnull Ref<EntityStore> caster,
                                                @Nonnull SkillComponent skills,
                                                @Nonnull String abilityId) {
        // Any failure counts as no reduction, so `withGearCooldownReduction` returns the breakdown
        // unchanged.
        try {
            return SkillTreeService.resolveCooldownReduction(store, caster, skills, abilityId);
        } catch (Throwable t) {
            SafeLog.fine("ChainDescriptionRenderer: cooldown-reduction unavailable for '"
                + abilityId + "', rendering the pre-gear cooldown: " + t.getMessage());
            return 0.0;
        }
    }

    @Nonnull
    static ParamBreakdown withGearOnHitDamage(@Nonnull ParamBreakdown breakdown,
                                              double flat, double percent) {
        double total = breakdown.total();
        // The combat system's own base-damage fold computes the post-gear number, and the
        // difference is added as a gear term.
        double after = CombatDamageEventSystem.foldBaseDamage(total, flat, percent);
        return withExtraTerm(breakdown, ModifierSource.GEAR, after - total);
    }

    @Nonnull
    static ParamBreakdown withHitResolutionDamage(@Nonnull ParamBreakdown breakdown,
                                                  @Nonnull HitDamageBonus hit,
                                                  @Nullable String damageCause) {
        double base = breakdown.total();
        double running = base;
        ParamBreakdown out = breakdown;
        // Each category is applied to the original base, and the term is its gain over the
        // previous step. For example, base 100 through 110 then 121 adds +10 and +11; a zero gain
        // adds no term.
        for (ModifierSource source : HitDamageBonus.DISPLAY_CATEGORIES) {
            double after = hit.applyThrough(source, base, damageCause);
            out = withExtraTerm(out, source, after - running);
            running = after;
        }
        return out;
    }


    @Nonnull
    static List<Message> breakdownLines(@Nonnull List<StatLine> stats) {
        return breakdownLines(List.of(), stats);
    }

    @Nonnull
    static List<Message> breakdownLines(@Nonnull List<StatLine> exempt,
                                        @Nonnull List<StatLine> capped) {
        // Exempt lines always come first and are always shown. Only non-null capped lines count
        // toward the limit; for example, 7 of them show 5 plus a "more" note with 2.
        List<Message> out = new ArrayList<>(exempt.size() + capped.size());
        for (StatLine stat : exempt) {
            Message line = breakdownLine(stat);
            if (line != null) out.add(line);
        }
        int shown = 0;
        int dropped = 0;
        for (StatLine stat : capped) {
            Message line = breakdownLine(stat);
            if (line == null) continue;
            if (shown >= MAX_BREAKDOWN_LINES) {
                dropped++;
                continue;
            }
            out.add(line);
            shown++;
        }
        if (dropped > 0) {
            out.add(Msg.italic(Msg.tr(BREAKDOWN + "more", dropped)));
        }
        return out;
    }

    @Nullable
    static Message breakdownLine(@Nonnull StatLine stat) {
        ParamBreakdown b = stat.breakdown();
        // A plain breakdown gives no line. Otherwise the base comes first, then each source's
        // signed delta, with the total in the line itself.
        if (b.isPlain()) return null;
        List<Message> parts = new ArrayList<>(b.terms().size() * 2 + 1);
        parts.add(Msg.color(Msg.tr(BREAKDOWN + "base",
            number(b.base(), stat.seconds())), BASE_TINT));
        double running = b.base();
        for (ParamBreakdown.CategoryTerm term : b.terms()) {
            running += term.delta();
            // The overriding source shows the running value right after it instead of a delta. For
            // example, base 10 with skills +2 and an override of 20 shows base 10, skills +2, and
            // the override at 20.
            Message value = term.source() == b.overriddenBy()
                ? Msg.tr(BREAKDOWN + "term.override", number(running, stat.seconds()))
                : signed(term.delta(), stat.seconds());
            parts.add(Msg.tr("ability.summary.frag.list_sep"));
            String source = term.source().key();
            parts.add(Msg.color(
                Msg.tr(BREAKDOWN + "source." + source, value),
                SOURCE_TINTS.getOrDefault(source, BASE_TINT)));
        }
        return Msg.tr(BREAKDOWN + "line", stat.label(),
            number(b.total(), stat.seconds()),
            Msg.cat(parts.toArray(new Message[0])));
    }

    @Nonnull
    private static Object number(double value, boolean seconds) {
        // With `seconds` set, the formatted number is wrapped in the seconds key.
        Object arg = MmoDescribable.numArg(value);
        return seconds ? Msg.tr(BREAKDOWN + "seconds", arg) : arg;
    }

    @Nonnull
    private static Message signed(double delta, boolean seconds) {
        // The key supplies the sign and the number is its magnitude; a zero delta uses the plus
        // key.
        Object magnitude = number(Math.abs(delta), seconds);
        return Msg.tr(BREAKDOWN + (delta < 0.0 ? "minus" : "plus"), magnitude);
    }

    @Nullable
    private static Message statLabel(@Nonnull String paramKey) {
        // A null label means the stat key has no breakdown translation, and `statLines` skips that
        // stat.
        Message label = LocalizedText.resolveMsg(
            BREAKDOWN + "stat." + paramKey.toLowerCase(Locale.ROOT), null, null);
        return label != null ? Msg.bold(label) : null;
    }

    @Nonnull
    static ParamBreakdown scale(@Nonnull ParamBreakdown breakdown, double factor) {
        // Base, total and every delta are multiplied by the same factor, and the override source
        // is kept. A factor of exactly 1 returns the input.
        if (factor == 1.0) return breakdown;
        List<ParamBreakdown.CategoryTerm> terms = new ArrayList<>(breakdown.terms().size());
        for (ParamBreakdown.CategoryTerm t : breakdown.terms()) {
            terms.add(new ParamBreakdown.CategoryTerm(t.source(), t.delta() * factor));
        }
        return new ParamBreakdown(breakdown.base() * factor, breakdown.total() * factor,
            terms, breakdown.overriddenBy());
    }

    private static void collectStatLeaves(@Nullable Object node, @Nullable List<MmoNum> sink) {
        // When no sink exists, as in card renders or when there is no entity, nothing is swept. On
        // failure, leaves added before the throw stay in the sink.
        if (node == null || sink == null) return;
        try {
            collectStatLeaves(node, sink, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
        } catch (Throwable t) {
            SafeLog.fine("ChainDescriptionRenderer: stat-leaf sweep failed for '"
                + node.getClass().getSimpleName() + "', rendering no breakdown for it: "
                + t.getMessage());
        }
    }

    private static void collectStatLeaves(@Nullable Object holder, @Nonnull List<MmoNum> sink,
                                          int depth, @Nonnull Set<Object> visited) {
        // The identity-based visited set prevents infinite loops on cyclic references; the depth
        // check stops the sweep below `MAX_LEAF_DEPTH`.
        if (holder == null || depth > MAX_LEAF_DEPTH || !visited.add(holder)) return;
        for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            // Only fields declared by mod-package classes are read, so superclasses from other
            // packages add nothing.
            if (!c.getPackageName().startsWith(MMO_TYPE_PACKAGE)) continue;
            for (Field f : leafFields(c)) {
                Object value = readDeclared(f, holder);
                if (value instanceof MmoNum num) {
                    // An `MmoNum` without a usable parameter key cannot be named in the breakdown,
                    // so it is ignored.
                    if (primaryKey(num) != null) sink.add(num);
                } else if (value != null
                        && value.getClass().getPackageName().startsWith(MMO_TYPE_PACKAGE)) {
                    collectStatLeaves(value, sink, depth + 1, visited);
                }
            }
        }
    }

    static void mergeVisibleLeaves(@Nullable List<List<MmoNum>> leavesByFragment,
                                   int fragmentsShown,
                                   @Nonnull Map<String, MmoNum> sink) {
        if (leavesByFragment == null) return;
        Map<String, MmoNum> candidates = new LinkedHashMap<>();
        Set<String> ambiguous = new HashSet<>();
        // Only fragments that stayed visible contribute. The first leaf per key is kept; a later
        // leaf with the same key is ignored if its base and keys match, and otherwise the key is
        // dropped for good. For example, damage base 10 twice is kept, but 10 and 12 removes it.
        int shown = Math.min(fragmentsShown, leavesByFragment.size());
        for (int i = 0; i < shown; i++) {
            for (MmoNum leaf : leavesByFragment.get(i)) {
                String key = primaryKey(leaf);
                if (key == null || ambiguous.contains(key)) continue;
                MmoNum existing = candidates.get(key);
                if (existing == null) {
                    candidates.put(key, leaf);
                } else if (!sameShape(existing, leaf)) {
                    ambiguous.add(key);
                    candidates.remove(key);
                }
            }
        }
        sink.putAll(candidates);
    }

    @Nullable
    private static String primaryKey(@Nonnull MmoNum num) {
        // The first non-null, non-blank entry names the stat. A null or fully blank key array
        // yields null.
        String[] keys = num.paramKeys();
        if (keys == null) return null;
        for (String key : keys) {
            if (key != null && !key.isBlank()) return key;
        }
        return null;
    }

    private static boolean sameShape(@Nonnull MmoNum a, @Nonnull MmoNum b) {
        // Both the base and the full key array must match exactly, using double equality.
        return a.base() == b.base() && Arrays.equals(a.paramKeys(), b.paramKeys());
    }

    /**
     * `sourceFragmentsShown` is the count of input fragments covered by the visible lines, not
     * counting the overflow note.
     */
    record Capped(@Nonnull List<Message> lines, int sourceFragmentsShown) {}

    @Nonnull
    static List<Message> dedupeAndCap(@Nonnull List<Fragment> fragments, int maxFragments) {
        return dedupeAndCapDetailed(fragments, maxFragments).lines();
    }

    // Collapses runs of filler or identical fragments; card renders keep the highest-priority lines.
    @Nonnull
    static Capped dedupeAndCapDetailed(@Nonnull List<Fragment> fragments, int maxFragments) {
        List<Message> rendered = new ArrayList<>();
        List<Integer> priorities = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        int i = 0;
        while (i < fragments.size()) {
            Fragment head = fragments.get(i);
            int run = 1;
            // A run of filler fragments collapses into the first one, with no count.
            if (head.filler()) {
                while (i + run < fragments.size() && fragments.get(i + run).filler()) run++;
                rendered.add(head.msg());
            } else {

                // Consecutive non-filler fragments with equal signatures merge into the first,
                // plus a repeat count. For example, [A, A, A, filler, filler, B] gives "A ×3",
                // filler, B, with ends [3, 5, 6].
                String sig = signature(head.msg());
                while (i + run < fragments.size()
                        && !fragments.get(i + run).filler()
                        && signature(fragments.get(i + run).msg()).equals(sig)) run++;
                rendered.add(run == 1
                    ? head.msg()
                    : Msg.join(head.msg(), Msg.raw(" "),
                        Msg.tr("ability.summary.repeated", run)));
            }

            // Each group takes its head's priority. `ends` records the input index just past the
            // group, for mapping the visible lines back to fragments.
            priorities.add(head.priority());
            i += run;
            ends.add(i);
        }
        if (rendered.size() <= maxFragments) {
            int sourceShown = rendered.isEmpty() ? 0 : ends.get(rendered.size() - 1).intValue();
            return new Capped(rendered, sourceShown);
        }
        List<Message> capped;
        int sourceShown;
        // In card mode, a stable sort by descending priority keeps ties in chain order; the kept
        // groups are then put back in chain order. For example, priorities [1, 2, 0, 2] with cap 3
        // keep groups 0, 1 and 3.
        if (maxFragments == MAX_CARD_FRAGMENTS) {
            List<Integer> keepIndices = new ArrayList<>();
            for (int idx = 0; idx < rendered.size(); idx++) keepIndices.add(idx);
            keepIndices.sort((a, b) -> Integer.compare(priorities.get(b.intValue()).intValue(), priorities.get(a.intValue()).intValue()));
            List<Integer> kept = new ArrayList<>(keepIndices.subList(0,
                Math.max(0, Math.min(maxFragments, rendered.size()))));
            Collections.sort(kept);
            capped = new ArrayList<>(kept.size());
            int maxEnd = 0;
            for (Integer integer : kept) {
                int idx = integer.intValue();
                capped.add(rendered.get(idx));
                maxEnd = Math.max(maxEnd, ends.get(idx).intValue());
            }
            // The largest end among kept groups, so leaves and causes from dropped groups before
            // it still count as shown.
            sourceShown = maxEnd;
        } else {
            // The non-card path keeps the leading groups, up to the cap, in chain order.
            int keptLines = Math.min(rendered.size(), Math.max(0, maxFragments));
            sourceShown = keptLines == 0 ? 0 : ends.get(keptLines - 1).intValue();
            capped = new ArrayList<>(rendered.subList(0, keptLines));
        }
        // An overflow note is added in either capping path, so the result is one line longer than
        // the cap.
        capped.add(Msg.italic(Msg.tr("ability.summary.overflow")));
        return new Capped(capped, sourceShown);
    }

    @Nonnull
    static String signature(@Nonnull Message msg) {
        // Builds a structural key from message ids, raw text, parameters, nested messages and
        // children, so equal content compares equal whatever the map order.
        StringBuilder sb = new StringBuilder(64);
        appendSignature(msg.getFormattedMessage(), sb, 0);
        return sb.toString();
    }

    private static void appendSignature(@Nullable FormattedMessage fm,
                                        @Nonnull StringBuilder sb, int depth) {
        // Marks a null or too-deep node, so truncated signatures stay distinct from empty ones.
        if (fm == null || depth > MAX_SIGNATURE_DEPTH) {
            sb.append('!');
            return;
        }
        sb.append('(');
        if (fm.messageId != null) sb.append("id=").append(fm.messageId);
        if (fm.rawText != null) sb.append("raw=").append(fm.rawText);
        if (fm.params != null && !fm.params.isEmpty()) {
            // Keys are sorted with a `TreeSet`, which makes the signature independent of map
            // iteration order.
            for (String key : new TreeSet<String>(fm.params.keySet())) {
                sb.append(';').append(key).append('=').append(paramSignature(fm.params.get(key)));
            }
        }
        if (fm.messageParams != null && !fm.messageParams.isEmpty()) {
            for (String key : new TreeSet<String>(fm.messageParams.keySet())) {
                sb.append(';').append(key).append(':');
                appendSignature(fm.messageParams.get(key), sb, depth + 1);
            }
        }
        if (fm.children != null) {
            for (FormattedMessage child : fm.children) appendSignature(child, sb, depth + 1);
        }
        sb.append(')');
    }

    @Nonnull
    private static String paramSignature(@Nullable ParamValue v) {
        if (v == null) return "null";
        // Primitive parameter values are written as text. Other value types write only their class
        // name, so two different values of such a type sign the same.
        return switch (v) {
            case BoolParamValue b -> Boolean.toString(b.value);
            case IntParamValue i -> Integer.toString(i.value);
            case LongParamValue l -> Long.toString(l.value);
            case DoubleParamValue d -> Double.toString(d.value);
            case StringParamValue s -> String.valueOf(s.value);
            default -> v.getClass().getSimpleName();
        };
    }

    static boolean rendersOnlyFiller(@Nullable Interaction interaction) {
        // Hidden, presentation-only and trivial-repeat nodes produce no fragment at all, so they
        // count as not filler. The check uses an empty fold and no gear.
        if (isSummaryHidden(interaction)) return false;
        if (isPresentationOnlyNode(interaction)) return false;
        if (isTrivialRepeat(interaction)) return false;
        Described described = describeNode(interaction, ParamFoldTable.empty(), HitDamageBonus.NONE);
        return described != null && described.filler();
    }

    @Nullable
    private static Described describeNode(@Nullable Interaction interaction,
                                          @Nonnull ParamFoldTable fold,
                                          @Nonnull HitDamageBonus gear) {
        if (interaction == null) return null;
        String simpleName = interaction.getClass().getSimpleName();
        // An exact package match is needed. Types in subpackages go through the native path.
        boolean mmoType = MMO_TYPE_PACKAGE.equals(interaction.getClass().getPackageName());
        return mmoType
            ? describeMmoType(interaction, simpleName, fold, gear)
            : describeNativeNode(interaction, simpleName, gear);
    }

    @Nullable
    private static Described describeMmoType(@Nonnull Interaction interaction,
                                             @Nonnull String simpleName,
                                             @Nonnull ParamFoldTable fold,
                                             @Nonnull HitDamageBonus gear) {
        String typeKey = mmoTypeKey(simpleName);
        // Structural types return null so they add no line of their own. A describable that
        // returns null facts is also silent; one that throws falls through to the localized
        // "basic" line.
        if (STRUCTURAL_TYPE_KEYS.contains(typeKey)) return null;
        if (interaction instanceof MmoDescribable describable) {
            try {
                MmoDescribable.Facts facts = describable.facts(fold, gear);
                if (facts == null) return null;
                return new Described(facts, false);
            } catch (Throwable ignored) {}
        }
        Message basic = LocalizedText.resolveMsg(
            "ability.summary." + typeKey + ".basic", null, null);
        if (basic != null) return new Described(MmoDescribable.Facts.of(basic), false);
        // With no describable facts and no basic line, the generic line is used and marked as
        // filler.
        return new Described(MmoDescribable.Facts.of(Msg.tr("ability.summary.generic")), true);
    }

    @Nonnull
    private static Described describeNativeNode(@Nonnull Interaction interaction,
                                                @Nonnull String simpleName,
                                                @Nonnull HitDamageBonus gear) {
        // Never returns null: reflected facts come first, then a per-type localized line, then a
        // generic filler line.
        MmoDescribable.Facts read = NativeFacts.of(interaction, simpleName, gear);
        if (read != null) return new Described(read, false);
        Message line = LocalizedText.resolveMsg(
            "ability.summary.native." + mmoTypeKey(simpleName), null, null);
        return line != null
            ? new Described(MmoDescribable.Facts.of(line), false)
            : new Described(MmoDescribable.Facts.of(Msg.tr("ability.summary.native.generic")), true);
    }

    private record ScopeShape(@Nonnull List<Message> qualifiers, double reachValue) {}

    @Nullable
    private static ScopeShape selectScope(@Nullable Interaction interaction,
                                          @Nonnull ParamFoldTable fold) {
        // Only mod select nodes declare a scope. The first present shape among ray, sphere and
        // cone wins, and an empty result does not fall through to the next shape.
        if (interaction == null
                || !"MmoSelectInteraction".equals(interaction.getClass().getSimpleName())) return null;
        try {
            List<Message> out = new ArrayList<>(3);
            Object ray = readField(interaction, "ray");
            if (ray != null) {
                // A field that is not an `MmoNum` reads as 0.0. The folded reach is stored so a
                // hit child repeating the same radius can drop the duplicate.
                double rayDistance = foldedNum(ray, "distance", fold);
                addAll(out,
                    MmoDescribable.reach(rayDistance),
                    MmoDescribable.pierces((int) Math.round(foldedNum(ray, "pierce", fold))));
                return out.isEmpty() ? null : new ScopeShape(out, rayDistance);
            }
            Object sphere = readField(interaction, "sphere");
            if (sphere != null) {
                double sphereRadius = foldedNum(sphere, "radius", fold);
                addAll(out,
                    MmoDescribable.reach(sphereRadius),
                    MmoDescribable.upToTargets((int) Math.round(foldedNum(sphere, "maxTargets", fold))));
                return out.isEmpty() ? null : new ScopeShape(out, sphereRadius);
            }
            Object cone = readField(interaction, "cone");
            if (cone != null) {
                double coneDistance = foldedNum(cone, "distance", fold);
                addAll(out,
                    MmoDescribable.reach(coneDistance),
                    MmoDescribable.coneDegrees(foldedNum(cone, "angleDegrees", fold)),
                    MmoDescribable.upToTargets((int) Math.round(foldedNum(cone, "maxTargets", fold))));
                return out.isEmpty() ? null : new ScopeShape(out, coneDistance);
            }
            // With no shape and no self-only setting, the node declares no scope. A non-null
            // self-only field gives a single self-only qualifier with reach 0.
            if (readField(interaction, "selfOnly") == null) return null;
            return new ScopeShape(List.of(Msg.tr("ability.summary.frag.self_only")), 0.0);
        } catch (Throwable t) {
            SafeLog.fine("ChainDescriptionRenderer: MmoSelect scope unreadable, rendering "
                + "hits without a reach qualifier: " + t.getMessage());
            return null;
        }
    }

    // Drops the inherited reach qualifier when the hit node already states the same radius itself.
    @Nonnull
    static List<Message> withoutDuplicateReach(@Nonnull List<Message> scope, double reachValue,
                                               @Nullable Object node, @Nonnull ParamFoldTable fold) {
        // Nothing is filtered for an empty scope, a non-positive reach or a missing node; values
        // within 1e-06 count as the same reach.
        if (scope.isEmpty() || reachValue <= 0.0 || node == null) return scope;
        double ownValue = ownRadiusLikeValue(node, fold);
        if (Double.isNaN(ownValue) || Math.abs(ownValue - reachValue) > 1e-06) return scope;
        Message duplicate = MmoDescribable.reach(reachValue);
        if (duplicate == null) return scope;
        // Qualifiers are matched by signature against a freshly built reach message, so only that
        // exact reach entry is removed.
        String duplicateSignature = signature(duplicate);
        List<Message> filtered = new ArrayList<>(scope.size());
        for (Message m : scope) {
            if (!signature(m).equals(duplicateSignature)) filtered.add(m);
        }
        return filtered;
    }

    /**
     * Checked in this order; the first `MmoNum` field that resolves above zero is the node's own
     * radius.
     */
    private static final String[] RADIUS_LIKE_FIELDS = {
        "radius", "impactRadius", "hitRadius", "maxDistance", "distance"};

    private static double ownRadiusLikeValue(@Nonnull Object node, @Nonnull ParamFoldTable fold) {
        for (String field : RADIUS_LIKE_FIELDS) {
            Object raw = readField(node, field);
            if (raw instanceof MmoNum num) {
                double v = MmoDescribable.resolve(num, fold);
                if (v > 0.0) return v;
            }
        }
        // NaN means no positive radius-like value, and the inherited scope is then kept in full.
        return Double.NaN;
    }

    private static void addAll(@Nonnull List<Message> into, @Nullable Message... candidates) {
        // Null candidates, for example qualifiers whose helpers returned nothing, are skipped.
        for (Message c : candidates) if (c != null) into.add(c);
    }

    private static double foldedNum(@Nullable Object holder, @Nonnull String field,
                                    @Nonnull ParamFoldTable fold) {
        Object raw = readField(holder, field);
        // A missing or non-`MmoNum` field reads as 0.0.
        return raw instanceof MmoNum num ? MmoDescribable.resolve(num, fold) : 0.0;
    }

    @Nullable
    private static Object readField(@Nullable Object target, @Nonnull String name) {
        if (target == null) return null;
        // Searches the class and then its superclasses for a declared field with this name. A
        // missing field and a null value both yield null, and an access failure returns null
        // without searching further.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Field f;
            try {
                f = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (Throwable t) {
                return null;
            }
            try {
                f.setAccessible(true);
                return f.get(target);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private static Object readDeclared(@Nonnull Field field, @Nonnull Object target) {
        try {
            // Fields from `leafFields` were already made accessible when they were cached, so no
            // `setAccessible` is needed here.
            return field.get(target);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nonnull
    private static Field[] leafFields(@Nonnull Class<?> c) {
        // Computed once per class. Static fields and fields that refuse `setAccessible` are left
        // out; if listing fields fails, an empty array is cached for that class.
        return LEAF_FIELDS.computeIfAbsent(c, k -> {
            List<Field> kept = new ArrayList<>();
            try {
                for (Field f : k.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    try {
                        f.setAccessible(true);
                    } catch (Throwable t) {
                        continue;
                    }
                    kept.add(f);
                }
            } catch (Throwable t) {
                return new Field[0];
            }
            return kept.toArray(new Field[0]);
        });
    }

    private static double readDouble(@Nullable Object target, @Nonnull String name, double fallback) {
        Object raw = readField(target, name);
        // Any non-`Number` value, including null, yields the fallback.
        return raw instanceof Number n ? n.doubleValue() : fallback;
    }

    /**
     * Reads facts from native interactions, chosen by simple class name and reading their fields
     * by name. Any throwable gives null, and the caller then uses the static localized line.
     */
    static final class NativeFacts {

        /**
         * Pushes at or below this force count as recoil rather than a leap or lunge.
         */
        private static final double RECOIL_FORCE_THRESHOLD = 5.0;

        private NativeFacts() {}

        @Nullable
        static MmoDescribable.Facts of(@Nonnull Interaction node,
                                       @Nonnull String simpleName,
                                       @Nonnull HitDamageBonus gear) {
            try {
                return switch (simpleName) {
                    case "ApplyForceInteraction" -> applyForce(node);
                    case "DamageEntityInteraction" -> damageEntity(node, gear);
                    case "SpawnDeployableAtLocationInteraction",
                         "SpawnDeployableAtHitLocationInteraction" -> deployable(node, gear);
                    case "ApplyEffectInteraction" -> applyEffect(node);
                    case "RepeatInteraction" -> repeat(node);
                    // Unlisted native types have no reader and get null.
                    default -> null;
                };
            } catch (Throwable t) {
                SafeLog.fine("ChainDescriptionRenderer: native fact read failed for '"
                    + simpleName + "', falling back to its static line: " + t.getMessage());
                return null;
            }
        }

        @Nullable
        private static MmoDescribable.Facts applyForce(@Nonnull Interaction node) {
            // Only the first entry of the forces array is classified. A missing array, an empty
            // array, a null first entry or a missing direction gives null.
            Object forces = readField(node, "forces");
            if (!(forces instanceof Object[] arr) || arr.length == 0 || arr[0] == null) return null;
            Object direction = readField(arr[0], "direction");
            if (direction == null) return null;
            double y = readDouble(direction, "y", 0.0);
            double z = readDouble(direction, "z", 0.0);
            double x = readDouble(direction, "x", 0.0);
            double force = readDouble(arr[0], "force", 0.0);
            return classifyApplyForce(x, y, z, force);
        }

        @Nullable
        static MmoDescribable.Facts classifyApplyForce(double x, double y, double z, double force) {
            // Positive z with any horizontal part counts as backward, and negative z as forward.
            // For example, (0, 1, -1) at force 10 gives a forward leap, (0, 0, -1) at force 10 a
            // lunge, (0, 1, 0) at force 20 recoil, and (0, -1, 0) null.
            double horizontal = Math.hypot(x, z);
            if (z > 0.0 && horizontal > 0.0) {
                return MmoDescribable.Facts.of(
                        Msg.tr("ability.summary.native.applyforce.backward"));
            }
            // A straight upward push counts as recoil at any force, as does any push at or below
            // the threshold.
            boolean recoil = force <= RECOIL_FORCE_THRESHOLD
                || (y > 0.0 && horizontal <= 0.0);
            // Mostly upward pushes, where y is at least the horizontal part, are leaps; mostly
            // horizontal pushes are lunges.
            if (y > 0.0 && y >= horizontal) {
                if (recoil) return MmoDescribable.Facts.of(
                        Msg.tr("ability.summary.native.applyforce.recoil"));
                if (horizontal > 0.0 && z < 0.0) {
                    return MmoDescribable.Facts.of(
                        Msg.tr("ability.summary.native.applyforce.leap_forward"));
                }
                return MmoDescribable.Facts.of(
                        Msg.tr("ability.summary.native.applyforce.leap"));
            } else if (horizontal > 0.0 && horizontal > Math.abs(y)) {
                if (recoil) return MmoDescribable.Facts.of(
                        Msg.tr("ability.summary.native.applyforce.recoil"));
                return MmoDescribable.Facts.of(
                        Msg.tr("ability.summary.native.applyforce.lunge"));
            }
            return null;
        }

        @Nullable
        private static MmoDescribable.Facts repeat(@Nonnull Interaction node) {
            Object raw = readField(node, "repeat");
            // Only counts above 1 get a fact. Lower counts return null and fall back to the static
            // native line.
            if (raw instanceof Number n && n.intValue() > 1) {
                return MmoDescribable.Facts.of(
                    Msg.tr("ability.summary.native.repeat.value", n.intValue()));
            }
            return null;
        }

        @Nullable
        private static MmoDescribable.Facts damageEntity(@Nonnull Interaction node,
                                                         @Nonnull HitDamageBonus gear) {
            // All numeric values in the base damage map are summed. The cause is the first String
            // key in the map's iteration order; for example, entries of 10 and 5 give 15 under the
            // first key.
            Object baseDamage = readField(readField(node, "damageCalculator"), "baseDamageRaw");
            if (!(baseDamage instanceof Map<?, ?> map) || map.isEmpty()) return null;
            double total = 0.0;
            String cause = null;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Number n) total += n.doubleValue();
                if (cause == null && entry.getKey() instanceof String s) cause = s;
            }
            // A total of zero or below gives no fact.
            if (total <= 0.0) return null;
            Object knockback = readField(readField(node, "damageEffects"), "knockback");
            return MmoDescribable.Facts.of(
                Msg.tr("ability.summary.native.damageentity.value",
                    MmoDescribable.dmg(total, cause, gear)),
                knockbackQualifier(knockback));
        }

        @Nullable
        private static Message knockbackQualifier(@Nullable Object knockback) {
            if (knockback == null) return null;
            // A point knockback with negative force pulls targets in; any other knockback object
            // reads as ordinary knockback.
            if ("PointKnockback".equals(knockback.getClass().getSimpleName())
                && readDouble(knockback, "force", 0.0) < 0.0) {
                return MmoDescribable.flag("pulls_in", true);
            }
            return MmoDescribable.flag("knockback", true);
        }

        @Nullable
        private static MmoDescribable.Facts deployable(@Nonnull Interaction node,
                                                       @Nonnull HitDamageBonus gear) {
            Object config = readField(node, "config");
            if (config == null) return null;
            double lifetime = readDouble(config, "liveDuration", 0.0);
            Object startRadius = readField(config, "startRadius");
            // Without a numeric start radius, only the lifetime is described; null is returned
            // when even that gives no qualifier.
            if (!(startRadius instanceof Number)) {
                Message lasts = MmoDescribable.lasts(lifetime);
                return lasts == null ? null : MmoDescribable.Facts.of(
                    Msg.tr("ability.summary.native.spawndeployableatlocation"), lasts);
            }
            // The larger of the start and end radius is shown.
            double radius = Math.max(((Number) startRadius).doubleValue(),
                readDouble(config, "endRadius", 0.0));
            double damage = readDouble(config, "damageAmount", 0.0);
            double intervalSec = readDouble(config, "damageInterval", 0.0);
            Object effects = readField(config, "effectsToApply");
            String[] effectIds = effects instanceof String[] ids ? ids : null;
            // A zero radius or lifetime falls back to the generic deployable line, with whichever
            // qualifiers resolve.
            if (radius <= 0.0 || lifetime <= 0.0) {
                return MmoDescribable.Facts.of(
                    Msg.tr("ability.summary.native.spawndeployableatlocation"),
                    MmoDescribable.radius(radius),
                    MmoDescribable.lasts(lifetime),
                    MmoDescribable.effects(effectIds));
            }
            // With no damage, the lead names the first effect that has a display name. A generic
            // field line is used when no effect has one.
            if (damage <= 0.0) {
                Message effectName = firstEffectName(effectIds);
                Message lead = effectName != null
                    ? Msg.tr("ability.summary.native.deployable.field",
                        MmoDescribable.num(radius), effectName, MmoDescribable.num(lifetime))
                    : Msg.tr("ability.summary.native.deployable.field_generic",
                        MmoDescribable.num(radius), MmoDescribable.num(lifetime));
                // When a named effect exists, all effect ids are listed only if there are several;
                // with no named effect, all ids are listed, which may be none.
                String[] trailingEffects = effectName != null && effectIds != null && effectIds.length > 1
                    ? effectIds : (effectName != null ? null : effectIds);
                return MmoDescribable.Facts.of(lead, MmoDescribable.effects(trailingEffects));
            }
            // Ticks come from the interval and lifetime in milliseconds. Damage is folded through
            // gear for its cause, and the total is folded damage times ticks; for example, 4 per
            // tick over 6 ticks is 24.
            int tickCount = MmoDescribable.tickCount(intervalSec * 1000.0, lifetime * 1000.0);
            String cause = readField(config, "damageCause") instanceof String s ? s : null;
            double damageFolded = gear.apply(damage, cause);
            return MmoDescribable.Facts.of(
                Msg.tr("ability.summary.native.deployable.pool",
                    MmoDescribable.num(radius),
                    MmoDescribable.dmg(damageFolded, cause),
                    MmoDescribable.num(lifetime)),
                MmoDescribable.everySeconds(intervalSec),
                MmoDescribable.ticks(tickCount),
                MmoDescribable.totalDamage(tickCount > 0 ? damageFolded * tickCount : 0.0),
                MmoDescribable.effects(effectIds));
        }

        @Nullable
        private static Message firstEffectName(@Nullable String[] effectIds) {
            // Returns the display name of the first id that has one, or null.
            if (effectIds == null) return null;
            for (String id : effectIds) {
                Message name = MmoDescribable.effectName(id);
                if (name != null) return name;
            }
            return null;
        }

        @Nullable
        private static MmoDescribable.Facts applyEffect(@Nonnull Interaction node) {
            Object effectId = readField(node, "effectId");
            // An effect id that is not a String, or an effect with no display name, gives no fact.
            if (!(effectId instanceof String id)) return null;
            Message name = MmoDescribable.effectName(id);
            if (name == null) return null;
            double durationSec = entityEffectDurationSeconds(id);
            Message lead = durationSec > 0.0
                ? Msg.tr("ability.summary.mmoapplyeffect.value_named", name,
                    MmoDescribable.num(durationSec))
                : Msg.tr("ability.summary.native.applyeffect.value", name);
            // The effect counts as on self unless the target enum is named "TARGET".
            boolean onSelf = !isTargetEntity(readField(node, "entityTarget"));
            return MmoDescribable.Facts.of(lead, MmoDescribable.flag("on_self", onSelf));
        }

        private static double entityEffectDurationSeconds(@Nonnull String effectAssetId) {
            try {
                // The effect asset is looked up reflectively through its asset map. A missing
                // asset or any failure returns 0.0, which selects the line without a duration.
                Class<?> entityEffectClass = Class.forName(
                    "com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect");
                Object assetMap = entityEffectClass.getMethod("getAssetMap").invoke(null);
                Object asset = assetMap.getClass().getMethod("getAsset", String.class)
                    .invoke(assetMap, effectAssetId);
                if (asset == null) return 0.0;
                Object duration = entityEffectClass.getMethod("getDuration").invoke(asset);
                return duration instanceof Number n ? n.doubleValue() : 0.0;
            } catch (Throwable t) {
                return 0.0;
            }
        }

        private static boolean isTargetEntity(@Nullable Object entityTarget) {
            // Non-enum values and null count as not targeting another entity.
            return entityTarget instanceof Enum<?> e && "TARGET".equals(e.name());
        }
    }

    @Nonnull
    private static String mmoTypeKey(@Nonnull String simpleName) {
        // Only a trailing "Interaction" is removed before lowercasing. For example,
        // "MmoDamageInteraction" becomes "mmodamage", and other names are just lowercased.
        String stripped = simpleName.endsWith("Interaction")
            ? simpleName.substring(0, simpleName.length() - "Interaction".length())
            : simpleName;
        return stripped.toLowerCase(Locale.ROOT);
    }

    private static int priorityFor(@Nullable Interaction interaction, boolean filler) {
        // Filler ranks lowest, listed payload types rank highest, and everything else, including a
        // null interaction, is utility.
        if (filler) return PRIORITY_FILLER;
        if (interaction == null) return PRIORITY_UTILITY;
        String key = mmoTypeKey(interaction.getClass().getSimpleName());
        return PAYLOAD_TYPE_KEYS.contains(key) ? PRIORITY_PAYLOAD : PRIORITY_UTILITY;
    }

    private static boolean isSummaryHidden(@Nullable Interaction interaction) {
        // Only an explicit `Boolean.TRUE` hides a node; null, a missing getter or any other value
        // keeps it visible.
        return Boolean.TRUE.equals(reflectSummaryHidden(interaction));
    }

    @Nullable
    static Object reflectSummaryHidden(@Nullable Object node) {
        if (node == null) return null;
        // Tries `getSummaryHidden` first; if it is missing or returns null, it falls back to
        // `isSummaryHidden`.
        Object v = invokeNoArg(node, "getSummaryHidden");
        return v != null ? v : invokeNoArg(node, "isSummaryHidden");
    }

    @Nullable
    private static Object invokeNoArg(@Nonnull Object target, @Nonnull String methodName) {
        try {
            // Only public no-argument methods are found. Any lookup or invocation failure yields
            // null.
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }
}
