/*
 * Fallback parries integration that reports the name "None", always initializes successfully, and
 * releases nothing on shutdown.
 */
package com.eltavan.mmoskilltree.integration.parries;

import javax.annotation.Nonnull;

/**
 * No-op fallback parries integration.
 */
public class NoOpParriesIntegration implements ParriesIntegration {

    @Override
    @Nonnull
    public String getModName() {
        return "None";
    }

    @Override
    public boolean initialize() {
        // Initialization cannot fail because nothing is looked up.
        return true;
    }

    @Override
    public void shutdown() {
        // No-op
    }
}
