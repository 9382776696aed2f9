package com.eltavan.mmoskilltree.i18n;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thin namespacing facade over the shared
 * {@link com.eltavan.common.i18n.Msg}: every {@code Msg.tr} key is auto-namespaced under
 * {@code mmoskilltree.} so call sites keep their short paths (e.g.
 * {@code Msg.tr("commands.skill.usage")} → {@code mmoskilltree.commands.skill.usage}).
 *
 * <p>{@code Msg.raw} / {@code Msg.num} / {@code Msg.join} / formatting are delegated unchanged.
 * {@code Msg.key} / {@code Msg.keyNamed} forward fully-qualified keys unchanged.
 */
public final class Msg {

    private Msg() {}

    public static @Nonnull Message tr(@Nonnull String key, @Nonnull Object... args) {
        // Only tr and trNamed add the "mmoskilltree." prefix. Passing an already-prefixed key here
        // produces "mmoskilltree.mmoskilltree....". Fully qualified keys should go through key
        // instead.
        return key("mmoskilltree." + key, args);
    }

    public static @Nonnull Message key(@Nonnull String fullKey, @Nonnull Object... args) {
        // Forwarded unchanged with no prefix. This is the entry point for keys outside this mod's
        // namespace.
        return com.eltavan.common.i18n.Msg.key(fullKey, args);
    }

    public static @Nonnull Message raw(@Nullable String text) {
        return com.eltavan.common.i18n.Msg.raw(text);
    }

    public static @Nonnull Message num(long value) {
        return com.eltavan.common.i18n.Msg.num(value);
    }

    public static @Nonnull Message trNamed(@Nonnull String key,
                                           @Nonnull java.util.Map<String, Object> namedArgs) {
        // Named-argument twin of tr, with the same prefix added once.
        return keyNamed("mmoskilltree." + key, namedArgs);
    }

    public static @Nonnull Message keyNamed(@Nonnull String fullKey,
                                            @Nonnull java.util.Map<String, Object> namedArgs) {
        // Forwarded with no prefix, like key.
        return com.eltavan.common.i18n.Msg.keyNamed(fullKey, namedArgs);
    }

    public static @Nonnull Message join(@Nonnull Message... parts) {
        return com.eltavan.common.i18n.Msg.join(parts);
    }

    public static @Nonnull Message bold(@Nonnull Message m) {
        return com.eltavan.common.i18n.Msg.bold(m);
    }

    public static @Nonnull Message italic(@Nonnull Message m) {
        return com.eltavan.common.i18n.Msg.italic(m);
    }

    public static @Nonnull Message color(@Nonnull Message m, @Nonnull String hex) {
        return com.eltavan.common.i18n.Msg.color(m, hex);
    }

    public static @Nonnull Message cat(@Nonnull Message... parts) {
        // Unlike join, which Messages uses between description clauses, cat is used for inline
        // pieces where the caller supplies its own spacing literals.
        return com.eltavan.common.i18n.Msg.cat(parts);
    }
}
