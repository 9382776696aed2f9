package com.eltavan.mmoskilltree.quest;

import com.eltavan.common.progress.runtime.ProgressionCallScope;
import com.eltavan.common.subject.Subject;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Publishes, on the current thread, the {@link MmoQuestSubject} a quest call is about, so code reached from inside that
 * call (such as the quest event listeners) can tell whose record it concerns.
 *
 * <p>A miss fails closed: no published subject, or one for a different player, reads as none.
 */
public final class MmoQuestCall {

    private static final ThreadLocal<MmoQuestSubject> CURRENT = new ThreadLocal<>();

    /**
     * The same publication as a {@link ProgressionCallScope}, so the shared runtime can wrap its quest calls in it.
     * A subject that is not this mod's runs the body unscoped.
     */
    public static final ProgressionCallScope SCOPE = new ProgressionCallScope() {
        @Override
        public <T> T around(@Nonnull Subject subject, @Nonnull Function<Subject, T> body) {
            MmoQuestSubject mmo = MmoQuestSubject.of(subject);
            // Non-mod subjects bypass publication, so listeners see no record for them.
            return mmo == null ? body.apply(subject) : MmoQuestCall.with(mmo, published -> body.apply(subject));
        }
    };

    private MmoQuestCall() {}

    /** Publish {@code subject} around {@code body}, restoring whatever was current before. */
    public static <T> T with(@Nonnull MmoQuestSubject subject, @Nonnull Function<Subject, T> body) {
        // Saving the prior value lets nested calls restore the outer subject instead of clearing
        // it.
        MmoQuestSubject prior = CURRENT.get();
        CURRENT.set(subject);
        try {
            return body.apply(subject.toSubject());
        } finally {
            // Removing rather than setting null avoids leaving an entry on pooled threads.
            if (prior != null) CURRENT.set(prior);
            else CURRENT.remove();
        }
    }

    /** {@link #with} for a body with nothing to return. */
    public static void run(@Nonnull MmoQuestSubject subject, @Nonnull Consumer<Subject> body) {
        with(subject, s -> {
            body.accept(s);
            return null;
        });
    }

    /**
     * The scoped record if it is {@code playerId}'s, else null. A record published for a different player reads
     * exactly like no record at all.
     */
    @Nullable
    public static MmoQuestSubject current(@Nullable UUID playerId) {
        MmoQuestSubject subject = CURRENT.get();
        // A subject without a player ref can never match, so it reads as none.
        if (subject == null || playerId == null || subject.playerRef() == null) return null;
        return playerId.equals(subject.playerRef().getUuid()) ? subject : null;
    }
}
