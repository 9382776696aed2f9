// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.stats.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

/**
 * Damage filter step for typed damage: raises a hit by the attacker's typed bonuses for the hit's cause (when
 * the attacker gate allows) and lowers it by the victim's resistance to that cause.
 */
public final class TypedDamageBonusSystem extends DamageEventSystem {

    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Query.any();
    }

    @Override
    public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                       CommandBuffer<EntityStore> commandBuffer, Damage damage) {
        if (damage.isCancelled() || damage.getAmount() <= 0f) return;
        String causeId = damage.getCause().getId();
        double amount = damage.getAmount();
        if (damage.getSource() instanceof Damage.EntitySource source) {
            Ref<EntityStore> attacker = source.getRef();
            if (attacker != null && attacker.isValid() && TypedDamageBonuses.attackerAllowed(store, attacker)) {
                double pct = 0.0, flat = 0.0;
                for (String type : TypedDamageBonuses.typesFor(causeId)) {
                    TypedDamageBonuses.Sums s = TypedDamageBonuses.sumsFor(store, attacker, type, Set.of());
                    pct += s.percentPoints();
                    flat += s.flat();
                }
                amount = TypedDamageBonuses.apply(amount, pct, flat);
            }
        }
        Ref<EntityStore> victim = chunk.getReferenceTo(index);
        double resist = DamageResistances.percentFor(store, victim, causeId);
        amount *= 1.0 - resist / 100.0;
        damage.setAmount((float) Math.max(0.0, amount));
    }
}
