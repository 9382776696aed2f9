package com.eltavan.mmoskilltree.ability.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tagged damage-over-time tick sourced from an MMO ability's DoT.
 *
 * <p>The {@link DotDamageSource#getOrigin() origin} carried on the source tells which ability
 * applied the DoT, which skills it credits, and its proc and gear-enhancement policy.</p>
 *
 * <p>All fields are immutable.</p>
 */
public final class DotDamageSource extends MmoDamageSource {

    /**
     * Immutable origin metadata: which ability (and which category axes) tagged this DoT tick.
     *
     * @param abilityId       ability that applied the status (may be {@code null})
     * @param xpSkills        categories to split XP across (empty = no skill XP)
     * @param allowProcs      true to permit the damage-proc dispatch (i.e. NOT suppressed)
     * @param gearEnhancement false to bypass the gear-enhancement fold
     */
    public record Origin(
            @Nullable String abilityId,
            @Nonnull List<String> xpSkills,
            boolean allowProcs,
            boolean gearEnhancement) {

        /**
         * A null skill list becomes empty and any list is copied, so xpSkills is never null and
         * never changes after construction.
         */
        public Origin {
            xpSkills = xpSkills == null ? List.of() : List.copyOf(xpSkills);
        }

        /** Convenience: enhancement on (the common case), procs per the arg. */
        public Origin(@Nullable String abilityId, @Nonnull List<String> xpSkills, boolean allowProcs) {
            // Gear enhancement defaults to on; only the four-argument form can turn it off.
            this(abilityId, xpSkills, allowProcs, true);
        }

        /** Suppressed origin: no ability, no XP, no procs; gear enhancement stays on. */
        public static final Origin SUPPRESSED = new Origin(null, List.of(), false);
    }

    @Nonnull
    private final Origin origin;

    public DotDamageSource(@Nonnull Ref<EntityStore> sourceRef, @Nonnull Origin origin) {
        // The origin's proc and enhancement flags become the base policy, so the MmoDamageSource
        // checks see the same flags as the origin.
        super(sourceRef, new MmoDamageSource.Policy(origin.allowProcs(), origin.gearEnhancement()));
        this.origin = origin;
    }

    @Nonnull
    public Origin getOrigin() {
        return origin;
    }

    /** Origin of a damage source if it is an MMO DoT tick, else null. */
    @Nullable
    public static Origin originOf(@Nullable Damage.Source source) {
        // Any other source, including a plain MmoDamageSource or null, has no DoT origin.
        return source instanceof DotDamageSource dds ? dds.origin : null;
    }
}
