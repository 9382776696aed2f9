// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Applies one hit of a cast to a victim: the damage through the request's sink, then its on-hit callback, both
 * inside the request's origin decorator. Failures are logged under the request's labels.
 */
public final class HitResolver {

    private static final Logger LOG = Logger.getLogger(HitResolver.class.getName());

    /** Delivers damage to a target (e.g. through the damage systems on a command buffer). */
    @FunctionalInterface
    public interface DamageSink {
        void apply(@Nonnull Ref<EntityStore> target, @Nonnull Damage.Source source, @Nonnull DamageCause cause,
                   float amount);
    }

    /** What a hit deals and what runs after it. */
    public static final class HitRequest {
        private final DamageSink sink;
        private final Damage.Source source;
        private final DamageCause cause;
        private final float amount;
        @Nullable private final UnaryOperator<Runnable> originDecorator;
        @Nullable private final BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHit;
        private final String failLabel;
        private final String onHitFailLabel;
        private final boolean warnOnDamageFailure;

        private HitRequest(Builder b) {
            if (b.sink == null || b.source == null || b.cause == null) {
                throw new IllegalStateException("a hit request needs a sink, a source and a cause");
            }
            this.sink = b.sink;
            this.source = b.source;
            this.cause = b.cause;
            this.amount = b.amount;
            this.originDecorator = b.originDecorator;
            this.onHit = b.onHit;
            this.failLabel = b.failLabel;
            this.onHitFailLabel = b.onHitFailLabel != null ? b.onHitFailLabel : b.failLabel + " onHit";
            this.warnOnDamageFailure = b.warnOnDamageFailure;
        }

        @Nonnull
        public static Builder builder() {
            return new Builder();
        }

        public float amount() {
            return amount;
        }

        public static final class Builder {
            private DamageSink sink;
            private Damage.Source source;
            private DamageCause cause;
            private float amount;
            private UnaryOperator<Runnable> originDecorator;
            private BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHit;
            private String failLabel = "hit";
            private String onHitFailLabel;
            private boolean warnOnDamageFailure = true;

            private Builder() {}

            public Builder sink(@Nonnull DamageSink v) { sink = v; return this; }
            public Builder source(@Nonnull Damage.Source v) { source = v; return this; }
            public Builder cause(@Nonnull DamageCause v) { cause = v; return this; }
            public Builder amount(float v) { amount = v; return this; }
            public Builder originDecorator(@Nullable UnaryOperator<Runnable> v) { originDecorator = v; return this; }
            public Builder onHit(@Nullable BiConsumer<Store<EntityStore>, Ref<EntityStore>> v) { onHit = v; return this; }
            public Builder failLabel(@Nonnull String v) { failLabel = v; return this; }
            public Builder onHitFailLabel(@Nonnull String v) { onHitFailLabel = v; return this; }
            public Builder warnOnDamageFailure(boolean v) { warnOnDamageFailure = v; return this; }

            @Nonnull
            public HitRequest build() {
                return new HitRequest(this);
            }
        }
    }

    private HitResolver() {}

    /**
     * Hits the victim. Returns false when the victim is gone or the damage failed; an on-hit callback that throws
     * is logged and does not undo the hit.
     */
    public static boolean applyHit(@Nonnull Store<EntityStore> store, @Nonnull HitRequest req,
                                   @Nullable Ref<EntityStore> victim, @Nullable Vector3d hitPos) {
        if (victim == null || !victim.isValid()) return false;
        boolean[] ok = {true};
        Runnable body = () -> {
            try {
                req.sink.apply(victim, req.source, req.cause, req.amount);
            } catch (RuntimeException e) {
                ok[0] = false;
                LOG.log(req.warnOnDamageFailure ? Level.WARNING : Level.FINE,
                        req.failLabel + ": damage on " + victim + (hitPos != null ? " at " + hitPos : "") + " failed", e);
                return;
            }
            if (req.onHit != null) {
                try {
                    req.onHit.accept(store, victim);
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, req.onHitFailLabel + " failed on " + victim, e);
                }
            }
        };
        (req.originDecorator != null ? req.originDecorator.apply(body) : body).run();
        return ok[0];
    }
}
