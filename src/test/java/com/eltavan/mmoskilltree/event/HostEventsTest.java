/*
 * Runs a session with a small test pack, an owner bonus-drops file and an example plug-in loaded
 * by class name. It checks that host events reach the mod and that the mod's events reach other
 * plug-ins. The script awards 20000 Mining XP, which the later /xplevel check reads back. It
 * claims a reward through the Skills page, eats bread, falls, then binds and casts the heal
 * ability. Game-mode changes come between the bind and the cast, and the closing wait lets the
 * heal ticks run.
 */
package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the host events reach, through a tiny test pack (a consumable item, a heal-over-time ability, an
 * achievement for eating) and an owner bonus-drops row, with the example plug-in loaded: a command-reward claim
 * (the server's /give), a fall, heal over time under wait, /gamemode, eating, the owner layer applied at boot,
 * and API listeners and cast events heard by another plug-in.
 */
class HostEventsTest {

    private static final String PACK = "mods/TestPack/";
    /**
     * Fully qualified name of the example plug-in that playWithPlugins loads next to the mod.
     */
    private static final String EXAMPLE = "com.eltavan.examples.XpWatcherPlugin";
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // The 20000 XP award comes first so the Mining rewards page has something to claim, and
        // the later /xplevel line reads the same total.
        s = ServerSession.playWithPlugins("Steve", List.of(EXAMPLE), Map.of(
                        PACK + "manifest.json", "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        PACK + "Server/Item/Items/Food_Bread.json", "{\"Consumable\": true}",
                        PACK + "Server/EltavanCommon/Achievements/Pack_Eater.json",
                        "{\"Text\": {\"DisplayName\": \"Pack Eater\"}, \"Listing\": {\"Category\": \"misc\"},"
                                + " \"Criteria\": {\"bread\": {\"Kind\": \"CONSUME_ITEM\", \"Target\": \"Food_Bread\"}}}",
                        PACK + "Server/MMOSkillTree/Abilities/test_mend.json",
                        "{\"Body\": {\"Interactions\": [{\"Type\": \"MmoHeal\", \"PerTick\": 5,"
                                + " \"IntervalMs\": 1000, \"DurationMs\": 4000}]}}",
                        "mods/mmoskilltree/bonus-drops.json",
                        "{\"schemaVersion\": 1, \"drops\": {\"stone_gold\": {\"When\": {\"Kind\": \"BREAK_BLOCK\","
                                + " \"Match\": \"Rock_Stone\"}, \"Chance\": {\"Base\": 100}, \"Loot\": {\"Rolls\":"
                                + " [{\"Grants\": {\"Items\": [{\"Item\": \"Ore_Gold\", \"Count\": 1}]}}]}}}}"),
                "/mmoawardxp Steve mining 20000",
                "/mmoxp",
                "click 1", // the class hub's Skills tile
                "click #SkillGrid[1] #RewardsBtn",
                "click #Page #ActionPrimary",
                "hold Ingredient_Bar_Iron",
                "/xplevel MINING",
                "pickup Food_Bread 2",
                "consume Food_Bread",
                "fall 10",
                "/mmoability unlockall",
                "/mmoability bind --arg1=1 --arg2=test_mend",
                "/mmoability input --arg1=1 --arg2=P",
                "/gamemode creative",
                "/gamemode adventure",
                "/mmoability use --arg1=test_mend",
                "wait 5");
    }

    @Test
    void claimedItemRewardArrivesThroughTheServersGive() {
        assertEquals(0, s.exitCode());
        String claim = s.after("click #Page #ActionPrimary");
        // The claim is handed out by running the server's own give command, whose reply names the
        // 5 iron bars.
        assertTrue(claim.contains("Gave 5 x Ingredient_Bar_Iron to Steve"), claim);
        assertTrue(s.after("hold Ingredient_Bar_Iron").contains("holds ItemStack[Ingredient_Bar_Iron x5]"),
                s.after("hold Ingredient_Bar_Iron"));
    }

    @Test
    void eatingAConsumableAdvancesAConsumeObjective() {
        assertTrue(s.after("consume Food_Bread").contains("Achievement unlocked: pack_eater for Steve"),
                s.after("consume Food_Bread"));
    }

    @Test
    void fallDamageGivesAcrobaticsXp() {
        String fall = s.after("fall 10");
        // A fall of 10 is reported as 35.0 Fall damage and gives 50 Acrobatics XP.
        assertTrue(fall.contains("took 35.0 Fall damage") && fall.contains("Steve gained 50 ACROBATICS XP"), fall);
    }

    @Test
    void gameModeChangeReconcilesTheAbilityKeys() {
        assertTrue(s.after("/gamemode creative").contains("Steve now claims no ability input"), s.after("/gamemode creative"));
        // Slot 1 was given an input override earlier; creative mode drops every claimed input, and
        // adventure mode claims the bound one again.
        assertTrue(s.after("/gamemode adventure").contains("Steve now claims [Pick]"), s.after("/gamemode adventure"));
    }

    @Test
    void healOverTimeRaisesHealthWhileTheWorldRuns() {
        String waited = s.after("wait 5");
        // The fall left 65 health; the heal adds 5 a second, four times.
        assertTrue(waited.contains("Steve's health 70.0") && waited.contains("Steve's health 85.0"), waited);
    }

    @Test
    void ownerBonusDropRowIsAppliedAtBoot() {
        // The shipped count is 0 because the test pack defines no drops, so the single folded row
        // comes from the owner file.
        assertTrue(s.boot().contains("Bonus-drop layer: folded 1 row(s) from 0 shipped + 1 owner override(s)"), s.boot());
    }

    @Test
    void anotherPlugInHearsXpAndCastsAndReadsALevel() {
        assertTrue(s.after("/mmoawardxp Steve mining 20000").contains("[XpWatcher] Steve gained 20000 MINING XP"),
                s.after("/mmoawardxp Steve mining 20000"));
        // 20000 Mining XP comes out as level 11 through the mod's level reading.
        assertTrue(s.after("/xplevel MINING").contains("MINING: level 11, 20000 XP"), s.after("/xplevel MINING"));
        String cast = s.after("/mmoability use --arg1=test_mend");
        // The plug-in must hear both the cast and its successful resolution for the one use of
        // test_mend.
        assertTrue(cast.contains("[XpWatcher] ability cast: test_mend")
                && cast.contains("[XpWatcher] ability resolved: test_mend (success)"), cast);
    }
}
