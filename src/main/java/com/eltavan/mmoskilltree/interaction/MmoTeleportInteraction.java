/*
 * Moves the casting entity along its head direction by a configured distance, 8 blocks when unset.
 * The distance is cut to the smaller of two cleared distances, one measured from eye height and
 * one from just above the feet. The move is queued as a Teleport component on the command buffer,
 * and only after checking that no Teleport or PendingTeleport is already on the caster. The cast
 * frame is then marked committed, and optional arrival sound and particles play at the target. The
 * codec reads MaxDistance, Arrive and SummaryHidden, each able to inherit its parent's value, and
 * describe turns the distance into a localized summary.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.PendingTeleport;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.BlockRaystep;
import com.eltavan.common.cast.ModelParticleService;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilitySoundUtil;
import com.eltavan.mmoskilltree.ability.util.AbilityVfx;
import com.eltavan.mmoskilltree.asset.type.Presentation;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Only the server side does any work here, because simulateFirstRun is empty and all of the logic
 * runs in firstRun.
 */
public final class MmoTeleportInteraction extends SimpleInstantInteraction implements MmoDescribable {

    public static final String TYPE_NAME = "MmoTeleport";

    // Lifts the landing point 0.1 blocks above the computed target.
    private static final float Y_SAFETY_OFFSET = 0.1f;
    // Eye height above the feet position; the ray starts 1.6 blocks up.
    private static final double DEFAULT_EYE_HEIGHT = 1.6D;
    // Step size of the fixed-step raystep and amount each hit is pulled back.
    private static final double RAYSTEP_INCREMENT = 0.3D;
    private static final double WALL_PULLBACK = 0.3D;
    /**
     * Fallback used both by describe and by firstRun whenever MaxDistance is absent from the
     * config, so the summary and the real cast agree on 8 blocks.
     */
    private static final double DEFAULT_MAX_DISTANCE = 8.0D;

    /**
     * Null means the config gave no MaxDistance. firstRun resolves it against the cast frame,
     * while describe resolves it against a fold table.
     */
    @Nullable protected MmoNum maxDistance;

    /**
     * Optional arrival presentation played at the landing point. When it is null, no sound or
     * particles are produced.
     */
    @Nullable
    protected Presentation arrive;

    /**
     * Left null when the config has no SummaryHidden key. The value is only handed out through
     * getSummaryHidden and is not read in this class.
     */
    @Nullable
    protected Boolean summaryHidden;

    /**
     * The codec sits in a nested holder, so it is built the first time getCODEC touches
     * Holder.CODEC rather than when the outer class loads. Each appendInherited entry's third
     * lambda copies the parent's field when the child does not set it.
     */
    private static final class Holder {
        static final BuilderCodec<MmoTeleportInteraction> CODEC = BuilderCodec.builder(
                MmoTeleportInteraction.class, MmoTeleportInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(
                        new KeyedCodec<>("MaxDistance", MmoNum.getCODEC()),
                        (mmoLaunchInteraction, o, extraInfo) -> mmoLaunchInteraction.maxDistance = o,
                        (mmoLaunchInteraction, extraInfo) -> mmoLaunchInteraction.maxDistance,
                        (mmoLaunchInteraction, parent, extraInfo) -> mmoLaunchInteraction.maxDistance = parent.maxDistance
                ).add()
                .appendInherited(
                        new KeyedCodec<>("Arrive", Presentation.CODEC),
                        (i, o, ei) -> i.arrive = o,
                        (i, ei) -> i.arrive,
                        (i, p, ei) -> i.arrive = p.arrive
                ).add()
                .appendInherited(
                        new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (i, o, ei) -> i.summaryHidden = o,
                        (i, ei) -> i.summaryHidden,
                        (i, p, ei) -> i.summaryHidden = p.summaryHidden
                ).add()

                .build();
    }

    @Nonnull
    public static BuilderCodec<MmoTeleportInteraction> getCODEC() { return Holder.CODEC; }

    @Nullable public Boolean getSummaryHidden() { return summaryHidden; }

    @Nonnull
    @Override
    public Message describe(@Nonnull ParamFoldTable fold) {
        // Example: with no MaxDistance this gives 8.0, and the value message shows 8.0 through
        // NumberFormatter.decimal. A resolved value of 0 or below picks the basic message, which
        // has no number.
        double distanceVal = maxDistance != null ? MmoDescribable.resolve(maxDistance, fold) : DEFAULT_MAX_DISTANCE;
        if (distanceVal <= 0.0D) return Msg.tr("ability.summary.mmoteleport.basic");
        return Msg.tr("ability.summary.mmoteleport.value",
                NumberFormatter.decimal(distanceVal));
    }

