// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The wire form of a chat/UI message: raw text or a translation id with parameters, styling and
 * child messages appended after it.
 */
public class FormattedMessage {

    public String rawText;
    public String messageId;
    public FormattedMessage[] children;
    public Map<String, ParamValue> params;
    public Map<String, FormattedMessage> messageParams;
    public String color;
    public Boolean bold;
    public Boolean italic;
    public Boolean strikethrough;

    public FormattedMessage() {
    }

    /** Shallow copy: the child array and the param maps are copied, their entries are shared. */
    public FormattedMessage(FormattedMessage other) {
        this.rawText = other.rawText;
        this.messageId = other.messageId;
        this.children = other.children == null ? null : other.children.clone();
        this.params = other.params == null ? null : new LinkedHashMap<>(other.params);
        this.messageParams = other.messageParams == null ? null : new LinkedHashMap<>(other.messageParams);
        this.color = other.color;
        this.bold = other.bold;
        this.italic = other.italic;
        this.strikethrough = other.strikethrough;
    }
}
