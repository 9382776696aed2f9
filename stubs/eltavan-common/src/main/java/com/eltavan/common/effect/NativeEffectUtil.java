// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.effect;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Applies a loaded entity effect as authored (its own duration and overlap behaviour). */
public final class NativeEffectUtil {

    private NativeEffectUtil() {}

    /** False for a blank or unknown effect id, an invalid entity or one without an effect controller. */
    public static boolean apply(@Nonnull ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> ref,
                                @Nullable String effectId) {
        if (effectId == null || effectId.isBlank() || ref == null || !ref.isValid()) return false;
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectId.trim());
        if (effect == null) return false;
        EffectControllerComponent controller = accessor.getComponent(ref, EffectControllerComponent.getComponentType());
        return controller != null && controller.addEffect(ref, effect, accessor);
    }
}
