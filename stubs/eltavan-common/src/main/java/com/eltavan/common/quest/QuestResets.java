// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest;

import com.eltavan.common.subject.Subject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

/** Hooks told when a quest was reset for a subject (admin wipe, re-arm), so per-quest state elsewhere can follow. */
public final class QuestResets {

    private static final List<BiConsumer<Subject, String>> LISTENERS = new CopyOnWriteArrayList<>();

    private QuestResets() {}

    public static void listen(@Nonnull BiConsumer<Subject, String> listener) {
        LISTENERS.add(listener);
    }

    /** Tells every listener; a throwing listener does not stop the others. */
    public static void fire(@Nonnull Subject subject, @Nonnull String questId) {
        for (BiConsumer<Subject, String> l : LISTENERS) {
            try {
                l.accept(subject, questId);
            } catch (Throwable ignored) {
                // one listener's failure is its own
            }
        }
    }
}
