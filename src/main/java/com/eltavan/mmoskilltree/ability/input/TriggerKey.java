package com.eltavan.mmoskilltree.ability.input;

import com.hypixel.hytale.protocol.InteractionType;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Typed input channel an ability binds to. The player presses a specific
 * physical key combination; this class names that combination in neutral
 * terms.
 *
 * <h2>Vanilla input semantics</h2>
 * Each key maps to a vanilla {@code InteractionType} through
 * {@link #interactionType()}:
 * <ul>
 *   <li>{@link InteractionType#Ability1}: Q</li>
 *   <li>{@link InteractionType#Ability2}: E</li>
 *   <li>{@link InteractionType#Ability3}: R</li>
 *   <li>{@link InteractionType#Ability4}: H</li>
 *   <li>{@link InteractionType#Pick}: middle-mouse / pick-block</li>
 * </ul>
 * The interaction type does not carry a "crouch held" axis, so the
 * {@code _CROUCH} keys share the interaction type of their plain key and
 * let a single ability be bound once for "press Q" and once for
 * "crouch + press Q".
 *
 * <h2>Wire / persistence</h2>
 * Each TriggerKey has a stable {@link #serialize()} string, read back by
 * {@link #parse(String)}.
 */
public final class TriggerKey {

    /**
     * Serialized forms derive from the enum name only through serialize(), so reordering or adding
     * constants is safe for saves; a new constant needs a case in every exhaustive switch here, or
     * compilation fails.
     */
    public enum Type {
        ABILITY_1,
        ABILITY_2,
        ABILITY_3,
        ABILITY_1_CROUCH,
        ABILITY_2_CROUCH,
        ABILITY_3_CROUCH,
        ABILITY_4,
        ABILITY_4_CROUCH,
        PICK,
        PICK_CROUCH,
    }

    /**
     * One shared instance per Type; the constructor is private, so of() and these fields are the
     * only way to obtain a TriggerKey.
     */
    public static final TriggerKey ABILITY_1 = new TriggerKey(Type.ABILITY_1);
    public static final TriggerKey ABILITY_2 = new TriggerKey(Type.ABILITY_2);
    public static final TriggerKey ABILITY_3 = new TriggerKey(Type.ABILITY_3);
    public static final TriggerKey ABILITY_1_CROUCH = new TriggerKey(Type.ABILITY_1_CROUCH);
    public static final TriggerKey ABILITY_2_CROUCH = new TriggerKey(Type.ABILITY_2_CROUCH);
    public static final TriggerKey ABILITY_3_CROUCH = new TriggerKey(Type.ABILITY_3_CROUCH);
    public static final TriggerKey ABILITY_4 = new TriggerKey(Type.ABILITY_4);
    public static final TriggerKey ABILITY_4_CROUCH = new TriggerKey(Type.ABILITY_4_CROUCH);
    public static final TriggerKey PICK = new TriggerKey(Type.PICK);
    public static final TriggerKey PICK_CROUCH = new TriggerKey(Type.PICK_CROUCH);

    /** I18n key prefix for the bind page's input label. */
    private static final String LABEL_KEY_PREFIX = "ability.bind_page.input.";

    /** I18n key prefix for the HUD's badge label. */
    private static final String HUD_LABEL_KEY_PREFIX = "ability.hud.input.";

    private final Type type;

    private TriggerKey(@Nonnull Type type) {
        this.type = type;
    }

    @Nonnull
    public Type getType() {
        return type;
    }

    /** Returns the shared instance for {@code type}. */
    @Nonnull
    public static TriggerKey of(@Nonnull Type type) {
        // Exhaustive switch with no default, so a new Type constant fails to compile until it is
        // mapped here.
        return switch (type) {
            case ABILITY_1 -> ABILITY_1;
            case ABILITY_2 -> ABILITY_2;
            case ABILITY_3 -> ABILITY_3;
            case ABILITY_1_CROUCH -> ABILITY_1_CROUCH;
            case ABILITY_2_CROUCH -> ABILITY_2_CROUCH;
            case ABILITY_3_CROUCH -> ABILITY_3_CROUCH;
            case ABILITY_4 -> ABILITY_4;
            case ABILITY_4_CROUCH -> ABILITY_4_CROUCH;
            case PICK -> PICK;
            case PICK_CROUCH -> PICK_CROUCH;
        };
    }

    /**
     * Stable wire / persistence key.
     */
    @Nonnull
    public String serialize() {
        // These strings are persisted, so changing one orphans existing saves; parse() must accept
        // every value produced here.
        return switch (type) {
            case ABILITY_1 -> "A1";
            case ABILITY_2 -> "A2";
            case ABILITY_3 -> "A3";
            case ABILITY_1_CROUCH -> "A1C";
            case ABILITY_2_CROUCH -> "A2C";
            case ABILITY_3_CROUCH -> "A3C";
            case ABILITY_4 -> "A4";
            case ABILITY_4_CROUCH -> "A4C";
            case PICK -> "P";
            case PICK_CROUCH -> "PC";
        };
    }

    /**
     * Reverse of {@link #serialize()}, case-insensitive. Returns null on
     * unrecognized input.
     */
    @Nullable
    public static TriggerKey parse(@Nullable String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        // Trim any incidental whitespace from a hand-edited save blob.
        String t = s.trim();
        if (t.isEmpty()) {
            return null;
        }
        // Dispatch on the first character only, upper-cased, so "a1c" and "A1C" both parse.
        char c = t.charAt(0);
        return switch (Character.toUpperCase(c)) {
            case 'A' -> {
                if (t.length() < 2) {
                    yield null;
                }
                char d = t.charAt(1);
                // Any third character of 'C' marks crouch and anything past it is ignored, so
                // "A1CX" parses as ABILITY_1_CROUCH and "A1X" as ABILITY_1.
                boolean crouch = t.length() >= 3 && Character.toUpperCase(t.charAt(2)) == 'C';
                if (d == '1') yield crouch ? ABILITY_1_CROUCH : ABILITY_1;
                if (d == '2') yield crouch ? ABILITY_2_CROUCH : ABILITY_2;
                if (d == '3') yield crouch ? ABILITY_3_CROUCH : ABILITY_3;
                if (d == '4') yield crouch ? ABILITY_4_CROUCH : ABILITY_4;
                // A digit outside 1 to 4, as in "A5", gives null rather than a fallback key.
                yield null;
            }
            case 'P' -> {
                // Unlike the 'A' branch, Pick is strict on length: "P" and "PC" only, so "PX" or
                // "PCC" give null.
                if (t.length() == 1) yield PICK;
                if (t.length() == 2 && Character.toUpperCase(t.charAt(1)) == 'C') {
                    yield PICK_CROUCH;
                }
                yield null;
            }
            default -> null;
        };
    }

    /**
     * Parses a user/operator-facing label into a TriggerKey, case-insensitively
     * (trimmed; null/blank → null). Unknown input → null.
     *
     * <p>Unlike {@link #parse}, which reads the {@link #serialize()} form, this
     * accepts the longer hand-typed synonyms below.
     */
    @Nullable
    public static TriggerKey parseUserLabel(@Nullable String raw) {
        if (raw == null) return null;
        // Lowercased with Locale.ROOT so the switch matches the same way under every default
        // locale.
        String s = raw.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.isEmpty()) return null;
        return switch (s) {
            case "a1", "ability1", "ability_1", "q" -> ABILITY_1;
            case "a2", "ability2", "ability_2", "e" -> ABILITY_2;
            case "a3", "ability3", "ability_3", "r" -> ABILITY_3;
            case "a4", "ability4", "ability_4", "h" -> ABILITY_4;
            case "p", "pick", "middle", "middle_mouse", "mmb" -> PICK;
            case "a1c", "a1_crouch", "ability1_crouch", "ability_1_crouch",
                 "shift_a1", "shift_ability1", "crouch_a1", "crouch_ability1",
                 "ctrl_q", "ctrl+q" -> ABILITY_1_CROUCH;
            case "a2c", "a2_crouch", "ability2_crouch", "ability_2_crouch",
                 "shift_a2", "shift_ability2", "crouch_a2", "crouch_ability2",
                 "ctrl_e", "ctrl+e" -> ABILITY_2_CROUCH;
            case "a3c", "a3_crouch", "ability3_crouch", "ability_3_crouch",
                 "shift_a3", "shift_ability3", "crouch_a3", "crouch_ability3",
                 "ctrl_r", "ctrl+r" -> ABILITY_3_CROUCH;
            // A4 crouch has no "shift_" synonyms, unlike A1 to A3, so "shift_a4" returns null.
            case "a4c", "a4_crouch", "ability4_crouch", "ability_4_crouch",
                 "crouch_a4", "crouch_ability4",
                 "ctrl_h", "ctrl+h" -> ABILITY_4_CROUCH;
            case "pc", "pick_crouch", "crouch_pick",
                 "ctrl_middle", "ctrl+middle", "ctrl_mmb" -> PICK_CROUCH;
            default -> null;
        };
    }

    /**
     * Map this trigger key to the vanilla {@link InteractionType} that
     * fires when this key is pressed. Crouch keys share their plain key's type.
     */
    @Nonnull
    public InteractionType interactionType() {
        // Several keys share one InteractionType, so the crouch state must be told apart from
        // elsewhere; this value alone cannot distinguish A1 from A1C.
        return switch (type) {
            case ABILITY_1, ABILITY_1_CROUCH -> InteractionType.Ability1;
            case ABILITY_2, ABILITY_2_CROUCH -> InteractionType.Ability2;
            case ABILITY_3, ABILITY_3_CROUCH -> InteractionType.Ability3;
            case ABILITY_4, ABILITY_4_CROUCH -> InteractionType.Ability4;
            case PICK, PICK_CROUCH -> InteractionType.Pick;
        };
    }

    /**
     * Whether this is a "stance" key: A1, A2, A3 or one of their crouch forms.
     */
    public boolean isStanceKey() {
        // The free, stance and all-inputs lists below follow the same split; keep them in step
        // when this changes.
        return switch (type) {
            case ABILITY_1, ABILITY_2, ABILITY_3,
                 ABILITY_1_CROUCH, ABILITY_2_CROUCH, ABILITY_3_CROUCH -> true;
            case ABILITY_4, ABILITY_4_CROUCH, PICK, PICK_CROUCH -> false;
        };
    }

    /** I18n key for the bind page's view label (e.g. "ability.bind_page.input.a1"). */
    @Nonnull
    public String labelKey() {
        // Lowercasing the serialized form gives, for ABILITY_1_CROUCH, "A1C" to
        // "ability.bind_page.input.a1c"; renaming a serialize() string also changes this key.
        return LABEL_KEY_PREFIX + serialize().toLowerCase(java.util.Locale.ROOT);
    }

    /** I18n key for the HUD's badge label. */
    @Nonnull
    public String hudLabelKey() {
        return HUD_LABEL_KEY_PREFIX + serialize().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Returns the non-stance inputs: Pick, crouch + Pick, A4 and crouch + A4.
     */
    @Nonnull
    public static java.util.List<TriggerKey> freeInputs() {
        return java.util.List.of(PICK, PICK_CROUCH, ABILITY_4, ABILITY_4_CROUCH);
    }

    /** Returns the six stance inputs in canonical order (A2, A3, A1, then their crouch forms). */
    @Nonnull
    public static java.util.List<TriggerKey> stanceInputs() {
        // The order is fixed as A2, A3, A1 and is not the enum order.
        return java.util.List.of(ABILITY_2, ABILITY_3, ABILITY_1,
                ABILITY_2_CROUCH, ABILITY_3_CROUCH, ABILITY_1_CROUCH);
    }

    /** Returns the full input list (free + stance). */
    @Nonnull
    public static java.util.List<TriggerKey> allInputs() {
        // Same contents and order as freeInputs() followed by stanceInputs(); keep all three lists
        // in step.
        return java.util.List.of(PICK, PICK_CROUCH, ABILITY_4, ABILITY_4_CROUCH,
                ABILITY_2, ABILITY_3, ABILITY_1,
                ABILITY_2_CROUCH, ABILITY_3_CROUCH, ABILITY_1_CROUCH);
    }

    /**
     * Equality is by Type, so a TriggerKey compares equal to the shared instance even though only
     * shared instances exist.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TriggerKey other)) return false;
        return type == other.type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    @Nonnull
    public String toString() {
        return "TriggerKey[" + serialize() + "]";
    }
}
