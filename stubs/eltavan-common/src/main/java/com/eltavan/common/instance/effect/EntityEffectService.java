// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.effect;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Applies native entity effects for a set time through the target's effect controller. */
public final class EntityEffectService {

    private EntityEffectService() {}

    /**
     * Applies effect {@code assetId} to {@code target} for {@code seconds}, resolving an overlap as asked. False for
     * an unknown effect, a target without an effect controller, or when the engine refuses.
     */
    public static boolean applyTimed(@Nonnull Ref<EntityStore> target, @Nullable String assetId, float seconds,
                                     @Nonnull OverlapBehavior overlap, @Nonnull ComponentAccessor<EntityStore> accessor) {
        if (assetId == null || assetId.isBlank() || !target.isValid() || seconds <= 0f) return false;
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(assetId.trim());
        if (effect == null) return false;
        EffectControllerComponent controller = accessor.getComponent(target, EffectControllerComponent.getComponentType());
        return controller != null && controller.addEffect(target, effect, seconds, overlap, accessor);
    }
}
