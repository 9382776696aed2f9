/*
 * Builds an instant interaction from asset data that attaches one status effect to either the
 * caster or the chain's resolved target. The nested codec decodes five optional fields, and
 * firstRun reads them at cast time. It checks the caster and commits the caster's cast frame. It
 * then resolves the duration through that frame and the recipient through the Target string, and
 * hands both to AbilityStatusEffectUtil with the overlap mode. describe and facts read the same
 * fields against a ParamFoldTable instead of a live frame to build summary text, using the same
 * case-insensitive Target rule.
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
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.asset.EditorSchema;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilityStatusEffectUtil;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.interaction.param.MmoOverlap;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Attaches a data-driven status effect to the cast target or (default)
 * the caster — the generic status-effect primitive.
 *
 * <pre>
 * { "Type": "MmoApplyEffect", "EffectAsset": "MySkillTree_Effect_Burn",
 *   "DurationMs": 4000, "Target": "Target", "Overlap": "Extend" }
 * </pre>
 *
 * <p>An empty {@code EffectAsset} is a no-op pass. A dead or missing
 * caster fails the interaction; a missing or invalid target is a no-op
 * pass. {@code Overlap} maps to the engine's {@code OverlapBehavior}
 * (EXTEND default, IGNORE, OVERWRITE).
 *
 * <p>{@code DurationMs} defaults to 0; {@code Target} is self|target
 * (default self).
 */
public final class MmoApplyEffectInteraction extends SimpleInstantInteraction implements MmoDescribable {

    /**
     * Passed to InteractionOutcome.guard to identify this interaction's outcome.
     */
    public static final String TYPE_NAME = "MmoApplyEffect";

    /**
     * Serves both as a documented editor option and as the only Target value that sends the effect
     * to the target; matching is case-insensitive, so "target" or "TARGET" also match.
     */
    private static final String TARGET_ENTITY = "Target";

    /** Effect asset id; skipped when null or blank. */
    @Nullable
    protected String effectAsset;

    /** Effect duration in ms. Default 0. */
    @Nullable
    protected MmoNum durationMs;

    /** {@code Self} or {@code Target}; null/other → Self. */
    @Nullable
    protected String target;

    /** OverlapBehavior name; default EXTEND (reapply stacks duration). */
    @Nullable
    protected String overlap;

    /** Summary-suppression flag. */
    @Nullable
    protected Boolean summaryHidden;

    /**
     * Holder idiom: the codec is built the first time getCODEC touches this class, not when the
     * outer class loads.
     */
    private static final class Holder {
        /**
         * Each field's third lambda copies the value from a parent instance p, so a child asset
         * that omits a key keeps the parent's setting.
         */
        static final BuilderCodec<MmoApplyEffectInteraction> CODEC = BuilderCodec
                .builder(MmoApplyEffectInteraction.class, MmoApplyEffectInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(new KeyedCodec<>("EffectAsset", Codec.STRING),
                        (i, v, e) -> i.effectAsset = v, (i, e) -> i.effectAsset, (i, p, e) -> i.effectAsset = p.effectAsset)
                .add()
                .appendInherited(new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
                        (i, v, e) -> i.durationMs = v, (i, e) -> i.durationMs, (i, p, e) -> i.durationMs = p.durationMs)
                .add()
                .appendInherited(new KeyedCodec<>("Target", Codec.STRING),
                        (i, v, e) -> i.target = v, (i, e) -> i.target, (i, p, e) -> i.target = p.target)
                .metadata(EditorSchema.oneOfDocumented("Self", "Applies to the caster", TARGET_ENTITY, "Applies to the entity the chain resolved as the target"))
                .metadata(EditorSchema.defaultValue("Self"))
                .add()
                .appendInherited(new KeyedCodec<>("Overlap", Codec.STRING),
                        (i, v, e) -> i.overlap = v, (i, e) -> i.overlap, (i, p, e) -> i.overlap = p.overlap)
                .metadata(EditorSchema.oneOfDocumented(
                        "Extend", "Adds the new attach's duration onto the active instance",
                        "Overwrite", "Replaces the active instance's remaining duration",
                        "Ignore", "Drops the new attach while an instance is still active"))
                .metadata(EditorSchema.defaultValue("Extend"))
                .documentation("How a reapply of the SAME effect asset while an instance is still active is resolved: \"Extend\" (default when absent) adds the new attach's duration onto the active instance instead of replacing it, the right choice for a one-shot proc that should stack up; \"Overwrite\" replaces the active instance's remaining duration with the new attach instead of adding to it, the knob a repeat-tick channel (a beam's per-hit OnHit, for example) needs so its effect REFRESHES to a flat duration on every tick rather than climbing without bound; \"Ignore\" drops the new attach entirely while an instance is still active. Unrecognized or absent decodes to Extend.")
                .add()
                .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (i, v, e) -> i.summaryHidden = v, (i, e) -> i.summaryHidden, (i, p, e) -> i.summaryHidden = p.summaryHidden)
                .add()
                .build();
    }

