/*
 * Defines a configurable heal action that restores health to the entity that owns the interaction,
 * and can also produce a text summary of that heal. The codec in Holder fills the nullable fields
 * from keyed config entries. describe and facts resolve those fields against a ParamFoldTable to
 * build the summary text. firstRun resolves the same fields against the caster's MmoCastFrame and
 * applies either a lifesteal-style self-heal or an immediate heal plus an optional heal-over-time,
 * then attaches an optional status effect. Nothing happens in the simulate phase; all work is done
 * in firstRun.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriConsumer;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageUtil;
import com.eltavan.mmoskilltree.ability.effect.AbilityHealService;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilityStatusEffectUtil;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Heal interaction, type name {@code MmoHeal}. Numeric fields are {@link MmoNum},
 * resolved against the cast frame (or the fold when describing).
 *
 * <ul>
 *   <li>{@code ViaLifesteal = true} — immediate self-heal of
 *       {@code Amount + Percent × max health}.</li>
 *   <li>Otherwise — an immediate heal of {@code Amount} through {@link AbilityHealService},
 *       plus, when {@code PerTick} is set, a heal of {@code PerTick} every {@code IntervalMs}
 *       (default 1000) for {@code DurationMs}.</li>
 * </ul>
 */
public final class MmoHealInteraction extends SimpleInstantInteraction implements MmoDescribable {
    /**
     * Public type name under which this interaction is registered; the same string is used as the
     * guard label in firstRun.
     */
    public static final String TYPE_NAME = "MmoHeal";

    /**
     * Flat heal amount. It is read as 0 when unset in both branches of firstRun.
     */
    @Nullable protected MmoNum amount;
    /**
     * Fraction of max health, so 0.1 means 10%. It is used only when viaLifesteal is true.
     */
    @Nullable protected MmoNum percent;
    /**
     * Milliseconds between heal-over-time ticks. When unset, firstRun uses 1000.
     */
    @Nullable protected MmoNum intervalMs;
    /**
     * Total heal-over-time length in milliseconds. When unset, firstRun uses 0, which gives zero
     * ticks and so no regeneration.
     */
    @Nullable protected MmoNum durationMs;
    /**
     * Health restored on each tick of the heal-over-time. Nothing is scheduled unless this is
     * above 0.
     */
    @Nullable protected MmoNum perTick;
    /**
     * Status effect asset attached to the caster as a visual cue. When this is null, no effect is
     * attached.
     */
    @Nullable protected String effectAsset;
    /**
     * Only an explicit true selects the lifesteal branch; both null and false use the
     * instant-plus-regen path.
     */
    @Nullable protected Boolean viaLifesteal;
    /**
     * Read only through getSummaryHidden in this class; no method here consults it.
     */
    @Nullable protected Boolean summaryHidden;

    /**
     * Because of the nested holder class, the codec is built the first time getCODEC touches
     * Holder.CODEC, not when MmoHealInteraction is loaded.
     */
    private static final class Holder {
        /**
         * Each appendInherited entry pairs a config key with a setter, a getter and a third lambda
         * that copies the same field from another instance p. It builds on
         * SimpleInstantInteraction.CODEC, so the base interaction's keys are decoded as well.
         */
        static final BuilderCodec<MmoHealInteraction> CODEC = BuilderCodec.builder(
                        MmoHealInteraction.class, MmoHealInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(
                        new KeyedCodec<>("Amount", MmoNum.getCODEC()),
                        (TriConsumer<MmoHealInteraction, MmoNum, ExtraInfo>) (i, a, info) -> i.amount = a,
                        (i, info) -> i.amount,
                        (TriConsumer<MmoHealInteraction, MmoHealInteraction, ExtraInfo>) (i, p, info) -> i.amount = p.amount)
                .add()
                .appendInherited(
                        new KeyedCodec<>("Percent", MmoNum.getCODEC()),
                        (TriConsumer<MmoHealInteraction, MmoNum, ExtraInfo>) (i, a, info) -> i.percent = a,
                        (i, info) -> i.percent,
                        (TriConsumer<MmoHealInteraction, MmoHealInteraction, ExtraInfo>) (i, p, info) -> i.percent = p.percent)
                .add()
                .appendInherited(
                        new KeyedCodec<>("IntervalMs", MmoNum.getCODEC()),
                        (TriConsumer<MmoHealInteraction, MmoNum, ExtraInfo>) (i, a, info) -> i.intervalMs = a,
                        (i, info) -> i.intervalMs,
                        (TriConsumer<MmoHealInteraction, MmoHealInteraction, ExtraInfo>) (i, p, info) -> i.intervalMs = p.intervalMs)
                .add()
                .appendInherited(
                        new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
                        (TriConsumer<MmoHealInteraction, MmoNum, ExtraInfo>) (i, a, info) -> i.durationMs = a,
                        (i, info) -> i.durationMs,
                        (TriConsumer<MmoHealInteraction, MmoHealInteraction, ExtraInfo>) (i, p, info) -> i.durationMs = p.durationMs)
                .add()
                .appendInherited(
                        new KeyedCodec<>("PerTick", MmoNum.getCODEC()),
                        (TriConsumer<MmoHealInteraction, MmoNum, ExtraInfo>) (i, a, info) -> i.perTick = a,
                        (i, info) -> i.perTick,
                        (TriConsumer<MmoHealInteraction, MmoHealInteraction, ExtraInfo>) (i, p, info) -> i.perTick = p.perTick)
                .add()
                .appendInherited(
                        new KeyedCodec<>("EffectAsset", Codec.STRING),
                        (TriConsumer<MmoHealInteraction, String, ExtraInfo>) (i, a, info) -> i.effectAsset = a,
                        (i, info) -> i.effectAsset,
                        (TriConsumer<MmoHealInteraction, MmoHealInteraction, ExtraInfo>) (i, p, info) -> i.effectAsset = p.effectAsset)
                .add()
                .appendInherited(
                        new KeyedCodec<>("ViaLifesteal", Codec.BOOLEAN),
                        (TriConsumer<MmoHealInteraction, Boolean, ExtraInfo>) (i, a, info) -> i.viaLifesteal = a,
                        (i, info) -> i.viaLifesteal,
                        (TriConsumer<MmoHealInteraction, MmoHealInteraction, ExtraInfo>) (i, p, info) -> i.viaLifesteal = p.viaLifesteal)
                .add()
                .appendInherited(
                        new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (TriConsumer<MmoHealInteraction, Boolean, ExtraInfo>) (i, a, info) -> i.summaryHidden = a,
                        (i, info) -> i.summaryHidden,
                        (TriConsumer<MmoHealInteraction, MmoHealInteraction, ExtraInfo>) (i, p, info) -> i.summaryHidden = p.summaryHidden)
                .add()
                .build();
    }

