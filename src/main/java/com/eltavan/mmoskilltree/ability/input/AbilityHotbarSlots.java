package com.eltavan.mmoskilltree.ability.input;

/**
 * The hotbar band that backs the three equipped-ability slots.
 */
public final class AbilityHotbarSlots {

    /** First ability slot (0-based). Slot 7 of 9. */
    public static final int MIN_SLOT = 6;

    /** Last ability slot (0-based). */
    public static final int MAX_SLOT = 8;

    /** Number of ability slots. */
    public static final int COUNT = 3;

    private AbilityHotbarSlots() {}

    /**
     * Whether {@code slot} (0-based) is one of the ability-bar slots.
     */
    public static boolean isAbilitySlot(int slot) {
        // Inclusive range, so slots 6, 7 and 8 match, three slots in line with COUNT.
        return slot >= MIN_SLOT && slot <= MAX_SLOT;
    }
}
