package com.eltavan.mmoskilltree.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.player.PlayerDataRepository;
import com.eltavan.mmoskilltree.player.PlayerId;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlayerLookupUtil {

    /**
     * Prefers the sender's live world; otherwise returns the first live world any online player is
     * in. Returns null when there is none.
     */
    @Nullable
    public static World resolveWorld(@Nullable PlayerRef senderRef) {
        if (senderRef != null) {
            UUID worldUuid = senderRef.getWorldUuid();
            if (worldUuid != null) {
                World world = Universe.get().getWorld(worldUuid);
                if (world != null && world.isAlive()) return world;
            }
        }
        for (PlayerRef pRef : Universe.get().getPlayers()) {
            UUID worldUuid = pRef.getWorldUuid();
            if (worldUuid != null) {
                World world = Universe.get().getWorld(worldUuid);
                if (world != null && world.isAlive()) return world;
            }
        }
        return null;
    }

    @Nullable
    public static TargetPlayer findByUsername(World world, String username) {
        // Matches case-insensitively and skips a match whose entity reference or Player is
        // unresolved, going on to later entries.
        for (PlayerRef pRef : world.getPlayerRefs()) {
            if (username.equalsIgnoreCase(pRef.getUsername())) {
                Ref<EntityStore> entityRef = pRef.getReference();
                if (entityRef == null) continue;
                Player p = PermissionUtil.resolvePlayer(pRef);
                if (p == null) continue;
                return new TargetPlayer(pRef, entityRef, p);
            }
        }
        return null;
    }

    /**
     * Resolves {@code username} and, if online, runs the whole online branch ON the target's own world thread; otherwise
     * runs {@code onAbsent} on the caller's thread. {@code onAbsent} also runs on the world thread if the target's entity
     * reference is gone by then.
     */
    public static void runForOnlineTarget(@Nullable String username, @Nonnull Consumer<TargetPlayer> onFound,
                                          @Nonnull Runnable onAbsent) {
        // A null or empty username is treated as absent without querying the universe.
        PlayerRef pRef = username != null && !username.isEmpty()
            ? Universe.get().getPlayerByUsername(username, NameMatching.EXACT_IGNORE_CASE) : null;
        UUID worldUuid = pRef != null ? pRef.getWorldUuid() : null;
        World world = worldUuid != null ? Universe.get().getWorld(worldUuid) : null;
        // A dead or missing world counts as absent, so onAbsent runs synchronously on the caller's
        // thread.
        if (pRef == null || world == null || !world.isAlive()) {
            onAbsent.run();
            return;
        }
        // Effectively final copy for capture in the lambda.
        PlayerRef target = pRef;
        world.execute(() -> {
            // Re-read on the world thread because the player may have left between lookup and
            // execution.
            Ref<EntityStore> ref = target.getReference();
            if (ref == null) { onAbsent.run(); return; }
            // The Player component is passed as read, so TargetPlayer.player may be null here.
            Player player = ref.getStore().getComponent(ref, Player.getComponentType());
            onFound.accept(new TargetPlayer(target, ref, player));
        });
    }

    /**
     * Resolves the target and runs {@code onOnline} on their world thread with their live state when online; otherwise
     * resolves their stored id through the {@link MMOSkillTreePlugin#players()} repository and applies {@code onOffline}
     * to the given {@code domain} via {@link PlayerDataRepository#updateOffline}. {@code onNotFound} fires when no stored
     * id exists for the username.
     */
    public static void runForTarget(@Nullable String username, @Nonnull PlayerDataDomain domain,
                                    @Nonnull Consumer<TargetPlayer> onOnline,
                                    @Nonnull Consumer<SkillComponent> onOffline,
                                    @Nonnull Runnable onNotFound) {
        // The offline path runs on whichever thread onAbsent runs on: the caller's thread, or the
        // world thread when the reference vanished late.
        runForOnlineTarget(username, onOnline, () -> {
            PlayerDataRepository repo = MMOSkillTreePlugin.getInstance().players();
            Optional<PlayerId> id = repo.resolveId(username);
            if (id.isEmpty()) { onNotFound.run(); return; }
            repo.updateOffline(id.get(), domain, onOffline);
        });
    }
}
