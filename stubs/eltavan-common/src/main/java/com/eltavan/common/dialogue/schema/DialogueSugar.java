// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.schema;

import com.eltavan.common.dialogue.type.DialogueAction;
import com.hypixel.hytale.codec.Codec;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Short forms of actions: a bare key on an option ({@code "Complete": "quest_id"}) that stands for a whole action.
 * Several sugar keys on one option run in ascending priority.
 */
public final class DialogueSugar {

    private DialogueSugar() {}

    /** A key whose string value builds the action. */
    @Nonnull
    public static DialogueSugarLeaf<String> string(@Nonnull String key, int priority,
                                                   @Nonnull Function<String, ? extends DialogueAction> build) {
        return new DialogueSugarLeaf<>(key, priority, Codec.STRING, Map.of(), (value, vals) -> build.apply(value));
    }

    /** A key whose value is read by {@code codec}; sibling keys in {@code extras} are read beside it. */
    @Nonnull
    public static <D> DialogueSugarLeaf<D> of(@Nonnull String key, int priority, @Nonnull Codec<D> codec,
                                              @Nonnull Map<String, Codec<?>> extras,
                                              @Nonnull DialogueSugarLeaf.Build<D> build) {
        return new DialogueSugarLeaf<>(key, priority, codec, extras, build);
    }
}
