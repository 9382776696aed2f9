// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A player's custom HUDs, by {@link CustomUIHud#key()}. There is no client: showing a HUD builds
 * it and prints what it shows; updates print what changed.
 */
public class HudManager {

    private final Map<String, CustomUIHud> huds = new LinkedHashMap<>();

    /** Shows {@code hud}, replacing a HUD kept under the same key. */
    public void addCustomHud(@Nonnull PlayerRef playerRef, @Nonnull CustomUIHud hud) {
        CustomUIHud previous;
        synchronized (this) {
            previous = huds.put(hud.key(), hud);
        }
        if (previous != null && previous != hud) previous.attach(null);
        hud.attach(this);
        show(hud);
    }

    /** Takes the HUD kept under {@code key} off the screen. */
    public void removeCustomHud(@Nonnull PlayerRef playerRef, @Nonnull String key) {
        CustomUIHud removed;
        synchronized (this) {
            removed = huds.remove(key);
        }
        if (removed == null) return;
        removed.attach(null);
        System.out.println(header(removed) + " removed");
    }

    @Nullable
    public synchronized CustomUIHud getCustomHud(@Nonnull String key) {
        return huds.get(key);
    }

    void show(@Nonnull CustomUIHud hud) {
        if (getCustomHud(hud.key()) != hud) return;
        UICommandBuilder cmd = new UICommandBuilder();
        hud.buildInto(cmd);
        print(hud, "shown", cmd);
    }

    void update(@Nonnull CustomUIHud hud, boolean clear, @Nonnull UICommandBuilder cmd) {
        if (getCustomHud(hud.key()) != hud) return;
        print(hud, clear ? "update (cleared)" : "update", cmd);
    }

    private static String header(CustomUIHud hud) {
        return "[hud " + hud.key() + " -> " + hud.getPlayerRef().getUsername() + "]";
    }

    private static void print(CustomUIHud hud, String what, UICommandBuilder cmd) {
        StringBuilder sb = new StringBuilder(header(hud)).append(' ').append(what);
        for (UICommandBuilder.Command c : cmd.getCommands()) sb.append("\n  ").append(c);
        System.out.println(sb);
    }
}
