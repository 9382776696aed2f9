/*
 * Checks that a player without admin rights is turned away from the admin page and the XP-awarding
 * and XP-setting commands, while the player Skills page still opens. One scripted session runs
 * once before all tests, and each test reads the output recorded for a single script line. The
 * refusals come from three different checks, each with its own message: the admin page, the award
 * command and the OP-gated setter.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An ordinary player (no OP, no {@code *}) is refused the admin commands but may use the player ones. */
class PermissionRefusalTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // Steve starts the session, then Alex joins as a guest; the assertions show that every
        // later line runs as Alex.
        s = ServerSession.play("Steve",
                "connect Alex guest",
                "/mmoxp",
                "click 1", // the class hub's Skills tile
                "/mmoadmin",
                "/mmoawardxp Alex mining 50",
                "/setmmoxp mining 100 --target=Steve");
    }

    @Test
    void ordinaryPlayerMayOpenTheSkillsPage() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after("click 1").contains("[page ViewXpPage -> Alex] open"), s.after("click 1"));
    }

    @Test
    void ordinaryPlayerIsRefusedTheAdminPage() {
        String out = s.after("/mmoadmin");
        assertTrue(out.contains("You don't have permission."), out);
        // A refused page must also produce no page output at all, not just print the refusal
        // message beside an opened page.
        assertFalse(out.contains("[page"), out);
    }

    @Test
    void ordinaryPlayerIsRefusedAwardingXp() {
        String out = s.after("/mmoawardxp Alex mining 50");
        assertTrue(out.contains("You need admin permission to use this command."), out);
    }

    @Test
    void ordinaryPlayerIsRefusedSettingAnotherPlayersXp() {
        String out = s.after("/setmmoxp mining 100 --target=Steve");
        assertTrue(out.contains("You need OP permission to use this command."), out);
        // Without the "Set Mining" confirmation we know the refusal came before any XP change, not
        // after one.
        assertFalse(out.contains("Set Mining"), out);
    }
}
