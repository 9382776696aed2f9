// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Records, in order, what a page or HUD sends to the client: documents (.ui files) appended,
 * inline markup, and properties set on elements picked by selectors such as
 * {@code #List[2] #Label.Text}.
 */
public class UICommandBuilder {

    public enum Kind { APPEND, APPEND_INLINE, SET, CLEAR }

    /** One command: for APPEND the value is the document path; for SET the new value. */
    public record Command(Kind kind, @Nullable String selector, @Nullable Object value) {
        @Override
        public String toString() {
            return switch (kind) {
                case APPEND -> "append " + value + (selector == null ? "" : " into " + selector);
                case APPEND_INLINE -> "append into " + selector + ": " + value;
                case SET -> selector + " = " + UICommandBuilder.show(value);
                case CLEAR -> "clear " + selector;
            };
        }
    }

    private final List<Command> commands = new ArrayList<>();

    /** Appends the document at the root. */
    @Nonnull
    public UICommandBuilder append(@Nonnull String documentPath) {
        return add(Kind.APPEND, null, documentPath);
    }

    /** Appends the document as the last child of {@code selector}. */
    @Nonnull
    public UICommandBuilder append(@Nonnull String selector, @Nonnull String documentPath) {
        return add(Kind.APPEND, selector, documentPath);
    }

    /** Appends elements written inline in UI markup as the last child of {@code selector}. */
    @Nonnull
    public UICommandBuilder appendInline(@Nonnull String selector, @Nonnull String markup) {
        return add(Kind.APPEND_INLINE, selector, markup);
    }

    /** Removes every child of {@code selector}. */
    @Nonnull
    public UICommandBuilder clear(@Nonnull String selector) {
        return add(Kind.CLEAR, selector, null);
    }

    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, @Nullable String value) {
        return add(Kind.SET, selector, value);
    }

    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, boolean value) {
        return add(Kind.SET, selector, value);
    }

    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, int value) {
        return add(Kind.SET, selector, value);
    }

    /** A number, e.g. the 0..1 fill of a progress bar. */
    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, double value) {
        return add(Kind.SET, selector, value);
    }

    @Nonnull
    public UICommandBuilder set(@Nonnull String selector, @Nonnull Message value) {
        return add(Kind.SET, selector, value);
    }

    /** Sets a list property, e.g. the slots of an item grid or the entries of a dropdown. */
    @Nonnull
    public <T> UICommandBuilder set(@Nonnull String selector, @Nonnull List<T> values) {
        return add(Kind.SET, selector, new ArrayList<>(values));
    }

    /** Sets a property to a structured value such as an {@code Anchor}. */
    @Nonnull
    public UICommandBuilder setObject(@Nonnull String selector, @Nonnull Object value) {
        return add(Kind.SET, selector, value);
    }

    private UICommandBuilder add(Kind kind, @Nullable String selector, @Nullable Object value) {
        commands.add(new Command(kind, selector, value));
        return this;
    }

    @Nonnull
    public List<Command> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    /** A value as a person reads it: messages as their text, strings quoted. */
    @Nonnull
    static String show(@Nullable Object value) {
        if (value instanceof Message m) return "\"" + m.toPlainText() + "\"";
        if (value instanceof String s) return "\"" + s + "\"";
        return String.valueOf(value);
    }
}
