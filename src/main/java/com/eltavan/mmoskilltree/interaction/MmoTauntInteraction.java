/*
 * Taunts nearby NPCs toward the caster by resolving a radius and a duration from the cast frame
 * and passing them, with the store and caster, to the aggro integration from IntegrationRegistry.
 * describe shows a basic summary when the radius does not resolve above zero, and otherwise shows
 * the radius and the duration in seconds. The simulated first run does nothing.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code MmoTaunt} -- taunts NPCs within {@link #radius} toward the caster for {@code DurationMs},
 * delegating to {@link IntegrationRegistry#getAggroIntegration()}.
 */
public final class MmoTauntInteraction extends SimpleInstantInteraction implements MmoDescribable {
    public static final String TYPE_NAME = "MmoTaunt";

    @Nonnull
    public static BuilderCodec<MmoTauntInteraction> getCODEC() {
        return Holder.CODEC;
    }

    private static final class Holder {
        static final BuilderCodec<MmoTauntInteraction> CODEC = BuilderCodec.builder(
                        MmoTauntInteraction.class, MmoTauntInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(new KeyedCodec<>("Radius", MmoNum.getCODEC()),
                        (i, s) -> i.radius = s, i -> i.radius, (i, p) -> i.radius = p.radius).add()
                .appendInherited(new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
                        (i, s) -> i.durationMs = s, i -> i.durationMs, (i, p) -> i.durationMs = p.durationMs).add()
                .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (i, s) -> i.summaryHidden = s, i -> i.summaryHidden, (i, p) -> i.summaryHidden = p.summaryHidden).add()
                .build();
    }

    /**
     * A null radius or durationMs becomes 0 in firstRun.
     */
    @Nullable protected MmoNum radius;
    @Nullable protected MmoNum durationMs;
    @Nullable protected Boolean summaryHidden;

    /** {@code SummaryHidden: true} suppresses this interaction's summary line. */
    @Nullable
    public Boolean getSummaryHidden() { return summaryHidden; }

    @Nonnull
    @Override
    public com.hypixel.hytale.server.core.Message describe(
            @Nonnull com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable fold) {
        // A radius of 0 or less selects the basic summary, which leaves out the duration entirely.
        double r = MmoDescribable.resolve(radius, fold);
        if (r <= 0) {
            return com.eltavan.mmoskilltree.i18n.Msg.tr("ability.summary.mmotaunt.basic");
        }
        // For example, Radius 8 and DurationMs 3000 are rendered as "8" and "3".
        double dSec = MmoDescribable.resolve(durationMs, fold) / 1000.0;
        return com.eltavan.mmoskilltree.i18n.Msg.tr(
                "ability.summary.mmotaunt.value", NumberFormatter.decimal(r), NumberFormatter.decimal(dSec));
    }

    /**
     * Left empty, so the simulated pass makes no changes.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext interactionContext,
                                    @Nonnull CooldownHandler cooldownHandler) {

    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        InteractionOutcome.guard(ctx, "MmoTaunt", () -> {
            CommandBuffer<EntityStore> cb = InteractionCtx.buffer(ctx);
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            // Only null is rejected; unlike the summon interaction, this path has no isValid check
            // on the caster.
            if (cb == null || caster == null) {
                return false;
            }
            Store<EntityStore> store = cb.getStore();
            com.eltavan.mmoskilltree.ability.cast.MmoCastFrame frame =
                    com.eltavan.mmoskilltree.ability.cast.MmoCastFrame.readOrIdentity(ctx, caster);
            // Committed before the taunt call, on every path that gets past the buffer and caster
            // checks.
            frame.markCommitted();

            double effectiveRadius = radius != null ? radius.resolve(frame) : 0.0;
            // The cast truncates rather than rounds, so 2999.9 becomes 2999.
            long effectiveDuration = durationMs != null ? (long) durationMs.resolve(frame) : 0L;

            // Delegate to the bound aggro integration.
            IntegrationRegistry.getInstance().getAggroIntegration()
                    .taunt(store, caster, effectiveDuration, effectiveRadius);
            // Returns true once the integration has been called; its own result, if any, is not
            // checked.
            return true;
        });
    }
}
