package com.eltavan.mmoskilltree.content.reward;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.eltavan.common.loot.reward.CollectingRewardKind;
import com.eltavan.common.loot.reward.RewardJson;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.mmoskilltree.lamp.SkillLampPool;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Soft schema over the common {@link RewardSpec} (canonical kind + string params).
 *
 * <p>Kind ids are canonical PascalCase; {@link #canonicalKind} folds legacy lowercase ids to them.
 * Param keys are all-lowercase; {@link #canonicalParamKey} folds the legacy {@code currencyid} and
 * {@code namekey} spellings. Payability and pass-onliness are queries on the shared
 * {@link RewardKinds#shared()} registry. {@link #refusalReason} names what a materializable kind is
 * missing, and is wired into this mod's {@link RewardJson} parse surface.
 */
public final class RewardSpecs {

    // -----------------------------------------------------------------------
    // Kind ids.
    // -----------------------------------------------------------------------

    /** Console-command reward kind ({@link #canonicalKind} folds the lowercase {@code "command"}). */
    public static final String KIND_COMMAND = "Command";

    /** MMO-owned kind: platform skill XP. */
    public static final String KIND_XP = "Mmo_Xp";

    /** MMO-owned kind: XP boost token drop. */
    public static final String KIND_BOOST_TOKEN = "Mmo_Boost_Token";

    /** Kind: skill-tree currency. */
    public static final String KIND_CURRENCY = "Currency";

    /** MMO-owned kind: ability modifier grant. */
    public static final String KIND_ABILITY_MOD = "Mmo_Ability_Mod";

    /** MMO-owned kind: skill-lamp voucher. */
    public static final String KIND_LAMP = "Mmo_Lamp";

    /** The MMO-owned canonical kind ids. */
    public static final List<String> MMO_KINDS =
            List.of(KIND_XP, KIND_BOOST_TOKEN, KIND_ABILITY_MOD, KIND_LAMP);

    /** Legacy lowercase kind id → canonical PascalCase kind id ({@link #canonicalKind}). */
    private static final Map<String, String> LEGACY_KIND_IDS = Map.ofEntries(
            Map.entry("command", KIND_COMMAND),
            Map.entry("mmo_command", KIND_COMMAND),
            Map.entry("xp", KIND_XP),
            Map.entry("boost_token", KIND_BOOST_TOKEN),
            Map.entry("currency", KIND_CURRENCY),
            Map.entry("mmo_currency", KIND_CURRENCY),
            Map.entry("ability_mod", KIND_ABILITY_MOD),
            Map.entry("item", "Item"),
            Map.entry("lootable", "Lootable"),
            Map.entry("stamped_item", "Stamped_Item"),
            Map.entry("effect", "Effect"),
            Map.entry("droplist", "Droplist"));

    // -----------------------------------------------------------------------
    // Parameter keys — all-lowercase.
    // -----------------------------------------------------------------------

    /** Console-command string. */
    public static final String P_COMMAND = "command";
    /** Console-command {@link RunAs run-as} target. */
    public static final String P_RUN_AS = "runas";
    /** Console-command deferred dispatch delay, in ticks. */
    public static final String P_DELAY_TICKS = "delayticks";
    /** Console-command flag — whether a grant without an online target is queued. */
    public static final String P_QUEUE_IF_OFFLINE = "queueifoffline";
    /** Authored title i18n key. */
    public static final String P_TITLE_KEY = "titlekey";
    /** Authored reward description i18n key. */
    public static final String P_DESCRIPTION_KEY = "descriptionkey";
    /** Authored reward icon id. */
    public static final String P_ICON = "icon";
    /** Authored literal reward display name. */
    public static final String P_DISPLAY_NAME = "displayname";
    /** Authored literal reward description. */
    public static final String P_DESCRIPTION = "description";
    /** Skill id a reward targets. */
    public static final String P_SKILL = "skill";
    /** Reward amount. */
    public static final String P_AMOUNT = "amount";
    /** Reward amount ceiling, inclusive; absent = the flat {@link #P_AMOUNT}. */
    public static final String P_AMOUNT_MAX = "amountmax";
    /** Reward multiplier. */
    public static final String P_MULTIPLIER = "multiplier";
    /** Reward duration in minutes. */
    public static final String P_DURATION_MINUTES = "durationminutes";
    /** Canonical currency-id key. */
    public static final String P_CURRENCY = "currency";
    /** Legacy spelling of {@link #P_CURRENCY}, still read as a fallback by {@link #currencyId}. */
    public static final String P_CURRENCY_ID = "currencyid";
    /** Ability-mod id. */
    public static final String P_MOD_ID = "modid";
    /** Lamp voucher — how many skills the grant offers (refused outside 1..10). */
    public static final String P_PICKS = "picks";
    /** Lamp voucher — the skill pool the offer picks from, parsed by {@link SkillLampPool}. */
    public static final String P_SKILLS = "skills";
    /** Item id keys — canonical first, legacy second. */
    private static final String[] P_ITEM = {"item", "id"};
    /** Item count keys — canonical first, legacy second. */
    private static final String[] P_COUNT = {"count", "quantity"};
    /** The caller-stamped grant-log source — a stamp value, not an authored key. */
    public static final String P_SOURCE = "source";

    /** How a console-command reward runs, parsed from {@link #P_RUN_AS}. An unknown/blank value is
     *  {@link #CONSOLE}. */
    public enum RunAs {
        /** Dispatch as the console. The default. */
        CONSOLE,
        /** Run as the target player. */
        PLAYER;

        /** Tolerant parse — {@code null} or an unknown token → {@link #CONSOLE}. */
        @Nonnull
        public static RunAs fromString(@Nullable final String s) {
            // Null maps to the console target, the same as an unknown token.
            if (s == null) return CONSOLE;
            try {
                // The value is trimmed and uppercased with the root locale, so " player " parses
                // as PLAYER under any default locale.
                return valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return CONSOLE;
            }
        }
    }

    /**
     * This class holds only static helpers and is never instantiated.
     */
    private RewardSpecs() {}

    // -----------------------------------------------------------------------
    // Kind helpers.
    // -----------------------------------------------------------------------

    /**
     * Canonical kind id for {@code kind}: trimmed, and a legacy lowercase id folded to its
     * canonical PascalCase id. Other ids pass through trimmed.
     */
    @Nonnull
    public static String canonicalKind(@Nullable final String kind) {
        // Null maps to "", which matches no kind, so isKind and refusalReason treat it as an
        // unknown kind.
        if (kind == null) return "";
        final String trimmed = kind.trim();
        // The lookup lowercases the key, so "Command", "COMMAND" and "command" all fold to the
        // same canonical id. An id with no legacy entry keeps its authored case, trimmed.
        final String folded = LEGACY_KIND_IDS.get(trimmed.toLowerCase(Locale.ROOT));
        return folded != null ? folded : trimmed;
    }

    /** Legacy param key → canonical param key ({@link #canonicalParamKey}). */
    private static final Map<String, String> LEGACY_PARAM_KEYS = Map.of(
            P_CURRENCY_ID, P_CURRENCY,
            "namekey", P_TITLE_KEY);

    /**
     * Canonical param key for {@code key}: trimmed + folded to lowercase, and a legacy spelling
     * ({@code currencyid}/{@code namekey}) folded to the current canonical key.
     */
    @Nonnull
    public static String canonicalParamKey(@Nullable final String key) {
        if (key == null) return "";
        // Every key is lowercased before the legacy lookup, so "CurrencyId" and "currencyid" both
        // become "currency".
        final String folded = key.trim().toLowerCase(Locale.ROOT);
        final String legacy = LEGACY_PARAM_KEYS.get(folded);
        return legacy != null ? legacy : folded;
    }

    /** Canonical kind id of {@code spec}. */
    @Nonnull
    public static String kindOf(@Nonnull final RewardSpec spec) {
        return canonicalKind(spec.kind());
    }

    /** True when {@code spec} names the given kind (canonical, case-insensitive compare). */
    public static boolean isKind(@Nonnull final RewardSpec spec, @Nonnull final String kind) {
        // Both sides are canonicalized, so a legacy lowercase id and its PascalCase form compare
        // equal.
        return canonicalKind(spec.kind()).equalsIgnoreCase(canonicalKind(kind));
    }

    /** True when {@code kind} is one of this mod's own kinds ({@link #MMO_KINDS}). */
    public static boolean isMmoKind(@Nullable final String kind) {
        if (kind == null) return false;
        final String canonical = canonicalKind(kind);
        for (final String mine : MMO_KINDS) {
            if (mine.equalsIgnoreCase(canonical)) return true;
        }
        return false;
    }

    /**
     * True when the kind can be paid: an MMO-owned id, or a kind registered in the shared
     * {@link RewardKinds#shared()} registry that is not {@link #isPassOnly pass-only}.
     */
    public static boolean isPayable(@Nullable final String kind) {
        // A null or blank kind is never payable and never reaches the registry lookup.
        if (kind == null || kind.isBlank()) return false;
        final String canonical = canonicalKind(kind);
        // The && binds tighter than ||, so the pass-only exclusion applies only to registry kinds.
        // An MMO-owned kind is payable even if the registry also marks it pass-only.
        return isMmoKind(canonical) || RewardKinds.shared().isRegistered(canonical)
                && !isPassOnly(canonical);
    }

    /**
     * True when the shared registry resolves {@code kind} to a
     * {@link CollectingRewardKind} collector.
     */
    public static boolean isPassOnly(@Nullable final String kind) {
        if (kind == null || kind.isBlank()) return false;
        return CollectingRewardKind.collectorOf(RewardKinds.shared(), canonicalKind(kind)) != null;
    }

    /**
     * Why {@code spec} is refused, or null when it is accepted. Only the command, currency,
     * ability-mod and lamp kinds have required params; any other kind is never refused here.
     */
    @Nullable
    public static String refusalReason(@Nonnull final RewardSpec spec) {
        final String kind = kindOf(spec);
        // The command accessor returns "" when the param is absent, so isEmpty covers a missing
        // command. A command made only of whitespace still passes this check.
        if (KIND_COMMAND.equals(kind) && command(spec).isEmpty()) {
            return "COMMAND reward without a command";
        }
        // The amount must be strictly positive. An amount of 0, whether unset or malformed,
        // refuses the currency reward, as does a missing id under both the canonical and legacy
        // keys.
        if (KIND_CURRENCY.equals(kind) && (currencyId(spec) == null || amount(spec) <= 0)) {
            return "CURRENCY reward missing currencyId or amount<=0";
        }
        if (KIND_ABILITY_MOD.equals(kind) && modId(spec) == null) {
            return "ABILITY_MOD reward missing modId";
        }
        // This is the only kind check that ignores case. The other branches compare with equals
        // against the canonical id.
        if (KIND_LAMP.equalsIgnoreCase(kind)) return lampRefusal(spec);
        return null;
    }

    /**
     * The lamp voucher's invariants: an {@link #P_AMOUNT amount} of at least 1, a
     * {@link #P_PICKS picks} count in {@code 1..10} (absent counts as 1), and a
     * {@link #P_SKILLS skills} pool that {@link SkillLampPool} accepts for that pick count.
     */
    @Nullable
    private static String lampRefusal(@Nonnull final RewardSpec spec) {
        if (amount(spec) < 1) return "LAMP reward needs an Amount of at least 1";
        // An absent picks param counts as 1, but a present value that doesn't parse falls back to
        // 0 and is refused. So "Picks: abc" is rejected rather than treated as 1.
        final long p = spec.param(P_PICKS) == null ? 1L : whole(spec, P_PICKS, 0L);
        if (p < 1L || p > 10L) {
            return "LAMP reward needs Picks from 1 to 10, not '" + spec.param(P_PICKS) + "'";
        }
        final var pool = SkillLampPool.parse(spec.param(P_SKILLS));
        // The cast is safe because p has already been checked to lie in 1..10.
        final String poolReason = pool.refusal((int) p);
        return poolReason == null ? null : "LAMP reward: " + poolReason;
    }

    /**
     * The lamp voucher's {@link #P_PICKS} pick count (default 1), clamped to {@code 0..Integer.MAX_VALUE}.
     */
    public static int picks(@Nonnull final RewardSpec spec) {
        // Unlike lampRefusal, an unparseable picks value falls back to 1 here. The clamp keeps a
        // long outside int range from wrapping when cast.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, whole(spec, P_PICKS, 1L)));
    }

    /** The skill {@link SkillLampPool pool} a lamp voucher offers from, parsed from {@link #P_SKILLS}. */
    @Nonnull
    public static SkillLampPool lampPool(
            @Nonnull final RewardSpec spec) {
        return SkillLampPool.parse(spec.param(P_SKILLS));
    }

    // -----------------------------------------------------------------------
    // Shared JSON parse surface.
    // -----------------------------------------------------------------------

    /**
     * This mod's reward-spec parse surface: {@link RewardJson} wired to {@link #canonicalKind},
     * {@link #canonicalParamKey}, {@link #refusalReason} and a {@code SafeLog.warn} sink.
     */
    private static final RewardJson JSON = RewardJson.using(
            RewardSpecs::canonicalKind, RewardSpecs::canonicalParamKey, RewardSpecs::refusalReason,
            SafeLog::warn);

    /**
     * Shared, pre-wired parse surface. Every call returns the same instance.
     */
    @Nonnull
    public static RewardJson json() { return JSON; }

    // -----------------------------------------------------------------------
    // Console-command (KIND_COMMAND) param accessors.
    // -----------------------------------------------------------------------

    /** The console command ({@code command} param), {@code ""} when absent. */
    @Nonnull
    public static String command(@Nonnull final RewardSpec spec) {
        return spec.paramOr(P_COMMAND, "");
    }

    /** Who to run as ({@code runas} param), blank/unknown → {@link RunAs#CONSOLE}. */
    @Nonnull
    public static RunAs runAs(@Nonnull final RewardSpec spec) {
        return RunAs.fromString(spec.param(P_RUN_AS));
    }

    /** Deferred dispatch delay in ticks ({@code delayticks} param), {@code 0} when absent. */
    public static int delayTicks(@Nonnull final RewardSpec spec) {
        // This cast is not clamped, so a delay outside the int range wraps.
        return (int) whole(spec, P_DELAY_TICKS, 0L);
    }

    /** Queue-vs-skip when no online target is resolved ({@code queueifoffline} param); absent → false. */
    public static boolean queueIfOffline(@Nonnull final RewardSpec spec) {
        return spec.flagParam(P_QUEUE_IF_OFFLINE, false);
    }

    // -----------------------------------------------------------------------
    // Presentation / grant-target accessors.
    // -----------------------------------------------------------------------

    /** The {@link #P_TITLE_KEY title} key, or null. */
    @Nullable
    public static String titleKey(@Nonnull final RewardSpec spec) {
        return blankToNull(spec.param(P_TITLE_KEY));
    }

    /** The authored description i18n key ({@link #P_DESCRIPTION_KEY}), or null. */
    @Nullable
    public static String descriptionKey(@Nonnull final RewardSpec spec) {
        return blankToNull(spec.param(P_DESCRIPTION_KEY));
    }

    /** The authored reward icon id ({@link #P_ICON}), or null. */
    @Nullable
    public static String icon(@Nonnull final RewardSpec spec) {
        return blankToNull(spec.param(P_ICON));
    }

    /** The authored literal display name ({@link #P_DISPLAY_NAME}), or null. */
    @Nullable
    public static String displayName(@Nonnull final RewardSpec spec) {
        return blankToNull(spec.param(P_DISPLAY_NAME));
    }

    /** The authored literal description ({@link #P_DESCRIPTION}), or null. */
    @Nullable
    public static String description(@Nonnull final RewardSpec spec) {
        return blankToNull(spec.param(P_DESCRIPTION));
    }

    /** The {@link #P_SKILL target skill id}, or null. */
    @Nullable
    public static String skill(@Nonnull final RewardSpec spec) {
        return blankToNull(spec.param(P_SKILL));
    }

    /** The {@link #P_AMOUNT amount} as a signed int, clamped. */
    public static int amount(@Nonnull final RewardSpec spec) {
        // A missing or malformed amount is 0. Values past the int range are pinned to its limits
        // rather than wrapped: 3000000000 becomes 2147483647.
        return (int) clamp(whole(spec, P_AMOUNT, 0));
    }

    /** The {@link #P_AMOUNT_MAX amount ceiling}, clamped, or null when the reward is flat. */
    @Nullable
    public static Integer amountMax(@Nonnull final RewardSpec spec) {
        // Absence is checked on the raw param, so a present but malformed amountMax returns 0
        // instead of null.
        if (spec.param(P_AMOUNT_MAX) == null) return null;
        return (int) clamp(whole(spec, P_AMOUNT_MAX, 0));
    }

    /**
     * Roll an amount: a null or not-greater {@code amountMax} yields the flat {@code amount} without
     * touching {@code sample}; otherwise one sampled double maps onto the inclusive span:
     * {@code amount + clamp(floor(sample * (max - amount + 1)), 0, span - 1)}.
     */
    public static long rollAmount(final long amount,
            @Nullable final Integer amountMax, @Nonnull final DoubleSupplier sample) {
        // A null ceiling, or one at or below the floor, means a flat reward, and the sample is
        // never drawn. For example, amount 5 with amountMax 5 returns 5 without calling the
        // supplier.
        if (amountMax == null || amountMax <= amount) return amount;
        // Adding 1 makes the range inclusive. For amount 3 and max 7 the span is 5, so the offsets
        // run from 0 to 4 and the results from 3 to 7.
        final long span = amountMax - amount + 1L;
        long offset = (long) (sample.getAsDouble() * span);
        // The two bounds keep a sample outside [0, 1) inside the span. For example, a sample of
        // exactly 1.0 with span 5 gives offset 5, which is pulled back to 4.
        if (offset < 0L) offset = 0L;
        if (offset >= span) offset = span - 1L;
        return amount + offset;
    }

    /** The {@link #P_MULTIPLIER multiplier}, {@code 0d} when unset/malformed. */
    public static double multiplier(@Nonnull final RewardSpec spec) {
        return spec.doubleParam(P_MULTIPLIER, 0d);
    }

    /** The {@link #P_DURATION_MINUTES duration in minutes}. */
    public static int durationMinutes(@Nonnull final RewardSpec spec) {
        return (int) whole(spec, P_DURATION_MINUTES, 0L);
    }

    /**
     * The currency id — canonical {@link #P_CURRENCY currency}, else the legacy
     * {@link #P_CURRENCY_ID currencyid}, or null.
     */
    @Nullable
    public static String currencyId(@Nonnull final RewardSpec spec) {
        // The canonical key wins. The legacy key is read only when the canonical one is missing or
        // blank.
        final String canonical = blankToNull(spec.param(P_CURRENCY));
        return canonical != null ? canonical : blankToNull(spec.param(P_CURRENCY_ID));
    }

    /** The ability-mod id ({@link #P_MOD_ID}), or null. */
    @Nullable
    public static String modId(@Nonnull final RewardSpec spec) {
        return blankToNull(spec.param(P_MOD_ID));
    }

    /**
     * The item id — canonical {@code item}, else the legacy {@code id}, of an Item/Stamped_Item
     * spec, else null.
     */
    @Nullable
    public static String itemId(@Nonnull final RewardSpec spec) {
        // Only Item and Stamped_Item specs have an item id. Any other kind returns null even if an
        // "item" param is present.
        if (!isKind(spec, "Item")
                && !isKind(spec, "Stamped_Item")) {
            return null;
        }
        // Keys are tried in order, canonical before legacy, and a blank value falls through to the
        // next key.
        for (final String key : P_ITEM) {
            final String value = blankToNull(spec.param(key));
            if (value != null) return value;
        }
        return null;
    }

    /**
     * The item count — canonical {@code count}, else legacy {@code quantity}, default 1 when neither
     * is authored. Clamped non-negative.
     */
    public static int count(@Nonnull final RewardSpec spec) {
        for (final String key : P_COUNT) {
            // The first key present wins even if its value is malformed; a malformed count reads
            // as 1. Negative counts are clamped to 0.
            if (spec.param(key) != null) {
                return (int) Math.max(0, Math.min(Integer.MAX_VALUE, whole(spec, key, 1L)));
            }
        }
        // With neither key authored, the count defaults to a single item.
        return 1;
    }

    /** The caller-stamped {@link #P_SOURCE source}, or {@code fallback} when absent. */
    @Nonnull
    public static String source(@Nonnull final RewardSpec spec, @Nonnull final String fallback) {
        final String source = blankToNull(spec.param(P_SOURCE));
        return source != null ? source : fallback;
    }

    /** A whole-number param as a long, via {@link RewardSpec#longParam}. */
    private static long whole(@Nonnull final RewardSpec spec, @Nonnull final String key, final long fallback) {
        return spec.longParam(key, fallback);
    }

    /** Clamp a signed long into int range for API fields that are int-typed. */
    private static long clamp(final long value) {
        return Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /** {@code null} for a {@code null}/blank value, else the value. */
    @Nullable
    private static String blankToNull(@Nullable final String value) {
        // Whitespace-only values count as absent, just like null.
        return (value == null || value.isBlank()) ? null : value;
    }

    // -----------------------------------------------------------------------
    // View-back — canonical lowercase params mapped back to their authored spellings.
    // -----------------------------------------------------------------------

    /** Canonical lowercase param key → authored spelling. */
    private static final Map<String, String> AUTHORED_SPELLING = Map.ofEntries(
            Map.entry(P_COMMAND, "command"),
            Map.entry(P_RUN_AS, "runAs"),
            Map.entry(P_DELAY_TICKS, "delayTicks"),
            Map.entry(P_QUEUE_IF_OFFLINE, "queueIfOffline"),
            Map.entry(P_TITLE_KEY, "titleKey"),
            Map.entry(P_DESCRIPTION_KEY, "descriptionKey"),
            Map.entry(P_ICON, "icon"),
            Map.entry(P_DISPLAY_NAME, "displayName"),
            Map.entry(P_DESCRIPTION, "description"),
            Map.entry(P_SKILL, "skill"),
            Map.entry(P_AMOUNT, "amount"),
            Map.entry(P_AMOUNT_MAX, "amountMax"),
            Map.entry(P_MULTIPLIER, "multiplier"),
            Map.entry(P_DURATION_MINUTES, "durationMinutes"),
            Map.entry(P_CURRENCY, "Currency"),
            Map.entry(P_CURRENCY_ID, "currencyId"),
            Map.entry(P_MOD_ID, "modId"));

    /** The authored spelling a canonical param key goes out under. Unknown keys pass through unchanged. */
    @Nonnull
    public static String authoredSpelling(@Nonnull final String canonicalKey) {
        // Keys missing from the map, such as the item and lamp keys, go out in their canonical
        // lowercase form.
        return AUTHORED_SPELLING.getOrDefault(canonicalKey, canonicalKey);
    }

    /**
     * The spec's params under their authored spellings, with the caller-stamped
     * {@link RewardSpecs#P_SOURCE source} dropped.
     */
    @Nonnull
    public static Map<String, String> authoredParams(@Nonnull final RewardSpec spec) {
        final Map<String, String> out = new LinkedHashMap<>();
        spec.params().forEach((key, value) -> {
            // The source is stamped by the caller and was never authored, so it is left out of the
            // authored view.
            if (!P_SOURCE.equals(key)) out.put(authoredSpelling(key), value);
        });
        return out;
    }

    // -----------------------------------------------------------------------
    // Construction.
    // -----------------------------------------------------------------------

    /** A fluent, canonicalizing builder for one {@link RewardSpec}. */
    @Nonnull
    public static Builder builder(@Nonnull final String kind) {
        return new Builder(kind);
    }

    /**
     * Fluent canonicalizing builder for a {@link RewardSpec}. The kind and every param key are
     * canonicalized; null/empty values are dropped.
     */
    public static final class Builder {
        private final String kind;
        private final Map<String, String> params = new LinkedHashMap<>();

        private Builder(@Nonnull final String kind) {
            // The kind is canonicalized once here, so build always emits the canonical id.
            this.kind = canonicalKind(kind);
        }

        /** Set one param. The key is canonicalized (legacy → canonical); null/empty values are dropped. */
        @Nonnull
        public Builder param(@Nonnull final String key, @Nullable final String value) {
            // Only null and empty values are dropped. A whitespace-only value is kept, and the
            // accessors then read it as absent.
            if (value != null && !value.isEmpty()) {
                // The key is canonicalized, so a later legacy or differently cased key replaces an
                // earlier value stored under the same canonical key.
                params.put(canonicalParamKey(key), value);
            }
            return this;
        }

        // --- Console-command accessors (KIND_COMMAND) ---

        @Nonnull public Builder command(@Nullable final String v) { return param(P_COMMAND, v); }
        /**
         * A null run-as drops the param, and runAs then reads back as CONSOLE.
         */
        @Nonnull public Builder runAs(@Nullable final RunAs v) { return param(P_RUN_AS, v == null ? null : v.name()); }
        /**
         * Zero and negative delays are not stored, and the delay accessor reads them back as 0.
         */
        @Nonnull public Builder delayTicks(final int v) { return v > 0 ? param(P_DELAY_TICKS, Integer.toString(v)) : this; }
        /**
         * This value is always stored, because Boolean.toString never returns empty. Every built
         * spec carries an explicit queue flag.
         */
        @Nonnull public Builder queueIfOffline(final boolean v) { return param(P_QUEUE_IF_OFFLINE, Boolean.toString(v)); }

        @Nonnull public Builder titleKey(@Nullable final String v) { return param(P_TITLE_KEY, v); }
        @Nonnull public Builder descriptionKey(@Nullable final String v) { return param(P_DESCRIPTION_KEY, v); }
        @Nonnull public Builder icon(@Nullable final String v) { return param(P_ICON, v); }
        @Nonnull public Builder displayName(@Nullable final String v) { return param(P_DISPLAY_NAME, v); }
        @Nonnull public Builder description(@Nullable final String v) { return param(P_DESCRIPTION, v); }
        @Nonnull public Builder skill(@Nullable final String v) { return param(P_SKILL, v); }

        /**
         * Zero means unset, so an explicit 0 amount cannot be stored. Negative amounts are kept.
         */
        @Nonnull public Builder amount(final int v) { return v != 0 ? param(P_AMOUNT, Integer.toString(v)) : this; }
        /**
         * A stored ceiling of 0 is dropped too, so amountMax reads back as null and the reward is
         * flat.
         */
        @Nonnull public Builder amountMax(final int v) { return v != 0 ? param(P_AMOUNT_MAX, Integer.toString(v)) : this; }
        @Nonnull public Builder multiplier(final double v) { return v != 0d ? param(P_MULTIPLIER, Double.toString(v)) : this; }
        @Nonnull public Builder durationMinutes(final int v) { return v != 0 ? param(P_DURATION_MINUTES, Integer.toString(v)) : this; }
        /**
         * Writes to the canonical "currency" key, never to the legacy "currencyid".
         */
        @Nonnull public Builder currencyId(@Nullable final String v) { return param(P_CURRENCY, v); }
        @Nonnull public Builder modId(@Nullable final String v) { return param(P_MOD_ID, v); }

        /** Assemble the spec. */
        @Nonnull
        public RewardSpec build() {
            return RewardSpec.of(kind, params);
        }
    }

    // -----------------------------------------------------------------------
    // Codec.
    // -----------------------------------------------------------------------

    /**
     * A codec-loaded reward draft, normalized via {@link #toSpec} onto a canonical
     * {@link RewardSpec}. {@link #params} carries any extra raw params.
     */
    public static final class Draft {
        String type;
        String command;
        String runAs;
        Integer delayTicks;
        Boolean queueIfOffline;
        String titleKey;
        String descriptionKey;
        String icon;
        String displayName;
        String description;
        String skill;
        Integer amount;
        Integer amountMax;
        Double multiplier;
        Integer durationMinutes;
        String currencyId;
        String modId;
        Map<String, String> params;

        /**
         * Normalize to a canonical spec, or null when {@link #refusalReason} refuses it. A blank
         * {@code type} becomes {@link #KIND_COMMAND}; an absent {@code queueIfOffline} takes
         * {@code defaultQueueIfOffline}.
         */
        @Nullable
        public RewardSpec toSpec(final boolean defaultQueueIfOffline) {
            // A missing or blank Type defaults to the command kind, so a draft with only a Command
            // field still builds a command reward.
            final Builder b = builder(type == null || type.isBlank() ? KIND_COMMAND : type);
            // Raw params go in first, so the typed fields that follow overwrite any raw param with
            // the same canonical key. For example, a raw "currencyid" and a typed CurrencyId both
            // land on "currency", and the typed one wins.
            if (params != null) params.forEach(b::param);
            b.command(command)
                    .param(P_RUN_AS, runAs)
                    .titleKey(titleKey)
                    .descriptionKey(descriptionKey)
                    .icon(icon)
                    .displayName(displayName)
                    .description(description)
                    .skill(skill)
                    .currencyId(currencyId)
                    .modId(modId)
                    .queueIfOffline(queueIfOffline == null ? defaultQueueIfOffline : queueIfOffline);
            // The numeric fields go through the typed setters, which drop zero or non-positive
            // values. An authored DelayTicks of 0 or Amount of 0 therefore leaves the param unset
            // instead of storing "0".
            if (delayTicks != null) b.delayTicks(delayTicks);
            if (amount != null) b.amount(amount);
            if (amountMax != null) b.amountMax(amountMax);
            if (multiplier != null) b.multiplier(multiplier);
            if (durationMinutes != null) b.durationMinutes(durationMinutes);
            // The refusal check runs on the built spec, so it sees the canonical kind and keys. A
            // legacy "currency" Type with a legacy "currencyid" param is checked the same way as
            // the canonical spelling.
            final RewardSpec spec = b.build();
            // A spec missing a required param is dropped rather than emitted as an inert card.
            return refusalReason(spec) == null ? spec : null;
        }
    }

    /** Codec for {@link Draft}; every field is optional. */
    public static final BuilderCodec<Draft> CODEC = BuilderCodec
            .builder(Draft.class, Draft::new)
            .append(new KeyedCodec<>("Type", Codec.STRING, false), (d, v) -> d.type = v, d -> d.type).add()
            .append(new KeyedCodec<>("Command", Codec.STRING, false), (d, v) -> d.command = v, d -> d.command).add()
            .append(new KeyedCodec<>("RunAs", Codec.STRING, false), (d, v) -> d.runAs = v, d -> d.runAs).add()
            .append(new KeyedCodec<>("DelayTicks", Codec.INTEGER, false), (d, v) -> d.delayTicks = v, d -> d.delayTicks).add()
            .append(new KeyedCodec<>("QueueIfOffline", Codec.BOOLEAN, false), (d, v) -> d.queueIfOffline = v, d -> d.queueIfOffline).add()
            .append(new KeyedCodec<>("TitleKey", Codec.STRING, false), (d, v) -> d.titleKey = v, d -> d.titleKey).add()
            .append(new KeyedCodec<>("DescriptionKey", Codec.STRING, false), (d, v) -> d.descriptionKey = v, d -> d.descriptionKey).add()
            .append(new KeyedCodec<>("Icon", Codec.STRING, false), (d, v) -> d.icon = v, d -> d.icon).add()
            .append(new KeyedCodec<>("DisplayName", Codec.STRING, false), (d, v) -> d.displayName = v, d -> d.displayName).add()
            .append(new KeyedCodec<>("Description", Codec.STRING, false), (d, v) -> d.description = v, d -> d.description).add()
            .append(new KeyedCodec<>("Skill", Codec.STRING, false), (d, v) -> d.skill = v, d -> d.skill).add()
            .append(new KeyedCodec<>("Amount", Codec.INTEGER, false), (d, v) -> d.amount = v, d -> d.amount).add()
            .append(new KeyedCodec<>("AmountMax", Codec.INTEGER, false), (d, v) -> d.amountMax = v, d -> d.amountMax).add()
            .append(new KeyedCodec<>("Multiplier", Codec.DOUBLE, false), (d, v) -> d.multiplier = v, d -> d.multiplier).add()
            .append(new KeyedCodec<>("DurationMinutes", Codec.INTEGER, false), (d, v) -> d.durationMinutes = v, d -> d.durationMinutes).add()
            .append(new KeyedCodec<>("CurrencyId", Codec.STRING, false), (d, v) -> d.currencyId = v, d -> d.currencyId).add()
            .append(new KeyedCodec<>("ModId", Codec.STRING, false), (d, v) -> d.modId = v, d -> d.modId).add()
            .append(new KeyedCodec<Map<String, String>>("Params", new MapCodec<>(Codec.STRING, LinkedHashMap::new), false),
                    (d, v) -> d.params = v, d -> d.params).add()
            .build();
}
