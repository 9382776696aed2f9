// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server-first claims: the first subject to unlock a server-first achievement holds it. The host installs the durable
 * ledger; until then claims are held in memory.
 */
public final class FirstClaims {

    /** Claims an achievement for a subject; true when it is theirs (newly or already). */
    @FunctionalInterface
    public interface Ledger {
        boolean tryClaim(@Nonnull String achievementId, @Nonnull UUID subjectId, @Nullable String subjectName);
    }

    private static final Map<String, UUID> MEMORY = new ConcurrentHashMap<>();
    private static volatile Ledger ledger = (id, subjectId, name) ->
            subjectId.equals(MEMORY.computeIfAbsent(id, k -> subjectId));

    private FirstClaims() {}

    public static void install(@Nonnull Ledger installed) {
        ledger = installed;
    }

    public static boolean tryClaim(@Nonnull String achievementId, @Nonnull UUID subjectId, @Nullable String subjectName) {
        return ledger.tryClaim(achievementId, subjectId, subjectName);
    }
}
