// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.logger;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

/**
 * A named logger writing lines to the console: {@code [time LEVEL name] message}. Lines below the
 * level in the system property {@code hytale.log.level} (default INFO) are dropped.
 */
public class HytaleLogger {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Level THRESHOLD = Level.parse(System.getProperty("hytale.log.level", "INFO"));
    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    public static HytaleLogger get(String name) {
        return new HytaleLogger(name);
    }

    /** A logger named after the class whose static initialiser calls this. */
    public static HytaleLogger forEnclosingClass() {
        String caller = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()
                .map(StackWalker.StackFrame::getClassName).orElse("Server"));
        return new HytaleLogger(caller.substring(caller.lastIndexOf('.') + 1));
    }

    public void log(Level level, String message, Throwable thrown) {
        if (level.intValue() < THRESHOLD.intValue()) return;
        PrintStream out = level.intValue() >= Level.WARNING.intValue() ? System.err : System.out;
        out.println("[" + LocalTime.now().format(TIME) + " " + level.getName() + " " + name + "] " + message);
        if (thrown != null) thrown.printStackTrace(out);
    }

    public void log(Level level, String message) {
        log(level, message, null);
    }

    public void info(String message) {
        log(Level.INFO, message);
    }

    public void severe(String message) {
        log(Level.SEVERE, message);
    }
}
