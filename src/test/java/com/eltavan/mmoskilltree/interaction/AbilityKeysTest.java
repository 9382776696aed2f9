package com.eltavan.mmoskilltree.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 70: abilities cast from bound keys through the shipped trigger roots and their anchor wrappers, with a
 * Magic test ability from a test pack (the gear grant of job 56 is in GuideAndBaseItemsTest).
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
                        PACK + "Server/MMOSkillTree/Abilities/test_bolt.json", BOLT),
                "/mmoability unlockall --arg1=actives",
                "/mmoability bind --arg1=1 --arg2=test_bolt",
                "pickup Rock_Stone",
                "spawn Trork_Warrior",
                "aim Trork_Warrior",
                "press Pick");
    }

    @Test
    void pressCastsTheBoundAbilityThroughItsWrapperAtTheAimedNpc() {
        assertEquals(0, s.exitCode());
        String press = s.after("press Pick");
        assertTrue(press.contains("took 10.0 Physical damage, health now 90.0"), press);
        assertTrue(press.contains("MMO_Wrapper_Test_Bolt (Dodge)") && press.contains("MMO_Trigger_Pick (Pick)"), press);
    }
}
