/*
 * Handles a projectile miss by running the same resolution routine as a hit, with the target left
 * null, inside InteractionOutcome.guard under this type's name. The codec is built in a nested
 * holder class and returned by getCODEC. The simulated first run does nothing, so all work happens
 * in firstRun.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.eltavan.common.interaction.type.InteractionOutcome;

import javax.annotation.Nonnull;

/**
 * Runs when a projectile misses. Resolves the same way as {@link MmoProjectileHitInteraction}, but with no target.
 */
public final class MmoProjectileMissInteraction extends SimpleInstantInteraction {

  /**
   * Registered name of this interaction, also handed to InteractionOutcome.guard in firstRun.
   */
  @Nonnull
  public static final String TYPE_NAME = "MmoProjectileMiss";

  /**
   * The JVM loads Holder, and so builds the codec, only on the first getCODEC call; it adds no
   * fields beyond those of SimpleInstantInteraction.CODEC.
   */
  private static final class Holder {
    @Nonnull
    static final BuilderCodec<MmoProjectileMissInteraction> CODEC = BuilderCodec
        .builder(MmoProjectileMissInteraction.class, MmoProjectileMissInteraction::new,
            SimpleInstantInteraction.CODEC)
        .build();
  }

  @Nonnull
  public static BuilderCodec<MmoProjectileMissInteraction> getCODEC() {
    return Holder.CODEC;
  }

  /**
   * Left empty, so the simulated pass has no effect and the miss is resolved only in firstRun.
   */
  @Override
  protected void simulateFirstRun(@Nonnull InteractionType interactionType,
      @Nonnull InteractionContext ctx, @Nonnull CooldownHandler cooldownHandler) {}

  @Override
  protected void firstRun(@Nonnull InteractionType interactionType,
      @Nonnull InteractionContext ctx, @Nonnull CooldownHandler cooldownHandler) {
    // Passing null as the target is what turns the shared resolve routine into the miss path.
    InteractionOutcome.guard(ctx, TYPE_NAME,
        () -> MmoProjectileHitInteraction.resolve(ctx, null));
  }
}
