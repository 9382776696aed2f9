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
import com.eltavan.common.cast.RaycastTargeting;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.damage.DotDamageSource;
import com.eltavan.mmoskilltree.ability.effect.AbilityDotService;
import com.eltavan.mmoskilltree.ability.modifier.HitDamageBonus;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilityStatusEffectUtil;
import com.eltavan.mmoskilltree.asset.type.Presentation;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Applies a tick-based DOT to the context target, or to the raycast target when the context has none.
 * <b>Amount</b> is the per-tick damage; <b>IntervalMs</b> the cadence; <b>DurationMs</b> the whole-effect time
 * (tick count derived). Drives {@link AbilityDotService}; optionally attaches {@link #effectAsset}.
 *
 * <p>The caster's per-stack ITEM ENHANCEMENT feeds the ticks only when {@link #gearEnhancement} resolves true
 * (default true); the flag travels to the service on the tick origin (see {@link #gearEnhancementEnabled}).
 *
 * <p>{@code "Type": "MmoDot"}.
 */
public final class MmoDotInteraction extends SimpleInstantInteraction implements MmoDescribable {

    public static final String TYPE_NAME = "MmoDot";
    private static final double DEFAULT_RAY_DISTANCE = 20.0;

    @Nonnull
    public static BuilderCodec<MmoDotInteraction> getCODEC() {
        return Holder.CODEC;
    }

    /** Damage dealt per tick. */
    @Nullable
    protected MmoNum amount;
    @Nullable
    protected MmoNum intervalMs;
    @Nullable
    protected MmoNum durationMs;
    /** Damage cause for the ticks. */
    @Nullable
    protected String cause;
    /** Per-caster stack cap for this effect; defaults to 5. */
    @Nullable
    protected Integer maxStacks;
    /** Whether the DOT's ticks may roll the caster's combat procs; defaults false. */
    @Nullable
    protected Boolean allowProcs;
    /** Whether gear enhancement feeds the ticks (caster's per-stack tick bonus); default true. See the class javadoc. */
    @Nullable
    protected Boolean gearEnhancement;
    /** An Entity Effect asset id to attach for the duration; optional. */
    @Nullable
    protected String effectAsset;
    /** Per-tick presentation -- SOUND ONLY. A DOT's visible half belongs on {@link #effectAsset} (an Entity Effect
     *  that rides the victim for the whole duration); a tick has no world position of its own for a particle. */
    @Nullable
    protected Presentation tick;
    /** Explicit DOT-stack bucket key; optional. */
    @Nullable
    protected String stackKey;
    /** The ability this DOT is credited to, copied onto the service origin so the ticks credit that ability. */
    @Nullable
    protected String abilityOrigin;
    /** Raycast max distance; defaults to 20. */
    @Nullable
    protected MmoNum rayDistance;
    /** Optional read-time amount scaling; null = unscaled. */
    @Nullable
    protected Scaling scaling;
    /** Whether this interaction is hidden from ability summaries. */
    @Nullable
    protected Boolean summaryHidden;

    @Nullable
    public Boolean getSummaryHidden() { return summaryHidden; }

    /** @return the damage cause of the ticks, or null when none is set. */
    @Nullable
    public String getCause() { return cause; }

    /** @return the raw {@code GearEnhancement} declaration, or null when it follows the schema default (true). */
    @Nullable
    public Boolean getGearEnhancement() { return gearEnhancement; }

    /**
     * @return true when the caster's per-stack ENHANCEMENT feeds this DOT's ticks. Defaults to true: enhancement
     *         reaches a tick through the same damage channels a direct hit reads, so an enhanced weapon
     *         strengthens the bleed it applies. {@code "GearEnhancement": false} opts a DOT out for a fixed-damage
     *         effect whose value should not scale with the equipment that applied it.
     */
    public boolean gearEnhancementEnabled() {
        // Only an explicit false opts out, so both null and true enable enhancement.
        return !Boolean.FALSE.equals(gearEnhancement);
    }

    /**
     * {@inheritDoc} Describes the DOT without any gear bonus.
     */
    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold) {
        // Delegates with no bonus so both overloads share one formatting path.
        return describe(fold, HitDamageBonus.NONE);
    }

    /**
     * {@inheritDoc} The gear bonus applies to the listed per-tick damage.
     *
     * <p>The per-tick enhancement term folds in only when this DOT enhances -- a {@code GearEnhancement: false}
     * DOT reports the fixed per-tick number.
     */
    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        double amt = MmoDescribable.resolve(amount, fold);
        // Milliseconds are converted to seconds for display only. The runtime path keeps
        // milliseconds.
        double interval = MmoDescribable.resolve(intervalMs, fold) / 1000.0;
        double length = MmoDescribable.resolve(durationMs, fold) / 1000.0;
        // Any non-positive amount, interval or duration drops to the plain sentence, so the
        // summary never shows a zero or negative rate.
        if (amt <= 0 || interval <= 0 || length <= 0) {
            return Msg.tr("ability.summary.mmodot.basic");
        }
        return Msg.tr("ability.summary.mmodot.value",
                MmoDescribable.dmg(amt, cause, tickBonus(gear)),
                MmoDescribable.num(interval),
                MmoDescribable.num(length));
    }

    /**
     * The bonus this DOT's TICKS actually receive: the gear sources, with the enhancement term included only when
     * {@link #gearEnhancement} resolves true.
     */
    @Nonnull
    private HitDamageBonus tickBonus(@Nonnull HitDamageBonus gear) {
        // The enhancement term is dropped only for an opted-out DOT; the other gear sources still
        // apply.
        return gear.dotVariant(gearEnhancementEnabled());
    }

    @Override
    @Nonnull
    public MmoDescribable.Facts facts(@Nonnull ParamFoldTable fold) {
        // No gear means the figures are the authored values only.
        return facts(fold, HitDamageBonus.NONE);
    }

    /**
     * {@inheritDoc} The caster's gear rides in through {@link #describe(ParamFoldTable, HitDamageBonus)}; the
     * total damage uses the same folded per-tick value so the sentence and the total agree.
     */
    @Override
    @Nonnull
    public MmoDescribable.Facts facts(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        double intervalMsVal = MmoDescribable.resolve(intervalMs, fold);
        double durationMsVal = MmoDescribable.resolve(durationMs, fold);
        // This count comes from the shared helper, not from the integer division in firstRun. The
        // total shown can differ from the runtime tick count if the two round differently.
        int ticks = MmoDescribable.tickCount(intervalMsVal, durationMsVal);
        double per = MmoDescribable.resolve(amount, fold);
        // The ENHANCED per-tick -- the number the sentence inlines -- so the stat agrees with it.
        double foldedPer = tickBonus(gear).apply(per, cause);
        // A non-positive enhanced per-tick value reports a total of 0 rather than a negative sum.
        // An unset MaxStacks reports 0 here, while the runtime default is 5.
        return MmoDescribable.Facts.of(describe(fold, gear),
                MmoDescribable.ticks(ticks),
                MmoDescribable.totalDamage(foldedPer > 0.0 ? foldedPer * ticks : 0.0),
                MmoDescribable.stacks(maxStacks != null ? maxStacks : 0),
                MmoDescribable.effect(effectAsset));
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type,
                                    @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // Guarded so a fault anywhere in the resolve is contained as one failable unit.
        InteractionOutcome.guard(ctx, "MmoDot", () -> {
            Ref<EntityStore> owner = InteractionCtx.owner(ctx);
            if (owner == null || !owner.isValid()) {
                return false;
            }
            // The frame supplies the values for every lazy MmoNum resolve below, so it must be
            // read before any resolve.
            final MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, owner);
            // A running DOT is now part of the execution.
            frame.markCommitted();
            CommandBuffer<EntityStore> commandBuffer = InteractionCtx.buffer(ctx);
            if (commandBuffer == null) {
                return false;
            }
            Store<EntityStore> store = commandBuffer.getStore();

            // A target that exists but is no longer valid is treated like a missing one and also
            // falls back to the raycast.
            Ref<EntityStore> target = InteractionCtx.target(ctx);
            if (target == null || !target.isValid()) {
                // No valid target from the context: fall back to an aim raycast.
                target = resolveRaycastTarget(ctx, store, owner, frame);
                // With no context target and nothing along the ray, the interaction fails without
                // attaching anything.
                if (target == null) {
                    return false;
                }
            }

            double amountVal = amount != null ? amount.resolve(frame) : 0.0;
            // An absent IntervalMs falls back to one second, while an absent DurationMs falls back
            // to 0, so a DOT with no duration runs no ticks. Both are rounded to whole
            // milliseconds.
            long intervalVal = intervalMs != null ? Math.round(intervalMs.resolve(frame)) : 1000L;
            long durationVal = durationMs != null ? Math.round(durationMs.resolve(frame)) : 0L;
            // Ticks truncate toward zero: 2500 ms over a 1000 ms interval gives 2 ticks, and a
            // duration shorter than one interval gives 0. A non-positive interval also yields 0
            // ticks instead of dividing by zero.
            int ticks = intervalVal > 0 ? (int) (durationVal / intervalVal) : 0;
            // An unset MaxStacks defaults to 5 here.
            int stacks = maxStacks != null ? maxStacks : AbilityDotService.DEFAULT_MAX_STACKS;
            // Only an explicit true allows procs; null means no procs.
            boolean procs = Boolean.TRUE.equals(allowProcs);

            // Scale once at read time, after the lazy resolve; unscaled DOTs (no Scaling block) use a factor of 1.
            double scaleFactor = scaling != null ? scaling.factor(store, owner, frame) : 1.0;
            // The float cast happens after scaling, so the factor multiplies the full double
            // amount. Example: Amount 4 with a factor of 1.5 gives a per-tick value of 6.
            float perTick = (float) (amountVal * scaleFactor);

            // The effect lasts the authored duration in seconds, not ticks times interval, so it
            // can outlast the final tick by the remainder.
            if (effectAsset != null) {
                AbilityStatusEffectUtil.tryAttach(store, target, effectAsset, durationVal / 1000.0f);
            }
            // Carries both allowProcs and the enhancement flag, plus the credited ability and skills.
            final DotDamageSource.Origin origin = originOf(frame, procs);
            // The service keys its bookkeeping by the caster's UUID.
            final UUID casterUuid = InteractionCtx.entityId(ctx, owner);
            // The interval and tick count go to the service as separate values; the service never
            // sees the raw duration.
            AbilityDotService.getInstance().apply(target, owner, casterUuid, perTick, intervalVal, ticks,
                    tick != null ? tick.getSound() : null, cause, stackKey, stacks, origin);
            return true;
        });
    }

    /**
     * Composes the {@link DotDamageSource.Origin} the ticks credit to: {@code abilityOrigin} overrides the id when
     * set; otherwise the id comes from the frame's payload, falling back to the frame's scope id. The credited
     * skills come from the frame's payload, or are empty.
     */
    @Nonnull
    private DotDamageSource.Origin originOf(@Nonnull MmoCastFrame frame, boolean procs) {
        boolean enh = gearEnhancementEnabled();
        // A blank AbilityOrigin counts as unset and falls through to the frame's attribution.
        if (abilityOrigin != null && !abilityOrigin.isBlank()) {
            // The author named the owning ability; credited skills still come from the frame's payload, if any.
            return new DotDamageSource.Origin(abilityOrigin, xpSkillsOf(frame), procs, enh);
        }
        // Id + credited skills come from the payload frame; a payload without an id falls back to the scope id.
        Object frameAttr = frame.attribution();
        if (frameAttr instanceof AbilityDamageOrigin.Payload p) {
            // A payload without an id takes the scope id, which may be null when blank. The
            // payload's credited skills are kept either way.
            String id = p.abilityId() != null ? p.abilityId() : scopeIdOf(frame);
            return new DotDamageSource.Origin(id, p.xpSkills(), procs, enh);
        }
        // No payload: the scope id (or null when blank) with no credited skills.
        return new DotDamageSource.Origin(scopeIdOf(frame), java.util.List.of(), procs, enh);
    }

    @Nullable
    private static String scopeIdOf(@Nonnull MmoCastFrame frame) {
        String scopeId = frame.scopeId();
        // A blank scope id becomes null so the origin never carries an empty id.
        return scopeId.isBlank() ? null : scopeId;
    }

    /** Aim raycast from the owner's eyes along their look direction; returns the closest entity in range, or null. */
    @Nullable
    private Ref<EntityStore> resolveRaycastTarget(@Nonnull InteractionContext ctx,
                                                  @Nonnull Store<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> owner,
                                                  @Nonnull MmoCastFrame frame) {
        // The value 1.6 is passed as the eye-height argument to the helper.
        Vector3d eyePos = InteractionCtx.eyePosition(ctx, owner, 1.6);
        Vector3d look = InteractionCtx.lookDirection(ctx, owner);
        if (eyePos == null || look == null) {
            return null;
        }
        // RayDistance is resolved against the cast frame, so it may vary per cast. Without it, the
        // reach is 20 blocks.
        double maxDistance = rayDistance != null ? rayDistance.resolve(frame) : DEFAULT_RAY_DISTANCE;
        return RaycastTargeting.pickClosest(store, owner, eyePos, look, maxDistance);
    }

    /** The frame payload's credited skills, or empty. */
    @Nonnull
    private static List<String> xpSkillsOf(@Nonnull MmoCastFrame frame) {
        Object attr = frame.attribution();
        if (attr instanceof AbilityDamageOrigin.Payload p) {
            return p.xpSkills();
        }
        return java.util.List.of();
    }

    /**
     * Optional read-time amount scaling. {@link #perStat} and {@link #perSkillLevel} may both be set; their
     * contributions add to a base factor of 1. The caster's stats/levels are read fresh on each cast.
     */
    public static final class Scaling {
        @Nullable protected PerStat perStat;
        @Nullable protected PerSkillLevel perSkillLevel;

        /**
         * Both keys are optional, so an empty Scaling block decodes and yields a factor of 1.
         */
        public static final BuilderCodec<Scaling> CODEC =
                BuilderCodec.builder(Scaling.class, Scaling::new)
                        .append(new KeyedCodec<>("PerStat", PerStat.CODEC, false), (o, v) -> o.perStat = v, o -> o.perStat).add()
                        .append(new KeyedCodec<>("PerSkillLevel", PerSkillLevel.CODEC, false), (o, v) -> o.perSkillLevel = v, o -> o.perSkillLevel).add()
                        .build();

        /** The factor for the caster this cast (1.0 when no scaling applies). */
        double factor(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> owner, @Nonnull MmoCastFrame frame) {
            double factor = 1.0;
            // The stat term needs both a non-blank stat name and PerPoint. It reads the stat's max
            // value, not its current value. Example: max 100 with PerPoint 0.01 adds 1.0, which
            // doubles the damage.
            if (perStat != null && perStat.stat != null && !perStat.stat.isBlank() && perStat.perPoint != null) {
                // Scales off the stat's max value.
                factor += StatModifierUtil.getStatMax(store, owner, perStat.stat) * perStat.perPoint;
            }
            // PerLevel alone enables the level term; Skill may be omitted and then resolves from
            // the frame.
            if (perSkillLevel != null && perSkillLevel.perLevel != null) {
                factor += resolveLevel(store, owner, frame, perSkillLevel.skill) * perSkillLevel.perLevel;
            }
            // Negative per-point or per-level values can push the factor to zero or below. Nothing
            // clamps it.
            return factor;
        }

        /** The owner's level in {@code skill} if set, else in the frame's default skill; 0 when none resolves. */
        private static int resolveLevel(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> owner, @Nonnull MmoCastFrame frame, @Nullable String skill) {
            String key = (skill != null && !skill.isBlank()) ? skill : resolveDefaultSkill(store, owner, frame);
            // When no skill can be resolved, the level is 0 and the term adds nothing.
            if (key == null || key.isBlank()) {
                return 0;
            }
            SkillComponent sc = store.getComponent(owner, SkillComponent.TYPE);
            return sc != null ? sc.getLevelByName(key) : 0;
        }

        /** The frame payload's first credited skill; the {@code "$HELD"} sentinel resolves to the owner's held-weapon
         *  combat skill via {@link CombatWeaponUtil#resolveCombatSkill}, with unarmed treated as none. */
        @Nullable
        private static String resolveDefaultSkill(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> owner, @Nonnull MmoCastFrame frame) {
            List<String> xpSkills = xpSkillsOf(frame);
            if (xpSkills.isEmpty()) {
                return null;
            }
            // Only the first credited skill is used; any later ones are ignored.
            String skill = xpSkills.get(0);
            if (skill == null || skill.isBlank()) {
                return null;
            }
            // The match is case-insensitive. An UNARMED result counts as no skill, so the level
            // term contributes 0.
            if ("$HELD".equalsIgnoreCase(skill)) {
                CombatWeaponUtil.CombatSkillResult held = CombatWeaponUtil.resolveCombatSkill(store, owner);
                if (held == null) {
                    return null;
                }
                String owned = held.getSkillId();
                return (owned != null && !"UNARMED".equalsIgnoreCase(owned)) ? owned : null;
            }
            return skill;
        }

        /** {@code Stat} name + amount added to the factor per point. */
        public static final class PerStat {
            @Nullable protected String stat;
            @Nullable protected Double perPoint;

            public static final BuilderCodec<PerStat> CODEC =
                    BuilderCodec.builder(PerStat.class, PerStat::new)
                            .append(new KeyedCodec<>("Stat", Codec.STRING, false), (o, v) -> o.stat = v, o -> o.stat).add()
                            .append(new KeyedCodec<>("PerPoint", Codec.DOUBLE, false), (o, v) -> o.perPoint = v, o -> o.perPoint).add()
                            .build();
        }

        /** {@code Skill} name (defaults to the frame's first credited skill) + amount added to the factor per level. */
        public static final class PerSkillLevel {
            @Nullable protected String skill;
            @Nullable protected Double perLevel;

            public static final BuilderCodec<PerSkillLevel> CODEC =
                    BuilderCodec.builder(PerSkillLevel.class, PerSkillLevel::new)
                            .append(new KeyedCodec<>("Skill", Codec.STRING, false), (o, v) -> o.skill = v, o -> o.skill).add()
                            .append(new KeyedCodec<>("PerLevel", Codec.DOUBLE, false), (o, v) -> o.perLevel = v, o -> o.perLevel).add()
                            .build();
        }
    }

    private static final class Holder {
        static final BuilderCodec<MmoDotInteraction> CODEC =
                BuilderCodec.builder(MmoDotInteraction.class, MmoDotInteraction::new, SimpleInstantInteraction.CODEC)
                        .appendInherited(new KeyedCodec<>("Amount", MmoNum.getCODEC()), (i, v, e) -> i.amount = v, (i, e) -> i.amount, (i, p, e) -> i.amount = p.amount).add()
                        .appendInherited(new KeyedCodec<>("IntervalMs", MmoNum.getCODEC()), (i, v, e) -> i.intervalMs = v, (i, e) -> i.intervalMs, (i, p, e) -> i.intervalMs = p.intervalMs).add()
                        .appendInherited(new KeyedCodec<>("DurationMs", MmoNum.getCODEC()), (i, v, e) -> i.durationMs = v, (i, e) -> i.durationMs, (i, p, e) -> i.durationMs = p.durationMs).add()
                        .appendInherited(new KeyedCodec<>("Cause", Codec.STRING), (i, v, e) -> i.cause = v, (i, e) -> i.cause, (i, p, e) -> i.cause = p.cause).add()
                        .appendInherited(new KeyedCodec<>("MaxStacks", Codec.INTEGER), (i, v, e) -> i.maxStacks = v, (i, e) -> i.maxStacks, (i, p, e) -> i.maxStacks = p.maxStacks).add()
                        .appendInherited(new KeyedCodec<>("AllowProcs", Codec.BOOLEAN), (i, v, e) -> i.allowProcs = v, (i, e) -> i.allowProcs, (i, p, e) -> i.allowProcs = p.allowProcs).add()
                        .appendInherited(new KeyedCodec<>("GearEnhancement", Codec.BOOLEAN), (i, v, e) -> i.gearEnhancement = v, (i, e) -> i.gearEnhancement, (i, p, e) -> i.gearEnhancement = p.gearEnhancement)
                        .documentation("Whether the caster's per-stack item ENHANCEMENT feeds this damage-over-time's ticks. Defaults to true: enhancement reaches a tick through the same damage channels a direct hit reads, so an enhanced weapon strengthens the bleed it applies. Set false for a DOT whose damage should stay fixed at its authored value regardless of the equipment that applied it; the tooltip follows the same choice. Other gear stats (an item asset's own weapon stat modifiers, potions, pack grants) are unaffected either way.").add()
                        .appendInherited(new KeyedCodec<>("EffectAsset", Codec.STRING), (i, v, e) -> i.effectAsset = v, (i, e) -> i.effectAsset, (i, p, e) -> i.effectAsset = p.effectAsset).add()
                        .appendInherited(new KeyedCodec<>("Tick", Presentation.CODEC), (i, v, e) -> i.tick = v, (i, e) -> i.tick, (i, p, e) -> i.tick = p.tick)
                        .documentation("The per-tick pulse. Only Sound is read: a DOT tick has no world position of its own to plant a particle at, so the visible half of the effect belongs on EffectAsset, which rides the victim for the whole duration.").add()
                        .appendInherited(new KeyedCodec<>("StackKey", Codec.STRING), (i, v, e) -> i.stackKey = v, (i, e) -> i.stackKey, (i, p, e) -> i.stackKey = p.stackKey).add()
                        .appendInherited(new KeyedCodec<>("AbilityOrigin", Codec.STRING), (i, v, e) -> i.abilityOrigin = v, (i, e) -> i.abilityOrigin, (i, p, e) -> i.abilityOrigin = p.abilityOrigin).add()
                        .appendInherited(new KeyedCodec<>("RayDistance", MmoNum.getCODEC()), (i, v, e) -> i.rayDistance = v, (i, e) -> i.rayDistance, (i, p, e) -> i.rayDistance = p.rayDistance).add()
                        .appendInherited(new KeyedCodec<>("Scaling", Scaling.CODEC), (i, v, e) -> i.scaling = v, (i, e) -> i.scaling, (i, p, e) -> i.scaling = p.scaling).add()
                        .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN), (i, v, e) -> i.summaryHidden = v, (i, e) -> i.summaryHidden, (i, p, e) -> i.summaryHidden = p.summaryHidden).add()
                        .build();
    }
}