    /**
     * Single shared codec instance for this type.
     */
    public static @Nonnull BuilderCodec<MmoHealInteraction> getCODEC() {
        return Holder.CODEC;
    }

    /**
     * Returns null when the key was never set, so callers must treat null separately from false.
     */
    @Nullable
    public Boolean getSummaryHidden() { return summaryHidden; }

    /* ----------------------------- summary ----------------------------- */

    @Override
    public @Nonnull Message describe(@Nonnull ParamFoldTable fold) {
        // Both values are resolved before the branch, because both summary paths need amount and
        // the lifesteal path also needs percent.
        double amount = MmoDescribable.resolve(this.amount, fold);
        double percent = MmoDescribable.resolve(this.percent, fold);
        // Lifesteal summaries pick a message by which of amount and percent are positive. For
        // example, amount 5 and percent 0.1 give the combined message with 5 and 10.
        if (Boolean.TRUE.equals(viaLifesteal)) {
            boolean hasAmount = amount > 0;
            boolean hasPercent = percent > 0;
            if (hasAmount && hasPercent) {
                return Msg.tr("ability.summary.mmoheal.value_lifesteal",
                        NumberFormatter.decimal(amount),
                        NumberFormatter.decimal(percent * 100d));
            }
            // A zero or negative percent falls through to the flat-only message.
            if (hasAmount) {
                return Msg.tr("ability.summary.mmoheal.value_lifesteal_flat",
                        NumberFormatter.decimal(amount));
            }
            // A zero or negative amount falls through to the percent-only message, with the
            // fraction shown times 100.
            if (hasPercent) {
                return Msg.tr("ability.summary.mmoheal.value_lifesteal_percent",
                        NumberFormatter.decimal(percent * 100d));
            }
            // When neither amount nor percent is positive, the generic message is used.
            return Msg.tr("ability.summary.mmoheal.basic");
        }
        // PerTick and duration are resolved only for the non-lifesteal path. The interval does not
        // appear in any of these messages.
        double perTick = MmoDescribable.resolve(this.perTick, fold);
        // Converts milliseconds to seconds for display; for example, 5000 becomes 5.
        double durationSec = MmoDescribable.resolve(this.durationMs, fold) / 1000d;
        // Regen counts only when both the per-tick amount and the duration are positive, mirroring
        // the gating in firstRun.
        boolean regen = perTick > 0 && durationSec > 0;
        // A positive amount with regen reports both parts, for example 10 now plus 2 per tick for
        // 5 seconds.
        if (amount > 0 && regen) {
            return Msg.tr("ability.summary.mmoheal.value_regen",
                    NumberFormatter.decimal(amount),
                    NumberFormatter.decimal(perTick),
                    NumberFormatter.decimal(durationSec));
        }
        if (amount > 0) {
            return Msg.tr("ability.summary.mmoheal.value",
                    NumberFormatter.decimal(amount));
        }
        // A heal that is regen-only leaves out the immediate amount.
        if (regen) {
            return Msg.tr("ability.summary.mmoheal.value_regen_only",
                    NumberFormatter.decimal(perTick),
                    NumberFormatter.decimal(durationSec));
        }
        return Msg.tr("ability.summary.mmoheal.basic");
    }

