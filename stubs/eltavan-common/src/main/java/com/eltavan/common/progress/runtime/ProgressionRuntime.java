// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.achievement.AchievementEngine;
import com.eltavan.common.achievement.AchievementMilestone;
import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorRegistry;
import com.eltavan.common.icon.IconSpec;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.objectives.producer.ProgressDispatch;
import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.objectives.store.ZigAchievementStore;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.objectives.store.ZigQuestStore;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveKindRegistry;
import com.eltavan.common.progress.gate.GateKindRegistry;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.QuestEngine;
import com.eltavan.common.quest.asset.QuestEnumeratorRegistry;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The one entry into the shared progression runtime: the objective-kind, gate-kind and quest-axis registries, the
 * registrars through which owner plug-ins hand in their hooks, the quest and achievement engines built over those
 * hooks, and the published achievement catalog and milestone ladder.
 *
 * <p>Loading this class boots the shared library's ECS side: the player progress component
 * ({@link ZigProgressComponent}) and the moment producers are registered with the entity store.
 */
public final class ProgressionRuntime {

    private static final Map<String, ProgressionRegistrar> REGISTRARS = new LinkedHashMap<>();
    private static final ObjectiveKindRegistry OBJECTIVE_KINDS = new ObjectiveKindRegistry();
    private static final GateKindRegistry GATE_KINDS = new GateKindRegistry();
    private static final QuestEnumeratorRegistry QUEST_AXES = new QuestEnumeratorRegistry();

    private static final Map<String, List<Achievement>> ACHIEVEMENTS_BY_OWNER = new LinkedHashMap<>();
    private static final Map<String, List<AchievementMilestone>> MILESTONES_BY_OWNER = new LinkedHashMap<>();
    private static volatile List<Achievement> catalog = List.of();
    private static volatile List<AchievementMilestone> milestones = List.of();

    private static volatile QuestEngine questEngine;
    private static volatile AchievementEngine achievementEngine;

    static {
        ZigProgressComponent.install(EntityStore.REGISTRY);
        ProgressDispatch.installProducers(EntityStore.REGISTRY);
    }

    private ProgressionRuntime() {}

    // ------------------------------------------------------------------ registries

    /** The registrar of one owner plug-in, made on first use. */
    @Nonnull
    public static ProgressionRegistrar registrar(@Nonnull String owner) {
        synchronized (REGISTRARS) {
            return REGISTRARS.computeIfAbsent(owner, ProgressionRegistrar::new);
        }
    }

    @Nonnull
    private static List<ProgressionRegistrar> registrars() {
        synchronized (REGISTRARS) {
            return new ArrayList<>(REGISTRARS.values());
        }
    }

    @Nonnull
    public static ObjectiveKindRegistry objectiveKinds() {
        return OBJECTIVE_KINDS;
    }

    @Nonnull
    public static GateKindRegistry gateKinds() {
        return GATE_KINDS;
    }

    @Nonnull
    public static QuestEnumeratorRegistry questAxes() {
        return QUEST_AXES;
    }

    /** Whether an owner has wired its hooks, so the engines can be built and asked. */
    public static boolean isBuilt() {
        synchronized (REGISTRARS) {
            return !REGISTRARS.isEmpty();
        }
    }

    // ------------------------------------------------------------------ engines

    @Nonnull
    public static QuestEngine quests() {
        QuestEngine e = questEngine;
        if (e == null) {
            synchronized (ProgressionRuntime.class) {
                e = questEngine;
                if (e == null) {
                    e = new QuestEngine(ZigQuestStore.INSTANCE, ProgressionDefaults::questPool, new QuestHooks());
                    questEngine = e;
                }
            }
        }
        return e;
    }

    @Nonnull
    public static AchievementEngine achievements() {
        AchievementEngine e = achievementEngine;
        if (e == null) {
            synchronized (ProgressionRuntime.class) {
                e = achievementEngine;
                if (e == null) {
                    e = new AchievementEngine(ZigAchievementStore.INSTANCE, () -> catalog, () -> milestones,
                            new AchievementHooks());
                    achievementEngine = e;
                }
            }
        }
        return e;
    }

