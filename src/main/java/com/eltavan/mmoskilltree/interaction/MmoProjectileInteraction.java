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
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.StringTag;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.RaycastTargeting;
import com.eltavan.common.interaction.NativeChainFire;
import com.eltavan.common.interaction.param.CastScopes;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageUtil;
import com.eltavan.mmoskilltree.ability.effect.AbilityProjectileQueue;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilityVfx;
import com.eltavan.mmoskilltree.asset.type.Presentation;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * {@code MmoProjectile} — fires projectiles (or instant ray-casts) from the caster on commit.
 *
 * <p>Config:
 *  <ul>
 *    <li>{@code Asset} — id of the native ProjectileConfig driving the spawn.
 *           Required unless {@code Raycast}.</li>
 *    <li>{@code Raycast} (bool, default false) — skip the projectile spawn and
 *           resolve via instant ray-cast within {@code MaxDistance}.</li>
 *    <li>{@code MaxDistance} (number, default 20) — ray-cast reach in blocks.
 *           Ignored when {@code Raycast=false}.</li>
 *    <li>{@code Impact} — {@code Presentation} bundle (Sound/Particles/ParticlesMaxSeconds)
 *           played at each impact.</li>
 *    <li>{@code Count} (number/expr, default 1) — number of projectiles fired
 *           per cast.</li>
 *    <li>{@code IntervalMs} (number/expr, default 0) — staggers successive
 *           projectiles by N ms.</li>
 *    <li>{@code Pierce} (number/expr, default 1) — total targets struck per shot
 *           (at least 1).</li>
 *    <li>{@code ImpactRadius} (number/expr, default 2.0) — blocks; sphere of
 *           effect around the impact point. Negative values are clamped to 0.</li>
 *    <li>{@code ImpactGroundAnchor} (bool, default false) — when true, the impact
 *           point uses the struck entity's Y instead of the ray's Y.</li>
 *    <li>{@code OnHit} (root interaction id, default {@code null}) — chained
 *           interaction fired once per struck target, with that target set as
 *           the context's target entity.</li>
 *  </ul></p>
 */
