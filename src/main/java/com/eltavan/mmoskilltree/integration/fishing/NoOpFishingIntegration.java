/*
 * Fallback fishing integration: it reports the name "None", initializes successfully, ignores
 * catches, treats no item as a fish and has no display names.
 */
package com.eltavan.mmoskilltree.integration.fishing;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * No-op fishing integration used when no fishing mod is installed.
 */
public class NoOpFishingIntegration implements FishingIntegration {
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

  @Override
  public void onFishCaught(@Nonnull String playerName, @Nullable String fishIdentifier, int rarity) {
    // No-op
  }

  @Override
  public boolean isFishItem(@Nonnull String itemIdentifier) {
    // Returning false for every identifier keeps callers from treating any item as a fish.
    return false;
  }

  @Nullable
  @Override
  public String getFishDisplayName(@Nonnull String fishIdentifier) {
    return null;
  }
}
