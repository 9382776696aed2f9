/*
 * Boots a fresh session with the shipped content and one pack quest, then runs a single command
 * script that other tests read back in pieces. The script lists the quests, drives getting_started
 * to its claim and completes the pack quest, which resets getting_started. It then awards mining
 * XP for the achievements and the milestone, and completes a quest for a player who has gone
 * offline. Each test checks the output that follows a named command. Where a command repeats, a
 * number picks which run is read.
 */
package com.eltavan.mmoskilltree.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shipped quests and achievements on a fresh server: quests listed at boot (pack quests too), one driven to its
 * claim, the achievements and the point milestone unlocked, a reset entry in another letter case, an offline complete.
 */
class ShippedContentTest {

    /**
     * Run twice: once at the start, and again after the pack quest has reset the quest.
     */
    private static final String ACCEPT = "/quest accept --questId=getting_started";
    /**
     * Alex joins and Steve reconnects before this runs, so Alex is offline by the time the quest
     * is completed for him.
     */
    private static final String OFFLINE = "/mmoquestadmin complete --args=Alex|getting_started";
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // The pack quest lists GETTING_STARTED in upper case while the quest id is lower case,
        // which tests that reset entries ignore letter case.
        s = ServerSession.play("Steve", Map.of(
                        "mods/TestPack/manifest.json", "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        "mods/TestPack/Server/EltavanCommon/Quests/again.json",
                        "{\"Text\": {\"DisplayName\": \"Again\"},"
                                + " \"Objectives\": {\"stone\": {\"Kind\": \"BREAK_BLOCK\", \"Target\": \"Rock_Stone\"}},"
                                + " \"Repeat\": {\"ResetsOnComplete\": [\"GETTING_STARTED\"]}}"),
                "/mmoquests",
                ACCEPT,
                "/quest accept --questId=no_such_quest",
                "break Rock_Stone", "break Rock_Stone", "break Rock_Stone",
                "/quest status",
                "pickup Rock_Stone",
                "/quest claim --questId=getting_started",
                "/quest accept --questId=again",
                "break Rock_Stone",
                ACCEPT,
                "/mmoawardxp Steve mining 500",
                "connect Alex guest",
                "connect Steve",
                OFFLINE);
    }

    @Test
    void shippedAndPackQuestsAreListedAtBootInEnglish() {
        String book = s.after("/mmoquests");
        assertTrue(book.contains("\"Getting Started\"") && book.contains("\"Meet at the Temple\"")
                && book.contains("\"Again\""), book);
        // Also checks that no text under the ziggfreedcommon. prefix appears in the listing.
        assertTrue(book.contains("\"Available\"") && !book.contains("ziggfreedcommon."), book);
    }

    @Test
    void gettingStartedIsDrivenToItsClaim() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after(ACCEPT).contains("Accepted Getting Started."), s.after(ACCEPT));
        assertTrue(s.after("/quest accept --questId=no_such_quest").contains("Quest not found: no_such_quest"));
        String status = s.after("/quest status");
        // Three breaks fill the stone objective, and the pickup has not happened yet, so it still
        // reads 0 / 1.
        assertTrue(status.contains("Break Stone  ( 3 / 3 )") && status.contains("Pick up Stone  ( 0 / 1 )"), status);
        assertTrue(s.after("/quest claim --questId=getting_started").contains("Claimed the reward for Getting Started."),
                s.after("/quest claim --questId=getting_started"));
    }

    @Test
    void resetEntryInAnotherCaseClearsTheQuest() {
        // The fourth break is the one made while the pack quest is active; it completes that quest
        // and fires the reset.
        assertTrue(s.after("break Rock_Stone", 4).contains("reset targets: GETTING_STARTED"), s.after("break Rock_Stone", 4));
        // Before the reset the quest was already claimed. A second accept succeeding shows that
        // the reset cleared it.
        assertTrue(s.after(ACCEPT, 2).contains("Accepted Getting Started."), s.after(ACCEPT, 2));
    }

    @Test
    void breakingAndLevellingUnlockTheAchievementsAndTheMilestone() {
        // The first break of the session is the one expected to unlock first_stone.
        assertTrue(s.after("break Rock_Stone").contains("Achievement unlocked: first_stone for Steve"),
                s.after("break Rock_Stone"));
        String level = s.after("/mmoawardxp Steve mining 500");
        assertTrue(level.contains("Achievement unlocked: mining_level_2 for Steve"), level);
        // The same award brings the point total to the 20-point milestone.
        assertTrue(level.contains("Milestone unlocked: Getting Somewhere (20 points)"), level);
    }

    @Test
    void offlineCompleteQueuesTheXpReward() {
        assertTrue(s.after(OFFLINE).contains("Alex is offline; 1 reward(s) will be given on next join."), s.after(OFFLINE));
    }
}
