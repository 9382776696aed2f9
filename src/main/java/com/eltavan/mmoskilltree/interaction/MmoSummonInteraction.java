/*
 * Spawns a configured NPC role as a group of timed summons around the caster. firstRun checks the
 * caster, role, command buffer, position and head rotation on the current tick. It resolves
 * duration, count and offset against the cast frame and picks the ability attribution. It then
 * queues a task through world.execute that calls spawnSummons, which places each summon with
 * spreadPosition and attaches despawn and summon components while the NPC is created. describe
 * builds the summary text with the same clamp and default, but resolves values through a
 * ParamFoldTable instead of a cast frame.
 */
package com.eltavan.mmoskilltree.interaction;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.eltavan.common.interaction.type.InteractionCtx;
import com.eltavan.common.interaction.type.InteractionOutcome;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.effect.MmoSummonComponent;
import com.eltavan.mmoskilltree.interaction.param.MmoNum;
import com.eltavan.mmoskilltree.pages.render.NumberFormatter;
import com.eltavan.mmoskilltree.util.SafeLog;

import it.unimi.dsi.fastutil.Pair;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * {@code MmoSummon} -- spawns {@code Count} instances of an NPC Role near the caster for
 * {@code DurationMs}, via {@link NPCPlugin}.
 *
 * <p>Each spawned entity carries a {@link MmoSummonComponent} with the owner and ability attribution
 * and a {@link com.hypixel.hytale.server.core.modules.entity.DespawnComponent}. An unregistered
 * {@code RoleId} logs and no-ops rather than throwing.</p>
 */
public final class MmoSummonInteraction extends SimpleInstantInteraction implements MmoDescribable {
    public static final String TYPE_NAME = "MmoSummon";
    /**
     * Used when DurationMs is absent or resolves to zero or less, both in describe and in
     * firstRun, so a summon always gets a positive lifetime.
     */
    private static final long DEFAULT_DURATION_MS = 30_000L;
    /**
     * Upper bound on summons per cast; a count below 1 is raised to 1.
     */
    private static final int MAX_COUNT = 5;
    /**
     * Distance from the base point at which summons are placed on a ring when more than one is
     * spawned.
     */
    private static final double SPREAD_RADIUS = 1.5;

    @Nonnull
    public static BuilderCodec<MmoSummonInteraction> getCODEC() {
        return Holder.CODEC;
    }

    /**
     * Nested holder: the JVM initializes this class, and so builds the codec, only on the first
     * getCODEC call. Each field's fourth lambda copies the value from a parent instance p for
     * appendInherited.
     */
    private static final class Holder {
        static final BuilderCodec<MmoSummonInteraction> CODEC = BuilderCodec.builder(
                        MmoSummonInteraction.class, MmoSummonInteraction::new, SimpleInstantInteraction.CODEC)
                .appendInherited(new KeyedCodec<>("RoleId", Codec.STRING),
                        (i, s) -> i.roleId = s, i -> i.roleId, (i, p) -> i.roleId = p.roleId).add()
                .appendInherited(new KeyedCodec<>("DurationMs", MmoNum.getCODEC()),
                        (i, s) -> i.durationMs = s, i -> i.durationMs, (i, p) -> i.durationMs = p.durationMs).add()
                .appendInherited(new KeyedCodec<>("Count", MmoNum.getCODEC()),
                        (i, s) -> i.count = s, i -> i.count, (i, p) -> i.count = p.count).add()
                .appendInherited(new KeyedCodec<>("Offset", Offset.CODEC),
                        (i, s) -> i.offset = s, i -> i.offset, (i, p) -> i.offset = p.offset).add()
                /** Suppress this summon's summary line. */
                .appendInherited(new KeyedCodec<>("SummaryHidden", Codec.BOOLEAN),
                        (i, s) -> i.summaryHidden = s, i -> i.summaryHidden, (i, p) -> i.summaryHidden = p.summaryHidden).add()
                .build();
    }

    @Nullable protected String roleId;
    @Nullable protected MmoNum durationMs;
    @Nullable protected MmoNum count;
    @Nullable protected Offset offset;
    /** {@code SummaryHidden: true} suppresses this summon's summary line. */
    @Nullable protected Boolean summaryHidden;

    @Nullable
    public Boolean getSummaryHidden() { return summaryHidden; }

