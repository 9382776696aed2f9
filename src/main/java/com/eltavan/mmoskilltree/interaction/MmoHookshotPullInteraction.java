package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.function.consumer.TriConsumer;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.EntitySnapshot;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Pull the struck entity toward the caster so it lands a configured distance in front of them — the
 * hookshot's signature yank. It is a single velocity impulse, not a sustained force held over the
 * flight: the impulse is issued once and the target is never held under forced velocity.
 *
 * The impulse carries an upward component as well, so the target clears small ground obstructions
 * instead of being scrubbed to a stop by ground friction. This mirrors the small VelocityY the
 * vanilla knockback assets author alongside their Force.
 *
 * The speed is the remaining gap divided by {@code GapCloseSeconds}, clamped between a speed floor
 * and the authored {@code MaxSpeed} ceiling. A too-short distance skips the pull, so this never
 * hands over an impulse above the ceiling.
 */
public final class MmoHookshotPullInteraction extends SimpleInstantInteraction implements MmoDescribable {

    public static final String TYPE_NAME = "MmoHookshotPull";

    private static final double DEFAULT_STOP_DISTANCE = 2.0;
    private static final double DEFAULT_DURATION_SECONDS = 0.35;
    // The impulse is in the vanilla knockback-asset force scale.
    private static final double DEFAULT_MAX_SPEED = 18.0;
    // A lift, not a leap; same scale as the vanilla knockbacks' vertical component.
    private static final double DEFAULT_LIFT_Y = 5.0;

    /**
     * Floor on the stop distance. The arrival point sits this far in front of the caster,
     * so a misauthored zero/negative value must not aim the entity at (or through) the caster.
     */
    private static final double MIN_STOP_DISTANCE = 0.05;

    @Nullable protected MmoNum stopDistance;
    @Nullable protected MmoNum gapCloseSeconds;
    @Nullable protected MmoNum maxSpeed;
    @Nullable protected MmoNum liftY;
    @Nullable protected Boolean summaryHidden;

