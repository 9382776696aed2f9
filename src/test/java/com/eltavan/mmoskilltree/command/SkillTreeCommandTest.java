/*
 * Checks /skilltree with no argument, with an unknown skill, and how tiers in an owner override
 * array take their position. The session writes an owner skill-tree file whose MINING override
 * lists two tiers that give only levelRequired, with no tier field. Both tests read the output of
 * the same bare /skilltree line.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /skilltree with no skill opens the first configured tree; an unknown skill is refused. */
class SkillTreeCommandTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // The override tiers need levels 3 and 8 and have no explicit tier field; "close" shuts
        // the tree before the unknown-skill line runs.
        s = ServerSession.play("Steve", java.util.Map.of("mods/mmoskilltree/skill-tree.json",
                        "{\"schemaVersion\": 5, \"overrides\": {\"MINING\": ["
                        + "{\"levelRequired\": 3, \"choices\": [{\"id\": \"a\", \"type\": \"BONUS_XP\", \"value\": 7},"
                        + " {\"id\": \"b\", \"type\": \"BONUS_XP\", \"value\": 8}]},"
                        + " {\"levelRequired\": 8, \"choices\": [{\"id\": \"c\", \"type\": \"BONUS_XP\", \"value\": 9}]}]}}"),
                "/skilltree", "close", "/skilltree nosuch");
    }

    @Test
    void noSkillOpensTheFirstConfiguredTreeAndAnUnknownOneIsRefused() {
        String opened = s.after("/skilltree");
        // MINING is the only configured override, so it is the tree opened when no skill is named.
        assertTrue(opened.contains("[page SkillTreePage -> Steve] open") && opened.contains("#SkillName.TextSpans = \"Mining"), opened);
        assertTrue(s.after("/skilltree nosuch").contains("Unknown skill: nosuch. Use /skilltree for a list."), s.after("/skilltree nosuch"));
    }

    @Test
    void arrayOverridesWithoutTierTakeTheirIndex() {
        String opened = s.after("/skilltree");
        // Each tier without a tier field takes its array position, so index 0 shows level 3 and
        // index 1 shows level 8.
        assertTrue(opened.contains("#TiersList[0] #TierXp.TextSpans = \"Level 3\""), opened);
        assertTrue(opened.contains("#TiersList[1] #TierXp.TextSpans = \"Level 8\""), opened);
    }
}
