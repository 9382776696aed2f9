// Stand-in for the game server's API (com.hypixel.hytale): the server's built-in /gamemode command.
package com.hypixel.hytale.server.host;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.ChangeGameModeEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * {@code /gamemode <mode> [--player=NAME]}: fires {@link ChangeGameModeEvent} on the player's entity
 * (the typing player unless named) and, when no listener cancels it, sets the mode. Operators only.
 */
final class GameModeCommand extends AbstractCommand {

    private static final ArgumentType<GameMode> MODE = new ArgumentType<>("gamemode", word -> {
        for (GameMode m : GameMode.values()) if (m.name().equalsIgnoreCase(word)) return m;
        throw new IllegalArgumentException("'" + word + "' is not one of " + Arrays.toString(GameMode.values()));
    });

    private final RequiredArg<GameMode> modeArg = withRequiredArg("gamemode", "The game mode", MODE);
    private final OptionalArg<String> playerArg = withOptionalArg("player", "Whose mode (default: you)", ArgTypes.STRING);

    GameModeCommand() {
        super("gamemode", "Change a player's game mode");
        addAliases("gm");
        setPermissionGroups("hytale.command.gamemode");
    }

    @Override
    protected CompletableFuture<Void> executeCommand(@Nonnull CommandContext ctx) {
        String name = ctx.get(playerArg);
        PlayerRef target = name != null ? Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE)
                : ctx.sender() instanceof PlayerRef self ? self : null;
        Ref<EntityStore> ref = target == null ? null : target.getReference();
        if (ref == null || !ref.isValid()) {
            ctx.sendMessage(Message.raw(name != null ? "Player not found: " + name : "Name a player with --player=NAME.")
                    .color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        GameMode mode = ctx.get(modeArg);
        CompletableFuture<Void> done = new CompletableFuture<>();
        ref.getStore().getExternalData().getWorld().execute(() -> {
            try {
                Store<EntityStore> store = ref.getStore();
                ChangeGameModeEvent event = new ChangeGameModeEvent(mode);
                store.invoke(ref, event);
                if (event.isCancelled()) {
                    ctx.sendMessage(Message.raw("The game mode change was cancelled.").color(Color.RED));
                } else {
                    store.getComponent(ref, Player.getComponentType()).setGameMode(mode);
                    ctx.sendMessage(Message.raw(target.getUsername() + "'s game mode is now " + mode));
                }
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }
}
