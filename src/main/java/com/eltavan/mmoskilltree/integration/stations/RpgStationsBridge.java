package com.eltavan.mmoskilltree.integration.stations;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.mmoskilltree.content.gate.MmoFeatures;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.validation.ContentAudit;
import com.eltavan.rpgstations.api.RpgStationsApi;
import com.eltavan.rpgstations.api.StationView;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thin, reflection-free gate between MMOSkillTree and the
 * {@code com.eltavan.rpgstations.api} facade. This plugin runs with or without the
 * RpgStations mod.
 *
 * <p>Every call that dereferences the RpgStations API lives in the nested
 * {@link Extensions} class, which is only touched once the mod has been detected, so
 * a server without RpgStations never loads those classes.
 *
 * <p>{@link #install()} checks the RpgStations plugin identifier and, only if present,
 * registers the station factors, declares the {@code mmoskilltree:skill_xp} channel,
 * registers the validation hook and summary enricher, installs the listeners
 * ({@link StationBridgeListeners}), registers the content audit and the {@code Stations}
 * feature-availability provider. Absent the mod each public method returns a safe
 * neutral value (null/empty/false).
 */
public final class RpgStationsBridge {

    private static final String GROUP_NAME = "StationsModGroup";
    private static final String PLUGIN_NAME = "RpgStations";

    private RpgStationsBridge() {
    }

    /** Set once the bridge has been installed successfully. */
    private static volatile boolean present = false;

    public static boolean isPresent() {
        return present;
    }

    /**
     * Check for the RpgStations plugin and, only if it is present, install the bridge.
     * Does nothing if already installed or the mod is absent.
     */
    public static synchronized void install() {
        if (present) {
            return;
        }
        PluginManager pm = PluginManager.get();
        PluginIdentifier id = new PluginIdentifier(GROUP_NAME, PLUGIN_NAME);
        PluginBase loaded = pm.getPlugin(id);
        // Absent mod: present stays false and every query method keeps returning its neutral
        // value.
        if (loaded == null) {
            SafeLog.info("[RpgStationsBridge] RpgStations not installed - stations are unavailable.");
            return;
        }
        try {
            // First access to Extensions, so RpgStations types are only loaded once the plugin is
            // known to exist.
            int stationCount = Extensions.install();
            // Set only after every registration succeeded; a throw leaves the bridge marked absent
            // so a later install() call tries again.
            present = true;
            SafeLog.info("[RpgStationsBridge] RpgStations detected - bridge installed ("
                    + stationCount + " station(s) folded).");
        } catch (Throwable t) {
            SafeLog.severe("[RpgStationsBridge] install failed: " + t.getMessage());
        }
    }

    /**
     * Install the bridge unless it is already installed.
     */
    public static void ensureInstalled() {
        // Unsynchronized fast path; install() checks again under its lock.
        if (present) {
            return;
        }
        install();
    }

    /**
     * Map a station id to its name key. Returns null when RpgStations is absent, the id
     * is empty, or no loaded station matches.
     */
    @Nullable
    public static String stationNameKeyOrNull(@Nullable String stationId) {
        if (!present || stationId == null || stationId.isEmpty()) {
            return null;
        }
        try {
            // Throwable is caught because class loading or API failures must degrade to null
            // instead of propagating to callers.
            return Extensions.stationNameKeyOrNull(stationId);
        } catch (Throwable t) {
            SafeLog.fine("[RpgStationsBridge] stationNameKeyOrNull failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Every flair id carried by a loaded station. Empty when RpgStations is absent.
     */
    @Nonnull
    public static Set<String> knownFlairIds() {
        if (!present) {
            return Set.of();
        }
        try {
            return Extensions.knownFlairIds();
        } catch (Throwable t) {
            SafeLog.fine("[RpgStationsBridge] knownFlairIds failed: " + t.getMessage());
            return Set.of();
        }
    }

    /** Ids of every loaded station. Empty when RpgStations is absent. */
    @Nonnull
    public static Set<String> loadedStationIds() {
        if (!present) {
            return Set.of();
        }
        try {
            return Extensions.loadedStationIds();
        } catch (Throwable t) {
            SafeLog.fine("[RpgStationsBridge] loadedStationIds failed: " + t.getMessage());
            return Set.of();
        }
    }

    /** The {@code Stations} feature-availability provider. True when RpgStations is
     *  present and has at least one loaded station. */
    public static boolean isStationsAvailable() {
        if (!present) {
            return false;
        }
        try {
            return Extensions.isStationsAvailable();
        } catch (Throwable t) {
            SafeLog.fine("[RpgStationsBridge] isStationsAvailable failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * True when the player currently has a live station session. Safe to call
     * unconditionally: returns false when RpgStations is absent or the player is not
     * mid-session.
     */
    public static boolean isWorkingStation(@Nullable PlayerRef playerRef) {
        // The uuid is read before the present check, so a null playerRef is handled whether or not
        // the mod is loaded.
        UUID playerId = playerRef == null ? null : playerRef.getUuid();
        if (!present || playerId == null) {
            return false;
        }
        try {
            return Extensions.isWorkingStation(playerId);
        } catch (Throwable t) {
            SafeLog.fine("[RpgStationsBridge] isWorkingStation failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Everything that names an RpgStations API type. Only loaded after the presence
     * check in {@link #install()}.
     */
    private static final class Extensions {

        /** @return the number of stations folded in (for the install log). */
        static int install() {
            RpgStationsApi api = RpgStationsApi.get();
            StationFactorProviders.registerAll(api.factors());
            // The skill XP channel is declared before the listeners are installed, ahead of any
            // contributions the listeners read from it.
            api.channels().declare(MmoStationChannels.SKILL_XP);
            api.validationHooks().register(new StationLuckDoubleCountHook());
            api.summaryEnrichers().register(new StationSummaryEnricher());
            StationBridgeListeners.install();
            ContentAudit.register("station_bridge", StationBridgeValidator::validate);
            // Registered with the bridge's guarded method, not Extensions', so the provider keeps
            // its try/catch.
            MmoFeatures.registerAvailabilityProvider(
                    "Stations",
                    RpgStationsBridge::isStationsAvailable);
            return api.stations().size();
        }

        @Nullable
        static String stationNameKeyOrNull(@Nonnull String stationId) {
            for (StationView view : RpgStationsApi.get().stations()) {
                // Case-insensitive match; if two stations differ only by case, the first in
                // iteration order wins.
                if (view.id().equalsIgnoreCase(stationId)) {
                    return view.nameKey();
                }
            }
            return null;
        }

        @Nonnull
        static Set<String> knownFlairIds() {
            // LinkedHashSet keeps station order and merges flair ids shared between stations.
            Set<String> out = new LinkedHashSet<>();
            for (StationView view : RpgStationsApi.get().stations()) {
                out.addAll(view.flairIds());
            }
            return out;
        }

        @Nonnull
        static Set<String> loadedStationIds() {
            Set<String> out = new LinkedHashSet<>();
            for (StationView view : RpgStationsApi.get().stations()) {
                out.add(view.id());
            }
            return out;
        }

        static boolean isStationsAvailable() {
            return RpgStationsApi.get().stationCount() > 0;
        }

        static boolean isWorkingStation(@Nonnull UUID playerId) {
            return StationBridgeListeners.isWorking(playerId);
        }
    }
}
