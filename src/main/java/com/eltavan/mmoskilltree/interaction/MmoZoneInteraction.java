/*
 * Places a timed ground zone that damages, and optionally heals, everything within a radius, and
 * builds the tooltip text that describes it. At run time, firstRun picks a centre (the victim's
 * position, or a block raycast along the caster's look) and resolves each authored number against
 * the cast frame, falling back to defaults. It hands the result to AbilityGroundZoneService, then
 * plays the one-shot telegraph and may queue a delayed falling-meteor projectile. describe and
 * facts read the same authored numbers through a ParamFoldTable and never touch the world. The
 * codec in Holder fills every field, along with the nested Meteor and Volley groups.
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
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.BlockRaystep;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.effect.AbilityGroundZoneService;
import com.eltavan.mmoskilltree.ability.effect.AbilityProjectileQueue;
import com.eltavan.mmoskilltree.ability.modifier.HitDamageBonus;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.ability.util.AbilityVfx;
import com.eltavan.mmoskilltree.ability.util.ProjectileFallTime;
import com.eltavan.mmoskilltree.asset.type.Presentation;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * As an instant interaction, all live work happens in firstRun; simulateFirstRun is overridden to
 * do nothing.
 */
@SuppressWarnings("removal")
public final class MmoZoneInteraction extends SimpleInstantInteraction implements MmoDescribable {

    public static final String TYPE_NAME = "MmoZone";

    /**
     * Passed as the eye-height argument to InteractionCtx.eyePosition when aiming a caster-centred
     * zone.
     */
    private static final double DEFAULT_EYE_HEIGHT = 1.6;
    /**
     * Step length handed to BlockRaystep.hitPosition together with the maximum distance for the
     * look raycast.
     */
    private static final double RAYSTEP_INCREMENT = 0.5;
    /**
     * The defaults from here down are used by firstRun only when the matching field is unauthored;
     * isBurst and facts also reuse the interval and duration defaults.
     */
    private static final double DEFAULT_RADIUS = 4.0;
    private static final long DEFAULT_DURATION_MS = 3000L;
    private static final long DEFAULT_INTERVAL_MS = 500L;
    private static final double DEFAULT_MAX_TARGET_DISTANCE = 30.0;
    /**
     * Blocks above the zone centre the meteor spawns at when Meteor.DropHeight is unauthored.
     */
    private static final double DEFAULT_METEOR_DROP_HEIGHT = 25.0;
    // Height above the zone centre the volley is rained from when SkyHeight is unauthored.
    private static final double DEFAULT_VOLLEY_SKY_HEIGHT = 25.0;

    /**
     * Any zone lasting this many milliseconds or fewer is narrated as a burst by isBurst, whatever
     * its interval.
     */
    private static final double BURST_MAX_DURATION_MS = 200.0;

    /**
     * Each MmoNum is resolved against the cast frame at run time, and against a ParamFoldTable
     * when describing.
     */
    @Nullable protected MmoNum radius;
    @Nullable protected MmoNum intervalMs;
    @Nullable protected MmoNum durationMs;
    @Nullable protected MmoNum damagePerTick;
    /**
     * Heal is not multiplied by the Scaling factor, unlike damage; a positive value also switches
     * AffectAllies on when that flag is unauthored.
     */
    @Nullable protected MmoNum healPerTick;
    @Nullable protected MmoNum dropDelayMs;
    @Nullable protected MmoNum maxTargetDistance;
    /**
     * Null centres on the victim whenever one is present, true does the same, and false always
     * forces the caster's look raycast.
     */
    @Nullable protected Boolean atVictim;
    @Nullable protected Boolean affectAllies;
    @Nullable protected String cause;
    @Nullable protected Presentation telegraph;
    @Nullable protected Presentation impact;
    // The cadence-driven pulse, replayed at the zone centre on every zone tick.
    @Nullable protected Presentation tick;
    @Nullable protected Meteor meteor;
    @Nullable protected Volley volley;
    /**
     * Produces a multiplier for per-tick damage; without it the factor is 1.0.
     */
    @Nullable protected MmoDotInteraction.Scaling scaling;
    /**
     * Null counts as crits allowed, both in attributionOf and in the no_crit fact, which is raised
     * only for an explicit false.
     */
    @Nullable protected Boolean canCrit;
    @Nullable protected MmoNum armorPenetration;
    @Nullable protected Boolean summaryHidden;

