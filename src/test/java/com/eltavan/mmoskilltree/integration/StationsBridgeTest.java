package com.eltavan.mmoskilltree.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.host.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 85: integrations resolve with the sister plug-in RpgStations loaded (its stand-in ships a
 * Quarry station posting 25 mining XP a cycle on channel mmoskilltree:skill_xp).
 */
class StationsBridgeTest {

    private static String out;
    private static int code;

    @BeforeAll
    static void play() throws Exception {
        for (String dir : new String[] {"mods", "universe"}) {
            Path p = Paths.get(dir);
            if (!Files.exists(p)) continue;
            try (Stream<Path> walk = Files.walk(p)) {
                for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
            }
        }
        String input = String.join("\n", "station start Quarry", "station cycle 3", "station stop", "/mmoxp", "stop") + "\n";
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (PrintStream ps = new PrintStream(buf, true, StandardCharsets.UTF_8)) {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(ps);
            code = StandInServer.run("Steve", true, null);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        out = buf.toString(StandardCharsets.UTF_8);
        oldOut.print(out);
    }

    /** What was printed after an input line, up to the next one. */
    private static String after(String line) {
        int at = out.indexOf("> " + line + "\n");
        assertTrue(at >= 0, "line not played: " + line);
        int from = at + line.length() + 3;
        int next = out.indexOf("\n> ", from);
        return next < 0 ? out.substring(from) : out.substring(from, next + 1);
    }

    @Test
    void bridgeIsInstalledWhenRpgStationsIsPresent() {
        assertEquals(0, code);
        assertTrue(out.contains("[RpgStationsBridge] RpgStations detected - bridge installed"), "boot");
    }

    @Test
    void stationCyclesOnTheSkillXpChannelAwardMiningXp() {
        String cycles = after("station cycle 3");
        assertTrue(cycles.contains("Mining XP"), cycles);
        String skills = after("/mmoxp");
        assertTrue(skills.contains("#CardSkillName.TextSpans = \"Mining\""), skills);
        assertTrue(skills.contains("#SkillGrid[1] #CardXpText.TextSpans = \"75  /"), skills);
    }

    @Test
    void integrationsWithoutTheirModsResolveToNoOp() {
        assertTrue(out.contains("[Integrations] Fishing: INACTIVE (using no-op)"), "boot");
        assertTrue(out.contains("[Integrations] Taming: INACTIVE (using no-op)"), "boot");
    }
}
