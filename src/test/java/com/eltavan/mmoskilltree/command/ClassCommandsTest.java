package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /mmoclass (jobs 13, 14), /mmomastery (job 15) and /mmocurrency (job 16). No class pack, mastery track or currency
 * is shipped, so these run on empty catalogs.
 */
class ClassCommandsTest {

    private static final String NO_CLASS_PACK = "Class system unavailable: install a class pack first.";

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "/mmoclass list",
                "/mmoclass open",
                "/mmoclass select --id=warrior",
                "/mmoclass set --player=Steve --id=warrior",
                "/mmoclass clearorphans",
                "/mmomastery list",
                "/mmomastery open",
                "/mmomastery bypass --flag=cost --value=on",
                "/mmomastery bypass --flag=status",
                "/mmomastery bypass --flag=bogus",
                "/mmomastery respec --player=Steve --track=nosuchtrack",
                "/mmomastery respec --player=Nobody",
                "/mmocurrency list",
                "/mmocurrency balance --player=Nobody",
                "/mmocurrency give --player=Steve --currency=gold --amount=5",
                "/mmocurrency give --player=Steve --currency=gold --amount=lots");
    }

    @Test
    void classPlayerVerbsAreRefusedWithoutAClassPack() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after("/mmoclass list").contains("No classes are loaded."), s.after("/mmoclass list"));
        for (String line : new String[] {"/mmoclass open", "/mmoclass select --id=warrior"}) {
            assertTrue(s.after(line).contains(NO_CLASS_PACK), line + ": " + s.after(line));
            assertFalse(s.after(line).contains("[page"), s.after(line));
        }
    }

    @Test
    void classAdminVerbsAreRefusedWithoutAClassPack() {
        assertTrue(s.after("/mmoclass set --player=Steve --id=warrior").contains(NO_CLASS_PACK),
                s.after("/mmoclass set --player=Steve --id=warrior"));
        assertTrue(s.after("/mmoclass clearorphans").contains(NO_CLASS_PACK), s.after("/mmoclass clearorphans"));
    }

    @Test
    void masteryPageOpensAndTracksAreListed() {
        assertTrue(s.after("/mmomastery list").contains("Mastery tracks (0):"), s.after("/mmomastery list"));
        String page = s.after("/mmomastery open");
        assertTrue(page.contains("[page MasteryPage -> Steve] open"), page);
        assertTrue(page.contains("No mastery tracks."), page);
    }

    @Test
    void masteryBypassIsSetAndReported() {
        assertTrue(s.after("/mmomastery bypass --flag=cost --value=on").contains("Mastery bypass cost -> on"),
                s.after("/mmomastery bypass --flag=cost --value=on"));
        assertTrue(s.after("/mmomastery bypass --flag=status").contains("cost=true, req=false"),
                s.after("/mmomastery bypass --flag=status"));
        assertTrue(s.after("/mmomastery bypass --flag=bogus").contains("Usage: /mmomastery bypass"),
                s.after("/mmomastery bypass --flag=bogus"));
    }

    @Test
    void masteryRespecRefusesUnknownTrackAndPlayer() {
        assertTrue(s.after("/mmomastery respec --player=Steve --track=nosuchtrack").contains("Unknown track: nosuchtrack"),
                s.after("/mmomastery respec --player=Steve --track=nosuchtrack"));
        assertTrue(s.after("/mmomastery respec --player=Nobody").contains("Player not found: Nobody"),
                s.after("/mmomastery respec --player=Nobody"));
    }

    @Test
    void currencyCommandsAnswerOnAnEmptyCatalog() {
        assertTrue(s.after("/mmocurrency list").contains("Currencies (0):"), s.after("/mmocurrency list"));
        assertTrue(s.after("/mmocurrency balance --player=Nobody").contains("Player not found: Nobody"),
                s.after("/mmocurrency balance --player=Nobody"));
        assertTrue(s.after("/mmocurrency give --player=Steve --currency=gold --amount=5").contains("Unknown currency: gold"),
                s.after("/mmocurrency give --player=Steve --currency=gold --amount=5"));
        assertTrue(s.after("/mmocurrency give --player=Steve --currency=gold --amount=lots").contains("Amount must be a number"),
                s.after("/mmocurrency give --player=Steve --currency=gold --amount=lots"));
    }
}