    /** Replaces one owner's achievements; the catalog is every owner's, in publish order. */
    public static void publishAchievements(@Nonnull String owner, @Nonnull Collection<Achievement> achievements) {
        synchronized (ACHIEVEMENTS_BY_OWNER) {
            List<Achievement> list = new ArrayList<>();
            for (Achievement a : achievements) if (a != null) list.add(a);
            ACHIEVEMENTS_BY_OWNER.put(owner, List.copyOf(list));
            List<Achievement> all = new ArrayList<>();
            ACHIEVEMENTS_BY_OWNER.values().forEach(all::addAll);
            catalog = List.copyOf(all);
        }
    }

    /** Replaces one owner's point milestones; the ladder is every owner's, by threshold. */
    public static void publishMilestones(@Nonnull String owner, @Nonnull List<AchievementMilestone> ladder) {
        synchronized (MILESTONES_BY_OWNER) {
            List<AchievementMilestone> list = new ArrayList<>();
            for (AchievementMilestone m : ladder) if (m != null) list.add(m);
            MILESTONES_BY_OWNER.put(owner, List.copyOf(list));
            List<AchievementMilestone> all = new ArrayList<>();
            MILESTONES_BY_OWNER.values().forEach(all::addAll);
            all.sort((a, b) -> Integer.compare(a.threshold(), b.threshold()));
            milestones = List.copyOf(all);
        }
    }

    // ------------------------------------------------------------------ subjects and scopes

    /** The subjects of an entity: the first owner's source that knows the entity. */
    @Nonnull
    public static ProgressionSubjectSource subjects() {
        return SUBJECTS;
    }

    private static final ProgressionSubjectSource SUBJECTS = new ProgressionSubjectSource() {
        @Override
        public Subject questSubject(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef) {
            for (ProgressionRegistrar r : registrars()) {
                ProgressionSubjectSource s = r.subjects();
                Subject subject = s == null ? null : s.questSubject(store, entityRef);
                if (subject != null) return subject;
            }
            return null;
        }

        @Override
        public Subject achievementSubject(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef) {
            for (ProgressionRegistrar r : registrars()) {
                ProgressionSubjectSource s = r.subjects();
                Subject subject = s == null ? null : s.achievementSubject(store, entityRef);
                if (subject != null) return subject;
            }
            return null;
        }
    };

    /** Every owner's quest scope, nested in registration order. */
    @Nonnull
    public static ProgressionCallScope questScope() {
        return nested(ProgressionRegistrar::questScope);
    }

    /** Every owner's achievement scope, nested in registration order. */
    @Nonnull
    public static ProgressionCallScope achievementScope() {
        return nested(ProgressionRegistrar::achievementScope);
    }

    private static ProgressionCallScope nested(Function<ProgressionRegistrar, ProgressionCallScope> pick) {
        List<ProgressionCallScope> scopes = new ArrayList<>();
        for (ProgressionRegistrar r : registrars()) {
            ProgressionCallScope s = pick.apply(r);
            if (s != null) scopes.add(s);
        }
        if (scopes.isEmpty()) return ProgressionCallScope.NONE;
        return new ProgressionCallScope() {
            @Override
            public <T> T around(@Nonnull Subject subject, @Nonnull Function<Subject, T> body) {
                return wrap(0, subject, body);
            }

            private <T> T wrap(int i, Subject subject, Function<Subject, T> body) {
                if (i == scopes.size()) return body.apply(subject);
                return scopes.get(i).around(subject, s -> wrap(i + 1, s, body));
            }
        };
    }

