/*
 * Plays one scripted server session as admin Steve with no entitlements file, then checks what the
 * theme and fingerprint commands printed. The session loads a test pack whose Ember theme
 * overrides the ClassHubTile template. The script picks a premium theme, opens the XP menu, prints
 * the fingerprint under both command names, resets the theme and opens the menu again, so each
 * test reads the output that followed one command.
 */
package com.eltavan.mmoskilltree.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /mmotheme and /mmofingerprint, played by an admin on a server with no entitlement. */
class OpsThemeFingerprintTest {

    /**
     * Shared by all tests and filled once in play, so the tests only read recorded output and do
     * not depend on the order they run in.
     */
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        s = ServerSession.play("Steve", java.util.Map.of(
                        "mods/TestPack/manifest.json", "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        "mods/TestPack/Server/MMOSkillTree/UIThemes/Ember.json",
                        "{\"Payload\": {\"id\": \"ember\", \"templateOverrides\": {\"ClassHubTile\": \"Pages/EmberTile.ui\"}}}"),
                "/mmotheme list",
                "/mmotheme default",
                "/mmotheme no_such_theme",
                "/mmotheme molten",
                "/mmoxp",
                "close",
                "/mmofingerprint",
                "/mmofp",
                "/mmotheme reset",
                "/mmoxp",
                "close",
                "/mmotheme molten",
                "/mmotheme");
    }

    @Test
    void themeCommandWithoutArgumentOpensThePicker() {
        String out = s.after("/mmotheme");
        assertTrue(out.contains("[page ThemePickerPage -> Steve] open"), out);
    }

    @Test
    void themeListMarksPremiumThemesLocked() {
        assertEquals(0, s.exitCode());
        String out = s.after("/mmotheme list");
        assertTrue(out.contains("* default"), out);
        // The spacing in the expected row must match the listing's format exactly.
        assertTrue(out.contains("molten -  Molten   Locked"), out);
    }

    @Test
    void premiumThemeIsSavedButNotAppliedWithoutTheEntitlement() throws Exception {
        assertTrue(s.after("/mmotheme molten").contains("Themes are not enabled."), s.after("/mmotheme molten"));
        assertFalse(s.after("/mmotheme default").contains("not enabled"), s.after("/mmotheme default"));
        // The file is read after the whole script has run, and its last theme choice is molten, so
        // this shows the choice is stored even though the menu does not use it.
        String file = Files.readString(Path.of("mods", "mmoskilltree", "menu-theme.json"));
        assertTrue(file.contains("\"activeThemeId\": \"molten\""), file);
        // The menu keeps the default (Verdant) frame, not Molten's.
        String page = s.after("/mmoxp");
        assertTrue(page.contains("#PageFrame.Background = \"#2a4a3a\""), page);
        assertFalse(page.contains("#b5532a"), page);
    }

    @Test
    void unknownThemeIsRejected() {
        assertTrue(s.after("/mmotheme no_such_theme").contains("Unknown theme: no_such_theme"));
    }

    @Test
    void fingerprintShowsTheFingerprintAndTheFreeTierStatus() {
        String out = s.after("/mmofingerprint");
        // (?s) lets the dots span lines; the fingerprint must be exactly 16 uppercase hex digits
        // followed by a line break.
        assertTrue(out.matches("(?s).*Your server fingerprint: [0-9A-F]{16}\\R.*"), out);
        assertTrue(out.contains("Current entitlement status:"), out);
        assertTrue(out.contains("Entitlements file not found"), out);
        // The alias prints the same fingerprint.
        String fp = out.replaceAll("(?s).*Your server fingerprint: ([0-9A-F]{16}).*", "$1");
        assertTrue(s.after("/mmofp").contains("Your server fingerprint: " + fp), s.after("/mmofp"));
    }

    @Test
    void packThemeTemplateOverridesApplyOnlyWhileThatThemeIsActive() {
        // The script opens /mmoxp twice, the second time after /mmotheme reset; the tile must then
        // come from the stock template, not Ember's override.
        String page = s.after("/mmoxp", 2);
        assertTrue(page.contains("append Pages/ClassHubTile.ui"), page);
        assertFalse(page.contains("EmberTile"), page);
    }
}
