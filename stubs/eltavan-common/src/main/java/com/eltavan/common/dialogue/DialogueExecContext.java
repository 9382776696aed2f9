// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The context an action runs in: the open conversation plus the node and option (index) that were chosen. */
public final class DialogueExecContext extends DialogueContext {

    @Nullable private final String nodeId;
    private final int optionIndex;

    public DialogueExecContext(@Nonnull DialogueContext open, @Nullable String nodeId, int optionIndex) {
        super(open);
        this.nodeId = nodeId;
        this.optionIndex = optionIndex;
    }

    /** The node whose option ran, or null for a start beat. */
    @Nullable
    public String nodeId() {
        return nodeId;
    }

    /** The option's index within its node; -1 for a start beat. */
    public int optionIndex() {
        return optionIndex;
    }
}
