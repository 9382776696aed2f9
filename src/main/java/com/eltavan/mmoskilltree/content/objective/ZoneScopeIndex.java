package com.eltavan.mmoskilltree.content.objective;

import com.eltavan.common.progress.ObjectiveIndex;
import com.eltavan.mmoskilltree.quest.MmoQuestEngine;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Which {@link ObjectiveType}s must resolve the acting player's zone snapshot at
 * the {@link ProgressEvents} fan-out. The one question it answers, {@link #required},
 * is only WHETHER any consumer needs the zone resolved at all.
 *
 * <p>When no zone-scoped quest/achievement is listening, the fan-out resolves no
 * zones.</p>
 *
 * <p>Two sources:</p>
 * <ul>
 *   <li><b>Quests</b> — derived from the quest engine's live {@link ObjectiveIndex};
 *       a type is zone scoped iff any entry of its listened kind carries a non-null
 *       {@code zone()}. The captured index is compared by identity with the live one,
 *       and {@link #questScoped} is rebuilt lazily on the first {@link #required} call
 *       after it changes, then answered from the cache.</li>
 *   <li><b>Achievements</b> — a kind set published through
 *       {@link #publishAchievementScoped}.</li>
 * </ul>
 *
 * <p>A kind name that {@link ObjectiveType#fromString} does not know is simply not
 * flagged.</p>
 */
public final class ZoneScopeIndex {

    // The quest index the cached questScoped set was built from.
    @Nullable
    private static volatile ObjectiveIndex questIndex;

    /**
     * Cached answer for the quest side, valid only while questIndex is the live engine index.
     */
    private static volatile Set<ObjectiveType> questScoped = EnumSet.noneOf(ObjectiveType.class);

    private static volatile Set<ObjectiveType> achievementScoped = EnumSet.noneOf(ObjectiveType.class);

    private ZoneScopeIndex() {}

    /**
     * Replaces the achievement zone-scoped kind set wholesale.
     */
    public static void publishAchievementScoped(@Nonnull Set<ObjectiveType> types) {
        // A defensive EnumSet copy, so later changes to the caller's set do not alter the
        // published one.
        achievementScoped = types.isEmpty() ? EnumSet.noneOf(ObjectiveType.class) : EnumSet.copyOf(types);
    }

    /**
     * Whether {@code type} must resolve the player's zone at dispatch.
     * No locks: the identity check and rebuild race benignly under concurrent
     * callers — two threads can both see the stale snapshot and each walk the
     * live index once, and both publish the same answer.
     */
    public static boolean required(@Nonnull ObjectiveType type) {
        return questScopedNow().contains(type) || achievementScoped.contains(type);
    }

    @Nonnull
    private static Set<ObjectiveType> questScopedNow() {
        // The live index is compared by reference, so a rebuilt index forces a recompute even if
        // its contents are equal.
        ObjectiveIndex current = MmoQuestEngine.engine().index();
        if (current == questIndex) return questScoped;
        Set<ObjectiveType> scoped = EnumSet.noneOf(ObjectiveType.class);
        for (String kindId : current.listenedKinds()) {
            ObjectiveType type = ObjectiveType.fromString(kindId);
            // Kind names that ObjectiveType does not know are never flagged.
            if (type == null) continue;
            for (ObjectiveIndex.Entry entry : current.forKind(kindId)) {
                // One zone-restricted entry is enough to flag the type, so the scan of that kind
                // stops there.
                if (entry.objective().zone() != null) { scoped.add(type); break; }
            }
        }
        // The set is written before the index, so a reader that sees the new index also finds the
        // set built from it.
        questScoped = scoped;
        questIndex = current;
        return scoped;
    }
}
