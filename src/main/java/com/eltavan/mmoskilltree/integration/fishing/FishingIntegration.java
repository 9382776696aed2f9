package com.eltavan.mmoskilltree.integration.fishing;

import com.eltavan.mmoskilltree.integration.OptionalIntegration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Integration for fishing mods (fish catching, fishing poles, etc.).
 * 
 * This represents capability, not identity - multiple mods can provide
 * fishing functionality.
 */
public interface FishingIntegration extends OptionalIntegration {
  /**
   * Called when a player catches a fish (any fishing mod).
   * 
   * @param playerName The player's username
   * @param fishIdentifier The fish type identifier (may be null if unknown)
   * @param rarity The fish rarity level
   */
  void onFishCaught(@Nonnull String playerName, @Nullable String fishIdentifier, int rarity);
  
  /**
   * Check if an item is a fish from a supported fishing mod.
   */
  boolean isFishItem(@Nonnull String itemIdentifier);
  
  /**
   * Get the display name for a fish.
   */
  @Nullable
  String getFishDisplayName(@Nonnull String fishIdentifier);
}
