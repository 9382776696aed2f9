/*
 * Plays an admin session that tries /mmoitemenhance with nothing held, crafts a sword, refreshes,
 * enhances, refreshes again, replaces the rolled stats and holds the sword to view its tooltip. It
 * then drives /mmoobjtest through start, tick, multi and stop. The objective test ties the steps
 * together through the UUID captured from start: tick must update that same objective and stop
 * must untrack it. Enhance and refresh outputs are picked by occurrence number.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /mmoitemenhance and /mmoobjtest, played by an admin. */
class OpsItemAndObjectiveHudTest {

    private static final String REFRESH = "/mmoitemenhance --mode=refresh";

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "/mmoitemenhance",
                "craft Weapon_Sword_Crude",
                REFRESH,
                "/mmoitemenhance",
                REFRESH,
                "/mmoitemenhance --mode=replace",
                "hold Weapon_Sword_Crude",
                "/mmoobjtest --action=start",
                "/mmoobjtest --action=tick",
                "/mmoobjtest --action=multi",
                "/mmoobjtest --action=stop",
                "/mmoobjtest");
    }

    @Test
    void enhanceRollsWeaponStatsOntoTheHeldItem() {
        assertEquals(0, s.exitCode());
        // The second /mmoitemenhance runs after crafting the sword, so an item is held and stats
        // are rolled.
        String out = s.after("/mmoitemenhance", 2);
        assertTrue(out.matches("(?s).*Rolled: \\w+:\\d+.*"), out);
        // The stamp was written back to the slot: refresh now finds stats to repaint.
        assertTrue(s.after(REFRESH, 2).contains("Item refreshed."), s.after(REFRESH, 2));
        assertTrue(s.after("/mmoitemenhance --mode=replace").contains("Rolled: "));
        // Every stamped stat line has its label: no raw tooltip key is left.
        String held = s.after("hold Weapon_Sword_Crude");
        assertTrue(held.contains("StampTooltip") && !held.contains("client.itemTooltip"), held);
    }

    @Test
    void enhanceNeedsAHeldItemAndRefreshNeedsStampedStats() {
        // The first enhance runs before anything is crafted or held.
        assertTrue(s.after("/mmoitemenhance", 1).contains("Hold an item first."), s.after("/mmoitemenhance", 1));
        // The first refresh comes before any stats are stamped.
        assertTrue(s.after(REFRESH, 1).contains("Nothing to refresh."), s.after(REFRESH, 1));
    }

    @Test
    void objectiveSpikeTracksUpdatesInPlaceAndUntracksEverything() {
        String start = s.after("/mmoobjtest --action=start");
        assertTrue(start.contains("[to Steve] TrackOrUpdateObjective[") && start.contains("0/5"), start);
        // Captures the 36-character UUID of the objective that start created, for matching in the
        // tick and stop outputs.
        String uuid = start.replaceAll("(?s).*TrackOrUpdateObjective\\[Objective\\[([0-9a-f-]{36}) .*", "$1");
        String tick = s.after("/mmoobjtest --action=tick");
        assertTrue(tick.contains("TrackOrUpdateObjective[Objective[" + uuid) && tick.contains("1/5"), tick);
        String multi = s.after("/mmoobjtest --action=multi");
        // Splitting with limit -1 keeps trailing pieces, so the piece count minus 1 is the number
        // of occurrences, here 3 tracked objectives.
        assertEquals(3, multi.split("TrackOrUpdateObjective\\[", -1).length - 1, multi);
        String stop = s.after("/mmoobjtest --action=stop");
        // Four untracks are sent, and one of them is the objective from start.
        assertEquals(4, stop.split("UntrackObjective\\[", -1).length - 1, stop);
        assertTrue(stop.contains("UntrackObjective[" + uuid + "]"), stop);
        // With no action the command answers with its usage line.
        assertTrue(s.after("/mmoobjtest").contains("/mmoobjtest start|tick|stop|multi"), s.after("/mmoobjtest"));
    }
}
