/*
 * Plays one scripted admin session as Steve, then reads three saved config files once, so each
 * test checks either one command's captured output or a value that reached disk. The order of the
 * script matters. The first Rock_Stone break comes after the 77 XP override and the second after
 * the disable, so the two break outputs show the two states. Refused inputs (Ore_Bad_|lots, scale
 * -2, language xx, the LEFT anchor) are placed between accepted ones, so a test can check both the
 * refusal message and that the saved value was left unchanged.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin page, XP tables, global leveling settings and the quest HUD layout. */
class AdminConfigTest {

    private static ServerSession s;
    /**
     * Parsed JSON keyed by file name. It is filled once in play() after the whole script has run,
     * so every test sees the files as the last command left them.
     */
    private static final java.util.Map<String, JsonObject> files = new java.util.HashMap<>();

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "/mmoadmin",
                "close",
                "pickup Tool_Pickaxe_Crude",
                "/mmoconfig mining --args=Rock_Stone|77",
                "break Rock_Stone",
                "/mmoconfig disable --args=mining|Rock_Stone",
                "break Rock_Stone",
                "/mmoconfig mining --args=Ore_Test_|50",
                "/mmoconfig mining --args=Ore_Bad_|lots",
                "/mmoconfig diff --args=mining",
                "/mmoconfig blacklist --args=add|Dummy",
                "/mmoconfig basexp --args=500",
                "/mmoconfig scale --args=-2",
                "/mmoconfig restedxp --args=percent",
                "/mmoconfig language --args=xx",
                "/mmoconfig resetrewards --args=Nobody",
                "/mmoconfig questhud --args=off",
                "/mmoconfig questhud --args=BOTTOM|700|120",
                "/mmoconfig questhud --args=LEFT|1|2");
        // A missing or malformed file makes readString or the parse throw inside @BeforeAll, which
        // fails every test in the class rather than just one.
        for (String name : new String[] {"xp-maps.json", "skill-config.json", "hud-layout.json"}) {
            files.put(name, JsonParser.parseString(Files.readString(Paths.get("mods/mmoskilltree", name))).getAsJsonObject());
        }
    }

    private static JsonObject file(String name) {
        return files.get(name);
    }

    @Test
    void adminCommandOpensAdminConfigPage() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after("/mmoadmin").contains("[page AdminConfigPage -> Steve] open"), s.after("/mmoadmin"));
    }

    @Test
    void xpOverrideAndDisableChangeBreakXpAndAreSaved() throws Exception {
        assertTrue(s.after("break Rock_Stone", 1).contains("#Name.TextSpans = \"Mining\""), s.after("break Rock_Stone", 1));
        // The second break follows the disable command, so no Mining XP popup may appear in its
        // output.
        assertFalse(s.after("break Rock_Stone", 2).contains("Mining"), s.after("break Rock_Stone", 2));
        assertTrue(s.after("/mmoconfig diff --args=mining").contains("Ore_Test_"));
        JsonObject mining = file("xp-maps.json").getAsJsonObject("xpMaps").getAsJsonObject("MINING");
        assertEquals(50.0, mining.get("Ore_Test_").getAsDouble());
        // The disable is saved as -1 under Rock_Stone, replacing the 77 written by the earlier
        // override.
        assertEquals(-1.0, mining.get("Rock_Stone").getAsDouble());
        // The non-numeric value "lots" is refused, so no Ore_Bad_ key is written at all.
        assertFalse(mining.has("Ore_Bad_"), mining.toString());
        assertTrue(s.after("/mmoconfig mining --args=Ore_Bad_|lots").contains("Invalid XP value: lots"));
    }

    @Test
    void combatBlacklistEntryIsSaved() throws Exception {
        assertTrue(file("skill-config.json").getAsJsonArray("combatXpEntityBlacklist").toString().contains("\"Dummy\""));
    }

    @Test
    void globalLevelingSettingsAreSavedAndBadValuesRefused() throws Exception {
        JsonObject cfg = file("skill-config.json");
        assertEquals(500, cfg.get("baseXpPerLevel").getAsInt());
        assertEquals("percent", cfg.get("restedXpMode").getAsString().toLowerCase());
        assertTrue(s.after("/mmoconfig scale --args=-2").contains("Scale multiplier must be positive"));
        // Because -2 was refused, the saved multiplier must still be 200.0.
        assertEquals(200.0, cfg.get("levelScaleMultiplier").getAsDouble());
        assertTrue(s.after("/mmoconfig language --args=xx").contains("Unknown language: xx"));
        assertTrue(s.after("/mmoconfig resetrewards --args=Nobody").contains("Player not found or not online: Nobody"));
    }

    @Test
    void questHudLayoutIsSavedAndBadAnchorRefused() throws Exception {
        JsonObject hud = file("hud-layout.json");
        JsonObject pos = hud.getAsJsonObject("positions").getAsJsonObject("mmoskilltree:quest_tracker");
        assertEquals("BOTTOM", pos.get("anchorEdge").getAsString());
        assertEquals(700, pos.get("offsetX").getAsInt());
        assertEquals(120, pos.get("offsetY").getAsInt());
        // The tracker stays disabled even though the BOTTOM|700|120 command ran after "off", so
        // position and enabled state are saved separately.
        assertFalse(hud.getAsJsonObject("enabled").get("mmoskilltree:quest_tracker").getAsBoolean());
        // LEFT is refused, which is why the saved anchor checked above is still BOTTOM.
        assertTrue(s.after("/mmoconfig questhud --args=LEFT|1|2").contains("Invalid anchor 'LEFT'"));
    }
}
