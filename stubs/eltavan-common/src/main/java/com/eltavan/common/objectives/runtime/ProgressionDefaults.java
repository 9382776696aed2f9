// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.runtime;

import com.eltavan.common.npc.NpcDestinations;
import com.eltavan.common.npc.placement.asset.NpcPlacementOverrides;
import com.eltavan.common.npc.placement.runtime.NpcUseInteraction;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.asset.QuestAsset;
import com.eltavan.common.quest.asset.QuestAssetStore;
import com.eltavan.common.quest.asset.QuestPool;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.validation.Finding;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.event.EventPriority;
import com.hypixel.hytale.server.core.HytaleServer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * The shared default layer over the runtime: the quest pool read from the quest assets (republished on demand,
 * with the findings of that read), the built-in custom gate kinds over quest and achievement state, and the
 * persistence hooks a host installs to hear when a subject's progress changed (dirty) or must be saved now (flush).
 */
public final class ProgressionDefaults {

    public static final String GATE_QUEST_STATUS = "ziggfreedcommon:quest_status";
    public static final String GATE_ACHIEVEMENT_UNLOCKED = "ziggfreedcommon:achievement_unlocked";

    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    private static final List<Consumer<Subject>> DIRTY = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Subject>> FLUSH = new CopyOnWriteArrayList<>();

    private static volatile QuestPool pool;
    private static volatile List<Finding> findings = List.of();

    private ProgressionDefaults() {}

    /**
     * Idempotent: registers the built-in gate kinds, the NPC destinations and what using a placement NPC runs,
     * publishes the quest assets once and again each time the quest store loads.
     */
    public static void register() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        // {quest_status: {Quest: id, Status: NAME}}: the subject's stored status of that quest equals NAME.
        ProgressionRuntime.gateKinds().register(GATE_QUEST_STATUS, "EltavanCommon", (subject, params) -> {
            String quest = params.get("Quest");
            String status = params.get("Status");
            if (quest == null || status == null) return false;
            return ProgressionRuntime.quests().store().status(subject, quest).name()
                    .equals(status.trim().toUpperCase(Locale.ROOT));
        });
        // {achievement_unlocked: {Id: id}}: the subject has unlocked (or claimed) that achievement.
        ProgressionRuntime.gateKinds().register(GATE_ACHIEVEMENT_UNLOCKED, "EltavanCommon", (subject, params) -> {
            String id = params.get("Id");
            return id != null && ProgressionRuntime.achievements().isUnlocked(subject, id.trim());
        });
        NpcDestinations.register();
        NpcUseInteraction.register();
        NpcPlacementOverrides.getInstance(); // the owner's placements (authored in game) join the placements at start
        // The pool is first read during setup, before the asset packs load: every load of the quest store republishes.
        HytaleServer.get().getEventBus().register(LoadedAssetsEvent.class, EventPriority.FIRST, false, QuestAsset.class,
                event -> republishAssetContent());
        if (pool == null) republishAssetContent();
    }

    /** The published quest pool (read from the assets on first use). */
    @Nonnull
    public static QuestPool questPool() {
        QuestPool p = pool;
        if (p == null) {
            republishAssetContent();
            p = pool;
        }
        return p;
    }

    /** Reads the quest assets again and publishes the resulting pool; the engine re-indexes on its next call. */
    public static synchronized void republishAssetContent() {
        QuestAssetStore.Resolution r = QuestAssetStore.getInstance().resolve();
        findings = List.copyOf(r.issues());
        pool = r.pool();
    }

    /** The findings of the last quest-asset read. */
    @Nonnull
    public static List<Finding> questLoadFindings() {
        return findings;
    }


    public static void onProgressDirty(@Nonnull Consumer<Subject> hook) {
        DIRTY.add(hook);
    }

    public static void onProgressFlush(@Nonnull Consumer<Subject> hook) {
        FLUSH.add(hook);
    }

    /** The subject's progress changed; hosts save it on their own schedule. */
    public static void markDirty(@Nonnull Subject subject) {
        for (Consumer<Subject> h : DIRTY) h.accept(subject);
    }

    /** The subject's progress changed in a way that must be saved now. */
    public static void flush(@Nonnull Subject subject) {
        for (Consumer<Subject> h : FLUSH) h.accept(subject);
    }
}
