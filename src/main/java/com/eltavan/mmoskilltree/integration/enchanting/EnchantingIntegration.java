package com.eltavan.mmoskilltree.integration.enchanting;

import com.eltavan.mmoskilltree.integration.OptionalIntegration;

/**
 * Integration for enchanting mods.
 * 
 * This represents capability, not identity - multiple mods can provide
 * enchanting functionality.
 */
public interface EnchantingIntegration extends OptionalIntegration {
    // Marker interface for enchanting integrations
}
