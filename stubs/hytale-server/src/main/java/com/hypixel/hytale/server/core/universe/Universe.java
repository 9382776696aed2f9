// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** All worlds and all connected players. */
public class Universe {
    private static final Universe INSTANCE = new Universe();

    private final Map<UUID, World> worlds = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final PlayerStorage playerStorage = new PlayerStorage();
    private volatile World defaultWorld;

    public static Universe get() {
        return INSTANCE;
    }

    /** Adds the world, then tells listeners. */
    public void addWorld(World world) {
        worlds.put(world.getWorldUuid(), world);
        if (defaultWorld == null) defaultWorld = world;
        HytaleServer.get().getEventBus().dispatchFor(AddWorldEvent.class).dispatch(new AddWorldEvent(world));
    }

    /** Tells listeners the world is going, then drops it. */
    public void removeWorld(World world) {
        HytaleServer.get().getEventBus().dispatchFor(RemoveWorldEvent.class).dispatch(new RemoveWorldEvent(world));
        worlds.remove(world.getWorldUuid());
        if (defaultWorld == world) defaultWorld = null;
    }

    public World getWorld(UUID uuid) {
        return uuid == null ? null : worlds.get(uuid);
    }

    public World getWorld(String name) {
        for (World w : worlds.values()) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    /** The first world added. */
    public World getDefaultWorld() {
        return defaultWorld;
    }

    public Map<UUID, World> getWorlds() {
        return Map.copyOf(worlds);
    }

    public List<PlayerRef> getPlayers() {
        return List.copyOf(players);
    }

    public PlayerRef getPlayer(UUID uuid) {
        for (PlayerRef p : players) if (p.getUuid().equals(uuid)) return p;
        return null;
    }

    public PlayerRef getPlayerByUsername(String username, NameMatching matching) {
        for (PlayerRef p : players) if (matching.matches(username, p.getUsername())) return p;
        return null;
    }

    public void addPlayer(PlayerRef playerRef) {
        players.add(playerRef);
    }

    public void removePlayer(PlayerRef playerRef) {
        players.remove(playerRef);
    }

    public PlayerStorage getPlayerStorage() {
        return playerStorage;
    }
}
