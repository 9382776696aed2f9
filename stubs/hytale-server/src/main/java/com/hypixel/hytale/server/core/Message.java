// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.protocol.BoolParamValue;
import com.hypixel.hytale.protocol.DoubleParamValue;
import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.LongParamValue;
import com.hypixel.hytale.protocol.ParamValue;
import com.hypixel.hytale.protocol.StringParamValue;
import com.hypixel.hytale.server.core.util.MessageUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A chat/UI message under construction: raw text or a translation key with parameters, styling
 * and appended child messages. The builder methods change this message and return it.
 */
public class Message {

    @Nonnull
    private final FormattedMessage message;

    public Message(@Nonnull FormattedMessage message) {
        this.message = message;
    }

    /** A message that shows {@code text} as is. */
    @Nonnull
    public static Message raw(@Nullable String text) {
        FormattedMessage fm = new FormattedMessage();
        fm.rawText = text == null ? "" : text;
        return new Message(fm);
    }

    /** A message that shows the translation of {@code messageId}, filled with its params. */
    @Nonnull
    public static Message translation(@Nonnull String messageId) {
        FormattedMessage fm = new FormattedMessage();
        fm.messageId = messageId;
        return new Message(fm);
    }

    /** An empty message to insert children into. */
    @Nonnull
    public static Message empty() {
        return raw("");
    }

    /** One message showing the given messages one after another. */
    @Nonnull
    public static Message join(@Nonnull Message... parts) {
        return empty().insertAll(parts);
    }

    @Nonnull
    public Message param(@Nonnull String key, @Nullable String value) {
        StringParamValue p = new StringParamValue();
        p.value = value;
        return putParam(key, p);
    }

    @Nonnull
    public Message param(@Nonnull String key, boolean value) {
        BoolParamValue p = new BoolParamValue();
        p.value = value;
        return putParam(key, p);
    }

    @Nonnull
    public Message param(@Nonnull String key, long value) {
        LongParamValue p = new LongParamValue();
        p.value = value;
        return putParam(key, p);
    }

    @Nonnull
    public Message param(@Nonnull String key, double value) {
        DoubleParamValue p = new DoubleParamValue();
        p.value = value;
        return putParam(key, p);
    }

    @Nonnull
    public Message param(@Nonnull String key, @Nonnull Message value) {
        if (message.messageParams == null) message.messageParams = new LinkedHashMap<>();
        message.messageParams.put(key, value.getFormattedMessage());
        return this;
    }

    private Message putParam(String key, ParamValue value) {
        if (message.params == null) message.params = new LinkedHashMap<>();
        message.params.put(key, value);
        return this;
    }

    /** Colour as {@code #RRGGBB}. */
    @Nonnull
    public Message color(@Nullable String color) {
        message.color = color;
        return this;
    }

    @Nonnull
    public Message color(@Nonnull java.awt.Color color) {
        return color(String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()));
    }

    @Nonnull
    public Message bold(boolean bold) {
        message.bold = bold;
        return this;
    }

    @Nonnull
    public Message italic(boolean italic) {
        message.italic = italic;
        return this;
    }

    /** Appends {@code child} after this message's own text. */
    @Nonnull
    public Message insert(@Nonnull Message child) {
        FormattedMessage[] old = message.children == null ? new FormattedMessage[0] : message.children;
        FormattedMessage[] next = Arrays.copyOf(old, old.length + 1);
        next[old.length] = child.getFormattedMessage();
        message.children = next;
        return this;
    }

    @Nonnull
    public Message insert(@Nonnull String text) {
        return insert(raw(text));
    }

    @Nonnull
    public Message insertAll(@Nonnull Message... children) {
        for (Message child : children) insert(child);
        return this;
    }

    @Nullable
    public String getRawText() {
        return message.rawText;
    }

    @Nonnull
    public FormattedMessage getFormattedMessage() {
        return message;
    }

    /** The text a console shows for this message: translations resolved, styling dropped. */
    @Nonnull
    public String toPlainText() {
        return MessageUtil.formatMessageToPlainString(message);
    }

    @Override
    public String toString() {
        return toPlainText();
    }
}
