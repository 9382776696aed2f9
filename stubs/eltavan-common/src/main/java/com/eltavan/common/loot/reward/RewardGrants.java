// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.reward;

import com.eltavan.common.subject.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Pays a list of rewards through their kinds' handlers; what can't be paid now is parked for a retry. */
public final class RewardGrants {

    private RewardGrants() {}

    /**
     * What a grant did: the rewards delivered now, those parked on the retry queue, and those lost.
     */
    public record GrantOutcome(@Nonnull List<RewardSpec> delivered, @Nonnull List<RewardSpec> parked,
                               @Nonnull List<RewardSpec> failed) {

        public static final GrantOutcome NONE = new GrantOutcome(List.of(), List.of(), List.of());

        public boolean anyDelivered() {
            return !delivered.isEmpty();
        }

        /** The rewards the player got (delivered now or parked to arrive later). */
        @Nonnull
        public List<RewardSpec> receipt() {
            List<RewardSpec> out = new ArrayList<>(delivered);
            out.addAll(parked);
            return out;
        }

        @Nonnull
        public static List<RewardSpec> receiptOf(@Nullable GrantOutcome outcome) {
            return outcome == null ? List.of() : outcome.receipt();
        }
    }

    /**
     * Pays each reward to {@code subject}. Authoring tokens are expanded first. An offline subject (or a failed
     * handler) has the reward's retry command parked through {@code retryQueue} when the kind supplies one.
     */
    @Nonnull
    public static GrantOutcome grantAll(@Nonnull List<RewardSpec> rewards, @Nonnull Subject subject,
                                        @Nonnull String sourceId, @Nonnull RewardKindRegistry kinds, boolean online,
                                        @Nullable BiConsumer<Subject, String> retryQueue,
                                        @Nonnull Consumer<String> warn) {
        if (rewards.isEmpty()) return GrantOutcome.NONE;
        List<RewardSpec> delivered = new ArrayList<>();
        List<RewardSpec> parked = new ArrayList<>();
        List<RewardSpec> failed = new ArrayList<>();
        for (RewardSpec authored : rewards) {
            if (authored == null) continue;
            RewardSpec spec = kinds.expand(authored);
            RewardHandler handler = kinds.handler(spec.kind());
            if (handler == null) {
                warn.accept(sourceId + ": no handler pays reward kind '" + spec.kind() + "'");
                failed.add(authored);
                continue;
            }
            boolean paid = false;
            if (online) {
                try {
                    paid = handler.grant(spec, subject, sourceId);
                } catch (RuntimeException e) {
                    warn.accept(sourceId + ": reward " + spec + " failed: " + e.getMessage());
                }
            }
            if (paid) {
                delivered.add(authored);
            } else if (park(handler, spec, subject, sourceId, retryQueue, warn)) {
                parked.add(authored);
            } else {
                failed.add(authored);
            }
        }
        return new GrantOutcome(List.copyOf(delivered), List.copyOf(parked), List.copyOf(failed));
    }

    private static boolean park(@Nonnull RewardHandler handler, @Nonnull RewardSpec spec, @Nonnull Subject subject,
                                @Nonnull String sourceId, @Nullable BiConsumer<Subject, String> retryQueue,
                                @Nonnull Consumer<String> warn) {
        if (retryQueue == null || !spec.flagParam("queueifoffline", true)) return false;
        String command = handler.retryCommand(spec, subject, sourceId);
        if (command == null) return false;
        try {
            retryQueue.accept(subject, command);
            return true;
        } catch (RuntimeException e) {
            warn.accept(sourceId + ": could not park '" + command + "': " + e.getMessage());
            return false;
        }
    }
}
