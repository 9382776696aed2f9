package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.ability.modifier.HitDamageBonus;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.i18n.LocalizedText;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An interaction that can describe what it does as ability-summary text, from its own codec fields and
 * the tunable fold ({@link ParamFoldTable}), optionally with the active {@link HitDamageBonus} gear bonus.
 *
 * <p><b>Per-word color runs.</b> A fragment builder returns the complete fragment {@link Message}; only
 * the value is wrapped in {@link #VAL_TINT} via {@link #num}, and structural labels are bolded via
 * {@link #hl}.
 *
 * <p><b>Qualifiers, not fragments.</b> Secondary notes that do not describe the primary function are
 * returned from {@code Facts#qualifiers()}, separate from the lead fragment.
 */
public interface MmoDescribable {

    /** This interaction's description line for the given tunable fold. */
    @Nonnull
    Message describe(@Nonnull ParamFoldTable fold);

    /** The description with the gear bonus available; defaults to {@link #describe(ParamFoldTable)}. */
    @Nonnull
    default Message describe(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        // Implementers without a gear-aware wording inherit this, so gear bonuses never change
        // their text unless they override it.
        return describe(fold);
    }

    /** The description as a lead fragment with no qualifier notes. */
    @Nullable
    default Facts facts(@Nonnull ParamFoldTable fold) {
        // Wraps the plain description as the lead with an empty qualifier list; never returns null
        // here, though overrides may.
        return Facts.of(describe(fold));
    }

    // ── Weapon fold ────────────────────────────────────────────────────────

    /** The facts with the gear bonus available; defaults to {@link #facts(ParamFoldTable)}. */
    @Nullable
    default Facts facts(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        // Falls back to the gear-free facts, so an implementer overriding only this two-argument
        // form still serves one-argument callers with the gear-free text.
        return facts(fold);
    }

    // ── Markers ────────────────────────────────────────────────────────────

    /** Shared key prefix the generic per-effect fragments key under. */
    String FRAG = "ability.summary.frag.";
    /** The per-effect name key prefix: {@code ability.effect.<id>}. */
    String EFFECT_NAME = "ability.effect.";
    /** The colored numeric-value template. */
    String FRAG_VAL = "ability.summary.val";
    /** Damage-school key prefix. */
    String FRAG_SCHOOL = "ability.summary.school.";
    /** The color the numeric amounts render in. */
    String VAL_TINT = "#8AD7FF";
    /** The translated list separator. */
    String LIST_SEP = FRAG + "list_sep";
    /** The qualifier-notes header key. */
    String QUALIFIERS = FRAG + "qualifiers";

    // ── Structured describe result ─────────────────────────────────────────

    /**
     * A leaf's structured describe result: one primary-function lead fragment and zero or more
     * qualifier notes.
     */
    final class Facts {
        @Nonnull
        private final Message lead;
        @Nonnull
        private final List<Message> qualifiers;

        private Facts(@Nonnull Message lead, @Nonnull List<Message> qualifiers) {
            this.lead = lead;
            this.qualifiers = qualifiers;
        }

        /** Build from a lead fragment plus optional qualifier notes (null entries dropped). */
        @Nonnull
        public static Facts of(@Nonnull Message lead, @Nullable Message... qualifiers) {
            // A varargs call with no qualifiers, or an explicit null array, shares one immutable
            // empty list.
            if (qualifiers == null || qualifiers.length == 0) {
                return new Facts(lead, List.of());
            }
            // Null entries are skipped so each fragment builder's null ("not applicable") result
            // can be passed straight in.
            List<Message> kept = new ArrayList<>(qualifiers.length);
            for (Message q : qualifiers) {
                if (q != null) {
                    kept.add(q);
                }
            }
            // The list is wrapped read-only; callers of qualifiers() cannot add notes after
            // construction.
            return new Facts(lead, Collections.unmodifiableList(kept));
        }

        @Nonnull
        public Message lead() {
            return lead;
        }

        @Nonnull
        public List<Message> qualifiers() {
            return qualifiers;
        }
    }

    // ── Value formatting ───────────────────────────────────────────────────

    /** A value rounded to 2 places, as an int where whole, colored in {@link #VAL_TINT}. */
    @Nonnull
    static Message num(double v) {
        // Passes the rounded argument so the template sees an int for whole values, e.g. 3.0
        // renders as 3 and 2.456 as 2.46.
        return Msg.color(Msg.tr(FRAG_VAL, numArg(v)), VAL_TINT);
    }

    @Nonnull
    static Message num(int v) {
        // Int overload skips rounding; the value goes to the template unchanged.
        return Msg.color(Msg.tr(FRAG_VAL, v), VAL_TINT);
    }

    /** A damage value in its school color and school wording; a plain value when no school resolves. */
    @Nonnull
    static Message dmg(double v, @Nullable String causeId) {
        String school;
        try {
            // Any throwable from resolution is swallowed so one bad cause id degrades to a plain
            // number instead of breaking the whole summary.
            school = DamageSchools.resolveHitSchool(causeId);
        } catch (Throwable ignored) {
            school = null; // tolerate a cause id that cannot be resolved
        }
        if (school == null) {
            return num(v); // no mapped school → plain value, no school tag
        }
        // The school name is lower-cased with the root locale so the key suffix does not vary with
        // the server's default locale.
        String id = school.toLowerCase(Locale.ROOT);
        return Msg.color(Msg.tr(FRAG_SCHOOL + id, numArg(v)), DamageSchools.displayColor(school));
    }

    /** {@link #dmg} with the {@link HitDamageBonus} applied to the value for the cause first. */
    @Nonnull
    static Message dmg(double v, @Nullable String causeId, @Nonnull HitDamageBonus gear) {
        // The gear bonus is applied before rounding and coloring, so the shown figure is the
        // boosted amount in the same school wording.
        return dmg(gear.apply(v, causeId), causeId);
    }

    @Nonnull
    static Object numArg(double v) {
        // Rounds half-to-even at two decimals, e.g. 1.005 scaled to about 100.5 then rint gives
        // 100 (or 101 depending on binary representation), so exact halves are not guaranteed to
        // round up.
        double r = Math.rint(v * 100.0) / 100.0;
        // Whole results within int range become Integer so templates print no ".0"; larger
        // magnitudes stay double to avoid overflow on the cast.
        if (r == Math.rint(r) && Math.abs(r) < Integer.MAX_VALUE) {
            return (int) Math.rint(r);
        }
        return r;
    }

    /** A bold structural label, read from the {@code <key>.hl} translation. */
    @Nonnull
    static Message hl(@Nonnull String key) {
        return Msg.bold(Msg.tr(key + ".hl"));
    }

    // ── Shared fragments ───────────────────────────────────────────────────

    /** An area radius (blocks). */
    @Nullable
    static Message radius(double blocks) {
        // Each fragment builder returns null for a non-positive amount so Facts.of and callers
        // drop it rather than showing "0 blocks".
        return blocks > 0 ? Msg.tr(FRAG + "radius", num(blocks), hl(FRAG + "radius")) : null;
    }

    /** A reach distance (blocks). */
    @Nullable
    static Message reach(double blocks) {
        return blocks > 0 ? Msg.tr(FRAG + "reach", num(blocks), hl(FRAG + "reach")) : null;
    }

    /** A splash radius (blocks). */
    @Nullable
    static Message splash(double blocks) {
        return blocks > 0 ? Msg.tr(FRAG + "splash", num(blocks), hl(FRAG + "splash")) : null;
    }

    /** A sweep width (blocks). */
    @Nullable
    static Message sweep(double blocks) {
        return blocks > 0 ? Msg.tr(FRAG + "sweep", num(blocks)) : null;
    }

    /** "for <X> seconds" — a duration. */
    @Nullable
    static Message forSeconds(double seconds) {
        return seconds > 0 ? Msg.tr(FRAG + "for_seconds", num(seconds)) : null;
    }

    /** "lasts <X> seconds" — an applied effect's duration. */
    @Nullable
    static Message lasts(double seconds) {
        return seconds > 0 ? Msg.tr(FRAG + "lasts", num(seconds)) : null;
    }

    /** "every <X> seconds" — a tick interval. */
    @Nullable
    static Message everySeconds(double seconds) {
        return seconds > 0 ? Msg.tr(FRAG + "every_seconds", num(seconds)) : null;
    }

    /** A tick count (only when > 1). */
    @Nullable
    static Message ticks(int count) {
        // Counts of 0 or 1 are treated as the default and shown nowhere; only multiples get a
        // fragment.
        return count > 1 ? Msg.tr(FRAG + "ticks", count) : null;
    }

    /** A total damage amount. */
    @Nullable
    static Message totalDamage(double total) {
        return total > 0 ? Msg.tr(FRAG + "total_damage", num(total), hl(FRAG + "total_damage")) : null;
    }

    /** A per-tick heal amount. */
    @Nullable
    static Message healPerTick(double amount) {
        return amount > 0 ? Msg.tr(FRAG + "heal_per_tick", num(amount)) : null;
    }

    /** A target cap (only when > 1). */
    @Nullable
    static Message upToTargets(int count) {
        return count > 1 ? Msg.tr(FRAG + "up_to_targets", count) : null;
    }

    /** A pierce cap (only when > 1). */
    @Nullable
    static Message pierces(int count) {
        return count > 1 ? Msg.tr(FRAG + "pierces", count) : null;
    }

    /** A projectile count (only when > 1). */
    @Nullable
    static Message projectiles(int count) {
        return count > 1 ? Msg.tr(FRAG + "projectiles", count) : null;
    }

    /** A travel distance (blocks). */
    @Nullable
    static Message distance(double blocks) {
        return blocks > 0 ? Msg.tr(FRAG + "distance", num(blocks), hl(FRAG + "distance")) : null;
    }

    /** A cone's width in degrees. */
    @Nullable
    static Message coneDegrees(double degrees) {
        return degrees > 0 ? Msg.tr(FRAG + "cone", num(degrees), hl(FRAG + "cone")) : null;
    }

    /** A percent chance, only when strictly between 0 and certainty. */
    @Nullable
    static Message chance(double fraction) {
        // A chance of 1 or more is certainty and is omitted, as is 0; e.g. 0.25 renders as 25.
        return fraction > 0 && fraction < 1 ? Msg.tr(FRAG + "chance", num(fraction * 100.0)) : null;
    }

    /** An armor penetration percentage. */
    @Nullable
    static Message armorPen(double fraction) {
        return fraction > 0
                ? Msg.tr(FRAG + "armor_pen", num(fraction * 100.0), hl(FRAG + "armor_pen"))
                : null;
    }

    /** An invulnerability window (seconds). */
    @Nullable
    static Message iframes(double seconds) {
        return seconds > 0 ? Msg.tr(FRAG + "iframes", num(seconds), hl(FRAG + "iframes")) : null;
    }

    /** A windup before the effect fires (seconds). */
    @Nullable
    static Message windup(double seconds) {
        return seconds > 0 ? Msg.tr(FRAG + "windup", num(seconds)) : null;
    }

    /** A weapon-damage scale, only when it differs noticeably from 1. */
    @Nullable
    static Message weaponScale(double scale) {
        // Scales within 0.001 of 1 count as unchanged and are omitted; non-positive scales are
        // omitted too.
        return scale > 0 && Math.abs(scale - 1.0) > 0.001 ? Msg.tr(FRAG + "weapon_scale", num(scale)) : null;
    }

    /** A stack count (only when > 1). */
    @Nullable
    static Message stacks(int count) {
        return count > 1 ? Msg.tr(FRAG + "stacks", count) : null;
    }

    // ── Apply-effect fragments ─────────────────────────────────────────────

    /** A fixed fragment, shown only when {@code on}. */
    @Nullable
    static Message flag(@Nonnull String fragKey, boolean on) {
        return on ? Msg.tr(FRAG + fragKey) : null;
    }

    /** An effect's display name; null when the id is missing or blank. */
    @Nullable
    static Message effectName(@Nullable String effectAssetId) {
        if (effectAssetId == null || effectAssetId.isBlank()) {
            return null;
        }
        // Ids are lower-cased with the root locale to form the key; the two null arguments are
        // passed through to the resolver as they stand.
        return LocalizedText.resolveMsg(EFFECT_NAME + effectAssetId.toLowerCase(Locale.ROOT), null, null);
    }

    /** The applied-effect fragment around one effect's name. */
    @Nullable
    static Message effect(@Nullable String effectAssetId) {
        Message name = effectName(effectAssetId);
        return name != null ? Msg.tr(FRAG + "effect", name) : null;
    }

    /**
     * The applied-effect fragment over several effects: names them all when every id resolves,
     * otherwise falls back to a count of the effects.
     */
    @Nullable
    static Message effects(@Nullable String[] effectAssetIds) {
        if (effectAssetIds == null || effectAssetIds.length == 0) {
            return null;
        }
        List<Message> named = new ArrayList<>(effectAssetIds.length);
        for (String id : effectAssetIds) {
            Message name = effectName(id);
            if (name != null) {
                named.add(name);
            }
        }
        // A single resolvable id yields the plain single-effect wording.
        if (named.size() == 1 && effectAssetIds.length == 1) {
            return Msg.tr(FRAG + "effect", named.get(0));
        }
        // Names are listed only when every id resolved; any blank or missing id among several
        // switches to the count wording, which counts all ids including unresolved ones.
        if (named.size() == effectAssetIds.length && named.size() > 1) {
            return Msg.tr(FRAG + "effect", Msg.cat(joinNames(named)));
        }
        // Also reached for a single id that fails to resolve, giving a count of 1 rather than
        // null.
        return Msg.tr(FRAG + "effects_count", effectAssetIds.length);
    }

    /** The names interleaved with the translated list separator. */
    @Nonnull
    private static Message[] joinNames(@Nonnull List<Message> names) {
        // Capacity covers each name plus the separators between them.
        List<Message> parts = new ArrayList<>(names.size() * 2);
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                parts.add(Msg.tr(LIST_SEP));
            }
            parts.add(names.get(i));
        }
        return parts.toArray(new Message[0]);
    }

    /**
     * Ticks over a duration: {@code floor(duration / interval)}, at least 1; 0 when either value is not
     * positive.
     */
    static int tickCount(double intervalMs, double durationMs) {
        if (intervalMs <= 0 || durationMs <= 0) {
            return 0;
        }
        // A duration shorter than one interval still counts as one tick, e.g. 500 ms over a 1000
        // ms interval gives 1; 2500 over 1000 gives 2.
        return Math.max(1, (int) Math.floor(durationMs / intervalMs));
    }

    // ── Tunable resolution ─────────────────────────────────────────────────

    /**
     * Resolve one tunable number: fold its base through its param keys, then apply its clamp bounds.
     * Null → 0.
     */
    static double resolve(@Nullable MmoNum num, @Nonnull ParamFoldTable fold) {
        if (num == null) {
            return 0.0;
        }
        // Folding happens before clamping, so bounds limit the final tuned value, not the authored
        // base.
        double folded = fold.fold(num.paramKeys(), num.base());
        MmoNum.Clamp clamp = num.clamp();
        if (clamp != null) {
            Double min = clamp.getMin(), max = clamp.getMax();
            if (min != null) {
                // Min is applied before max; if min exceeds max the result ends at max.
                folded = Math.max(min, folded);
            }
            if (max != null) {
                folded = Math.min(max, folded);
            }
        }
        return folded;
    }

    static int resolveInt(@Nullable MmoNum num, @Nonnull ParamFoldTable fold) {
        // Math.round rounds halves upward, e.g. 2.5 gives 3 and -2.5 gives -2; out-of-range values
        // saturate at the int limits.
        return (int) Math.round(resolve(num, fold));
    }

    static long resolveLong(@Nullable MmoNum num, @Nonnull ParamFoldTable fold) {
        return Math.round(resolve(num, fold));
    }
}
