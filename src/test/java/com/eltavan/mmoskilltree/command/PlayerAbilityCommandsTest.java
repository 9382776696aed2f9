/*
 * Runs the player and admin verbs of /mmoability in one scripted session and checks each reply
 * against the 92 abilities the mod ships. The script order carries state from line to line.
 * Rending Slam is first cast while still locked, then cast again after unlockall and a spawned
 * NPC. Slot 1 is bound, unbound and given an input override. Every test reads the shared session
 * through after(line) or after(line, n), where n picks which occurrence of a repeated line to
 * read.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /mmoability player verbs and admin verbs on the 92 shipped abilities. */
class PlayerAbilityCommandsTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // Order matters: the first rending_slam use is before unlockall and must be refused, and
        // the second comes after unlockall and after spawn so there is a target; lockall needs the
        // two trailing ticks for its reply.
        s = ServerSession.play("Steve",
                "/mmoability input --arg1=1 --arg2=A4C",
                "/mmoability list",
                "/mmoability bind --arg1=9 --arg2=power_strike",
                "/mmoability bind --arg1=1 --arg2=no_such_ability",
                "/mmoability use --arg1=rending_slam",
                "/mmoability bind --arg1=1 --arg2=power_strike",
                "/mmoability unbind --arg1=1",
                "/mmoability reload",
                "wait 2",
                "/mmoability explain --arg1=fireball",
                "/mmoability grantmod --arg1=Steve --arg2=nosuchmod",
                "/mmoability unlockall --arg1=bogus",
                "/mmoability unlockall",
                "spawn Trork_Warrior",
                "/mmoability use --arg1=rending_slam",
                "/mmoability use --arg1=no_such_ability",
                "/mmoability lockall",
                "tick",
                "tick");
    }

    @Test
    void inputOverrideIsStoredAndListed() {
        // An exit code of 0 shows the whole script ran without the session failing.
        assertEquals(0, s.exitCode());
        // The input code given to the command comes back in readable form, both in the
        // confirmation and later in the list output.
        assertTrue(s.after("/mmoability input --arg1=1 --arg2=A4C").contains("Slot 1 now casts with Crouch + Ability 4"),
                s.after("/mmoability input --arg1=1 --arg2=A4C"));
        assertTrue(s.after("/mmoability list").contains("Slot 1: Crouch + Ability 4"), s.after("/mmoability list"));
    }

    @Test
    void bootResolvesEveryUnlockAndUseRunsTheShippedBody() {
        // The boot log is checked for the failure marker so that every unlock reward in the
        // shipped catalog resolves to a real ability.
        assertFalse(s.boot().contains("UNRESOLVED_UNLOCK_REWARD"), s.boot());
        assertTrue(s.after("/mmoability use --arg1=rending_slam").contains("You haven't unlocked this ability."),
                s.after("/mmoability use --arg1=rending_slam"));
        // Rending Slam: an MmoSelect sphere forking an 8-damage MmoDamage onto the NPC beside the player.
        assertTrue(s.after("/mmoability use --arg1=rending_slam", 2).contains("Ref[1] took 8.0 Physical damage"),
                s.after("/mmoability use --arg1=rending_slam", 2));
        // An unknown id is still refused after unlockall, so unlocking everything does not make
        // arbitrary ids castable.
        assertTrue(s.after("/mmoability use --arg1=no_such_ability").contains("Unknown ability"),
                s.after("/mmoability use --arg1=no_such_ability"));
    }

    @Test
    void bindRefusesABadSlotOrIdAndBindsAShippedAbility() {
        // Each bind is refused in a different way: slot 9 is out of range, then a valid slot with
        // an unknown id, then a valid bind that the unbind undoes.
        assertTrue(s.after("/mmoability bind --arg1=9 --arg2=power_strike").contains("Invalid slot"),
                s.after("/mmoability bind --arg1=9 --arg2=power_strike"));
        assertTrue(s.after("/mmoability bind --arg1=1 --arg2=no_such_ability").contains("Unknown ability: no_such_ability"),
                s.after("/mmoability bind --arg1=1 --arg2=no_such_ability"));
        assertTrue(s.after("/mmoability bind --arg1=1 --arg2=power_strike").contains("Bound Power Strike to Slot 1"),
                s.after("/mmoability bind --arg1=1 --arg2=power_strike"));
        assertTrue(s.after("/mmoability unbind --arg1=1").contains("Unbound Slot 1"), s.after("/mmoability unbind --arg1=1"));
    }

    @Test
    void reloadRefoldsThePackLayerAndReportsValidation() {
        // The reply comes once the asset writer has rewritten the 92 wrapper roots off the world thread.
        String out = s.after("/mmoability reload") + s.after("wait 2");
        assertTrue(out.contains("Reloaded 92 abilities"), out);
    }

    @Test
    void adminVerbsExplainUnlockAndLockTheCatalog() {
        assertTrue(s.after("/mmoability explain --arg1=fireball").contains("MmoProjectileInteraction"),
                s.after("/mmoability explain --arg1=fireball"));
        assertTrue(s.after("/mmoability grantmod --arg1=Steve --arg2=nosuchmod").contains("Unknown modifier: nosuchmod"),
                s.after("/mmoability grantmod --arg1=Steve --arg2=nosuchmod"));
        // A bad argument to unlockall prints usage instead of unlocking, so the later bare
        // unlockall is the first one to unlock the 92 abilities.
        assertTrue(s.after("/mmoability unlockall --arg1=bogus").contains("Usage:"), s.after("/mmoability unlockall --arg1=bogus"));
        assertTrue(s.after("/mmoability unlockall").contains("Unlocked 92 abilities"), s.after("/mmoability unlockall"));
        // The lockall reply may land on either of the following ticks, so the output of all three
        // lines is joined before searching.
        String lock = s.after("/mmoability lockall") + s.after("tick", 1) + s.after("tick", 2);
        assertTrue(lock.contains("Locked 92 abilities"), lock);
    }
}
