package com.eltavan.mmoskilltree.content.gate;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.factor.FactorCondition;
import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorRegistry;
import com.eltavan.common.factor.HytaleFactors;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.quest.QuestService;
import com.eltavan.mmoskilltree.skill.SkillLevelChannels;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factor conditions and the factor registry used to evaluate gates.
 * <p>The gate registry carries the portable Hytale factors plus overrides for
 * {@code hytale:stat}, {@code mmoskilltree:class}, {@code mmoskilltree:mastery_node},
 * {@code ziggfreedcommon:achievement_earned} and {@code ziggfreedcommon:quest_completed}.
 * Each override answers from the {@link GateSubject} payload and falls back to the live
 * registry when the payload cannot answer.
 */
public final class GateFactors {

    /** The class factor id. */
    public static final String FACTOR_CLASS = "mmoskilltree:class";

    /** Param separator for {@link #FACTOR_MASTERY_NODE}: {@code "<trackId>:<nodeId>"}. */
    public static final char MASTERY_NODE_SEPARATOR = ':';

    /** The mastery-node factor id. */
    public static final String FACTOR_MASTERY_NODE = "mmoskilltree:mastery_node";

    /**
     * Volatile so a registry published by one thread is seen fully built by others.
     */
    private static volatile FactorRegistry portable;
    private static volatile FactorRegistry gate;

    private GateFactors() {
    }

    /** {@code hytale:stat} at {@code >= level} on a skill's level channel. */
    @Nonnull
    public static FactorCondition skillLevel(@Nonnull String skillId, int level) {
        // The level is the minimum only; the max is null, so any higher value passes.
        return FactorCondition.of("hytale:stat", SkillLevelChannels.levelChannel(skillId), (double) level, null);
    }

    /** {@code hytale:stat} at {@code >= level} on the combat level. */
    @Nonnull
    public static FactorCondition combatLevel(int level) {
        return FactorCondition.of("hytale:stat", "MMO_CombatLevel", (double) level, null);
    }

    /** {@code hytale:stat} at {@code >= level} on the total level. */
    @Nonnull
    public static FactorCondition totalLevel(int level) {
        return FactorCondition.of("hytale:stat", "MMO_TotalLevel", (double) level, null);
    }

    /** {@code mmoskilltree:feature} — the feature holds. */
    @Nonnull
    public static FactorCondition feature(@Nonnull String featureId) {
        return FactorCondition.of("mmoskilltree:feature", featureId, 1.0, null);
    }

    /** {@code mmoskilltree:mastery_node} — the player owns node {@code nodeId} of track
     *  {@code trackId}. */
    @Nonnull
    public static FactorCondition masteryNode(@Nonnull String trackId, @Nonnull String nodeId) {
        return FactorCondition.of(FACTOR_MASTERY_NODE, masteryNodeParam(trackId, nodeId), 1.0, null);
    }

    /** {@code mmoskilltree:class} — the player's current class is {@code classId}. */
    @Nonnull
    public static FactorCondition classRequired(@Nonnull String classId) {
        return FactorCondition.of(FACTOR_CLASS, classId, 1.0, null);
    }

    /** {@code ziggfreedcommon:achievement_earned} — the achievement is unlocked. */
    @Nonnull
    public static FactorCondition achievement(@Nonnull String achievementId) {
        return FactorCondition.of("ziggfreedcommon:achievement_earned", achievementId, 1.0, null);
    }

    /** Pack the two halves of a {@code mmoskilltree:mastery_node} param. See {@link #masteryTrackOf}. */
    @Nonnull
    public static String masteryNodeParam(@Nonnull String trackId, @Nonnull String nodeId) {
        return trackId + MASTERY_NODE_SEPARATOR + nodeId;
    }

    /** The track half of a mastery-node param (before the first colon), or null when there is
     *  no colon or the track half is empty. */
    @Nullable
    public static String masteryTrackOf(@Nullable String param) {
        int at = param == null ? -1 : param.indexOf(MASTERY_NODE_SEPARATOR);
        // A colon at index 0 means an empty track half, so it is rejected like a missing colon.
        return at <= 0 ? null : param.substring(0, at);
    }

