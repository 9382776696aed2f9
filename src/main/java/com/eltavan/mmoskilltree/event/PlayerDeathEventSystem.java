package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.playerstats.PlayerStats;
import com.eltavan.common.util.EntityIdentifierUtil;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.statistics.StatisticsComponent;
import com.eltavan.mmoskilltree.util.DamageUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Player deaths: fires the {@code PLAYER_DEATH} objective and counts the {@code Deaths} statistic
 * once per death. A death is the {@link DeathComponent} the damage systems put on the player; each
 * death brings a new component, so a player who respawns and dies again is counted again.
 */
public class PlayerDeathEventSystem extends EntityTickingSystem<EntityStore> {

    /** Deaths already counted, by component identity; entries go away with the component. */
    private final Set<DeathComponent> counted = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Only players that currently carry a DeathComponent are ticked.
     */
    private final Query<EntityStore> query =
            Query.and(PlayerRef.getComponentType(), DeathComponent.getComponentType());

    public PlayerDeathEventSystem() {
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return query;
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        DeathComponent death = chunk.getComponent(index, DeathComponent.getComponentType());
        // The component stays on the player across many ticks; add returns false once it is
        // recorded, so each death counts once. It is recorded before the ref check, so a death
        // skipped for an invalid ref is not retried.
        if (death == null || !counted.add(death)) return;
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        if (!ref.isValid()) return;

        // Each step has its own try, so a failed statistic still fires the objective, and a failed
        // objective does not undo the statistic.
        try {
            PlayerStats.add(store, ref, StatisticsComponent.KEY_DEATHS, null, 1L);
        } catch (Throwable t) {
            SafeLog.warn("Failed to count a player death: " + t.getMessage());
        }
        try {
            ProgressEvents.fire(store, commandBuffer, ref, ObjectiveType.PLAYER_DEATH,
                    killerKey(store, death.getDeathInfo()), null, 1L);
        } catch (Throwable t) {
            SafeLog.warn("ProgressEvents player-death dispatch failed: " + t.getMessage());
        }
    }

    /**
     * The objective target of a death, keyed like damage taken: the killing mob's id when a mob
     * dealt the blow, else the damage cause id, else empty.
     */
    @Nonnull
    private static String killerKey(@Nonnull Store<EntityStore> store, @Nullable Damage blow) {
        if (blow == null) return "";
        // A mob source whose id cannot be resolved falls through to the damage cause.
        if (blow.getSource() instanceof Damage.EntitySource source) {
            String mobId = EntityIdentifierUtil.getMobId(store, source.getRef());
            if (mobId != null) return mobId;
        }
        DamageCause cause = DamageUtil.causeOf(blow);
        return cause != null && cause.getId() != null ? cause.getId() : "";
    }
}
