/*
 * Turns an authored deployable node into either a player-facing summary or a live spawn. The codec
 * fills the nullable fields, copying each one from a parent instance when inherited. resolveConfig
 * looks up the referenced spawner so that describe and facts can choose a line by the config's
 * concrete class, reading that config's private fields by reflection. At cast time firstRun checks
 * the preview, caster, spawner, command buffer, position, head rotation and world, in that order.
 * It then builds the spawn position, rotation and face and queues the spawn with the cast's
 * attribution.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.builtin.deployables.config.DeployableAoeConfig;
import com.hypixel.hytale.builtin.deployables.config.DeployableConfig;
import com.hypixel.hytale.builtin.deployables.config.DeployableSpawner;
import com.hypixel.hytale.builtin.deployables.config.DeployableTurretConfig;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.effect.AbilityDeployableQueue;
import com.eltavan.mmoskilltree.ability.modifier.HitDamageBonus;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.lang.reflect.Field;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Spawns a native deployable (turret, AoE zone, or other spawned entity)
 * at the caster by referencing a {@code DeployableSpawner} asset through
 * {@code SpawnerId}, handing the spawn to
 * {@link AbilityDeployableQueue#enqueueSpawn}.
 *
 * <p>The {@link #turret} field is only an author assertion: if it claims a
 * turret but the resolved config is not a {@link DeployableTurretConfig},
 * a warning is logged and the spawner is spawned as authored anyway.
 *
 * <p>The description probes the resolved config instance:
 * {@link DeployableTurretConfig} gives the turret line,
 * {@link DeployableAoeConfig} the zone line, anything else the basic line.
 * {@link #resolveConfig} returns null if the spawner is not registered,
 * which also falls back to the basic line.
 */
public final class MmoDeployableInteraction extends SimpleInstantInteraction implements MmoDescribable {

    public static final String TYPE_NAME = "MmoDeployable";

    /**
     * Face passed to the spawn queue when SpawnFace is absent or blank.
     */
    private static final String DEFAULT_SPAWN_FACE = "UP";

    /**
     * Optional per-axis shift added to the caster's position. A missing axis counts as zero
     * through orZero, so an Offset with only Y set to 1.5 raises the spawn by 1.5 and leaves X and
     * Z unchanged.
     */
    public static final class Offset {
        @Nullable
        protected Double x;
        @Nullable
        protected Double y;
        @Nullable
        protected Double z;

        public static final BuilderCodec<Offset> CODEC = BuilderCodec.<Offset>builder(Offset.class, Offset::new)
                .append(new KeyedCodec<>("X", Codec.DOUBLE, false),
                        (o, v) -> o.x = v, o -> o.x).add()
                .append(new KeyedCodec<>("Y", Codec.DOUBLE, false),
                        (o, v) -> o.y = v, o -> o.y).add()
                .append(new KeyedCodec<>("Z", Codec.DOUBLE, false),
                        (o, v) -> o.z = v, o -> o.z).add()
                .build();
    }

    /**
     * Preview metadata plays two roles here. Its presence makes firstRun refuse the cast, and its
     * MaxDistance feeds the distance qualifier in facts.
     */
    public static final class Preview {
        @Nullable
        protected MmoNum maxDistance;

        /**
         * Holder idiom: the JVM builds the codec only when getCODEC first touches this class, not
         * when Preview itself loads.
         */
        private static final class Holder {
            static final BuilderCodec<Preview> CODEC = BuilderCodec.<Preview>builder(Preview.class, Preview::new)
                    .documentation("Authored ghost-preview aim-mode metadata (decision 29b). Presence alone signals "
                            + "opt-in; the actual client-waiting placement node lives on the item's own trigger chain, "
                            + "never inside this ability's Body.")
                    .appendInherited(new KeyedCodec<>("MaxDistance", MmoNum.getCODEC()),
                            (o, v, info) -> o.maxDistance = v, (o, info) -> o.maxDistance,
                            (o, p, info) -> o.maxDistance = p.maxDistance)
                    .documentation("Mirrors the native SpawnDeployableFromRaycast.MaxPlacementDistance the sibling "
                            + "trigger-chain node should author.")
                    .add()
                    .build();
        }

