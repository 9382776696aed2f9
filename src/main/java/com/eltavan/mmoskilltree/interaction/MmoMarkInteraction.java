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
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.RaycastTargeting;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.effect.AbilityMarkService;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilityStatusEffectUtil;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Applies a per-caster "mark" to a target through {@link AbilityMarkService}. The mark
 * carries a bonus multiplier, a remaining-consume counter, an optional duration, an
 * optional detonate damage, an optional status-effect asset and a cause tag.
 *
 * <h3>Target resolution</h3>
 *
 * An engine-provided interaction target wins; otherwise the interaction raycasts from
 * the caster's eye ({@code InteractionCtx.eyePosition}) along the look direction
 * ({@code InteractionCtx.lookDirection}) for {@code RayDistance} (or the default length)
 * via {@link RaycastTargeting#pickClosest}. When no target resolves, no mark is applied
 * and the interaction fails.
 *
 * <h3>Magnitude authoring</h3>
 *
 * This interaction is a planner {@link MmoDescribable}: its folded summary and its
 * report facts (reach = {@code RayDistance}, applies-effect = {@code EffectAsset}) are
 * derived from it. Every numeric field is an {@link MmoNum}, resolved at fire time off
 * the {@link MmoCastFrame}.
 *
 * <h3>Authoring</h3>
 *
 * <pre>
 * {
 *   "Type": "MmoMark",
 *   "BonusMultiplier": 1.6,
 *   "MaxConsumes": 2,
 *   "DurationMs": 4000,
 *   "DetonateDamage": 10,
 *   "EffectAsset": "Ability_Mark_Glow",
 *   "Cause": "lethal_tempo"
 * }
 * </pre>
 *
 * <h3>Cause tag</h3>
 *
 * The optional {@code Cause} is forwarded verbatim to {@link AbilityMarkService} with
 * the mark.
 */
public final class MmoMarkInteraction extends SimpleInstantInteraction implements MmoDescribable {

	public static final String TYPE_NAME = "MmoMark";

	/** Fallback raycast length when the JSON omits {@code RayDistance}. */
	private static final double DEFAULT_RAY_DISTANCE = 20.0;

	protected @Nullable MmoNum durationMs;
	protected @Nullable MmoNum bonusMultiplier;
	protected @Nullable MmoNum maxConsumes;
	protected @Nullable MmoNum detonateDamage;
	protected @Nullable String effectAsset;
	protected @Nullable String cause;
	/** Raycast length used when no engine target is provided. */
	protected @Nullable MmoNum rayDistance;

	/**
	 * Returned as the boxed value, so null means the JSON left SummaryHidden unset, which is
	 * distinct from an explicit false.
	 */
	protected @Nullable Boolean summaryHidden;

	private static final class Holder {
		/**
		 * Every field goes through appendInherited, so a child asset that omits a key takes the
		 * parent's value; the codec is held in a nested class so it is built only on first use.
		 */
		static final BuilderCodec<MmoMarkInteraction> CODEC = BuilderCodec.builder(
				MmoMarkInteraction.class, MmoMarkInteraction::new, SimpleInstantInteraction.CODEC)
			.appendInherited(new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
				(i, v, info) -> i.durationMs = v, (i, info) -> i.durationMs, (i, p, info) -> i.durationMs = p.durationMs).add()
			.appendInherited(new KeyedCodec<>("BonusMultiplier", MmoNum.getCODEC()),
				(i, v, info) -> i.bonusMultiplier = v, (i, info) -> i.bonusMultiplier, (i, p, info) -> i.bonusMultiplier = p.bonusMultiplier).add()
			.appendInherited(new KeyedCodec<>("MaxConsumes", MmoNum.getCODEC()),
				(i, v, info) -> i.maxConsumes = v, (i, info) -> i.maxConsumes, (i, p, info) -> i.maxConsumes = p.maxConsumes).add()
			.appendInherited(new KeyedCodec<>("DetonateDamage", MmoNum.getCODEC()),
				(i, v, info) -> i.detonateDamage = v, (i, info) -> i.detonateDamage, (i, p, info) -> i.detonateDamage = p.detonateDamage).add()
			.appendInherited(new KeyedCodec<>("EffectAsset", Codec.STRING),
				(i, v, info) -> i.effectAsset = v, (i, info) -> i.effectAsset, (i, p, info) -> i.effectAsset = p.effectAsset).add()
			.appendInherited(new KeyedCodec<>("Cause", Codec.STRING),
				(i, v, info) -> i.cause = v, (i, info) -> i.cause, (i, p, info) -> i.cause = p.cause).add()
			.appendInherited(new KeyedCodec<>("RayDistance", MmoNum.getCODEC()),
				(i, v, info) -> i.rayDistance = v, (i, info) -> i.rayDistance, (i, p, info) -> i.rayDistance = p.rayDistance).add()
			.appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
				(i, v, info) -> i.summaryHidden = v, (i, info) -> i.summaryHidden, (i, p, info) -> i.summaryHidden = p.summaryHidden).add()
			.build();
	}

	@Nonnull
	public static BuilderCodec<MmoMarkInteraction> getCODEC() {
		return Holder.CODEC;
	}

	@Nullable public Boolean getSummaryHidden() {
		return summaryHidden;
	}

	@Nullable public String getCause() {
		return cause;
	}

	@Override
	@Nonnull
	public Message describe(@Nonnull final ParamFoldTable fold) {
		// An unset BonusMultiplier reads as 1.0, meaning no bonus; the other numbers go through
		// MmoDescribable.resolve without such a check.
		final double bonus = bonusMultiplier != null ? MmoDescribable.resolve(bonusMultiplier, fold) : 1.0;
		// The cast truncates toward zero, so a folded 2.9 prints as 2 consumes, the same as
		// firstRun would pass to the mark service.
		final int consumes = (int) MmoDescribable.resolve(maxConsumes, fold);
		// Milliseconds become seconds for the text, e.g. 4000 ms shows as 4 seconds; zero or less
		// picks the variant without a duration.
		final double durationSec = MmoDescribable.resolve(durationMs, fold) / 1000.0;
		// A bonus of at most 1.0 together with no consumes gives the generic line, and the
		// detonate suffix is left off even when DetonateDamage is set.
		if (bonus <= 1.0 && consumes <= 0) return Msg.tr("ability.summary.mmomark.basic");
		final Message base = durationSec > 0
			? Msg.tr("ability.summary.mmomark.value_duration",
				NumberFormatter.decimal(bonus), consumes, NumberFormatter.decimal(durationSec))
			: Msg.tr("ability.summary.mmomark.value", NumberFormatter.decimal(bonus), consumes);
		// The detonate suffix is only appended when the resolved damage is positive, joined to the
		// base text with a single space.
		final double detonate = MmoDescribable.resolve(detonateDamage, fold);
		if (detonate > 0) {
			return Msg.join(base, Msg.raw(" "),
				Msg.tr("ability.summary.mmomark.detonate_suffix", NumberFormatter.decimal(detonate)));
		}
		return base;
	}

	@Override
	@Nonnull
	public MmoDescribable.Facts facts(@Nonnull final ParamFoldTable fold) {
		// Reach is reported from RayDistance alone; the 20.0 fallback that firing uses is not
		// reflected here.
		return MmoDescribable.Facts.of(describe(fold),
			MmoDescribable.reach(MmoDescribable.resolve(rayDistance, fold)),
			MmoDescribable.effect(effectAsset));
	}

	@Override
	protected void simulateFirstRun(
		@Nonnull InteractionType interactionType,
		@Nonnull InteractionContext ctx,
		@Nonnull CooldownHandler cooldownHandler
	) {
		// no-op
	}

	@Override
	protected void firstRun(
		@Nonnull InteractionType interactionType,
		@Nonnull InteractionContext ctx,
		@Nonnull CooldownHandler cooldownHandler
	) {
		// Returning false from the guard body makes the interaction fail; true is a success.
		InteractionOutcome.guard(ctx, "MmoMark", () -> {
			final CommandBuffer<EntityStore> commandBuffer = InteractionCtx.buffer(ctx);
			final Ref<EntityStore> ref = InteractionCtx.owner(ctx);
			if (commandBuffer == null || ref == null) return false;

			final Store<EntityStore> store = commandBuffer.getStore();
			// The frame is read before targeting because RayDistance and every mark number resolve
			// against it.
			final MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, ref);
			// Engine-provided target wins; otherwise raycast the crosshair
			// (this interaction's RayDistance / the default length).
			Ref<EntityStore> targetRef = InteractionCtx.target(ctx);
			// A stale engine target, one whose ref is no longer valid, is treated as missing and
			// falls through to the raycast.
			if (targetRef == null || !targetRef.isValid()) {
				targetRef = resolveRaycastTarget(ctx, store, ref, frame);
				// No target resolved: fail with no mark.
				if (targetRef == null) return false;
			}
			// The frame is marked committed only after a target is found, so a miss leaves it
			// uncommitted.
			frame.markCommitted();

			// The caster's UUID keys the mark slots in the mark service.
			final UUID casterUuid = InteractionCtx.entityId(ctx, ref);
			final double bonus = bonusMultiplier != null ? bonusMultiplier.resolve(frame) : 1.0;
			// Unset MaxConsumes and DurationMs pass 0, and unset DetonateDamage passes 0.0f; the
			// resolved doubles are truncated into int, long and float.
			final int consumes = maxConsumes != null ? (int) maxConsumes.resolve(frame) : 0;
			final long durationMsLong = durationMs != null ? (long) durationMs.resolve(frame) : 0L;
			final float detonate = detonateDamage != null ? (float) detonateDamage.resolve(frame) : 0.0f;
			AbilityMarkService.getInstance().applyMark(
				casterUuid,
				targetRef,
				bonus,
				consumes,
				durationMsLong,
				detonate,
				effectAsset,
				cause);

			// Also attach the authored status-effect asset to the target for the mark's duration.
			if (effectAsset != null && durationMsLong > 0) {
				AbilityStatusEffectUtil.tryAttach(store, targetRef, effectAsset,
					durationMsLong / 1000.0f);
			}
			return true;
		});
	}

	/** Raycast fallback target (null on miss). Eye/look come from InteractionCtx,
	 * distance from RayDistance or the default. */
	private @Nullable Ref<EntityStore> resolveRaycastTarget(
		@Nonnull final InteractionContext ctx,
		@Nonnull final Store<EntityStore> store,
		@Nonnull final Ref<EntityStore> ref,
		@Nonnull final MmoCastFrame frame
	) {
		// 1.6 is handed to eyePosition as the eye height fallback.
		final Vector3d eye = InteractionCtx.eyePosition(ctx, ref, 1.6);
		final Vector3d look = InteractionCtx.lookDirection(ctx, ref);
		// Missing eye or look data counts as a miss, and the caller then fails the interaction.
		if (eye == null || look == null) return null;
		final double range = rayDistance != null ? rayDistance.resolve(frame) : DEFAULT_RAY_DISTANCE;
		// The caster ref is passed in as well as the origin, along with the resolved range.
		return RaycastTargeting.pickClosest(store, ref, eye, look, range);
	}
}
