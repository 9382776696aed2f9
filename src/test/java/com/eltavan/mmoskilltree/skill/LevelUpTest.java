/*
 * Drives mining through several level-ups with repeated XP awards, plus one large archery award
 * and one large award to a custom skill with a max level of 3. The tests read the level-up notices
 * from the output of those commands.
 */
package com.eltavan.mmoskilltree.skill;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The level-up pipeline on an XP award that crosses a level. */
class LevelUpTest {

    /**
     * AWARD runs seven times in the script: once before the 1000 award and six times after it.
     */
    private static final String AWARD = "/mmoawardxp Steve mining 500";

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // TINKERING is declared with maxLevel 3, so the award of 100000 XP should stop it there.
        s = ServerSession.play("Steve", Map.of("mods/mmoskilltree/custom-skills.json",
                        "{\"schemaVersion\": 1, \"skills\": [{\"id\": \"TINKERING\", \"displayName\": \"Tinkering\","
                                + " \"category\": \"MISC\", \"maxLevel\": 3}]}"),
                AWARD, "/mmoawardxp Steve mining 1000", AWARD, AWARD, AWARD, AWARD, AWARD, AWARD,
                "/mmoawardxp Steve archery 4000", "/mmoawardxp Steve tinkering 100000");
    }

    /** The level-up notice for a level, from any of the awards. */
    private static String notice(int level) {
        // Collects the output of the 1000 award and of the AWARD runs 2 to 7. The first AWARD is
        // left out; its level-2 notice is checked on its own.
        StringBuilder sb = new StringBuilder(s.after("/mmoawardxp Steve mining 1000"));
        for (int i = 2; i <= 7; i++) sb.append(s.after(AWARD, i));
        String all = sb.toString();
        // The first line announcing the wanted level wins. When none does, the error carries all
        // the collected output.
        return Arrays.stream(all.split("\n")).filter(l -> l.contains("Mining reached level " + level + "!"))
                .findFirst().orElseThrow(() -> new AssertionError("no level-up to " + level + ": " + all));
    }

    @Test
    void firstAwardThatCrossesLevelsShowsFirstGainAndTheLevelUp() {
        String first = s.after(AWARD, 1);
        assertTrue(first.contains("first Mining XP") && first.contains("Mining reached level 2!"), first);
        String archery = s.after("/mmoawardxp Steve archery 4000");
        // A 4000-XP archery award jumps straight to level 5, which is a reward level, so the
        // notice names an unlock.
        assertTrue(archery.contains("first Archery XP") && archery.contains("Archery reached level 5! | Reward unlocked"), archery);
    }

    @Test
    void crossingALevelAnnouncesTheLevelUp() {
        assertTrue(s.after("/mmoawardxp Steve mining 1000").contains("Mining reached level"));
    }

    @Test
    void onlyATreeRewardLevelNamesAnUnlock() {
        // Level 5 carries a tree reward and level 4 does not, so only the level-5 line names an
        // unlock.
        assertTrue(notice(5).contains("Reward unlocked"), notice(5));
        assertFalse(notice(4).contains("Reward unlocked"), notice(4));
    }

    @Test
    void customSkillStopsAtTheMaxLevelItsFileSets() {
        String award = s.after("/mmoawardxp Steve tinkering 100000");
        assertTrue(award.contains("Tinkering reached level 3!"), award);
        // Reaching 3 but not 4 shows that the file's maxLevel caps the level even though the XP
        // would go higher.
        assertFalse(award.contains("Tinkering reached level 4!"), award);
    }
}
