package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /mmoability player verbs (job 11) and admin verbs (job 12). No ability assets are shipped, so the catalog is empty. */
class PlayerAbilityCommandsTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "/mmoability input --arg1=1 --arg2=A4C",
                "/mmoability list",
                "/mmoability bind --arg1=9 --arg2=power_strike",
                "/mmoability bind --arg1=1 --arg2=power_strike",
                "/mmoability use --arg1=power_strike",
                "/mmoability unbind --arg1=1",
                "/mmoability reload",
                "/mmoability explain --arg1=power_strike",
                "/mmoability grantmod --arg1=Steve --arg2=nosuchmod",
                "/mmoability unlockall --arg1=bogus",
                "/mmoability unlockall",
                "/mmoability lockall",
                "tick",
                "tick");
    }

    @Test
    void inputOverrideIsStoredAndListed() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after("/mmoability input --arg1=1 --arg2=A4C").contains("Slot 1 now casts with Crouch + Ability 4"),
                s.after("/mmoability input --arg1=1 --arg2=A4C"));
        assertTrue(s.after("/mmoability list").contains("Slot 1: Crouch + Ability 4"), s.after("/mmoability list"));
    }

    @Test
    void bindAndUseRefuseWhatIsNotInTheCatalog() {
        assertTrue(s.after("/mmoability bind --arg1=9 --arg2=power_strike").contains("Invalid slot"),
                s.after("/mmoability bind --arg1=9 --arg2=power_strike"));
        assertTrue(s.after("/mmoability bind --arg1=1 --arg2=power_strike").contains("Unknown ability: power_strike"),
                s.after("/mmoability bind --arg1=1 --arg2=power_strike"));
        assertTrue(s.after("/mmoability use --arg1=power_strike").contains("Unknown ability"),
                s.after("/mmoability use --arg1=power_strike"));
        assertTrue(s.after("/mmoability unbind --arg1=1").contains("Unbound Slot 1"), s.after("/mmoability unbind --arg1=1"));
    }

    @Test
    void reloadRefoldsThePackLayerAndReportsValidation() {
        // The reply comes from the asset writer's thread, so it may land under a later line.
        String out = s.after("/mmoability reload") + s.after("/mmoability explain --arg1=power_strike")
                + s.after("/mmoability grantmod --arg1=Steve --arg2=nosuchmod")
                + s.after("/mmoability unlockall --arg1=bogus") + s.after("/mmoability unlockall")
                + s.after("/mmoability lockall") + s.after("tick", 1) + s.after("tick", 2);
        assertTrue(out.contains("Ability reload: re-folded"), out);
        assertTrue(out.contains("Reloaded 0 abilities"), out);
    }

    @Test
    void adminVerbsAnswerOnAnEmptyCatalog() {
        assertTrue(s.after("/mmoability explain --arg1=power_strike").contains("Unknown ability: power_strike"),
                s.after("/mmoability explain --arg1=power_strike"));
        assertTrue(s.after("/mmoability grantmod --arg1=Steve --arg2=nosuchmod").contains("Unknown modifier: nosuchmod"),
                s.after("/mmoability grantmod --arg1=Steve --arg2=nosuchmod"));
        assertTrue(s.after("/mmoability unlockall --arg1=bogus").contains("Usage:"), s.after("/mmoability unlockall --arg1=bogus"));
        assertTrue(s.after("/mmoability unlockall").contains("Unlocked 0 abilities"), s.after("/mmoability unlockall"));
        assertTrue(s.after("/mmoability lockall").contains("Locked 0 abilities"), s.after("/mmoability lockall"));
    }
}
