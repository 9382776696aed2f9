package com.eltavan.mmoskilltree.ability.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * Casts abilities with an NPC as the caster: fires the ability body from the
 * NPC's entity through the shared body-fire dispatch, attributing its damage to
 * the ability via {@link AbilityDamageOrigin}, then plays the cast presentation.
 *
 * <p>The caster is identified by its {@code UUIDComponent}
 * ({@link CasterContext#forEntity}); the cast frame carries no player or skills.
 * Passive/triggered abilities are refused.</p>
 */
public final class NpcAbilityCastService {

    private NpcAbilityCastService() { }

    /**
     * Cast {@code abilityId} from the NPC {@code casterRef}. Returns {@code true}
     * on a clean fire, {@code false} for an unknown or passive ability, a caster
     * without a UUID, or a failed fire.
     */
    public static boolean cast(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> casterRef,
                               @Nonnull String abilityId) {
        AbilityAsset asset = AbilityCatalog.getInstance().getAbility(abilityId);
        if (asset == null) {
            SafeLog.fine("NpcAbilityCastService: unknown ability '" + abilityId + "'");
            return false;
        }
        CasterContext caster = CasterContext.forEntity(store, casterRef);
        if (caster == null) return false;
        // Unknown ids and keyless casters are rejected before a spec is built, and both return
        // false.
        AbilitySpec spec = AbilitySpec.fromAsset(asset);
        // Only active abilities can be cast on demand by an NPC.
        if (spec.passive()) {
            SafeLog.warn("NPC ability '" + abilityId + "' is a passive/triggered ability and cannot be"
                    + " cast on demand by an NPC caster - point the caster roster at an active ability instead");
            return false;
        }
        try {
            // Attribute the cast's damage to this ability.
            Object attribution = new AbilityDamageOrigin.Payload(spec.xpSkills(), spec.heldExclude(),
                    spec.id());
            MmoCastFrame frame = MmoCastFrame.builder(spec.id(), store, casterRef)
                    .attribution(attribution).request(CastRequest.defaults(spec.id())).build();
            // A null result means success; any non-null result is a failure, and no presentation
            // is played.
            AbilityResult result = AbilityBodyFire.fire(store, casterRef, spec, frame);
            if (result != null) {
                SafeLog.warn("NPC ability '" + abilityId + "' body-fire failed: " + result.getErrorDetail());
                return false;
            }
            // Cast presentation; there is no player to pass for an NPC.
            ActiveAbilityService.playCastMoment(store, casterRef, null, spec.presentation());
            return true;
        } catch (Throwable t) {
            SafeLog.warn("NPC ability '" + abilityId + "' execution failed: " + t.getMessage());
            return false;
        }
    }
}
