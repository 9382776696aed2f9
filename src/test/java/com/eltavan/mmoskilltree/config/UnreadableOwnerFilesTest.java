/*
 * Checks that owner config files which fail to parse stay byte for byte on disk, both through the
 * boot-time drop-table fold and through a later save from the admin pages. Two of the files stop
 * partway through a JSON object, so they cannot parse. A third, valid luck-loot file is present
 * alongside them. The session opens the custom-skills editor and presses its set-default button
 * before the file contents are compared.
 */
package com.eltavan.mmoskilltree.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Owner files that fail to load are left as they are on disk: by the boot's drop-table fold and by a later save. */
class UnreadableOwnerFilesTest {

    private static final String DIR = "mods/mmoskilltree/";
    /**
     * Stops right after "Chance": inside an open object, so the fold cannot read this file.
     */
    private static final String BONUS_DROPS = "{\"schemaVersion\": 1, \"drops\": {\"stone_gold\": {\"Chance\": ";
    /**
     * Stops partway through the first skill object, so the custom-skills load fails.
     */
    private static final String CUSTOM_SKILLS = "{\"schemaVersion\": 1, \"skills\": [{\"id\": \"TINKERING\", ";

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve", Map.of(
                        DIR + "bonus-drops.json", BONUS_DROPS,
                        DIR + "luck-loot.json", "{\"schemaVersion\": 3, \"luckLootTable\": {\"Rock_Stone\":"
                                + " {\"Loot\": {\"Lootables\": [\"Test_Table\"]}}}}",
                        DIR + "custom-skills.json", CUSTOM_SKILLS),
                "/mmoadmin",
                "click #EditCustomSkillsBtn",
                "click #SetDefaultBtn");
    }

    @Test
    void unreadableBonusDropsFileIsNotOverwrittenByTheFold() throws Exception {
        assertEquals(0, s.exitCode());
        // An exact string match shows the fold wrote nothing to the unreadable file.
        assertEquals(BONUS_DROPS, Files.readString(Paths.get(DIR + "bonus-drops.json")));
        // The readable luck-loot file is only checked for existence here, next to the unreadable
        // bonus-drops file.
        assertTrue(Files.exists(Paths.get(DIR + "luck-loot.json")));
    }

    @Test
    void unreadableCustomSkillsFileIsNotOverwrittenByASave() throws Exception {
        // The custom-skills page is still showing after the click, and the file keeps its
        // unreadable content even though the save path ran.
        assertTrue(s.after("click #SetDefaultBtn").contains("CustomSkillsPage"), s.after("click #SetDefaultBtn"));
        assertEquals(CUSTOM_SKILLS, Files.readString(Paths.get(DIR + "custom-skills.json")));
    }
}
