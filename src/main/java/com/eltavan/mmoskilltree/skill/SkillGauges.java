/*
 * Publishes each player's skill levels and XP as PlayerStats gauges under "Skill_Level" and
 * "Skill_Xp", one gauge per listable skill plus a total sent with a null skill key. A per-player
 * timestamp map throttles the periodic path. publishIfDue sends at most once per ten seconds per
 * player, and the component-based publish always sends and restarts the timer. finalizePlayer
 * sends once more and forgets the player, while clearPlayer only forgets. The map-based publish
 * overload sends supplied values without touching the timer.
 */
package com.eltavan.mmoskilltree.skill;

import com.eltavan.common.playerstats.PlayerStats;
import com.eltavan.mmoskilltree.data.SkillComponent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SkillGauges {

    public static final String SKILL_LEVEL = "Skill_Level";
    public static final String SKILL_XP = "Skill_Xp";

    static final long REFRESH_INTERVAL_MS = 10_000L;

    /**
     * Last publish time per player. A missing entry means the next publishIfDue sends at once.
     */
    private static final Map<UUID, Long> LAST_PUBLISH = new ConcurrentHashMap<>();

    private SkillGauges() {
    }

    public static void publish(@Nonnull UUID playerId, @Nullable String name, @Nonnull SkillComponent skills) {
        // Stamped before sending, so the wait starts from the beginning of this publish.
        LAST_PUBLISH.put(playerId, System.currentTimeMillis());
        SkillRegistry registry = SkillRegistry.getInstance();
        for (String skillId : registry.listableSkillIds()) {
            PlayerStats.gauge(playerId, name, SKILL_LEVEL, skillId, skills.getLevelByName(skillId));
            PlayerStats.gauge(playerId, name, SKILL_XP, skillId, skills.getXpByName(skillId));
        }
        publishTotals(playerId, name, skills.getSummedTotalLevel(), skills.getTotalXp());
    }

    public static boolean publishIfDue(@Nonnull UUID playerId, @Nullable String name, @Nonnull SkillComponent skills) {
        Long last = LAST_PUBLISH.get(playerId);
        // Example: last publish at 0 and now at 9,999 ms is inside the 10,000 ms interval, so it
        // returns false. At 10,000 ms it publishes.
        if (last != null && System.currentTimeMillis() - last < REFRESH_INTERVAL_MS) {
            return false;
        }
        publish(playerId, name, skills);
        return true;
    }

    public static void finalizePlayer(@Nonnull UUID playerId, @Nullable String name, @Nonnull SkillComponent skills) {
        publish(playerId, name, skills);
        // Removed after the final publish, so a returning player's first publishIfDue is not
        // throttled.
        LAST_PUBLISH.remove(playerId);
    }

    public static void publish(@Nonnull UUID playerId,
            @Nullable String name,
            long totalLevel,
            long totalXp,
            @Nonnull Map<String, ? extends Number> levels,
            @Nonnull Map<String, ? extends Number> xp) {
        for (Map.Entry<String, ? extends Number> entry : levels.entrySet()) {
            // Entries with a null key or value are skipped. The level and XP maps need not share
            // the same keys.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            PlayerStats.gauge(playerId, name, SKILL_LEVEL, entry.getKey(), entry.getValue().longValue());
        }
        for (Map.Entry<String, ? extends Number> entry : xp.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            PlayerStats.gauge(playerId, name, SKILL_XP, entry.getKey(), entry.getValue().longValue());
        }
        publishTotals(playerId, name, totalLevel, totalXp);
    }

    public static void clearPlayer(@Nullable UUID playerId) {
        if (playerId != null) {
            LAST_PUBLISH.remove(playerId);
        }
    }

    private static void publishTotals(@Nonnull UUID playerId, @Nullable String name, long totalLevel, long totalXp) {
        // Totals go under the same stat names as the per-skill gauges, told apart by a null skill
        // key.
        PlayerStats.gauge(playerId, name, SKILL_LEVEL, null, totalLevel);
        PlayerStats.gauge(playerId, name, SKILL_XP, null, totalXp);
    }
}
