/*
 * Every test in this class reads one shared session, played once in the setup: a pack is written
 * under mods/TestPack, the scripted lines run in order against it, and each test looks up what the
 * server printed after given lines. The tests only read that record, so their order does not
 * matter. The script sets owner overrides and then removes them, and later checks compare the
 * first and second output of the repeated list line to see which layer wins before and after.
 */
package com.eltavan.mmoskilltree.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Asset reload folds, the MMO JSON asset stores and shared-schema achievements, through one
 * tiny pack in mods/TestPack: an XP map, a Control file replacing the built-in XP maps, and a shared achievement
 * (beside the two the plug-in ships).
 */
class AssetPackTest {

    /**
     * ServerSession wipes mods and universe before writing these files, so the pack is the only
     * one present besides what the plug-in ships.
     */
    private static final String PACK = "mods/TestPack/";
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // Lookups key on the exact line text, so "/mmoconfig list --args=mining" is read by
        // occurrence: 1 after the config reload, 2 after the overrides were set and removed.
        s = ServerSession.play("Steve", Map.of(
                        PACK + "manifest.json",
                        "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        PACK + "Server/MMOSkillTree/XpMaps/TestXp.json",
                        "{\"Payload\": {\"MINING\": {\"Rock_Stone\": 77}}}",
                        PACK + "Server/MMOSkillTree/Control/TestControl.json",
                        "{\"XpMaps\": \"replace\"}",
                        PACK + "Server/MMOSkillTree/CommandRewards/TestRewards.json",
                        "{\"Payload\": {\"MINING\": {\"2\": [{\"command\": \"/say PackReward {player}\","
                                + " \"autoClaim\": true}]}}}",
                        PACK + "Server/EltavanCommon/Achievements/Pack_Stonebreaker.json",
                        "{\"Text\": {\"DisplayName\": \"Pack Stonebreaker\"},"
                                + " \"Listing\": {\"Category\": \"gathering\"},"
                                + " \"Criteria\": {\"stone\": {\"Kind\": \"BREAK_BLOCK\", \"Target\": \"Rock_Stone\"}}}"),
                "break Rock_Stone",
                "break Rock_Calcite 0 63 2",
                "/mmopacks",
                "/mmoachievements",
                "/mmoconfig reload",
                "/mmoconfig list --args=mining",
                "/mmoconfig achievement --args=reload",
                "/mmoconfig mining --args=Rock_Stone|5",
                "/mmoconfig remove --args=mining|Rock_Stone",
                "/mmoconfig mining --args=Rock_Calcite|9",
                "/mmoconfig remove --args=mining|Rock_Calcite",
                "/mmoconfig list --args=mining",
                "/mmoconfig reloaddefaults",
                "/mmoawardxp Steve mining 500");
    }

    @Test
    void packXpMapSetsTheXpOfABreakAndOutlivesAConfigReload() {
        // Zero means the appended stop ended the server normally.
        assertEquals(0, s.exitCode());
        String broke = s.after("break Rock_Stone");
        // The +77 is the pack's MINING entry for Rock_Stone, not the built-in value.
        assertTrue(broke.contains("#Gained.TextSpans = \"+77\""), "built-in Rock_Stone XP is 3: " + broke);
        // The first list comes after "/mmoconfig reload" and shows the pack's integer 77 printed
        // as 77.0.
        assertTrue(s.after("/mmoconfig list --args=mining").contains("Rock_Stone -> 77.0 XP"),
                s.after("/mmoconfig list --args=mining"));
    }

    @Test
    void controlReplaceDropsTheBuiltInXpMapOfTheSkill() {
        String broke = s.after("break Rock_Calcite 0 63 2");
        // Requiring the event's completion line shows the break was handled, so a missing #Gained
        // means no XP was paid rather than no event.
        assertTrue(broke.contains("BreakBlockEvent done"), broke);
        assertFalse(broke.contains("#Gained"), "built-in Rock_Calcite XP still credited: " + broke);
        assertFalse(s.after("/mmoconfig list --args=mining").contains("Rock_Calcite"),
                s.after("/mmoconfig list --args=mining"));
    }

    @Test
    void packsCommandListsThePackWithItsStoreCounts() {
        String packs = s.after("/mmopacks");
        assertTrue(packs.contains("Tester:TestPack (v1.0.0)"), packs);
        // The count is 1 because the pack holds a single file under XpMaps.
        assertTrue(packs.contains("XP Maps: 1"), packs);
    }

    @Test
    void sharedSchemaAchievementIsFoldedListedAndUnlocked() {
        // Three is the two shipped achievements plus the pack's one.
        assertTrue(s.boot().contains("Shared-schema achievement layer applied (3 achievements)"), s.boot());
        assertTrue(s.after("/mmoachievements").contains("#Title.TextSpans = \"Pack Stonebreaker\""),
                s.after("/mmoachievements"));
        // The same Rock_Stone break that pays 77 XP meets the BREAK_BLOCK criterion; the id is
        // expected in lower case.
        assertTrue(s.after("break Rock_Stone").contains("Achievement unlocked: pack_stonebreaker for Steve"),
                s.after("break Rock_Stone"));
        assertTrue(s.after("/mmoconfig achievement --args=reload").contains("reloaded (3 achievements)"),
                s.after("/mmoconfig achievement --args=reload"));
    }

    @Test
    void packCommandRewardOutlivesReloadDefaults() {
        String award = s.after("/mmoawardxp Steve mining 500");
        // 500 XP lifts Mining to level 2, which fires the pack's auto-claimed level-2 reward with
        // {player} filled in as Steve, even after reloaddefaults.
        assertTrue(award.contains("Mining reached level 2!") && award.contains("PackReward Steve"), award);
    }

    @Test
    void removingAnOwnerOverrideFallsBackToThePackLayer() {
        // Both overrides, 5 and 9, are gone by now: Rock_Stone falls back to the pack's 77, and
        // Rock_Calcite stays absent because the Control file replaced the built-in map.
        String list = s.after("/mmoconfig list --args=mining", 2);
        assertTrue(list.contains("Rock_Stone -> 77.0 XP"), "pack value not restored: " + list);
        assertFalse(list.contains("Rock_Calcite"), "replaced built-in value restored: " + list);
    }
}