    /**
     * Returns the codec from the nested Holder, which the JVM initialises on first access to its
     * field.
     */
    @Nonnull
    public static BuilderCodec<MmoZoneInteraction> getCODEC() {
        return Holder.CODEC;
    }

    @Nullable
    public Boolean getSummaryHidden() { return summaryHidden; }

    @Nullable
    public String getCause() { return cause; }

    /**
     * Summary with no gear bonus applied.
     */
    @Nonnull
    @Override
    public Message describe(@Nonnull ParamFoldTable fold) {
        return describe(fold, HitDamageBonus.NONE);
    }

    /**
     * Picks one of five summary keys in a fixed order: basic when radius, damage or duration is
     * not positive, then volley, then meteor, then burst, then the plain zone. If both Volley and
     * Meteor name a projectile, the volley text wins.
     */
    @Nonnull
    @Override
    public Message describe(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        double radiusVal = MmoDescribable.resolve(radius, fold);
        double damageVal = MmoDescribable.resolve(damagePerTick, fold);
        double durationSec = MmoDescribable.resolve(durationMs, fold) / 1000.0;
        // With a radius of 4 but damage 0, no numbers are shown and only the basic line is
        // returned.
        if (radiusVal <= 0 || damageVal <= 0 || durationSec <= 0) {
            return Msg.tr("ability.summary.mmozone.basic");
        }
        if (volley != null && volley.projectileAsset != null) {
            return Msg.tr("ability.summary.mmozone.value_volley", MmoDescribable.num(radiusVal),
                    MmoDescribable.dmg(damageVal, cause, gear), MmoDescribable.num(durationSec));
        }
        if (meteor != null && meteor.projectileAsset != null) {
            return Msg.tr("ability.summary.mmozone.value_meteor", MmoDescribable.num(radiusVal),
                    MmoDescribable.dmg(damageVal, cause, gear), MmoDescribable.num(durationSec));
        }
        if (isBurst(fold)) {
            return Msg.tr("ability.summary.mmozone.value_burst", MmoDescribable.num(radiusVal),
                    MmoDescribable.dmg(damageVal, cause, gear));
        }
        return Msg.tr("ability.summary.mmozone.value", MmoDescribable.num(radiusVal),
                MmoDescribable.dmg(damageVal, cause, gear), MmoDescribable.num(durationSec));
    }

    // A zone collapses to a below-tick burst when it never persists or never pulses.
    private boolean isBurst(@Nonnull ParamFoldTable fold) {
        double intervalMsVal = intervalMs != null ? MmoDescribable.resolve(intervalMs, fold) : DEFAULT_INTERVAL_MS;
        double durationMsVal = durationMs != null ? MmoDescribable.resolve(durationMs, fold) : DEFAULT_DURATION_MS;
        return MmoDescribable.tickCount(intervalMsVal, durationMsVal) <= 1
                || intervalMsVal >= durationMsVal
                || durationMsVal <= BURST_MAX_DURATION_MS;
    }

    /**
     * Fact list with no gear bonus applied.
     */
    @Nonnull
    @Override
    public MmoDescribable.Facts facts(@Nonnull ParamFoldTable fold) {
        return facts(fold, HitDamageBonus.NONE);
    }

