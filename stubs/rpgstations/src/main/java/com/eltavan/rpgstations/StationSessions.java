// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations;

import com.eltavan.common.ui.rows.SummaryRow;
import com.eltavan.rpgstations.api.FactorContext;
import com.eltavan.rpgstations.api.FactorRefView;
import com.eltavan.rpgstations.api.RollView;
import com.eltavan.rpgstations.api.RpgStationsApi;
import com.eltavan.rpgstations.api.StationContribution;
import com.eltavan.rpgstations.api.StationView;
import com.eltavan.rpgstations.api.SummaryContext;
import com.eltavan.rpgstations.api.SummaryDecorateContext;
import com.eltavan.rpgstations.api.SummaryEnricher;
import com.eltavan.rpgstations.api.event.StationCycleCompletedEvent;
import com.eltavan.rpgstations.api.event.StationSessionCompletedEvent;
import com.eltavan.rpgstations.api.event.StationSessionStartedEvent;
import com.eltavan.rpgstations.api.event.StationUnattendedGatheredEvent;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Players working stations. A session runs cycles; each cycle posts the station's contributions on
 * declared channels (times the session's tool scale) and rolls each roll once: its chance is the sum of its factors,
 * resolved through the factor registry, and a hit posts the roll's rewards as one-shot
 * contributions. Ending a session builds its summary through the summary enrichers.
 */
public final class StationSessions {

    private static final class Session {
        final UUID id = UUID.randomUUID();
        final StationView station;
        final double toolScale;
        int cycles;

        Session(StationView station, double toolScale) {
            this.station = station;
            this.toolScale = toolScale;
        }
    }

    private final RpgStationsApi api;
    private final Random random;
    private final Map<UUID, Session> byPlayer = new ConcurrentHashMap<>();

    StationSessions(RpgStationsApi api, Random random) {
        this.api = api;
        this.random = random;
    }

    /** Starts a session (ending the player's current one first); returns its id. */
    public UUID start(PlayerRef player, String stationId, double toolScale) {
        StationView station = api.station(stationId);
        if (station == null) throw new IllegalArgumentException("Unknown station: " + stationId);
        if (byPlayer.containsKey(player.getUuid())) complete(player);
        Session session = new Session(station, toolScale);
        byPlayer.put(player.getUuid(), session);
        HytaleServer.get().getEventBus().dispatchFor(StationSessionStartedEvent.class)
                .dispatch(new StationSessionStartedEvent(player.getUuid(), session.id, station.id()));
        return session.id;
    }

    /** Runs one cycle of the player's session on its entity's store; null when it has no session. */
    public StationCycleCompletedEvent cycle(PlayerRef player, Store<EntityStore> store, boolean idle) {
        Session session = byPlayer.get(player.getUuid());
        if (session == null) return null;
        session.cycles++;
        List<StationContribution> posts = new ArrayList<>();
        for (StationContribution c : session.station.contributions()) {
            if (api.channels().isDeclared(c.channel())) posts.add(c.scaled(session.toolScale));
        }
        List<StationContribution> oneShots = new ArrayList<>();
        FactorContext ctx = new FactorContext(store, player, session.station);
        for (RollView roll : session.station.rolls()) {
            if (random.nextDouble() < chance(roll, ctx)) {
                for (StationContribution c : roll.rewards()) if (api.channels().isDeclared(c.channel())) oneShots.add(c);
            }
        }
        CommandBuffer<EntityStore> buffer = new CommandBuffer<>(store);
        StationCycleCompletedEvent event = new StationCycleCompletedEvent(player, store, buffer, session.id,
                session.station.id(), session.cycles, idle, session.toolScale, posts, oneShots);
        HytaleServer.get().getEventBus().dispatchFor(StationCycleCompletedEvent.class).dispatch(event);
        buffer.consume();
        return event;
    }

    /** A roll's chance: the sum of its factors, clamped to 0..1. */
    public double chance(RollView roll, FactorContext ctx) {
        double sum = 0.0;
        for (FactorRefView f : roll.factors()) sum += api.factors().resolve(f.factor(), ctx, f.param());
        return Math.max(0.0, Math.min(1.0, sum));
    }

    /** Ends the player's session: returns the summary rows (empty without a session). */
    public List<SummaryRow> complete(PlayerRef player) {
        Session session = byPlayer.remove(player.getUuid());
        if (session == null) return List.of();
        SummaryContext ctx = new SummaryContext(session.id, session.station.id(), player);
        List<SummaryRow> rows = new ArrayList<>();
        UICommandBuilder page = new UICommandBuilder();
        for (SummaryEnricher enricher : api.summaryEnrichers().all()) {
            rows.addAll(enricher.rows(ctx));
            enricher.decorate(new SummaryDecorateContext(page, "#StationSummary"));
        }
        HytaleServer.get().getEventBus().dispatchFor(StationSessionCompletedEvent.class)
                .dispatch(new StationSessionCompletedEvent(player.getUuid(), session.id, session.station.id(),
                        session.cycles));
        return rows;
    }

    /** A station gathered on its own, credited to {@code gatherer}: posts its contributions once. */
    public void gatherUnattended(Ref<EntityStore> gatherer, String stationId) {
        StationView station = api.station(stationId);
        if (station == null) throw new IllegalArgumentException("Unknown station: " + stationId);
        List<StationContribution> posts = new ArrayList<>();
        for (StationContribution c : station.contributions()) if (api.channels().isDeclared(c.channel())) posts.add(c);
        HytaleServer.get().getEventBus().dispatchFor(StationUnattendedGatheredEvent.class)
                .dispatch(new StationUnattendedGatheredEvent(gatherer, gatherer.getStore(), station.id(), posts));
    }

}
