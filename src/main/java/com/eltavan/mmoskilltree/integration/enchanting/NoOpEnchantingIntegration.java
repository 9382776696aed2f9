package com.eltavan.mmoskilltree.integration.enchanting;

import javax.annotation.Nonnull;

/**
 * No-op enchanting integration used when no enchanting mod is installed.
 */
public class NoOpEnchantingIntegration implements EnchantingIntegration {
  @Nonnull
  @Override
  public String getModName() {
    return "None";
  }

  @Override
  public boolean initialize() {
    return true;
  }

  @Override
  public void shutdown() {
  }
}
