// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.schema;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One screen of a conversation: what the NPC says ({@code TextKey}, or raw {@code Text}) and the player's options. */
public final class DialogueNode {

    private final String id;
    @Nullable private final String textKey;
    @Nullable private final String text;
    private final List<DialogueOption> options;

    public DialogueNode(@Nonnull String id, @Nullable String textKey, @Nullable String text,
                        @Nonnull List<DialogueOption> options) {
        this.id = id;
        this.textKey = textKey;
        this.text = text;
        this.options = List.copyOf(options);
    }

    @Nonnull public String getId() { return id; }
    @Nullable public String getTextKey() { return textKey; }
    @Nullable public String getText() { return text; }
    @Nonnull public List<DialogueOption> getOptions() { return options; }
}
