// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.hud;

import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.progress.ObjectiveComposer;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveProgressState;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.progress.runtime.ProgressionSystem;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.QuestEngine;
import com.eltavan.common.quest.QuestStatus;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.hud.HudPosition;
import com.eltavan.common.ui.hud.KeyedCustomHud;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The tracked-quest HUD: the quests a player pinned, oldest pin first, each with its current objectives and their
 * progress. It is shown (or refreshed) whenever the player's quest progress or pins change, and hidden while the
 * host switch is off, the host does not want it for the player, or nothing is tracked.
 */
public final class TrackedQuestHuds {

    public static final String KEY = "zig.tracked_quests";

    private static volatile Supplier<TrackedQuestHudDeps> deps;
    /** The last subject seen per player, so a repaint can read the player's progress again. */
    private static final Map<UUID, Live> LIVE = new ConcurrentHashMap<>();

    private record Live(Store<EntityStore> store, Ref<EntityStore> ref) {
    }

    private TrackedQuestHuds() {}

    public static void deps(@Nullable Supplier<TrackedQuestHudDeps> supplier) {
        deps = supplier;
    }

    @Nonnull
    public static TrackedQuestHudDeps resolvedDeps() {
        Supplier<TrackedQuestHudDeps> s = deps;
        TrackedQuestHudDeps d = s == null ? null : s.get();
        return d != null ? d : TrackedQuestHudDeps.DEFAULT;
    }

    /** Moves every online viewer's HUD to the position. */
    public static void refreshPositionForAllOnline(@Nonnull HudPosition position) {
        KeyedCustomHud.refreshPositionForAllOnline(KEY, position);
    }

    /** Repaints every online viewer's HUD from its current state. */
    public static void repaintAllOnline() {
        for (Live live : List.copyOf(LIVE.values())) {
            if (live.ref().isValid()) refresh(live.store(), live.ref());
        }
    }

    /** Shows, repaints or hides the player's HUD from its tracked quests. */
    public static void refresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        Player player = store.getComponent(ref, Player.getComponentType());
        Subject subject = ProgressionRuntime.subjects().questSubject(store, ref);
        if (playerRef == null || player == null || subject == null) return;
        LIVE.put(playerRef.getUuid(), new Live(store, ref));
        TrackedQuestHudDeps d = resolvedDeps();
        List<Quest> tracked = d.enabled() && d.wants(subject)
                && ProgressionRuntime.systemEnabled(ProgressionSystem.QUEST, subject) ? tracked(subject) : List.of();
        Hud hud = KeyedCustomHud.get(playerRef.getUuid(), KEY, Hud.class);
        if (hud == null) {
            if (tracked.isEmpty()) return;
            hud = new Hud(playerRef);
            hud.rows = rows(subject, tracked);
            player.getHudManager().addCustomHud(playerRef, hud);
            return;
        }
        hud.rows = rows(subject, tracked);
        UICommandBuilder cmd = new UICommandBuilder();
        hud.paint(cmd);
        hud.update(false, cmd);
    }

    /** {@link #refresh(Store, Ref)} for the player a subject stands for; nothing for a subject without one in-world. */
    public static void refresh(@Nonnull Subject subject) {
        Player player = subject.player();
        Ref<EntityStore> ref = player == null ? null : player.getReference();
        if (ref != null && ref.isValid()) refresh(ref.getStore(), ref);
    }

    /** The subject's active tracked quests, oldest pin first. */
    @Nonnull
    static List<Quest> tracked(@Nonnull Subject subject) {
        QuestEngine engine = ProgressionRuntime.quests();
        List<Map.Entry<String, Long>> pins = new ArrayList<>(engine.store().trackedPins(subject).entrySet());
        pins.sort(Map.Entry.comparingByValue(Comparator.naturalOrder()));
        List<Quest> out = new ArrayList<>();
        for (Map.Entry<String, Long> pin : pins) {
            Quest q = engine.quest(pin.getKey());
            QuestStatus s = q == null ? null : engine.status(subject, q);
            if (s == QuestStatus.ACTIVE || s == QuestStatus.COMPLETED_UNCLAIMED) out.add(q);
        }
        return out;
    }

    /** One painted row per quest: its title, then "line  x/y" per current objective. */
    @Nonnull
    static List<Row> rows(@Nonnull Subject subject, @Nonnull List<Quest> quests) {
        QuestEngine engine = ProgressionRuntime.quests();
        List<Row> out = new ArrayList<>();
        for (Quest q : quests) {
            List<Message> lines = new ArrayList<>();
            Map<String, ObjectiveProgressState> progress = engine.progressOf(subject, q.id());
            for (ObjectiveDef o : engine.activeStepObjectives(subject, q)) {
                ObjectiveProgressState p = progress.get(o.id());
                Message text = q.text().objective(o.id());
                lines.add(Message.join(text != null ? text : ObjectiveComposer.line(o, null),
                        Message.raw("  " + (p == null ? 0 : p.current()) + "/" + o.amountAsInt())));
            }
            out.add(new Row(q.text().titleOr(q.id()), lines));
        }
        return out;
    }

    record Row(@Nonnull Message title, @Nonnull List<Message> lines) {
    }

    /** The HUD element of one player. */
    static final class Hud extends KeyedCustomHud {
        private List<Row> rows = List.of();

        Hud(@Nonnull PlayerRef playerRef) {
            super(playerRef, KEY);
        }

        @Override
        protected void build(@Nonnull UICommandBuilder cmd) {
            cmd.append("Common/Progression/TrackedQuestHud.ui");
            applyConfiguredPosition(cmd);
            paint(cmd);
        }

        void paint(@Nonnull UICommandBuilder cmd) {
            cmd.set(rootSelector() + ".Visible", !rows.isEmpty());
            cmd.clear("#TrackedQuests");
            for (int i = 0; i < rows.size(); i++) {
                Row row = rows.get(i);
                String sel = "#TrackedQuests[" + i + "]";
                cmd.append("#TrackedQuests", "Common/Progression/TrackedQuestRow.ui");
                cmd.set(sel + " #QuestTitle.TextSpans", row.title());
                Message body = Message.empty();
                for (int l = 0; l < row.lines().size(); l++) {
                    if (l > 0) body.insert("\n");
                    body.insert(row.lines().get(l));
                }
                cmd.set(sel + " #QuestLines.TextSpans", body);
            }
        }

        @Nonnull
        @Override
        protected String rootSelector() {
            return "#TrackedQuestHud";
        }

        @Override
        protected int panelWidth() {
            return 300;
        }

        @Override
        protected int panelHeight() {
            return 60 + 48 * Math.max(1, rows.size());
        }

        @Override
        protected long updateIntervalMs() {
            return 250L;
        }

        @Nonnull
        @Override
        protected HudPosition configuredPosition() {
            return resolvedDeps().position();
        }
    }
}
