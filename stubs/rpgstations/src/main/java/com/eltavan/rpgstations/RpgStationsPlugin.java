// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations;

import com.eltavan.rpgstations.api.RpgStationsApi;
import com.eltavan.rpgstations.api.StationView;
import com.eltavan.rpgstations.api.ValidationHook;
import com.eltavan.rpgstations.api.ValidationScope;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The RpgStations plug-in replacement: installs the API when constructed, loads its stations from
 * {@code mods/rpgstations/stations.json} in setup, and runs the validation hooks other plug-ins
 * registered once everything is set up.
 */
public class RpgStationsPlugin extends JavaPlugin {
    private static volatile RpgStationsPlugin instance;

    private final RpgStationsApi api = new RpgStationsApi();
    private final StationSessions sessions = new StationSessions(api, new Random());

    public RpgStationsPlugin(JavaPluginInit init) {
        super(init);
        RpgStationsApi.install(api);
        instance = this;
    }

    public static RpgStationsPlugin getInstance() {
        return instance;
    }

    public StationSessions sessions() {
        return sessions;
    }

    @Override
    protected void setup() {
        try {
            for (StationView station : StationFile.load(Paths.get("mods", "rpgstations", "stations.json"))) {
                api.registerStation(station);
            }
            getLogger().info("Loaded " + api.stationCount() + " station(s)");
        } catch (Exception e) {
            getLogger().severe("Could not load stations: " + e);
        }
    }

    @Override
    protected void start() {
        List<String> findings = new ArrayList<>();
        ValidationScope scope = new ValidationScope(new ArrayList<>(api.stations()));
        for (ValidationHook hook : api.validationHooks().all()) {
            hook.validate(scope, (code, message, owner) -> findings.add("[" + code + "] " + message + " (" + owner + ")"));
        }
        findings.forEach(f -> getLogger().info("Validation: " + f));
        getLogger().info("Validation ran " + api.validationHooks().all().size() + " hook(s): "
                + findings.size() + " finding(s)");
    }
}
