package com.eltavan.mmoskilltree.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A station flair granted with the sister plug-in loaded lands on the player's flair component
 * (the shared library puts it on every joining player) and is still there after a restart.
 */
class FlairPersistenceTest {

    private static final String GRANT = "/mmostation flair grant --player=Steve --flairId=quarry_hand";
    private static final String LIST = "/mmostation flair list --player=Steve";
    private static ServerSession first;
    private static ServerSession restarted;

    @BeforeAll
    static void play() throws Exception {
        // Both sessions pass `true`, so the restart runs in the same setup as the grant.
        first = ServerSession.play("Steve", true, Map.of(), GRANT);
        restarted = ServerSession.resume("Steve", true, LIST);
    }

    @Test
    void grantedFlairSurvivesARestart() {
        assertEquals(0, first.exitCode());
        // "No station data" would mean the player had no flair component to grant onto.
        assertFalse(first.after(GRANT).contains("No station data"), first.after(GRANT));
        assertTrue(first.after(GRANT).contains("quarry_hand"), first.after(GRANT));
        // The restarted server lists the flair read back from storage.
        assertTrue(restarted.after(LIST).contains(": quarry_hand"), restarted.after(LIST));
    }
}
