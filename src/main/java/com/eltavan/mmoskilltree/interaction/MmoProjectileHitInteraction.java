package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.effect.AbilityProjectileQueue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector4d;

/**
 * Projectile hit resolver: forwards the engine impact (the firing projectile, the hit
 * target and the hit location) to {@link AbilityProjectileQueue} and reports its verdict
 * through {@link InteractionOutcome}.
 */
public final class MmoProjectileHitInteraction extends SimpleInstantInteraction {

	public static final String TYPE_NAME = "MmoProjectileHit";

	private static final class Holder {
		static final BuilderCodec<MmoProjectileHitInteraction> CODEC = BuilderCodec.builder(
				MmoProjectileHitInteraction.class, MmoProjectileHitInteraction::new,
				SimpleInstantInteraction.CODEC)
			.build();
	}

	@Nonnull
	public static BuilderCodec<MmoProjectileHitInteraction> getCODEC() {
		return Holder.CODEC;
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
		// The target may be null, for example when the projectile hit terrain; it is forwarded
		// unchanged so the queue can handle both cases.
		InteractionOutcome.guard(ctx, "MmoProjectileHit",
			() -> resolve(ctx, InteractionCtx.target(ctx)));
	}

	/**
	 * Forwards the impact to {@link AbilityProjectileQueue#resolveEngineImpact}.
	 *
	 * @param ctx       this interaction's context
	 * @param tgtRef    the hit entity, may be {@code null}
	 * @return the queue's verdict; {@code false} when the command buffer or the firing entity is missing
	 */
	static boolean resolve(@Nonnull final InteractionContext ctx, @Nullable final Ref<EntityStore> tgtRef) {
		final CommandBuffer<EntityStore> child = InteractionCtx.buffer(ctx);
		// The firing entity, not the owner, identifies the projectile entry in the queue.
		final Ref<EntityStore> childRef = InteractionCtx.firingEntity(ctx);
		// With no buffer or firing entity the queue is never reached and the hit fails.
		if (child == null || childRef == null) return false;
		// The hit location is null when the context carries none.
		return AbilityProjectileQueue.getInstance().resolveEngineImpact(child.getStore(), child,
			childRef, tgtRef, hitLocation(ctx));
	}

	/**
	 * Reads the {@code HIT_LOCATION} meta of the context, mapped to a {@link Vector3d};
	 * {@code null} when absent.
	 */
	@Nullable
	static Vector3d hitLocation(@Nonnull final InteractionContext ctx) {
		final Vector4d hitLoc = ctx.getMetaStore().getMetaObject(Interaction.HIT_LOCATION);
		// The w component is dropped; only x, y and z are carried into the position.
		return hitLoc != null ? new Vector3d(hitLoc.x, hitLoc.y, hitLoc.z) : null;
	}
}
