/*
 * Checks that an action flagged Once on a dialogue option runs at most once per player. A content
 * pack defines a dialogue whose first option has a once-reward and a once-command. Its second
 * option has a once-command already recorded as taken in Steve's pre-seeded memory file. The guide
 * is spawned and placed, then opened three times. The first option is clicked twice and the second
 * once, and each test reads back the output of a click.
 */
package com.eltavan.mmoskilltree.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A once-reward and a once-command on one dialogue option each run once; a once-command the player already took
 * (its flag stored before) does not run again.
 */
class DialogueOnceActionsTest {

    private static final String PACK = "mods/TestPack/";
    /**
     * This is the name-based UUID of "OfflinePlayer:Steve". The memory file must be named after
     * it, or the seeded flag would belong to no one.
     */
    private static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // Seeds a manifest so the pack loads, the Test_Gift dialogue, and a memory file whose line
        // marks the once-action on intro option 1 as already taken.
        s = ServerSession.play("Steve", Map.of(
                        PACK + "manifest.json",
                        "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        PACK + "Server/EltavanCommon/Dialogues/Test_Gift.json",
                        "{\"Npc\": \"Mmo_Hub\", \"Nodes\": {\"intro\": {\"Text\": \"Hello\", \"Options\": ["
                                + "{\"Text\": \"Both\", \"Actions\": ["
                                + "{\"Type\": \"Reward\", \"Once\": true, \"Reward\": {\"Command\": \"say GIFT_REWARD\"}},"
                                + "{\"Type\": \"RunCommand\", \"Once\": true, \"Command\": \"say GIFT_COMMAND\"}]},"
                                + "{\"Text\": \"Old\", \"Actions\": ["
                                + "{\"Type\": \"RunCommand\", \"Once\": true, \"Command\": \"say OLD_COMMAND\"}]}]}}}",
                        "mods/EltavanCommon/DialogueMemories/" + STEVE + ".txt",
                        "once:test_gift/intro/1\n"),
                "spawn Mmo_Hub",
                "/mmonpc place --role=Mmo_Hub --dialogue=Test_Gift",
                "interact Mmo_Hub",
                "click #Options[0]",
                "interact Mmo_Hub",
                "click #Options[0]",
                "interact Mmo_Hub",
                "click #Options[1]");
    }

    @Test
    void onceRewardAndOnceCommandOnOneOptionEachRunOnce() {
        assertEquals(0, s.exitCode());
        String first = s.after("click #Options[0]");
        assertTrue(first.contains("GIFT_REWARD") && first.contains("GIFT_COMMAND"), first);
        // This is the second click on option 0. Both once-actions already ran, so neither output
        // may appear.
        String again = s.after("click #Options[0]", 2);
        assertFalse(again.contains("GIFT_REWARD") || again.contains("GIFT_COMMAND"), again);
    }

    @Test
    void aOnceCommandAlreadyTakenDoesNotRunAgain() {
        // Option 1's command never runs, not even on the first click, because the seeded flag
        // already covers it.
        assertFalse(s.after("click #Options[1]").contains("OLD_COMMAND"), s.after("click #Options[1]"));
    }
}
