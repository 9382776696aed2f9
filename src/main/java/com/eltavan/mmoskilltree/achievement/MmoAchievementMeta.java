package com.eltavan.mmoskilltree.achievement;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.eltavan.common.progress.asset.ContentMeta;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This pack's meaning for an achievement, read from its definition's
 * {@code Meta.mmoskilltree} block.
 *
 * <p>Decoded with {@link #CODEC}; a key under {@code Meta.mmoskilltree} that this
 * class does not name is reported with a warning and otherwise ignored.
 */
public final class MmoAchievementMeta {

    /** The {@code Meta} namespace this class owns. */
    public static final String NAMESPACE = "mmoskilltree";

    /** Only the first player on the server may earn it. */
    @Nullable
    protected Boolean serverFirst;

    /**
     * A feat of strength: kept off the list until earned, and celebrated when it is.
     * The same as the shared schema's {@code Listing.Feat}.
     */
    @Nullable
    protected Boolean feat;

    /**
     * Server feature ids that must ALL be enabled for the achievement to exist on this
     * server. For either-or gates author a top-level {@code Requires} factor on
     * {@code mmoskilltree:feature} instead.
     */
    @Nullable
    protected String[] feature;

    /** Only count progress while the player is playing this class. */
    @Nullable
    protected String classRequired;

    /** The version this stopped being earnable in, shown on the listing. */
    @Nullable
    protected String legacySince;

    /** The server-wide broadcast on completion. */
    @Nullable
    protected Announce announce;

    /**
     * Author once, get one per skill: either one achievement per skill
     * ({@link PerSkill#idPattern}) or one criterion per skill inside this
     * achievement ({@link PerSkill#criterion}).
     */
    @Nullable
    protected PerSkill perSkill;

    /**
     * Every key is optional; the false flag marks it as not required. An absent key leaves its
     * field null, and the getters below turn that into false, empty or null.
     */
    public static final BuilderCodec<MmoAchievementMeta> CODEC =
            BuilderCodec.builder(MmoAchievementMeta.class, MmoAchievementMeta::new)
                    .append(new KeyedCodec<>("ServerFirst", Codec.BOOLEAN, false),
                            (o, v) -> o.serverFirst = v, o -> o.serverFirst)
                    .documentation("Only the first player on the server may earn it: a race. "
                            + "Everybody else keeps their progress and is told, once, that they were beaten.")
                    .add()
                    .append(new KeyedCodec<>("Feat", Codec.BOOLEAN, false),
                            (o, v) -> o.feat = v, o -> o.feat)
                    .documentation("A feat of strength: celebrated, and kept off the list until earned, "
                            + "for something retired or exceptional. The same as the shared schema's "
                            + "Listing.Feat. It changes only where it is listed: its points still count "
                            + "toward a total unless Scoring.CountsTowardTotal is false beside it, "
                            + "which a retired feat authors so a total stays comparable between a "
                            + "long-standing player and a new one.")
                    .add()
                    .append(new KeyedCodec<>("Feature", Codec.STRING_ARRAY, false),
                            (o, v) -> o.feature = v, o -> o.feature)
                    .documentation("Server feature ids that must ALL be switched on for the "
                            + "achievement to exist here (\"mastery\", \"bounty\", \"taming\"). With "
                            + "one off it is hidden and cannot progress, because it is not content this "
                            + "server has. Equivalent to a top-level Requires factor on "
                            + "mmoskilltree:feature, which is the form to use when a feature is one arm "
                            + "of an either-or.")
                    .add()
                    .append(new KeyedCodec<>("Class", Codec.STRING, false),
                            (o, v) -> o.classRequired = v, o -> o.classRequired)
                    .documentation("Only count progress while the player is playing this class. "
                            + "Switching class does not lose what they already did; it simply stops adding.")
                    .add()
                    .append(new KeyedCodec<>("LegacySince", Codec.STRING, false),
                            (o, v) -> o.legacySince = v, o -> o.legacySince)
                    .documentation("The version this stopped being earnable in, shown on the listing so "
                            + "a player can tell a retired achievement from one they have simply not got "
                            + "to.")
                    .add()
                    .append(new KeyedCodec<>("Announce", Announce.CODEC, false),
                            (o, v) -> o.announce = v, o -> o.announce)
                    .documentation("The server-wide broadcast when somebody earns it. Save it for the "
                            + "handful worth interrupting everyone for.")
                    .add()
                    .append(new KeyedCodec<>("PerSkill", PerSkill.CODEC, false),
                            (o, v) -> o.perSkill = v, o -> o.perSkill)
                    .documentation("Write it once, get one for every skill the server actually runs.")
                    .add()
                    .build();

    /**
     * Null when the definition has no Meta.mmoskilltree block or decoding yields nothing. Each
     * unknown key under the namespace produces one warning naming the achievement id.
     */
    @Nullable
    public static MmoAchievementMeta of(@Nonnull com.eltavan.common.achievement.asset.AchievementDefinition src) {
        return ContentMeta.decode(src.meta(), NAMESPACE, CODEC,
                key -> SafeLog.warn("Achievement '" + src.id() + "' sets '" + key + "' under "
                        + "Meta." + NAMESPACE + ", which this mod has no knob for, so it does "
                        + "nothing. Check the spelling against the achievement Meta fields in CONTENT_PACKS.md."));
    }

    public boolean isServerFirst() {
        // Null, meaning unauthored, counts as false.
        return serverFirst != null && serverFirst;
    }

    public boolean isFeat() {
        return feat != null && feat;
    }

    /** Required feature ids, trimmed and lowercased. Empty = always on. */
    @Nonnull
    public List<String> featureList() {
        // Blank entries are dropped. An empty result puts no feature gate on the achievement. For
        // example, [" Mastery ", "", null] gives ["mastery"].
        return lowerList(feature);
    }

    /** The one class this counts under, lowercased, or null for any. */
    @Nullable
    public String getClassRequired() {
        // Blank is treated as unauthored. The value is trimmed first, then lowercased with
        // Locale.ROOT, so results do not depend on the server locale.
        String trimmed = blankToNull(classRequired);
        return trimmed == null ? null : trimmed.toLowerCase(Locale.ROOT);
    }

    /** The version this stopped being earnable in, or null. Display only. */
    @Nullable
    public String getLegacySince() {
        return blankToNull(legacySince);
    }

    /** The authored broadcast block, or null for nothing to say out loud. */
    @Nullable
    public Announce getAnnounce() {
        return announce;
    }

    /**
     * The id pattern for a per-skill ladder - {@code "{skill}_10"} - or null when this
     * achievement is one fixed thing.
     */
    @Nullable
    public String skillIdPattern() {
        // Reads the field once into a local, so the null check and the use see the same object.
        PerSkill stencil = perSkill;
        return stencil == null ? null : blankToNull(stencil.idPattern);
    }

    /**
     * Whether the one criterion on this achievement is expanded into one per skill.
     */
    public boolean isCriterionPerSkill() {
        // An IdPattern and Criterion may both be authored. The two getters report each one
        // independently.
        return perSkill != null && perSkill.isCriterion();
    }

    /**
     * The server-wide broadcast for one unlock: a title line and a body line, each
     * as a translation key.
     */
    public static final class Announce {
        /**
         * The big line everyone sees, as a translation key so every player reads it in
         * their own language. Authoring it is what turns the broadcast on; without it
         * nothing is announced. {@code {0}} is the skill's name (for a per-skill ladder)
         * and {@code {1}} is the number the achievement asked for. A key no lang file
         * ships is shown as written, so a one-server broadcast nobody will translate can
         * put the sentence itself here.
         */
        @Nullable protected String titleKey;
        /**
         * The smaller line under it, as a translation key. {@code {0}} is who earned it
         * and {@code {1}} is the achievement's own title. Unauthored says so in the
         * usual words.
         */
        @Nullable protected String bodyKey;

        public static final BuilderCodec<Announce> CODEC =
                BuilderCodec.builder(Announce.class, Announce::new)
                        .append(new KeyedCodec<>("TitleKey", Codec.STRING, false),
                                (o, v) -> o.titleKey = v, o -> o.titleKey)
                        .documentation("The big line everyone sees, as a translation key so every "
                                + "player reads it in their own language. Authoring it is what turns "
                                + "the broadcast on; without it nothing is announced. {0} is the skill's "
                                + "name (for a per-skill ladder) and {1} is the number the achievement "
                                + "asked for. A key no lang file ships is shown as written, so a "
                                + "one-server broadcast nobody will translate can put the sentence "
                                + "itself here.")
                        .add()
                        .append(new KeyedCodec<>("BodyKey", Codec.STRING, false),
                                (o, v) -> o.bodyKey = v, o -> o.bodyKey)
                        .documentation("The smaller line under it, as a translation key. {0} is who "
                                + "earned it and {1} is the achievement's own title. Unauthored says so "
                                + "in the usual words.")
                        .add()
                        .build();

        /**
         * Blank keys read as null. A null title key means nothing is announced.
         */
        @Nullable public String getTitleKey() { return blankToNull(titleKey); }
        @Nullable public String getBodyKey() { return blankToNull(bodyKey); }
    }

    /** The stencil for a ladder of skill achievements. */
    public static final class PerSkill {

        /**
         * Stamp out ONE ACHIEVEMENT per skill, named by this pattern - {@code "{skill}_10"}
         * gives {@code mining_10}, {@code woodcutting_10}, and so on. Those ids are what
         * a player's progress is filed under, so keep them if you re-tune the ladder.
         * Each skill's rungs are spaced apart automatically, so the page reads skill by
         * skill.
         */
        @Nullable protected String idPattern;

        /**
         * Stamp out ONE CRITERION per skill inside this single achievement, from the
         * one criterion authored. The shape of "do it in every skill", which grows and
         * shrinks with the roster. Note that a server adding or removing a skill
         * re-points stored progress on it, since progress is filed by position.
         */
        @Nullable protected Boolean criterion;

        public static final BuilderCodec<PerSkill> CODEC =
                BuilderCodec.builder(PerSkill.class, PerSkill::new)
                        .append(new KeyedCodec<>("IdPattern", Codec.STRING, false),
                                (o, v) -> o.idPattern = v, o -> o.idPattern)
                        .documentation("Stamp out ONE ACHIEVEMENT per skill, named by this pattern - "
                                + "\"{skill}_10\" gives mining_10, woodcutting_10, and so on. Those "
                                + "ids are what a player's progress is filed under, so keep them if "
                                + "you re-tune the ladder. Each skill's rungs are spaced apart "
                                + "automatically, so the page reads skill by skill.")
                        .add()
                        .append(new KeyedCodec<>("Criterion", Codec.BOOLEAN, false),
                                (o, v) -> o.criterion = v, o -> o.criterion)
                        .documentation("Stamp out ONE CRITERION per skill inside this single "
                                + "achievement, from the one criterion authored. The shape of "
                                + "\"do it in every skill\", which grows and shrinks with the "
                                + "roster. Note that a server adding or removing a skill re-points "
                                + "stored progress on it, since progress is filed by position.")
                        .add()
                        .build();

        /**
         * Null, meaning unauthored, counts as false.
         */
        boolean isCriterion() {
            return criterion != null && criterion;
        }
    }

    @Nonnull
    private static List<String> lowerList(@Nullable String[] values) {
        if (values == null) {
            // Immutable empty list. The non-null path returns a mutable ArrayList.
            return List.of();
        }
        List<String> out = new ArrayList<>(values.length);
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                out.add(value.trim().toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    @Nullable
    private static String blankToNull(@Nullable String value) {
        // The result is trimmed, so "  x " gives "x" and "   " gives null.
        return (value == null || value.isBlank()) ? null : value.trim();
    }
}
