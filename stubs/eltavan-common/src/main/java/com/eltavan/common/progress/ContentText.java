// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import com.eltavan.common.i18n.ContentKeys;
import com.hypixel.hytale.server.core.Message;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The texts of one piece of content (a quest or an achievement): title and flavor, each from an authored key, a
 * convention key, or authored raw text, in that order; plus a key or a composed line per objective.
 */
public final class ContentText {

    public static final ContentText EMPTY = builder().build();

    private final String titleKey;
    private final String titleConventionKey;
    private final String displayName;
    private final Object[] titleArgs;
    private final String flavorKey;
    private final String flavorConventionKey;
    private final String description;
    private final Object[] flavorArgs;
    private final Map<String, String> objectiveKeys;
    private final Map<String, Supplier<Message>> objectiveLines;

    private ContentText(Builder b) {
        titleKey = b.titleKey;
        titleConventionKey = b.titleConventionKey;
        displayName = b.displayName;
        titleArgs = b.titleArgs;
        flavorKey = b.flavorKey;
        flavorConventionKey = b.flavorConventionKey;
        description = b.description;
        flavorArgs = b.flavorArgs;
        objectiveKeys = Map.copyOf(b.objectiveKeys);
        objectiveLines = Map.copyOf(b.objectiveLines);
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    private static Message resolve(@Nullable String key, @Nullable String conventionKey, @Nullable String raw,
                                   @Nonnull Object[] args) {
        if (key != null && !key.isBlank() && ContentKeys.known(key)) return ContentKeys.tr(key, args);
        if (conventionKey != null && ContentKeys.known(conventionKey)) return ContentKeys.tr(conventionKey, args);
        if (raw != null && !raw.isBlank()) return Message.raw(raw);
        // An authored key the lang does not know yet is still sent, so the client can resolve it.
        if (key != null && !key.isBlank()) return Message.translation(key);
        return null;
    }

    /** The title, or null when nothing names the content. */
    @Nullable
    public Message title() {
        return resolve(titleKey, titleConventionKey, displayName, titleArgs);
    }

    @Nonnull
    public Message titleOr(@Nonnull String fallback) {
        Message t = title();
        return t != null ? t : Message.raw(fallback);
    }

    /** The flavor (description) line, or null. */
    @Nullable
    public Message flavor() {
        return resolve(flavorKey, flavorConventionKey, description, flavorArgs);
    }

    @Nullable public String titleKey() { return titleKey; }
    @Nullable public String displayName() { return displayName; }
    @Nullable public String flavorKey() { return flavorKey; }
    @Nullable public String description() { return description; }

    /** The line for one objective: its authored key when known, else its composed line, else null. */
    @Nullable
    public Message objective(@Nonnull String objectiveId) {
        String key = objectiveKeys.get(objectiveId);
        if (key != null && ContentKeys.known(key)) return ContentKeys.tr(key);
        Supplier<Message> line = objectiveLines.get(objectiveId);
        return line == null ? null : line.get();
    }

    public static final class Builder {
        private String titleKey;
        private String titleConventionKey;
        private String displayName;
        private Object[] titleArgs = new Object[0];
        private String flavorKey;
        private String flavorConventionKey;
        private String description;
        private Object[] flavorArgs = new Object[0];
        private final Map<String, String> objectiveKeys = new LinkedHashMap<>();
        private final Map<String, Supplier<Message>> objectiveLines = new LinkedHashMap<>();

        public Builder titleKey(@Nullable String v) { titleKey = v; return this; }
        public Builder titleConventionKey(@Nullable String v) { titleConventionKey = v; return this; }
        public Builder displayName(@Nullable String v) { displayName = v; return this; }
        public Builder titleArgs(@Nullable Object[] v) { titleArgs = v == null ? new Object[0] : v; return this; }
        public Builder flavorKey(@Nullable String v) { flavorKey = v; return this; }
        public Builder flavorConventionKey(@Nullable String v) { flavorConventionKey = v; return this; }
        public Builder description(@Nullable String v) { description = v; return this; }
        public Builder flavorArgs(@Nullable Object[] v) { flavorArgs = v == null ? new Object[0] : v; return this; }

        public Builder objectiveKey(@Nonnull String objectiveId, @Nullable String key) {
            if (key != null && !key.isBlank()) objectiveKeys.put(objectiveId, key);
            return this;
        }

        public Builder objectiveLine(@Nonnull String objectiveId, @Nonnull Supplier<Message> line) {
            objectiveLines.put(objectiveId, line);
            return this;
        }

        @Nonnull
        public ContentText build() {
            return new ContentText(this);
        }
    }
}