        @Nonnull
        public static BuilderCodec<Preview> getCODEC() {
            return Holder.CODEC;
        }

        @Nullable
        public MmoNum getMaxDistance() {
            return maxDistance;
        }
    }

    /**
     * Same lazy-holder idiom for the interaction codec, which extends the SimpleInstantInteraction
     * codec. Each appendInherited copies the parent's value when the field is inherited.
     */
    private static final class Holder {
        static final BuilderCodec<MmoDeployableInteraction> CODEC =
                BuilderCodec.<MmoDeployableInteraction>builder(MmoDeployableInteraction.class, MmoDeployableInteraction::new, SimpleInstantInteraction.CODEC)
                        .appendInherited(new KeyedCodec<>("SpawnerId", Codec.STRING),
                                (i, v, info) -> i.spawnerId = v, (i, info) -> i.spawnerId, (i, p, info) -> i.spawnerId = p.spawnerId).add()
                        .appendInherited(new KeyedCodec<>("Offset", Offset.CODEC),
                                (i, v, info) -> i.offset = v, (i, info) -> i.offset, (i, p, info) -> i.offset = p.offset).add()
                        .appendInherited(new KeyedCodec<>("FaceCaster", Codec.BOOLEAN),
                                (i, v, info) -> i.faceCaster = v, (i, info) -> i.faceCaster, (i, p, info) -> i.faceCaster = p.faceCaster)
                        .documentation("Face the spawned deployable the way the caster is looking (true, the default) "
                                + "or leave it at the world default rotation (false, for a symmetric totem or trap "
                                + "with no facing).")
                        .add()
                        .appendInherited(new KeyedCodec<>("SpawnFace", Codec.STRING),
                                (i, v, info) -> i.spawnFace = v, (i, info) -> i.spawnFace, (i, p, info) -> i.spawnFace = p.spawnFace).add()
                        .appendInherited(new KeyedCodec<>("Turret", Codec.BOOLEAN),
                                (i, v, info) -> i.turret = v, (i, info) -> i.turret, (i, p, info) -> i.turret = p.turret).add()
                        .appendInherited(new KeyedCodec<>("Preview", Preview.getCODEC()),
                                (i, v, info) -> i.preview = v, (i, info) -> i.preview, (i, p, info) -> i.preview = p.preview).add()
                        .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                                (i, v, info) -> i.summaryHidden = v, (i, info) -> i.summaryHidden, (i, p, info) -> i.summaryHidden = p.summaryHidden).add()
                        .build();
    }

    @Nonnull
    public static BuilderCodec<MmoDeployableInteraction> getCODEC() {
        return Holder.CODEC;
    }

    /**
     * Key into the DeployableSpawner asset map. Null or blank means nothing resolves, so the
     * summary uses the basic line and a cast fails.
     */
    @Nullable
    protected String spawnerId;
    @Nullable
    protected Offset offset;
    /**
     * Null counts as true in firstRun, so facing the caster's look direction is the default.
     */
    @Nullable
    protected Boolean faceCaster;
    @Nullable
    protected String spawnFace;
    /**
     * Only ever compared against Boolean.TRUE, so null behaves as false. It never changes what is
     * spawned.
     */
    @Nullable
    protected Boolean turret;
    @Nullable
    protected Preview preview;
    @Nullable
    protected Boolean summaryHidden;

    @Nullable
    public Boolean getSummaryHidden() {
        return summaryHidden;
    }

    @Nullable
    public String getSpawnerId() {
        return spawnerId;
    }

    @Nullable
    public Boolean getTurret() {
        return turret;
    }

    @Nullable
    public Preview getPreview() {
        return preview;
    }

    /**
     * Unit form - resolves the referenced {@code DeployableSpawner}'s
     * concrete config shape and renders the matching line with values read
     * from that config's own fields. Falls back to
     * {@code mmodeployable.basic} if the asset is unresolvable, the config
     * shape has no dedicated line, or its values are not positive.
     */
    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold) {
        // The plain form renders a zone's damage with no gear bonus.
        return describe(fold, HitDamageBonus.NONE);
    }

    /**
     * Same shape dispatch as {@link #describe(ParamFoldTable)}, but the
     * zone's per-tick damage is rendered through the given
     * {@link HitDamageBonus}.
     */
    @Override
    @Nonnull
    public Message describe(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        // Resolved again on each call, so a change in the asset map shows up in the next summary.
        DeployableConfig config = resolveConfig();
        if (config instanceof DeployableTurretConfig turretCfg) {
            // A missing or non-numeric field reads as 0.0, which makes this check fail and selects
            // the basic line.
            double damage = readFloat(turretCfg, "projectileDamage", 0.0);
            double interval = readFloat(turretCfg, "shotInterval", 0.0);
            // A zero-paced or zero-damage turret profile would render a useless/broken projection line - fall through to basic.
            if (damage > 0.0 && interval > 0.0) {
                return Msg.tr("ability.summary.mmodeployable.turret", MmoDescribable.num(damage), MmoDescribable.num(interval));
            }
        } else if (config instanceof DeployableAoeConfig aoe) {
            // Example: startRadius 2 and endRadius 5 give radius 5.
            double radius = aoeRadius(aoe);
            double damage = readFloat(aoe, "damageAmount", 0.0);
            // The AoE line needs all three values to be positive. If any one is zero, the code
            // falls through to the basic line below.
            double lifetime = config.getLiveDuration();
            if (radius > 0.0 && damage > 0.0 && lifetime > 0.0) {
                Object cause = readField(aoe, "damageCause");
                // The zone's tick damage is rendered with the bonus for its damage cause, if it names one.
                return Msg.tr("ability.summary.mmozone.value", MmoDescribable.num(radius),
                        MmoDescribable.dmg(damage, cause instanceof String s ? s : null, gear), MmoDescribable.num(lifetime));
            }
        }
        // Reached for an unresolved spawner, an unrecognised config class, or a turret or zone
        // whose values are not all positive.
        return Msg.tr("ability.summary.mmodeployable.basic");
    }

    @Override
    @Nonnull
    public MmoDescribable.Facts facts(@Nonnull ParamFoldTable fold) {
        // As with describe, the single-argument form applies no gear bonus.
        return facts(fold, HitDamageBonus.NONE);
    }

    /**
     * Facts with the given {@link HitDamageBonus}: a zone's per-tick damage is
     * folded through it (by the config's {@code damageCause}) for the total.
     */
    @Override
    @Nonnull
    public MmoDescribable.Facts facts(@Nonnull ParamFoldTable fold, @Nonnull HitDamageBonus gear) {
        // Without a Preview the distance is 0.0.
        double maxDistance = preview != null ? MmoDescribable.resolve(preview.getMaxDistance(), fold) : 0.0;
        Message turretFlag = MmoDescribable.flag("turret", Boolean.TRUE.equals(turret));
        Message distanceQual = MmoDescribable.distance(maxDistance);
        DeployableConfig config = resolveConfig();
        if (config == null) {
            // Unresolved spawner: describe yields the basic line, and only the turret flag and
            // distance follow it.
            return MmoDescribable.Facts.of(describe(fold, gear), turretFlag, distanceQual);
        }
        // Built once and reused by the turret, zone and fallback branches.
        Message lastsQual = MmoDescribable.lasts(config.getLiveDuration());
        if (config instanceof DeployableTurretConfig turretCfg) {
            double detection = readFloat(turretCfg, "detectionRadius", 0.0);
            double shotInterval = readFloat(turretCfg, "shotInterval", 0.0);
            double damage = readFloat(turretCfg, "projectileDamage", 0.0);
            // Must match the turret condition in describe. If the two drift apart, the cadence is
            // either shown twice or not at all.
            boolean leadTookCadence = damage > 0.0 && shotInterval > 0.0;
            return MmoDescribable.Facts.of(describe(fold, gear), turretFlag,
                    MmoDescribable.radius(detection), lastsQual,
                    // The lead line already names the shot interval when the profile is sane.
                    leadTookCadence ? null : MmoDescribable.everySeconds(shotInterval), distanceQual);
        }
        if (config instanceof DeployableAoeConfig aoe) {
            double radius = aoeRadius(aoe);
            double damage = readFloat(aoe, "damageAmount", 0.0);
            Object causeObj = readField(aoe, "damageCause");
            // Fold the bonus for the zone's damage cause into the per-tick damage.
            double damageFolded = gear.apply(damage, causeObj instanceof String s ? s : null);
            double interval = readFloat(aoe, "damageInterval", 0.0);
            double lifetime = config.getLiveDuration();
            // Converts seconds to milliseconds before counting ticks. Example: a 0.5 s interval
            // and a 3 s lifetime pass 500.0 and 3000.0.
            int tickCount = MmoDescribable.tickCount(interval * 1000.0, lifetime * 1000.0);
            // When the lead line already shows radius and lifetime, those qualifiers are left out.
            boolean leadTookNumbers = radius > 0.0 && damage > 0.0 && lifetime > 0.0;
            Object effects = readField(aoe, "effectsToApply");
            // The field is used only if it holds a String array. Any other value, or a missing
            // field, passes null.
            String[] effectIds = effects instanceof String[] ids ? ids : null;
            return MmoDescribable.Facts.of(describe(fold, gear), turretFlag,
                    leadTookNumbers ? null : MmoDescribable.radius(radius),
                    leadTookNumbers ? null : lastsQual,
                    MmoDescribable.everySeconds(interval), MmoDescribable.ticks(tickCount),
                    // Total = folded per-tick damage x ticks, only when the zone deals damage at all.
                    MmoDescribable.totalDamage(damageFolded > 0.0 && tickCount > 0 ? damageFolded * tickCount : 0.0),
                    MmoDescribable.effects(effectIds), distanceQual);
        }
        // Config classes that are neither a turret nor a zone get only the flag, lifetime and
        // distance.
        return MmoDescribable.Facts.of(describe(fold, gear), turretFlag, lastsQual, distanceQual);
    }

    /** The zone's reach: the larger of its start and end radius. */
    private static double aoeRadius(@Nonnull DeployableAoeConfig aoe) {
        return Math.max(readFloat(aoe, "startRadius", 0.0), readFloat(aoe, "endRadius", 0.0));
    }

    @Nullable
    private DeployableConfig resolveConfig() {
        // Guarding here spares the asset map a lookup with a null or blank key.
        if (spawnerId == null || spawnerId.isBlank()) {
            return null;
        }
        DeployableSpawner spawner = DeployableSpawner.getAssetMap().getAsset(spawnerId);
        // Null if no spawner is registered under the id.
        return spawner != null ? spawner.getConfig() : null;
    }

    @Nullable
    private static Object readField(@Nonnull Object target, @Nonnull String name) {
        // Walks from the runtime class up through its superclasses and stops before Object, so
        // inherited private fields are found too.
        Class<?> c = target.getClass();
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed because the fields read here are not public.
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // Not declared on this class, so the search moves to the superclass.
                c = c.getSuperclass();
            } catch (Throwable t) {
                // Any other failure, such as access being refused, gives null instead of throwing,
                // so the caller falls back to its default.
                return null;
            }
        }
        return null;
    }

    private static double readFloat(@Nonnull Object target, @Nonnull String name, double fallback) {
        Object v = readField(target, name);
        // Any Number type is widened to double. A missing field or a non-numeric value returns the
        // fallback.
        return v instanceof Number n ? n.doubleValue() : fallback;
    }

    /**
     * Does nothing, so the spawn happens only in firstRun.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx, @Nonnull CooldownHandler cooldownHandler) {
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext ctx, @Nonnull CooldownHandler cooldownHandler) {
        // The lambda's boolean is the result reported to the guard: false on every early exit,
        // true once the spawn is queued.
        InteractionOutcome.guard(ctx, "MmoDeployable", () -> {
            // Checked first, before the caster or spawner, so an authored Preview fails the cast
            // without a spawn.
            if (preview != null) {
                SafeLog.warn("MmoDeployable '" + spawnerId + "' was dispatched as a BODY node with Preview "
                        + "authored - the native ghost-preview aim mode needs a client-waiting SpawnDeployableFromRaycast "
                        + "node on the item's own trigger chain (decision 29b); a body cannot honor it. Failing this "
                        + "cast cleanly instead of spawning unpreviewed.");
                return false;
            }
            Ref<EntityStore> caster = InteractionCtx.owner(ctx);
            if (caster == null || !caster.isValid()) {
                return false;
            }
            // The frame is marked committed once the caster is valid, before the spawner, buffer,
            // position and world checks below.
            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, caster);
            frame.markCommitted();
            // Kept separate from the null check below so that the log tells a missing id apart
            // from an unregistered one.
            if (spawnerId == null || spawnerId.isBlank()) {
                SafeLog.warn("MmoDeployable has no SpawnerId - skipping");
                return false;
            }
            DeployableConfig config = resolveConfig();
            if (config == null) {
                SafeLog.warn("MmoDeployable references unresolved spawner '" + spawnerId + "'");
                return false;
            }
            // Only warns; the spawn still goes ahead with whatever config class resolved.
            if (Boolean.TRUE.equals(turret) && !(config instanceof DeployableTurretConfig)) {
                SafeLog.warn("MmoDeployable '" + spawnerId + "' authored Turret:true but its resolved "
                        + "DeployableConfig is not a native Type:\"Turret\" config - spawning as authored anyway "
                        + "(the native config shape, not this flag, drives behavior)");
            }
            CommandBuffer<EntityStore> buffer = InteractionCtx.buffer(ctx);
            if (buffer == null) {
                return false;
            }
            Vector3d position = InteractionCtx.position(ctx, caster);
            // Head rotation is required even when FaceCaster is false, because a missing component
            // ends the cast.
            HeadRotation headRot = buffer.getStore().getComponent(caster, HeadRotation.getComponentType());
            if (position == null || headRot == null) {
                return false;
            }
            if (offset != null) {
                // Copies before adding, because the JOML add changes the vector in place and would
                // otherwise alter the Vector3d that InteractionCtx.position returned.
                position = new Vector3d(position).add(orZero(offset.x), orZero(offset.y), orZero(offset.z));
            }
            boolean faceCasterVal = faceCaster == null || faceCaster.booleanValue();
            // Copies the head rotation when facing the caster. Otherwise it uses a default
            // Rotation3f.
            Rotation3f rotation = faceCasterVal ? new Rotation3f(headRot.getRotation()) : new Rotation3f();
            String spawnFaceVal = spawnFace != null && !spawnFace.isBlank() ? spawnFace : DEFAULT_SPAWN_FACE;
            World world = InteractionCtx.world(ctx);
            if (world == null) {
                return false;
            }
            // Pass the ability id (or the frame's scope id) and the XP skills from the cast's attribution.
            Object attribution = frame.attribution();
            // Falls back to the frame's scope id when there is no payload or the payload has no
            // ability id.
            String abilityId = attribution instanceof AbilityDamageOrigin.Payload payload && payload.abilityId() != null
                    ? payload.abilityId() : frame.scopeId();
            // The payload's skills are used even when its ability id was null. With no payload the
            // list is empty.
            List<String> xpSkills = attribution instanceof AbilityDamageOrigin.Payload payload
                    ? payload.xpSkills() : List.of();
            AbilityDeployableQueue.getInstance().enqueueSpawn(world, config, caster, abilityId, xpSkills,
                    position, rotation, spawnFaceVal);
            return true;
        });
    }

    /**
     * Treats an unset offset axis as no shift.
     */
    private static double orZero(@Nullable Double d) {
        return d != null ? d : 0.0;
    }
}
