package com.eltavan.mmoskilltree.integration;

/**
 * Domains that this mod can optionally integrate with at runtime. Each domain may have multiple
 * adapters; the {@link IntegrationRegistry} picks one per domain by priority + availability.
 */
public enum IntegrationDomain {
    /**
     * Declaration order sets both the resolution order and the log order, because the registry
     * iterates values() and uses EnumMap.
     */
    FISHING("Fishing"),
    PARRIES("Parries"),
    CITIZENS("Citizens"),
    ENCHANTING("Enchanting"),
    STUN("Stun"),
    AGGRO("Aggro"),
    TAMING("Taming");

    private final String displayName;

    IntegrationDomain(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
