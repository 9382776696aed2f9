package com.eltavan.mmoskilltree.integration.fishing;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.config.XpMapsConfig;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared primitives for fishing-mod adapters.
 *
 * <p>XP key convention (configured via XpMapsConfig):
 * <ul>
 *   <li>Raw fish XP        — a fish-id pattern is matched against a catch id;
 *                            the most specific (longest) matching pattern wins.</li>
 *   <li>Named bonus keys   — fixed keys looked up directly; missing or
 *                            negative values yield 0.</li>
 * </ul>
 */
public final class FishingXp {

  /** Skill name for fishing XP. */
  private static final String SKILL_FISHING = "FISHING";

  private FishingXp() {}

  /**
   * Look up the fishing XP for a specific fish identifier. Matches a fish-id
   * pattern against the given identifier (most specific / longest pattern wins)
   * via XpMapsConfig. Returns 0 when no configured pattern matches.
   */
  public static double lookupXp(@Nonnull String fishId) {
    // Entries of 0 or less are skipped, so they cannot win over a shorter positive pattern.
    // Longest contained pattern wins: for fish id "salmon_large", "salmon_large"=30 beats
    // "salmon"=10. Equal-length ties depend on map iteration order.
    Map<String, Double> xpMap = XpMapsConfig.getInstance().getXpMapByName("FISHING");

    String bestPattern = null;
    double bestXp = 0.0;

    for (Map.Entry<String, Double> entry : xpMap.entrySet()) {
      if (entry.getValue() <= 0.0)
        continue;
      String pattern = entry.getKey();
      if (fishId.contains(pattern)) {
        if (bestPattern == null || pattern.length() > bestPattern.length()) {
          bestPattern = pattern;
          bestXp = entry.getValue();
        }
      }
    }
    return bestXp;
  }

  /**
   * Get a named bonus key from the fishing XP map.
   * Returns 0 if the key is missing or negative.
   */
  public static double bonusValue(@Nonnull String key) {
    XpMapsConfig config = XpMapsConfig.getInstance();
    Map<String, Double> xpMap = config.getXpMapByName("FISHING");
    Double q = xpMap.get(key);
    // The negated comparison also lets 0 through unchanged; only negative or missing values become
    // 0.
    if (q != null && !(q < 0.0))
      return q;
    return 0;
  }

  /**
   * Award {@code xp} Fishing XP to the player with the given UUID, with full
   * world-thread safety, and fire a CATCH_FISH objective when a fish id is given.
   */
  public static void awardCatch(@Nonnull UUID playerUuid, double xp,
      @Nullable String fishId, @Nonnull String modLabel) {
    PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
    if (playerRef == null)
      return;

    UUID worldUuid = playerRef.getWorldUuid();
    if (worldUuid == null)
      return;

    World world = Universe.get().getWorld(worldUuid);
    if (world == null || !world.isAlive())
      return;

    world.execute(() -> {
      try {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null)
          return;

        Store<EntityStore> store = ref.getStore();

        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null)
          return;

        if (!PermissionUtil.canGainSkillXpByName(player, SKILL_FISHING))
          return;

        SkillComponent skillComp = store.getComponent(ref, SkillComponent.TYPE);
        if (skillComp == null)
          return;

        SkillService.addXpByName(store, ref, skillComp, SKILL_FISHING, xp);

        if (fishId != null) {
          // Counts one caught fish toward CATCH_FISH objectives, keyed by the fish id.
          ProgressEvents.fire(store, null, ref, ObjectiveType.CATCH_FISH,
              fishId, null, 1L);
        }

      } catch (Throwable t) {
        // Errors on the world thread are logged with the adapter's label and swallowed so one
        // failed award cannot disrupt the world's task queue.
        SafeLog.warn("[Integrations] " + modLabel + " XP award error: " + t.getMessage());
      }
    });
  }
}
