package com.eltavan.mmoskilltree.config;

import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.asset.QuestDefinition;
import com.eltavan.common.quest.asset.QuestPool;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.quest.MmoQuestEngine;
import com.eltavan.mmoskilltree.quest.MmoQuestMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The MMO quest LOOKUP surface &mdash; what HUD, commands and UI ask "the quest with this id / in this category /
 * is this quest NPC-only".
 * <p>
 * Quests are read from the shared {@link QuestPool} published by {@link ProgressionDefaults}; this class parses no
 * file itself.
 * <p>
 * This class is deliberately liberal about reads: {@link #getDefinition} returns any pool entry, whether or not it is
 * {@link Quest#available() available}. Gating "offer it to the player" is the caller's decision via
 * {@link Quest#available()}.
 * <p>
 * The MMO-specific {@code npcOnly} flag is read through the {@link MmoQuestMeta} sub-payload.
 * {@link #load()} republishes from the pool rather than parsing a file.
 */
public class QuestConfig {

    /** The {@link Quest#category() category} a quest without one files under. */
    private static final String DEFAULT_CATEGORY = "misc";

    private static QuestConfig instance;

    /**
     * MMO sub-payload cache, keyed on the pool's identity so a reload drops it and it rebuilds lazily.
     */
    @Nullable private volatile QuestPool metaPool;
    private volatile Map<String, MmoQuestMeta> meta = Map.of();

    public static QuestConfig getInstance() {
        if (instance == null) instance = new QuestConfig();
        return instance;
    }

    private QuestConfig() {
        // No file to parse. See the class docs.
    }

    /**
     * Republish from the shared pool; the actual reading of the quest assets happens in {@link ProgressionDefaults}.
     */
    public void load() {
        ProgressionDefaults.republishAssetContent();
    }

    /** The shared quest registry. */
    @Nonnull
    private static QuestPool pool() {
        // Get the engine through its singleton so its construction is guaranteed rather than assumed.
        MmoQuestEngine.engine();
        return ProgressionDefaults.questPool();
    }

    /** The quest for {@code questId}, unavailable ones included &mdash; see {@link #getDefinition}. */
    @Nullable
    public Quest getQuest(@Nullable String questId) {
        QuestDefinition def = getDefinition(questId);
        return def == null ? null : def.quest();
    }

    /**
     * Any quest in the registry, unavailable ones included. Callers decide whether an offer is appropriate via
     * {@link Quest#available()}.
     */
    @Nullable
    public QuestDefinition getDefinition(@Nullable String questId) {
        return pool().definition(questId);
    }

    /** Every registered quest keyed by id (no filter &mdash; the pool decides what ships). */
    @Nonnull
    public Map<String, Quest> getAllQuests() {
        Map<String, Quest> out = new LinkedHashMap<>();
        for (Map.Entry<String, QuestDefinition> e : pool().definitions().entrySet()) {
            out.put(e.getKey(), e.getValue().quest());
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Whether this quest's MMO sub-payload marks it NPC-only. {@code false} for unknown ids and for quests without
     * the sub-payload.
     */
    public boolean isNpcOnly(@Nullable String questId) {
        if (questId == null) return false;
        // Ids are trimmed and lower-cased before lookup, so " Foo " and "foo" find the same entry;
        // this only matches when the pool's ids are stored lower-cased as well.
        MmoQuestMeta block = metaFor(pool()).get(questId.trim().toLowerCase(Locale.ROOT));
        return block != null && block.isNpcOnly();
    }

    /**
     * The MMO sub-payloads of every quest carrying one, keyed by quest id, decoded once per pool
     * snapshot. Quests without the block are simply absent &mdash; that IS the plain-quest default
     * ({@code npcOnly false}).
     */
    @Nonnull
    private Map<String, MmoQuestMeta> metaFor(@Nonnull QuestPool current) {
        // The cache is checked by reference identity, not by contents, so any new pool instance
        // from a republish forces a full re-decode on the next call.
        if (current == metaPool) return meta;
        Map<String, MmoQuestMeta> decoded = new LinkedHashMap<>();
        for (QuestDefinition definition : current.definitions().values()) {
            MmoQuestMeta block = MmoQuestMeta.of(definition);
            if (block != null) decoded.put(definition.id(), block);
        }
        // The map is published before the pool reference, so a racing reader might rebuild once
        // more, but it never pairs a new pool with a stale map.
        meta = Collections.unmodifiableMap(decoded);
        metaPool = current;
        return meta;
    }

    /** The {@link Quest#category()} bucket for {@code quest}, or {@link #DEFAULT_CATEGORY} when it names none. */
    @Nonnull
    public static String categoryOf(@Nonnull Quest quest) {
        String category = quest.category();
        // Blank and null categories both fall back to "misc", which is one of the built-in ordered
        // buckets in getBuiltinCategoryOrder.
        return (category == null || category.isBlank()) ? DEFAULT_CATEGORY : category;
    }

    /**
     * Available quests in a category (matched case-insensitively), by {@link Quest#listOrder()}.
     */
    @Nonnull
    public List<Quest> getQuestsByCategory(@Nonnull String category) {
        List<Quest> result = new ArrayList<>();
        for (Quest quest : pool().quests()) {
            // Unlike getDefinition, category listings drop unavailable quests.
            if (quest.available() && categoryOf(quest).equalsIgnoreCase(category)) {
                result.add(quest);
            }
        }
        // List.sort is stable, so quests with equal listOrder keep the pool's iteration order.
        result.sort((a, b) -> Integer.compare(a.listOrder(), b.listOrder()));
        return result;
    }

    /**
     * The distinct lower-cased {@link #categoryOf categories} holding at least one available quest.
     */
    @Nonnull
    public List<String> getActiveCategories() {
        Set<String> seen = new LinkedHashSet<>();
        for (Quest quest : pool().quests()) {
            // Categories are lower-cased here so that "Main" and "main" collapse into one entry
            // and match the lower-case keys of the built-in ordering.
            if (quest.available()) seen.add(categoryOf(quest).toLowerCase(Locale.ROOT));
        }
        List<String> sorted = new ArrayList<>(seen);
        // Stable built-in ordering first, then any other category, alphabetically.
        sorted.sort((a, b) -> {
            int ao = getBuiltinCategoryOrder(a), bo = getBuiltinCategoryOrder(b);
            if (ao != bo) return Integer.compare(ao, bo);
            // With main=0, daily=1, misc=2 and everything else 3, the set {zeta, misc, alpha,
            // main} sorts to main, misc, alpha, zeta.
            return a.compareTo(b);
        });
        return sorted;
    }

    private static int getBuiltinCategoryOrder(String category) {
        return switch (category) {
            case "main" -> 0;
            case "daily" -> 1;
            case "misc" -> 2;
            default -> 3;
        };
    }

    @Nonnull
    public List<Quest> getQuestsByNpcId(@Nonnull String npcId) {
        List<Quest> result = new ArrayList<>();
        for (Quest quest : pool().quests()) {
            // npcId is the receiver here, so a quest with a null npcViewId simply doesn't match
            // rather than throwing.
            if (quest.available() && npcId.equalsIgnoreCase(quest.npcViewId())) {
                result.add(quest);
            }
        }
        result.sort((a, b) -> Integer.compare(a.listOrder(), b.listOrder()));
        return result;
    }

    /**
     * Returns available quests with a turn-in objective at this NPC
     * but whose {@code npcViewId} is a different NPC.
     */
    @Nonnull
    public List<Quest> getQuestsWithTurnInAt(@Nonnull String npcId) {
        List<Quest> result = new ArrayList<>();
        for (Quest quest : pool().quests()) {
            if (!quest.available()) continue;
            // Quests viewed at this NPC are left out because getQuestsByNpcId already returns
            // them, so the two lists don't overlap.
            if (npcId.equalsIgnoreCase(quest.npcViewId())) continue;
            for (ObjectiveDef obj : quest.objectives()) {
                if (ObjectiveType.TURN_IN.name().equalsIgnoreCase(obj.kind())
                        && npcId.equalsIgnoreCase(obj.turnInLockId())) {
                    result.add(quest);
                    // The break stops a quest with several matching turn-in objectives from being
                    // added more than once.
                    break;
                }
            }
        }
        result.sort((a, b) -> Integer.compare(a.listOrder(), b.listOrder()));
        return result;
    }

    public int getQuestCount() {
        return pool().size();
    }
}
