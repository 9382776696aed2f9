package com.eltavan.mmoskilltree.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;
import com.eltavan.mmoskilltree.api.events.PlayerGainXpEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The public API and its extension hooks. The hooks are registered before the server
 * boots (as another plug-in loaded first would) and are then driven by the plug-in's own awards.
 */
class ApiTest {

    /**
     * A copy-on-write list, because the listener may add events on a thread other than the test's.
     */
    private static final List<PlayerGainXpEvent> events = new CopyOnWriteArrayList<>();
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // Registered before the boot, so the very first award already reaches the listener and
        // both multipliers.
        MMOSkillTreeAPI.addXpListener(events::add);
        MMOSkillTreeAPI.registerMobKillXpMultiplier((store, victim, killer) -> 3.0);
        // A provider that fails must not stop the others from scaling the kill.
        MMOSkillTreeAPI.registerMobKillXpMultiplier((store, victim, killer) -> {
            throw new IllegalStateException("broken provider");
        });
        s = ServerSession.play("Steve",
                "/setmmoxp mining 1000",
                "/mmoxp",
                "click 1", // the class hub\'s Skills tile
                "kill Trork_Warrior",
                "/mmoxp",
                "click 1"); // the class hub\'s Skills tile
    }

    @Test
    void xpSetThroughTheApiIsReadBackAsLevelAndXp() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after("/setmmoxp mining 1000").contains("Set Mining to 1000 XP."), s.after("/setmmoxp mining 1000"));
        String card = s.after("click 1");
        // The expected level comes from the API itself, so the test keeps up with changes to the
        // level curve.
        assertTrue(card.contains("#SkillGrid[1] #CardLevel.TextSpans = \"Level "
                + MMOSkillTreeAPI.calculateLevelFromXp(1000) + "\""), card);
    }

    @Test
    void levelMathThresholdsAreConsistent() {
        assertEquals(1, MMOSkillTreeAPI.calculateLevelFromXp(0));
        for (int level = 2; level <= 50; level++) {
            long need = MMOSkillTreeAPI.getXpRequiredForLevel(level);
            assertTrue(need > MMOSkillTreeAPI.getXpRequiredForLevel(level - 1), "level " + level);
            // Reaching the exact threshold gives the level; one XP below it stays at the level
            // before.
            assertEquals(level, MMOSkillTreeAPI.calculateLevelFromXp(need), "at threshold of " + level);
            assertEquals(level - 1, MMOSkillTreeAPI.calculateLevelFromXp(need - 1), "below threshold of " + level);
        }
    }

    @Test
    void xpListenerHearsTheKillAwardScaledByTheMobKillMultiplier() {
        // Killing a Trork_Warrior unscaled gives 165 Unarmed XP: 100 for the damage dealt plus 65 for the kill.
        List<PlayerGainXpEvent> unarmed = events.stream().filter(e -> e.getSkillId().equalsIgnoreCase("unarmed")).toList();
        // Every Unarmed event must belong to Steve and satisfy after = before + final amount.
        assertTrue(unarmed.stream().allMatch(e -> e.getPlayerRef().getUsername().equals("Steve")
                && e.getXpAfter() == e.getXpBefore() + e.getFinalAmount()), unarmed.toString());
        // 195 is the 65 kill XP times 3; the 100 damage XP is not scaled by the kill multiplier.
        assertTrue(unarmed.stream().anyMatch(e -> e.getFinalAmount() == 195), "kill XP not scaled x3: "
                + unarmed.stream().map(PlayerGainXpEvent::getFinalAmount).toList());
        // The card total is 100 + 195 = 295.
        assertTrue(s.after("click 1", 2).contains("#SkillGrid[15] #CardXpText.TextSpans = \"295  /"), s.after("click 1", 2));
    }
}