    /**
     * Builds the structured tooltip facts. describe supplies the headline, and the other entries
     * are added only where they apply: wind-up, distance, cadence, ticks, total damage, heal,
     * armor penetration and the no-crit flag.
     */
    @Nonnull
    @Override
    public MmoDescribable.Facts facts(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        // These defaults mirror firstRun, so the narrated tick count matches what a live cast with
        // unauthored timing would run.
        double intervalMsVal = intervalMs != null ? MmoDescribable.resolve(intervalMs, fold) : DEFAULT_INTERVAL_MS;
        double durationMsVal = durationMs != null ? MmoDescribable.resolve(durationMs, fold) : DEFAULT_DURATION_MS;
        int tickCount = MmoDescribable.tickCount(intervalMsVal, durationMsVal);
        double damageVal = MmoDescribable.resolve(damagePerTick, fold);
        // The gear multiplier applies to each tick, so the total is built from the folded per-tick value.
        double damageFolded = gear.apply(damageVal, cause);
        // A burst is a single instant pulse: interval and tick-count do not narrate it.
        boolean burst = isBurst(fold);

        // The wind-up is how long before the zone lands: the drop delay if any, else the telegraph's particle cap.
        double dropDelaySec = MmoDescribable.resolve(dropDelayMs, fold) / 1000.0;
        // Example: DropDelayMs 800 gives a 0.8 s wind-up. With no drop delay, a telegraph
        // MaxSeconds of 1.5 gives 1.5 s, and with neither the wind-up is 0.
        double windupSec = dropDelaySec > 0.0 ? dropDelaySec
                : telegraph != null && telegraph.getParticlesMaxSeconds() != null
                        ? telegraph.getParticlesMaxSeconds().floatValue() : 0.0;

        // Shown only when authored; the 30-block raycast default is not narrated.
        Message distanceQual = maxTargetDistance != null
                ? MmoDescribable.distance(MmoDescribable.resolve(maxTargetDistance, fold)) : null;
        // For a burst, interval, ticks and total are left null. Otherwise the total is the
        // gear-folded per-tick damage times the tick count, for example 10 per tick over 6 ticks
        // gives 60, and any non-positive per-tick value shows a total of 0.
        return MmoDescribable.Facts.of(
                describe(fold, gear),
                MmoDescribable.windup(windupSec),
                distanceQual,
                burst ? null : MmoDescribable.everySeconds(intervalMsVal / 1000.0),
                burst ? null : MmoDescribable.ticks(tickCount),
                burst ? null : MmoDescribable.totalDamage(damageFolded > 0 ? damageFolded * tickCount : 0.0),
                MmoDescribable.healPerTick(MmoDescribable.resolve(healPerTick, fold)),
                MmoDescribable.armorPen(MmoDescribable.resolve(armorPenetration, fold)),
                MmoDescribable.flag("no_crit", canCrit != null && !canCrit));
    }

