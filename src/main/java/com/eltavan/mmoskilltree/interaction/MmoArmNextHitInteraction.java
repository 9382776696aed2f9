/*
 * Arms a next-hit buff for the casting entity when the interaction first runs, using settings
 * decoded from an asset by the nested codecs. firstRun reads the cast frame, resolves each numeric
 * setting against it, and then follows one of two paths. The momentum path only arms a damage
 * multiplier. The full path fires the CastRay chain at the closest target on the look ray, arms
 * the multiplier, flat bonus and OnHit chain through AbilityStateService, then damages entities
 * around the caster. describe and facts build tooltip text from the same settings through a
 * ParamFoldTable. walk and preRegisterOnHitRoots expose the two OnHit chain ids to the interaction
 * system.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.StringTag;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector.Selector;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.RaycastTargeting;
import com.eltavan.common.interaction.NativeChainFire;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageUtil;
import com.eltavan.mmoskilltree.ability.effect.AbilityStateService;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Holds only decoded config; every effect of a run goes through the AbilityStateService singleton,
 * the store or fired child chains.
 */
public final class MmoArmNextHitInteraction extends SimpleInstantInteraction implements MmoDescribable, OnHitRootBridge.Provider {

    public static final String TYPE_NAME = "MmoArmNextHit";

    /**
     * Scales the armed hit; an absent value becomes 1.0 in both describe and firstRun.
     */
    @Nullable protected MmoNum multiplier;
    @Nullable protected MmoNum flatBonus;
    /**
     * Resolved as a double and truncated to a long in firstRun, so 2500.9 arms for 2500 ms; an
     * absent value becomes 0.
     */
    @Nullable protected MmoNum durationMs;
    /**
     * Arm slot key passed to AbilityStateService; an absent value becomes "primary".
     */
    @Nullable protected String slot;
    /**
     * Child interaction id that is wrapped into the consumer armed with the buff and fired against
     * the struck target.
     */
    @Nullable protected String onHit;
    /**
     * Burst damage per entity within DEFAULT_CAST_DAMAGE_RADIUS; an absent, zero or negative value
     * skips the burst.
     */
    @Nullable protected MmoNum castDamage;
    /**
     * Passed as-is to AbilityDamageUtil.resolveCause for the burst damage cause.
     */
    @Nullable protected String cause;
    @Nullable protected CastRay castRay;
    /**
     * Read only through its getter here; describe does not consult it.
     */
    @Nullable protected Boolean summaryHidden;

    /** True selects the pure momentum arm: multiplier + duration + slot only (the dash/charge flavor). */
    @Nullable protected Boolean momentum;

    /**
     * Added to the transform's Y so the cast ray starts near eye level rather than at the feet.
     */
    private static final double DEFAULT_EYE_HEIGHT = 1.6;
    /**
     * Radius of the CastDamage burst passed to Selector.selectNearbyEntities.
     */
    private static final double DEFAULT_CAST_DAMAGE_RADIUS = 2.5;

    /**
     * Tags that label which child chain is being walked, one per OnHit source.
     */
    private static final StringTag TAG_ON_HIT = StringTag.of("OnHit");
    private static final StringTag TAG_CAST_RAY_ON_HIT = StringTag.of("CastRay.OnHit");

    /**
     * Optional ray-targeted chain; runCastRay fires only when both Distance and OnHit are present
     * and Distance resolves above zero.
     */
    public static final class CastRay {
        @Nullable protected MmoNum distance;
        @Nullable protected String onHit;

        /**
         * Each field is inherited from a parent asset when the child leaves it unset.
         */
        public static final BuilderCodec<CastRay> CODEC = BuilderCodec
            .builder(CastRay.class, CastRay::new)
            .appendInherited(new KeyedCodec<>("Distance", MmoNum.getCODEC()),
                (o, v, info) -> o.distance = v, (o, info) -> o.distance,
                (o, parent, info) -> o.distance = parent.distance).add()
            .appendInherited(new KeyedCodec<>("OnHit", Interaction.CHILD_ASSET_CODEC),
                (o, v, info) -> o.onHit = v, (o, info) -> o.onHit,
                (o, parent, info) -> o.onHit = parent.onHit).add()
            .build();