    /**
     * Adds the interval in seconds, the tick count from MmoDescribable.tickCount and the effect
     * asset to the text from describe.
     */
    @Override
    public @Nonnull Facts facts(@Nonnull ParamFoldTable fold) {
        double tickMs = MmoDescribable.resolve(this.intervalMs, fold);
        double durationMs = MmoDescribable.resolve(this.durationMs, fold);
        int ticks = MmoDescribable.tickCount(tickMs, durationMs);
        return Facts.of(describe(fold),
                MmoDescribable.everySeconds(tickMs / 1000d),
                MmoDescribable.ticks(ticks),
                MmoDescribable.effect(effectAsset));
    }

    /**
     * Intentionally empty, so the heal is applied only once, in firstRun.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type,
                                    @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {
        // No simulate-phase work; the commit runs in firstRun.
    }

    /**
     * Runs the heal inside InteractionOutcome.guard. The lambda returns false only when the caster
     * or the command buffer is missing, and true otherwise, including when nothing was healed.
     */
    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        InteractionOutcome.guard(ctx, "MmoHeal", () -> {
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            // The interaction ends before touching the frame if the owner is absent or no longer
            // valid.
            if (caster == null || !caster.isValid()) return false;
            // Every MmoNum is resolved against this frame, so cast-time modifiers apply to the
            // amounts.
            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            frame.markCommitted();
            CommandBuffer<EntityStore> cb = InteractionCtx.buffer(ctx);
            // The store comes from the command buffer, so no heal can run without one.
            if (cb == null) return false;
            Store<EntityStore> world = cb.getStore();

            if (Boolean.TRUE.equals(viaLifesteal)) {
                // Self-heal of amount + percent × max health. Immediate.
                float heal = amount != null ? (float) amount.resolve(frame) : 0f;
                // Example: amount 5, percent 0.1 and max health 200 give a total of 5 + 200 × 0.1
                // = 25.
                float pct = percent != null ? (float) percent.resolve(frame) : 0f;
                float total = heal;
                if (pct > 0f) {
                    // If max health cannot be read, only the flat amount is healed.
                    Float maxHp = AbilityDamageUtil.readMaxHealth(world, caster);
                    if (maxHp != null) total += maxHp * pct;
                }
                // A total of zero or less skips healing, but the method still returns true.
                if (total > 0.0f) {
                    StatModifierUtil.healEntity(world, caster, total);
                }
                return true;
            }

            float healAmount = amount != null ? (float) amount.resolve(frame) : 0f;
            float perTickHp = perTick != null ? (float) perTick.resolve(frame) : 0f;
            // Interval and duration are rounded to whole milliseconds.
            long tickMs = intervalMs != null ? Math.round(intervalMs.resolve(frame)) : 1000L;
            long durMs = durationMs != null ? Math.round(durationMs.resolve(frame)) : 0L;
            // Integer division drops any remainder: 2500 ms at 1000 ms per tick gives 2 ticks. A
            // non-positive interval yields 0 ticks instead of dividing by zero.
            int ticks = tickMs > 0 ? (int) (durMs / tickMs) : 0;

            // Immediate portion; runs whether or not a heal-over-time is authored.
            if (healAmount > 0.0f) {
                // The immediate portion goes through AbilityHealService, unlike the lifesteal
                // branch, which calls StatModifierUtil directly.
                AbilityHealService.getInstance().applyInstant(world, caster, healAmount);
            }

            // Regeneration — over-time portion. Only when both a per-tick amount and a
            // valid tick plan are authored; otherwise this was an immediate-only heal.
            if (perTickHp > 0.0f && ticks > 0 && tickMs > 0) {
                // The caller id is resolved only when over-time healing is actually scheduled.
                UUID callerId = InteractionCtx.entityId(ctx, caster);
                AbilityHealService.getInstance().applyOverTime(
                        caster, callerId, perTickHp, tickMs, ticks);
            }

            // The cue length covers the scheduled ticks. For example, 1000 ms × 5 ticks gives 5 s;
            // with no regen it falls back to 1.5 s.
            if (effectAsset != null) {
                // Cosmetic cue spans the heal-over-time when there is one, else ~1.5s.
                float visualSec = (perTickHp > 0f && ticks > 0)
                        ? (tickMs * ticks) / 1000f : 1.5f;
                AbilityStatusEffectUtil.tryAttach(world, caster, effectAsset, visualSec);
            }
            // Reached after the instant heal, the over-time heal and the effect, even when none of
            // them applied.
            return true;
        });
    }
}
