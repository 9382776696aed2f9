package com.eltavan.mmoskilltree.ability.input;

import com.hypixel.hytale.protocol.InteractionType;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The root the held item (or the unarmed fallback, or the rune slot's cast root) would drive for an
 * input that a trigger root displaced.
 */
public record DisplacedRoot(@Nonnull String rootId, boolean fromRuneSlot) {

    @Nullable
    public static DisplacedRoot of(int heldItemSectionId,
                                   @Nullable Map<InteractionType, String> heldItemInteractions,
                                   @Nullable String runeCastRootId,
                                   @Nullable Map<InteractionType, String> unarmedInteractions,
                                   boolean carryingBlock,
                                   @Nonnull InteractionType interactionType) {
        // Carrying a block means no displaced root is reported at all.
        if (carryingBlock) return null;
        // Section id -11 is the rune slot.
        boolean runeSlot = heldItemSectionId == -11;
        // The held item's map replaces the unarmed map entirely; an input missing from the held
        // map does not fall back to the unarmed entry.
        Map<InteractionType, String> map = heldItemInteractions != null ? heldItemInteractions : unarmedInteractions;
        // On the rune slot the cast root is used for every input type, ignoring interactionType.
        String rootId = runeSlot ? runeCastRootId : (map != null ? map.get(interactionType) : null);
        // Never report one of our own trigger roots as the displaced root.
        if (rootId == null || rootId.isBlank()) return null;
        // Our own trigger root being found means nothing was displaced, so null is returned rather
        // than a loop back into ourselves.
        if (AbilityInputOverrides.TRIGGER_ROOTS.containsValue(rootId)) return null;
        return new DisplacedRoot(rootId, runeSlot);
    }

    /** A root from the rune slot may not be deferred; any other may. */
    public boolean mayDefer() {
        return !fromRuneSlot;
    }
}
