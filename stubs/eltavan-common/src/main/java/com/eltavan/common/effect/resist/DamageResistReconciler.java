// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.effect.resist;

import com.eltavan.common.stats.damage.DamageResistances;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Re-reads an entity's resistance stats after they changed, so the damage system sees the new values. */
public final class DamageResistReconciler {

    private DamageResistReconciler() {}

    public static void sync(@Nonnull ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return;
        DamageResistances.recompute(accessor, ref);
    }
}
