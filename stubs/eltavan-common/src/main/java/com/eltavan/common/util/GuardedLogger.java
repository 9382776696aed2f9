// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.util;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.function.Supplier;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A logger front that never throws: the server logger is read lazily from the supplier at each call, each
 * line gets the prefix, and when the logger is not there yet (or fails) the line goes to stderr instead.
 */
public final class GuardedLogger {

    private final Supplier<HytaleLogger> logger;
    private final String prefix;

    public GuardedLogger(@Nonnull Supplier<HytaleLogger> logger, @Nullable String prefix) {
        this.logger = logger;
        this.prefix = prefix == null ? "" : prefix;
    }

    public void info(String msg) { log(Level.INFO, msg, null); }
    public void info(String msg, Throwable t) { log(Level.INFO, msg, t); }
    public void warn(String msg) { log(Level.WARNING, msg, null); }
    public void warn(String msg, Throwable t) { log(Level.WARNING, msg, t); }
    public void severe(String msg) { log(Level.SEVERE, msg, null); }
    public void severe(String msg, Throwable t) { log(Level.SEVERE, msg, t); }
    public void fine(String msg) { log(Level.FINE, msg, null); }
    public void fine(String msg, Throwable t) { log(Level.FINE, msg, t); }
    public void finer(String msg) { log(Level.FINER, msg, null); }
    public void finer(String msg, Throwable t) { log(Level.FINER, msg, t); }

    private void log(@Nonnull Level level, @Nullable String msg, @Nullable Throwable t) {
        String line = prefix + msg;
        try {
            HytaleLogger target = logger.get();
            if (target != null) {
                target.log(level, line, t);
                return;
            }
        } catch (Throwable ignored) {
            // fall through to stderr
        }
        if (level.intValue() < Level.INFO.intValue()) return;
        System.err.println("[" + level.getName() + "] " + line);
        if (t != null) t.printStackTrace(System.err);
    }
}
