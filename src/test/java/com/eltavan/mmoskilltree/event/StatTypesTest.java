package com.eltavan.mmoskilltree.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The MMO_ and school stat types the plug-in's asset pack ships (Server/Entity/Stats), and defense from a tree reward. */
class StatTypesTest {

    private static ServerSession s;
    /** The library's audit logs through java.util.logging (stderr), which the session does not capture. */
    private static final List<String> auditWarnings = new ArrayList<>();
    /**
     * Kept in a static field because java.util.logging holds loggers weakly, and a collected
     * logger would lose the handler added below.
     */
    private static final Logger AUDIT_LOG = Logger.getLogger("com.eltavan.common.stats.StatChannelAudit");

    @BeforeAll
    static void play() throws Exception {
        // The handler is attached before the session starts so warnings from the audit at
        // player-ready are caught.
        AUDIT_LOG.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { auditWarnings.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        s = ServerSession.play("Steve",
                "/setmmoxp mining 5000000",
                "/skilltree mining",
                "click 34", // tier 8, choice 4: mining_defense_7 (+7% defense)
                "close",
                "hurt 50 by Trork_Warrior");
    }

    @Test
    void statChannelAuditFindsEveryExpectedStatType() {
        // The audit runs when the player first becomes ready; the claim below proves the session got there.
        assertTrue(s.after("click 34").contains("claimed"), s.after("click 34"));
        assertTrue(auditWarnings.isEmpty(), String.valueOf(auditWarnings));
    }

    @Test
    void claimedDefenseRewardLowersDamageTaken() {
        assertTrue(s.after("click 34").contains("+7% Defense"), s.after("click 34"));
        String hurt = s.after("hurt 50 by Trork_Warrior");
        // 7% off 50 is 46.5, leaving 100 - 46.5 = 53.5.
        assertTrue(hurt.contains("took 46.5 Physical damage, health now 53.5"), hurt);
    }
}
