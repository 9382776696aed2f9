package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.damage.DamageDataComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Passive health + mana regeneration from skill bonuses (health regen / mana regen), applied per
 * tick as a fraction of the stat's maximum scaled by the tick time.
 *
 * <p>Health regen pauses for 15 seconds after the player last took damage, read from
 * {@link DamageDataComponent} and compared with the current {@link TimeResource} time.
 */
public class RegenTickingSystem extends EntityTickingSystem<EntityStore> {
    /**
     * Health regen is held back for this long after the last damage; mana regen is not affected.
     */
    private static final Duration HEALTH_REGEN_COMBAT_DELAY = Duration.ofSeconds(15);

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return PlayerRef.getComponentType();
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = chunk.getReferenceTo(index);

        // Players without skill data have nothing to regen.
        SkillComponent skills = store.getComponent(ref, SkillComponent.TYPE);
        if (skills == null) {
            return;
        }

        double healthRegen = SkillTreeService.getTotalHealthRegen(skills);
        double manaRegen = SkillTreeService.getTotalManaRegen(skills);
        if (healthRegen <= 0 && manaRegen <= 0) {
            return;
        }

        // A player without the entity-stat map yet has nothing to regen.
        EntityStatMap stats = store.getComponent(ref, EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) {
            return;
        }

        try {
            // Skipped while in combat; mana regen further down still runs.
            if (healthRegen > 0 && !tookDamageRecently(store, ref, commandBuffer)) {
                int healthIdx = DefaultEntityStatTypes.getHealth();
                EntityStatValue healthStat = stats.get(healthIdx);
                float currentHealth = healthStat.get();
                float maxHealth = healthStat.getMax();
                // A health of zero or below is skipped, so a dead player is never healed.
                if (currentHealth > 0 && currentHealth < maxHealth) {
                    // A fraction of max per second scaled by tick time; for example max 100 at
                    // 0.01 over 0.05 s gives 0.05 health. The result may overshoot max slightly,
                    // and clamping is left to addStatValue.
                    float regenAmount = (float) (maxHealth * healthRegen * dt);
                    stats.addStatValue(healthIdx, regenAmount);
                }
            }

            if (manaRegen > 0) {
                int manaIdx = DefaultEntityStatTypes.getMana();
                EntityStatValue manaStat = stats.get(manaIdx);
                float currentMana = manaStat.get();
                float maxMana = manaStat.getMax();
                // Unlike health, mana has no lower bound check, so it also refills from zero.
                if (currentMana < maxMana) {
                    float regenAmount = (float) (maxMana * manaRegen * dt);
                    stats.addStatValue(manaIdx, regenAmount);
                }
            }
        } catch (Exception ignored) {
            // Stat application may fail mid-transition (e.g. player dying/respawning); skip this tick.
        }
    }

    /**
     * True if the player took damage within the health-regen combat-freeze window, comparing the last
     * damage time on {@link DamageDataComponent} with the current {@link TimeResource} time. A missing
     * component or resource, or any throw, counts as not in combat.
     */
    private static boolean tookDamageRecently(@Nonnull Store<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        try {
            DamageDataComponent damageData =
                    store.getComponent(ref, DamageDataComponent.getComponentType());
            if (damageData == null) return false;
            Instant lastDamage = damageData.getLastDamageTime();
            TimeResource time = commandBuffer.getResource(TimeResource.getResourceType());
            if (time == null) return false;
            // Still in combat while the current time is before the last damage time plus 15 s. A
            // null last-damage time makes plus throw, and the catch below then treats it as not in
            // combat.
            return time.getNow().isBefore(lastDamage.plus(HEALTH_REGEN_COMBAT_DELAY));
        } catch (Throwable ignored) {
            return false;
        }
    }
}
