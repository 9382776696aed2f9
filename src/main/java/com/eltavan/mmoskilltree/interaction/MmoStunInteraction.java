package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.integration.stun.StunIntegration;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fold-resolving STUN - root interaction applying a (stagger or hard)
 * stun to the <b>interaction target</b>, routed through the
 * {@link IntegrationRegistry#getStunIntegration() StunIntegration}.
 * It targets the interaction's target entity (NOT the caster).
 *
 * <h3>Parameters</h3>
 * <ul>
 *   <li>{@code DurationMs} {@link MmoNum}: stun duration, resolved against
 *       the caster's {@link MmoCastFrame}.</li>
 *   <li>{@code Stagger} bool: when true, apply a stagger instead of a hard
 *       stun.</li>
 *   <li>{@code ImmunityRamp} bool: after application, add to the target's
 *       {@code Immunity} stat. Defaults to true.</li>
 *   <li>{@code ImmunityRampAmount} {@link MmoNum}: the Immunity stat ramp
 *       amount (default 25).</li>
 * </ul>
 *
 * <h3>Immune gate</h3>
 * Before application, the target's {@code Immune} effect is checked. A
 * target already flagged immune is left untouched - no stun, no Immunity
 * ramp.
 *
 * <h3>Predict phase</h3>
 * A no-op.
 *
 * <h3>Immunity ramp</h3>
 * When the {@code Immunity} EntityStatType asset does not exist, the
 * lookup returns {@code <0} and the ramp no-ops.
 */
public final class MmoStunInteraction extends SimpleInstantInteraction
        implements MmoDescribable {

    /** Asset-id / root {@code Type} key. */
    public static final String TYPE_NAME = "MmoStun";

    /** The CC-immunity stat the ramp lands on. */
    private static final String IMMUNITY_STAT_ID = "Immunity";

    /** The "do not re-stun" effect asset (application is skipped if the target has it). */
    private static final String IMMUNE_EFFECT_ID = "Immune";

    /** Default Immunity ramp amount. */
    private static final double DEFAULT_IMMUNITY_RAMP_AMOUNT = 25.0;

    /** Stun duration (fold). */
    @Nullable
    protected MmoNum durationMs;

    /** Stagger variant instead of hard stun. */
    @Nullable
    protected Boolean stagger;

    /** Ramp the target's Immunity after application (diminishing CC). */
    @Nullable
    protected Boolean immunityRamp;

    /** Immunity ramp amount (fold). */
    @Nullable
    protected MmoNum immunityRampAmount;

    /** Summary toggle (the uniform {@code SummaryHidden} field); does not affect behavior. */
    @Nullable
    protected Boolean summaryHidden;

    /** @return the stun's {@code SummaryHidden} toggle ({@code null} → default). */
    @Nullable
    public Boolean getSummaryHidden() {
        return summaryHidden;
    }

    /**
     * Summary line: a positive duration is stated in seconds (stagger or
     * stun wording); a zero or unset duration falls back to the basic line.
     */
    @Override
    public @Nonnull Message describe(@Nonnull ParamFoldTable fold) {
        double ms = MmoDescribable.resolve(durationMs, fold);
        // The duration is converted from milliseconds to seconds for display. For example, 1500
        // shows as 1.5, and zero or negative uses the basic line.
        double sec = ms / 1000.0;
        if (sec <= 0.0) {
            return Msg.tr("ability.summary.mmostun.basic");
        }
        String key = Boolean.TRUE.equals(stagger)
                ? "ability.summary.mmostun.value_stagger"
                : "ability.summary.mmostun.value";
        return Msg.tr(key, NumberFormatter.decimal(sec));
    }

    /** Codec - inherited-field (parent-template) form. */
    private static final class Holder {
        static final BuilderCodec<MmoStunInteraction> CODEC = BuilderCodec
                .builder(MmoStunInteraction.class, MmoStunInteraction::new,
                        SimpleInstantInteraction.CODEC)
                .<MmoNum>appendInherited(
                        new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
                        (o, v, info) -> o.durationMs = v,
                        (o, i) -> o.durationMs, (o, p, info) -> o.durationMs = p.durationMs).add()
                .<Boolean>appendInherited(
                        new KeyedCodec<>("Stagger", Codec.BOOLEAN),
                        (o, v, info) -> o.stagger = v,
                        (o, i) -> o.stagger, (o, p, info) -> o.stagger = p.stagger).add()
                .<Boolean>appendInherited(
                        new KeyedCodec<>("ImmunityRamp", Codec.BOOLEAN),
                        (o, v, info) -> o.immunityRamp = v,
                        (o, i) -> o.immunityRamp, (o, p, info) -> o.immunityRamp = p.immunityRamp).add()
                .<MmoNum>appendInherited(
                        new KeyedCodec<>("ImmunityRampAmount", MmoNum.getCODEC()),
                        (o, v, info) -> o.immunityRampAmount = v,
                        (o, i) -> o.immunityRampAmount, (o, p, info) -> o.immunityRampAmount = p.immunityRampAmount).add()
                .<Boolean>appendInherited(
                        new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (o, v, info) -> o.summaryHidden = v,
                        (o, i) -> o.summaryHidden, (o, p, info) -> o.summaryHidden = p.summaryHidden).add()
                .build();
    }

    @Nonnull
    public static BuilderCodec<MmoStunInteraction> getCODEC() {
        return Holder.CODEC;
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type,
                                    @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldown) {
        // No-op: the stun resolves on the server tick
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldown) {
        InteractionOutcome.guard(ctx, TYPE_NAME, () -> {
            CommandBuffer<EntityStore> buffer = InteractionCtx.buffer(ctx);
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            Ref<EntityStore> victim = InteractionCtx.target(ctx);
            if (buffer == null || caster == null || victim == null || !victim.isValid()) {
                return false;
            }
            Store<EntityStore> store = buffer.getStore();

            // Immune gate: a target already flagged immune is left
            // completely untouched - no stun, no Immunity ramp.
            if (isImmune(store, victim)) {
                SafeLog.fine("MmoStun skipped: target is Immune (decision 29 diminishing-CC gate)");
                return true;
            }

            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            frame.markCommitted();
            // The duration is truncated to whole milliseconds. A missing DurationMs passes 0 to
            // the stun integration, which is still called and the ramp still applies.
            long effectiveMs = durationMs != null ? (long) durationMs.resolve(frame) : 0L;

            StunIntegration stun = IntegrationRegistry.getInstance().getStunIntegration();
            // Only an explicit true selects stagger. Null and false both apply a hard stun.
            if (Boolean.TRUE.equals(stagger)) {
                stun.applyStagger(store, victim, effectiveMs, caster);
            } else {
                stun.applyStun(store, victim, effectiveMs, caster);
            }

            // Immunity ramp - on unless explicitly disabled.
            if (immunityRamp == null || immunityRamp) {
                double rampAmount = immunityRampAmount != null
                        ? immunityRampAmount.resolve(frame)
                        : DEFAULT_IMMUNITY_RAMP_AMOUNT;
                // The ramp amount is narrowed to float because addStatValue takes one. The default
                // is 25 per application, applied after the stun so it does not change this stun.
                rampImmunity(store, victim, (float) rampAmount);
            }
            return true;
        });
    }

    /**
     * The immune gate: whether the target's {@link EffectControllerComponent}
     * has the {@code Immune} {@link EntityEffect} asset. Asset-absent /
     * component-absent / any lookup failure degrades to "not immune".
     */
    private static boolean isImmune(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> victim) {
        try {
            // The Immune effect is looked up by asset id on every call. If that asset is not
            // configured, the gate never blocks.
            EntityEffect immuneAsset = EntityEffect.getAssetMap().getAsset(IMMUNE_EFFECT_ID);
            if (immuneAsset == null) {
                return false;
            }
            EffectControllerComponent controller = store.getComponent(victim,
                    EffectControllerComponent.getComponentType());
            if (controller == null) {
                return false;
            }
            return controller.hasEffect(immuneAsset);
        } catch (Throwable t) {
            SafeLog.fine("MmoStun immune check failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Add {@code rampAmount} to the target's {@code Immunity} stat via
     * {@link EntityStatMap#addStatValue}. The {@code Immunity}
     * {@link EntityStatType} is resolved by id; when it is absent
     * (index {@code <0}) this is a no-op. Any lookup/stat failure also
     * degrades to a no-op.
     */
    private static void rampImmunity(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> victim,
                                     float rampAmount) {
        try {
            // A negative index means no Immunity stat asset exists, and then the ramp is skipped
            // without error.
            int immunityIndex = EntityStatType.getAssetMap().getIndex(IMMUNITY_STAT_ID);
            if (immunityIndex < 0) {
                return;
            }
            EntityStatMap statMap = store
                    .getComponent(victim,
                            EntityStatsModule.get()
                                    .getEntityStatMapComponentType());
            if (statMap == null) {
                return;
            }
            statMap.addStatValue(immunityIndex, rampAmount);
        } catch (Throwable t) {
            SafeLog.fine("MmoStun immunity ramp failed: " + t.getMessage());
        }
    }
}
