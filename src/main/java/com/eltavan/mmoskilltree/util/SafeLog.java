package com.eltavan.mmoskilltree.util;

import com.eltavan.common.util.GuardedLogger;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;

import java.util.Locale;

/**
 * MMOSkillTree facade over {@link GuardedLogger}: delegates every level to
 * {@code MMOSkillTreePlugin.LOGGER}. The varargs entry points format with {@link String#format}, falling back to the raw
 * template on a mismatch.
 */
public final class SafeLog {

    /**
     * The logger is supplied lazily, so the plugin LOGGER is read at log time rather than at class
     * load.
     */
    private static final GuardedLogger DELEGATE =
            new GuardedLogger(() -> MMOSkillTreePlugin.LOGGER, "");

    private SafeLog() {}

    public static void info(String msg) { DELEGATE.info(msg); }
    public static void info(String msg, Throwable t) { DELEGATE.info(msg, t); }
    public static void warn(String msg) { DELEGATE.warn(msg); }
    public static void warn(String msg, Throwable t) { DELEGATE.warn(msg, t); }
    public static void severe(String msg) { DELEGATE.severe(msg); }
    public static void severe(String msg, Throwable t) { DELEGATE.severe(msg, t); }
    public static void fine(String msg) { DELEGATE.fine(msg); }
    public static void fine(String msg, Throwable t) { DELEGATE.fine(msg, t); }
    public static void finer(String msg) { DELEGATE.finer(msg); }
    public static void finer(String msg, Throwable t) { DELEGATE.finer(msg, t); }

    /**
     * Varargs overloads only format when args are present; the single-String and Throwable
     * overloads log the text unformatted.
     */
    public static void info(String fmt, Object... args) { info(safeFormat(fmt, args)); }
    public static void warn(String fmt, Object... args) { warn(safeFormat(fmt, args)); }
    public static void severe(String fmt, Object... args) { severe(safeFormat(fmt, args)); }
    public static void fine(String fmt, Object... args) { fine(safeFormat(fmt, args)); }
    public static void finer(String fmt, Object... args) { finer(safeFormat(fmt, args)); }

    /** Last-resort runtime-arg formatter: a template mismatch logs the raw template instead of throwing. */
    private static String safeFormat(String fmt, Object... args) {
        if (args == null || args.length == 0) return fmt;
        try {
            // Locale.ROOT keeps numbers and decimals the same regardless of server locale.
            return String.format(Locale.ROOT, fmt, args);
        } catch (RuntimeException malformed) {
            return fmt;
        }
    }
}
