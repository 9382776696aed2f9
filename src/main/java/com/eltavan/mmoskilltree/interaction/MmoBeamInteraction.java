/*
 * Decodes an authored channeled-beam ability and runs it. A lazily built BuilderCodec fills the
 * nullable fields, and each field can be inherited from a parent asset. describe and facts resolve
 * those fields through a ParamFoldTable and a gear bonus to build localized summary text. firstRun
 * commits the cast frame and resolves every parameter against it, using fixed fallbacks for
 * unauthored ones, then hands the whole channel to the BeamChannelService singleton in one call.
 * The OnHit child is walked with the interaction tree, pre-registered as a generated root, and
 * fired at each damaged target through a closure passed to the service.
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
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.StringTag;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.NativeChainFire;
import com.eltavan.common.interaction.param.CastScopes;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageUtil;
import com.eltavan.mmoskilltree.ability.effect.BeamChannelService;
import com.eltavan.mmoskilltree.ability.modifier.HitDamageBonus;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.asset.type.Presentation;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Channeled beam: on first run it marks the cast committed, resolves the per-tick parameters against
 * the cast frame and hands the channel to {@link BeamChannelService}, which deals the per-tick damage,
 * draws the per-tick cost and fires the optional OnHit child against each damaged target.
 */
public final class MmoBeamInteraction extends SimpleInstantInteraction implements MmoDescribable,
        OnHitRootBridge.Provider {

    public static final String TYPE_NAME = "MmoBeam";

    private static final double DEFAULT_EYE_HEIGHT = 1.6;
    /**
     * Fallbacks read only by firstRun when the matching field is null; describe and facts never
     * use them. With the defaults, a channel lasts 100 ms × 50 ticks = 5 seconds.
     */
    private static final double DEFAULT_RANGE = 18.0;
    private static final long DEFAULT_INTERVAL_MS = 100L;
    private static final int DEFAULT_TOTAL_TICKS = 50;
    private static final double DEFAULT_RADIUS = 0.6;
    private static final double DEFAULT_MAX_MOVEMENT_METERS = 4.0;
    /**
     * Jet cadence used when Jet.IntervalMs is absent or resolves to zero or less.
     */
    private static final long DEFAULT_JET_INTERVAL_MS = 400L;

    // Collector tag used when walking the OnHit child.
    private static final StringTag TAG_ON_HIT = StringTag.of("OnHit");

    /**
     * Each MmoNum field is resolved twice: against a ParamFoldTable for summary text, and against
     * the cast frame in firstRun, where null picks a fallback.
     */
    @Nullable
    protected MmoNum range;
    /**
     * firstRun rounds this to whole milliseconds, so a resolved 99.6 becomes 100.
     */
    @Nullable
    protected MmoNum intervalMs;
    @Nullable
    protected MmoNum amountPerTick;
    /**
     * firstRun rounds this to an int and passes 0 when it is unset.
     */
    @Nullable
    protected MmoNum costPerTick;
    /**
     * firstRun rounds this to an int; facts rounds it the same way, so 49.6 becomes 50 ticks in
     * both.
     */
    @Nullable
    protected MmoNum totalTicks;
    @Nullable
    protected MmoNum radius;
    /** Damage cause id, resolved through {@link AbilityDamageUtil#resolveCause}. */
    @Nullable
    protected String cause;
    /** Movement leash in meters handed to the channel. */
    @Nullable
    protected MmoNum maxMovementMeters;
    /** Visible stream re-fired on a cadence while the channel runs. Null = no jet. */
    @Nullable
    protected Jet jet;
    /** Presentation whose Effect is played on the caster while the channel runs. */
    @Nullable
    protected Presentation channel;
    /** Presentation whose Sound is played on a tick that connects. */
    @Nullable
    protected Presentation hit;
    /** Interaction id fired against each damaged entity. Nullable. */
    @Nullable
    protected String onHit;
    /** Optional scaling of the per-tick damage amount. Null = authored AmountPerTick unchanged. */
    @Nullable
    protected MmoDotInteraction.Scaling scaling;
    /** Whether the beam's ticks may crit. */
    @Nullable
    protected Boolean canCrit;
    /** Armor penetration carried in the damage attribution. 0/null = none. */
    @Nullable
    protected MmoNum armorPenetration;
    /** True hides this ability's summary. Absent = show. */
    @Nullable
    protected Boolean summaryHidden;

    /**
     * Lazy holder: Java initializes this class, and so builds the codec, only on the first
     * getCODEC call. In each appendInherited, the third lambda copies the field from the parent
     * instance, which lets a child asset keep values it does not set itself.
     */
    private static final class Holder {
        /**
         * Builds on SimpleInstantInteraction.CODEC, so the base interaction keys are decoded along
         * with the beam keys below.
         */
        static final BuilderCodec<MmoBeamInteraction> CODEC = BuilderCodec
                .builder(MmoBeamInteraction.class, MmoBeamInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(new KeyedCodec<>("Range", MmoNum.getCODEC()),
                        (i, v, p) -> i.range = v, (i, p) -> i.range, (i, p, pa) -> i.range = p.range)
                .add()
                .appendInherited(new KeyedCodec<>("IntervalMs", MmoNum.getCODEC()),
                        (i, v, p) -> i.intervalMs = v, (i, p) -> i.intervalMs, (i, p, pa) -> i.intervalMs = p.intervalMs)
                .add()
                .appendInherited(new KeyedCodec<>("AmountPerTick", MmoNum.getCODEC()),
                        (i, v, p) -> i.amountPerTick = v, (i, p) -> i.amountPerTick,
                        (i, p, pa) -> i.amountPerTick = p.amountPerTick)
                .add()
                .appendInherited(new KeyedCodec<>("CostPerTick", MmoNum.getCODEC()),
                        (i, v, p) -> i.costPerTick = v, (i, p) -> i.costPerTick,
                        (i, p, pa) -> i.costPerTick = p.costPerTick)
                .add()
                .appendInherited(new KeyedCodec<>("TotalTicks", MmoNum.getCODEC()),
                        (i, v, p) -> i.totalTicks = v, (i, p) -> i.totalTicks, (i, p, pa) -> i.totalTicks = p.totalTicks)
                .add()
                .appendInherited(new KeyedCodec<>("Radius", MmoNum.getCODEC()),
                        (i, v, p) -> i.radius = v, (i, p) -> i.radius, (i, p, pa) -> i.radius = p.radius)
                .add()
                .appendInherited(new KeyedCodec<>("Cause", Codec.STRING),
                        (i, v, p) -> i.cause = v, (i, p) -> i.cause, (i, p, pa) -> i.cause = p.cause)
                .add()
                .appendInherited(new KeyedCodec<>("MaxMovementMeters", MmoNum.getCODEC()),
                        (i, v, p) -> i.maxMovementMeters = v, (i, p) -> i.maxMovementMeters,
                        (i, p, pa) -> i.maxMovementMeters = p.maxMovementMeters)
                .add()
                .appendInherited(new KeyedCodec<>("Jet", Jet.getCODEC()),
                        (i, v, p) -> i.jet = v, (i, p) -> i.jet, (i, p, pa) -> i.jet = p.jet)
                .add()
                .appendInherited(new KeyedCodec<>("Channel", Presentation.CODEC),
                        (i, v, p) -> i.channel = v, (i, p) -> i.channel, (i, p, pa) -> i.channel = p.channel)
                .documentation("The sustained loop played on the caster for as long as the channel runs. Only "
                        + "Effect is read: it names an EntityEffect whose own short Duration is refreshed every "
                        + "damage tick, so ending the channel simply stops refreshing it and the effect's removal "
                        + "sound plays unassisted. Unauthored, the channel uses the flamethrower loop.")
                .add()
                .appendInherited(new KeyedCodec<>("Hit", Presentation.CODEC),
                        (i, v, p) -> i.hit = v, (i, p) -> i.hit, (i, p, pa) -> i.hit = p.hit)
                .documentation("The landing beat played on a tick that connects. Only Sound is read: the beam's "
                        + "own visible stream is the Jet group, and a per-tick world-position particle at the hit "
                        + "point would stack one emitter per tick for the whole channel.")
                .add()
                .appendInherited(new KeyedCodec<>("OnHit", Interaction.CHILD_ASSET_CODEC),
                        (i, v, p) -> i.onHit = v, (i, p) -> i.onHit, (i, p, pa) -> i.onHit = p.onHit)
                .add()
                .appendInherited(new KeyedCodec<>("Scaling", MmoDotInteraction.Scaling.CODEC),
                        (i, v, p) -> i.scaling = v, (i, p) -> i.scaling, (i, p, pa) -> i.scaling = p.scaling)
                .add()
                .appendInherited(new KeyedCodec<>("CanCrit", Codec.BOOLEAN),
                        (i, v, p) -> i.canCrit = v, (i, p) -> i.canCrit, (i, p, pa) -> i.canCrit = p.canCrit)
                .add()
                .appendInherited(new KeyedCodec<>("ArmorPenetration", MmoNum.getCODEC()),
                        (i, v, p) -> i.armorPenetration = v, (i, p) -> i.armorPenetration,
                        (i, p, pa) -> i.armorPenetration = p.armorPenetration)
                .add()
                .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (i, v, p) -> i.summaryHidden = v, (i, p) -> i.summaryHidden,
                        (i, p, pa) -> i.summaryHidden = p.summaryHidden)
                .add()
                .build();
    }

    @Nonnull
    public static BuilderCodec<MmoBeamInteraction> getCODEC() {
        // Touching Holder here is what triggers the one-time codec build.
        return Holder.CODEC;
    }

    @Nullable
    public Boolean getSummaryHidden() {
        return summaryHidden;
    }

    @Nullable
    public Presentation getChannel() {
        return channel;
    }

    /** The authored damage cause id, or null. */
    @Nullable
    public String getCause() {
        return cause;
    }

    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold) {
        return describe(fold, HitDamageBonus.NONE);
    }

    /**
     * Returns the basic summary unless interval and tick count are both positive. From there, e.g.
     * interval 100 ms, 50 ticks, and gear.apply returning 4: the duration is 100 × 50 / 1000 = 5
     * s, and the per-second figure is 4 × (1000 / 100) = 40.
     */
    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        double perSec;
        double durationSec;
        double iv = MmoDescribable.resolve(intervalMs, fold);
        double tt = MmoDescribable.resolve(totalTicks, fold);
        double amt = MmoDescribable.resolve(amountPerTick, fold);
        double rg = MmoDescribable.resolve(range, fold);
        // Checking before the divisions below keeps a zero interval from producing an infinite
        // rate.
        if (iv <= 0 || tt <= 0) {
            return Msg.tr("ability.summary.mmobeam.basic");
        }
        durationSec = iv * tt / 1000.0;
        // Non-positive damage also falls back to the text without numbers.
        if (durationSec <= 0 || amt <= 0 || iv <= 0) {
            return Msg.tr("ability.summary.mmobeam.basic");
        }
        // Per-second damage, folded in the damage type the beam strikes with.
        perSec = gear.apply(amt, cause) * (1000.0 / iv);
        // The range is shown only when it resolves positive; otherwise the shorter message without
        // range is used.
        if (rg > 0) {
            return Msg.tr("ability.summary.mmobeam.value_range",
                    MmoDescribable.num(durationSec), MmoDescribable.dmg(perSec, cause), MmoDescribable.num(rg));
        }
        return Msg.tr("ability.summary.mmobeam.value", MmoDescribable.num(durationSec), MmoDescribable.dmg(perSec, cause));
    }

    @Override
    @Nonnull
    public MmoDescribable.Facts facts(@Nonnull ParamFoldTable fold) {
        return facts(fold, HitDamageBonus.NONE);
    }

    /**
     * Builds the summary through describe with the same fold and gear, then adds fact fragments.
     * Total damage is per-tick damage times the rounded tick count, e.g. 4 × 50 = 200, and 0 when
     * either value is non-positive.
     */
    @Override
    @Nonnull
    public MmoDescribable.Facts facts(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        double iv = MmoDescribable.resolve(intervalMs, fold);
        int tt = (int) Math.round(MmoDescribable.resolve(totalTicks, fold));
        // Per-tick damage folded the same way describe() folds it.
        double tickDps = gear.apply(MmoDescribable.resolve(amountPerTick, fold), cause);
        // Cost and leash fragments are passed as null when they resolve to zero or less.
        double cost = MmoDescribable.resolve(costPerTick, fold);
        double leash = MmoDescribable.resolve(maxMovementMeters, fold);
        return MmoDescribable.Facts.of(describe(fold, gear),
                MmoDescribable.everySeconds(iv / 1000.0),
                MmoDescribable.ticks(tt),
                MmoDescribable.totalDamage(tickDps > 0 && tt > 0 ? tickDps * tt : 0.0),
                cost > 0 ? Msg.tr("ability.summary.frag.cost_per_tick", NumberFormatter.decimal(cost)) : null,
                leash > 0 ? Msg.tr("ability.summary.frag.movement_leash", NumberFormatter.decimal(leash)) : null,
                MmoDescribable.splash(MmoDescribable.resolve(radius, fold)),
                MmoDescribable.armorPen(MmoDescribable.resolve(armorPenetration, fold)));
    }

    /**
     * Walk the child declared in the {@link #onHit} field as part of the interaction tree.
     */
    @Override
    public boolean walk(@Nonnull Collector collector, @Nonnull InteractionContext context) {
        // A blank OnHit id is treated like an absent one. When walking the child returns true,
        // this method returns true at once and the inherited walk is skipped.
        if (onHit != null && !onHit.isBlank()) {
            if (InteractionManager.walkInteraction(collector, context, TAG_ON_HIT, onHit)) {
                return true;
            }
        }
        return super.walk(collector, context);
    }

    /**
     * Left empty, so the simulated pass starts no channel; only firstRun reaches
     * BeamChannelService.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type,
                                    @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {
    }

    /**
     * All work runs inside InteractionOutcome.guard under TYPE_NAME. Each early return false exits
     * before the service call, so no channel starts.
     */
    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        InteractionOutcome.guard(ctx, TYPE_NAME, () -> {
            Ref<EntityStore> ref = InteractionCtx.owner(ctx);
            if (ref == null || !ref.isValid()) return false;
            // Commit point: mark the cast committed before the channel starts.
            MmoCastFrame self = MmoCastFrame.readOrIdentity(ctx, ref);
            self.markCommitted();
            CommandBuffer<EntityStore> cb = InteractionCtx.buffer(ctx);
            if (cb == null) return false;
            Store<EntityStore> store = cb.getStore();
            // The caster position at commit time is handed to the service as the channel's origin.
            Vector3d originAtCast = InteractionCtx.position(ctx, ref);
            if (originAtCast == null) return false;

            // Resolved values are only rounded, not clamped; just the null case picks a fallback.
            long intervalMsL = intervalMs != null ? Math.round(intervalMs.resolve(self)) : DEFAULT_INTERVAL_MS;
            int ticks = totalTicks != null ? (int) Math.round(totalTicks.resolve(self)) : DEFAULT_TOTAL_TICKS;
            int perTick = costPerTick != null ? (int) Math.round(costPerTick.resolve(self)) : 0;
            // Scaling needs the store and caster ref, and 1.0 leaves the authored amount
            // unchanged.
            double sf = scaling != null ? scaling.factor(store, ref, self) : 1.0;
            // Unauthored AmountPerTick falls back to 4.0 before scaling. For example, a factor of
            // 1.5 gives 6.0 per tick, narrowed to float for the service.
            float ticked = (float) ((amountPerTick != null ? amountPerTick.resolve(self) : 4.0) * sf);
            double rangeD = range != null ? range.resolve(self) : DEFAULT_RANGE;
            double radiusD = radius != null ? radius.resolve(self) : DEFAULT_RADIUS;
            // Fixed at one; no authored field feeds this target cap.
            int maxTargets = 1;
            double leashD = maxMovementMeters != null ? maxMovementMeters.resolve(self) : DEFAULT_MAX_MOVEMENT_METERS;

            // The cause id may be null here; resolveCause receives it as authored.
            DamageCause damageCause = AbilityDamageUtil.resolveCause(cause);
            // Crit permission and armor penetration go into the damage attribution, with
            // penetration defaulting to 0.0 when unset.
            AbilityDamageOrigin.Payload origin = MmoZoneInteraction.attributionOf(
                    self, canCrit, armorPenetration != null ? armorPenetration.resolve(self) : 0.0);
            // The scope id names the ability in the catalog; it drives the cost-stat lookup and is
            // passed to the service as an empty string when null.
            String scopeId = self.scopeId();
            String costStat = resolveCostStat(scopeId);
            UUID casterUuid = InteractionCtx.entityId(ctx, ref);
            // Null when OnHit is unset; the service receives that null as is.
            BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHitFirer = onHitFirer(ref, self);
            // Without a Jet group the service gets JetSpec.NONE; otherwise the jet cadence falls
            // back to 400 ms.
            BeamChannelService.JetSpec jetSpec = jet != null
                    ? new BeamChannelService.JetSpec(jet.getInteraction(), jet.getBareInteraction(),
                            jet.getClearInteraction(), jet.intervalMsOrDefault(self, DEFAULT_JET_INTERVAL_MS))
                    : BeamChannelService.JetSpec.NONE;

            // Arguments are positional, and several are same-typed doubles or ints (range, radius,
            // leash; ticks, perTick, maxTargets). Reordering them still compiles but swaps their
            // meaning.
            BeamChannelService.getInstance().apply(
                    ref,
                    casterUuid,
                    originAtCast,
                    scopeId != null ? scopeId : "",
                    ticked,
                    intervalMsL,
                    ticks,
                    costStat,
                    perTick,
                    rangeD,
                    radiusD,
                    maxTargets,
                    damageCause,
                    onHitFirer,
                    origin,
                    leashD,
                    jetSpec,
                    channel != null ? channel.getEffect() : null,
                    hit != null ? hit.getSound() : null);
            // Reports success to the guard once the channel has been handed off.
            return true;
        });
    }

    /** The stat a cast of this ability draws on (uppercased id, e.g. "MANA"), or null when the ability
     *  has no cost or its stat is empty. Read from the {@code AbilityAsset} via
     *  {@link AbilityCatalog#getAbility}.
     */
    @Nullable
    private static String resolveCostStat(@Nullable String scopeId) {
        // A null or blank scope skips the catalog lookup. A missing ability, a missing cost, or an
        // empty stat also yields null.
        if (scopeId == null || scopeId.isBlank()) return null;
        AbilityAsset ability = AbilityCatalog.getInstance().getAbility(scopeId);
        AbilityAsset.CastCost cost = ability != null ? ability.getCost() : null;
        String stat = cost != null ? cost.getStat() : null;
        // Locale.ROOT keeps case mapping independent of the server locale, so e.g. "mana" always
        // becomes "MANA".
        return stat == null || stat.isEmpty() ? null : stat.toUpperCase(Locale.ROOT);
    }

    /**
     * Build the per-hit continuation that fires the optional OnHit child against {@code targetRef}
     * (null when {@link #onHit} is unset). Fires through the shared {@link OnHitRootBridge} root and
     * {@link NativeChainFire}, carrying the cast scope into the hit context.
     */
    @Nullable
    private BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHitFirer(@Nonnull Ref<EntityStore> ref,
                                                                        @Nonnull MmoCastFrame self) {
        // Returns null for a blank id, so the service gets no per-hit callback. The returned
        // closure captures the caster ref and cast frame and runs once for each damaged target.
        if (onHit == null || onHit.isBlank()) return null;
        final String childId = onHit;
        return (store, targetRef) -> {
            // The generated root is looked up on every hit; when it yields null, that hit fires
            // nothing and no error is raised.
            String generatedId = OnHitRootBridge.ensure(childId, TYPE_NAME);
            if (generatedId == null) return;
            // Applies the cast scope first, then stores the damaged entity as the hit context's
            // target, so the child acts on the entity struck and not on the caster.
            Consumer<InteractionContext> decorator = CastScopes.decorator(self.toScope())
                    .andThen(hitCtx -> hitCtx.getMetaStore()
                            .putMetaObject(Interaction.TARGET_ENTITY, targetRef));
            // Fired from the caster's ref with InteractionType.Dodge and the decorated context.
            NativeChainFire.fire(store, ref, generatedId, InteractionType.Dodge, decorator);
        };
    }

    @Override
    public void preRegisterOnHitRoots() {
        // Registers the OnHit child under TYPE_NAME ahead of play, so the same generated root is
        // available when a hit later calls ensure.
        OnHitRootBridge.register(onHit, TYPE_NAME);
    }

    /**
     * The beam's visible stream: root interactions re-fired on a fixed cadence while the channel runs,
     * with an optional bare-hand variant and an optional one-shot clear fired when the channel ends.
     */
    public static final class Jet {
        /** Root interaction fired each cadence step while the caster holds an item that declares a model. */
        @Nullable
        protected String interaction;
        /** Fired instead of {@link #interaction} when the caster's hand is empty or the held item
         *  declares no model. */
        @Nullable
        protected String bareInteraction;
        /** Fired once when the channel ends. Unauthored = nothing fired at end. */
        @Nullable
        protected String clearInteraction;
        /** Milliseconds between jet re-fires. */
        @Nullable
        protected MmoNum intervalMs;

        /**
         * Same lazy-holder idiom as the outer class. These codec entries use two-argument setters
         * and copy each field from the parent instance.
         */
        private static final class Holder {
            static final BuilderCodec<Jet> CODEC = BuilderCodec
                    .builder(Jet.class, Jet::new)
                    .appendInherited(new KeyedCodec<String>("Interaction", RootInteraction.CHILD_ASSET_CODEC),
                            (o, v) -> o.interaction = v, o -> o.interaction, (o, p) -> o.interaction = p.interaction)
                    .documentation("RootInteraction id (or an inline RootInteraction) fired once per cadence step "
                            + "for the channel's visible stream, while the caster holds an item that declares a model.")
                    .add()
                    .appendInherited(new KeyedCodec<String>("BareInteraction", RootInteraction.CHILD_ASSET_CODEC),
                            (o, v) -> o.bareInteraction = v, o -> o.bareInteraction, (o, p) -> o.bareInteraction = p.bareInteraction)
                    .documentation("RootInteraction id (or an inline RootInteraction) fired instead of Interaction "
                            + "when the caster's hand is empty or the held item declares no model. Author it when "
                            + "the normal beat anchors its emitter to a held model's own node, which resolves to "
                            + "nothing without one. Unauthored, a bare-handed caster gets Interaction.")
                    .add()
                    .appendInherited(new KeyedCodec<String>("ClearInteraction", RootInteraction.CHILD_ASSET_CODEC),
                            (o, v) -> o.clearInteraction = v, o -> o.clearInteraction, (o, p) -> o.clearInteraction = p.clearInteraction)
                    .documentation("RootInteraction id (or an inline RootInteraction) fired ONCE when the channel "
                            + "ends, on every ending path. Author it when the beat leaves a cast pose asserted "
                            + "(a re-fired beat that clears its own animation snaps the pose every cycle), so "
                            + "the pose resets exactly once at the end instead. Unauthored, nothing is fired.")
                    .add()
                    .appendInherited(new KeyedCodec<MmoNum>("IntervalMs", MmoNum.getCODEC()),
                            (o, v) -> o.intervalMs = v, o -> o.intervalMs, (o, p) -> o.intervalMs = p.intervalMs)
                    .documentation("Milliseconds between jet re-fires. Keep it at or just under the fired beat's "
                            + "own RunTime so the stream reads continuous without stacking emitters.")
                    .add()
                    .build();
        }

        /**
         * Package-private; the outer codec reads it for its Jet key.
         */
        @Nonnull
        static BuilderCodec<Jet> getCODEC() {
            return Holder.CODEC;
        }

        @Nullable
        public String getInteraction() {
            return interaction;
        }

        @Nullable
        public String getBareInteraction() {
            return bareInteraction;
        }

        @Nullable
        public String getClearInteraction() {
            return clearInteraction;
        }

        @Nullable
        public MmoNum getIntervalMs() {
            return intervalMs;
        }

        /** The resolved cadence: the authored {@link #intervalMs} when positive, else {@code fallbackMs}. */
        public long intervalMsOrDefault(@Nonnull MmoCastFrame frame, long fallbackMs) {
            // Returns the fallback for an unset interval and for one that rounds to zero or less.
            // For example, 380.4 gives 380, while 0 or −5 gives fallbackMs (400 ms from firstRun).
            if (intervalMs == null) {
                return fallbackMs;
            }
            long resolved = Math.round(intervalMs.resolve(frame));
            return resolved > 0 ? resolved : fallbackMs;
        }
    }
}