    /** The node half of a mastery-node param (after the first colon), or null when there is
     *  no colon or the node half is empty. */
    @Nullable
    public static String masteryNodeOf(@Nullable String param) {
        int at = param == null ? -1 : param.indexOf(MASTERY_NODE_SEPARATOR);
        // Only the first colon splits, so a node id may itself contain colons, e.g. a:b:c gives
        // node b:c.
        return at < 0 || at + 1 >= param.length() ? null : param.substring(at + 1);
    }

    /** The gate registry, built once. */
    @Nonnull
    public static FactorRegistry registry() {
        // Double-checked locking: the volatile read skips the lock once built, and the second read
        // inside the lock keeps two threads from both building.
        FactorRegistry local = gate;
        if (local == null) {
            synchronized (GateFactors.class) {
                local = gate;
                if (local == null) {
                    local = buildGateRegistry();
                    gate = local;
                }
            }
        }
        return local;
    }

    /**
     * The evaluation context for a subject. A {@link GateSubject} is used directly; a Hytale
     * {@link Player} or {@link PlayerRef} handle is wrapped into one; anything else yields a bare
     * context. Never null.
     *
     * @param subject a {@link GateSubject}, a subject with a {@code Player}/{@code PlayerRef} handle, or null
     */
    @Nonnull
    public static FactorContext contextForSubject(@Nullable Subject subject) {
        GateSubject own = GateSubject.of(subject);
        // A subject that is already a GateSubject keeps its own payload instead of being rebuilt
        // from handles.
        if (own != GateSubject.NONE) return contextFor(own);

        Player player = subject == null ? null : subject.handleAs(Player.class);
        PlayerRef playerRef = subject == null ? null : subject.handleAs(PlayerRef.class);
        // Without any player handle the context carries no payload, so every override falls
        // through to the live registry.
        if (player == null && playerRef == null) return FactorContext.builder().build();
        return contextFor(GateSubject.builder().player(player).playerRef(playerRef).build());
    }

    /** The evaluation context over an explicit {@link GateSubject}; the player's store and
     *  reference are attached when the reference is valid. Never null. */
    @Nonnull
    public static FactorContext contextFor(@Nonnull GateSubject subject) {
        FactorContext.Builder ctx = FactorContext.builder().payload(subject);
        Ref<EntityStore> ref = subject.player() == null ? null : subject.player().getReference();
        // The store and subject are attached only for a valid reference, leaving live factors
        // without an entity rather than a stale one.
        if (ref != null && ref.isValid()) {
            ctx.store(ref.getStore()).subject(ref);
        }
        return ctx.build();
    }

    /**
     * Builds the gate registry: the portable Hytale factors plus payload-backed overrides, each
     * deferring to the live registry when its payload read yields null.
     */
    @Nonnull
    private static FactorRegistry buildGateRegistry() {
        // Portable factors are registered both in the fallback and in own; the overrides then
        // replace only the five listed factor ids in own.
        FactorRegistry live = portableRegistry();
        FactorRegistry own = new FactorRegistry("mmoskilltree-gate");
        HytaleFactors.registerInto(own, "MMOSkillTree");
        own.registerOverride("hytale:stat", "MMOSkillTree", ctx -> {
            Double saved = SkillLevelChannels.read(skillsOf(ctx), ctx.param());
            // Null means the payload cannot answer, which is distinct from 0.0, a definite no.
            return saved != null ? saved : live.resolve("hytale:stat", ctx);
        });
        own.registerOverride(FACTOR_CLASS, "MMOSkillTree", ctx -> {
            Double saved = currentClass(skillsOf(ctx), ctx.param());
            return saved != null ? saved : live.resolve(FACTOR_CLASS, ctx);
        });
        own.registerOverride(FACTOR_MASTERY_NODE, "MMOSkillTree", ctx -> {
            Double saved = ownsMasteryNode(skillsOf(ctx), ctx.param());
            return saved != null ? saved : live.resolve(FACTOR_MASTERY_NODE, ctx);
        });
        own.registerOverride("ziggfreedcommon:achievement_earned", "MMOSkillTree", ctx -> {
            Double saved = hasAchievement(progressOf(ctx), ctx.param());
            return saved != null ? saved : live.resolve("ziggfreedcommon:achievement_earned", ctx);
        });
        own.registerOverride("ziggfreedcommon:quest_completed", "MMOSkillTree", ctx -> {
            Double saved = hasQuest(progressOf(ctx), ctx.param());
            return saved != null ? saved : live.resolve("ziggfreedcommon:quest_completed", ctx);
        });
        return own;
    }

