package com.eltavan.mmoskilltree.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 70 (abilities cast from bound keys through the shipped trigger roots and their anchor wrappers) and 56
 * (gear ability modifiers: the shipped Mithril Staff grant), with two Magic test abilities from a test pack.
 */
class AbilityKeysTest {

    private static final String PACK = "mods/TestPack/";
    private static final String BOLT = "{\"Cooldown\": {\"Ms\": 3000}, \"XpRouting\": {\"Skills\": [\"MAGIC\"]},"
            + " \"Body\": {\"Interactions\": [{\"Type\": \"MmoSelect\", \"Ray\": {\"Distance\": 20},"
            + " \"HitEntity\": [{\"Interactions\": [{\"Type\": \"MmoDamage\", \"Amount\": 10}]}]}]}}";
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve", Map.of(
                        PACK + "manifest.json", "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        PACK + "Server/MMOSkillTree/Abilities/test_bolt.json", BOLT,
                        PACK + "Server/MMOSkillTree/Abilities/test_bolt_two.json", BOLT,
                        PACK + "Server/Item/Items/Weapon_Staff_Mithril.json", "{\"Weapon\": {}}"),
                "/mmoability unlockall --arg1=actives",
                "/mmoability bind --arg1=1 --arg2=test_bolt",
                "/mmoability bind --arg1=3 --arg2=test_bolt_two",
                "pickup Rock_Stone",
                "pickup Weapon_Staff_Mithril",
                "spawn Trork_Warrior",
                "aim Trork_Warrior",
                "press Pick",
                "hold Weapon_Staff_Mithril",
                "press Ability4");
    }

    @Test
    void pressCastsTheBoundAbilityThroughItsWrapperAtTheAimedNpc() {
        assertEquals(0, s.exitCode());
        String press = s.after("press Pick");
        assertTrue(press.contains("took 10.0 Physical damage, health now 90.0"), press);
        assertTrue(press.contains("MMO_Wrapper_Test_Bolt (Dodge)") && press.contains("MMO_Trigger_Pick (Pick)"), press);
    }

    @Test
    void holdingTheGrantItemShortensAMagicCooldown() {
        assertTrue(s.after("press Pick").contains("#MmoPip6 #Cooldown.TextSpans = \"3s\""), s.after("press Pick"));
        String press = s.after("press Ability4");
        assertTrue(press.contains("health now 80.0"), press);
        assertTrue(press.contains("#MmoPip8 #Cooldown.TextSpans = \"2s\""), press);
    }
}
