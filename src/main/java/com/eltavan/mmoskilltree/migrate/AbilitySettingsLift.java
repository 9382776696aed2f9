package com.eltavan.mmoskilltree.migrate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lift the server settings and the saved HUD position out of the retired single ability
 * file into the bodies of the two shared files that replaced it.
 *
 * <p>The settings ({@code enabled}, {@code dodgeWindowMs},
 * {@code counterattackSlotDurationMs}) are carried across exactly as written; the saved
 * HUD anchor and offsets become a position in the shared HUD-layout body.
 */
public final class AbilitySettingsLift {

    /** The shared file the lifted settings belong in. */
    public static final String SETTINGS_FILE = "ability-settings.json";
    /** The shared HUD layout the saved position lands in. */
    public static final String HUD_LAYOUT_FILE = "hud-layout.json";

    private AbilitySettingsLift() {
    }

    /**
     * The order here is the order lifted keys are reported in detail().
     */
    private static final List<String> SETTING_KEYS = List.of(
            "enabled",
            "dodgeWindowMs",
            "counterattackSlotDurationMs");

    /**
     * Only these three keys of hud.position are carried; any other key there is ignored.
     */
    private static final List<String> HUD_POSITION_KEYS = List.of(
            "anchorEdge",
            "offsetX",
            "offsetY");

    /**
     * What the envelope held: the settings body for {@link #SETTINGS_FILE} (null when none
     * of the setting keys were present), the HUD-layout body for {@link #HUD_LAYOUT_FILE}
     * (null when no position was saved), and the keys actually lifted.
     */
    public record Result(@javax.annotation.Nullable JsonObject settings,
                         @javax.annotation.Nullable JsonObject hudLayout,
                         @Nonnull List<String> liftedKeys,
                         boolean liftedHud) {
        public Result {
            liftedKeys = List.copyOf(liftedKeys);
        }

        /** True when the envelope held anything worth carrying over. */
        public boolean hasAnything() {
            // liftedKeys is not checked; it is non-empty exactly when settings is non-null.
            return settings != null || hudLayout != null;
        }

        /** The finding text for this file. */
        @Nonnull
        public String detail() {
            List<String> parts = new ArrayList<>();
            if (!liftedKeys.isEmpty()) {
                parts.add("carries " + String.join(", ", liftedKeys) + " into "
                        + SETTINGS_FILE);
            }
            if (liftedHud) {
                parts.add("carries the ability HUD position into " + HUD_LAYOUT_FILE
                        + " under mmoskilltree.ability_cooldown");
            }
            // With nothing lifted, the detail is the fixed no-op sentence.
            return parts.isEmpty()
                    ? "It holds none of the four server settings, so there is nothing to carry across."
                    : "Reads the retired ability file and " + String.join(", and ", parts)
                    + ", exactly as written. The per-ability override bodies are not touched: those have to be re-authored by hand.";
        }
    }

    /** Read the envelope and return the two shared-file bodies it yields. */
    @Nonnull
    public static Result lift(@Nonnull JsonObject envelope) {
        // Null means none of SETTING_KEYS was present with a non-null value.
        JsonObject settings = liftSettings(envelope);
        List<String> liftedKeys = new ArrayList<>();
        // liftedKeys is rebuilt from the settings body so it lists only keys actually present, and
        // in SETTING_KEYS order, not envelope order.
        if (settings != null) {
            for (String k : SETTING_KEYS) {
                if (settings.has(k)) liftedKeys.add(k);
            }
        }
        JsonObject hudPos = liftHudPosition(envelope);
        JsonObject hudLayout = null;
        if (hudPos != null) {
            // The position is nested as positions -> "mmoskilltree.ability_cooldown" ->
            // {anchorEdge, offsetX, offsetY}, matching the text detail() reports.
            JsonObject positions = new JsonObject();
            positions.add("mmoskilltree.ability_cooldown", hudPos);
            hudLayout = new JsonObject();
            hudLayout.add("positions", positions);
        }
        // liftedHud mirrors hudLayout != null, since hudLayout is built only when a position was
        // found.
        return new Result(settings, hudLayout, liftedKeys, hudPos != null);
    }

    /** The legacy setting keys as one settings body, or null when none were present. */
    @javax.annotation.Nullable
    private static JsonObject liftSettings(@Nonnull JsonObject envelope) {
        JsonObject out = new JsonObject();
        // schemaVersion is written before any setting, but the body is returned only if at least
        // one setting was found, so a bare version never counts as something lifted.
        out.addProperty("schemaVersion", 1);
        boolean any = false;
        for (String k : SETTING_KEYS) {
            JsonElement v = envelope.get(k);
            // An explicit JSON null is treated as absent, so a null setting is never carried
            // across.
            if (v != null && !v.isJsonNull()) {
                // The element is added as it is, not copied, so the value stays exactly as
                // written.
                out.add(k, v);
                any = true;
            }
        }
        return any ? out : null;
    }

    /** The saved HUD anchor/offsets as a shared position body, or null when none saved. */
    @javax.annotation.Nullable
    private static JsonObject liftHudPosition(@Nonnull JsonObject envelope) {
        JsonElement hudEl = envelope.get("hud");
        // Any missing or non-object step in hud.position means no saved position, not an error.
        if (hudEl == null || !hudEl.isJsonObject()) return null;
        JsonElement posEl = hudEl.getAsJsonObject().get("position");
        if (posEl == null || !posEl.isJsonObject()) return null;
        JsonObject pos = posEl.getAsJsonObject();
        JsonObject out = new JsonObject();
        boolean any = false;
        for (String k : HUD_POSITION_KEYS) {
            JsonElement v = pos.get(k);
            if (v != null && !v.isJsonNull()) {
                out.add(k, v);
                any = true;
            }
        }
        // A position object with none of the three keys yields null, so no empty HUD layout is
        // produced.
        return any ? out : null;
    }
}
