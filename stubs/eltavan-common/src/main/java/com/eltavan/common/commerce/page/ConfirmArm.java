// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.page;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Two-click confirmation: the first click arms a key, a second click on the same key within the window confirms. */
public final class ConfirmArm {

    /** How long an arm stays live. */
    public static final long WINDOW_MS = 5_000L;

    @Nullable
    private String key;
    private long armedAt;

    /** Whether {@code key} is armed and still live at {@code now}. */
    public synchronized boolean isArmed(@Nonnull String key, long now) {
        return key.equals(this.key) && now - armedAt <= WINDOW_MS;
    }

    /** True (and disarmed) when {@code key} was armed; otherwise arms it and returns false. */
    public synchronized boolean confirm(@Nonnull String key, long now) {
        if (isArmed(key, now)) {
            reset();
            return true;
        }
        this.key = key;
        this.armedAt = now;
        return false;
    }

    public synchronized void reset() {
        key = null;
        armedAt = 0L;
    }
}
