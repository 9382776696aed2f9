// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.type;

import com.eltavan.common.dialogue.DialogueExecContext;
import com.eltavan.common.dialogue.schema.DialogueSugarLeaf;
import com.eltavan.common.dialogue.style.DialogueOptionStyle;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One registered kind of dialogue action: its type name ({@code "Type"} in JSON), class, codec, what running it does,
 * an optional sugar form (a bare key on the option) and the option style it gives its option.
 */
public final class DialogueActionType<A extends DialogueAction> {

    /** Runs one action. */
    @FunctionalInterface
    public interface Run<A extends DialogueAction> {
        void run(@Nonnull A action, @Nonnull DialogueExecContext ctx, @Nonnull DialogueActionExecutor.Mut out);
    }

    private final String name;
    private final Class<A> type;
    private final BuilderCodec<A> codec;
    private final Run<A> run;
    @Nullable private final DialogueSugarLeaf<?> sugar;
    @Nullable private final DialogueOptionStyle style;

    private DialogueActionType(String name, Class<A> type, BuilderCodec<A> codec, Run<A> run,
                               @Nullable DialogueSugarLeaf<?> sugar, @Nullable DialogueOptionStyle style) {
        this.name = Objects.requireNonNull(name, "name");
        this.type = Objects.requireNonNull(type, "type");
        this.codec = Objects.requireNonNull(codec, "codec");
        this.run = Objects.requireNonNull(run, "run");
        this.sugar = sugar;
        this.style = style;
    }

    @Nonnull
    public static <A extends DialogueAction> DialogueActionType<A> of(@Nonnull String name, @Nonnull Class<A> type,
                                                                     @Nonnull BuilderCodec<A> codec,
                                                                     @Nonnull Run<A> run) {
        return new DialogueActionType<>(name, type, codec, run, null, null);
    }

    @Nonnull
    public DialogueActionType<A> withSugar(@Nonnull DialogueSugarLeaf<?> leaf) {
        return new DialogueActionType<>(name, type, codec, run, leaf, style);
    }

    @Nonnull
    public DialogueActionType<A> withStyle(@Nonnull DialogueOptionStyle optionStyle) {
        return new DialogueActionType<>(name, type, codec, run, sugar, optionStyle);
    }

    @Nonnull public String name() { return name; }
    @Nonnull public Class<A> type() { return type; }
    @Nonnull public BuilderCodec<A> codec() { return codec; }
    @Nullable public DialogueSugarLeaf<?> sugar() { return sugar; }
    @Nullable public DialogueOptionStyle style() { return style; }

    void run(@Nonnull DialogueAction action, @Nonnull DialogueExecContext ctx, @Nonnull DialogueActionExecutor.Mut out) {
        run.run(type.cast(action), ctx, out);
    }
}
