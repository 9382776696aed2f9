package com.eltavan.mmoskilltree.integration.parries.adapters;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.semver.SemverRange;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationMeta;
import com.eltavan.mmoskilltree.integration.parries.ParriesIntegration;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * Detection-only adapter for the Perfect Parries mod. Reports the mod as present; it
 * supplies no parry data and scales no XP.
 */
@IntegrationMeta(domain = IntegrationDomain.PARRIES, priority = 1)
public class PerfectParriesAdapter implements ParriesIntegration {

    /**
     * Used only in log lines; the identifier below spells out its own group and name.
     */
    private static final String MOD_NAME = "Perfect Parries";

    @Override
    @Nonnull
    public String getModName() {
        return MOD_NAME;
    }

    @Override
    public boolean initialize() {
        try {
            PluginManager pm = PluginManager.get();

            // Presence check at the PluginManager level only.
            PluginIdentifier parryId = new PluginIdentifier("ParryModGroup", "Perfect Parries");
            // Any version counts as present; no API of the mod is touched afterwards.
            if (!pm.hasPlugin(parryId, SemverRange.WILDCARD)) {
                SafeLog.info("[Integrations] Perfect Parries not installed");
                return false;
            }

            SafeLog.info("[Integrations] Perfect Parries detected - parry rewards will be available in skill trees");
            // True only means the mod is installed; this adapter supplies no parry events.
            return true;
        } catch (Throwable t) {
            // Throwable so that a PluginManager failure leaves the domain disabled instead of
            // stopping plugin start.
            SafeLog.warn("[Integrations] Perfect Parries detection failed: " + t.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        // Detection flag only - nothing to clean up
    }
}
