package com.eltavan.mmoskilltree.util;

/**
 * Tells a whole-server stop apart from a plugin-only disable.
 */
public final class ServerLifecycle {

    private ServerLifecycle() {}

    /**
     * True while the JVM is shutting down: the server process is ending, not just this plugin.
     * The JDK refuses new shutdown hooks once shutdown has begun, which is what this probes.
     */
    public static boolean isServerStopping() {
        // The thread is never started; it only has to be registered.
        Thread probe = new Thread(() -> { }, "MMOSkillTree-ShutdownProbe");
        try {
            Runtime.getRuntime().addShutdownHook(probe);
        } catch (IllegalStateException e) {
            return true;
        }
        // Removed at once, so repeated calls do not pile up hooks.
        Runtime.getRuntime().removeShutdownHook(probe);
        return false;
    }
}
