// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.toast;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

import javax.annotation.Nonnull;

/** Builds the capped line list of a reward toast: at most {@link #MAX_LINES} lines, the last one
 *  saying how many more rewards were left out. */
public final class RewardToastLines {

    /** Most lines a reward toast shows, the overflow line included. */
    public static final int MAX_LINES = 5;

    private RewardToastLines() {
    }

    /**
     * The lines as they are when they fit, else the first {@code MAX_LINES - 1} plus one line
     * built by {@code more} from the number of lines left out.
     */
    @Nonnull
    public static List<ToastLine> cap(@Nonnull List<ToastLine> lines, @Nonnull IntFunction<Message> more) {
        if (lines.size() <= MAX_LINES) return List.copyOf(lines);
        int kept = MAX_LINES - 1;
        List<ToastLine> out = new ArrayList<>(lines.subList(0, kept));
        out.add(ToastLine.text(more.apply(lines.size() - kept)));
        return out;
    }

    /** Maps each reward to its line (a {@code null} line drops the reward), then {@link #cap}s. */
    @Nonnull
    public static <R> List<ToastLine> linesBy(@Nonnull List<R> rewards, @Nonnull Function<R, ToastLine> line,
                                              @Nonnull IntFunction<Message> more) {
        List<ToastLine> out = new ArrayList<>(rewards.size());
        for (R r : rewards) {
            ToastLine l = line.apply(r);
            if (l != null) out.add(l);
        }
        return cap(out, more);
    }
}
