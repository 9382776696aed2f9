/*
 * Commits a cast without moving or changing the caster. If the caster is a player and the frame's
 * scope id names a known ability, it sends an "ability used" notification tinted with a fixed
 * color. The DurationMs value feeds describe, which converts milliseconds to seconds for the
 * summary text. The codec adds DurationMs and SummaryHidden on top of the inherited interaction
 * fields. Client-side simulation is empty.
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
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.MmoNotify;
import com.eltavan.mmoskilltree.feedback.NotificationCategory;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;

import java.awt.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MmoVanishInteraction extends SimpleInstantInteraction implements MmoDescribable {

    public static final String TYPE_NAME = "MmoVanish";
    /**
     * A packed RGB int, turned into a java.awt.Color for the notification text.
     */
    private static final int COLOR_VANISH = 0x9966CC;

    /**
     * Configured in milliseconds. describe divides by 1000 to show seconds, and firstRun resolves
     * it against the cast frame only when it is set.
     */
    @Nullable protected MmoNum durationMs;

    @Nullable
    protected Boolean summaryHidden;

    /**
     * Same lazy-holder pattern as the other interactions. The codec is built the first time
     * getCODEC reads Holder.CODEC.
     */
    private static final class Holder {
        static final BuilderCodec<MmoVanishInteraction> CODEC = BuilderCodec.builder(
                MmoVanishInteraction.class, MmoVanishInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(
                        new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
                        (mmoVanishInteraction, o, extraInfo) -> mmoVanishInteraction.durationMs = o,
                        (mmoVanishInteraction, extraInfo) -> mmoVanishInteraction.durationMs,
                        (mmoVanishInteraction, parent, extraInfo) -> mmoVanishInteraction.durationMs = parent.durationMs
                ).add()
                .appendInherited(
                        new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (i, o, ei) -> i.summaryHidden = o,
                        (i, ei) -> i.summaryHidden,
                        (i, p, ei) -> i.summaryHidden = p.summaryHidden
                ).add()

                .build();
    }

    @Nonnull
    public static BuilderCodec<MmoVanishInteraction> getCODEC() { return Holder.CODEC; }

    @Nullable public Boolean getSummaryHidden() { return summaryHidden; }

    @Nonnull
    @Override
    public Message describe(@Nonnull ParamFoldTable fold) {
        // Example: a resolved 1500 ms gives 1.5 seconds and the value message. A result of 0 or
        // below falls back to the basic message.
        double durationSec = MmoDescribable.resolve(durationMs, fold) / 1000.0D;
        if (durationSec <= 0.0D) return Msg.tr("ability.summary.mmovanish.basic");
        return Msg.tr("ability.summary.mmovanish.value",
                NumberFormatter.decimal(durationSec));
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType interactionType,
                                    @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {}

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // Unlike MmoTeleport, a missing buffer or caster returns false here without logging
        // anything.
        InteractionOutcome.guard(ctx, "MmoVanish", () -> {
            CommandBuffer<EntityStore> commandBuffer = InteractionCtx.buffer(ctx);
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            if (commandBuffer == null || caster == null) {
                return false;
            }
            Store<EntityStore> store = commandBuffer.getStore();
            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            // Committed is marked before any optional step, so the cast counts as committed even
            // when no notification is sent.
            frame.markCommitted();

            if (durationMs != null) {
                durationMs.resolve(frame);
            }

            // Non-player casters skip the notification but still return true.
            PlayerRef player = InteractionCtx.player(ctx, caster);
            if (player != null) {
                // The ability is looked up by the frame's scope id. A null or blank id, or an id
                // the catalog does not know, means no notification.
                AbilityAsset ability = resolveAbility(frame.scopeId());
                if (ability != null) {
                    SkillComponent skills = store.getComponent(caster, SkillComponent.TYPE);
                    MmoNotify.send(skills, player,
                            NotificationCategory.ABILITY_CAST,
                            Msg.tr("ability.used", Messages.abilityNameMsg(ability))
                                    .color(new Color(COLOR_VANISH)));
                }
            }
            return true;
        });
    }

    /**
     * Guards against null and blank ids before calling AbilityCatalog, so only a non-blank id ever
     * reaches getAbility.
     */
    @Nullable
    private static AbilityAsset resolveAbility(@Nullable String abilityId) {
        if (abilityId == null || abilityId.isBlank()) return null;
        return AbilityCatalog.getInstance().getAbility(abilityId);
    }
}
