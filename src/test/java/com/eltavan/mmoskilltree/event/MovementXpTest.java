/*
 * Plays one session that idles for 150 ticks, then sprints and then swims. Each test reads the
 * output after one of those steps to check when Acrobatics XP is and is not paid.
 */
package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sprint and swim distance give Acrobatics XP per 10 m. */
class MovementXpTest {

    /**
     * Shared by every test and filled once by play(), so the tests only read output and never
     * replay the session.
     */
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "tick 150",
                "move sprint 5",
                "move swim 3");
    }

    @Test
    void standingStillGivesNoXp() {
        assertFalse(s.after("tick 150").contains("Acrobatics"), s.after("tick 150"));
    }

    @Test
    void sprintingTwentyFiveMetresGivesTwoSprintAwards() {
        String sprint = s.after("move sprint 5");
        assertTrue(sprint.contains("first Acrobatics XP"), sprint);
        // Per the test name, 25 m at one award per 10 m gives two awards. "+20" is the popup text
        // expected after this step.
        assertTrue(sprint.contains("#Gained.TextSpans = \"+20\""), sprint);
    }

    @Test
    void swimmingFifteenMetresGivesOneSwimAward() {
        // Fifteen metres of swimming crosses one 10 m mark, and its single award shows as "+35".
        assertTrue(s.after("move swim 3").contains("#Gained.TextSpans = \"+35\""), s.after("move swim 3"));
    }
}
