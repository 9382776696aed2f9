/*
 * One session connects two players, gives boost tokens including refused ones, starts a global
 * boost, awards XP, clears Steve, and runs the quest admin commands. After the run, including its
 * appended stop, the saved boost file is read once, so tests check what was persisted and not live
 * state.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /mmoboost (tokens, offline queue, global boosts, clear/status) and /mmoquestadmin. */
class AdminBoostQuestTest {

    private static ServerSession s;
    /**
     * Raw text of the boost file as it stood once the server had stopped.
     */
    private static String activeBoosts;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "connect Alex",
                "connect Steve",
                "/mmoboost give --args=Steve|mining|2.0|30",
                "/mmoboost give --args=Alex|all|1.5|10",
                "/mmoboost give --args=Ghost|all|1.5|10",
                "/mmoboost give --args=Steve|nope|2|1",
                "/mmoboost give --args=Steve|mining|lots|1",
                "/mmoboost global --args=all|2.0|60",
                "/mmoawardxp Steve excavation 100",
                "/mmoboost list",
                "/mmoboost status --args=Steve",
                "/mmoboost clear --args=Steve",
                "/mmoboost status --args=Steve",
                "/mmoquestadmin reload",
                "/mmoquestadmin list",
                "/mmoquestadmin give --args=Steve|no_such_quest",
                "/mmoquestadmin status --args=Steve",
                "/mmoquestadmin resetdialogues --args=Steve",
                "/mmoquestadmin resetdialogues --args=Ghost");
        // This runs only after play returns, that is after the server shut down on the appended
        // stop.
        activeBoosts = Files.readString(Paths.get("mods/mmoskilltree/active-boosts.json"));
    }

    @Test
    void boostTokensGoToOnlinePlayersAndQueueForKnownOfflineOnes() throws Exception {
        // Zero means the appended stop ended the server normally.
        assertEquals(0, s.exitCode());
        assertTrue(s.after("/mmoboost give --args=Steve|mining|2.0|30").contains("Gave 2.0x Mining boost token to Steve"));
        // Occurrence 1 is the status before the clear, while the mining token is still held.
        assertTrue(s.after("/mmoboost status --args=Steve", 1).contains("Token: 2.0x Mining XP"), s.after("/mmoboost status --args=Steve", 1));
        // Ghost never appears in a connect line, so the give is refused and nothing is queued for
        // that name.
        assertTrue(s.after("/mmoboost give --args=Ghost|all|1.5|10").contains("No player named 'Ghost' has ever connected"));
        assertTrue(s.after("/mmoboost give --args=Steve|nope|2|1").contains("Invalid target: nope"));
        assertTrue(s.after("/mmoboost give --args=Steve|mining|lots|1").contains("Invalid multiplier: lots"));
        JsonObject pending = JsonParser.parseString(activeBoosts)
                .getAsJsonObject().getAsJsonObject("pendingTokens");
        // Exactly one pending entry: the Alex token of 1.5 for all skills, since the Ghost give is
        // refused and Steve's mining token is not among the pending ones.
        assertEquals(1, pending.size(), pending.toString());
        assertTrue(pending.toString().contains("ALL_SKILLS") && pending.toString().contains("1.5"), pending.toString());
    }

    @Test
    void globalBoostMultipliesXpIsListedAndSaved() throws Exception {
        String activated = s.after("/mmoboost global --args=all|2.0|60");
        assertTrue(activated.contains("Activated 2.0x All Skills global boost for 60 minutes"), activated);
        // The activation command runs with its placeholders filled and reaches every player.
        assertTrue(activated.contains("[Server] Steve activated a Global 2.0x All skills boost for 60m!"), activated);
        // The global 2.0 doubles 100 excavation XP to +200; Steve's token covers only mining.
        assertTrue(s.after("/mmoawardxp Steve excavation 100").contains("#Gained.TextSpans = \"+200\""), s.after("/mmoawardxp Steve excavation 100"));
        assertTrue(s.after("/mmoboost list").contains("2.0x All Skills"));
        String saved = activeBoosts;
        // The 60-minute boost is saved as 60 × 60 000 = 3 600 000 ms.
        assertTrue(saved.contains("ALL_PLAYERS") && saved.contains("3600000"), saved);
    }

    @Test
    void clearRemovesPlayersTokens() {
        assertTrue(s.after("/mmoboost clear --args=Steve").contains("Cleared boosts and tokens for Steve"));
        // Occurrence 2 is the status read after the clear.
        assertFalse(s.after("/mmoboost status --args=Steve", 2).contains("Token:"), s.after("/mmoboost status --args=Steve", 2));
    }

    @Test
    void questAdminReloadsListsAndChecksQuestsAndPlayers() {
        // The shipped quests and the bounty's quest (stone_collector) are among the reloaded pack quests.
        assertTrue(s.after("/mmoquestadmin reload").contains("Reloaded 3 quests."), s.after("/mmoquestadmin reload"));
        // Each list lookup reads the same single output; both the shipped quest and the bounty
        // quest must appear in it.
        assertTrue(s.after("/mmoquestadmin list").contains("getting_started"), s.after("/mmoquestadmin list"));
        assertTrue(s.after("/mmoquestadmin list").contains("stone_collector"), s.after("/mmoquestadmin list"));
        assertTrue(s.after("/mmoquestadmin give --args=Steve|no_such_quest").contains("Quest not found: no_such_quest"));
        assertTrue(s.after("/mmoquestadmin status --args=Steve").contains("Quests of Steve"));
        assertTrue(s.after("/mmoquestadmin resetdialogues --args=Steve").contains("Reset dialogues for Steve."));
        // Ghost never connected, so the reset reports no such player.
        assertTrue(s.after("/mmoquestadmin resetdialogues --args=Ghost").contains("Player not found: Ghost"));
    }
}