        @Nullable public MmoNum getDistance() { return distance; }
        @Nullable public String getOnHit() { return onHit; }
    }

    /**
     * Nested holder, so the codec is built when getCODEC first touches it; it extends
     * SimpleInstantInteraction.CODEC, so base fields are decoded as well.
     */
    private static final class Holder {
        static final BuilderCodec<MmoArmNextHitInteraction> CODEC = BuilderCodec.builder(MmoArmNextHitInteraction.class, MmoArmNextHitInteraction::new, SimpleInstantInteraction.CODEC)
            .appendInherited(new KeyedCodec<>("Momentum", Codec.BOOLEAN),
                (i, v, info) -> i.momentum = v, (i, info) -> i.momentum,
                (i, parent, info) -> i.momentum = parent.momentum)
                .documentation("true selects the pure momentum arm (multiplier + duration + slot only, the dash/charge flavor); absent or false is the full next-hit-buff arm (CastRay, then the arm with its optional FlatBonus and armed OnHit chain, then CastDamage).")
                .add()
            .appendInherited(new KeyedCodec<>("Multiplier", MmoNum.getCODEC()),
                (i, v, info) -> i.multiplier = v, (i, info) -> i.multiplier,
                (i, parent, info) -> i.multiplier = parent.multiplier)
                .add()
            .appendInherited(new KeyedCodec<>("FlatBonus", MmoNum.getCODEC()),
                (i, v, info) -> i.flatBonus = v, (i, info) -> i.flatBonus,
                (i, parent, info) -> i.flatBonus = parent.flatBonus)
                .add()
            .appendInherited(new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
                (i, v, info) -> i.durationMs = v, (i, info) -> i.durationMs,
                (i, parent, info) -> i.durationMs = parent.durationMs)
                .add()
            .appendInherited(new KeyedCodec<>("Slot", Codec.STRING),
                (i, v, info) -> i.slot = v, (i, info) -> i.slot,
                (i, parent, info) -> i.slot = parent.slot)
                .add()
            .appendInherited(new KeyedCodec<>("OnHit", Interaction.CHILD_ASSET_CODEC),
                (i, v, info) -> i.onHit = v, (i, info) -> i.onHit,
                (i, parent, info) -> i.onHit = parent.onHit)
                .add()
            .appendInherited(new KeyedCodec<>("CastDamage", MmoNum.getCODEC()),
                (i, v, info) -> i.castDamage = v, (i, info) -> i.castDamage,
                (i, parent, info) -> i.castDamage = parent.castDamage)
                .add()
            .appendInherited(new KeyedCodec<>("Cause", Codec.STRING),
                (i, v, info) -> i.cause = v, (i, info) -> i.cause,
                (i, parent, info) -> i.cause = parent.cause)
                .documentation("DamageCause id the CastDamage burst lands under - name a damage school (Fire, Ice, Lightning, Water, Arcane, Void, Poison, Life) to have that school's gear bonus scale it and that school's resist mitigate it, and to have the ability read as that school in its tooltip. Physical (the fallback school) when omitted.")
                .add()
            .appendInherited(new KeyedCodec<>("CastRay", CastRay.CODEC),
                (i, v, info) -> i.castRay = v, (i, info) -> i.castRay,
                (i, parent, info) -> i.castRay = parent.castRay)
                .add()
            .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                (i, v, info) -> i.summaryHidden = v, (i, info) -> i.summaryHidden,
                (i, parent, info) -> i.summaryHidden = parent.summaryHidden)
                .add()
            .build();
    }

    @Nonnull
    public static BuilderCodec<MmoArmNextHitInteraction> getCODEC() {
        return Holder.CODEC;
    }

    @Nullable public Boolean getSummaryHidden() { return summaryHidden; }

    @Nullable
    public String getCause() { return cause; }

    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold) {
        // Multiplier defaults to 1.0 here, matching firstRun; FlatBonus and DurationMs go through
        // resolve even when null.
        double mult = multiplier != null ? MmoDescribable.resolve(multiplier, fold) : 1.0;
        double flat = MmoDescribable.resolve(flatBonus, fold);
        double durationSec = MmoDescribable.resolve(durationMs, fold) / 1000.0;
        // Only a multiplier above 1.0 counts as a boost in the text, so 1.0 or below reads as no
        // multiplier.
        boolean hasMult = mult > 1.0;
        boolean hasFlat = flat > 0.0;
        // Picks a message key from which boosts are present and whether a duration exists; for
        // example Multiplier 1.5, no FlatBonus and DurationMs 3000 give durationSec 3.0 and the
        // value_duration key.
        if (hasMult && hasFlat) {
            return durationSec > 0.0
                ? Msg.tr("ability.summary.mmoarmnexthit.value_both_duration", NumberFormatter.decimal(mult), NumberFormatter.decimal(flat), NumberFormatter.decimal(durationSec))
                : Msg.tr("ability.summary.mmoarmnexthit.value_both", NumberFormatter.decimal(mult), NumberFormatter.decimal(flat));
        }
        if (hasMult) {
            return durationSec > 0.0
                ? Msg.tr("ability.summary.mmoarmnexthit.value_duration", NumberFormatter.decimal(mult), NumberFormatter.decimal(durationSec))
                : Msg.tr("ability.summary.mmoarmnexthit.value", NumberFormatter.decimal(mult));
        }
        if (hasFlat) {
            return durationSec > 0.0
                ? Msg.tr("ability.summary.mmoarmnexthit.value_flat_duration", NumberFormatter.decimal(flat), NumberFormatter.decimal(durationSec))
                : Msg.tr("ability.summary.mmoarmnexthit.value_flat", NumberFormatter.decimal(flat));
        }
        // Reached when neither boost is positive, for example a momentum arm with Multiplier 1.0.
        return Msg.tr("ability.summary.mmoarmnexthit.basic_rider");
    }

    @Override
    @Nonnull
    public MmoDescribable.Facts facts(@Nonnull ParamFoldTable fold) {
        // The cast damage fragment is null, and so left out, unless the resolved burst damage is
        // positive.
        double dmg = MmoDescribable.resolve(castDamage, fold);
        return MmoDescribable.Facts.of(
            describe(fold),
            dmg > 0.0 ? Msg.tr("ability.summary.frag.cast_damage", NumberFormatter.decimal(dmg)) : null,
            MmoDescribable.flag("on_hit_chain", hasOnHitTail()));
    }

    /**
     * A blank id counts as absent, the same test buildOnHitConsumer applies before arming.
     */
    private boolean hasOnHitTail() {
        if (onHit != null && !onHit.isBlank()) return true;
        return castRay != null && castRay.onHit != null && !castRay.onHit.isBlank();
    }

    /**
     * Walks the CastRay chain first, then the armed OnHit chain, and stops at the first walk that
     * returns true before deferring to the base class.
     */
    @Override
    public boolean walk(@Nonnull Collector collector, @Nonnull InteractionContext context) {
        String castRayOnHit = castRay != null ? castRay.onHit : null;
        if (castRayOnHit != null && InteractionManager.walkInteraction(collector, context, TAG_CAST_RAY_ON_HIT, castRayOnHit)) {
            return true;
        }
        if (onHit != null && InteractionManager.walkInteraction(collector, context, TAG_ON_HIT, onHit)) {
            return true;
        }
        return super.walk(collector, context);
    }

    /**
     * No-op: the simulated run arms nothing and deals no damage.
     */
    protected void simulateFirstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext ctx, @Nonnull CooldownHandler cooldownHandler) {
    }

    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext ctx, @Nonnull CooldownHandler cooldownHandler) {
        // The lambda returns false when the command buffer or owner is unavailable, and true once
        // arming has been done.
        InteractionOutcome.guard(ctx, "MmoArmNextHit", () -> {
            CommandBuffer<EntityStore> commandBuffer = InteractionCtx.buffer(ctx);
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            if (commandBuffer == null || caster == null) return false;

            Store<EntityStore> store = commandBuffer.getStore();
            // Numbers below are resolved against this frame, so the same MmoNum can yield
            // different values per cast.
            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);

            // Marked before the momentum branch, so both paths commit the frame.
            frame.markCommitted();
            UUID casterId = InteractionCtx.entityId(ctx, caster);
            double mult = multiplier != null ? multiplier.resolve(frame) : 1.0;
            long dur = durationMs != null ? (long) durationMs.resolve(frame) : 0L;
            String armSlot = slot != null ? slot : "primary";
            String scopeId = frame.scopeId();
            // Resolved once and shared by both arm calls so the buff carries the cast's skill
            // attribution.
            AbilityStateService.ArmAttribution attribution = resolveArmAttribution(frame);

            // Momentum arm: the dash/charge flavor. Multiplier + duration + slot only
            // - no FlatBonus, no CastRay, no CastDamage, no armed OnHit chain.
            if (Boolean.TRUE.equals(momentum)) {
                // Passes null for the OnHit consumer and no flat bonus, which is what sets the
                // momentum path apart.
                AbilityStateService.getInstance().armMultiplier(casterId, scopeId, armSlot, mult, dur, null, attribution);
                return true;
            }

            // 1) CastRay runs first, firing its OnHit on the closest target along the look ray.
            runCastRay(store, caster, frame, interactionType);

            // 2) Arm the next-hit buff with its optional flat bonus and armed OnHit chain.
            double flat = flatBonus != null ? flatBonus.resolve(frame) : 0.0;
            // Null when OnHit is absent or blank, so no chain is armed with the buff.
            BiConsumer<Store<EntityStore>, Ref<EntityStore>> armedOnHit = buildOnHitConsumer(onHit, caster, interactionType);
            AbilityStateService.getInstance().armNextHit(casterId, scopeId, armSlot, mult, flat, dur, armedOnHit, attribution);

            // 3) CastDamage radial burst around the caster.
            runCastDamage(store, caster, frame);
            return true;
        });
    }

    /** Builds the arm attribution from the cast frame's damage-origin payload, if any. */
    @Nonnull
    private static AbilityStateService.ArmAttribution resolveArmAttribution(@Nonnull MmoCastFrame frame) {
        // Only an AbilityDamageOrigin.Payload carries the skills and exclusion lists; any other
        // payload, or none, yields EMPTY.
        Object payload = frame.attribution();
        if (payload instanceof AbilityDamageOrigin.Payload p) {
            return new AbilityStateService.ArmAttribution(p.xpSkills(), p.heldExclude());
        }
        return AbilityStateService.ArmAttribution.EMPTY;
    }

    private void runCastRay(@Nonnull Store<EntityStore> store,
                            @Nonnull Ref<EntityStore> caster,
                            @Nonnull MmoCastFrame frame,
                            @Nonnull InteractionType interactionType) {
        // Any missing piece disables the ray silently, with no error.
        if (castRay == null || castRay.distance == null || castRay.onHit == null) return;
        double dist = castRay.distance.resolve(frame);
        // A resolved distance of zero or below also disables the ray.
        if (dist <= 0) return;

        TransformComponent transform = store.getComponent(caster, TransformComponent.getComponentType());
        HeadRotation headRot = store.getComponent(caster, HeadRotation.getComponentType());
        // Without both position and head rotation there is no origin or direction, so no target is
        // picked.
        if (transform == null || headRot == null) return;

        // Copies the position before adding, so the transform's own vector is not shifted by the
        // eye height.
        Vector3d eyePos = new Vector3d(transform.getPosition()).add(0, DEFAULT_EYE_HEIGHT, 0);
        Vector3d direction = headRot.getDirection();
        // Picks the nearest entity along the look ray within the resolved distance; no hit means
        // no chain fires.
        Ref<EntityStore> target = RaycastTargeting.pickClosest(store, caster, eyePos, direction, dist);
        if (target == null) return;

        // Fires right away at cast time, unlike the armed OnHit, which waits for the next hit.
        fireOnHit(store, caster, castRay.onHit, target, interactionType);
    }

    private void runCastDamage(@Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> caster,
                               @Nonnull MmoCastFrame frame) {
        // The burst is optional; a missing value, or one resolving to zero or below, skips it.
        if (castDamage == null) return;
        double dmgAmount = castDamage.resolve(frame);
        if (dmgAmount <= 0) return;

        TransformComponent transform = store.getComponent(caster, TransformComponent.getComponentType());
        if (transform == null) return;

        // Resolved once outside the per-target consumer and reused for every damaged entity.
        DamageCause resolvedCause = AbilityDamageUtil.resolveCause(cause);

        // Capture by value before crossing into the Selector consumer below.
        long casterIdx = caster.getIndex();
        Vector3d casterPos = transform.getPosition();
        // Damage takes a float, so the resolved double is narrowed once here.
        final float dmg = (float) dmgAmount;
        // Attribute the burst damage to the cast's origin, or a fresh one for this scope.
        AbilityDamageOrigin.Payload origin =
            frame.attribution() instanceof AbilityDamageOrigin.Payload p
                ? p : new AbilityDamageOrigin.Payload(List.of(), List.of(), frame.scopeId());

        // Each entity within 2.5 units that passes the filter gets its own Damage, and a failure
        // on one is caught and logged so it does not propagate out of the consumer.
        Selector.selectNearbyEntities(store, casterPos, DEFAULT_CAST_DAMAGE_RADIUS,
            targetRef -> {
                try {
                    Damage.Source src = new Damage.EntitySource(caster);
                    // Damage runs inside runAs so the origin payload is in effect while
                    // executeDamage applies it.
                    AbilityDamageOrigin.runAs(origin, () ->
                        DamageSystems.executeDamage(targetRef, store, new Damage(src, resolvedCause, dmg)));
                } catch (Throwable t) {
                    SafeLog.fine("MmoArmNextHit cast damage failed: " + t.getMessage());
                }
            },
            // Exclude the caster from the burst.
            targetRef -> targetRef.getIndex() != casterIdx);
    }

    /**
     * The returned consumer captures the caster and interaction type now and receives the store
     * and struck target when it is invoked.
     */
    @Nullable
    private static BiConsumer<Store<EntityStore>, Ref<EntityStore>> buildOnHitConsumer(@Nullable String onHitId,
                                                                                       @Nonnull Ref<EntityStore> caster,
                                                                                       @Nonnull InteractionType interactionType) {
        // A null or blank id yields no consumer, which armNextHit receives as null.
        if (onHitId == null || onHitId.isBlank()) return null;
        return (hitStore, hitTarget) -> fireOnHit(hitStore, caster, onHitId, hitTarget, interactionType);
    }

    /**
     * Shared by the CastRay hit and the armed next-hit chain, so both fire the same way.
     */
    private static void fireOnHit(@Nonnull Store<EntityStore> store,
                                  @Nonnull Ref<EntityStore> caster,
                                  @Nonnull String onHitId,
                                  @Nonnull Ref<EntityStore> target,
                                  @Nonnull InteractionType interactionType) {
        // Maps the child id to a root chain id for this type; a null result means nothing is
        // fired.
        String rootId = OnHitRootBridge.ensure(onHitId, TYPE_NAME);
        if (rootId == null) return;
        // Stores the target under TARGET_ENTITY in the fired chain's meta store so the chain can
        // act on the struck entity.
        NativeChainFire.fire(store, caster, rootId, interactionType,
            fired -> fired.getMetaStore().putMetaObject(Interaction.TARGET_ENTITY, target));
    }

    /**
     * Registers both OnHit ids up front with this type's name, the same pair that fireOnHit later
     * passes to ensure; an absent CastRay is passed as null.
     */
    @Override
    public void preRegisterOnHitRoots() {
        OnHitRootBridge.register(onHit, TYPE_NAME);
        OnHitRootBridge.register(castRay != null ? castRay.onHit : null, TYPE_NAME);
    }
}
