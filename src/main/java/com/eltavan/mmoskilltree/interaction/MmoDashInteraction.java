/*
 * Builds a configurable dash from asset data and runs it when the interaction first fires. The
 * codec reads each authored field; any field the child does not author is copied from its parent.
 * firstRun resolves every number once against the caster's cast frame and fires the optional
 * native motion chain. It then either calls fireDash at once or queues it on DashWindupQueue,
 * which re-reads the caster's pose when the timer ends. fireDash arms i-frames, pushes the caster
 * unless a native motion is set, sweeps the path so OnHit fires once per entity, and attaches the
 * trail effect. describe, facts, walk and preRegisterOnHitRoots expose the same fields to
 * summaries and to the OnHit registration.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.StringTag;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector.Selector;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.BlockRaystep;
import com.eltavan.common.interaction.NativeChainFire;
import com.eltavan.common.interaction.param.CastScopes;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.effect.AbilityStateService;
import com.eltavan.mmoskilltree.ability.effect.DashWindupQueue;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilityStatusEffectUtil;
import com.eltavan.mmoskilltree.ability.util.VelocityImpulseUtil;
import com.eltavan.mmoskilltree.asset.type.Presentation;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Dash — a forward impulse with optional caster {@code I-frames}, an optional {@code windup} before it
 * fires, and an optional {@code OnHit} chain fired once at every entity met along the path.
 */
