package com.eltavan.mmoskilltree.integration.citizens;

import javax.annotation.Nonnull;

/**
 * No-op implementation used when no compatible Citizens/NPC mod is installed.
 * All methods are safe, zero-cost defaults.
 */
public class NoOpCitizensIntegration implements CitizensIntegration {

    @Override
    @Nonnull
    public String getModName() {
        return "None";
    }

    /**
     * Always succeeds, so the fallback can be installed unconditionally whenever no real NPC
     * adapter starts.
     */
    @Override
    public boolean initialize() {
        return true;
    }

    @Override
    public void shutdown() {
        // nothing to clean up
    }
}
