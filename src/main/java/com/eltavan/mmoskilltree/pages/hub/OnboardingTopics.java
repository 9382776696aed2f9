package com.eltavan.mmoskilltree.pages.hub;

import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.content.gate.MmoFeatures;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data library for the onboarding book. One {@link Topic} per MMO surface; only
 * {@link #visible()} topics are rendered as tabs. Core topics have no gate; the rest hide when
 * their feature is off, using {@link MmoFeatures#available} or the matching config switch.
 */
public final class OnboardingTopics {

    /** How the catalog preview for a topic renders. */
    public enum PreviewKind {
        /** Currency wallet strip. */
        WALLET,
        /** Single text panel + hero item. */
        GENERIC,
        /** Skill-cards grid. */
        SKILL_CARDS,
        /** Node-cards in the tree's own card language. */
        NODE_CARDS,
        /** Quest cards. */
        QUESTS,
        /** Achievement showcase. */
        ACHIEVEMENTS,
        /** Mastery-progress card. */
        MASTERY,
        /** Shop card grid. */
        SHOP,
        /** Bounty cards. */
        BOUNTIES
    }

    /**
     * Stand-ins for the catalog cards. Every field is optional.
     */
    public record PreviewSample(
            /** Hero / generic-preview item icon. */
            @Nullable String heroIcon,
            /** Skill id for the node-card preview icons. */
            @Nullable String nodeSkillId,
            /** Reward type for the node-card previews. */
            @Nullable SkillRewardType nodeRewardType,
            /** How many nodes are shown. */
            int nodeCount) {

        /** A sample that is just a hero item icon (GENERIC topics). */
        public static @Nonnull PreviewSample hero(@Nonnull String heroIcon) {
            // Leaves the node fields empty and nodeCount at 0, so a hero sample never asks for
            // node cards.
            return new PreviewSample(heroIcon, null, null, 0);
        }

        /** A node-card sample: two nodes of {@code skillId} with the given reward type. */
        public static @Nonnull PreviewSample nodes(@Nullable String skillId, @Nullable SkillRewardType rewardType) {
            // The node count is fixed at 2. Either argument may be null; the two topics in ALL
            // that use this pass a null skill id.
            return new PreviewSample(null, skillId, rewardType, 2);
        }
    }

    /** One onboarding tile + its tab. {@code titleKey} doubles as the tab label; {@code enabled} is
     *  its feature gate; {@code preview} picks the catalog-card mockup; {@code accent} is the tile's
     *  tint (hex {@code #rrggbb}). {@code motifTag} picks the motif glyph (null ⇒ none).
     *  {@code sample} carries the stand-ins described on {@link PreviewSample}. */
    public record Topic(@Nonnull String titleKey, @Nonnull String bodyKey, @Nonnull BooleanSupplier enabled,
                        @Nonnull PreviewKind preview, @Nonnull String accent, @Nullable String motifTag,
                        @Nullable PreviewSample sample) {
        /** Convenience: a generic-preview topic with a neutral accent (no sample). */
        public Topic(@Nonnull String titleKey, @Nonnull String bodyKey, @Nonnull BooleanSupplier enabled) {
            // Fills in GENERIC, the neutral "#6a8ab0" accent, no motif and no sample; only the
            // gate is left to the caller.
            this(titleKey, bodyKey, enabled, PreviewKind.GENERIC, "#6a8ab0", null, null);
        }

        /** Convenience: a preview topic with an accent, no motif and no sample. */
        public Topic(@Nonnull String titleKey, @Nonnull String bodyKey, @Nonnull BooleanSupplier enabled,
                     @Nonnull PreviewKind preview, @Nonnull String accent) {
            // Motif and sample are both null, so the renderer has to cope with a topic that has no
            // PreviewSample.
            this(titleKey, bodyKey, enabled, preview, accent, null, null);
        }

        /** Convenience: a preview topic carrying a sample but no motif. */
        public Topic(@Nonnull String titleKey, @Nonnull String bodyKey, @Nonnull BooleanSupplier enabled,
                     @Nonnull PreviewKind preview, @Nonnull String accent, @Nonnull PreviewSample sample) {
            // Motif is null here; a topic that needs both a motif and a sample must use the
            // canonical constructor.
            this(titleKey, bodyKey, enabled, preview, accent, null, sample);
        }
    }

    /** Ordered master catalog. Order here = tab order. */
    private static final List<Topic> ALL = List.of(
            new Topic("ui.onboarding.welcome.title",   "ui.onboarding.welcome.body",   () -> true,
                    PreviewKind.GENERIC, "#4a9eff", "MMO", PreviewSample.hero("Mmo_Menu_Scroll")),
            new Topic("ui.onboarding.menu.title",      "ui.onboarding.menu.body",      () -> true,
                    PreviewKind.SKILL_CARDS, "#4a9eff"),
            new Topic("ui.onboarding.skills.title",    "ui.onboarding.skills.body",    () -> true,
                    PreviewKind.SKILL_CARDS, "#4aff7f"),
            new Topic("ui.onboarding.skilltree.title", "ui.onboarding.skilltree.body", () -> true,
                    PreviewKind.NODE_CARDS, "#4a9eff", PreviewSample.nodes(null, null)),
            new Topic("ui.onboarding.quests.title",    "ui.onboarding.quests.body",    () -> true,
                    PreviewKind.QUESTS, "#ffaa4a"),
            new Topic("ui.onboarding.achievements.title", "ui.onboarding.achievements.body", () -> SkillConfig.getInstance().isAchievementsEnabled(),
                    PreviewKind.ACHIEVEMENTS, "#4acfff"),
            new Topic("ui.onboarding.abilities.title", "ui.onboarding.abilities.body", () -> MmoFeatures.available("Abilities"),
                    PreviewKind.NODE_CARDS, "#b380ff", PreviewSample.nodes(null, SkillRewardType.ABILITY_UNLOCK)),
            new Topic("ui.onboarding.mastery.title",   "ui.onboarding.mastery.body",   () -> MasteryConfig.getInstance().isAvailable(),
                    PreviewKind.MASTERY, "#4aff7f"),
            new Topic("ui.onboarding.currencies.title", "ui.onboarding.currencies.body", () -> MmoFeatures.available("Currency"),
                    PreviewKind.WALLET, "#ffcc44"),
            new Topic("ui.onboarding.bounties.title",  "ui.onboarding.bounties.body",  () -> MmoFeatures.available("Bounty"),
                    PreviewKind.BOUNTIES, "#ffcc4a"),
            new Topic("ui.onboarding.shop.title",      "ui.onboarding.shop.body",      () -> MmoFeatures.available("Shop"),
                    PreviewKind.SHOP, "#ffcc44"),
            new Topic("ui.onboarding.taming.title",    "ui.onboarding.taming.body",    () -> MmoFeatures.available("Taming"),
                    PreviewKind.GENERIC, "#4aff7f", "TAME", PreviewSample.hero("Egg_Spawner_Sheep")));

    /**
     * Static catalog only; never instantiated.
     */
    private OnboardingTopics() {
    }

    /** Topics whose feature gate is available, in catalog order (the live tab set). */
    @Nonnull
    public static List<Topic> visible() {
        // A fresh list on each call, so callers may change it without touching ALL.
        List<Topic> out = new ArrayList<>();
        // Iterating ALL keeps catalog order, which is the tab order; hidden topics just drop out
        // and leave no gap.
        for (Topic t : ALL) {
            // Each gate is evaluated on every call, so a config or feature change shows up the
            // next time the tabs are built. The first five topics always pass, so the result is
            // never empty.
            if (t.enabled().getAsBoolean()) {
                out.add(t);
            }
        }
        return out;
    }
}
