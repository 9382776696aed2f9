/*
 * Boots with a legacy quest file and checks the converted output. A prerequisite given as a single
 * string must still gate the quest. A queueIfOffline flag nested inside a reward's params must
 * survive into the converted file.
 */
package com.eltavan.mmoskilltree.migrate;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A legacy quest file in mods/mmoskilltree/quests, converted at boot into the shared quest folder. */
class LegacyQuestConverterTest {

    /**
     * This objective is shared by both quests, so the only difference between them is the
     * prerequisite and the reward.
     */
    private static final String STONE = "\"objectives\": [{\"id\": \"stone\", \"type\": \"BREAK_BLOCK\", \"target\": \"Rock_Stone\"}]";
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // gated_quest comes before first_quest in the file. Its prerequisite is a plain string,
        // not an array, and its command reward nests queueIfOffline inside params.
        s = ServerSession.play("Steve", Map.of("mods/mmoskilltree/quests/legacy.json", "{\"quests\": ["
                        + "{\"id\": \"gated_quest\", \"prerequisites\": \"first_quest\", " + STONE + ", \"rewards\": "
                        + "[{\"type\": \"command\", \"params\": {\"command\": \"say hi\", \"queueIfOffline\": true}}]},"
                        + "{\"id\": \"first_quest\", " + STONE + "}]}"),
                "/quest accept --questId=gated_quest");
    }

    @Test
    void singleStringPrerequisiteStillGatesTheQuest() {
        String out = s.after("/quest accept --questId=gated_quest");
        // first_quest was never completed, so accepting gated_quest is refused.
        assertTrue(out.contains("You can't accept gated_quest."), out);
    }

    @Test
    void queueIfOfflineInNestedParamsIsKept() throws Exception {
        // The converted quest is written under the shared library's quest folder, with the id
        // turned into the file name Gated_Quest.json.
        String body = Files.readString(Path.of("mods/EltavanCommon/Quests/Gated_Quest.json"));
        // The converted key is QueueIfOffline, with its value written as the string "true".
        assertTrue(body.contains("\"QueueIfOffline\": \"true\""), body);
    }
}
