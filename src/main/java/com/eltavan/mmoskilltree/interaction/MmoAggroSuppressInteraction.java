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
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.integration.aggro.AggroIntegration;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code MmoAggroSuppress} — breaks the caster's current aggro. With a {@code DurationMs} it suppresses aggro on the
 * caster for that window; without one it drops the caster's aggro within {@code Radius}. Both delegate to the shared
 * {@link com.eltavan.mmoskilltree.integration.aggro.AggroIntegration}.
 */
public final class MmoAggroSuppressInteraction extends SimpleInstantInteraction implements MmoDescribable {

    /**
     * This constant is used both in the bootstrap registration and in the guard's failure label,
     * so the two always match.
     */
    public static final String TYPE_NAME = "MmoAggroSuppress";

    /** Radius of the aggro break; unset resolves to 0. */
    @Nullable protected MmoNum radius;
    /** Suppress window (ms). When set this becomes a timed suppress instead of a plain drop. */
    @Nullable protected MmoNum durationMs;

    /**
     * Holder defers building the codec until getCODEC() is first called.
     */
    private static final class Holder {
        /**
         * appendInherited's third lambda copies each field from the parent asset, so children
         * inherit Radius, DurationMs and SummaryHidden unless they override them.
         */
        static final BuilderCodec<MmoAggroSuppressInteraction> CODEC = BuilderCodec.builder(
            MmoAggroSuppressInteraction.class, MmoAggroSuppressInteraction::new, SimpleInstantInteraction.CODEC)
            .appendInherited(new KeyedCodec<>("Radius", MmoNum.getCODEC()),
                (i, v, ex) -> i.radius = v, (i, ex) -> i.radius, (i, p, ex) -> i.radius = p.radius).add()
            .appendInherited(new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
                (i, v, ex) -> i.durationMs = v, (i, ex) -> i.durationMs, (i, p, ex) -> i.durationMs = p.durationMs).add()
            /* SummaryHidden — opt a row out of the auto ability-summary read-out. */
            .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                (i, v, ex) -> i.summaryHidden = v, (i, ex) -> i.summaryHidden, (i, p, ex) -> i.summaryHidden = p.summaryHidden).add()
            .build();
    }

    /**
     * Passed by method reference into the bootstrap's Type specs.
     */
    @Nonnull public static BuilderCodec<MmoAggroSuppressInteraction> getCODEC() { return Holder.CODEC; }

    /**
     * Null means not authored; only true opts the row out of the summary.
     */
    @Nullable protected Boolean summaryHidden;

    /** @return the {@code SummaryHidden} opt-out flag (true omits this row from the auto ability-summary read-out). */
    @Nullable
    public Boolean getSummaryHidden() { return summaryHidden; }

    /** Describes the break against the tier: the basic text when the radius is not positive, else the radius with the optional duration. */
    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold) {
        // Resolved against the fold table, so the summary text follows the tier's modifiers.
        double r = MmoDescribable.resolve(radius, fold);
        // A radius of 0 or less, including an unset radius, shows the basic text even when a
        // duration is set.
        if (r <= 0.0) return Msg.tr("ability.summary.mmoaggrosuppress.basic");
        if (durationMs != null) {
            double ms = MmoDescribable.resolve(durationMs, fold);
            // Milliseconds are shown as seconds; e.g. DurationMs 2500 shows as 2.5.
            return Msg.tr("ability.summary.mmoaggrosuppress.value_duration", NumberFormatter.decimal(r), NumberFormatter.decimal(ms / 1000.0));
        }
        return Msg.tr("ability.summary.mmoaggrosuppress.value_drop", NumberFormatter.decimal(r));
    }

    /**
     * Left empty on purpose, so the client predicts nothing for this node.
     */
    @Override protected void simulateFirstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context,
                                              @Nonnull CooldownHandler cooldownHandler) {
        // Server-authoritative — no client simulation.
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        // The guard body returns false when there is no command buffer or caster.
        InteractionOutcome.guard(context, TYPE_NAME, () -> {
            CommandBuffer<EntityStore> buffer = InteractionCtx.buffer(context);
            Ref<EntityStore> caster = InteractionCtx.owner(context);
            if (buffer == null || caster == null) return false;
            Store<EntityStore> store = buffer.getStore();
            MmoCastFrame frame = MmoCastFrame.readOrIdentity(context, caster);
            // The frame is marked committed before the aggro call, not after it.
            frame.markCommitted();

            // An unset Radius resolves to 0 here.
            double r = radius != null ? radius.resolve(frame) : 0.0;
            AggroIntegration aggro = IntegrationRegistry.getInstance().getAggroIntegration();
            if (durationMs != null) {
                // The (long) cast cuts off the fraction; e.g. 1500.9 becomes 1500 ms.
                long ms = (long) durationMs.resolve(frame);
                aggro.suppress(store, caster, ms, r); // timed suppress
            } else {
                aggro.dropAggro(store, caster, r); // plain drop within the radius
            }
            // Returns true whichever branch ran.
            return true;
        });
    }

}
