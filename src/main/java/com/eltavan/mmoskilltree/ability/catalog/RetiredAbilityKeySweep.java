package com.eltavan.mmoskilltree.ability.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Warns when ability files in packs, or ability override bodies, still author ability-body keys
 * or top-level spellings removed in 1.6.0. A retired key is IGNORED at decode, never rejected, so
 * the behavior it drove silently stops without this warning. Read-only: a file that cannot be
 * parsed is skipped, and a pack that cannot be walked is logged and skipped.
 */
public final class RetiredAbilityKeySweep {

    private RetiredAbilityKeySweep() {}

    /**
     * Retired key to the shape it ships as now. Grouped-only spellings are named as a shape rather
     * than a literal, since a bare key under the wrong node decodes as nothing and would steer
     * authors into silence.
     */
    private static final Map<String, String> RETIRED_KEYS = buildRetiredKeys();

    @Nonnull
    private static Map<String, String> buildRetiredKeys() {
        final Map<String, String> m = new LinkedHashMap<>();
        m.put("ImpactSound", "MmoZone Impact.Sound");
        m.put("ImpactParticle", "MmoZone Impact.Particles");
        m.put("TickSound", "MmoZone/MmoDot Tick.Sound");
        m.put("TickParticle", "MmoZone Tick.Particles");
        m.put("HitSound", "MmoBeam Hit.Sound");
        m.put("TrailEffect", "MmoDash Travel.Effect");
        m.put("MeteorProjectileAsset", "MmoZone Meteor.ProjectileAsset");
        m.put("MeteorDropHeight", "MmoZone Meteor.DropHeight");
        m.put("VolleyArrowProjectileAsset", "MmoZone Volley.ProjectileAsset");
        m.put("VolleyArrowsPerTick", "MmoZone Volley.ArrowsPerTick");
        m.put("VolleyArrowSkyHeight", "MmoZone Volley.SkyHeight");
        // Direction.Movement is presence-only: the group being there means steer by movement.
        m.put("DirectionMode", "MmoDash Direction.Movement (presence = steer by movement; omit the group for look)");
        return m;
    }

    private static final String ABILITIES_SUBPATH = "Server/MMOSkillTree/Abilities";
    private static final int MAX_DEPTH = 24;

    /** Scan a parsed ability override body. */
    public static void scanOverrideBody(@Nonnull String sourceLabel, @Nonnull JsonObject body) {
        reportIfAny(sourceLabel, "ability-overrides.json", collect(body));
        reportTopLevelIfAny(sourceLabel, "ability-overrides.json", AbilityTopLevelRenames.staleMarkers(body));
    }

    /** Sweep every ability file under each pack's Server/MMOSkillTree/Abilities. */
    public static void scanPackAbilityFiles(@Nonnull Iterable<PackRoot> packs) {
        for (PackRoot pack : packs) {
            // Files are looked up under each pack's own root; a pack without this directory is
            // simply not swept and produces no log line.
            Path abilitiesDir = pack.root().resolve(ABILITIES_SUBPATH);
            if (!Files.isDirectory(abilitiesDir)) {
                continue;
            }
            // Files.walk holds open directory handles, so the stream is closed by
            // try-with-resources even when a file scan throws.
            try (Stream<Path> files = Files.walk(abilitiesDir)) {
                List<Path> jsonFiles = files.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .toList();
                for (Path file : jsonFiles) {
                    scanPackFile(pack.name(), file);
                }
            } catch (Throwable t) {
                SafeLog.fine("Retired-ability-key sweep skipped pack '" + pack.name() + "': " + t.getMessage());
            }
        }
    }

    private static void scanPackFile(@Nonnull String packName, @Nonnull Path file) {
        JsonElement root = parse(file);
        // A file that fails to parse, or whose root is an array or primitive, is skipped without a
        // warning.
        if (root == null || !root.isJsonObject()) {
            return;
        }
        // The warning names only the file name, not its path inside the pack.
        String sourceLabel = file.getFileName().toString();
        String layerLabel = "pack '" + packName + "'";
        reportIfAny(sourceLabel, layerLabel, collect(root.getAsJsonObject()));
        reportTopLevelIfAny(sourceLabel, layerLabel, AbilityTopLevelRenames.staleMarkers(root.getAsJsonObject()));
    }

    @Nullable
    private static JsonElement parse(@Nonnull Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Both I/O errors and malformed JSON (thrown by Gson as a RuntimeException) yield
            // null, so one broken file never stops the sweep.
            return JsonParser.parseReader(reader);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void reportIfAny(@Nonnull String sourceLabel, @Nonnull String layerLabel, @Nonnull Set<String> hits) {
        if (hits.isEmpty()) return;
        List<String> lines = new ArrayList<>(hits.size());
        for (String key : hits) {
            // Every key in hits comes from RETIRED_KEYS, so this lookup never yields null.
            lines.add(key + " -> " + RETIRED_KEYS.get(key));
        }
        SafeLog.warn("Ability '" + sourceLabel + "' in " + layerLabel + " still authors " + hits.size()
                + " ability-body key(s) removed in 1.6.0; each one is IGNORED at decode, so the behavior it used to drive is silently gone. Migrate: "
                + String.join(", ", lines));
    }

    private static void reportTopLevelIfAny(@Nonnull String sourceLabel, @Nonnull String layerLabel,
                                            @Nonnull List<String> clauses) {
        if (clauses.isEmpty()) return;
        SafeLog.warn("Ability '" + sourceLabel + "' in " + layerLabel + " still authors " + clauses.size()
                + " top-level spelling(s) 1.6.0 renamed or removed; an old spelling is IGNORED at decode, so the title, description, xp filter, weapon gate or trigger it drove is silently gone (an ignored WeaponSkills gate FAILS OPEN, and an old On value never fires). Migrate: "
                + String.join(", ", clauses));
    }

    /** Retired keys present anywhere in the body, in {@link #RETIRED_KEYS} order. Walks nested
     * objects and array elements down to {@link #MAX_DEPTH} levels. */
    @Nonnull
    static Set<String> collect(@Nonnull JsonObject doc) {
        Set<String> hits = new LinkedHashSet<>();
        // Depth starts at 0 for the root object; with MAX_DEPTH 24 the walk visits elements up to
        // depth 24 and ignores anything nested deeper.
        collectInto(doc, hits, 0);
        // Deterministic order independent of JSON field order or array position.
        Set<String> ordered = new LinkedHashSet<>();
        // Re-ordering by RETIRED_KEYS means two files with the same retired keys in different
        // positions log identical warnings.
        for (String key : RETIRED_KEYS.keySet()) {
            if (hits.contains(key)) ordered.add(key);
        }
        return ordered;
    }

    private static void collectInto(@Nullable JsonElement el, @Nonnull Set<String> hits, int depth) {
        // The depth cap bounds recursion on pathologically nested documents; retired keys below it
        // are not reported.
        if (el == null || el.isJsonNull() || depth > MAX_DEPTH) return;
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            for (JsonElement child : arr) {
                collectInto(child, hits, depth + 1);
            }
            return;
        }
        if (!el.isJsonObject()) return;
        JsonObject obj = el.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            // Matching is exact and case-sensitive, and a key is reported once however many times
            // it appears.
            if (RETIRED_KEYS.containsKey(e.getKey())) {
                hits.add(e.getKey());
            }
            // Recursion continues into the value even after a hit, so retired keys nested under a
            // retired key are also found.
            collectInto(e.getValue(), hits, depth + 1);
        }
    }

    /** One pack root to sweep and the pack name used in the warning. */
    public record PackRoot(@Nonnull String name, @Nonnull Path root) {}
}
