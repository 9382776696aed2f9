// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.host;

import com.eltavan.common.ui.rows.SummaryRow;
import com.eltavan.rpgstations.RpgStationsPlugin;
import com.eltavan.rpgstations.api.event.StationCycleCompletedEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.UUID;

/** The "station ..." host actions: what the RpgStations replacement does when a player works a station. */
final class StationActions {

    private StationActions() {
    }

    static void handle(HostActions host, String[] w) {
        RpgStationsPlugin stations = RpgStationsPlugin.getInstance();
        if (stations == null || HostActions.plugin("StationsModGroup", "RpgStations") == null) {
            System.out.println("[stations] RpgStations is not loaded (start with --with-rpgstations)");
            return;
        }
        PlayerRef player = host.player();
        switch (w.length > 1 ? w[1] : "") {
            case "start" -> {
                UUID session = stations.sessions().start(player, w[2], w.length > 3 ? Double.parseDouble(w[3]) : 1.0);
                System.out.println("[stations] " + player.getUsername() + " works " + w[2] + " (session " + session + ")");
            }
            case "cycle", "idle" -> {
                boolean idle = w[1].equals("idle");
                int n = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                for (int i = 0; i < n; i++) {
                    StationCycleCompletedEvent e = stations.sessions().cycle(player,
                            host.world().getEntityStore().getStore(), idle);
                    if (e == null) {
                        System.out.println("[stations] " + player.getUsername() + " is not working a station");
                        return;
                    }
                    System.out.println("[stations] cycle " + e.cycle() + " of " + e.stationId() + ": "
                            + e.contributions() + (e.oneShotContributions().isEmpty() ? "" : " + roll hits " + e.oneShotContributions()));
                    host.world().runTasks();
                }
            }
            case "stop" -> {
                List<SummaryRow> rows = stations.sessions().complete(player);
                System.out.println("[stations] session summary (" + rows.size() + " row(s)):");
                for (SummaryRow row : rows) {
                    System.out.println("  " + row.text().toPlainText()
                            + (row.detail() != null ? "  [" + row.detail().toPlainText() + "]" : ""));
                }
            }
            case "gather" -> {
                stations.sessions().gatherUnattended(player.getReference(), w[2]);
                host.world().runTasks();
                System.out.println("[stations] " + w[2] + " gathered unattended for " + player.getUsername());
            }
            default -> System.out.println("[stations] use: station start <id> [scale] | cycle [n] | idle [n] | stop | gather <id>");
        }
    }
}
