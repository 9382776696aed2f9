/*
 * Loads a test content pack that defines one ability whose description nests italic inside color
 * inside bold, then opens the abilities page. The test checks the markup emitted for that
 * description: the color span carries its own italic and bold, reopened inside it and closed in
 * reverse order.
 */
package com.eltavan.mmoskilltree.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ability page's tooltip markup for an owner description that nests bold, color and italic. */
class TooltipMarkupTest {

    /**
     * Root folder of the test pack. The manifest, the ability JSON and the lang lines below are
     * all placed under it.
     */
    private static final String PACK = "mods/TestPack/";
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // The lang entry supplies both the title and the nested-markup description that the
        // ability's Identity keys refer to.
        s = ServerSession.play("Steve", Map.of(
                        PACK + "manifest.json", "{\"Group\": \"Tester\", \"Name\": \"TestPack\", \"Version\": \"1.0.0\"}",
                        PACK + "Server/MMOSkillTree/Abilities/test_bolt.json",
                        "{\"Identity\": {\"TitleKey\": \"ability.test_bolt.name\", \"DescriptionKey\": \"ability.test_bolt.description\"},"
                                + " \"Body\": {\"Interactions\": [{\"Type\": \"MmoHeal\", \"Amount\": 1}]}}",
                        PACK + "Server/Languages/en-US/mmoskilltree.lang",
                        "ability.test_bolt.name = Test Bolt\n"
                                + "ability.test_bolt.description = <b>Strong <color is=\"#ff0000\"><i>fire</i></color> bolt</b>\n"),
                "/mmoabilities");
    }

    @Test
    void aNestedColorSpanReopensTheBoldItClosesInsteadOfClosingItTwice() {
        // A zero exit code shows the session ran through before its page output is inspected.
        assertEquals(0, s.exitCode());
        String page = s.after("/mmoabilities");
        assertTrue(page.contains("<color is=\"#ff0000\"><i><b><i>fire</i></b></i></color>"), page);
    }
}
