// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations;

import com.eltavan.rpgstations.api.FactorRefView;
import com.eltavan.rpgstations.api.RollView;
import com.eltavan.rpgstations.api.StationContribution;
import com.eltavan.rpgstations.api.StationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the stations from {@code stations.json}; writes a file with one station (a quarry that posts
 * mining XP to MMOSkillTree's channel each cycle, with a luck roll) when there is none.
 */
final class StationFile {
    static final String DEFAULT = """
            {
              "Stations": [
                {
                  "Id": "Quarry",
                  "NameKey": "rpgstations.station.quarry.name",
                  "Flairs": ["quarry_hand"],
                  "Contributions": [
                    { "Channel": "mmoskilltree:skill_xp", "Param": "mining", "Amount": 25 }
                  ],
                  "Rolls": [
                    {
                      "Factors": [ { "Factor": "mmoskilltree:station_luck" } ],
                      "Rewards": [ { "Channel": "mmoskilltree:skill_xp", "Param": "mining", "Amount": 50 } ]
                    }
                  ]
                }
              ]
            }
            """;

    private StationFile() {
    }

    static List<StationView> load(Path file) throws IOException {
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, DEFAULT, StandardCharsets.UTF_8);
        }
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        List<StationView> out = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("Stations")) {
            JsonObject s = e.getAsJsonObject();
            String id = s.get("Id").getAsString();
            List<String> flairs = new ArrayList<>();
            if (s.has("Flairs")) s.getAsJsonArray("Flairs").forEach(f -> flairs.add(f.getAsString()));
            List<RollView> rolls = new ArrayList<>();
            if (s.has("Rolls")) {
                JsonArray arr = s.getAsJsonArray("Rolls");
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject r = arr.get(i).getAsJsonObject();
                    List<FactorRefView> factors = new ArrayList<>();
                    if (r.has("Factors")) {
                        for (JsonElement f : r.getAsJsonArray("Factors")) {
                            JsonObject fo = f.getAsJsonObject();
                            factors.add(new FactorRefView(fo.get("Factor").getAsString(), string(fo, "Param")));
                        }
                    }
                    rolls.add(new RollView(id + ".Rolls[" + i + "]", id, factors, contributions(r, "Rewards")));
                }
            }
            out.add(new StationView(id, s.has("NameKey") ? s.get("NameKey").getAsString() : id,
                    flairs, contributions(s, "Contributions"), rolls));
        }
        return out;
    }

    private static List<StationContribution> contributions(JsonObject o, String key) {
        List<StationContribution> out = new ArrayList<>();
        if (!o.has(key)) return out;
        for (JsonElement e : o.getAsJsonArray(key)) {
            JsonObject c = e.getAsJsonObject();
            out.add(new StationContribution(c.get("Channel").getAsString(), string(c, "Param"),
                    c.has("Amount") ? c.get("Amount").getAsDouble() : 0.0));
        }
        return out;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
