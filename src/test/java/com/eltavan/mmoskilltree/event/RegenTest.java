package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Health regen from a claimed tree reward, paused for 15 s after damage. */
class RegenTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // At 30 ticks a second, tick 300 is 10 s, inside the 15 s pause after hurt 50. Tick 900 is
        // 30 s, long enough for regen to resume after the pause set by the first hurt 1.
        s = ServerSession.play("Steve",
                "/setmmoxp mining 5000000",
                "/skilltree mining",
                "click 36", // tier 8, choice 6: mining_health_regen_1 (+0.2% of max health per second)
                "close",
                "hurt 50",
                "tick 300",
                "hurt 1",
                "tick 900",
                "hurt 1");
    }

    /**
     * Reads the health printed after the nth run of line, with n counting from 1. Fails the test
     * if no health is printed.
     */
    private static float healthAfter(String line, int n) {
        Matcher m = Pattern.compile("health now ([0-9.]+)").matcher(s.after(line, n));
        assertTrue(m.find(), s.after(line, n));
        return Float.parseFloat(m.group(1));
    }

    @Test
    void healthRegenRewardIsClaimed() {
        assertTrue(s.after("click 36").contains("Health Regen"), s.after("click 36"));
    }

    @Test
    void noRegenWithinFifteenSecondsOfDamage() {
        // 50 left after hurt 50, minus 1, with nothing regenerated in between.
        assertEquals(49f, healthAfter("hurt 1", 1), 0.001f);
    }

    @Test
    void healthRegeneratesAfterThePause() {
        // 30 s later: 15 s of regen at 0.2 HP/s on 100 max health, then 1 damage.
        assertEquals(51f, healthAfter("hurt 1", 2), 0.2f);
    }
}
