package com.eltavan.mmoskilltree.integration.citizens;

import com.eltavan.mmoskilltree.integration.OptionalIntegration;

/**
 * Public contract for cross-mod NPC/Citizens integration.
 *
 * Allows MMOSkillTree to detect NPC systems without depending
 * on any specific mod.
 *
 * Implementations:
 * <ul>
 *   <li>{@link com.eltavan.mmoskilltree.integration.citizens.adapters.HyCitizensAdapter} — HyCitizens detection</li>
 *   <li>{@link NoOpCitizensIntegration} — safe fallback, zero overhead</li>
 * </ul>
 *
 * No domain-specific methods are defined.
 */
public interface CitizensIntegration extends OptionalIntegration {
}
