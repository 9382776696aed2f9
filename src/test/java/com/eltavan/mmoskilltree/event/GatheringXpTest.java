/*
 * Checks block breaking with and without a tool requirement, and the XP reactions to crafting,
 * placing, picking up and killing. The first break runs before requirements are enabled in the
 * admin editor and earns Mining XP. After that, a bare-handed break is cancelled and credits
 * nothing, and a break after crafting a pickaxe completes. Each test reads the recorded output of
 * its own script line.
 */
package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The block-break requirement gate and gather/craft/build/kill reactions. */
class GatheringXpTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // The two later breaks give different coordinates, so their lines differ and each one's
        // output can be read separately.
        s = ServerSession.play("Steve",
                "break Rock_Stone",
                "/mmoadmin",
                "click #EditActionReqsBtn",
                "click #ToggleEnabled",
                "close",
                "break Rock_Stone 0 63 2",
                "craft Tool_Pickaxe_Crude",
                "break Rock_Stone 0 63 3",
                "place Rock_Stone",
                "pickup Plant_Fruit_Apple",
                "kill Trork_Warrior");
    }

    @Test
    void breakingABlockGivesMiningXp() {
        assertTrue(s.after("break Rock_Stone").contains("first Mining XP"), s.after("break Rock_Stone"));
    }

    @Test
    void enabledToolRequirementRefusesBareHandedBreakAndCreditsNothing() {
        String refused = s.after("break Rock_Stone 0 63 2");
        // The refusal names the required tool prefix from the default requirement that the toggle
        // switched on.
        assertTrue(refused.contains("You need Tool_Pickaxe_ to break this"), refused);
        assertTrue(refused.contains("BreakBlockEvent cancelled"), refused);
        // A cancelled break must grant no XP at all, so no gain entry may appear.
        assertFalse(refused.contains("#Gained"), "a refused break was credited: " + refused);
    }

    @Test
    void requirementMetWithPickaxeInHand() {
        String done = s.after("break Rock_Stone 0 63 3");
        // After the pickaxe is crafted, the same kind of break completes and is credited to
        // Mining.
        assertTrue(done.contains("BreakBlockEvent done") && done.contains("\"Mining\""), done);
    }

    @Test
    void craftingPlacingPickingUpAndKillingGiveTheirSkillsXp() {
        assertTrue(s.after("craft Tool_Pickaxe_Crude").contains("first Crafting XP"), s.after("craft Tool_Pickaxe_Crude"));
        assertTrue(s.after("place Rock_Stone").contains("first Building XP"), s.after("place Rock_Stone"));
        assertTrue(s.after("pickup Plant_Fruit_Apple").contains("first Harvesting XP"), s.after("pickup Plant_Fruit_Apple"));
    }

    @Test
    void killingAMobGivesKillXp() {
        String kill = s.after("kill Trork_Warrior");
        assertTrue(kill.contains("Trork_Warrior died"), kill);
        // The last gain entry must come after the death line, so the XP is tied to the kill rather
        // than to the hits before it.
        assertTrue(kill.lastIndexOf("#Gained") > kill.indexOf("Trork_Warrior died"), "no kill XP after the death: " + kill);
    }
}