    /** The portable Hytale factor registry used as the live fallback, cached once built. */
    @Nonnull
    private static FactorRegistry portableRegistry() {
        // Unlike the gate registry this has no lock, so concurrent first calls may each build one;
        // the last write wins.
        FactorRegistry local = portable;
        if (local == null) {
            local = new FactorRegistry("mmoskilltree-live");
            HytaleFactors.registerInto(local, "MMOSkillTree");
            portable = local;
        }
        return local;
    }

    /** The progress component of the context's {@link GateSubject} payload, or null. */
    @Nullable
    private static ZigProgressComponent progressOf(@Nonnull FactorContext ctx) {
        GateSubject subject = ctx.payload(GateSubject.class);
        return subject == null ? null : subject.progress();
    }

    /** The skill component of the context's {@link GateSubject} payload, or null. */
    @Nullable
    private static SkillComponent skillsOf(@Nonnull FactorContext ctx) {
        GateSubject subject = ctx.payload(GateSubject.class);
        return subject == null ? null : subject.skills();
    }

    /**
     * {@code 1.0} when {@code classId} is the player's current class, {@code 0.0} otherwise; a
     * missing component or blank class id yields {@code null}.
     */
    @Nullable
    private static Double currentClass(@Nullable SkillComponent skills, @Nullable String classId) {
        if (skills == null || classId == null || classId.isBlank()) return null;
        // The param is trimmed and matched without case.
        return classId.trim().equalsIgnoreCase(skills.getCurrentClassId()) ? 1.0 : 0.0;
    }

    /**
     * {@code 1.0} when the player owns the node named by {@code param} ({@code "<trackId>:<nodeId>"}),
     * {@code 0.0} otherwise; a missing component or malformed param yields {@code null}.
     */
    @Nullable
    public static Double ownsMasteryNode(@Nullable SkillComponent skills, @Nullable String param) {
        String trackId = masteryTrackOf(param);
        String nodeId = masteryNodeOf(param);
        if (skills == null || trackId == null || nodeId == null) return null;
        // The track id is lower-cased before lookup but the node id is passed as written.
        return skills.hasOwnedMasteryNode(trackId.toLowerCase(Locale.ROOT), nodeId)
                ? 1.0 : 0.0;
    }

    /**
     * {@code 1.0} when the achievement {@code param} is unlocked, {@code 0.0} otherwise; a
     * missing component or blank id yields {@code null}.
     */
    @Nullable
    private static Double hasAchievement(@Nullable ZigProgressComponent achievements, @Nullable String param) {
        if (achievements == null || param == null || param.isBlank()) return null;
        return achievements.achievementStatus(param.trim()).isUnlocked() ? 1.0 : 0.0;
    }

    /**
     * {@code 1.0} when the quest {@code param} is completed, {@code 0.0} otherwise; a missing
     * component or blank id yields {@code null}.
     */
    @Nullable
    private static Double hasQuest(@Nullable ZigProgressComponent quests, @Nullable String param) {
        if (quests == null || param == null || param.isBlank()) return null;
        return QuestService.isQuestCompleted(quests, param.trim()) ? 1.0 : 0.0;
    }
}
