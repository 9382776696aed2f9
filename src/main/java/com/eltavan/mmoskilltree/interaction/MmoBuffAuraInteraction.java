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
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector.Selector;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.effect.AuraOutgoingEffects;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilityStatusEffectUtil;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldScope;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * A self-centered aura that buffs nearby players' outgoing damage for a
 * short window.
 *
 * <p>Recipients are the players found by
 * {@link Selector#selectNearbyEntities} around the caster, excluding the
 * caster, who is buffed separately when {@code IncludeCaster} is set
 * (default true). Non-player entities are skipped. A recipient whose
 * buff fails is logged and skipped; the cast stays valid.
 *
 * <p><b>Payload</b>: every recipient gets {@link AuraOutgoingEffects}
 * under the aura slot when the world's combat bonuses are enabled.
 * {@code EffectAsset} (when set) attaches a status effect to every
 * recipient through {@link AbilityStatusEffectUtil}.
 *
 * <p><b>Params</b>: {@code Radius} (default 6.0 blocks),
 * {@code DurationMs} (default 8000 ms), {@code Multiplier} (default
 * 1.25 = +25% outgoing damage).
 */
public final class MmoBuffAuraInteraction extends SimpleInstantInteraction implements MmoDescribable {

    public static final String TYPE_NAME = "MmoBuffAura";

    private static final double DEFAULT_RADIUS = 6.0;
    private static final double DEFAULT_MULTIPLIER = 1.25;
    private static final long DEFAULT_DURATION_MS = 8000L;

    /** Aura radius in blocks. Default {@link #DEFAULT_RADIUS}. */
    @Nullable
    protected MmoNum radius;

    /** Buff duration ms. Default {@link #DEFAULT_DURATION_MS}. */
    @Nullable
    protected MmoNum durationMs;

    /** Outgoing-damage multiplier. Default {@link #DEFAULT_MULTIPLIER}. */
    @Nullable
    protected MmoNum multiplier;

    /** Include the caster in the aura. Default true. */
    @Nullable
    protected Boolean includeCaster;

    /** Optional {@code EffectAsset} attached to each recipient. */
    @Nullable
    protected String effectAsset;

    /** Aura slot key. Default "aura". */
    @Nullable
    protected String slot;

    /** Summary-suppression flag. */
    @Nullable
    protected Boolean summaryHidden;

    private static final class Holder {
        static final BuilderCodec<MmoBuffAuraInteraction> CODEC = BuilderCodec
                .builder(MmoBuffAuraInteraction.class, MmoBuffAuraInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(new KeyedCodec<>("Radius", MmoNum.getCODEC()),
                        (i, v, e) -> i.radius = v, (i, e) -> i.radius, (i, p, e) -> i.radius = p.radius)
                .add()
                .appendInherited(new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
                        (i, v, e) -> i.durationMs = v, (i, e) -> i.durationMs, (i, p, e) -> i.durationMs = p.durationMs)
                .add()
                .appendInherited(new KeyedCodec<>("Multiplier", MmoNum.getCODEC()),
                        (i, v, e) -> i.multiplier = v, (i, e) -> i.multiplier, (i, p, e) -> i.multiplier = p.multiplier)
                .add()
                .appendInherited(new KeyedCodec<>("IncludeCaster", Codec.BOOLEAN),
                        (i, v, e) -> i.includeCaster = v, (i, e) -> i.includeCaster, (i, p, e) -> i.includeCaster = p.includeCaster)
                .add()
                .appendInherited(new KeyedCodec<>("EffectAsset", Codec.STRING),
                        (i, v, e) -> i.effectAsset = v, (i, e) -> i.effectAsset, (i, p, e) -> i.effectAsset = p.effectAsset)
                .add()
                .appendInherited(new KeyedCodec<>("Slot", Codec.STRING),
                        (i, v, e) -> i.slot = v, (i, e) -> i.slot, (i, p, e) -> i.slot = p.slot)
                .add()
                .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (i, v, e) -> i.summaryHidden = v, (i, e) -> i.summaryHidden, (i, p, e) -> i.summaryHidden = p.summaryHidden)
                .add()
                .build();
    }

    @Nonnull
    public static BuilderCodec<MmoBuffAuraInteraction> getCODEC() {
        return Holder.CODEC;
    }

    /** Whether this node is omitted from the summary line. */
    @Nullable
    public Boolean getSummaryHidden() { return summaryHidden; }

    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold) {
        // The defaults match those in firstRun. For example, 1.25 and 8000 ms describe as 1.25 and
        // 8 s.
        final double multiplierVal = multiplier != null ? MmoDescribable.resolve(multiplier, fold) : DEFAULT_MULTIPLIER;
        final double durationMsVal = durationMs != null ? MmoDescribable.resolve(durationMs, fold) : DEFAULT_DURATION_MS;
        return Msg.tr("ability.summary.mmobuffaura.every_hit",
                NumberFormatter.decimal(multiplierVal), NumberFormatter.decimal(durationMsVal / 1000.0));
    }

    @Override
    @Nonnull
    public Facts facts(@Nonnull ParamFoldTable fold) {
        // Radius only appears in facts, not in the summary line, and it uses the same 6.0 default
        // that the scan uses.
        final double radiusVal = radius != null ? MmoDescribable.resolve(radius, fold) : DEFAULT_RADIUS;
        return Facts.of(describe(fold),
                MmoDescribable.radius(radiusVal),
                MmoDescribable.effect(effectAsset));
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // The caster, the command buffer and the caster position are required, and any of them
        // missing fails the cast. Once the scan starts, errors from single recipients never fail
        // it.
        InteractionOutcome.guard(ctx, TYPE_NAME, () -> {
            final Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            if (caster == null || !caster.isValid()) return false;
            final MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            // The frame is committed before the buffer and position checks, so a cast that fails
            // later has still committed its frame.
            frame.markCommitted();
            final CommandBuffer<EntityStore> buffer = InteractionCtx.buffer(ctx);
            if (buffer == null) return false;
            final Store<EntityStore> store = buffer.getStore();

            final Vector3d casterPos = InteractionCtx.position(ctx, caster);
            if (casterPos == null) return false;

            final double radiusVal = radius != null ? radius.resolve(frame) : DEFAULT_RADIUS;
            final double multiplierVal = multiplier != null ? multiplier.resolve(frame) : DEFAULT_MULTIPLIER;
            // Rounding to whole ms happens before the seconds conversion. The default of 8000 ms
            // gives 8.0 s, and a resolved 2500.6 gives 2501 ms, which is 2.501 s.
            final long durationMsVal = durationMs != null ? Math.round(durationMs.resolve(frame)) : DEFAULT_DURATION_MS;
            // Only an explicit false excludes the caster. A null value means include.
            final boolean includeCasterVal = includeCaster == null || includeCaster;
            // Recipients hold the multiplier under this slot key, and a null slot uses "aura".
            final String slotVal = (slot != null) ? slot : "aura";
            final float durationSec = durationMsVal / 1000.0f;
            // Gate the outgoing-damage multiplier on the world's combat-bonus
            // switch; the status grant below stays ungated. Read once for the cast.
            final boolean damageBonus = combatBonusesEnabled(store);

            // The caster's index is captured for the exclusion filter of the scan, which keeps the
            // caster from being buffed twice when IncludeCaster is on.
            final long casterIdx = caster.getIndex();
            // The caster is buffed here; the nearby scan below excludes them.
            if (includeCasterVal) {
                if (damageBonus) {
                    AuraOutgoingEffects.apply(buffer, store, caster, slotVal, multiplierVal, durationSec);
                }
                // Unlike MmoApplyEffect, this node does not skip a blank EffectAsset, and no
                // overlap behaviour is passed.
                if (effectAsset != null) {
                    AbilityStatusEffectUtil.tryAttach(store, caster, effectAsset, durationSec, caster);
                }
            }
            // The second lambda filters out the caster by store index. The first lambda runs for
            // every other entity within the radius.
            Selector.selectNearbyEntities(store, casterPos, radiusVal, allyRef -> {
                try {
                    // Only players receive the aura.
                    final PlayerRef allyPlayer = PlayerAccess.playerRef(store, allyRef);
                    // Any entity that has no PlayerRef, such as a mob, is skipped without a log.
                    if (allyPlayer == null) return;
                    if (damageBonus) {
                        AuraOutgoingEffects.apply(buffer, store, allyRef, slotVal, multiplierVal, durationSec);
                    }
                    if (effectAsset != null) {
                        AbilityStatusEffectUtil.tryAttach(store, allyRef, effectAsset, durationSec, caster);
                    }
                } catch (Throwable t) {
                    SafeLog.fine("MmoBuffAura ally buff failed: " + t.getMessage());
                }
            }, allyRef -> allyRef.getIndex() != casterIdx);
            // The cast succeeds even when no recipient was found or every buff failed.
            return true;
        });
    }

    /**
     * Whether the world's combat-bonus rule is on for this store. Only the
     * outgoing-damage multiplier is gated; the status grant stays ungated.
     * A failed read counts as enabled.
     */
    private static boolean combatBonusesEnabled(@Nonnull Store<EntityStore> store) {
        try {
            // Rules are looked up per store, so auras in different worlds can be gated
            // differently.
            return WorldScope.rulesFor(store).combatBonusesEnabled();
        } catch (Throwable t) {
            SafeLog.fine("MmoBuffAura: world-rules read failed: " + t.getMessage());
            // When the rules cannot be read, the multiplier still applies. The status effect does
            // not depend on this value in any case.
            return true; // fail-open
        }
    }
}
