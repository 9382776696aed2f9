// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest;

import com.eltavan.common.i18n.Msg;
import com.eltavan.common.progress.gate.GateRefusal;
import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Renders gate refusals as the lock lines shown under locked content, one line per refusal. */
public final class LockReasons {

    private static final String PREFIX = "ziggfreedcommon.lock.";

    private LockReasons() {}

    @Nonnull
    public static List<Message> linesOf(@Nonnull List<GateRefusal> refusals) {
        List<Message> out = new ArrayList<>(refusals.size());
        for (GateRefusal r : refusals) out.add(lineOf(r));
        return out;
    }

    @Nonnull
    static Message lineOf(@Nonnull GateRefusal r) {
        return switch (r.reason()) {
            case FACTOR -> r.condition() == null
                    ? Msg.key(PREFIX + "factor", "")
                    : Msg.key(PREFIX + "factor", String.valueOf(r.condition().getFactor()),
                            text(r.condition().getParam()), text(r.condition().getMin()),
                            text(r.condition().getMax()));
            case PERMISSION -> Msg.key(PREFIX + "permission", r.ref() == null ? "" : r.ref());
            case QUEST -> Msg.key(PREFIX + "quest", r.ref() == null ? "" : r.ref());
            case CUSTOM -> Msg.key(PREFIX + "custom", r.ref() == null ? "" : r.ref());
            case ANY_OF -> Msg.key(PREFIX + "any_of");
            case NOT -> Msg.key(PREFIX + "not");
        };
    }

    @Nonnull
    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
