package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlayerCommandsTest {

    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve",
                "/mmoxp",
                "/xpdisplay off",
                "/xpdisplay status");
    }

    @Test
    void landingCommandOpensSkillsPageWhenNoClassPack() {
        assertEquals(0, s.exitCode());
        assertTrue(s.after("/mmoxp").contains("[page ViewXpPage -> Steve] open"), s.after("/mmoxp"));
    }

    @Test
    void xpDisplaySettingIsChangedAndReported() {
        assertTrue(s.after("/xpdisplay status").contains("Show XP Gains: OFF"), s.after("/xpdisplay status"));
    }
}
