package com.eltavan.mmoskilltree.integration.parries;

import com.eltavan.mmoskilltree.integration.OptionalIntegration;

/**
 * Optional integration interface for parry mods.
 */
public interface ParriesIntegration extends OptionalIntegration {
}
