package com.eltavan.mmoskilltree.ability.input;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The slot input moves applied when the ability-stance mode is turned on or off, as pure functions.
 */
public final class StanceMoves {

    private StanceMoves() {}

    /**
     * Moves to apply when entering stance mode: each slot on {@link TriggerKey#ABILITY_4} moves to the
     * first of the first three stance inputs that no slot uses yet.
     *
     * @return the slots to move and their new inputs; empty when no slot is on {@code ABILITY_4}.
     */
    @Nonnull
    public static Map<MmoSlot, TriggerKey> onEnable(@Nonnull Map<MmoSlot, TriggerKey> bareInputs) {
        Map<MmoSlot, TriggerKey> moves = new LinkedHashMap<>();
        // Seeded with every current input, stance keys included, so a move never lands on a key
        // another slot already holds.
        Set<TriggerKey> used = new HashSet<>(bareInputs.values());
        for (MmoSlot slot : MmoSlot.all()) {
            if (!TriggerKey.ABILITY_4.equals(bareInputs.get(slot))) continue;
            // Only the first three stance inputs are candidates; with all three in use the slot is
            // left on Ability4 and gets no move.
            for (TriggerKey candidate : TriggerKey.stanceInputs().subList(0, 3)) {
                if (!used.contains(candidate)) {
                    moves.put(slot, candidate);
                    used.add(candidate);
                    break;
                }
            }
        }
        return moves;
    }

    /**
     * Moves to apply when leaving stance mode: each slot currently on a stance key returns to its
     * default input, or to the first free input if that default is already used by a non-stance binding.
     */
    @Nonnull
    public static Map<MmoSlot, TriggerKey> onDisable(@Nonnull Map<MmoSlot, TriggerKey> currentInputs) {
        Map<MmoSlot, TriggerKey> moves = new LinkedHashMap<>();
        // Stance keys are left out since every slot on one is about to move off it.
        Set<TriggerKey> used = new HashSet<>();
        for (TriggerKey input : currentInputs.values()) {
            if (input != null && !input.isStanceKey()) used.add(input);
        }
        Map<MmoSlot, TriggerKey> defaults = MmoSlot.defaultInputs();
        for (MmoSlot slot : MmoSlot.all()) {
            TriggerKey input = currentInputs.get(slot);
            if (input == null || !input.isStanceKey()) continue;
            TriggerKey bare = defaults.get(slot);
            // Example: SLOT_3 on a stance key while another slot holds Ability4 cannot return to
            // Ability4, so it takes the first unused free input.
            if (used.contains(bare)) {
                bare = null;
                for (TriggerKey free : TriggerKey.freeInputs()) {
                    if (!used.contains(free)) { bare = free; break; }
                }
            }
            // With no free input left the slot gets no move and stays on its stance key.
            if (bare != null) {
                moves.put(slot, bare);
                used.add(bare);
            }
        }
        return moves;
    }
}
