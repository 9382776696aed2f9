// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.schema;

import com.eltavan.common.dialogue.style.DialogueOptionStyle;
import com.eltavan.common.dialogue.type.DialogueAction;
import com.eltavan.common.dialogue.type.DialogueCondition;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One reply: shown when its conditions hold; choosing it runs its actions, then moves to {@code next} (a null next
 * ends the conversation).
 */
public final class DialogueOption {

    @Nullable private final String textKey;
    @Nullable private final String text;
    private final List<DialogueCondition> conditions;
    private final List<DialogueAction> actions;
    @Nullable private final String next;
    @Nullable private final DialogueOptionStyle style;
    @Nullable private final String injectedBy;

    public DialogueOption(@Nullable String textKey, @Nullable String text, @Nonnull List<DialogueCondition> conditions,
                          @Nonnull List<DialogueAction> actions, @Nullable String next,
                          @Nullable DialogueOptionStyle style, @Nullable String injectedBy) {
        this.textKey = textKey;
        this.text = text;
        this.conditions = List.copyOf(conditions);
        this.actions = List.copyOf(actions);
        this.next = next;
        this.style = style;
        this.injectedBy = injectedBy;
    }

    @Nullable public String getTextKey() { return textKey; }
    @Nullable public String getText() { return text; }
    @Nonnull public List<DialogueCondition> getConditions() { return conditions; }
    @Nonnull public List<DialogueAction> getActions() { return actions; }
    @Nullable public String getNext() { return next; }
    /** The authored style, or null to take it from the first action whose type has one. */
    @Nullable public DialogueOptionStyle getStyle() { return style; }
    /** The mod that injected this option into someone else's conversation, or null for an authored one. */
    @Nullable public String getInjectedBy() { return injectedBy; }
}
