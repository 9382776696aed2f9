package com.eltavan.mmoskilltree.content.objective;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveMatch;
import com.eltavan.common.progress.ZoneRef;
import com.eltavan.mmoskilltree.util.JsonKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single runtime objective as MMO sees it: a resolved {@link ObjectiveType} plus the action it
 * matches against and how. This is an adapter over the shared engine's {@link ObjectiveDef}; all
 * matching delegates to {@link ObjectiveMatch}.
 *
 * <p>Field shape:
 * <ul>
 *   <li>{@code type} — the event family ({@code BREAK_BLOCK}, {@code CRAFT_ITEM}, {@code KILL_ENTITY},
 *       …);</li>
 *   <li>{@code target} — the in-game identifier matched against the event action;</li>
 *   <li>{@code targets} — optional alternative targets, compared with the same {@link MatchMode} as
 *       {@code target};</li>
 *   <li>{@code matchMode} — how {@code target} (and each entry of {@code targets}) is compared to the
 *       event action: {@link MatchMode#EXACT EXACT}, {@link MatchMode#CONTAINS CONTAINS} (the default)
 *       or {@link MatchMode#PREFIX PREFIX};</li>
 *   <li>{@code qualifier} — an optional sub-kind filter;</li>
 *   <li>{@code qualifiers} — optional alternatives for the qualifier;</li>
 *   <li>{@code qualifierMatchMode} — how {@code qualifier} is compared to the event's sub-kind value
 *       ({@link MatchMode#EXACT EXACT} by default);</li>
 *   <li>{@code amount} — the per-event amount;</li>
 *   <li>{@code zone} — an optional zone gate; {@code null} = no gate.</li>
 * </ul>
 */
public record ObjectiveSpec(
        @Nonnull ObjectiveType type,
        @Nonnull String target,
        @Nonnull List<String> targets,
        @Nonnull MatchMode matchMode,
        @Nullable String qualifier,
        @Nonnull List<String> qualifiers,
        @Nonnull MatchMode qualifierMatchMode,
        long amount,
        @Nullable String zone) {

    /** Normalization: null target → "", the target and qualifier lists keep only named (non-null,
     *  non-blank) entries, null qualifier match mode → {@code EXACT}, null/blank zone → {@code null}
     *  (no gate). */
    public ObjectiveSpec {
        // Callers may pass null despite the annotation; the empty string keeps target non-null for
        // matching and namedTarget.
        target = target != null ? target : "";
        targets = namedOnly(targets);
        qualifiers = namedOnly(qualifiers);
        // Only the qualifier mode is defaulted here; matchMode is stored as passed, so a null
        // matchMode stays null.
        qualifierMatchMode = qualifierMatchMode != null ? qualifierMatchMode : MatchMode.EXACT;
        // Blank and null zones both mean no zone gate, so zoneMatches never sees a whitespace
        // zone.
        zone = (zone == null || zone.isBlank()) ? null : zone;
    }

    /** Constructor without {@code targets}. */
    public ObjectiveSpec(@Nonnull ObjectiveType type, @Nonnull String target, @Nonnull MatchMode matchMode,
            @Nullable String qualifier, @Nonnull List<String> qualifiers, @Nonnull MatchMode qualifierMatchMode,
            long amount, @Nullable String zone) {
        this(type, target, List.of(), matchMode, qualifier, qualifiers, qualifierMatchMode, amount, zone);
    }

    /** Constructor without {@code targets} or {@code qualifiers}. */
    public ObjectiveSpec(@Nonnull ObjectiveType type, @Nonnull String target, @Nonnull MatchMode matchMode,
            @Nullable String qualifier, @Nonnull MatchMode qualifierMatchMode, long amount, @Nullable String zone) {
        this(type, target, matchMode, qualifier, List.of(), qualifierMatchMode, amount, zone);
    }

    /** Constructor without a {@code qualifierMatchMode}; the qualifier is compared {@code EXACT}. */
    public ObjectiveSpec(@Nonnull ObjectiveType type, @Nonnull String target, @Nonnull MatchMode matchMode,
            @Nullable String qualifier, long amount, @Nullable String zone) {
        this(type, target, matchMode, qualifier, MatchMode.EXACT, amount, zone);
    }

    /** Constructor without {@code zone} (no zone gate). */
    public ObjectiveSpec(@Nonnull ObjectiveType type, @Nonnull String target, @Nonnull MatchMode matchMode,
            @Nullable String qualifier, long amount) {
        this(type, target, matchMode, qualifier, amount, null);
    }

    /** @return the per-event amount clamped to the int range. */
    public int amountAsInt() {
        // Clamps rather than truncates: 5_000_000_000 becomes 2147483647 instead of wrapping to a
        // negative int.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(Integer.MIN_VALUE, amount));
    }

    /**
     * The named target: the authored {@code target} when present, else the first entry of
     * {@code targets}. {@code ""} when both are empty.
     */
    @Nonnull
    public String namedTarget() {
        // The authored target wins; targets only supply a name when target is empty.
        if (!target.isEmpty()) return target;
        return targets.isEmpty() ? "" : targets.get(0);
    }

    /**
     * Does the live action ({@code eventTarget}) and optional {@code eventQualifier} satisfy this
     * objective's targets, qualifiers and match modes? Delegates to {@link ObjectiveMatch#matches}.
     */
    public boolean matches(@Nonnull String eventTarget, @Nullable String eventQualifier) {
        // Both mode enums are converted to the engine form on every call.
        return ObjectiveMatch.matches(target, targets, matchMode.toEngine(),
                qualifier, qualifiers, qualifierMatchMode.toEngine(), eventTarget, eventQualifier);
    }

    /**
     * Does {@code identifier} satisfy {@code target} under {@code matchMode}? Delegates to
     * {@link ObjectiveMatch#targetMatches}.
     */
    public static boolean targetMatches(@Nonnull String identifier, @Nonnull String target,
            @Nonnull MatchMode matchMode) {
        return ObjectiveMatch.targetMatches(target, matchMode.toEngine(), identifier);
    }

    /**
     * Does the event's {@code eventQualifier} satisfy the objective's {@code objectiveQualifier}?
     * Delegates to {@link ObjectiveMatch#qualifierMatches}.
     */
    public static boolean qualifierMatches(@Nullable String objectiveQualifier, @Nullable String eventQualifier) {
        return ObjectiveMatch.qualifierMatches(objectiveQualifier, eventQualifier);
    }

    /**
     * Does {@code eventQualifier} satisfy {@code objectiveQualifier} under {@code matchMode}? Delegates
     * to {@link ObjectiveMatch#qualifierMatches}.
     */
    public static boolean qualifierMatches(@Nullable String objectiveQualifier, @Nonnull MatchMode matchMode,
            @Nullable String eventQualifier) {
        return ObjectiveMatch.qualifierMatches(objectiveQualifier, matchMode.toEngine(), eventQualifier);
    }

    /**
     * Is {@code eventZone} within this objective's authored {@code specZone}? Delegates to
     * {@link ObjectiveMatch#zoneMatches}.
     */
    public static boolean zoneMatches(@Nullable String specZone, @Nullable ZoneRef eventZone) {
        return ObjectiveMatch.zoneMatches(specZone, eventZone);
    }

    /**
     * Adapt a shared-engine {@link ObjectiveDef} to an MMO view, or {@code null} when its authored kind
     * names no {@link ObjectiveType}.
     */
    @Nullable
    public static ObjectiveSpec fromRuntime(@Nonnull ObjectiveDef def) {
        ObjectiveType type = ObjectiveType.fromString(def.authoredKind());
        // Returning null rather than throwing lets one unknown kind be skipped without rejecting
        // the whole set.
        if (type == null) return null; // unknown token — the caller skips it
        return new ObjectiveSpec(
                type,
                def.authoredTarget(),
                def.authoredTargets(),
                MatchMode.fromEngine(def.matchMode()),
                def.qualifier(),
                def.qualifiers(),
                MatchMode.fromEngine(def.qualifierMatchMode(), MatchMode.EXACT),
                def.amount(),
                def.zone());
    }

    /** Only NAMED entries (null/blank dropped), immutable. */
    @Nonnull
    private static List<String> namedOnly(@Nullable Collection<String> authored) {
        // Always returns an immutable list, so the record's lists cannot be changed after
        // construction.
        if (authored == null || authored.isEmpty()) return List.of();
        List<String> named = new ArrayList<>(authored.size());
        for (String s : authored) {
            // Null and blank entries are dropped, so ["", "stone"] becomes ["stone"].
            if (s != null && !s.isBlank()) named.add(s);
        }
        return List.copyOf(named);
    }

    // --- reserved-delimiter guard ---------------------------------------------------------------

    /**
     * Does {@code id} contain a reserved delimiter character ({@code |}, {@code =}, {@code :},
     * {@code ,} or {@code #})? {@code false} for {@code null}.
     */
    public static boolean hasReservedDelimiter(@Nullable String id) {
        if (id == null) return false;
        // These characters are checked individually; an id containing any one of them is flagged.
        return id.indexOf('|') >= 0 || id.indexOf('=') >= 0
                || id.indexOf(':') >= 0 || id.indexOf(',') >= 0
                || id.indexOf('#') >= 0;
    }

    // --- parse ----------------------------------------------------------------------------------

    /** Parse one spec's JSON into the runtime record (key lookup via {@link JsonKeys}).
     *  {@code defaultAmount} is used when no readable {@code amount}/{@code requiredAmount} is
     *  authored; an unrecognized {@code type} returns {@code null} so the caller can skip it. */
    @Nullable
    public static ObjectiveSpec parse(@Nonnull JsonObject o, long defaultAmount) {
        String typeS = str(o, "type");
        // "type" takes precedence; "triggerType" is read only when "type" is absent or not a
        // scalar.
        if (typeS == null) typeS = str(o, "triggerType");
        ObjectiveType type = ObjectiveType.fromString(typeS);
        // An unknown or missing type yields null so the caller can skip this entry.
        if (type == null) return null;

        String target = str(o, "target");
        // No fallback is passed, so a missing or unknown matchMode resolves through the engine to
        // CONTAINS.
        MatchMode matchMode = MatchMode.fromString(str(o, "matchMode"));
        String qualifier = str(o, "qualifier");
        // Optional — blank/missing → EXACT.
        MatchMode qualifierMatchMode = MatchMode.fromString(str(o, "qualifierMatchMode"), MatchMode.EXACT);
        // Prefer "amount" when it is present as a scalar; otherwise read "requiredAmount".
        JsonElement amountEl = JsonKeys.get(o, "amount");
        // A non-scalar "amount" is treated as absent and "requiredAmount" is read instead; if
        // neither reads as a number, defaultAmount is used.
        long amount = (amountEl != null && amountEl.isJsonPrimitive())
                ? longOr(o, "amount", defaultAmount)
                : longOr(o, "requiredAmount", defaultAmount);
        // Optional zone gate — null/blank collapses to "no gate" in the compact constructor.
        String zone = str(o, "zone");
        return new ObjectiveSpec(type, target != null ? target : "", strings(o, "targets"), matchMode,
                qualifier, strings(o, "qualifiers"), qualifierMatchMode, amount, zone);
    }

    @Nullable private static String str(JsonObject o, String key) {
        JsonElement e = JsonKeys.get(o, key);
        // Only scalars are read; objects and arrays under the key are treated as missing.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** Lenient JSON string-array reader — non-primitive elements skipped, blanks dropped later by the
     *  record's compact constructor, absent or non-array key → {@code []}. */
    @Nonnull
    private static List<String> strings(JsonObject o, String key) {
        JsonElement e = JsonKeys.get(o, key);
        if (e != null && e.isJsonArray()) {
            List<String> out = new ArrayList<>();
            for (JsonElement a : e.getAsJsonArray()) {
                // Non-scalar elements are skipped here; blank strings survive until namedOnly
                // drops them.
                if (a != null && a.isJsonPrimitive()) out.add(a.getAsString());
            }
            return out;
        }
        return List.of();
    }

    private static long longOr(JsonObject o, String key, long def) {
        JsonElement e = JsonKeys.get(o, key);
        if (e != null && e.isJsonPrimitive()) {
            try {
                // A non-numeric scalar such as "ten" throws NumberFormatException and falls back
                // to the default.
                return e.getAsLong();
            } catch (NumberFormatException ex) {
                return def;
            }
        }
        return def;
    }

    // --- builder codec --------------------------------------------------------------------------

    /**
     * The mutable bean the {@link #CODEC} populates. {@link #toSpec(long)} resolves it into the runtime
     * record.
     */
    public static class Draft {
        /**
         * Fields stay raw strings so unknown mode or type names can be resolved leniently in
         * toSpec.
         */
        protected String type;
        protected String target;
        protected String[] targets;
        protected String matchMode;
        protected String qualifier;
        protected String[] qualifiers;
        protected String qualifierMatchMode;
        /**
         * Boxed so a missing Amount is distinguishable from zero and can take defaultAmount.
         */
        protected Long amount;
        protected String zone;

        /** Resolve the runtime record, or {@code null} when {@code type} is absent/unrecognized. */
        @Nullable
        public ObjectiveSpec toSpec(long defaultAmount) {
            ObjectiveType t = ObjectiveType.fromString(type);
            // An absent or unrecognized type yields null, matching parse.
            if (t == null) return null;
            return new ObjectiveSpec(t, target != null ? target : "",
                    targets == null ? List.of() : Arrays.asList(targets),
                    MatchMode.fromString(matchMode),
                    qualifier, qualifiers == null ? List.of() : Arrays.asList(qualifiers),
                    MatchMode.fromString(qualifierMatchMode, MatchMode.EXACT),
                    amount != null ? amount : defaultAmount, zone);
        }
    }

    /**
     * The {@link BuilderCodec} for {@link Draft}, with the same field names as
     * {@link #parse(JsonObject, long)}.
     */
    public static final BuilderCodec<Draft> CODEC = BuilderCodec.builder(Draft.class, Draft::new)
            .append(new KeyedCodec<>("Type", Codec.STRING, false), (o, v) -> o.type = v, o -> o.type).add()
            .append(new KeyedCodec<>("Target", Codec.STRING, false), (o, v) -> o.target = v, o -> o.target).add()
            .append(new KeyedCodec<>("Targets", Codec.STRING_ARRAY, false), (o, v) -> o.targets = v, o -> o.targets).add()
            .append(new KeyedCodec<>("MatchMode", Codec.STRING, false), (o, v) -> o.matchMode = v, o -> o.matchMode).add()
            .append(new KeyedCodec<>("Qualifier", Codec.STRING, false), (o, v) -> o.qualifier = v, o -> o.qualifier).add()
            // The optional alternative qualifier set — the qualifier-side mirror of "Targets".
            .append(new KeyedCodec<>("Qualifiers", Codec.STRING_ARRAY, false), (o, v) -> o.qualifiers = v, o -> o.qualifiers).add()
            // The optional qualifier-compare mode (defaults EXACT).
            .append(new KeyedCodec<>("QualifierMatchMode", Codec.STRING, false), (o, v) -> o.qualifierMatchMode = v, o -> o.qualifierMatchMode).add()
            .append(new KeyedCodec<>("Amount", Codec.LONG, false), (o, v) -> o.amount = v, o -> o.amount).add()
            .append(new KeyedCodec<>("Zone", Codec.STRING, false), (o, v) -> o.zone = v, o -> o.zone).add()
            .build();
}
