package com.eltavan.mmoskilltree.ability.util;

/**
 * Shared VFX-duration cap for ability particle emits.
 */
public final class AbilityVfx {

    /**
     * Upper bound, in seconds, on a timed moment particle's duration.
     */
    public static final float MOMENT_PARTICLE_MAX_SECONDS = 4.0f;

    /**
     * Constants holder; never instantiated.
     */
    private AbilityVfx() {
    }

}
