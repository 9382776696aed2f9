/*
 * One session awards XP under a pack rule, edits that rule on the admin page, then awards again;
 * the single test compares the two payouts.
 */
package com.eltavan.mmoskilltree.asset;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A pack world rule edited on the admin World Rules page replaces the pack's value in what the game pays. */
class WorldRulesEditTest {

    /**
     * One constant serves as both the played line and the lookup key, so the two cannot drift
     * apart.
     */
    private static final String AWARD = "/mmoawardxp Steve mining 10";
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve", Map.of(
                        "mods/TestPack/manifest.json", "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        "mods/TestPack/Server/MMOSkillTree/WorldRules/Pack_Double.json",
                        "{\"Where\": {\"Match\": [\"*\"]}, \"Rules\": {\"XpMultiplier\": 2.0}}"),
                AWARD,
                "/mmoadmin",
                "click #EditWorldRulesBtn",
                "click 2",   // the rule row's Edit
                "type #XpMultField 3",
                "click #SaveRuleBtn",
                "close",
                "/mmoawardxp Steve excavation 10");
    }

    @Test
    void editedPackRuleChangesTheXpPaid() {
        // 10 XP times the pack's XpMultiplier 2.0 gives +20.
        assertTrue(s.after(AWARD).contains("#Gained.TextSpans = \"+20\""), s.after(AWARD));
        String saved = s.after("click #SaveRuleBtn");
        assertTrue(saved.contains("Saved pack_double.") && !saved.contains("#RulesList[1]"), saved);
        String after = s.after("/mmoawardxp Steve excavation 10");
        // After the edit, 10 XP times 3 gives +30; using excavation keeps this line's text
        // distinct from AWARD for lookup.
        assertTrue(after.contains("#Gained.TextSpans = \"+30\""), after);
    }
}
