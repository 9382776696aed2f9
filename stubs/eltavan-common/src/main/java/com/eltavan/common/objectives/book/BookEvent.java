// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.book;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.ui.builder.EventData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** What a click on one of the progression pages sends back: an action and the id it is about. */
public final class BookEvent {

    public static final BuilderCodec<BookEvent> CODEC = BuilderCodec.builder(BookEvent.class, BookEvent::new)
            .append(new KeyedCodec<>("Action", Codec.STRING, false), (e, v) -> e.action = v, e -> e.action).add()
            .append(new KeyedCodec<>("Id", Codec.STRING, false), (e, v) -> e.id = v, e -> e.id).add()
            .build();

    private String action;
    private String id;

    @Nonnull
    public String action() {
        return action == null ? "" : action;
    }

    @Nullable
    public String id() {
        return id;
    }

    @Nonnull
    public static EventData of(@Nonnull String action) {
        return EventData.of("Action", action);
    }

    @Nonnull
    public static EventData of(@Nonnull String action, @Nonnull String id) {
        return EventData.of("Action", action).append("Id", id);
    }
}