    @Nonnull
    @Override
    public com.hypixel.hytale.server.core.Message describe(
            @Nonnull com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable fold) {
        // Same clamp as firstRun: a resolved count of 8 shows as 5, while 0, a negative value or a
        // null count shows as 1.
        int c = count != null ? Math.max(1, Math.min(MAX_COUNT, MmoDescribable.resolveInt(count, fold))) : 1;
        // A durationMs that resolves to 4500 is shown as 4.5 seconds; one that resolves to 0 falls
        // back to 30 seconds.
        double durMs = durationMs != null && MmoDescribable.resolve(durationMs, fold) > 0
                ? MmoDescribable.resolve(durationMs, fold) : DEFAULT_DURATION_MS;
        return com.eltavan.mmoskilltree.i18n.Msg.tr(
                "ability.summary.mmosummon.value", c, NumberFormatter.decimal(durMs / 1000.0));
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType interactionType,
                                    @Nonnull InteractionContext context,
                                    @Nonnull CooldownHandler cooldownHandler) {
    }

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType,
                            @Nonnull InteractionContext ctx,
                            @Nonnull CooldownHandler cooldownHandler) {
        // Each early exit in the lambda returns false and the normal path returns true once spawns
        // are queued; InteractionOutcome.guard decides what that value means.
        InteractionOutcome.guard(ctx, "MmoSummon", () -> {
            Ref<EntityStore> summoner = InteractionCtx.owner(ctx);
            if (summoner == null || !summoner.isValid()) {
                return false;
            }

            MmoCastFrame frame = MmoCastFrame.readOrIdentity(ctx, summoner);
            // The frame is committed before the RoleId, role and buffer checks, so the later early
            // exits happen after the commit.
            frame.markCommitted();

            if (roleId == null || roleId.isBlank()) {
                SafeLog.warn("MmoSummon has no RoleId - skipping");
                return false;
            }
            NPCPlugin npc = NPCPlugin.get();
            // Only spawn Roles that are registered with the NPC plugin.
            if (npc == null || !npc.hasRoleName(roleId)) {
                SafeLog.warn("MmoSummon references unregistered role '" + roleId + "'");
                return false;
            }
            // A role can pass hasRoleName and still yield a negative index; that case is treated
            // as a failure as well.
            int roleIndex = npc.getIndex(roleId);
            if (roleIndex < 0) {
                return false;
            }
            CommandBuffer<EntityStore> cb = InteractionCtx.buffer(ctx);
            if (cb == null) {
                return false;
            }
            Store<EntityStore> store = cb.getStore();
            Vector3d origin = InteractionCtx.position(ctx, summoner);
            // Head rotation is required because its rotation is copied onto every summon.
            HeadRotation head = store.getComponent(summoner, HeadRotation.getComponentType());
            if (origin == null || head == null) {
                return false;
            }

            // Everything is resolved on this tick; only the spawns themselves are deferred to world.execute.
            long durMs = durationMs != null && durationMs.resolve(frame) > 0
                    ? Math.round(durationMs.resolve(frame)) : DEFAULT_DURATION_MS;
            // Rounded before the int cast, so 2.6 becomes 3 and 2.4 becomes 2.
            int rawCount = count != null ? (int) Math.round(count.resolve(frame)) : 1;
            // Clamped to 1..MAX_COUNT: 7 becomes 5, and 0 or a negative value becomes 1.
            int n = Math.max(1, Math.min(MAX_COUNT, rawCount));
            // A copy, so adding the offset does not change the vector returned for the caster's
            // position.
            final Vector3d base = new Vector3d(origin);
            if (offset != null) {
                // The offset is added on world axes and is not rotated by the caster's facing; a
                // missing axis counts as 0.
                base.add(orZero(offset.x), orZero(offset.y), orZero(offset.z));
            }
            final Rotation3f rot = new Rotation3f(head.getRotation());
            final UUID ownerUuid = InteractionCtx.entityId(ctx, summoner);
            // Attribute the summons to the granting ability and its XP skills when the cast carries a
            // damage-origin payload; otherwise fall back to the frame's scope id and no skills.
            final String abilitySpawnId;
            final List<String> abilityTagXpSkills;
            // The ability id from the payload wins; a payload with a null abilityId still falls
            // back to the frame's scope id, but keeps the payload's XP skills.
            if (frame.attribution() instanceof AbilityDamageOrigin.Payload payload) {
                abilitySpawnId = payload.abilityId() != null ? payload.abilityId() : frame.scopeId();
                abilityTagXpSkills = payload.xpSkills();
            } else {
                abilitySpawnId = frame.scopeId();
                abilityTagXpSkills = List.of();
            }
            // When both the payload id and the scope id are null, the empty string is used, so the
            // summon component always gets a non-null id.
            final String abilityId = abilitySpawnId != null ? abilitySpawnId : "";

            World world = InteractionCtx.world(ctx);
            if (world == null) {
                return false;
            }
            // Only final or effectively final values are captured, and the store comes from this
            // tick's command buffer.
            world.execute(() -> spawnSummons(store, npc, roleIndex, n, base, rot, durMs, ownerUuid,
                    abilityId, abilityTagXpSkills));
            // Returns true once the task is queued, regardless of whether the later spawns
            // succeed.
            return true;
        });
    }

    /**
     * Spawns {@code n} instances of the Role spread around {@code base}; each carries an
     * {@link MmoSummonComponent} and a
     * {@link com.hypixel.hytale.server.core.modules.entity.DespawnComponent} set to {@code durMs}.
     * Any failure is logged and stops the remaining spawns.
     */
    private static void spawnSummons(@Nonnull Store<EntityStore> store, @Nonnull NPCPlugin npc, int roleIndex,
                                     int n, @Nonnull Vector3d base, @Nonnull Rotation3f rot, long durMs,
                                     @Nullable UUID ownerUuid, @Nonnull String abilityId,
                                     @Nonnull List<String> xpSkills) {
        try {
            // Fetched once and shared by every spawn's despawn timer, so all summons from one cast
            // expire together.
            TimeResource time = store.getResource(TimeResource.getResourceType());
            for (int i = 0; i < n; i++) {
                Vector3d pos = spreadPosition(base, i, n);
                // Both components are added through the creation callback on the new entity's
                // holder, so each summon carries its owner and lifetime from the moment it is
                // created.
                Pair<Ref<EntityStore>, NPCEntity> spawned = npc.spawnEntity(store, roleIndex, pos, rot, null,
                        (npcEntity, holder, s) -> {
                            holder.addComponent(DespawnComponent.getComponentType(),
                                    DespawnComponent.despawnInMilliseconds(time, durMs));
                            holder.addComponent(MmoSummonComponent.getComponentType(),
                                    new MmoSummonComponent(ownerUuid, abilityId, xpSkills));
                        }, null);
                // A null result is only logged, and the loop moves on to the next index.
                if (spawned == null) {
                    SafeLog.warn("MmoSummon failed to spawn role index " + roleIndex);
                }
            }
        } catch (Throwable t) {
            // A thrown error ends the loop, so any summons not yet created in this batch are
            // skipped.
            SafeLog.warn("MmoSummon spawn failed: " + t.getMessage());
        }
    }

    /**
     * Position for spawn {@code i} of {@code n}: evenly spaced on a {@link #SPREAD_RADIUS} ring around
     * the base XZ at the base's Y. A single spawn (n == 1) stays at the base.
     */
    @Nonnull
    private static Vector3d spreadPosition(@Nonnull Vector3d base, int i, int n) {
        if (n <= 1) {
            return new Vector3d(base);
        }
        // With n = 3 the angles are 0, 120° and 240°, so i = 0 lands at base.x + 1.5 on the base
        // z, and the others are spaced evenly around the ring.
        double angle = 2.0 * Math.PI * i / n;
        return new Vector3d(
                base.x + Math.cos(angle) * SPREAD_RADIUS,
                base.y,
                base.z + Math.sin(angle) * SPREAD_RADIUS);
    }

    /**
     * Lets each Offset axis be omitted in config; a null component is treated as 0.
     */
    private static double orZero(@Nullable Double v) {
        return v != null ? v : 0.0;
    }

    /**
     * Per-axis displacement added to the caster's position before the summons are spread; each
     * axis is read as an optional double.
     */
    public static final class Offset {
        @Nullable protected Double x;
        @Nullable protected Double y;
        @Nullable protected Double z;
        public static final BuilderCodec<Offset> CODEC = BuilderCodec.builder(Offset.class, Offset::new)
                .append(new KeyedCodec<>("X", Codec.DOUBLE, false), (o, d) -> o.x = d, o -> o.x).add()
                .append(new KeyedCodec<>("Y", Codec.DOUBLE, false), (o, d) -> o.y = d, o -> o.y).add()
                .append(new KeyedCodec<>("Z", Codec.DOUBLE, false), (o, d) -> o.z = d, o -> o.z).add()
                .build();
    }
}
