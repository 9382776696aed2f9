// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * The damage pipeline. A {@link Damage} passes the system groups in this order: filter (may change
 * or cancel it), apply (the health loss, see {@link DamageSystems.ApplyDamage}), inspect
 * (reacts to what was dealt).
 */
public class DamageModule {
    private static volatile DamageModule instance;

    private final SystemGroup<EntityStore> filterDamageGroup;
    private final SystemGroup<EntityStore> applyDamageGroup;
    private final SystemGroup<EntityStore> inspectDamageGroup;
    private boolean applySystemRegistered;

    private DamageModule() {
        filterDamageGroup = EntityStore.REGISTRY.registerSystemGroup();
        applyDamageGroup = EntityStore.REGISTRY.registerSystemGroup();
        inspectDamageGroup = EntityStore.REGISTRY.registerSystemGroup();
    }

    public static DamageModule get() {
        DamageModule m = instance;
        if (m == null) {
            synchronized (DamageModule.class) {
                m = instance;
                if (m == null) {
                    m = new DamageModule();
                    instance = m;
                }
            }
        }
        return m;
    }

    /**
     * Registers the health-loss system once. Done on first use of the pipeline rather than on
     * creation, because the module is often created while another system is being registered.
     */
    synchronized void ensureApplySystem() {
        if (!applySystemRegistered) {
            applySystemRegistered = true;
            EntityStore.REGISTRY.registerSystem(new DamageSystems.ApplyDamage(applyDamageGroup));
        }
    }

    public SystemGroup<EntityStore> getFilterDamageGroup() {
        return filterDamageGroup;
    }

    public SystemGroup<EntityStore> getInspectDamageGroup() {
        return inspectDamageGroup;
    }
}
