package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Routes the shared progression layer's dirty and flush requests into this plugin's player-data registry under the
 * {@link PlayerDataDomain#PROGRESS} domain. Subjects that are not a {@link PlayerRef} are ignored.
 */
public final class ProgressPersistence {

    private static final AtomicBoolean INSTALLED = new AtomicBoolean();

    private ProgressPersistence() {
    }

    /** Installs the progression dirty and flush hooks; only the first call has an effect. */
    public static void install() {
        // compareAndSet makes repeated or concurrent installs register the hooks only once.
        if (!INSTALLED.compareAndSet(false, true)) return;
        ProgressionDefaults.onProgressDirty(ProgressPersistence::onDirty);
        ProgressionDefaults.onProgressFlush(ProgressPersistence::onFlush);
    }

    private static void onDirty(@Nonnull Subject subject) {
        PlayerRef playerRef = playerRefOf(subject);
        // Non-player subjects such as NPCs or groups are ignored here.
        if (playerRef == null) return;
        try {
            MMOSkillTreePlugin.getInstance().players()
                    .markDirty(playerRef, PlayerDataDomain.PROGRESS);
        } catch (Throwable ignored) {
            // Best-effort: a marking failure must not propagate to the caller.
        }
    }

    private static void onFlush(@Nonnull Subject subject) {
        PlayerRef playerRef = playerRefOf(subject);
        if (playerRef == null) return;
        try {
            MMOSkillTreePlugin.getInstance().players()
                    .markDirtyAndFlush(playerRef, PlayerDataDomain.PROGRESS);
        } catch (Throwable ignored) {
            // Best-effort: a marking failure must not propagate to the caller.
        }
    }

    /** The {@link PlayerRef} a progression subject wraps, or {@code null} if it wraps none. */
    @Nullable
    private static PlayerRef playerRefOf(@Nullable Subject subject) {
        return subject == null ? null : subject.handleAs(PlayerRef.class);
    }
}
