// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.schema;

import com.eltavan.common.dialogue.type.DialogueAction;
import com.eltavan.common.dialogue.type.DialogueCondition;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How a conversation opens: the {@code First} beats on the first talk, the {@code Then} beats afterwards. The first
 * beat whose conditions hold runs its actions and picks the opening node.
 */
public record DialogueStart(@Nonnull List<Beat> first, @Nonnull List<Beat> then) {


    public DialogueStart {
        first = List.copyOf(first);
        then = List.copyOf(then);
    }

    /** One opening beat. */
    public static final class Beat {
        private final List<DialogueCondition> when;
        private final List<DialogueAction> actions;
        @Nullable private final String node;

        public Beat(@Nonnull List<DialogueCondition> when, @Nonnull List<DialogueAction> actions, @Nullable String node) {
            this.when = List.copyOf(when);
            this.actions = List.copyOf(actions);
            this.node = node;
        }

        @Nonnull public List<DialogueCondition> getWhen() { return when; }
        @Nonnull public List<DialogueAction> getActions() { return actions; }
        /** The node it opens at; null for the dialogue's entry node. */
        @Nullable public String getNode() { return node; }
    }
}
