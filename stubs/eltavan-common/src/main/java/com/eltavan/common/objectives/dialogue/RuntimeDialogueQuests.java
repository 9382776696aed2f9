// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.dialogue;

import com.eltavan.common.dialogue.DialogueContext;
import com.eltavan.common.subject.Subject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A mod's quest vocabulary for conversations: how the talker of a conversation becomes a progression subject, so
 * dialogue conditions and actions can read and change quest state. Making one also registers the shared
 * {@code RequiresDialogue} condition.
 */
public abstract class RuntimeDialogueQuests {

    protected RuntimeDialogueQuests() {
        RequiresDialogueCondition.register();
    }

    /** The talker as a progression subject, or null when this vocabulary does not know the talker. */
    @Nullable
    public abstract Subject subject(@Nonnull DialogueContext ctx);
}
