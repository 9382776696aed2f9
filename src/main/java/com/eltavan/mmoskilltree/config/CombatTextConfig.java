package com.eltavan.mmoskilltree.config;

import com.eltavan.mmoskilltree.feedback.ColoredCombatTextService;
import com.eltavan.mmoskilltree.feedback.FeedbackEvent;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Config for combat text - owner-overridable switches for which moments
 * surface, their colour, and a master switch.
 *
 * <h3>Schema v1</h3>
 * <pre>
 * {
 *   "schemaVersion": 1,
 *   "enabled":    true,    // master switch
 *   "levelUps":   true,    // level-up combat text
 *   "crits":      true,    // crit combat text
 *   "critStyle":  "#FF3B3B",  // crit colour - the event palette's colour by default
 *   "levelUpStyle": "#FFB000" // level-up colour - the event palette's colour by default
 * }
 * </pre>
 *
 * <p>An unparsable colour override falls back to the default with a warning.
 * Colour resolution is a pure function of this config ({@link #getColor}).</p>
 */
public class CombatTextConfig extends AbstractOverrideConfig {

    private static CombatTextConfig instance;

    public static final int SCHEMA_VERSION = 1;

    // Cosmetic defaults sourced from the event palette.
    private static final boolean DEF_ENABLED = true;
    private static final boolean DEF_LEVEL_UPS = true;
    private static final boolean DEF_CRITS = true;
    /**
     * Defaults follow the event palette, so a palette change moves both the defaults and the
     * unconfigured colours together.
     */
    private static final String DEF_CRIT_STYLE =
            FeedbackEvent.CRIT.combatTextColor();
    private static final String DEF_LEVELUP_STYLE =
            FeedbackEvent.LEVEL_UP.combatTextColor();

    /** Old style ids that now resolve to fixed colours, so a hand-written file
     *  naming one reads as its colour. */
    private static final Map<String, String> RETIRED_STYLE_COLORS = Map.of(
            "mmo_combattext_red", FeedbackEvent.CRIT.combatTextColor(),
            "mmo_combattext_gold", FeedbackEvent.LEVEL_UP.combatTextColor(),
            "combattext", "#FFFFFF");

    private boolean enabled = DEF_ENABLED;
    private boolean levelUps = DEF_LEVEL_UPS;
    private boolean crits = DEF_CRITS;
    private String critStyle = DEF_CRIT_STYLE;
    private String levelUpStyle = DEF_LEVELUP_STYLE;

    private CombatTextConfig() {
        // Runs in the constructor so the fields hold defaults even before any file is loaded.
        loadDefaults();
    }

    public static CombatTextConfig getInstance() {
        if (instance == null) {
            instance = new CombatTextConfig();
        }
        return instance;
    }

    // ===== AbstractOverrideConfig Template Methods =====

    @Override
    protected String configName() { return "CombatText"; }

    @Override
    protected int schemaVersion() { return SCHEMA_VERSION; }

    @Override
    protected boolean supportsReferenceFile() { return false; }

    @Override
    protected void loadDefaults() {
        enabled = DEF_ENABLED;
        levelUps = DEF_LEVEL_UPS;
        crits = DEF_CRITS;
        critStyle = DEF_CRIT_STYLE;
        levelUpStyle = DEF_LEVELUP_STYLE;
    }

    @Override
    protected void clearAll() {
        loadDefaults();
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        ConfigData data = GSON.fromJson(reader, ConfigData.class);
        if (data == null) return;
        if (data.enabled != null) enabled = data.enabled;
        if (data.levelUps != null) levelUps = data.levelUps;
        if (data.crits != null) crits = data.crits;
        if (data.critStyle != null) {
            // A null field means the key was absent and the current value is kept; a present but
            // invalid value resets to the default.
            critStyle = colorOrDefault("critStyle", data.critStyle, DEF_CRIT_STYLE);
        }
        if (data.levelUpStyle != null) {
            levelUpStyle = colorOrDefault("levelUpStyle", data.levelUpStyle, DEF_LEVELUP_STYLE);
        }
    }

    @Override
    protected int getOverrideCount() {
        // Scalar config - there is no per-key count to report.
        return 0;
    }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        ConfigData data = new ConfigData();
        data.schemaVersion = SCHEMA_VERSION;
        data.enabled = enabled;
        data.levelUps = levelUps;
        data.crits = crits;
        data.critStyle = critStyle;
        data.levelUpStyle = levelUpStyle;
        GSON.toJson(data, writer);
    }

    // ===== Public getters =====

    public boolean isEnabled() { return enabled; }

    /** Level-up combat text gate, subject to the master switch. */
    public boolean isLevelUps() { return enabled && levelUps; }

    /** Crit combat text gate, subject to the master switch. */
    public boolean isCrits() { return enabled && crits; }

    /**
     * The colour an event's combat text renders in. Crit and level-up honour
     * their overrides; every other event uses its palette colour.
     */
    @Nullable
    public String getColor(FeedbackEvent event) {
        String configured = switch (event) {
            case CRIT -> critStyle;
            case LEVEL_UP -> levelUpStyle;
            default -> null;
        };
        // An empty configured colour falls back to the palette, so a cleared style can never
        // render colourless.
        return (configured != null && !configured.isEmpty())
                ? configured : event.combatTextColor();
    }

    /**
     * Reads a style value as a colour. An old style id maps through the
     * retired table (see {@link #RETIRED_STYLE_COLORS}); anything else must
     * parse as a colour, otherwise the result is null.
     */
    @Nullable
    static String readColor(@Nonnull String value) {
        String trimmed = value.trim();
        // Matching is by the trimmed value, lowercased, so " MMO_CombatText_Red " also resolves.
        String retired = RETIRED_STYLE_COLORS.get(trimmed.toLowerCase(Locale.ROOT));
        if (retired != null) {
            return retired;
        }
        // Returns the trimmed original text, not a normalised form, once ColoredCombatTextService
        // accepts it.
        return ColoredCombatTextService.toColor(trimmed) != null ? trimmed : null;
    }

    @Nonnull
    private static String colorOrDefault(
            @Nonnull String key, @Nonnull String value, @Nonnull String fallback) {
        // A blank value means use the default, and no warning is logged.
        if (value.isBlank()) return fallback;
        String color = readColor(value);
        if (color == null) {
            SafeLog.warn("combat-text.json " + key + " \"" + value
                    + "\" is not a colour such as \"#FF3B3B\"; using " + fallback);
            return fallback;
        }
        return color;
    }

    // ===== Internal gson model =====

    private static class ConfigData {
        /**
         * A primitive int so the written file always carries schemaVersion; the Boolean wrappers
         * let readOverrides tell a missing key from false.
         */
        int schemaVersion;
        Boolean enabled;
        Boolean levelUps;
        Boolean crits;
        String critStyle;
        String levelUpStyle;
    }
}