    /**
     * The codec sits in a lazily loaded holder, so it is built on first use of getCODEC.
     */
    private static final class Holder {
        static final BuilderCodec<MmoHookshotPullInteraction> CODEC = BuilderCodec.builder(
                MmoHookshotPullInteraction.class, MmoHookshotPullInteraction::new, SimpleInstantInteraction.CODEC)
            .appendInherited(new KeyedCodec<>("StopDistance", MmoNum.getCODEC()),
                (i, v, info) -> i.stopDistance = v,
                (i, info) -> i.stopDistance,
                (i, parent, info) -> i.stopDistance = parent.stopDistance)
            .documentation("How far in front of the caster the pull aims to land the target. "
                + "Floored at a small positive minimum so a misauthored zero/negative value can "
                + "never place the landing point at or beyond the caster. Defaults to 2.0.")
            .add()
            .appendInherited(new KeyedCodec<>("GapCloseSeconds", MmoNum.getCODEC()),
                (i, v, info) -> i.gapCloseSeconds = v,
                (i, info) -> i.gapCloseSeconds,
                (i, parent, info) -> i.gapCloseSeconds = parent.gapCloseSeconds)
            .documentation("The notional seconds the pull would take to close the remaining gap - the "
                + "impulse speed is gap / GapCloseSeconds, clamped into the pull's speed floor and "
                + "ceiling. The pull is a single impulse, not a sustain, and the target is never held "
                + "under forced velocity: this only sets how hard the yank is. Lower for a snappier "
                + "pull, raise for a gentler one. Defaults to 0.35.")
            .add()
            .appendInherited(new KeyedCodec<>("MaxSpeed", MmoNum.getCODEC()),
                (i, v, info) -> i.maxSpeed = v,
                (i, info) -> i.maxSpeed,
                (i, parent, info) -> i.maxSpeed = parent.maxSpeed)
            .documentation("Hard ceiling on the pull impulse, on the same scale the vanilla knockback "
                + "assets author their Force. A far-away target is never yanked harder than this; "
                + "beyond the distance the ceiling can cover, the pull lands short rather than "
                + "accelerating further. Defaults to 18.0.")
            .add()
            .appendInherited(new KeyedCodec<>("LiftY", MmoNum.getCODEC()),
                (i, v, info) -> i.liftY = v,
                (i, info) -> i.liftY,
                (i, parent, info) -> i.liftY = parent.liftY)
            .documentation("Upward component of the pull impulse, so the target clears small ground "
                + "obstructions instead of being scrubbed off by ground friction. Same scale as the "
                + "VelocityY vanilla pairs with a knockback. Defaults to 5.0.")
            .add()
            .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                (i, v, info) -> i.summaryHidden = v,
                (i, info) -> i.summaryHidden,
                (i, parent, info) -> i.summaryHidden = parent.summaryHidden)
            .add()
            .build();
    }

    @Nonnull
    public static BuilderCodec<MmoHookshotPullInteraction> getCODEC() {
        return Holder.CODEC;
    }

    @Nullable
    public Boolean getSummaryHidden() {
        return summaryHidden;
    }

    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold) {
        // The summary shows only the stop distance. When it is unauthored, the summary shows the
        // 2.0 default, not the floored value used at run time.
        double st = stopDistance != null
            ? MmoDescribable.resolve(stopDistance, fold) : DEFAULT_STOP_DISTANCE;
        return Msg.tr("ability.summary.mmohookshotpull.value", NumberFormatter.decimal(st));
    }

    /**
     * This is intentionally empty: the pull is applied only in firstRun and is not simulated.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType interactionType,
                                    @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {
    }

    /**
     * Pure sizing for the pull impulse — the whole "how hard do we yank" decision, kept free of
     * the ECS/component plumbing.
     */
    static final class Sizing {

        /**
         * Floor on the travel distance worth pulling. Below this no impulse is issued and the
         * caller skips instead.
         */
        static final double MIN_TRAVEL_DISTANCE = 0.5;

        /**
         * Floor on the pull speed, regardless of how far it has to go: a real yank, not a nudge.
         * Clamped under {@code maxSpeed} before use: the authored ceiling is a hard ceiling, and a
         * floor above it would quietly overrule the author whenever the gap is short.
         */
        static final double MIN_PULL_SPEED = 4.0;

        private Sizing() {}

        /**
         * The impulse speed (velocity units, same scale as the vanilla knockback assets' Force)
         * that closes {@code travelDistance} within {@code gapCloseSeconds}, snapped into
         * {@code [min(MIN_PULL_SPEED, maxSpeed), maxSpeed]}. The floor is clamped under the
         * ceiling so the hard ceiling always wins. Returns 0 when there is no real pull to
         * make (degenerate distance, or a non-sane duration/ceiling) so the caller skips rather
         * than issues a dead impulse.
         */
        static double resolveImpulseSpeed(double travelDistance, double gapCloseSeconds, double maxSpeed) {
            // The negated form also rejects NaN in any argument, since every comparison with NaN
            // is false. A travel distance under 0.5, a zero or negative duration, or a zero or
            // negative ceiling all return 0, so the caller issues no impulse.
            if (!(travelDistance >= MIN_TRAVEL_DISTANCE && gapCloseSeconds > 0.0 && maxSpeed > 0.0)) return 0.0;
            // With an authored ceiling of 3, the floor drops from 4 to 3, so the ceiling always
            // wins.
            double floor = Math.min(MIN_PULL_SPEED, maxSpeed);
            // Example: a travel of 6 over 0.35 s gives about 17.1, which is inside [4, 18], so
            // 17.1 is used. A travel of 1 gives about 2.9, which is raised to the floor of 4. A
            // travel of 10 gives about 28.6, which is capped at 18.
            return Math.max(floor, Math.min(maxSpeed, travelDistance / gapCloseSeconds));
        }

        /**
         * The pull impulse: {@code speed} toward the caster in the horizontal plane plus a fixed
         * upward {@code liftY}. {@code dx}/{@code dz} are the vector from the target toward the caster.
         */
        @Nonnull
        static Vector3d pullVelocity(double dx, double dz, double horizontalDistance, double speed,
                                     double liftY) {
            // The caller only reaches this with horizontalDistance > 0, so the division is finite.
            // Scaling (dx, dz) by inv makes it a unit vector, so the horizontal speed equals speed
            // exactly.
            double inv = 1.0 / horizontalDistance;
            // Y is not scaled by distance, so the lift is the same for near and far targets.
            return new Vector3d(dx * inv * speed, liftY, dz * inv * speed);
        }
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        InteractionOutcome.guard(ctx, TYPE_NAME, () -> {
            CommandBuffer<EntityStore> buffer = InteractionCtx.buffer(ctx);
            Ref<EntityStore> attacker = InteractionCtx.owner(ctx);
            Ref<EntityStore> target = InteractionCtx.target(ctx);
            // Missing context or a target that is no longer valid is reported as false. The later
            // skips return true, because the interaction itself did run.
            if (buffer == null || attacker == null || target == null || !target.isValid()) return false;

            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, attacker);
            // The frame is committed before any of the early returns below, so it stays committed
            // even when no impulse is issued.
            frame.markCommitted();
            // Each parameter falls back to its default only when it is not authored at all. A
            // value that is authored but resolves to something odd is passed on as is and left to
            // the clamps below.
            double stop = stopDistance != null ? stopDistance.resolve(frame) : DEFAULT_STOP_DISTANCE;
            double gap = gapCloseSeconds != null ? gapCloseSeconds.resolve(frame) : DEFAULT_DURATION_SECONDS;
            double ceiling = maxSpeed != null ? maxSpeed.resolve(frame) : DEFAULT_MAX_SPEED;
            double lift = liftY != null ? liftY.resolve(frame) : DEFAULT_LIFT_Y;

            EntitySnapshot snap = ctx.getSnapshot(target, buffer);
            EntitySnapshot self = ctx.getSnapshot(attacker, buffer);
            // Positions come from the interaction snapshots, not from live components. This means
            // the pull aims at where both entities stood in that snapshot.
            if (snap == null || self == null) return false;
            Vector3d targetPos = snap.getPosition();
            Vector3d selfPos = self.getPosition();

            // Horizontal planning only; the vertical part of the impulse is the fixed lift.
            double dx = selfPos.x - targetPos.x;
            double dz = selfPos.z - targetPos.z;
            double td = Math.sqrt(dx * dx + dz * dz);
            // A target directly above or below the caster has no horizontal direction to pull
            // along. This case counts as handled, not failed.
            if (td <= 0.0) return true;

            // Travel to the STOP POINT, not to the attacker: the pull ends stop-distance short of
            // where the caster stands now, so the target lands a set distance in front of them
            // rather than on top of them. The floor keeps the stop point between caster and target.
            double effectiveStop = Math.max(MIN_STOP_DISTANCE, stop);
            // The travel is measured from the target to the stop point. Example: a target 8 away
            // with a stop distance of 2 travels 6. When the target is already within 0.5 of the
            // stop point, or inside it, the travel falls below the minimum and the speed is 0.
            double speed = Sizing.resolveImpulseSpeed(td - effectiveStop, gap, ceiling);
            // A zero speed means no pull is worth making, which is a valid outcome rather than a
            // failure. That is why this returns true.
            if (speed <= 0.0) return true;

            Vector3d horizontal = Sizing.pullVelocity(dx, dz, td, speed, lift);

            // Set overwrites the target's own in-progress velocity, so the pull dominates
            // whatever the target was doing.
            Velocity velocity = buffer.getComponent(target, Velocity.getComponentType());
            // Entities without a Velocity component cannot be moved this way. This is logged at
            // fine level and treated as done.
            if (velocity == null) {
                SafeLog.fine("MmoHookshotPull: target carries no Velocity component, pull skipped");
                return true;
            }
            // The null second argument is passed as is. Set replaces the current velocity rather
            // than adding to it.
            velocity.addInstruction(horizontal, null, ChangeVelocityType.Set);

            return true;
        });
    }
}