    /** Whether a system is on for a subject: every owner's system gate must agree. */
    public static boolean systemEnabled(@Nonnull ProgressionSystem system, @Nonnull Subject subject) {
        for (ProgressionRegistrar r : registrars()) {
            ProgressionSystemGate g = r.systemGate();
            if (g != null && !g.enabled(system, subject)) return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ moments and kills

    /** Hands a moment to every owner's listener; one listener failing does not stop the others. */
    public static void publishMoment(@Nonnull Moment moment) {
        for (ProgressionRegistrar r : registrars()) {
            MomentListener l = r.momentListener();
            if (l == null) continue;
            try {
                l.react(moment);
            } catch (RuntimeException e) {
                warn("moment listener of " + r.owner() + " failed on " + moment + ": " + e);
            }
        }
    }

    /** Who is credited for a kill the attacker made: the first owner redirect, else the attacker. */
    @Nonnull
    public static Ref<EntityStore> creditFor(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> attackerRef) {
        for (ProgressionRegistrar r : registrars()) {
            KillAttribution a = r.killAttribution();
            Ref<EntityStore> credited = a == null ? null : a.creditFor(store, attackerRef);
            if (credited != null) return credited;
        }
        return attackerRef;
    }

    /** The first owner's qualifier for a kill, or null. */
    @Nullable
    public static String killQualifier(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> victimRef) {
        for (ProgressionRegistrar r : registrars()) {
            ProgressionRegistrar.KillQualifier q = r.killQualifier();
            String v = q == null ? null : q.qualify(store, victimRef);
            if (v != null && !v.isBlank()) return v;
        }
        return null;
    }

    // ------------------------------------------------------------------ host reads

    /** The icon of an objective from the first owner's icon source that has one. */
    @Nullable
    public static IconSpec objectiveIcon(@Nonnull String contentId, @Nonnull ObjectiveDef objective) {
        for (ProgressionRegistrar r : registrars()) {
            ProgressionIconSource s = r.iconSource();
            IconSpec icon = s == null ? null : s.objectiveIcon(contentId, objective);
            if (icon != null) return icon;
        }
        return null;
    }

    /**
     * Reads a factor for a subject through the owners' factor registries, with the context of the asked system;
     * the first readable value wins, null when none can read it.
     */
    @Nullable
    public static Double readFactor(@Nonnull ProgressionSystem system, @Nonnull Subject subject,
                                    @Nonnull String factorId, @Nullable String param) {
        for (ProgressionRegistrar r : registrars()) {
            FactorRegistry registry = r.factors();
            if (registry == null) continue;
            Function<Subject, FactorContext> ctxFn = system == ProgressionSystem.QUEST
                    ? first(r.questFactorContext(), r.achievementFactorContext())
                    : first(r.achievementFactorContext(), r.questFactorContext());
            FactorContext base = ctxFn == null ? FactorContext.builder().build() : ctxFn.apply(subject);
            Double v = registry.resolve(factorId, base.withParam(param));
            if (v != null) return v;
        }
        return null;
    }

    @Nullable
    private static <T> T first(@Nullable T a, @Nullable T b) {
        return a != null ? a : b;
    }

    public static int maxTrackedQuests() {
        for (ProgressionRegistrar r : registrars()) if (r.maxTrackedQuests() > 0) return r.maxTrackedQuests();
        return 0;
    }

    public static int maxActiveQuests() {
        for (ProgressionRegistrar r : registrars()) {
            if (r.maxActiveQuests() != null) return r.maxActiveQuests().getAsInt();
        }
        return 0;
    }

    public static int maxPinnedAchievements() {
        for (ProgressionRegistrar r : registrars()) if (r.maxPinnedAchievements() > 0) return r.maxPinnedAchievements();
        return 0;
    }

    /** Logs through the first owner's warn hook, else standard error. */
    public static void warn(@Nonnull String message) {
        for (ProgressionRegistrar r : registrars()) {
            if (r.warn() != null) {
                r.warn().accept(message);
                return;
            }
        }
        System.err.println("[EltavanCommon] " + message);
    }

    @Nonnull
    static RewardGrants.GrantOutcome grant(@Nonnull Subject subject, @Nonnull String sourceId,
                                           @Nonnull List<RewardSpec> rewards) {
        BiConsumer<Subject, String> retry = null;
        for (ProgressionRegistrar r : registrars()) {
            if (r.rewardRetryQueue() != null) {
                retry = r.rewardRetryQueue();
                break;
            }
        }
        BiConsumer<Subject, String> queue = retry != null ? retry
                : (s, command) -> warn("no retry queue for " + s.name() + ", dropped reward command: " + command);
        return RewardGrants.grantAll(rewards, subject, sourceId, RewardKinds.shared(), subject.playerRef() != null,
                queue, ProgressionRuntime::warn);
    }

    // ------------------------------------------------------------------ engine hooks

    private static final class QuestHooks implements QuestEngine.Hooks {
        @Override
        public String gateFailure(@Nonnull Subject subject, @Nonnull GateSpec gate) {
            return ProgressionGates.evaluator().firstFailure(subject, gate);
        }

        @Override
        public boolean possesses(@Nonnull Subject subject, @Nonnull String itemId, int min) {
            for (ProgressionRegistrar r : registrars()) {
                if (r.questPossession() != null) return r.questPossession().test(subject, itemId, min);
            }
            return false;
        }

        @Override
        public int takeFromInventory(@Nonnull Subject subject, @Nonnull String itemId, int max) {
            for (ProgressionRegistrar r : registrars()) {
                if (r.questInventory() != null) return r.questInventory().take(subject, itemId, max);
            }
            return 0;
        }

        @Override
        public RewardGrants.GrantOutcome grant(@Nonnull Subject subject, @Nonnull String sourceId,
                                               @Nonnull List<RewardSpec> rewards) {
            return ProgressionRuntime.grant(subject, sourceId, rewards);
        }

        @Override
        public int maxActiveQuests() {
            return ProgressionRuntime.maxActiveQuests();
        }

        @Override
        public int maxTrackedQuests() {
            return ProgressionRuntime.maxTrackedQuests();
        }

        @Override
        public boolean valueBased(@Nonnull String kind) {
            return OBJECTIVE_KINDS.isValueBased(kind);
        }

        @Override
        public String completionQualifier(@Nonnull String questId) {
            for (ProgressionRegistrar r : registrars()) {
                if (r.questCompletionQualifier() != null) return r.questCompletionQualifier().apply(questId);
            }
            return null;
        }

        @Override
        public void warn(@Nonnull String message) {
            ProgressionRuntime.warn(message);
        }
    }

    private static final class AchievementHooks implements AchievementEngine.Hooks {
        @Override
        public String gateFailure(@Nonnull Subject subject, @Nonnull GateSpec gate) {
            return ProgressionGates.evaluator().firstFailure(subject, gate);
        }

        @Override
        public RewardGrants.GrantOutcome grant(@Nonnull Subject subject, @Nonnull String sourceId,
                                               @Nonnull List<RewardSpec> rewards) {
            return ProgressionRuntime.grant(subject, sourceId, rewards);
        }

        @Override
        public boolean valueBased(@Nonnull String kind) {
            return OBJECTIVE_KINDS.isValueBased(kind);
        }

        /** A value-based criterion's live value: the {@code hytale:stat} factor of its target channel. */
        @Override
        public Long currentValue(@Nonnull Subject subject, @Nonnull ObjectiveDef criterion) {
            if (!OBJECTIVE_KINDS.isValueBased(criterion.kind())) return null;
            Double v = readFactor(ProgressionSystem.ACHIEVEMENT, subject, "hytale:stat", criterion.namedTarget());
            return v == null ? null : (long) Math.floor(v);
        }

        @Override
        public int maxPinned() {
            return maxPinnedAchievements();
        }

        @Override
        public void warn(@Nonnull String message) {
            ProgressionRuntime.warn(message);
        }
    }
}
