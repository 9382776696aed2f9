// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot;

import com.eltavan.common.i18n.Msg;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/** Presents the cues of fired rolls (message keys) to the player. */
public final class LootCues {

    private static final Logger LOG = Logger.getLogger(LootCues.class.getName());

    private LootCues() {}

    public static void presentAll(@Nonnull List<String> cues, @Nonnull Subject subject, @Nonnull String sourceId) {
        if (cues.isEmpty()) return;
        PlayerRef ref = subject.playerRef();
        if (ref == null) {
            LOG.fine(sourceId + ": " + cues.size() + " cue(s) for offline " + subject.name() + " dropped");
            return;
        }
        for (String cue : cues) ref.sendMessage(Msg.key(cue));
    }
}
