// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.BoolParamValue;
import com.hypixel.hytale.protocol.DoubleParamValue;
import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.IntParamValue;
import com.hypixel.hytale.protocol.LongParamValue;
import com.hypixel.hytale.protocol.ParamValue;
import com.hypixel.hytale.protocol.StringParamValue;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Renders messages to text. */
public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * The plain text of {@code message}: its raw text or its translation (in
     * {@link I18nModule#DEFAULT_LANGUAGE}, the key itself when missing) with {@code {param}}
     * placeholders filled, followed by its children. Styling is dropped.
     */
    @Nonnull
    public static String formatMessageToPlainString(@Nullable FormattedMessage message) {
        StringBuilder sb = new StringBuilder();
        append(message, sb);
        return sb.toString();
    }

    private static void append(@Nullable FormattedMessage m, StringBuilder sb) {
        if (m == null) return;
        if (m.messageId != null) {
            String text = I18nModule.get().getMessage(I18nModule.DEFAULT_LANGUAGE, m.messageId);
            sb.append(text == null ? m.messageId : fill(text, m));
        } else if (m.rawText != null) {
            sb.append(m.rawText);
        }
        if (m.children != null) {
            for (FormattedMessage child : m.children) append(child, sb);
        }
    }

    /** Replaces each {@code {name}} or {@code {name, format}} with the param of that name. */
    private static String fill(String text, FormattedMessage m) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int close = c == '{' ? text.indexOf('}', i) : -1;
            if (close < 0) {
                out.append(c);
                i++;
                continue;
            }
            String inner = text.substring(i + 1, close);
            int comma = inner.indexOf(',');
            String name = (comma < 0 ? inner : inner.substring(0, comma)).strip();
            String value = paramText(m, name);
            out.append(value != null ? value : text, value != null ? 0 : i, value != null ? value.length() : close + 1);
            i = close + 1;
        }
        return out.toString();
    }

    @Nullable
    private static String paramText(FormattedMessage m, String name) {
        if (m.messageParams != null && m.messageParams.containsKey(name)) {
            return formatMessageToPlainString(m.messageParams.get(name));
        }
        if (m.params == null || !m.params.containsKey(name)) return null;
        ParamValue v = m.params.get(name);
        if (v instanceof StringParamValue s) return String.valueOf(s.value);
        if (v instanceof IntParamValue n) return Integer.toString(n.value);
        if (v instanceof LongParamValue n) return Long.toString(n.value);
        if (v instanceof BoolParamValue b) return Boolean.toString(b.value);
        if (v instanceof DoubleParamValue d) {
            return d.value == Math.rint(d.value) && !Double.isInfinite(d.value)
                    ? Long.toString((long) d.value) : Double.toString(d.value);
        }
        return String.valueOf(v);
    }
}
