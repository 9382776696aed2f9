// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.host;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.event.events.BootEvent;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.google.gson.JsonObject;
import org.bson.BsonDocument;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * The server's part, and no more: reads the plug-in's manifest, loads its main class by name,
 * runs setup() and start(), connects one player, then reads lines from standard input: a line
 * starting with "/" is a command the player typed, other lines are host actions (see
 * {@link HostActions}); "stop", the end of input or a stop signal (SIGTERM) shuts the plug-ins down.
 *
 * <p>Args: {@code [--player NAME] [--with-rpgstations] [--manifest FILE] [--plugin CLASS]...}; each
 * {@code --plugin} (also {@code --plugin=CLASS}, empty for none) loads one more plug-in class after the
 * others. The working directory is the server's root.
 */
public final class StandInServer {
    private static final String STATIONS_MANIFEST = "{\"Group\": \"StationsModGroup\", \"Name\": \"RpgStations\","
            + " \"Version\": \"1.0.0\", \"Main\": \"com.eltavan.rpgstations.RpgStationsPlugin\"}";

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        String playerName = "Player";
        boolean withStations = false;
        Path manifestFile = null;
        List<String> extraPlugins = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--player" -> playerName = args[++i];
                case "--with-rpgstations" -> withStations = true;
                case "--manifest" -> manifestFile = Paths.get(args[++i]);
                case "--plugin" -> extraPlugins.add(args[++i]);
                case "" -> { }
                default -> {
                    if (args[i].startsWith("--plugin=")) {
                        if (args[i].length() > "--plugin=".length()) extraPlugins.add(args[i].substring("--plugin=".length()));
                        continue;
                    }
                    System.err.println("Unknown argument: " + args[i]
                            + " (use [--player NAME] [--with-rpgstations] [--manifest FILE] [--plugin CLASS])");
                    System.exit(2);
                }
            }
        }
        System.exit(run(playerName, withStations, manifestFile, extraPlugins));
    }

    public static int run(String playerName, boolean withStations, Path manifestFile) throws Exception {
        return run(playerName, withStations, manifestFile, List.of());
    }

    /** Runs the server; {@code extraPlugins} are plug-in main classes loaded after the plug-in. */
    public static int run(String playerName, boolean withStations, Path manifestFile, List<String> extraPlugins)
            throws Exception {
        PluginManifest manifest = PluginManifest.CODEC.decode(BsonDocument.parse(readManifest(manifestFile)), new ExtraInfo());
        System.out.println("[server] Manifest: " + manifest.getGroup() + ":" + manifest.getName() + " "
                + manifest.getVersion() + ", main class " + manifest.getMain());

        World world = new World("default", UUID.nameUUIDFromBytes("world:default".getBytes(StandardCharsets.UTF_8)));
        Universe.get().addWorld(world);
        CommandManager.get().register(new SayCommand());
        CommandManager.get().register(new GiveCommand());
        CommandManager.get().register(new GameModeCommand());

        PluginManager plugins = PluginManager.get();
        List<PluginBase> loaded = new ArrayList<>();
        List<PluginManifest> manifests = new ArrayList<>();
        if (withStations) {
            manifests.add(PluginManifest.CODEC.decode(BsonDocument.parse(STATIONS_MANIFEST), new ExtraInfo()));
        }
        manifests.add(manifest);
        for (String main : extraPlugins) {
            JsonObject extra = new JsonObject();
            extra.addProperty("Group", "Extra");
            extra.addProperty("Name", main.substring(main.lastIndexOf('.') + 1));
            extra.addProperty("Version", "1.0.0");
            extra.addProperty("Main", main);
            manifests.add(PluginManifest.CODEC.decode(BsonDocument.parse(extra.toString()), new ExtraInfo()));
        }
        for (PluginManifest m : manifests) {
            try {
                loaded.add(plugins.load(m));
            } catch (ClassNotFoundException e) {
                System.err.println("[server] The main class named in the manifest of " + m.getGroup() + ":" + m.getName()
                        + " is missing: " + m.getMain());
                return 1;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.err.println("[server] " + m.getMain() + " could not be constructed: " + cause);
                cause.printStackTrace();
                return 1;
            }
        }
        try {
            for (PluginBase p : loaded) {
                System.out.println("[server] Setting up " + p.getIdentifier());
                plugins.setup(p);
            }
            loadAssetPacks();
            for (PluginBase p : loaded) {
                System.out.println("[server] Starting " + p.getIdentifier());
                plugins.start(p);
            }
        } catch (Exception e) {
            System.err.println("[server] A plug-in failed to start: " + e);
            e.printStackTrace();
            plugins.shutdownAll();
            return 1;
        }
        HytaleServer.get().getEventBus().dispatchFor(BootEvent.class).dispatch(new BootEvent());
        world.tick(0f);
        System.out.println("[server] Started with " + plugins.getPlugins().size() + " plug-in(s)");

        HostActions actions = new HostActions(world);
        // One line runs at a time; a stop signal waits for the running line, then shuts down as "stop" does.
        Object lock = new Object();
        AtomicBoolean down = new AtomicBoolean();
        Runnable shutdown = () -> {
            if (!down.compareAndSet(false, true)) return;
            try {
                actions.disconnect();
            } catch (Exception e) {
                System.err.println("[server] disconnect: " + e);
                e.printStackTrace();
            } finally {
                System.out.println("[server] Shutting down");
                List<World> worlds = new ArrayList<>(Universe.get().getWorlds().values());
                for (World w : worlds) Universe.get().removeWorld(w);
                plugins.shutdownAll();
                for (World w : worlds) {
                    w.runTasks();
                    w.setAlive(false);
                }
            }
        };
        Thread hook = new Thread(() -> {
            synchronized (lock) {
                if (!down.get()) System.out.println("[server] Stop signal");
                shutdown.run();
            }
        }, "stand-in-shutdown");
        Runtime.getRuntime().addShutdownHook(hook);
        try {
            actions.connect(playerName);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.equals("stop")) break;
                synchronized (lock) {
                    if (down.get()) break;
                    System.out.println("> " + line);
                    try {
                        actions.handle(line);
                    } catch (Exception e) {
                        System.err.println("[server] " + line + ": " + e);
                        e.printStackTrace();
                    }
                    HostEvents.tickWorlds(HostActions.TICK_SECONDS);
                }
            }
        } finally {
            synchronized (lock) {
                shutdown.run();
            }
            try {
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException stopping) {
                // the JVM is already stopping: the hook found the work done
            }
        }
        return 0;
    }

    /**
     * Loads the asset packs into every registered store: the server's own base assets (the class-path
     * folder {@code HytaleAssets}, pack {@code Hytale:Hytale}), the plug-in's own (the class-path folder
     * holding its manifest, when it has a {@code Server} folder), then each folder in {@code mods/}
     * that has a {@code manifest.json} or a {@code Server} folder.
     */
    private static void loadAssetPacks() throws Exception {
        AssetModule assets = AssetModule.get();
        URL base = StandInServer.class.getResource("/HytaleAssets/manifest.json");
        if (base != null && base.getProtocol().equals("file")) assets.loadAssetPack(Paths.get(base.toURI()).getParent());
        URL own = StandInServer.class.getResource("/manifest.json");
        if (own != null && own.getProtocol().equals("file")) {
            Path root = Paths.get(own.toURI()).getParent();
            if (Files.isDirectory(root.resolve("Server"))) assets.loadAssetPack(root);
        }
        Path mods = Paths.get("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> dirs = Files.list(mods)) {
                for (Path dir : dirs.sorted().toList()) {
                    if (Files.isRegularFile(dir.resolve("manifest.json")) || Files.isDirectory(dir.resolve("Server"))) {
                        System.out.println("[server] Loading asset pack " + dir);
                        assets.loadAssetPack(dir);
                    }
                }
            }
        }
        System.out.println("[server] " + assets.getAssetPacks().size() + " asset pack(s) loaded");
    }

    private static String readManifest(Path manifestFile) throws Exception {
        if (manifestFile != null) return Files.readString(manifestFile, StandardCharsets.UTF_8);
        try (InputStream in = StandInServer.class.getResourceAsStream("/manifest.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return Files.readString(Paths.get("src", "main", "resources", "manifest.json"), StandardCharsets.UTF_8);
    }
}
