package com.eltavan.mmoskilltree.validation;

import com.hypixel.hytale.server.core.event.events.BootEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs {@link ContentAudit}'s boot battery on {@link BootEvent}, but only when the
 * {@code MMOSKILLTREE_AUDIT_ON_BOOT} environment variable is {@code 1} or {@code true}.
 * Shares {@link ContentAudit}'s once-latch, so the audit runs at most once per process.
 */
public final class BootContentAudit {

    /** Environment variable that opts into the boot audit. */
    public static final String ENV = "MMOSKILLTREE_AUDIT_ON_BOOT";

    private BootContentAudit() {}

    /** True iff {@code value}, trimmed, is exactly {@code "1"} or {@code "true"} (case-insensitive).
     *  {@code null} -> false. */
    static boolean isOn(@Nullable String value) {
        // A null value means the variable is unset, which counts as off.
        if (value == null) return false;
        final String trimmed = value.trim();
        // Only "1" and "true" in any case count, so "yes", "on" or "0" all leave the audit off;
        // surrounding whitespace is ignored.
        return trimmed.equals("1") || trimmed.equalsIgnoreCase("true");
    }

    /** True when the environment opt-in is set. */
    public static boolean requested() {
        return isOn(System.getenv(ENV));
    }

    /** Subscribes {@link #runIfRequested()} to {@link BootEvent}; a registration failure is logged, not thrown. */
    public static void register(@Nonnull JavaPlugin plugin) {
        try {
            // The listener reads the environment on each boot event, not at registration, so the
            // variable only needs to be set by the time the event fires.
            plugin.getEventRegistry().register(BootEvent.class, e -> runIfRequested());
        } catch (Throwable t) {
            SafeLog.warn("content audit at boot could not be registered: " + t.getMessage(), t);
        }
    }

    /** No-op unless {@link #requested()}; otherwise runs {@link ContentAudit#runBootAuditOnce()} and logs its
     *  {@link #marker} line, or a skip line when the latch was already claimed. Never throws. */
    public static void runIfRequested() {
        // The opt-in check comes before the latch is touched, so with the variable unset the latch
        // stays free for the startup audit.
        if (!requested()) return;
        try {
            final ContentAudit.Outcome outcome = ContentAudit.runBootAuditOnce();
            // A null outcome means the shared latch was already claimed, by the startup audit or
            // an earlier boot event.
            if (outcome == null) {
                SafeLog.fine("startup content audit already ran this boot; nothing left to run at boot");
            } else {
                SafeLog.info(marker(outcome));
            }
        } catch (Throwable t) {
            // A failing audit must never take down boot.
            SafeLog.warn("content audit at boot failed: " + t.getMessage(), t);
        }
    }

    /** The one-line boot marker: finding and domain counts of the audit that ran. */
    @Nonnull
    static String marker(@Nonnull ContentAudit.Outcome outcome) {
        return "content audit on boot: " + outcome.findings() + " finding(s) across "
                + outcome.domains() + " domain(s)";
    }
}
