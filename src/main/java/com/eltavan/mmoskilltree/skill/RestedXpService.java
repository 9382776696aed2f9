/*
 * Credits a player rested XP for time spent offline when they connect. creditOnConnect always
 * stamps the connect time on the component and marks the skills data dirty. Then, by the
 * configured mode, it adds to each registered skill's rested pool a flat amount per hour, a
 * percentage per hour of the XP still needed for the next level, or both, up to a shared cap.
 */
package com.eltavan.mmoskilltree.skill;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public final class RestedXpService {

    private RestedXpService() {
    }

    /** Credits offline rested xp for one player on login, stamps the seen clock, and returns skills credited. */
    public static int creditOnConnect(@Nonnull SkillComponent skills, @Nonnull PlayerRef playerRef) {
        SkillConfig sc = SkillConfig.getInstance();
        long now = System.currentTimeMillis();
        long last = skills.lastSeenMs;
        // The clock is stamped before the mode check, so even with rested XP off, the next login
        // measures from this one.
        skills.lastSeenMs = now;
        MMOSkillTreePlugin.getInstance().players().markDirty(playerRef, PlayerDataDomain.SKILLS);
        String mode = sc.getRestedXpMode();
        if (mode == null || "off".equalsIgnoreCase(mode)) {
            return 0;
        }
        // A last-seen of zero or less means no earlier visit was recorded, so a first login earns
        // nothing.
        if (last <= 0L) {
            return 0;
        }
        // A clock that moved backwards counts as zero time rather than negative.
        long elapsedMs = Math.max(0L, now - last);
        if (elapsedMs < TimeUnit.MINUTES.toMillis(sc.getRestedXpMinOfflineMinutes())) {
            return 0;
        }
        long maxMs = TimeUnit.HOURS.toMillis(sc.getRestedXpMaxOfflineHours());
        // Example: 30 hours away with a 24-hour maximum counts as 24 hours.
        elapsedMs = Math.min(elapsedMs, maxMs);
        if (elapsedMs <= 0L) {
            return 0;
        }
        // Fractional hours, so 90 minutes becomes 1.5.
        double hours = (double) elapsedMs / TimeUnit.HOURS.toMillis(1L);
        long flatPerHour = sc.getRestedXpPerHour();
        double percentPerHour = sc.getRestedXpPercentPerHour();
        long cap = sc.getRestedXpMaxPool();
        String lower = mode.toLowerCase(Locale.ROOT);
        // "hybrid" enables both terms. An unknown mode enables neither, so every skill's credit is
        // zero and it is skipped.
        boolean useFlat = "flat".equals(lower) || "hybrid".equals(lower);
        boolean usePercent = "percent".equals(lower) || "hybrid".equals(lower);
        int skillsTouched = 0;
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            long credited = 0L;
            if (useFlat) {
                credited += (long) (hours * flatPerHour);
            }
            if (usePercent) {
                long currentXp = skills.getXpByName(skillId);
                int currentLevel = skills.getLevelByName(skillId);
                long nextLevelXp = SkillComponent.getXpForLevel(currentLevel + 1);
                long xpToNext = Math.max(0L, nextLevelXp - currentXp);
                // Example: 2 hours at 5% per hour with 1,000 XP to the next level adds (long)(2 *
                // 0.05 * 1000) = 100.
                credited += (long) (hours * (percentPerHour / 100.0) * xpToNext);
            }
            if (credited <= 0L) {
                continue;
            }
            long before = skills.getRestedXpByName(skillId);
            // A pool already at or above the cap is left alone.
            if (before >= cap) {
                continue;
            }
            skills.addRestedXpByName(skillId, credited, cap);
            // Counts only skills whose pool actually grew once addRestedXpByName applied the cap.
            if (skills.getRestedXpByName(skillId) > before) {
                skillsTouched++;
            }
        }
        return skillsTouched;
    }
}
