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
import com.eltavan.mmoskilltree.ability.util.AbilityCostUtil;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fold-resolving STAT DRAIN: drain a value from the <b>interaction
 * target</b>'s stat bar ({@link InteractionCtx#target}) and optionally
 * <b>return</b> a fraction of it to the caster's bar (lifesteal / mana
 * steal).
 *
 * <h3>Parameters</h3>
 * <ul>
 *   <li>{@code Stat} - plain {@link String} field: the stat id to drain,
 *       resolved via {@link AbilityCostUtil}.</li>
 *   <li>{@code Amount} {@link MmoNum}: the amount drained.</li>
 *   <li>{@code ReturnPercent} {@link MmoNum}: the fraction 0.0-1.0 of the
 *       drain amount returned to the caster.</li>
 * </ul>
 *
 * <p>The {@link MmoNum} fields resolve against the caster's
 * {@link MmoCastFrame}.
 *
 * <h3>Predict phase</h3>
 * A no-op.
 */
public final class MmoStatDrainInteraction extends SimpleInstantInteraction
        implements MmoDescribable {

    /** Asset-id / root {@code Type} key. */
    public static final String TYPE_NAME = "MmoStatDrain";

    /** The stat id to drain - resolved via AbilityCostUtil. */
    @Nullable
    protected String stat;

    /** Amount drained (fold). */
    @Nullable
    protected MmoNum amount;

    /** Fraction 0.0-1.0 of the drain returned to the caster (fold). */
    @Nullable
    protected MmoNum returnPercent;

    /** Summary toggle (the uniform {@code SummaryHidden} field); does not affect behavior. */
    @Nullable
    protected Boolean summaryHidden;

    /** @return the drain's {@code SummaryHidden} toggle ({@code null} → default). */
    @Nullable
    public Boolean getSummaryHidden() {
        return summaryHidden;
    }

    @Override
    public @Nonnull Message describe(@Nonnull ParamFoldTable fold) {
        double a = MmoDescribable.resolve(amount, fold);
        // A non-positive amount or a blank stat falls back to the generic summary, because there
        // is no value or stat name to show.
        if (a <= 0.0 || stat == null || stat.isBlank()) {
            return Msg.tr("ability.summary.mmostatdrain.basic");
        }
        return Msg.tr("ability.summary.mmostatdrain.value", NumberFormatter.decimal(a),
                Msg.tr("stat." + stat.toLowerCase(Locale.ROOT)));
    }

    /** Codec - inherited-field (parent-template) form. */
    private static final class Holder {
        static final BuilderCodec<MmoStatDrainInteraction> CODEC = BuilderCodec
                .builder(MmoStatDrainInteraction.class, MmoStatDrainInteraction::new,
                        SimpleInstantInteraction.CODEC)
                .<String>appendInherited(
                        new KeyedCodec<>("Stat", Codec.STRING),
                        (o, v, info) -> o.stat = v,
                        (o, i) -> o.stat, (o, p, info) -> o.stat = p.stat).add()
                .<MmoNum>appendInherited(
                        new KeyedCodec<>("Amount", MmoNum.getCODEC()),
                        (o, v, info) -> o.amount = v,
                        (o, i) -> o.amount, (o, p, info) -> o.amount = p.amount).add()
                .<MmoNum>appendInherited(
                        new KeyedCodec<>("ReturnPercent", MmoNum.getCODEC()),
                        (o, v, info) -> o.returnPercent = v,
                        (o, i) -> o.returnPercent, (o, p, info) -> o.returnPercent = p.returnPercent).add()
                .<Boolean>appendInherited(
                        new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (o, v, info) -> o.summaryHidden = v,
                        (o, i) -> o.summaryHidden, (o, p, info) -> o.summaryHidden = p.summaryHidden).add()
                .build();
    }

    @Nonnull
    public static BuilderCodec<MmoStatDrainInteraction> getCODEC() {
        return Holder.CODEC;
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type,
                                    @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldown) {
        // No-op: the drain resolves on the server tick
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldown) {
        // Returning false reports failure and true reports success. The guard wraps the body under
        // this type's name.
        InteractionOutcome.guard(ctx, TYPE_NAME, () -> {
            CommandBuffer<EntityStore> buffer = InteractionCtx.buffer(ctx);
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            Ref<EntityStore> victim = InteractionCtx.target(ctx);
            // A missing stat id fails the interaction. A missing or zero amount, checked later,
            // counts as success instead.
            if (buffer == null || caster == null || victim == null
                    || !victim.isValid() || stat == null) {
                return false;
            }
            Store<EntityStore> store = buffer.getStore();

            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            // The frame is marked committed before the amount is resolved, including on runs that
            // end up draining nothing.
            frame.markCommitted();

            // The resolved amount is truncated to an int, so a fold result of 7.9 drains 7.
            // Anything below 1 ends the run as a success with no drain and no return.
            int baseAmount = amount != null ? (int) amount.resolve(frame) : 0;
            if (baseAmount <= 0) {
                return true;
            }
            // The returned share scales with the requested drain amount.
            double percent = returnPercent != null ? returnPercent.resolve(frame) : 0.0;
            // The return share is a fraction of the requested drain and not of what the victim
            // actually lost. For example, 40 with 0.25 returns 10, and 5 with 0.3 returns
            // round(1.5) = 2. A percent of zero or less returns nothing.
            int returnAmount = percent > 0.0 ? Math.max(0, (int) Math.round(baseAmount * percent)) : 0;

            // The victim is drained before the caster is restored. Both use the same stat id, so a
            // mana drain refills the caster's mana.
            AbilityCostUtil.drain(store, victim, stat, baseAmount);
            if (returnAmount > 0) {
                AbilityCostUtil.restore(store, caster, stat, returnAmount);
            }
            return true;
        });
    }

}
