package com.eltavan.mmoskilltree.integration.taming;

import com.eltavan.mmoskilltree.integration.OptionalIntegration;

/**
 * Taming-companion domain. Implementations bridge taming mods into MMOSkillTree.
 */
public interface TamingIntegration extends OptionalIntegration {
}
