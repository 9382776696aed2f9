package com.eltavan.mmoskilltree.ability.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.interaction.NativeChainFire;
import com.eltavan.common.interaction.param.CastScopes;
import com.eltavan.mmoskilltree.ability.catalog.ImplicitAnchorWrappers;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Single fire path for a cast ability's Body: both overloads hand the chain launch, with the
 * cast frame's decorator scope (see {@code CastScopes}), to {@link NativeChainFire#fire}.
 */
public final class AbilityBodyFire {

    private AbilityBodyFire() {}

    /**
     * Fires the spec's {@code body} as a chained interaction on the caster with the cast frame
     * active. Returns null when the chain was queued and a {@code CONDITION_FAILED}
     * {@link AbilityResult} when the body is missing or could not be queued.
     */
    @Nullable
    public static AbilityResult fire(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> casterRef,
                                     @Nonnull AbilitySpec spec,
                                     @Nonnull MmoCastFrame frame,
                                     @Nonnull InteractionType interactionType) {
        String body = spec.body();
        // A null or blank body fails before the wrapper lookup, so a registered wrapper cannot
        // rescue an ability with no body; both failures share one detail key.
        if (body == null || body.isBlank()) {
            return AbilityResult.conditionFailed("ability.cast.body_unresolved");
        }
        // Prefer a registered wrapper for this ability when one exists; otherwise fire the body
        // directly. The Cast block decides whether the chain runs on the client clock.
        String wrapper = ImplicitAnchorWrappers.getInstance().wrapperFor(spec.id());
        // The wrapper, when present, replaces the body as the chain id; the body itself is then
        // not fired here.
        String fireTarget = wrapper != null
                ? wrapper
                : body;
        AbilityAsset.Casting casting = spec.casting();
        // No Casting block means the chain runs off the client clock.
        boolean clientClock = casting != null && casting.isClientClock();
        boolean queued = NativeChainFire.fire(store, casterRef, fireTarget,
                interactionType,
                CastScopes.decorator(frame.toScope()),
                clientClock);
        // Null signals success to callers; a non-null result is always CONDITION_FAILED with the
        // same detail as a missing body.
        return queued ? null : AbilityResult.conditionFailed("ability.cast.body_unresolved");
    }

    /** {@link #fire(Store, Ref, AbilitySpec, MmoCastFrame, InteractionType)} at {@link InteractionType#Dodge}. */
    @Nullable
    public static AbilityResult fire(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> casterRef,
                                     @Nonnull AbilitySpec spec,
                                     @Nonnull MmoCastFrame frame) {
        // Callers with no interaction type of their own fire under Dodge.
        return fire(store, casterRef, spec, frame, InteractionType.Dodge);
    }
}
