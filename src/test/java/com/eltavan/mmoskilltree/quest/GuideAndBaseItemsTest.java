package com.eltavan.mmoskilltree.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * From a bare start: talking to the placed guide NPC opens Mmo_Hub_Intro (and meets the guide of
 * meet_at_the_temple), its choice opens the hub, whose guide button leads through the onboarding to the dialogue
 * again; and the Mithril Staff, an item of the server's own base assets, carries the shipped gear grant.
 */
class GuideAndBaseItemsTest {

    private static final String NEXT = "click #NextBtn";
    private static final int STEPS = 12; // 10 x Next, Finish, Continue
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // The quest is accepted before the guide is spoken to, so the interaction counts toward
        // its objective, shown as 1 / 1.
        List<String> lines = new ArrayList<>(List.of(
                "/quest accept --questId=meet_at_the_temple",
                "spawn Mmo_Hub",
                "/mmonpc place --role=Mmo_Hub --dialogue=Mmo_Hub_Intro",
                "interact Mmo_Hub",
                "/quest status",
                "click #Options[0]",
                "click #GuideButton"));
        // The count must equal the onboarding's length. With fewer clicks the dialogue never
        // reopens for the last assertion.
        lines.addAll(Collections.nCopies(STEPS, NEXT));
        // The abilities are unlocked and bound before the staff is picked up and held. The
        // cooldown read at Ability4 therefore reflects the held staff.
        lines.addAll(List.of(
                "/mmoability unlockall",
                "/mmoability bind --arg1=1 --arg2=fireball",
                "/mmoability bind --arg1=3 --arg2=arcane_missiles",
                "press Pick",
                "pickup Weapon_Staff_Mithril",
                "hold Weapon_Staff_Mithril",
                "press Ability4"));
        s = ServerSession.play("Steve", lines.toArray(String[]::new));
    }

    @Test
    void talkingToTheGuideOpensTheDialogueWhoseChoiceOpensTheHubAndOnboardingHandsBack() {
        assertEquals(0, s.exitCode());
        String talk = s.after("interact Mmo_Hub");
        assertTrue(talk.contains("[page DialoguePage -> Steve] open") && talk.contains("Show me the hub."), talk);
        assertTrue(s.after("/quest status").contains("Talk to the guide  ( 1 / 1 )"), s.after("/quest status"));
        assertTrue(s.after("click #Options[0]").contains("[page MmoHubPage -> Steve] open"), s.after("click #Options[0]"));
        assertTrue(s.after("click #GuideButton").contains("[page OnboardingPage -> Steve] open"));
        // This reads the output after the twelfth Next click, the Continue step that hands back to
        // the dialogue.
        assertTrue(s.after(NEXT, STEPS).contains("[page DialoguePage -> Steve] open"), s.after(NEXT, STEPS));
    }

    @Test
    void theBaseStaffShortensAMagicCooldownThroughTheShippedGrant() {
        // The 6s value is read before the staff is picked up. The 5s value, read while the staff
        // is held, is credited to the shipped grant.
        assertTrue(s.after("press Pick").contains("#MmoPip6 #Cooldown.TextSpans = \"6s\""), s.after("press Pick"));
        assertTrue(s.after("press Ability4").contains("#MmoPip8 #Cooldown.TextSpans = \"5s\""), s.after("press Ability4"));
    }
}
