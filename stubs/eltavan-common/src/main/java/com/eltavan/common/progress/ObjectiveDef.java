// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One objective of a quest or one criterion of an achievement: what kind of event counts, which target and
 * qualifier it must carry, where, and how much is needed. {@link #kind()}/{@link #target()} are what the runtime
 * matches (after any alias rewrite); the {@code authored*} fields keep what the content wrote.
 */
public final class ObjectiveDef {

    private final String id;
    private final String kind;
    private final String target;
    private final List<String> targets;
    private final String authoredKind;
    private final String authoredTarget;
    private final List<String> authoredTargets;
    private final MatchMode matchMode;
    private final String qualifier;
    private final List<String> qualifiers;
    private final MatchMode qualifierMatchMode;
    private final long amount;
    private final String zone;
    private final String turnInLockId;

    private ObjectiveDef(Builder b) {
        this.id = b.id;
        this.kind = b.kind.trim().toUpperCase(Locale.ROOT);
        this.target = b.target == null ? "" : b.target;
        this.targets = named(b.targets);
        this.authoredKind = b.authoredKind == null ? b.kind : b.authoredKind;
        this.authoredTarget = b.authoredTarget == null ? this.target : b.authoredTarget;
        this.authoredTargets = b.authoredTargets == null ? this.targets : named(b.authoredTargets);
        this.matchMode = b.matchMode == null ? MatchMode.EXACT : b.matchMode;
        this.qualifier = b.qualifier == null || b.qualifier.isBlank() ? null : b.qualifier;
        this.qualifiers = named(b.qualifiers);
        this.qualifierMatchMode = b.qualifierMatchMode == null ? MatchMode.EXACT : b.qualifierMatchMode;
        this.amount = Math.max(1L, b.amount);
        this.zone = b.zone == null || b.zone.isBlank() ? null : b.zone;
        this.turnInLockId = b.turnInLockId == null || b.turnInLockId.isBlank() ? null : b.turnInLockId;
    }

    private static List<String> named(@Nullable List<String> in) {
        if (in == null || in.isEmpty()) return List.of();
        List<String> out = new ArrayList<>(in.size());
        for (String s : in) if (s != null && !s.isBlank()) out.add(s);
        return List.copyOf(out);
    }

    @Nonnull
    public static Builder builder(@Nonnull String id, @Nonnull String kind) {
        return new Builder(id, kind);
    }

    @Nonnull public String id() { return id; }
    /** The runtime kind id, upper case. */
    @Nonnull public String kind() { return kind; }
    @Nonnull public String target() { return target; }
    @Nonnull public List<String> targets() { return targets; }
    @Nonnull public String authoredKind() { return authoredKind; }
    @Nonnull public String authoredTarget() { return authoredTarget; }
    @Nonnull public List<String> authoredTargets() { return authoredTargets; }
    @Nonnull public MatchMode matchMode() { return matchMode; }
    @Nullable public String qualifier() { return qualifier; }
    @Nonnull public List<String> qualifiers() { return qualifiers; }
    @Nonnull public MatchMode qualifierMatchMode() { return qualifierMatchMode; }
    public long amount() { return amount; }
    public int amountAsInt() { return (int) Math.min(Integer.MAX_VALUE, amount); }
    @Nullable public String zone() { return zone; }

    /** The NPC a turn-in objective must be handed in at, or null when any turn-in site will do. */
    @Nullable
    public String turnInLockId() {
        return turnInLockId;
    }

    /** Whether a target (or a target list entry) is named, i.e. the objective is not a catch-all. */
    public boolean hasTarget() {
        return !target.isBlank() || !targets.isEmpty();
    }

    /** The primary named target: {@link #target()}, else the first list entry, else "". */
    @Nonnull
    public String namedTarget() {
        if (!target.isBlank()) return target;
        return targets.isEmpty() ? "" : targets.get(0);
    }

    /** Whether an event of this kind with this target, qualifier and zone counts for the objective. */
    public boolean matches(@Nonnull String eventKind, @Nonnull String eventTarget, @Nullable String eventQualifier,
                           @Nullable ZoneRef eventZone) {
        return kind.equalsIgnoreCase(eventKind) && ObjectiveMatch.matches(this, eventTarget, eventQualifier, eventZone);
    }

    @Override
    public String toString() {
        return "ObjectiveDef[" + id + " " + kind + " " + namedTarget() + " x" + amount + "]";
    }

    public static final class Builder {
        private final String id;
        private final String kind;
        private String target;
        private List<String> targets;
        private String authoredKind;
        private String authoredTarget;
        private List<String> authoredTargets;
        private MatchMode matchMode;
        private String qualifier;
        private List<String> qualifiers;
        private MatchMode qualifierMatchMode;
        private long amount = 1L;
        private String zone;
        private String turnInLockId;

        private Builder(String id, String kind) {
            this.id = id;
            this.kind = kind;
        }

        public Builder target(@Nullable String v) { target = v; return this; }
        public Builder targets(@Nullable List<String> v) { targets = v; return this; }
        public Builder authored(@Nullable String kind, @Nullable String target, @Nullable List<String> targets) {
            authoredKind = kind;
            authoredTarget = target;
            authoredTargets = targets;
            return this;
        }
        public Builder matchMode(@Nullable MatchMode v) { matchMode = v; return this; }
        public Builder qualifier(@Nullable String v) { qualifier = v; return this; }
        public Builder qualifiers(@Nullable List<String> v) { qualifiers = v; return this; }
        public Builder qualifierMatchMode(@Nullable MatchMode v) { qualifierMatchMode = v; return this; }
        public Builder amount(long v) { amount = v; return this; }
        public Builder zone(@Nullable String v) { zone = v; return this; }
        public Builder turnInLockId(@Nullable String v) { turnInLockId = v; return this; }

        @Nonnull
        public ObjectiveDef build() {
            return new ObjectiveDef(this);
        }
    }
}
