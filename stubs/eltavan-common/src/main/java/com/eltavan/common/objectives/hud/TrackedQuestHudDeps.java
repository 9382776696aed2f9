// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.hud;

import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.hud.HudPosition;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/** What a host hands the tracked-quest HUD: where it sits, the global switch, and who gets it. */
public final class TrackedQuestHudDeps {

    public static final HudPosition DEFAULT_POSITION =
            new HudPosition(HudPosition.AnchorEdge.TOP, HudPosition.HorizontalEdge.RIGHT, 16, 160);

    public static final TrackedQuestHudDeps DEFAULT = builder().build();

    private final Supplier<HudPosition> position;
    private final BooleanSupplier enabled;
    private final Predicate<Subject> audience;

    private TrackedQuestHudDeps(Builder b) {
        position = b.position;
        enabled = b.enabled;
        audience = b.audience;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    @Nonnull
    public HudPosition position() {
        HudPosition p = position.get();
        return p != null ? p : DEFAULT_POSITION;
    }

    public boolean enabled() {
        return enabled.getAsBoolean();
    }

    public boolean wants(@Nonnull Subject subject) {
        return audience.test(subject);
    }

    public static final class Builder {
        private Supplier<HudPosition> position = () -> DEFAULT_POSITION;
        private BooleanSupplier enabled = () -> true;
        private Predicate<Subject> audience = s -> true;

        private Builder() {
        }

        public Builder position(@Nonnull Supplier<HudPosition> v) { position = v; return this; }
        public Builder enabled(@Nonnull BooleanSupplier v) { enabled = v; return this; }
        public Builder audience(@Nonnull Predicate<Subject> v) { audience = v; return this; }

        @Nonnull
        public TrackedQuestHudDeps build() {
            return new TrackedQuestHudDeps(this);
        }
    }
}
