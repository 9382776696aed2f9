package com.eltavan.mmoskilltree.integration;

import javax.annotation.Nonnull;

/**
 * Base interface for optional integration adapters. Every integration implementation
 * (real or no-op) must satisfy this contract.
 */
public interface OptionalIntegration {

    /**
     * Human-readable name of the mod this integration wraps, for logs.
     */
    @Nonnull
    String getModName();

    /**
     * Try to initialize this integration. Returns true if the target plugin was found and successfully
     * bridged; false if it's not present or the bridge could not be established.
     */
    boolean initialize();

    /**
     * Called when the integration is shut down, to clean up any resources.
     */
    void shutdown();
}