    /**
     * Left empty, so a simulated run does no zone work.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
            @Nonnull CooldownHandler cooldownHandler) {
    }

    /**
     * The guarded lambda returns false when the caster, command buffer, world or chosen centre is
     * missing, and true once the zone has been handed to the service.
     */
    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx,
            @Nonnull CooldownHandler cooldownHandler) {
        InteractionOutcome.guard(ctx, "MmoZone", () -> {
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            if (caster == null || !caster.isValid()) return false;
            // The frame is marked committed right after the caster check, so a later failure on
            // buffer, world or centre still leaves it committed.
            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            frame.markCommitted();
            CommandBuffer<EntityStore> buffer = InteractionCtx.buffer(ctx);
            if (buffer == null) return false;
            Store<EntityStore> store = buffer.getStore();
            World world = InteractionCtx.world(ctx);
            if (world == null) return false;
            // The victim centre is used only when a victim is actually present this fire (and atVictim, if
            // authored, allows it); otherwise the zone centre comes from the caster's look raycast.
            Ref<EntityStore> victim = InteractionCtx.target(ctx);
            boolean victimPresent = victim != null && victim.isValid();
            // Truth table: atVictim null gives victimPresent; true gives victimPresent; false
            // gives false. A missing victim therefore always falls back to the raycast.
            boolean centerOnVictim = atVictim == null ? victimPresent : atVictim && victimPresent;
            Vector3d zoneCenter;
            if (centerOnVictim) {
                // A victim whose position cannot be read aborts the cast rather than falling back
                // to the raycast.
                zoneCenter = InteractionCtx.position(ctx, victim);
                if (zoneCenter == null) return false;
            } else {
                Vector3d eyePos = InteractionCtx.eyePosition(ctx, caster, DEFAULT_EYE_HEIGHT);
                Vector3d direction = InteractionCtx.lookDirection(ctx, caster);
                if (eyePos == null || direction == null) return false;
                // The raycast reach comes from the frame-resolved MaxTargetDistance, or 30 blocks
                // when unauthored.
                double maxDist = maxTargetDistance != null ? maxTargetDistance.resolve(frame) : DEFAULT_MAX_TARGET_DISTANCE;
                zoneCenter = BlockRaystep.hitPosition(world, eyePos, direction, maxDist, RAYSTEP_INCREMENT);
            }
            double radiusVal = radius != null ? radius.resolve(frame) : DEFAULT_RADIUS;
            // Durations and intervals are rounded to whole milliseconds before the tick
            // arithmetic.
            long durationMsVal = durationMs != null ? Math.round(durationMs.resolve(frame)) : DEFAULT_DURATION_MS;
            long tickIntervalMs = intervalMs != null ? Math.round(intervalMs.resolve(frame)) : DEFAULT_INTERVAL_MS;
            double scaleFactor = scaling != null ? scaling.factor(store, caster, frame) : 1.0;
            // Unauthored damage is 12 per tick before scaling. For example, a Scaling factor of
            // 1.5 makes it 18.
            float damagePerTickVal = (float)((damagePerTick != null ? damagePerTick.resolve(frame) : 12.0) * scaleFactor);
            float healPerTickVal = healPerTick != null ? (float) healPerTick.resolve(frame) : 0f;
            long dropDelayMsVal = dropDelayMs != null ? Math.round(dropDelayMs.resolve(frame)) : 0L;
            // An explicit AffectAllies wins; otherwise allies are included only when the heal per
            // tick is positive.
            boolean affectAlliesVal = affectAllies != null ? affectAllies : healPerTickVal > 0f;
            // The inner max stops division by zero on a zero or negative interval. Examples: 3000
            // / 500 gives 6 ticks, 1100 / 500 floors to 2, and 300 / 500 floors to 0, raised to 1.
            int totalTicks = (int) Math.max(1L, durationMsVal / Math.max(1L, tickIntervalMs));
            // A duration no longer than the interval always yields exactly one tick.
            if (durationMsVal <= tickIntervalMs) totalTicks = 1;

            // The zone's per-tick damage attributes back to the cast ability, carrying the interaction's authored
            // CanCrit / ArmorPenetration.
            AbilityDamageOrigin.Payload origin = attributionOf(frame, canCrit, armorPenetration != null ? armorPenetration.resolve(frame) : 0.0);

            // The volley and the meteor only fire on a caster-aimed zone, never on a victim-centred one.
            boolean telegraphDriven = !centerOnVictim;
            String volleyAsset = volley != null ? volley.projectileAsset : null;
            // Zero arrows when the group or its count is unauthored, which the Volley docs define
            // as no rain.
            int volleyPerTick = volley != null && volley.arrowsPerTick != null ? volley.arrowsPerTick : 0;
            // The sky height is resolved even when the volley is later suppressed; only the asset
            // and count are zeroed for a victim-centred zone.
            double volleySkyHeight = volley != null && volley.skyHeight != null ? volley.skyHeight.resolve(frame) : DEFAULT_VOLLEY_SKY_HEIGHT;

            // The tick pulse goes in without a particle cap, while the impact is capped by its own
            // MaxSeconds or the shared moment default. The volley asset and count become null and
            // 0 when the zone is victim-centred.
            AbilityGroundZoneService.getInstance().applyZone(world, zoneCenter, radiusVal, dropDelayMsVal,
                    tickIntervalMs, totalTicks, damagePerTickVal, healPerTickVal, cause, affectAlliesVal,
                    caster, InteractionCtx.entityId(ctx, caster), origin,
                    tick != null ? tick.getParticles() : null, tick != null ? tick.getSound() : null,
                    impact != null ? impact.getParticles() : null, impact != null ? impact.getSound() : null,
                    Presentation.maxSecondsOrDefault(impact, AbilityVfx.MOMENT_PARTICLE_MAX_SECONDS),
                    telegraphDriven ? volleyAsset : null, telegraphDriven ? volleyPerTick : 0, volleySkyHeight);

            // The pre-landing ground-telegraph, played once at the zone centre the moment the zone is created.
            if (telegraph != null) {
                // Plays immediately, regardless of DropDelayMs, so the marker is visible for the
                // whole wind-up.
                AbilityGroundZoneService.playZoneMoment(store, telegraph.getParticles(), telegraph.getSound(), zoneCenter,
                        Presentation.maxSecondsOrDefault(telegraph, AbilityVfx.MOMENT_PARTICLE_MAX_SECONDS));
            }

            // A caster-aimed zone with a drop delay drops the meteor projectile over the struck point.
            String meteorAsset = meteor != null ? meteor.projectileAsset : null;
            // Needs all three conditions: a caster-aimed zone, a meteor asset, and a positive drop
            // delay to time the fall against.
            if (telegraphDriven && meteorAsset != null && dropDelayMsVal > 0) {
                // The caster's entity id is forwarded as the projectile owner id.
                fireMeteorTelegraph(meteorAsset, caster, frame, zoneCenter, dropDelayMsVal, InteractionCtx.entityId(ctx, caster));
            }
            return true;
        });
    }

    // The falling-meteor telegraph: a per-ability projectile dropped from a height centred over the struck point, delayed so it
    // arrives as the zone lands. A bad projectile asset only loses the visual - the zone itself already applied.
    private void fireMeteorTelegraph(@Nonnull String meteorAsset, @Nonnull Ref<EntityStore> caster,
            @Nonnull MmoCastFrame frame, @Nonnull Vector3d zoneCenter, long dropDelayMsVal, @Nullable UUID casterUuid) {
        try {
            ProjectileConfig projectileCfg = ProjectileConfig.getAssetMap().getAsset(meteorAsset);
            if (projectileCfg == null) return;
            MmoNum authoredDropHeight = meteor != null ? meteor.dropHeight : null;
            // DropHeight is resolved against the same cast frame as the zone numbers, or defaults
            // to 25 blocks.
            double dropHeight = authoredDropHeight != null ? authoredDropHeight.resolve(frame) : DEFAULT_METEOR_DROP_HEIGHT;
            // Back-time the launch off the free-fall time from dropHeight so the meteor arrives as the zone lands rather
            // than dropDelayMs after launch.
            long fallTimeMs = ProjectileFallTime.millisToFall(dropHeight, projectileCfg);
            // Example: a 1200 ms drop delay with a 900 ms fall spawns after 300 ms. A fall of 1500
            // ms clamps to 0, so the meteor spawns at once and arrives after the zone has landed.
            long spawnDelayMs = Math.max(0L, dropDelayMsVal - fallTimeMs);
            // Spawned straight above the centre and launched straight down, so it falls onto the
            // centre itself.
            Vector3d spawnPos = new Vector3d(zoneCenter.x, zoneCenter.y + dropHeight, zoneCenter.z);
            Vector3d downDir = new Vector3d(0, -1, 0);
            AbilityProjectileQueue.getInstance().enqueueDelayed(caster, projectileCfg, spawnPos, downDir, casterUuid, spawnDelayMs);
        } catch (Throwable t) {
            SafeLog.fine("MmoZone meteor projectile (" + meteorAsset + ") failed: " + t.getMessage());
        }
    }

    /**
     * Nested codec group whose fields firstRun and fireMeteorTelegraph read directly; the getters
     * expose the same values to other code.
     */
    public static final class Meteor {
        @Nullable protected String projectileAsset;
        @Nullable protected MmoNum dropHeight;

        @Nonnull
        public static BuilderCodec<Meteor> getCODEC() {
            return Holder.CODEC;
        }

        @Nullable
        public String getProjectileAsset() { return projectileAsset; }
        @Nullable
        public MmoNum getDropHeight() { return dropHeight; }

        /**
         * The nested codecs use two-argument setter and getter lambdas, unlike the outer codec's
         * three-argument form with info.
         */
        private static final class Holder {
            static final BuilderCodec<Meteor> CODEC = BuilderCodec.builder(Meteor.class, Meteor::new)
                    .appendInherited(new KeyedCodec<>("ProjectileAsset", Codec.STRING),
                            (o, v) -> o.projectileAsset = v, o -> o.projectileAsset, (o, p) -> o.projectileAsset = p.projectileAsset)
                    .documentation("Projectile asset id dropped as the telegraph. Without it the group is inert.").add()
                    .appendInherited(new KeyedCodec<>("DropHeight", MmoNum.getCODEC()),
                            (o, v) -> o.dropHeight = v, o -> o.dropHeight, (o, p) -> o.dropHeight = p.dropHeight)
                    .documentation("Blocks above the zone centre the meteor spawns at. Defaults to 25 when unauthored. The spawn is back-timed off the free-fall time for this height so the meteor arrives as the zone lands, and an ability projectile is swept away a few seconds after it spawns: a height the drop cannot cover in that window (past roughly 65 blocks under the shipped meteor physics) is never seen at all. The referenced ProjectileConfig must also author TerminalVelocityAir - the engine's unauthored default is 1 block per second, which strands a freefall telegraph in the sky.").add()
                    .build();
        }
    }

    /**
     * Nested codec group for the cosmetic rain. firstRun reads its three fields directly and
     * passes them to applyZone only for a caster-aimed zone.
     */
    public static final class Volley {
        @Nullable protected String projectileAsset;
        @Nullable protected Integer arrowsPerTick;
        @Nullable protected MmoNum skyHeight;

        @Nonnull
        public static BuilderCodec<Volley> getCODEC() {
            return Holder.CODEC;
        }

        @Nullable
        public String getProjectileAsset() { return projectileAsset; }
        @Nullable
        public Integer getArrowsPerTick() { return arrowsPerTick; }
        @Nullable
        public MmoNum getSkyHeight() { return skyHeight; }

        private static final class Holder {
            static final BuilderCodec<Volley> CODEC = BuilderCodec.builder(Volley.class, Volley::new)
                    .appendInherited(new KeyedCodec<>("ProjectileAsset", Codec.STRING),
                            (o, v) -> o.projectileAsset = v, o -> o.projectileAsset, (o, p) -> o.projectileAsset = p.projectileAsset)
                    .documentation("Projectile asset id rained into the zone. Without it the group is inert.").add()
                    .appendInherited(new KeyedCodec<>("ArrowsPerTick", Codec.INTEGER),
                            (o, v) -> o.arrowsPerTick = v, o -> o.arrowsPerTick, (o, p) -> o.arrowsPerTick = p.arrowsPerTick)
                    .documentation("How many projectiles fall per zone tick. Zero or unauthored means no rain.").add()
                    .appendInherited(new KeyedCodec<>("SkyHeight", MmoNum.getCODEC()),
                            (o, v) -> o.skyHeight = v, o -> o.skyHeight, (o, p) -> o.skyHeight = p.skyHeight)
                    .documentation("Blocks above the zone centre each projectile spawns at. Defaults to 25 when unauthored. An ability projectile is swept away a few seconds after it spawns, so a height the rain cannot fall through in that window never reaches the ground. The referenced ProjectileConfig must also author TerminalVelocityAir - the engine's unauthored default is 1 block per second, which strands the whole volley in the sky.").add()
                    .build();
        }
    }

    // The damage-source origin a placed zone attributes its per-tick damage to: the cast ability's attribution when
    // the frame carries one, else the frame's scope with no XP skills, plus the authored CanCrit and ArmorPenetration.
    @Nonnull
    static AbilityDamageOrigin.Payload attributionOf(@Nonnull MmoCastFrame frame,
            @Nullable Boolean canCrit, double armorPenetration) {
        // When the frame already carries an ability payload, its XP skills, held-exclusion list
        // and ability id are kept, and only the crit and penetration values are replaced.
        Object attribution = frame.attribution();
        if (attribution instanceof AbilityDamageOrigin.Payload p) {
            // canCrit null or true both give true; only an explicit false disables crits.
            return new AbilityDamageOrigin.Payload(p.xpSkills(), p.heldExclude(),
                    p.abilityId(), canCrit == null || canCrit, armorPenetration);
        }
        // Without a payload, the frame's scope id stands in as the ability id, with empty XP-skill
        // and exclusion lists.
        return new AbilityDamageOrigin.Payload(List.of(), List.of(),
                frame.scopeId(), canCrit == null || canCrit, armorPenetration);
    }

    /**
     * Built on SimpleInstantInteraction.CODEC, so the base interaction keys decode alongside
     * these. Each appendInherited entry pairs a setter and a getter with a third lambda that
     * copies the value from a parent instance.
     */
    private static final class Holder {
        static final BuilderCodec<MmoZoneInteraction> CODEC = BuilderCodec.builder(MmoZoneInteraction.class,
                        MmoZoneInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(new KeyedCodec<>("Radius", MmoNum.getCODEC()),
                        (i, v, info) -> i.radius = v, (i, info) -> i.radius,
                        (i, p, info) -> i.radius = p.radius).add()
                .appendInherited(new KeyedCodec<>("IntervalMs", MmoNum.getCODEC()),
                        (i, v, info) -> i.intervalMs = v, (i, info) -> i.intervalMs,
                        (i, p, info) -> i.intervalMs = p.intervalMs).add()
                .appendInherited(new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
                        (i, v, info) -> i.durationMs = v, (i, info) -> i.durationMs,
                        (i, p, info) -> i.durationMs = p.durationMs).add()
                .appendInherited(new KeyedCodec<>("DamagePerTick", MmoNum.getCODEC()),
                        (i, v, info) -> i.damagePerTick = v, (i, info) -> i.damagePerTick,
                        (i, p, info) -> i.damagePerTick = p.damagePerTick).add()
                .appendInherited(new KeyedCodec<>("HealPerTick", MmoNum.getCODEC()),
                        (i, v, info) -> i.healPerTick = v, (i, info) -> i.healPerTick,
                        (i, p, info) -> i.healPerTick = p.healPerTick).add()
                .appendInherited(new KeyedCodec<>("DropDelayMs", MmoNum.getCODEC()),
                        (i, v, info) -> i.dropDelayMs = v, (i, info) -> i.dropDelayMs,
                        (i, p, info) -> i.dropDelayMs = p.dropDelayMs).add()
                .appendInherited(new KeyedCodec<>("MaxTargetDistance", MmoNum.getCODEC()),
                        (i, v, info) -> i.maxTargetDistance = v, (i, info) -> i.maxTargetDistance,
                        (i, p, info) -> i.maxTargetDistance = p.maxTargetDistance).add()
                .appendInherited(new KeyedCodec<>("AtVictim", Codec.BOOLEAN),
                        (i, v, info) -> i.atVictim = v, (i, info) -> i.atVictim,
                        (i, p, info) -> i.atVictim = p.atVictim).add()
                .appendInherited(new KeyedCodec<>("AffectAllies", Codec.BOOLEAN),
                        (i, v, info) -> i.affectAllies = v, (i, info) -> i.affectAllies,
                        (i, p, info) -> i.affectAllies = p.affectAllies).add()
                .appendInherited(new KeyedCodec<>("Cause", Codec.STRING),
                        (i, v, info) -> i.cause = v, (i, info) -> i.cause,
                        (i, p, info) -> i.cause = p.cause).add()
                .appendInherited(new KeyedCodec<>("Telegraph", Presentation.CODEC),
                        (i, v, info) -> i.telegraph = v, (i, info) -> i.telegraph,
                        (i, p, info) -> i.telegraph = p.telegraph)
                .documentation("The pre-landing beat, played ONCE at the zone centre the moment the zone is created, before DropDelayMs elapses: Sound + Particles (+ MaxSeconds to cap the particle). This is the ground-telegraph slot. Author a ground-area marker HERE, not on the ability's own cast Presentation: the cast moment always plays at the caster, so a ring authored there appears under the player instead of at the target. The rest of the Presentation vocabulary renders nothing here.").add()
                .appendInherited(new KeyedCodec<>("Impact", Presentation.CODEC),
                        (i, v, info) -> i.impact = v, (i, info) -> i.impact,
                        (i, p, info) -> i.impact = p.impact)
                .documentation("The landing beat, played ONCE at the zone centre on its first tick: Sound + Particles (+ MaxSeconds to cap the particle). The rest of the Presentation vocabulary renders nothing here.").add()
                .appendInherited(new KeyedCodec<>("Tick", Presentation.CODEC),
                        (i, v, info) -> i.tick = v, (i, info) -> i.tick,
                        (i, p, info) -> i.tick = p.tick)
                .documentation("The per-tick pulse, replayed at the zone centre on EVERY tick including the first: Sound + Particles. Cadence-driven, so each pulse is capped at the shared one-shot default and MaxSeconds is ignored.").add()
                .appendInherited(new KeyedCodec<>("Meteor", Meteor.getCODEC()),
                        (i, v, info) -> i.meteor = v, (i, info) -> i.meteor,
                        (i, p, info) -> i.meteor = p.meteor)
                .documentation("Optional falling-meteor telegraph, fired only on a caster-aimed zone with a DropDelayMs above zero. Omit the whole group for a zone with no meteor.").add()
                .appendInherited(new KeyedCodec<>("Volley", Volley.getCODEC()),
                        (i, v, info) -> i.volley = v, (i, info) -> i.volley,
                        (i, p, info) -> i.volley = p.volley)
                .documentation("Optional cosmetic arrow rain dropped into the zone each tick, fired only on a caster-aimed zone. Omit the whole group for a zone with no volley.").add()
                .appendInherited(new KeyedCodec<>("Scaling", MmoDotInteraction.Scaling.CODEC),
                        (i, v, info) -> i.scaling = v, (i, info) -> i.scaling,
                        (i, p, info) -> i.scaling = p.scaling).add()
                .appendInherited(new KeyedCodec<>("CanCrit", Codec.BOOLEAN),
                        (i, v, info) -> i.canCrit = v, (i, info) -> i.canCrit,
                        (i, p, info) -> i.canCrit = p.canCrit).add()
                .appendInherited(new KeyedCodec<>("ArmorPenetration", MmoNum.getCODEC()),
                        (i, v, info) -> i.armorPenetration = v, (i, info) -> i.armorPenetration,
                        (i, p, info) -> i.armorPenetration = p.armorPenetration).add()
                .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (i, v, info) -> i.summaryHidden = v, (i, info) -> i.summaryHidden,
                        (i, p, info) -> i.summaryHidden = p.summaryHidden).add()
                .build();
    }
}