    /**
     * Deliberately empty, so no predicted teleport is simulated before the server runs firstRun.
     */
    @Override
    protected void simulateFirstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext ctx,
            @Nonnull CooldownHandler cooldownHandler
    ) {
    }

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext ctx,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        // The body returns true only after the Teleport component is queued. Every early exit
        // returns false, and the result goes to InteractionOutcome.guard under the tag
        // MmoTeleport.
        InteractionOutcome.guard(ctx, "MmoTeleport", () -> {
            CommandBuffer<EntityStore> commandBuffer = InteractionCtx.buffer(ctx);
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            if (commandBuffer == null || caster == null) {
                SafeLog.fine("MmoTeleport: no command buffer or caster");
                return false;
            }
            Store<EntityStore> store = commandBuffer.getStore();
            // The frame is read once per cast. failCast and markCommitted on this same frame
            // record how the cast ended.
            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            TransformComponent transform = store.getComponent(caster,
                    TransformComponent.getComponentType());
            HeadRotation headRot = store.getComponent(caster, HeadRotation.getComponentType());
            if (transform == null || headRot == null) {
                SafeLog.fine("MmoTeleport: missing transform or head rotation (caster %s)", caster);
                frame.failCast("missing transform");
                return false;
            }

            // The distance is resolved through the cast frame here, unlike describe, which
            // resolves the same MmoNum against a ParamFoldTable.
            double maxDistanceVal = maxDistance != null ? maxDistance.resolve(frame) : DEFAULT_MAX_DISTANCE;

            // Raystep from eye level so the walk along the look direction starts above the feet.
            Vector3d currentPos = transform.getPosition();
            Vector3d direction = headRot.getDirection();
            World world = InteractionCtx.world(ctx);

            Vector3d eyePos = new Vector3d(
                    currentPos.x,
                    currentPos.y + DEFAULT_EYE_HEIGHT,
                    currentPos.z);
            // Example: if the eye line clears 8.0 blocks but the feet line clears only 5.2, the
            // Math.min below keeps 5.2. That way a low obstacle the eye ray passes over still
            // stops the move.
            double effectiveDistance = BlockRaystep.clearDistance(world, eyePos, direction,
                    maxDistanceVal, RAYSTEP_INCREMENT, WALL_PULLBACK);
            // The feet travel along a parallel line, so the distance is also cleared from there.
            Vector3d feetPos = new Vector3d(
                    currentPos.x,
                    currentPos.y + Y_SAFETY_OFFSET,
                    currentPos.z);
            effectiveDistance = Math.min(effectiveDistance, BlockRaystep.clearDistance(world, feetPos,
                    direction, maxDistanceVal, RAYSTEP_INCREMENT, WALL_PULLBACK));
            SafeLog.fine("MmoTeleport: caster %s requested %s resolved %s",
                    caster, maxDistanceVal, effectiveDistance);

            // Target is offset from the feet position, not the eye, using the same direction and
            // a distance cleared along both the eye and feet lines.
            Vector3d target = new Vector3d(
                    currentPos.x + direction.x * effectiveDistance,
                    currentPos.y + direction.y * effectiveDistance + Y_SAFETY_OFFSET,
                    currentPos.z + direction.z * effectiveDistance);

            // This check comes after the target math but before any component is added. A caster
            // already mid-teleport therefore gets a failed cast and no second Teleport.
            Archetype<EntityStore> archetype = commandBuffer.getArchetype(caster);
            if (archetype.contains(Teleport.getComponentType())
                    || archetype.contains(PendingTeleport.getComponentType())) {
                SafeLog.fine("MmoTeleport: a teleport is already in flight for caster %s", caster);
                frame.failCast("teleport in flight");
                return false;
            }

            // The new rotation is built from the current head rotation, so the caster keeps facing
            // the same way after landing.
            Rotation3f rotation = new Rotation3f(headRot.getRotation());
            commandBuffer.addComponent(caster, Teleport.getComponentType(),
                    Teleport.createForPlayer(target, rotation));
            // Committed is marked only once the Teleport has been queued. The failCast exits above
            // return before reaching this point.
            frame.markCommitted();

            // Effects play at the computed target, not the start point. Particles spawn only when
            // configured, with a lifetime taken from the presentation or from
            // AbilityVfx.MOMENT_PARTICLE_MAX_SECONDS.
            if (arrive != null) {
                AbilitySoundUtil.playSound(arrive.getSound(), target, store, "TELEPORT");
                if (arrive.getParticles() != null) {
                    ModelParticleService.spawnAt(store, arrive.getParticles(), target,
                            arrive.maxSecondsOrDefault(AbilityVfx.MOMENT_PARTICLE_MAX_SECONDS));
                }
            }
            return true;
        });
    }
}
