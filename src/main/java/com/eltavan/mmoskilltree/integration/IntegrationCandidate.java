/*
 * Immutable value holder that pairs an adapter class name with its domain, plugin identifier,
 * priority and enable flag, all fixed once by the constructor.
 */
package com.eltavan.mmoskilltree.integration;

import com.hypixel.hytale.common.plugin.PluginIdentifier;

import javax.annotation.Nonnull;

/**
 * Represents an integration adapter candidate, with its domain, priority, plugin ID,
 * and whether it's enabled.
 */
public class IntegrationCandidate {

    private final IntegrationDomain domain;
    private final int priority;
    private final PluginIdentifier pluginId;
    /**
     * Kept as a name string rather than a Class object, so building a candidate loads no adapter
     * class.
     */
    private final String adapterClass;
    private final boolean enabled;

    /**
     * The Nonnull annotations state the contract only; nothing here checks them, so a null
     * argument is stored as given.
     */
    public IntegrationCandidate(
            @Nonnull IntegrationDomain domain,
            int priority,
            @Nonnull PluginIdentifier pluginId,
            @Nonnull String adapterClass,
            boolean enabled) {
        this.domain = domain;
        this.priority = priority;
        this.pluginId = pluginId;
        this.adapterClass = adapterClass;
        this.enabled = enabled;
    }

    @Nonnull
    public IntegrationDomain getDomain() {
        return domain;
    }

    public int getPriority() {
        return priority;
    }

    @Nonnull
    public PluginIdentifier getPluginId() {
        return pluginId;
    }

    @Nonnull
    public String getAdapterClass() {
        return adapterClass;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        // The domain prints by its enum constant name such as TAMING, not getDisplayName(), giving
        // text like TAMING[id] priority=100 adapter=Name enabled=true.
        return domain + "[" + pluginId + "] priority=" + priority + " adapter=" + adapterClass
            + " enabled=" + enabled;
    }
}
