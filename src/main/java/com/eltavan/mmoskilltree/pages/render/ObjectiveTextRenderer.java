package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.i18n.ContentKeys;
import com.eltavan.common.progress.ObjectiveComposer;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveKind;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.mmoskilltree.achievement.AchievementCriterion;
import com.eltavan.mmoskilltree.content.objective.ObjectiveSpec;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.TargetNameResolver;
import com.eltavan.mmoskilltree.i18n.LangResources;
import com.eltavan.mmoskilltree.i18n.LocalizationConfig;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.skill.SkillLevelChannels;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skill.TriggerType;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders objectives as human-readable messages for the quest, dialog and achievement UI.
 *
 * <p>{@link #renderMsg(ObjectiveDef)} returns the bare phrase;
 * {@link #renderWithCountMsg(ObjectiveDef, int, int)} returns the same phrase with
 * " (current/required)" appended via {@link CountText#of(int, int)}.
 */
public final class ObjectiveTextRenderer {

    /** "Complete" colour (green) for the state dot / text. */
    public static final String COLOR_COMPLETE = "#4aff7f";
    /** "In progress / pending" colour (pale blue-grey) for the state dot / text. */
    public static final String COLOR_IN_PROGRESS = "#b6c9de";
    /** "Not accepted" colour (muted slate). */
    public static final String COLOR_NOT_ACCEPTED = "#96a9be";
    /** "Locked / prereq-not-met" colour (dim, de-emphasised) for gated content. */
    public static final String COLOR_LOCKED = "#6a7a8e";

    private static final String SHARED_PREFIX = "ziggfreedcommon.progress.";
    private static final String SHARED_LANG_FILE = "ziggfreedcommon.progress.lang";
    /**
     * Objective types whose target is a countable thing.
     */
    private static final Set<ObjectiveType> COUNTABLE_TARGETS = Set.of(ObjectiveType.BREAK_BLOCK,
            ObjectiveType.PLACE_BLOCK, ObjectiveType.CRAFT_ITEM, ObjectiveType.KILL_ENTITY, ObjectiveType.PICKUP_ITEM,
            ObjectiveType.CATCH_FISH, ObjectiveType.TURN_IN, ObjectiveType.DEAL_DAMAGE, ObjectiveType.CONSUME_ITEM,
            ObjectiveType.STATION_OUTPUT, ObjectiveType.STATION_INPUT);

    private ObjectiveTextRenderer() {
    }

    /** Appends a {@code (current/required)} count suffix to {@code base}. */
    @Nonnull
    public static Message withCountMsg(@Nonnull Message base, int current, int required) {
        return Msg.join(base, Msg.raw(" ("), CountText.of(current, required), Msg.raw(")"));
    }

    /**
     * Renders {@code obj}'s text and appends the count. A report-back turn-in (no target, carrying a
     * turn-in lock id) is rendered without the count.
     */
    @Nonnull
    public static Message renderWithCountMsg(@Nonnull ObjectiveDef obj, int current, int required) {
        Message base = renderMsg(obj);
        // A report-back step has nothing to count, so "(0/1)" would only add noise.
        return isReportBackTurnIn(obj) ? base : withCountMsg(base, current, required);
    }

    /** The "return to &lt;NPC&gt;" / report-back step: a no-target TURN_IN carrying the gate lock id. */
    private static boolean isReportBackTurnIn(@Nonnull ObjectiveDef obj) {
        // Kind is compared case-insensitively by enum name, so "turn_in" and "TURN_IN" both match.
        return ObjectiveType.TURN_IN.name().equalsIgnoreCase(obj.kind())
                && obj.target().isEmpty()
                && obj.turnInLockId() != null;
    }

    /** The objective's plain one-line phrase, without an authored text key. */
    @Nonnull
    public static Message renderMsg(@Nonnull ObjectiveDef obj) {
        return renderMsg(obj, null);
    }

    /**
     * The objective's one-line phrase. Precedence:
     * <ol>
     *   <li>this mod's own phrasing via {@link #compose(ObjectiveDef, String)};</li>
     *   <li>the shared neutral composer ({@link ObjectiveComposer#line(ObjectiveDef, String)});</li>
     *   <li>verbatim {@code obj.id()}.</li>
     * </ol>
     */
    @Nonnull
    public static Message renderMsg(@Nonnull ObjectiveDef obj, @Nullable String textKey) {
        Message own = compose(obj, textKey);
        if (own != null) {
            return own;
        }
        Message neutral = ObjectiveComposer.line(obj, textKey);
        // The id is the last resort so the UI never shows an empty line.
        return neutral != null ? neutral : Msg.raw(obj.id());
    }

    /** Renders an achievement criterion, using its display text when no text key resolves. */
    @Nonnull
    public static Message renderMsg(@Nonnull AchievementCriterion criterion) {
        String raw = criterion.getDisplayText();
        // An empty display text counts as absent, letting the key chain fall through instead of
        // rendering a blank.
        return renderMsg(criterion.spec(), criterion.getTextKey(), raw != null && !raw.isEmpty() ? raw : null);
    }

    /**
     * Composes the objective with this mod's phrasing, or returns {@code null} when the objective
     * cannot be parsed or the authored key resolves nowhere. A report-back turn-in names the NPC,
     * preferring a per-NPC key ({@code <key>.<npc id>}) when one exists.
     */
    @Nullable
    public static Message compose(@Nonnull ObjectiveDef objective, @Nullable String authoredKey) {
        // An unparseable objective returns null so renderMsg can try the shared composer next.
        ObjectiveSpec spec = ObjectiveSpec.fromRuntime(objective);
        if (spec == null) {
            return null;
        }
        // A blank authored key is treated as no key; otherwise it is trimmed before lookups.
        String key = authoredKey != null && !authoredKey.isBlank() ? authoredKey.trim() : null;
        String turnInId = objective.turnInLockId();
        // Only the two turn-in keys, or no key, take the NPC-naming path; any other authored key
        // wins over it.
        boolean turnInTextKey = key == null || "objective.text.turn_in.find".equals(key)
                || "objective.text.turn_in.return".equals(key);
        if (spec.type() == ObjectiveType.TURN_IN && spec.target().isEmpty() && turnInId != null && turnInTextKey) {
            // Anything other than the "find" key, including no key, uses the "return" phrasing.
            String k = "objective.text.turn_in.find".equals(key) ? "objective.text.turn_in.find"
                    : "objective.text.turn_in.return";
            Message name = TargetNameResolver.npcNameMsg(turnInId);
            // The per-NPC key lowercases and trims the lock id, e.g. "Elder_Bram " gives
            // "objective.text.turn_in.return.elder_bram".
            String own = k + "." + turnInId.trim().toLowerCase(Locale.ROOT);
            if (LocalizationConfig.getInstance().hasKey(own)) {
                return Msg.tr(own, name);
            }
            if (ContentKeys.known(own)) {
                return ContentKeys.tr(own, name);
            }
            // With no per-NPC key in either bundle, the generic phrase still names the NPC.
            return Msg.tr(k, name);
        }
        // An authored key that resolves nowhere returns null rather than rendering the raw key,
        // deferring to the shared composer.
        if (key != null && !LocalizationConfig.getInstance().hasKey(key) && !ContentKeys.known(key)) {
            return null;
        }
        return renderMsg(spec, key, null);
    }

    /** Whether the shared progress bundle carries {@code bareKey}. */
    private static boolean sharedHas(@Nonnull String bareKey) {
        // Checks the loaded config first, then the bundled en-US file, so a shared phrase counts
        // as present even when the active locale lacks it.
        return LocalizationConfig.getInstance().hasFullKey(SHARED_PREFIX + bareKey)
                || LangResources.file("en-US", SHARED_LANG_FILE).containsKey(bareKey);
    }

    @Nonnull
    private static Message sharedText(@Nonnull String bareKey, @Nonnull Object... args) {
        return Msg.key(SHARED_PREFIX + bareKey, args);
    }

    /** The authored node kind's binding text-key, or null when the kind is not authored. */
    @Nullable
    private static String authoredKindKey(@Nonnull ObjectiveType type) {
        ObjectiveKind kind = ProgressionRuntime.objectiveKinds().kind(type.name());
        return kind == null ? null : kind.presentation().textKey();
    }

    /**
     * Renders a parsed {@link ObjectiveSpec}, preferring {@code textKey}, else {@code rawDisplayText},
     * else the authored kind's text key, else {@code objective.text.<kind>} with the target resolved via
     * {@link TargetNameResolver}, else a shared {@code ziggfreedcommon.progress.*} phrase, else a minimal
     * neutral fallback.
     */
    @Nonnull
    public static Message renderMsg(@Nonnull ObjectiveSpec spec, @Nullable String textKey, @Nullable String rawDisplayText) {
        LocalizationConfig cfg = LocalizationConfig.getInstance();

        ObjectiveType type = spec.type();
        String typeKey = type.name().toLowerCase(Locale.ROOT);

        Message amount = Msg.num(spec.amountAsInt());
        String named = spec.namedTarget();
        Message target = TargetNameResolver.resolveMsg(type, named);
        boolean emptyTarget = named.isEmpty();

        // 1) Per-objective key from this mod's lang.
        if (textKey != null && cfg.hasKey(textKey)) {
            // This mod's keys get the qualifier prefix; the shared key below gets only the zone
            // suffix.
            return withZoneMsg(spec, withQualifierMsg(spec, Msg.tr(textKey, amount, target)));
        }

        // 1b) A key known to the shared content keys.
        if (textKey != null && !textKey.isBlank() && ContentKeys.known(textKey)) {
            // The lookup uses the trimmed key, but the check accepts an untrimmed one.
            return withZoneMsg(spec, ContentKeys.tr(textKey.trim(), amount, target));
        }

        if (rawDisplayText != null && !rawDisplayText.isEmpty()) {
            // Raw display text is returned as-is, with no zone or qualifier added.
            return Msg.raw(rawDisplayText);
        }

        // 1c) Authored node kind -> its bound text-key.
        String kindKey = authoredKindKey(type);
        if (kindKey != null) {
            // An empty target prefers the ".any" variant, which takes only the amount.
            if (emptyTarget && cfg.hasKey(kindKey + ".any")) {
                return withZoneMsg(spec, withQualifierMsg(spec, Msg.tr(kindKey + ".any", amount)));
            }
            if (cfg.hasKey(kindKey)) {
                return withZoneMsg(spec, withQualifierMsg(spec, Msg.tr(kindKey, amount, target)));
            }
        }

        // 2) Generic per-kind template objective.text.<kind> with the resolved target name.
        Message text = null;
        // Level-channel objectives (reach level / stat threshold over a level channel) get a plain sentence.
        String levelChannel = levelChannelOf(spec);
        if (levelChannel != null) {
            // A level channel without a matching key leaves text null and falls to the generic
            // fallback, skipping the per-kind templates.
            text = levelSentence(cfg, levelChannel, amount, target);
        } else if (type == ObjectiveType.GAIN_XP && (TargetNameResolver.isTotal(named) || emptyTarget)) {
            // A total or empty target uses the total-XP phrase, which takes only the amount.
            text = Msg.tr("objective.text.gain_xp_total", amount);
        } else {
            if (emptyTarget && cfg.hasKey("objective.text." + typeKey + ".any")) {
                text = Msg.tr("objective.text." + typeKey + ".any", amount);
            }
            // Break-verb phrasing: the governing skill's verb ("Mine 30 Stone", "Chop 500 Oak Trees").
            if (text == null && type == ObjectiveType.BREAK_BLOCK && !emptyTarget) {
                String verb = breakVerb(named);
                if (verb != null && cfg.hasKey("objective.text.break_block." + verb)) {
                    text = Msg.tr("objective.text.break_block." + verb, amount, target);
                }
            }
            if (text == null && cfg.hasKey("objective.text." + typeKey)) {
                text = Msg.tr("objective.text." + typeKey, amount, target);
            }
            // Shared generic shapes `ziggfreedcommon.progress.objective.<kind>[.any]`.
            if (text == null && emptyTarget && sharedHas("objective." + typeKey + ".any")) {
                text = sharedText("objective." + typeKey + ".any", amount);
            }
            if (text == null && sharedHas("objective." + typeKey)) {
                text = sharedText("objective." + typeKey, amount, target);
            }
        }

        // 3) Generic fallback: the shared `objective.default[.any]`, else a bare "target xN".
        if (text == null) {
            if (emptyTarget && sharedHas("objective.default.any")) {
                text = sharedText("objective.default.any", amount);
            } else if (sharedHas("objective.default")) {
                text = sharedText("objective.default", amount, target);
            } else {
                // Without any shared default, an empty target renders as "x5" and a named one as
                // "Stone x5".
                text = emptyTarget
                    ? Msg.cat(Msg.raw("x"), amount)
                    : Msg.cat(target, Msg.raw(" x"), amount);
            }
        }
        return withZoneMsg(spec, withQualifierMsg(spec, text));
    }

    /**
     * The level channel a level-progress objective targets, or {@code null} when it targets none.
     * Covers both the {@code REACH_LEVEL} kind and a {@code STAT_THRESHOLD} over a level channel.
     */
    @Nullable
    private static String levelChannelOf(@Nonnull ObjectiveSpec spec) {
        String named = spec.namedTarget();
        if (spec.type() == ObjectiveType.REACH_LEVEL) {
            // REACH_LEVEL maps its target to a channel, which may be null.
            return SkillLevelChannels.channelFor(named);
        }
        if (spec.type() == ObjectiveType.STAT_THRESHOLD && SkillLevelChannels.isLevelChannel(named)) {
            return named;
        }
        return null;
    }

    /** Channel-aware plain sentence, keyed {@code objective.text.reach_level[_total|.combat|.any]}. */
    @Nullable
    private static Message levelSentence(@Nonnull LocalizationConfig cfg, @Nonnull String channel,
                                         @Nonnull Message amount, @Nonnull Message target) {
        String key;
        // Total, highest-skill and combat channels need their own key; if it is missing, the
        // result is null rather than the generic reach_level phrase.
        if ("MMO_TotalLevel".equalsIgnoreCase(channel)) {
            key = "objective.text.reach_level_total";
        } else if ("MMO_HighestSkillLevel".equalsIgnoreCase(channel)) {
            key = "objective.text.reach_level.any";
        } else if ("MMO_CombatLevel".equalsIgnoreCase(channel)) {
            key = "objective.text.reach_level.combat";
        } else if (cfg.hasKey("objective.text.reach_level")) {
            // Any other channel is treated as a single skill and named by target.
            return Msg.tr("objective.text.reach_level", amount, target);
        } else {
            return null;
        }
        return cfg.hasKey(key) ? Msg.tr(key, amount) : null;
    }

    /** Zone-scoped objectives append a zone suffix; an empty zone leaves {@code text} untouched. */
    private static Message withZoneMsg(@Nonnull ObjectiveSpec spec, @Nonnull Message text) {
        String zone = spec.zone();
        if (zone == null || zone.isEmpty()) {
            return text;
        }
        return Msg.cat(text, Msg.tr("objective.zone.suffix", TargetNameResolver.zoneNameMsg(zone)));
    }

    /**
     * Prefixes a label for a qualifier-gated objective. Prefers the explicit
     * {@link ObjectiveSpec#qualifier()}; otherwise the first entry of {@link ObjectiveSpec#qualifiers()}.
     * No qualifier leaves {@code text} untouched.
     */
    private static Message withQualifierMsg(@Nonnull ObjectiveSpec spec, @Nonnull Message text) {
        String qualifier = spec.qualifier();
        // An explicit qualifier wins; a null or empty one falls back to the first listed
        // qualifier.
        if ((qualifier == null || qualifier.isEmpty()) && !spec.qualifiers().isEmpty()) {
            qualifier = spec.qualifiers().get(0);
        }
        if (qualifier == null || qualifier.isEmpty()) {
            return text;
        }
        Message tag = Messages.questTagLabelMsg(qualifier);
        // Without a quest tag label, the prettified qualifier id is used as the label.
        return Msg.tr("objective.qualifier.prefix", tag != null ? tag : Msg.raw(TargetNameResolver.prettify(qualifier)), text);
    }

    /** Maps a block target to the verb of the skill that best matches breaking it. */
    @Nullable
    private static String breakVerb(@Nonnull String target) {
        // Any failure, including errors from skill lookup, yields null so rendering falls back to
        // generic phrasing.
        try {
            SkillService.TriggerMatch m = SkillService.bestTriggerMatch(target, TriggerType.BREAK_BLOCK);
            if (m == null) {
                return null;
            }
            // Only these four skills have a break verb; other skills use the plain break_block
            // template.
            switch (m.skillId.toUpperCase(Locale.ROOT)) {
                case "MINING": return "mine";
                case "WOODCUTTING": return "chop";
                case "EXCAVATION": return "dig";
                case "HARVESTING": return "harvest";
                default: return null;
            }
        } catch (Throwable t) {
            return null; // fall back to generic phrasing
        }
    }

}