    @Nonnull
    public static BuilderCodec<MmoApplyEffectInteraction> getCODEC() {
        return Holder.CODEC;
    }

    /** Whether this node is omitted from the summary line. */
    @Nullable
    public Boolean getSummaryHidden() { return summaryHidden; }

    /**
     * Per the Overlap field's documentation, null or unrecognized strings fall back to EXTEND.
     */
    private @Nonnull OverlapBehavior overlapOrDefault() {
        return MmoOverlap.fromStringOrDefault(overlap);
    }

    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold) {
        // Example: a DurationMs resolving to 4000 gives 4.0 seconds; a duration of 0 or less gives
        // a value at or below 0.0 and selects the wording without a duration below.
        final double durationSec = MmoDescribable.resolve(durationMs, fold) / 1000.0;
        // May be null, which picks the unnamed message key in both branches.
        final Message name = MmoDescribable.effectName(effectAsset);
        if (durationSec <= 0.0) {
            return name != null
                    ? Msg.tr("ability.summary.mmoapplyeffect.named", name)
                    : Msg.tr("ability.summary.mmoapplyeffect.basic");
        }
        // A positive duration adds the formatted seconds as the last message argument.
        return name != null
                ? Msg.tr("ability.summary.mmoapplyeffect.value_named", name, NumberFormatter.decimal(durationSec))
                : Msg.tr("ability.summary.mmoapplyeffect.value", NumberFormatter.decimal(durationSec));
    }

    @Override
    @Nonnull
    public Facts facts(@Nonnull ParamFoldTable fold) {
        // Same rule as firstRun: null, "Self" or any unknown value reports on_self as true.
        final boolean onSelf = !TARGET_ENTITY.equalsIgnoreCase(target);
        return Facts.of(describe(fold), MmoDescribable.flag("on_self", onSelf));
    }

    /**
     * Left empty, so the effect is attached only by firstRun.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // Per the class contract above, returning false reports a failed interaction and true a
        // pass.
        InteractionOutcome.guard(ctx, TYPE_NAME, () -> {
            final Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            if (caster == null || !caster.isValid()) return false;

            // Per-player modifier frame used to resolve DurationMs.
            final MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            // Committed before the asset and target checks, so even a no-op pass commits the
            // frame.
            frame.markCommitted();

            // Checked after the frame commit but before the target and buffer lookups, so an empty
            // asset passes even with no buffer.
            if (effectAsset == null || effectAsset.isBlank()) return true;

            final boolean targetsEntity = TARGET_ENTITY.equalsIgnoreCase(target);
            // Self mode never reads the context target; the caster's validity was already checked
            // above, so in that mode the next check cannot reject.
            final Ref<EntityStore> resolvedTarget = targetsEntity ? InteractionCtx.target(ctx) : caster;
            if (resolvedTarget == null || !resolvedTarget.isValid()) return true;

            final CommandBuffer<EntityStore> buffer = InteractionCtx.buffer(ctx);
            // Unlike a missing target, which passes, a missing command buffer fails the
            // interaction.
            if (buffer == null) return false;
            final Store<EntityStore> store = buffer.getStore();

            // DurationMs is milliseconds; the util takes seconds.
            final long durationMsVal = durationMs != null ? Math.round(durationMs.resolve(frame)) : 0L;
            // Example: a DurationMs resolving to 1500.4 rounds to 1500 and is passed as 1.5f
            // seconds, while an absent DurationMs passes 0.0f. The caster is passed as the last
            // argument in both self and target modes.
            AbilityStatusEffectUtil.tryAttach(store, resolvedTarget, effectAsset,
                    durationMsVal / 1000.0f, overlapOrDefault(), caster);
            // Whatever tryAttach does, reaching this line counts as a pass.
            return true;
        });
    }

}
