/*
 * Runs a short admin session. It opens the achievement book first so Steve has a progress record,
 * then tries /mmoachadmin reset on Steve and on an absent player, a subcommand other than reset,
 * and /mmoquestui on an online player and an absent one. Each test matches one command's captured
 * output.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /mmoachadmin and /mmoquestui, played by an admin. */
class OpsAchievementQuestUiTest {

    /**
     * Shared by the script and the lookups, so both use exactly the same command text.
     */
    private static final String RESET = "/mmoachadmin reset --player=Steve";

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "/mmoachievements", // the book makes sure the player keeps a progress record
                "close",
                RESET,
                "/mmoachadmin reset --player=Nobody",
                "/mmoachadmin wipe",
                "/mmoquestui Steve no_such_npc",
                "/mmoquestui Nobody no_such_npc");
    }

    @Test
    void achievementResetWipesTheOnlinePlayersProgress() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after(RESET).contains("Reset all achievement progress for Steve"), s.after(RESET));
    }

    @Test
    void achievementResetRefusesAnOfflinePlayerOrOtherSubcommand() {
        assertTrue(s.after("/mmoachadmin reset --player=Nobody").contains("Player not found: Nobody"));
        // Any subcommand other than reset gets the usage line.
        assertTrue(s.after("/mmoachadmin wipe").contains("Usage: /mmoachadmin reset --player=<name>"));
    }

    @Test
    void npcQuestUiOpensNothingForAnNpcWithoutQuestsOrAnOfflineTarget() {
        // No quest content ships, so no NPC gives a quest: the page must not open.
        String out = s.after("/mmoquestui Steve no_such_npc");
        assertTrue(out.contains("Could not open the NPC quest UI for Steve"), out);
        // No page-open line may appear, so the failed open leaves no UI behind.
        assertFalse(out.contains("[page"), out);
        assertTrue(s.after("/mmoquestui Nobody no_such_npc").contains("Player not found: Nobody"));
    }
}