public final class MmoProjectileInteraction extends SimpleInstantInteraction
        implements MmoDescribable, OnHitRootBridge.Provider {

    public static final String TYPE_NAME = "MmoProjectile";

    /**
     * Launch height above the caster's position for projectile spawns.
     */
    private static final double DEFAULT_CHEST_HEIGHT = 1.2;
    /**
     * Start height for ray-casts; it is also passed to delayed ray shots so they re-cast from the
     * same height.
     */
    private static final double DEFAULT_EYE_HEIGHT = 1.6;
    private static final double DEFAULT_MAX_DISTANCE = 20.0;
    private static final double DEFAULT_IMPACT_RADIUS = 2.0;

    @Nullable protected String asset;
    @Nullable protected Presentation impact;
    @Nullable protected Boolean raycast;
    /** Numeric Data binding — ray-cast reach in blocks. */
    @Nullable protected MmoNum maxDistance;
    /** Numeric Data binding — fan/burst count (≥1). */
    @Nullable protected MmoNum count;
    /** Numeric Data binding — interval between burst projectiles (ms). */
    @Nullable protected MmoNum intervalMs;
    /** Numeric Data binding — total targets struck per shot (≥1). */
    @Nullable protected MmoNum pierce;
    /** Numeric Data binding — blocks; AOE sphere at impact. */
    @Nullable protected MmoNum impactRadius;
    /** Authored flag — impact Y uses the struck entity's Y. */
    @Nullable protected Boolean impactGroundAnchor;
    /** Root interaction id fired once per struck target. */
    @Nullable protected String onHit;
    /** Authored flag — summary-label suppression. */
    @Nullable protected Boolean summaryHidden;

    @Nonnull
    public static BuilderCodec<MmoProjectileInteraction> getCODEC() {
        return Holder.CODEC;
    }

    /**
     * A lazy holder, so the codec is built on first use of getCODEC rather than when the class
     * loads.
     */
    private static final class Holder {
        /**
         * Every key uses appendInherited, so a child asset that omits a field takes the parent's
         * value, including null.
         */
        static final BuilderCodec<MmoProjectileInteraction> CODEC = BuilderCodec
                .builder(MmoProjectileInteraction.class, MmoProjectileInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(new KeyedCodec<>("Asset", Codec.STRING),
                        (i, v, info) -> i.asset = v, (i, info) -> i.asset,
                        (i, parent, info) -> i.asset = parent.asset).add()
                .appendInherited(new KeyedCodec<>("Impact", Presentation.CODEC),
                        (i, v, info) -> i.impact = v, (i, info) -> i.impact,
                        (i, parent, info) -> i.impact = parent.impact).add()
                .appendInherited(new KeyedCodec<>("Raycast", Codec.BOOLEAN),
                        (i, v, info) -> i.raycast = v, (i, info) -> i.raycast,
                        (i, parent, info) -> i.raycast = parent.raycast).add()
                .appendInherited(new KeyedCodec<>("MaxDistance", MmoNum.getCODEC()),
                        (i, v, info) -> i.maxDistance = v, (i, info) -> i.maxDistance,
                        (i, parent, info) -> i.maxDistance = parent.maxDistance).add()
                .appendInherited(new KeyedCodec<>("Count", MmoNum.getCODEC()),
                        (i, v, info) -> i.count = v, (i, info) -> i.count,
                        (i, parent, info) -> i.count = parent.count).add()
                .appendInherited(new KeyedCodec<>("IntervalMs", MmoNum.getCODEC()),
                        (i, v, info) -> i.intervalMs = v, (i, info) -> i.intervalMs,
                        (i, parent, info) -> i.intervalMs = parent.intervalMs).add()
                .appendInherited(new KeyedCodec<>("Pierce", MmoNum.getCODEC()),
                        (i, v, info) -> i.pierce = v, (i, info) -> i.pierce,
                        (i, parent, info) -> i.pierce = parent.pierce).add()
                .appendInherited(new KeyedCodec<>("ImpactRadius", MmoNum.getCODEC()),
                        (i, v, info) -> i.impactRadius = v, (i, info) -> i.impactRadius,
                        (i, parent, info) -> i.impactRadius = parent.impactRadius).add()
                .appendInherited(new KeyedCodec<>("ImpactGroundAnchor", Codec.BOOLEAN),
                        (i, v, info) -> i.impactGroundAnchor = v, (i, info) -> i.impactGroundAnchor,
                        (i, parent, info) -> i.impactGroundAnchor = parent.impactGroundAnchor).add()
                .appendInherited(new KeyedCodec<>("OnHit", Interaction.CHILD_ASSET_CODEC),
                        (i, v, info) -> i.onHit = v, (i, info) -> i.onHit,
                        (i, parent, info) -> i.onHit = parent.onHit).add()
                .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (i, v, info) -> i.summaryHidden = v, (i, info) -> i.summaryHidden,
                        (i, parent, info) -> i.summaryHidden = parent.summaryHidden).add()
                .build();
    }

    /** Authored flag — explicit summary-label suppression, or {@code null} = compute normally. */
    @Nullable
    public Boolean getSummaryHidden() {
        return summaryHidden;
    }

    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold) {
        // Uses the same clamp to 1 as firstRun, but resolves against the fold table rather than a
        // cast frame.
        int p = pierce != null ? Math.max(1, MmoDescribable.resolveInt(pierce, fold)) : 1;
        int c = count != null ? Math.max(1, MmoDescribable.resolveInt(count, fold)) : 1;
        // The priority is count+pierce, then pierce, then count, then ray range; facts() relies on
        // this exact order to drop the repeated line.
        if (p > 1 && c > 1) return Msg.tr("ability.summary.mmoprojectile.value_count_pierce", c, p);
        if (p > 1) return Msg.tr("ability.summary.mmoprojectile.value_pierce", p);
        if (c > 1) return Msg.tr("ability.summary.mmoprojectile.value_count", c);
        if (Boolean.TRUE.equals(raycast)) {
            double d = MmoDescribable.resolve(maxDistance, fold);
            // A range summary appears only for ray-casts with a positive distance; otherwise the
            // basic label is shown.
            if (d > 0) return Msg.tr("ability.summary.mmoprojectile.value_distance", NumberFormatter.decimal(d));
        }
        return Msg.tr("ability.summary.mmoprojectile.basic");
    }

    // Structured facts — the lead line took one shape axis (count+pierce > pierce > count > range),
    // so that axis is not repeated as a secondary line. Splash is omitted when an OnHit child exists.
    @Override
    @Nonnull
    public Facts facts(@Nonnull ParamFoldTable fold) {
        int p = pierce != null ? Math.max(1, MmoDescribable.resolveInt(pierce, fold)) : 1;
        int c = count != null ? Math.max(1, MmoDescribable.resolveInt(count, fold)) : 1;
        double d = MmoDescribable.resolve(maxDistance, fold);
        boolean tookMulti = p > 1 && c > 1;
        boolean tookPierce = !tookMulti && p > 1;
        boolean tookCount = !tookMulti && !tookPierce && c > 1;
        // Mirrors describe()'s branch conditions, so exactly one of these flags is true at most.
        boolean tookRange = !tookMulti && !tookPierce && !tookCount
                && Boolean.TRUE.equals(raycast) && d > 0;
        // When an OnHit child exists, the splash line is left out.
        boolean onHitShared = onHit != null && !onHit.isBlank();
        return Facts.of(describe(fold),
                tookMulti || tookCount ? null : MmoDescribable.projectiles(c),
                tookMulti || tookPierce ? null : MmoDescribable.pierces(p),
                tookRange ? null : MmoDescribable.distance(d),
                MmoDescribable.everySeconds(MmoDescribable.resolve(intervalMs, fold) / 1000.0),
                onHitShared ? null : MmoDescribable.splash(MmoDescribable.resolve(impactRadius, fold)));
    }

    /** Walks the {@code OnHit} child root under {@link #TAG_ON_HIT}, then the inherited walk.
     *  See {@link InteractionManager#walkInteraction}. */
    @Override
    public boolean walk(@Nonnull Collector collector, @Nonnull InteractionContext context) {
        // With no OnHit child, only the inherited walk runs.
        if (onHit == null || onHit.isBlank()) return super.walk(collector, context);
        // Short-circuits: when the OnHit walk returns true, the inherited walk is skipped.
        return InteractionManager.walkInteraction(collector, context, TAG_ON_HIT, onHit)
                || super.walk(collector, context);
    }

    /** Tag for the {@code OnHit} child edge. */
    private static final StringTag TAG_ON_HIT = StringTag.of("OnHit");

    /**
     * Left empty, so no client-side prediction runs; all effects happen in firstRun.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
                                    @Nonnull CooldownHandler cooldownHandler) {
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        InteractionOutcome.guard(ctx, "MmoProjectile", () -> {
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            // Returning false from the guarded block reports no outcome; an invalid or missing
            // caster stops before the frame is touched.
            if (caster == null || !caster.isValid()) return false;
            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            // Marked committed before the buffer and position checks, so a cast that bails out on
            // a null buffer or position still counts as committed.
            frame.markCommitted();
            CommandBuffer<EntityStore> cb = InteractionCtx.buffer(ctx);
            if (cb == null) return false;
            Store<EntityStore> store = cb.getStore();

            // Projectile spawns launch from chest height; ray-casts start at eye height.
            Vector3d chestPos = InteractionCtx.eyePosition(ctx, caster, DEFAULT_CHEST_HEIGHT);
            Vector3d eyePos = InteractionCtx.eyePosition(ctx, caster, DEFAULT_EYE_HEIGHT);
            Vector3d direction = InteractionCtx.lookDirection(ctx, caster);
            // All three vectors are required: the asset path uses chestPos and direction, the ray
            // path uses eyePos and direction.
            if (chestPos == null || eyePos == null || direction == null) return false;

            // Decompose the Presentation bundle into the per-field locals the
            // delivery paths thread through.
            String impactSound = impact != null ? impact.getSound() : null;
            String impactParticles = impact != null ? impact.getParticles() : null;
            // Raw authored value (null when not authored) for the asset path; the
            // raycast path uses the defaulted value below.
            Float impactParticlesMaxSeconds = impact != null ? impact.getParticlesMaxSeconds() : null;
            // The ray path always needs a concrete lifetime, so it falls back to 4 seconds here,
            // while the asset path receives the raw nullable value.
            float impactMaxSeconds = Presentation.maxSecondsOrDefault(impact, AbilityVfx.MOMENT_PARTICLE_MAX_SECONDS);
            boolean raycastMode = Boolean.TRUE.equals(raycast);
            boolean groundAnchor = Boolean.TRUE.equals(impactGroundAnchor);
            // Unlike Count and Pierce, the resolved distance is not clamped; when MaxDistance is
            // unset, DEFAULT_MAX_DISTANCE is used.
            double maxDist = maxDistance != null ? maxDistance.resolve(frame) : DEFAULT_MAX_DISTANCE;
            // Rounds half up before clamping: 2.5 resolves to 3, 0.4 rounds to 0 and is raised to
            // 1, so a shot always strikes at least one target.
            int pierceCount = pierce != null ? Math.max(1, (int) Math.round(pierce.resolve(frame))) : 1;
            // A count of 0 or a negative count still fires one shot, because the first shot sits
            // outside the burst loop and this clamp keeps the loop bound at 1 or more.
            int fan = count != null ? Math.max(1, (int) Math.round(count.resolve(frame))) : 1;
            // Negative intervals clamp to 0, so no enqueued shot gets a negative delay; a zero
            // interval queues every extra shot with delay 0.
            long interval = intervalMs != null ? Math.max(0L, Math.round(intervalMs.resolve(frame))) : 0L;
            // ImpactRadius sphere radius; negative values clamp to 0.
            double impactRadiusVal = impactRadius != null ? Math.max(0.0, impactRadius.resolve(frame)) : DEFAULT_IMPACT_RADIUS;
            DamageCause cause = AbilityDamageUtil.resolveCause(null);
            // Attribute everything this projectile deals to the casting frame.
            AbilityDamageOrigin.Payload origin = MmoZoneInteraction.attributionOf(frame, null, 0.0);
            // The caster's own uuid.
            UUID casterUuid = InteractionCtx.entityId(ctx, caster);
            // Per-target chain firer shared by every delivery path — null when no OnHit is set.
            BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHitConsumer = onHitFirer(caster, frame);

            // The ray path never checks asset, so Raycast=true works with no Asset authored.
            if (raycastMode) {
                // Burst: the first ray-cast fires immediately; each further shot is
                // enqueued with a delay of interval * i and re-casts from the caster
                // at fire time.
                applyRaycastHits(store, caster, eyePos, direction, maxDist,
                        impactRadiusVal, pierceCount, impactSound, impactParticles,
                        impactMaxSeconds, groundAnchor, onHitConsumer);
                // Starts at 1 because shot 0 already ran just above; each queued shot re-reads the
                // caster's eye position and look direction when it fires, so a caster who turns
                // mid-burst re-aims later shots.
                for (int i = 1; i < fan; i++) {
                    // Delays are measured from the cast, not from the previous shot: with
                    // IntervalMs 150 and Count 4, the extra shots are queued at 150, 300 and 450
                    // ms.
                    final long delayMs = interval * i;
                    AbilityProjectileQueue.getInstance().enqueueRaycastDelayedFromCaster(
                            caster, casterUuid, DEFAULT_EYE_HEIGHT, delayMs,
                            (rayStore, rayEye, rayDir) -> applyRaycastHits(
                                    rayStore, caster, rayEye, rayDir, maxDist,
                                    impactRadiusVal, pierceCount, impactSound, impactParticles,
                                    impactMaxSeconds, groundAnchor, onHitConsumer));
                }
                // The ray path returns here, so the projectile spawn below never runs as well.
                return true;
            }
            // Projectile-asset spawn path: the first projectile spawns immediately,
            // each further one is enqueued with a delay of interval * i.
            ProjectileConfig cfg = asset != null
                    ? ProjectileConfig.getAssetMap().getAsset(asset) : null;
            // With no config (Asset unset or unknown) nothing is spawned, yet the cast still
            // returns true and stays committed.
            if (cfg != null) {
                AbilityProjectileQueue.getInstance().enqueueWithDamage(
                        caster, cfg, chestPos, direction, casterUuid,
                        0f,
                        impactRadiusVal, cause,
                        impactSound, impactParticles, impactParticlesMaxSeconds,
                        onHitConsumer, pierceCount, origin, groundAnchor);
                for (int i = 1; i < fan; i++) {
                    final long delayMs = interval * i;
                    // Delayed shots pass no launch position, unlike the first spawn that takes
                    // chestPos; the delayed enqueue resolves the origin from the caster when it
                    // fires.
                    AbilityProjectileQueue.getInstance().enqueueWithDamageDelayedFromCaster(
                            caster, cfg, casterUuid,
                            0f,
                            impactRadiusVal, cause,
                            null,
                            impactSound, impactParticles, impactParticlesMaxSeconds,
                            onHitConsumer, pierceCount, origin, delayMs, groundAnchor);
                }
            } else {
                // A missing Asset is a degraded case, logged at fine level.
                SafeLog.fine("MmoProjectile degraded: ProjectileConfig '" + asset + "' missing");
            }
            return true;
        });
    }

    /** Runs one ray-cast shot: picks up to {@code pierceCount} targets along
     *  {@code direction}, plays the impact at each hit and fires the per-target
     *  OnHit chain. */
    private void applyRaycastHits(@Nonnull Store<EntityStore> store,
                                  @Nonnull Ref<EntityStore> caster,
                                  @Nonnull Vector3d eyePos,
                                  @Nonnull Vector3d direction,
                                  double maxDist,
                                  double damageRadius,
                                  int pierceCount,
                                  @Nullable String impactSound,
                                  @Nullable String impactParticles,
                                  float impactMaxSeconds,
                                  boolean groundAnchor,
                                  @Nullable BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHitConsumer) {
        List<RaycastTargeting.Hit> hits = RaycastTargeting.pickPiercing(
                store, caster, eyePos, direction, maxDist, damageRadius, pierceCount);
        // An empty hit list means a miss, which plays no impact and fires no OnHit.
        if (hits.isEmpty()) return;
        for (RaycastTargeting.Hit h : hits) {
            // rayT is the distance along the ray, so the impact lands on the ray itself; with
            // groundAnchor only Y is swapped for the struck entity's Y.
            Vector3d impactPos = new Vector3d(
                    eyePos.x + direction.x * h.rayT,
                    groundAnchor ? h.entityY : eyePos.y + direction.y * h.rayT,
                    eyePos.z + direction.z * h.rayT);
            AbilityProjectileQueue.playImpactAt(store, impactSound, impactParticles, impactPos, impactMaxSeconds);
            // Fires once per hit, so a ray that pierces three targets runs the OnHit chain three
            // times, each with a different target.
            if (onHitConsumer != null) onHitConsumer.accept(store, h.ref);
        }
    }

    /**
     * Builds the per-target firer shared by every projectile delivery path, or null
     * when no {@code OnHit} child is authored.
     *
     * <p>For each struck target, the {@link #onHit} root is resolved through
     * {@link OnHitRootBridge} and fired via
     * {@link NativeChainFire#fire(Store, Ref, String, com.hypixel.hytale.protocol.InteractionType, Consumer)},
     * with the cast-frame scope applied first and the struck target set as the
     * context's target entity.</p>
     */
    @Nullable
    private BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHitFirer(
            @Nonnull Ref<EntityStore> caster, @Nonnull MmoCastFrame frame) {
        // A blank id counts as unset here, matching walk and facts, so the delivery paths receive
        // null and skip OnHit.
        if (onHit == null || onHit.isBlank()) return null;
        final String childId = onHit;
        return (store, targetRef) -> {
            // A null root id means nothing to fire — skip.
            String rootId = OnHitRootBridge.ensure(childId, TYPE_NAME);
            if (rootId == null) return;
            // Cast-frame scope first, then the target key.
            Consumer<InteractionContext> decorator = CastScopes.decorator(frame.toScope())
                    .andThen(c -> c.getMetaStore().putMetaObject(Interaction.TARGET_ENTITY, targetRef));
            // The chain is fired as the caster, with the struck entity carried only through the
            // TARGET_ENTITY meta key.
            NativeChainFire.fire(store, caster, rootId, InteractionType.Dodge, decorator);
        };
    }

    /** {@link OnHitRootBridge.Provider} — registers the {@link #onHit} root. */
    @Override
    public void preRegisterOnHitRoots() { OnHitRootBridge.register(onHit, TYPE_NAME); }

}
