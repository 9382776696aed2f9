package com.eltavan.mmoskilltree.achievement;

import com.eltavan.common.progress.runtime.ProgressionCallScope;
import com.eltavan.common.subject.Subject;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lends the tree's live handles to whatever runs inside an achievement-layer call.
 *
 * <p>{@link #with}/{@link #run} do not fabricate the subject, they expose it:
 * for the duration of the body, {@link #current} hands the same bundle to
 * listeners running on this thread.
 */
public final class MmoAchievementCall {

    /**
     * The per-call scope this mod registers through
     * {@code ProgressionRuntime.registrar(...).achievementScope(...)}.
     */
    public static final ProgressionCallScope SCOPE = new ProgressionCallScope() {
        // Wraps every achievement-layer call. A subject that carries no bundle of this mod runs
        // the body as is. One that does runs it inside the milestone-toast wrapper. The original
        // subject is passed through, not rebuilt.
        @Override
        public <T> T around(@Nonnull Subject subject, @Nonnull Function<Subject, T> body) {
            MmoAchievementSubject mmo = MmoAchievementSubject.of(subject);
            if (mmo == null) {
                return body.apply(subject);
            }
            // The published value the wrapper hands in is ignored. The body sees the same subject
            // the core passed.
            return AchievementService.withMilestoneToasts(mmo, published -> body.apply(subject));
        }
    };

    /** The live subject of the achievement call in progress on this thread, if any. */
    private static final ThreadLocal<MmoAchievementSubject> CURRENT = new ThreadLocal<>();

    private MmoAchievementCall() {
    }

    /**
     * Run a body with the live handles lent to it.
     *
     * @param mmo the live handles of the player the body is about
     * @param body evaluates with the subject lent
     */
    public static <T> T with(@Nonnull MmoAchievementSubject mmo, @Nonnull Function<Subject, T> body) {
        // Saves the outer value so nested calls restore it on the way out rather than clearing it.
        MmoAchievementSubject previous = CURRENT.get();
        CURRENT.set(mmo);
        try {
            return body.apply(mmo.toSubject());
        } finally {
            // Restores the outer bundle. When there was none, the slot is removed instead of being
            // set to null, which leaves no per-thread entry behind on pooled threads.
            if (previous != null) {
                CURRENT.set(previous);
            } else {
                CURRENT.remove();
            }
        }
    }

    /** Run a statement with the live handles lent to it. */
    public static void run(@Nonnull MmoAchievementSubject mmo, @Nonnull Consumer<Subject> body) {
        // Adapts a statement to the function form. The null return is discarded.
        with(mmo, subject -> {
            body.accept(subject);
            return null;
        });
    }

    /**
     * The live handles of the call in progress on this thread, but only when it is
     * {@code playerId}'s. Null outside a call, when the call has no player, or for
     * another player.
     *
     * @param playerId the player the caller is about to notify
     */
    @Nullable
    public static MmoAchievementSubject current(@Nullable UUID playerId) {
        MmoAchievementSubject mmo = CURRENT.get();
        // A detached bundle, one with no PlayerRef, never matches any player. Listeners therefore
        // stay silent for it.
        if (mmo == null || playerId == null || mmo.playerRef() == null) {
            return null;
        }
        // Matches by UUID only. A nested call for another player hides the outer one until it
        // returns.
        return playerId.equals(mmo.playerRef().getUuid()) ? mmo : null;
    }
}