public final class MmoDashInteraction extends SimpleInstantInteraction
        implements MmoDescribable, OnHitRootBridge.Provider {

    public static final String TYPE_NAME = "MmoDash";

    /** Eye height above the caster's feet for the wall-cap raystep. */
    private static final double DEFAULT_EYE_HEIGHT = 1.6;
    /** Step length of the wall-cap raystep. */
    private static final double RAYSTEP_INCREMENT = 0.3;
    /** Inset from the first-blocked distance. */
    private static final double WALL_PULLBACK = 0.3;
    /** 1-m sample spacing for the OnHit path walk. */
    private static final double SWEEP_STEP = 1.0;

    /**
     * Fallbacks used whenever the matching field is not authored; describe and firstRun both fall
     * back to 8.0 for distance, so the summary and the actual sweep agree on an unauthored dash.
     */
    private static final double DEFAULT_DISTANCE = 8.0;
    private static final double DEFAULT_HIT_RADIUS = 2.0;
    /**
     * Both velocity fallbacks are narrowed to float in firstRun before they reach
     * VelocityImpulseUtil.
     */
    private static final double DEFAULT_VELOCITY_HORIZONTAL = 28.0;
    private static final double DEFAULT_VELOCITY_VERTICAL = 0.1;
    /**
     * Passed to applyImpulse alongside the two velocities; it only matters when no NativeMotion is
     * authored.
     */
    private static final double DEFAULT_AIR_VELOCITY_MULTIPLIER = 0.6;

    /**
     * Tag under which walk reports the OnHit chain to the collector.
     */
    private static final StringTag TAG_ON_HIT = StringTag.of("OnHit");

    /**
     * Each MmoNum stays null until authored. firstRun resolves it against the cast frame, and
     * describe and facts resolve it against a ParamFoldTable instead.
     */
    @Nullable protected MmoNum distance;
    /**
     * Resolved and rounded to whole milliseconds; a result of zero or less means no
     * invulnerability is armed.
     */
    @Nullable protected MmoNum iFrameMs;
    @Nullable protected MmoNum velocityHorizontal;
    @Nullable protected MmoNum velocityVertical;
    @Nullable protected MmoNum airVelocityMultiplier;
    /** Steering. Absent when the group is not authored — look direction is the default. */
    @Nullable protected Direction direction;
    /**
     * Radius of the entity probe taken at each one-metre sample along the path; 2.0 when absent.
     */
    @Nullable protected MmoNum hitRadius;
    /** Trail presentation; only its Effect is read. */
    @Nullable protected Presentation travel;
    /**
     * Negative results are clamped to 0, and 0 means the dash fires in the same tick with no
     * queueing.
     */
    @Nullable protected MmoNum windupMs;

    /**
     * Child interaction asset id; a null or blank value disables both the walk coverage and the
     * path sweep.
     */
    @Nullable protected String onHit;
    /** Native interaction root fired as the dash's motion; when set, the bespoke velocity push is skipped. */
    @Nullable protected String nativeMotion;
    /** Authoring {@code SummaryHidden} flag. */
    @Nullable protected Boolean summaryHidden;

    /**
     * Carries only an optional Movement sub-group, so an authored empty Direction object still
     * aims by look direction.
     */
    public static final class Direction {

        /** Absent = look direction. Present = the dash also steers by the caster's own movement. */
        public static final class Movement {
            /**
             * Returns the codec through a holder class, so the codec is built the first time this
             * method runs.
             */
            @Nonnull
            static BuilderCodec<Movement> getCODEC() {
                return Holder.CODEC;
            }

            /**
             * The JVM initialises Holder only when CODEC is first read, which defers building the
             * codec until it is needed.
             */
            private static final class Holder {
                /**
                 * Movement declares no fields, so an empty object decodes to a non-null instance,
                 * and that non-null instance is what turns movement steering on.
                 */
                static final BuilderCodec<Movement> CODEC = BuilderCodec.<Movement>builder(
                        Movement.class, Movement::new).build();
            }
        }

        /**
         * Null means look direction; non-null means steer by movement.
         */
        @Nullable protected Movement movement;

        @Nonnull
        static BuilderCodec<Direction> getCODEC() {
            return Holder.CODEC;
        }

        private static final class Holder {
            /**
             * When a child Direction omits Movement, the inherit step copies the parent's value,
             * so a parent's steering choice carries down.
             */
            static final BuilderCodec<Direction> CODEC = BuilderCodec.<Direction>builder(
                    Direction.class, Direction::new)
                    .appendInherited(new KeyedCodec<>("Movement", Movement.getCODEC()),
                            (Direction o, Movement v) -> o.movement = v, (Direction o) -> o.movement,
                            (Direction o, Direction p) -> o.movement = p.movement)
                    .documentation("Present = steer the dash by the caster's own movement, falling back to "
                            + "look direction whenever the caster is not actually moving horizontally. "
                            + "Absent = always look direction.")
                    .add()
                    .build();
        }

        @Nullable
        public Movement getMovement() {
            return movement;
        }

        /**
         * Read once in firstRun, so a change to the asset mid-windup does not affect a queued
         * dash.
         */
        public boolean steersByMovement() {
            return movement != null;
        }
    }

    /**
     * Extends SimpleInstantInteraction.CODEC, so the base interaction keys decode as well. Each
     * entry has a setter, a getter, and an inherit step that copies the parent's field when the
     * child leaves it unset.
     */
    private static final class Holder {
        static final BuilderCodec<MmoDashInteraction> CODEC = BuilderCodec.<MmoDashInteraction>builder(
                MmoDashInteraction.class, MmoDashInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(new KeyedCodec<>("Distance", MmoNum.getCODEC()),
                        (MmoDashInteraction i, MmoNum v, ExtraInfo info) -> i.distance = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.distance,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.distance = parent.distance)
                .add()
                .appendInherited(new KeyedCodec<>("IFrameMs", MmoNum.getCODEC()),
                        (MmoDashInteraction i, MmoNum v, ExtraInfo info) -> i.iFrameMs = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.iFrameMs,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.iFrameMs = parent.iFrameMs)
                .add()
                .appendInherited(new KeyedCodec<>("VelocityHorizontal", MmoNum.getCODEC()),
                        (MmoDashInteraction i, MmoNum v, ExtraInfo info) -> i.velocityHorizontal = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.velocityHorizontal,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.velocityHorizontal = parent.velocityHorizontal)
                .add()
                .appendInherited(new KeyedCodec<>("VelocityVertical", MmoNum.getCODEC()),
                        (MmoDashInteraction i, MmoNum v, ExtraInfo info) -> i.velocityVertical = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.velocityVertical,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.velocityVertical = parent.velocityVertical)
                .add()
                .appendInherited(new KeyedCodec<>("AirVelocityMultiplier", MmoNum.getCODEC()),
                        (MmoDashInteraction i, MmoNum v, ExtraInfo info) -> i.airVelocityMultiplier = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.airVelocityMultiplier,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.airVelocityMultiplier = parent.airVelocityMultiplier)
                .add()
                .appendInherited(new KeyedCodec<>("Direction", Direction.getCODEC()),
                        (MmoDashInteraction i, Direction v, ExtraInfo info) -> i.direction = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.direction,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.direction = parent.direction)
                .documentation("How the dash aims. Omit the group entirely for look direction, which is the default "
                        + "and what nearly every dash wants. Author \"Direction\": {\"Movement\": {}} to steer by the "
                        + "caster's own movement instead - the PRESENCE of the Movement sub-group is the choice, so "
                        + "the group carries no leaves of its own.")
                .add()
                .appendInherited(new KeyedCodec<>("HitRadius", MmoNum.getCODEC()),
                        (MmoDashInteraction i, MmoNum v, ExtraInfo info) -> i.hitRadius = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.hitRadius,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.hitRadius = parent.hitRadius)
                .add()
                .appendInherited(new KeyedCodec<>("Travel", Presentation.CODEC),
                        (MmoDashInteraction i, Presentation v, ExtraInfo info) -> i.travel = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.travel,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.travel = parent.travel)
                .documentation("The travel moment. Only Effect is read: the trail is an EntityEffect attached to the "
                        + "caster for the dash, not a world-position particle, so it follows the caster along the "
                        + "whole path.")
                .add()
                .appendInherited(new KeyedCodec<>("WindupMs", MmoNum.getCODEC()),
                        (MmoDashInteraction i, MmoNum v, ExtraInfo info) -> i.windupMs = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.windupMs,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.windupMs = parent.windupMs)
                .add()
                .appendInherited(new KeyedCodec<>("OnHit", Interaction.CHILD_ASSET_CODEC),
                        (MmoDashInteraction i, String v, ExtraInfo info) -> i.onHit = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.onHit,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.onHit = parent.onHit)
                .add()
                .appendInherited(new KeyedCodec<>("NativeMotion", Codec.STRING),
                        (MmoDashInteraction i, String v, ExtraInfo info) -> i.nativeMotion = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.nativeMotion,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.nativeMotion = parent.nativeMotion)
                .add()
                .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (MmoDashInteraction i, Boolean v, ExtraInfo info) -> i.summaryHidden = v,
                        (MmoDashInteraction i, ExtraInfo info) -> i.summaryHidden,
                        (MmoDashInteraction i, MmoDashInteraction parent, ExtraInfo info) -> i.summaryHidden = parent.summaryHidden)
                .add()
                .build();
    }

    /**
     * Public entry to the lazily built codec above.
     */
    @Nonnull
    public static BuilderCodec<MmoDashInteraction> getCODEC() {
        return Holder.CODEC;
    }

    /** {@code null} when not authored. */
    @Nullable
    public Boolean getSummaryHidden() {
        // Returned as a boxed value, so callers must handle null separately from false.
        return summaryHidden;
    }

    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold) {
        // An unauthored distance uses 8.0, giving the value key with the formatted distance. A
        // distance that resolves to 0 or below picks a basic key, and the neutral variant is
        // chosen when a non-blank NativeMotion is present.
        double distVal = distance != null ? MmoDescribable.resolve(distance, fold) : DEFAULT_DISTANCE;
        boolean neutral = nativeMotion != null && !nativeMotion.isBlank();
        return distVal > 0
                ? Msg.tr("ability.summary.mmodash.value", NumberFormatter.decimal(distVal))
                : Msg.tr(neutral ? "ability.summary.mmodash.basic_neutral" : "ability.summary.mmodash.basic");
    }

    /** Chips come from the dash's own top-level fields. */
    @Override
    @Nonnull
    public Facts facts(@Nonnull ParamFoldTable fold) {
        // Millisecond fields are divided by 1000 for the chips, so an IFrameMs of 500 shows as 0.5
        // seconds. HitRadius is passed through unchanged as the splash chip.
        return Facts.of(describe(fold),
                MmoDescribable.iframes(MmoDescribable.resolve(iFrameMs, fold) / 1000.0),
                MmoDescribable.windup(MmoDescribable.resolve(windupMs, fold) / 1000.0),
                MmoDescribable.splash(MmoDescribable.resolve(hitRadius, fold)));
    }

    /**
     * Returns true as soon as the OnHit walk returns true, skipping super.walk in that case;
     * otherwise the base walk decides.
     */
    @Override
    public boolean walk(@Nonnull Collector collector, @Nonnull InteractionContext context) {
        // The walk also has to cover the OnHit chain.
        if (onHit != null && !onHit.isBlank()
                && InteractionManager.walkInteraction(collector, context, TAG_ON_HIT, onHit)) {
            return true;
        }
        return super.walk(collector, context);
    }

    /**
     * Left empty, so all dash work runs server-side in firstRun.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type,
                                    @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {
        // No client-side prediction.
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // The lambda's boolean reports whether the dash went ahead; each early return below yields
        // false.
        InteractionOutcome.guard(ctx, "MmoDash", () -> {
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            // A missing or invalid caster bails before the frame is read or committed.
            if (caster == null || !caster.isValid()) return false;
            // Every parameter below is resolved against this frame, and the frame is also captured
            // by the windup closure.
            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            // The cast counts as committed before any of the checks below can bail.
            frame.markCommitted();
            CommandBuffer<EntityStore> buf = InteractionCtx.buffer(ctx);
            // From here on a bail leaves the cast already committed.
            if (buf == null) return false;
            Store<EntityStore> store = buf.getStore();
            TransformComponent transform = store.getComponent(caster, TransformComponent.getComponentType());
            HeadRotation headRot = store.getComponent(caster, HeadRotation.getComponentType());
            // Both the position and the look direction are needed for the path and the default
            // aim, so either one missing aborts.
            if (transform == null || headRot == null) return false;

            // Snapshot params on the ECS thread so the post-windup closure has stable inputs.
            double distanceVal = distance != null ? distance.resolve(frame) : DEFAULT_DISTANCE;
            double hitRadiusVal = hitRadius != null ? hitRadius.resolve(frame) : DEFAULT_HIT_RADIUS;
            float velHorizVal = (float) (velocityHorizontal != null
                    ? velocityHorizontal.resolve(frame)
                    : DEFAULT_VELOCITY_HORIZONTAL);
            float velVertVal = (float) (velocityVertical != null
                    ? velocityVertical.resolve(frame)
                    : DEFAULT_VELOCITY_VERTICAL);
            float airMultVal = (float) (airVelocityMultiplier != null
                    ? airVelocityMultiplier.resolve(frame)
                    : DEFAULT_AIR_VELOCITY_MULTIPLIER);
            // Rounded to whole milliseconds, so a resolved 249.6 arms 250 ms.
            long iframesDurationMs = iFrameMs != null ? Math.round(iFrameMs.resolve(frame)) : 0L;
            boolean steerByMovement = direction != null && direction.steersByMovement();
            // Windup clamped to a non-negative whole number of milliseconds.
            long windupMsVal = windupMs != null ? Math.max(0L, Math.round(windupMs.resolve(frame))) : 0L;

            // Caster's UUID, used to arm the i-frames.
            UUID casterUuid = InteractionCtx.entityId(ctx, caster);

            // Fire the declared native motion chain once, before the windup decision.
            if (nativeMotion != null && !nativeMotion.isEmpty()) {
                // The decorator carries the frame's scope into the chain's context. The chain is
                // fired with the Dodge interaction type.
                Consumer<InteractionContext> decorator = CastScopes.decorator(frame.toScope());
                NativeChainFire.fire(store, caster, nativeMotion, com.hypixel.hytale.protocol.InteractionType.Dodge, decorator);
            }

            // Zero or less means no windup, so the dash body runs inside this guard on the current
            // store.
            if (windupMsVal <= 0L) {
                // No windup authored — fire now on the ECS tick with the captured snapshot pose.
                fireDash(store, caster, casterUuid, frame, transform.getPosition(), headRot, steerByMovement,
                        distanceVal, hitRadiusVal, velHorizVal, velVertVal, airMultVal,
                        iframesDurationMs);
                return true;
            }
            // Windup — enqueue the dash to fire after the timer. The live pose is read at windup-end so
            // mid-windup turns and strafes are honored.
            DashWindupQueue.getInstance().enqueue(
                    caster, windupMsVal, liveStore -> {
                        TransformComponent liveTransform = liveStore.getComponent(
                                caster, TransformComponent.getComponentType());
                        HeadRotation liveHeadRot = liveStore.getComponent(
                                caster, HeadRotation.getComponentType());
                        // If the caster lost either component during the windup, the dash is
                        // skipped with a fine-level log and nothing is armed or pushed.
                        if (liveTransform == null || liveHeadRot == null) {
                            SafeLog.fine("MmoDash windup fire skipped: caster missing transform/headrotation at fire time");
                            return;
                        }
                        fireDash(liveStore, caster, casterUuid, frame,
                                liveTransform.getPosition(), liveHeadRot, steerByMovement,
                                distanceVal, hitRadiusVal, velHorizVal, velVertVal, airMultVal,
                                iframesDurationMs);
                    });
            // Reports success as soon as the dash is queued, before it has actually fired.
            return true;
        });
    }

    /**
     * The dash's post-windup body. Caps the path at walls, applies I-frames, applies velocity,
     * fires the OnHit walk and attaches the trail. Invoked either inline (no windup) or from
     * the {@link DashWindupQueue} fire closure (windup elapsed).
     *
     * @param startPos caster position snapshot.
     * @param headRot caster's head rotation snapshot.
     * @param steerByMovement {@code true} = {@code Direction.Movement} is authored, so the dash steers by
     *     the caster's own movement (falling back to look direction when not moving horizontally).
     *     {@code false} = always look direction.
     */
    private void fireDash(@Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> caster,
                          @Nullable UUID casterUuid,
                          @Nonnull MmoCastFrame frame,
                          @Nonnull Vector3d startPos,
                          @Nonnull HeadRotation headRot,
                          boolean steerByMovement,
                          double distanceVal,
                          double hitRadiusVal,
                          float velHorizVal,
                          float velVertVal,
                          float airMultVal,
                          long iframesDurationMs) {
        // Resolved at fire time, so with a windup the steering reflects the caster's movement at
        // windup end.
        Vector3d travelDir = resolveDirection(steerByMovement, store, caster, headRot);

        // Wall-cap by stepping along travelDir from eye height above the caster's feet, so the
        // raystep doesn't trip on the floor block they're standing on.
        World world = store.getExternalData().getWorld();
        // Starts 1.6 above the given start position, keeping x and z unchanged.
        Vector3d eyePos = new Vector3d(startPos.x, startPos.y + DEFAULT_EYE_HEIGHT, startPos.z);
        // The result only bounds the OnHit sweep below. The velocity impulse does not use
        // distance, so how far the caster actually travels comes from the velocities and from
        // physics.
        double effectiveDistance = BlockRaystep.clearDistance(world, eyePos, travelDir, distanceVal, RAYSTEP_INCREMENT, WALL_PULLBACK);

        // I-frames are armed before the velocity push.
        if (iframesDurationMs > 0L) {
            // Tagged with the frame's scope id and attribution. Because this runs before the
            // impulse, the caster is already protected in the tick it starts moving.
            AbilityStateService.getInstance()
                    .armInvulnerability(casterUuid, iframesDurationMs,
                            frame.scopeId(), frame.attribution());
        }

        // A declared NativeMotion owns the dash's locomotion; only without one is the bespoke push applied.
        if (nativeMotion == null || nativeMotion.isEmpty()) {
            // Uses the resolved direction, with the horizontal and vertical speeds and the air
            // multiplier resolved at cast time.
            VelocityImpulseUtil.applyImpulse(store, caster,
                    travelDir, velHorizVal, velVertVal, airMultVal);
        }

        // OnHit path-contact walk — sample every 1.0 m from start to terminus. Each sample
        // probes for entities within HitRadius. De-dupe by entity-ref index so a single entity
        // doesn't trigger twice if it is near multiple samples.
        String onHitRootId = OnHitRootBridge.ensure(onHit, "MmoDash");
        if (onHitRootId != null) {
            // Shared by all samples, so an entity inside the radius of several samples is hit only
            // once.
            Set<Long> hitSet = new HashSet<>();
            long casterIdx = caster.getIndex();
            // The minimum of 1.0 still gives samples at 0 and 1 when a wall is directly ahead. For
            // example, an effective distance of 8.5 samples t = 0 through 8, which is nine probes.
            double totalDist = Math.max(effectiveDistance, 1.0);
            for (double t = 0; t <= totalDist; t += SWEEP_STEP) {
                // Each sample sits 0.5 above the start height plus its offset along the direction,
                // so the probes follow the same line as the travel direction, including any
                // vertical part of a look direction.
                Vector3d sample = new Vector3d(
                        startPos.x + travelDir.x * t,
                        startPos.y + travelDir.y * t + 0.5,
                        startPos.z + travelDir.z * t);
                // The final predicate already leaves out the caster; the consumer checks again
                // before firing.
                Selector.selectNearbyEntities(store, sample, hitRadiusVal,
                        (Consumer<Ref<EntityStore>>) targetRef -> {
                            long idx = targetRef.getIndex();
                            if (idx == casterIdx) return;
                            // HashSet.add returns false for an index already seen, which stops a
                            // second firing for that entity.
                            if (!hitSet.add(idx)) return;
                            // Adds the target entity to the chain's meta store on top of the
                            // frame's scope, so each OnHit run knows which entity it is hitting.
                            Consumer<InteractionContext> onHitDecorator = CastScopes
                                    .decorator(frame.toScope())
                                    .andThen(c -> c.getMetaStore().putMetaObject(Interaction.TARGET_ENTITY, targetRef));
                            // Fired with the caster as the owner and the Dodge type, once for each
                            // distinct entity.
                            NativeChainFire.fire(store, caster, onHitRootId,
                                    InteractionType.Dodge, onHitDecorator);
                        },
                        (Ref<EntityStore> targetRef) -> targetRef.getIndex() != casterIdx);
            }
        }

        // Trail — EntityEffect attached to the caster.
        String trailEffectId = travel != null ? travel.getEffect() : null;
        if (trailEffectId != null) {
            // Attached after the push and the sweep, on the caster entity itself.
            AbilityStatusEffectUtil.tryAttach(store, caster, trailEffectId, 1.0f);
        }
    }

    @Override
    public void preRegisterOnHitRoots() {
        // Registers the OnHit root up front under the same "MmoDash" label that fireDash passes to
        // ensure.
        OnHitRootBridge.register(onHit, "MmoDash");
    }

    /**
     * Resolves the travel direction at fire-time. When {@code steerByMovement} is {@code true}
     * (i.e. {@code Direction.Movement} was authored) and {@link MovementStatesComponent} reports the
     * caster as not horizontally idle with a non-zero XZ {@link Velocity}, the horizontal velocity
     * direction (Y=0) is returned. Otherwise falls back to {@link HeadRotation#getDirection()}.
     * Read failures are logged and also fall back to the look direction.
     */
    @Nonnull
    private static Vector3d resolveDirection(boolean steerByMovement,
                                             @Nonnull Store<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull HeadRotation headRot) {
        // Without movement steering, the method skips straight to the look direction.
        if (steerByMovement) {
            try {
                MovementStatesComponent ms = store.getComponent(ref, MovementStatesComponent.getComponentType());
                // A missing MovementStatesComponent counts as not moving.
                boolean horizMoving = ms != null && !ms.getMovementStates().horizontalIdle;
                if (horizMoving) {
                    Velocity v = store.getComponent(ref, Velocity.getComponentType());
                    if (v != null) {
                        double vx = v.getX(), vz = v.getZ();
                        double horiz2 = vx * vx + vz * vz;
                        // Compares squared horizontal speed with 1e-6, which means a speed below
                        // 0.001 falls back to the look direction. For example, a velocity of (3,
                        // y, 4) gives the direction (0.6, 0, 0.8).
                        if (horiz2 > 1.0e-6) {
                            return new Vector3d(vx, 0, vz).normalize();
                        }
                    }
                }
            } catch (Throwable t) {
                SafeLog.fine("MmoDash Direction.Movement read failed: " + t.getMessage());
            }
        }
        // Also reached when steering is on but the caster is idle or nearly still.
        return headRot.getDirection();
    }
}
