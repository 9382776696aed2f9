/*
 * Gives the player a 500-XP lamp with one pick, holds it and rubs it to open the lamp page. The
 * script then picks Mining and confirms twice. The test checks each step's output, the Mining
 * card's XP and that the lamp is gone. The first confirm only arms the rub and the second pays it,
 * so the click order in the script matters.
 */
package com.eltavan.mmoskilltree.interaction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rubbing a Skill Lamp opens the pick page; two confirms pay the picked skill and spend the lamp. */
class SkillLampTest {

    /**
     * The same rub interaction that opens the lamp page for the held lamp.
     */
    private static final String RUB = "use {\"Type\":\"mmo_skill_lamp_rub\"}";
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "/mmolamp give Steve 500 --picks=1",
                "hold Mmo_SkillLamp",
                RUB,
                "click 2",   // the first card's pick binding (after close, confirm): Mining
                "click 1",   // confirm: arms only
                "click 1",   // confirm again: rubs
                "/mmoxp",
                "click 1", // the class hub\'s Skills tile
                "hold Mmo_SkillLamp");
    }

    @Test
    void rubbingLampPicksSkillConfirmsTwiceAndGrantsXp() {
        // The first hold shows the lamp in hand. The second, after the rub, finds none.
        assertTrue(s.after("hold Mmo_SkillLamp").contains("Steve holds ItemStack[Mmo_SkillLamp"), s.after("hold Mmo_SkillLamp"));
        assertTrue(s.after(RUB).contains("[page SkillLampPage -> Steve] open"), s.after(RUB));
        // The pick click records MINING as the chosen value, and the count shows the single
        // allowed pick used.
        assertTrue(s.after("click 2").contains("\"Value\": \"MINING\"") && s.after("click 2").contains("1 of 1 chosen"),
                s.after("click 2"));
        String firstConfirm = s.after("click 1", 1);
        assertTrue(firstConfirm.contains("Confirm to use the lamp"), firstConfirm);
        // An armed confirm must not pay anything yet.
        assertFalse(firstConfirm.contains("Gave 500 XP"), firstConfirm);
        // The second confirm pays 500 XP to Mining and closes the lamp page.
        String secondConfirm = s.after("click 1", 2);
        assertTrue(secondConfirm.contains("Gave 500 XP to Mining.") && secondConfirm.contains("[page SkillLampPage -> Steve] closed"),
                secondConfirm);
        // The third click 1 is the hub's Skills tile, where the Mining card now shows the 500 XP
        // paid.
        assertTrue(s.after("click 1", 3).contains("#SkillGrid[1] #CardXpText.TextSpans = \"500 "), s.after("click 1", 3));
        // The lamp was spent by the rub, so holding it again fails.
        assertTrue(s.after("hold Mmo_SkillLamp", 2).contains("has no Mmo_SkillLamp"), s.after("hold Mmo_SkillLamp", 2));
    }
}
