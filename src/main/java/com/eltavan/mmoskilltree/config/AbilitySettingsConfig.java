package com.eltavan.mmoskilltree.config;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * Global ability system settings. Controls whether the ability system is enabled
 * server-wide and stores tunable parameters for ability behavior.
 * <p>
 * Configurable values:
 * <ul>
 *   <li>Enabled flag</li>
 *   <li>Dodge reflex window in milliseconds (default: 50)</li>
 *   <li>Counterattack ready-slot lifetime in milliseconds (default: 750)</li>
 * </ul>
 */
public class AbilitySettingsConfig extends AbstractOverrideConfig {

    public static final int SCHEMA_VERSION = 1;

    /** Default dodge reflex window in milliseconds. */
    public static final long DEFAULT_DODGE_WINDOW_MS = 50L;

    /** Default counterattack ready-slot lifetime in milliseconds. */
    public static final long DEFAULT_COUNTERATTACK_SLOT_DURATION_MS = 750L;

    private static AbilitySettingsConfig instance;

    private boolean enabled = true;
    private long dodgeWindowMs = DEFAULT_DODGE_WINDOW_MS;
    private long counterattackSlotDurationMs = DEFAULT_COUNTERATTACK_SLOT_DURATION_MS;

    private AbilitySettingsConfig() {
        loadDefaults();
    }

    @Nonnull
    public static AbilitySettingsConfig getInstance() {
        if (instance == null) {
            instance = new AbilitySettingsConfig();
        }
        return instance;
    }

    // ==================== AbstractOverrideConfig hooks ====================

    @Override
    protected String configName() { return "AbilitySettings"; }

    @Override
    protected int schemaVersion() { return SCHEMA_VERSION; }

    @Override
    protected boolean supportsReferenceFile() { return false; }

    @Override
    protected void loadDefaults() {
        enabled = true;
        dodgeWindowMs = DEFAULT_DODGE_WINDOW_MS;
        counterattackSlotDurationMs = DEFAULT_COUNTERATTACK_SLOT_DURATION_MS;
    }

    @Override
    protected void clearAll() { loadDefaults(); }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        // Boxed fields let absent keys stay null, so a missing value keeps its default instead of
        // becoming 0 or false.
        ConfigData data = GSON.fromJson(reader, ConfigData.class);
        if (data == null) return;

        if (data.enabled != null) {
            enabled = data.enabled;
        }
        // A negative window is ignored and the default kept; zero is allowed.
        if (data.dodgeWindowMs != null && data.dodgeWindowMs >= 0) {
            dodgeWindowMs = data.dodgeWindowMs;
        }
        // Zero or negative lifetimes are ignored, so a loaded lifetime is always at least 1 ms,
        // matching the setter's floor.
        if (data.counterattackSlotDurationMs != null && data.counterattackSlotDurationMs > 0) {
            counterattackSlotDurationMs = data.counterattackSlotDurationMs;
        }
    }

    /**
     * Always 0, so the load log reports no overrides even when values differ from defaults.
     */
    @Override
    protected int getOverrideCount() { return 0; }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        ConfigData data = new ConfigData();
        data.schemaVersion = SCHEMA_VERSION;
        // Enabled is always written, even when true, unlike the two timing values.
        data.enabled = enabled;
        // Only persist values off default (keeps the file clean)
        data.dodgeWindowMs = (dodgeWindowMs == DEFAULT_DODGE_WINDOW_MS) ? null : dodgeWindowMs;
        data.counterattackSlotDurationMs =
                (counterattackSlotDurationMs == DEFAULT_COUNTERATTACK_SLOT_DURATION_MS)
                        ? null : counterattackSlotDurationMs;
        GSON.toJson(data, writer);
    }

    // ==================== Public API ====================

    /**
     * @return true if the ability system is enabled server-wide
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the enabled state.
     *
     * @param value true to enable, false to disable
     */
    public void setEnabled(boolean value) {
        this.enabled = value;
        save();
    }

    /**
     * @return true if the ability system is enabled for the specified player
     */
    public boolean isEnabledFor(Player player) {
        // When disabled, only players with the abilities bypass still get the system.
        return enabled || PermissionUtil.hasAbilitiesBypass(player);
    }

    /**
     * @return true if the ability system is enabled for the specified player ref
     */
    public boolean isEnabledFor(PlayerRef playerRef) {
        if (enabled) return true;
        // Resolution happens only when disabled; the result is passed straight to the bypass
        // check.
        Player player = PermissionUtil.resolvePlayer(playerRef);
        return PermissionUtil.hasAbilitiesBypass(player);
    }

    /**
     * @return the dodge reflex window in milliseconds
     */
    public long getDodgeWindowMs() {
        return dodgeWindowMs;
    }

    /**
     * Set the dodge reflex window.
     *
     * @param value window in milliseconds (clamped to &gt;= 0)
     */
    public void setDodgeWindowMs(long value) {
        // Negative input becomes 0 and is saved at once, e.g. -20 stores 0.
        this.dodgeWindowMs = Math.max(0L, value);
        save();
    }

    /**
     * @return counterattack ready-slot lifetime in milliseconds
     */
    public long getCounterattackSlotDurationMs() {
        return counterattackSlotDurationMs;
    }

    /**
     * Set the counterattack ready-slot lifetime.
     *
     * @param value lifetime in milliseconds (clamped to &gt;= 1; must be positive)
     */
    public void setCounterattackSlotDurationMs(long value) {
        // Values below 1 become 1, e.g. 0 stores 1, keeping the same floor the loader enforces.
        this.counterattackSlotDurationMs = Math.max(1L, value);
        save();
    }

    // ==================== JSON Data ====================

    private static final class ConfigData {
        int schemaVersion;
        Boolean enabled;
        Long dodgeWindowMs;
        Long counterattackSlotDurationMs;
    }
}
