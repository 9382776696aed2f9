package com.eltavan.mmoskilltree.player;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Wallets and the records board are kept under the server root across a stop and a restart. */
class CommercePersistenceTest {

    private static ServerSession first;
    private static ServerSession restarted;
    private static ServerSession fresh;

    @BeforeAll
    static void play() throws Exception {
        first = ServerSession.play("Steve",
                "/mmocurrency give --player=Steve --currency=coins --amount=7",
                "connect Alex",
                "break Rock_Stone");
        // `resume` boots again on the root `first` left behind, while `fresh` starts from a wiped
        // root.
        restarted = ServerSession.resume("Steve", false,
                "/mmocurrency balance --player=Steve --currency=Coins",
                "/mmoleaderboard");
        fresh = ServerSession.play("Steve", "/mmocurrency balance --player=Steve --currency=coins");
    }

    @Test
    void balancesAndTheLeaderboardSurviveARestart() {
        assertTrue(first.after("/mmocurrency give --player=Steve --currency=coins --amount=7").contains("(now: 7)"));
        String balance = restarted.after("/mmocurrency balance --player=Steve --currency=Coins");
        assertTrue(balance.contains("Coins : 7"), balance);
        // Alex played only before the restart; his row is still on the board.
        String board = restarted.after("/mmoleaderboard");
        assertTrue(board.contains("[page RecordsPage -> Steve] open") && board.contains("#Name.Text = \"Alex\""), board);
        // They live under the server root: a wiped root starts with an empty wallet.
        String wiped = fresh.after("/mmocurrency balance --player=Steve --currency=coins");
        // A wiped root reads 0 rather than failing.
        assertTrue(wiped.contains("Coins : 0"), wiped);
    }
}
