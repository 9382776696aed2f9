/*
 * Drives one session through commands and clicks that open the plugin's UI pages. Each test reads
 * back the output after a given step. The opened helper looks for the page-open log line. The
 * steps run in one fixed order, and many clicks depend on the page the previous step opened. The
 * session has no entitlements file, so the premium admin pages are checked on the free tier.
 */
package com.eltavan.mmoskilltree.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Who opens the UI pages, and where they lead. */
class PagesTest {

    /**
     * Uses an item whose type is the lamp's rub action. It follows the craft step, so the lamp in
     * hand is unstamped.
     */
    private static final String RUB_LAMP = "use {\"Type\": \"mmo_skill_lamp_rub\"}";
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // Each click targets the page opened just before it. Each "/mmoadmin" is re-issued so that
        // every admin button is clicked from a fresh AdminConfigPage.
        s = ServerSession.play("Steve",
                "/mmoxp",
                "click 1", // the class hub's Skills tile
                "click #GuideButton",
                "/mmoxp",
                "click 1",
                "click 12", // the Mining card's "View tree" button (after the menu rail's class entry)
                "/skilltree mining",
                "/skilltree nosuchskill",
                "/mmoboosts",
                "/mmoabilities",
                "/mmomastery open",
                "/mmoclass open",
                "/mmoadmin",
                "click #OpenGeneralBtn",
                "/mmoadmin",
                "click #EditCustomSkillsBtn",
                "/mmoadmin",
                "click #EditThemesBtn",
                "/mmoadmin",
                "click #EditWhiteLabelBtn",
                "/mmoadmin",
                "click #EditPresetsBtn",
                "/mmoquests",
                "/mmoachievements",
                "/mmoleaderboard",
                "craft Mmo_SkillLamp", // an unstamped lamp, in the hand
                RUB_LAMP);
    }

    /**
     * Matches the log line written when a page opens for Steve, for example "[page SkillTreePage
     * -> Steve] open".
     */
    private static boolean opened(String out, String page) {
        return out.contains("[page " + page + " -> Steve] open");
    }

    @Test
    void landingOpensClassHubThatLeadsToSkillsPageOnboardingAndSkillTree() {
        assertEquals(0, s.exitCode());
        assertTrue(opened(s.after("/mmoxp"), "ClassHubPage"), s.after("/mmoxp"));
        assertTrue(opened(s.after("click 1"), "ViewXpPage"), s.after("click 1"));
        assertTrue(opened(s.after("click #GuideButton"), "OnboardingPage"), s.after("click #GuideButton"));
        // Reached through /mmoxp and the Skills tile. The tree must open on MINING, not just open.
        String tree = s.after("click 12");
        assertTrue(tree.contains("\"Skill\": \"MINING\"") && opened(tree, "SkillTreePage"), tree);
    }

    @Test
    void skillTreeCommandOpensTreeAndRefusesUnknownSkill() {
        assertTrue(opened(s.after("/skilltree mining"), "SkillTreePage"), s.after("/skilltree mining"));
        String bad = s.after("/skilltree nosuchskill");
        // Besides the error, no "[page " line may appear, so nothing opened.
        assertTrue(bad.contains("Unknown skill: nosuchskill") && !bad.contains("[page "), bad);
    }

    @Test
    void boostsAbilitiesAndMasteryCommandsOpenTheirPages() {
        assertTrue(opened(s.after("/mmoboosts"), "BoostPage"), s.after("/mmoboosts"));
        assertTrue(opened(s.after("/mmoabilities"), "AbilityBindPage"), s.after("/mmoabilities"));
        assertTrue(opened(s.after("/mmomastery open"), "MasteryPage"), s.after("/mmomastery open"));
    }

    @Test
    void classPageOpensOnTheShippedClassPack() {
        assertTrue(opened(s.after("/mmoclass open"), "MmoClassPage"), s.after("/mmoclass open"));
    }

    @Test
    void adminPageOpensItsSubPages() {
        assertTrue(opened(s.after("/mmoadmin"), "AdminConfigPage"), s.after("/mmoadmin"));
        assertTrue(opened(s.after("click #OpenGeneralBtn"), "AdminGeneralPage"), s.after("click #OpenGeneralBtn"));
        assertTrue(opened(s.after("click #EditCustomSkillsBtn"), "CustomSkillsPage"), s.after("click #EditCustomSkillsBtn"));
        assertTrue(opened(s.after("click #EditThemesBtn"), "ThemePickerPage"), s.after("click #EditThemesBtn"));
    }

    @Test
    void premiumAdminPagesStayLockedOnTheFreeTier() {
        // The session seeds no entitlements file, so the boot log reports it missing and the
        // server is on the free tier.
        assertTrue(s.boot().contains("Entitlements file not found"), "boot");
        String whiteLabel = s.after("click #EditWhiteLabelBtn");
        // The button's handler runs, but the premium page does not open.
        assertTrue(whiteLabel.contains("editWhiteLabel") && !whiteLabel.contains("WhiteLabelConfigPage"), whiteLabel);
        String presets = s.after("click #EditPresetsBtn");
        // Presets behave the same way: editPresets runs, but ConfigPresetsPage stays closed.
        assertTrue(presets.contains("editPresets") && !presets.contains("ConfigPresetsPage"), presets);
    }

    @Test
    void companionLibraryScreensOpen() {
        assertTrue(opened(s.after("/mmoquests"), "ObjectiveBookPage"), s.after("/mmoquests"));
        assertTrue(opened(s.after("/mmoachievements"), "ObjectiveBookPage"), s.after("/mmoachievements"));
        // The quest and achievement commands share ObjectiveBookPage.
        assertTrue(opened(s.after("/mmoleaderboard"), "RecordsPage"), s.after("/mmoleaderboard"));
    }

    @Test
    void abilityHudIsShownWhenThePlayerIsReady() {
        String boot = s.boot();
        // Searching from the "shown" position requires the HUD's .ui file to be appended after the
        // HUD is shown, not before.
        int shown = boot.indexOf("[hud mmoskilltree.ability_cooldown -> Steve] shown");
        assertTrue(shown >= 0 && boot.indexOf("append Hud/MmoSkillTreeAbilityCooldown.ui", shown) > shown, boot);
    }

    @Test
    void skillLampRubRefusesALampWithNoSkills() {
        String out = s.after(RUB_LAMP);
        // With no skills on the lamp, rubbing it prints the refusal and opens no SkillLampPage.
        assertTrue(out.contains("No skills to choose.") && !out.contains("SkillLampPage"), out);
    }
}
