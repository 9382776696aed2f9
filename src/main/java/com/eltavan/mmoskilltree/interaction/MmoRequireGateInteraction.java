/*
 * Decides whether an interaction chain may continue by checking an optional gate, read from the
 * Requires key, against the owning entity's skill component. firstRun wraps the check in
 * InteractionOutcome.guard. It returns true when no gate is configured, and otherwise returns the
 * result of MmoGates.passes. The skill component is fetched from the plugin's player store only
 * when a gate exists, and getWaitForDataFrom names the server as the data source.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.content.gate.MmoGates;
import com.eltavan.mmoskilltree.data.SkillComponent;

import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Precondition node for interaction trees: gates the {@code Next} interactions behind a {@link GateSpec}.
 * Passes when no gate is set; otherwise checks the owner's skill data against the gate.
 */
public final class MmoRequireGateInteraction extends SimpleInstantInteraction {

  @Nonnull
  public static final String TYPE_NAME = "MmoRequireGate";

  /**
   * Null means the check in firstRun passes without looking anything up.
   */
  @Nullable
  protected GateSpec requires;

  private static final class Holder {
    /**
     * Building the codec waits until getCODEC first loads Holder. The Requires entry reads and
     * writes the requires field, and its third lambda copies the parent's gate when a definition
     * inherits from another.
     */
    @Nonnull
    static final BuilderCodec<MmoRequireGateInteraction> CODEC = BuilderCodec
        .builder(MmoRequireGateInteraction.class, MmoRequireGateInteraction::new,
            SimpleInstantInteraction.CODEC)
        .appendInherited(new KeyedCodec<>("Requires", GateSpec.CODEC),
            (BiConsumer<MmoRequireGateInteraction, GateSpec>) (i, v) -> i.requires = v, i -> i.requires,
            (BiConsumer<MmoRequireGateInteraction, MmoRequireGateInteraction>) (i, p) -> i.requires = p.requires)
        .documentation("The shared Requires block (factor bounds, a permission, finished quests)"
            + " this precondition enforces before Next runs.")
        .add()
        .build();
  }

  @Nonnull
  public static BuilderCodec<MmoRequireGateInteraction> getCODEC() { return Holder.CODEC; }

  @Nonnull
  @Override
  public WaitForDataFrom getWaitForDataFrom() { return WaitForDataFrom.Server; }

  @Override
  protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
      @Nonnull CooldownHandler cooldownHandler) {
    InteractionOutcome.guard(ctx, TYPE_NAME, () -> {
      // Returning here skips both the owner lookup and the component lookup.
      if (requires == null) return true;
      Ref<EntityStore> owner = InteractionCtx.owner(ctx);
      // A missing owner gives a null component rather than an early return, so MmoGates.passes
      // still makes the decision in that case.
      SkillComponent skills = owner != null ? MMOSkillTreePlugin.getInstance().players().peekComponent(owner.getStore(), owner) : null;
      return MmoGates.passes(requires, skills);
    });
  }
}
