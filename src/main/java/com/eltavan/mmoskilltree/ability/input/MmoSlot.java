package com.eltavan.mmoskilltree.ability.input;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The three bar positions an MMO ability can occupy, serialized as {@code "1"}/{@code "2"}/{@code "3"}.
 */
public enum MmoSlot {
    SLOT_1,
    SLOT_2,
    SLOT_3;

    @Nonnull
    public String serialize() {
        return switch (this) {
            case SLOT_1 -> "1";
            case SLOT_2 -> "2";
            case SLOT_3 -> "3";
        };
    }

    /** {@code null} on null/empty/unknown — a malformed slot key resolves to "no slot", never a guess. */
    @Nullable
    public static MmoSlot parse(@Nullable String s) {
        // Surrounding whitespace is trimmed, so " 2 " parses to SLOT_2; a whitespace-only string
        // trims to empty and resolves to null.
        if (s == null || s.isEmpty()) return null;
        return switch (s.trim()) {
            case "1" -> SLOT_1;
            case "2" -> SLOT_2;
            case "3" -> SLOT_3;
            default -> null;
        };
    }

    /**
     * Resolve a slot from a human-typed label. Accepts the digit, {@code slotN}, {@code slot_N} and
     * {@code first}/{@code second}/{@code third}, case-insensitively — a wider set than {@link #parse}.
     *
     * @return the slot, or {@code null} for anything unrecognised (including null/empty — never a guess).
     */
    @Nullable
    public static MmoSlot parseUserLabel(@Nullable String raw) {
        if (raw == null) return null;
        // Locale.ROOT keeps lower-casing stable regardless of server locale, so "SLOT_1" matches
        // "slot_1".
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return null;
        return switch (s) {
            case "1", "slot1", "slot_1", "first" -> SLOT_1;
            case "2", "slot2", "slot_2", "second" -> SLOT_2;
            case "3", "slot3", "slot_3", "third" -> SLOT_3;
            default -> null;
        };
    }

    /** Bar index, 0-based. */
    public int index() {
        return switch (this) {
            case SLOT_1 -> 0;
            case SLOT_2 -> 1;
            case SLOT_3 -> 2;
        };
    }

    /** The default input for each slot. */
    @Nonnull
    public static Map<MmoSlot, TriggerKey> defaultInputs() {
        // StanceMoves.onDisable returns stance-key slots to these; the map is immutable.
        return Map.of(
                SLOT_1, TriggerKey.PICK,
                SLOT_2, TriggerKey.PICK_CROUCH,
                SLOT_3, TriggerKey.ABILITY_4);
    }

    @Nonnull
    public static List<MmoSlot> all() {
        // Order is the iteration order for reconcile and the stance moves, so SLOT_1 wins the
        // first free key.
        return List.of(SLOT_1, SLOT_2, SLOT_3);
    }
}
