/*
 * Detects whether an NPC mod is installed and loaded, and adds no behavior beyond that. Initialize
 * asks the plugin manager for the plugin under the group and name constants, accepting any
 * version, and then resolves its instance. It returns true only when both steps succeed, logging
 * the instance's class name. It returns false if the plugin is absent, its instance cannot be
 * resolved, or anything is thrown. No state is kept, so shutdown has nothing to release.
 */
package com.eltavan.mmoskilltree.integration.citizens.adapters;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.semver.SemverRange;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.eltavan.mmoskilltree.integration.IntegrationDomain;
import com.eltavan.mmoskilltree.integration.IntegrationMeta;
import com.eltavan.mmoskilltree.integration.ReflectionUtil;
import com.eltavan.mmoskilltree.integration.citizens.CitizensIntegration;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * Adapter for HyCitizens NPC mod detection.
 *
 * Only verifies that HyCitizens is installed and its plugin instance
 * can be resolved; it provides no further functional integration.
 */
@IntegrationMeta(domain = IntegrationDomain.CITIZENS, priority = 1)
public class HyCitizensAdapter implements CitizensIntegration {

    private static final String MOD_NAME = "HyCitizens";
    private static final String GROUP_NAME = "com.electro";

    @Override
    @Nonnull
    public String getModName() {
        return MOD_NAME;
    }

    @Override
    public boolean initialize() {
        try {
            PluginManager pm = PluginManager.get();
            PluginIdentifier hyId = new PluginIdentifier(GROUP_NAME, MOD_NAME);

            // A plugin that is registered but whose instance cannot be resolved is handled
            // separately below, as a severe-level failure.
            if (!pm.hasPlugin(hyId, SemverRange.WILDCARD)) {
                SafeLog.info("[Integrations] " + MOD_NAME + " not installed");
                return false;
            }

            // Resolve the plugin to confirm it's actually loaded
            Object hyPlugin = ReflectionUtil.resolvePluginInstance(pm, hyId);
            if (hyPlugin == null) {
                SafeLog.severe("[Integrations] " + MOD_NAME
                        + " present but PluginManager could not return plugin instance");
                return false;
            }

            // Logging the concrete class name records which implementation was actually resolved.
            SafeLog.info("[Integrations] " + MOD_NAME + " plugin class: "
                    + hyPlugin.getClass().getName());
            SafeLog.info("[Integrations] " + MOD_NAME + " detected");
            return true;

        } catch (Throwable t) {
            // Throwable is caught so that any error raised while querying or resolving the plugin
            // turns into a plain false instead of propagating.
            SafeLog.warn("[Integrations] " + MOD_NAME + " adapter init failed: " + t.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        // nothing to clean up — no cached state to nullify
    }
}
