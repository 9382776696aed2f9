// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.store;

import com.eltavan.common.achievement.AchievementStatus;
import com.eltavan.common.quest.QuestProgressStore.CompletionRecord;
import com.eltavan.common.quest.QuestStatus;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A player's quest and achievement progress, persisted with the player through {@link #CODEC}: per quest its status,
 * objective payload, cooldown stamp and completion record; the tracked-quest pins; per achievement its status,
 * unlock time and criterion counters ({@code id#criterion}); the achievement pins; the point-milestone states;
 * the title the player wears; and the one-time migrations already run.
 */
public class ZigProgressComponent implements Component<EntityStore> {

    public static final String COMPONENT_ID = "ziggfreedcommon:progress";

    public static ComponentType<EntityStore, ZigProgressComponent> TYPE;

    private final Map<String, QuestStatus> questStatus = new ConcurrentHashMap<>();
    private final Map<String, String> questPayload = new ConcurrentHashMap<>();
    private final Map<String, Long> questCooldown = new ConcurrentHashMap<>();
    private final Map<String, CompletionRecord> questCompletions = new ConcurrentHashMap<>();
    private final Map<String, Long> trackedPins = new ConcurrentHashMap<>();
    private final Map<String, AchievementStatus> achievementStatus = new ConcurrentHashMap<>();
    private final Map<String, Long> achievementUnlockedAt = new ConcurrentHashMap<>();
    private final Map<String, Long> achievementProgress = new ConcurrentHashMap<>();
    private final Map<String, Long> achievementPins = new ConcurrentHashMap<>();
    private final Map<Integer, AchievementStatus> milestoneStatus = new ConcurrentHashMap<>();
    private final Set<String> migrations = ConcurrentHashMap.newKeySet();
    private volatile String selectedTitle;

    public ZigProgressComponent() {
    }

    /**
     * Registers the component type with an entity-store registry (done once when the runtime loads), and a holder
     * system that gives every player entity joining a store the component (a fresh one when none was saved).
     */
    public static synchronized void install(@Nonnull ComponentRegistry<EntityStore> registry) {
        if (TYPE == null) {
            TYPE = registry.registerComponent(ZigProgressComponent.class, COMPONENT_ID, CODEC, ZigProgressComponent::new);
            registry.registerSystem(new HolderSystem<EntityStore>() {
                @Override
                public void onEntityAdd(Holder<EntityStore> holder, AddReason reason, Store<EntityStore> store) {
                    holder.ensureAndGetComponent(TYPE);
                }

                @Override
                public void onEntityRemoved(Holder<EntityStore> holder, RemoveReason reason, Store<EntityStore> store) {
                }

                @Override
                public Query<EntityStore> getQuery() {
                    return archetype -> archetype.contains(PlayerRef.getComponentType());
                }
            });
        }
    }

    // ------------------------------------------------------------------ quests

    @Nonnull
    public QuestStatus questStatus(@Nonnull String questId) {
        return questStatus.getOrDefault(questId, QuestStatus.NOT_STARTED);
    }

    public void setQuestStatus(@Nonnull String questId, @Nullable QuestStatus status) {
        if (status == null || status == QuestStatus.NOT_STARTED) questStatus.remove(questId);
        else questStatus.put(questId, status);
    }

    @Nullable
    public String questPayload(@Nonnull String questId) {
        return questPayload.get(questId);
    }

    public void putQuestPayload(@Nonnull String questId, @Nullable String payload) {
        if (payload == null || payload.isEmpty()) questPayload.remove(questId);
        else questPayload.put(questId, payload);
    }

    public long questCooldown(@Nonnull String questId) {
        return questCooldown.getOrDefault(questId, 0L);
    }

    public void setQuestCooldown(@Nonnull String questId, @Nullable Long epochMs) {
        if (epochMs == null || epochMs <= 0L) questCooldown.remove(questId);
        else questCooldown.put(questId, epochMs);
    }

    @Nonnull
    public CompletionRecord questCompletions(@Nonnull String questId) {
        return questCompletions.getOrDefault(questId, CompletionRecord.NONE);
    }

    public void setQuestCompletions(@Nonnull String questId, @Nullable CompletionRecord record) {
        if (record == null || record.isEmpty()) questCompletions.remove(questId);
        else questCompletions.put(questId, record);
    }

    /** Every quest this player has any state for. */
    @Nonnull
    public Set<String> knownQuestIds() {
        Set<String> ids = new LinkedHashSet<>(questStatus.keySet());
        ids.addAll(questPayload.keySet());
        ids.addAll(questCooldown.keySet());
        ids.addAll(questCompletions.keySet());
        ids.addAll(trackedPins.keySet());
        return ids;
    }

    /** Forgets a quest's status, payload, cooldown and pin; its completion record is kept. */
    public void clearQuest(@Nonnull String questId) {
        questStatus.remove(questId);
        questPayload.remove(questId);
        questCooldown.remove(questId);
        trackedPins.remove(questId);
    }

    @Nonnull
    public Map<String, Long> trackedPins() {
        return Map.copyOf(trackedPins);
    }

    public void setTrackedPin(@Nonnull String questId, @Nullable Long pinnedAtMs) {
        if (pinnedAtMs == null) trackedPins.remove(questId);
        else trackedPins.put(questId, pinnedAtMs);
    }

    public boolean clearTrackedPin(@Nonnull String questId) {
        return trackedPins.remove(questId) != null;
    }

    // ------------------------------------------------------------------ achievements

    @Nonnull
    public AchievementStatus achievementStatus(@Nonnull String achievementId) {
        return achievementStatus.getOrDefault(achievementId, AchievementStatus.LOCKED);
    }

    public void setAchievementStatus(@Nonnull String achievementId, @Nullable AchievementStatus status) {
        if (status == null || status == AchievementStatus.LOCKED) achievementStatus.remove(achievementId);
        else achievementStatus.put(achievementId, status);
    }

    public long achievementUnlockedAt(@Nonnull String achievementId) {
        return achievementUnlockedAt.getOrDefault(achievementId, 0L);
    }

    public void setAchievementUnlockedAt(@Nonnull String achievementId, @Nullable Long epochMs) {
        if (epochMs == null || epochMs <= 0L) achievementUnlockedAt.remove(achievementId);
        else achievementUnlockedAt.put(achievementId, epochMs);
    }

    @Nonnull
    public Set<String> knownAchievementIds() {
        Set<String> ids = new LinkedHashSet<>(achievementStatus.keySet());
        ids.addAll(achievementUnlockedAt.keySet());
        ids.addAll(achievementPins.keySet());
        for (String key : achievementProgress.keySet()) {
            int hash = key.indexOf('#');
            ids.add(hash < 0 ? key : key.substring(0, hash));
        }
        return ids;
    }

    /** A progress counter by its full key ({@code achievementId#criterionId}); 0 when unset. */
    public long achievementProgress(@Nonnull String key) {
        return achievementProgress.getOrDefault(key, 0L);
    }

    public void putAchievementProgress(@Nonnull String key, @Nullable Long value) {
        if (value == null || value == 0L) achievementProgress.remove(key);
        else achievementProgress.put(key, value);
    }

    public void clearAchievementProgress(@Nonnull String key) {
        achievementProgress.remove(key);
    }

    @Nonnull
    public Set<String> achievementProgressKeys() {
        return Set.copyOf(achievementProgress.keySet());
    }

    /** Forgets an achievement's status, unlock time, pin and every criterion counter. */
    public void clearAchievement(@Nonnull String achievementId) {
        achievementStatus.remove(achievementId);
        achievementUnlockedAt.remove(achievementId);
        achievementPins.remove(achievementId);
        achievementProgress.keySet().removeIf(k -> k.equals(achievementId) || k.startsWith(achievementId + "#"));
    }

    @Nonnull
    public Map<String, Long> achievementPins() {
        return Map.copyOf(achievementPins);
    }

    public void setAchievementPin(@Nonnull String achievementId, @Nullable Long pinnedAtMs) {
        if (pinnedAtMs == null) achievementPins.remove(achievementId);
        else achievementPins.put(achievementId, pinnedAtMs);
    }

    public boolean clearAchievementPin(@Nonnull String achievementId) {
        return achievementPins.remove(achievementId) != null;
    }

    @Nonnull
    public AchievementStatus milestoneStatus(int threshold) {
        return milestoneStatus.getOrDefault(threshold, AchievementStatus.LOCKED);
    }

    public void setMilestoneStatus(int threshold, @Nullable AchievementStatus status) {
        if (status == null || status == AchievementStatus.LOCKED) milestoneStatus.remove(threshold);
        else milestoneStatus.put(threshold, status);
    }

    @Nonnull
    public Set<Integer> knownMilestones() {
        return new TreeSet<>(milestoneStatus.keySet());
    }

    // ------------------------------------------------------------------ title

    /** The title (a title achievement's id) the player wears, or null. */
    @Nullable
    public String selectedTitle() {
        return selectedTitle;
    }

    public void setSelectedTitle(@Nullable String titleId) {
        selectedTitle = titleId == null || titleId.isBlank() ? null : titleId;
    }

    // ------------------------------------------------------------------ migrations

    public boolean hasMigrated(@Nonnull String migrationId) {
        return migrations.contains(migrationId);
    }

    /** Stamps a one-time migration; true only for the first claim. */
    public boolean claimMigration(@Nonnull String migrationId) {
        return migrations.add(migrationId);
    }

    // ------------------------------------------------------------------ component

    @Override
    public ZigProgressComponent clone() {
        ZigProgressComponent c = new ZigProgressComponent();
        c.copyFrom(this);
        return c;
    }

    private void copyFrom(@Nonnull ZigProgressComponent o) {
        questStatus.putAll(o.questStatus);
        questPayload.putAll(o.questPayload);
        questCooldown.putAll(o.questCooldown);
        questCompletions.putAll(o.questCompletions);
        trackedPins.putAll(o.trackedPins);
        achievementStatus.putAll(o.achievementStatus);
        achievementUnlockedAt.putAll(o.achievementUnlockedAt);
        achievementProgress.putAll(o.achievementProgress);
        achievementPins.putAll(o.achievementPins);
        milestoneStatus.putAll(o.milestoneStatus);
        migrations.addAll(o.migrations);
        selectedTitle = o.selectedTitle;
    }

    // ------------------------------------------------------------------ codec

    private static final MapCodec<String, Map<String, String>> STRINGS = new MapCodec<>(Codec.STRING, LinkedHashMap::new);
    private static final MapCodec<Long, Map<String, Long>> LONGS = new MapCodec<>(Codec.LONG, LinkedHashMap::new);

    private static <V> void load(Map<String, V> target, @Nullable Map<String, V> in) {
        target.clear();
        if (in != null) in.forEach((k, v) -> { if (k != null && v != null) target.put(k, v); });
    }

    private static <E extends Enum<E>> Map<String, String> names(Map<String, E> in) {
        Map<String, String> out = new LinkedHashMap<>();
        in.forEach((k, v) -> out.put(k, v.name()));
        return out;
    }

    @Nullable
    private static AchievementStatus achievementStatusOf(@Nullable String name) {
        if (name == null) return null;
        try {
            return AchievementStatus.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "last,period,total,claimed". */
    @Nonnull
    private static String encode(@Nonnull CompletionRecord r) {
        return r.lastCompletionMs() + "," + r.periodCount() + "," + r.totalCount() + "," + r.claimedCount();
    }

    @Nullable
    private static CompletionRecord decode(@Nullable String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        try {
            return new CompletionRecord(Long.parseLong(p[0].trim()), Integer.parseInt(p[1].trim()),
                    Integer.parseInt(p[2].trim()), p.length > 3 ? Integer.parseInt(p[3].trim()) : Integer.parseInt(p[2].trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static final BuilderCodec<ZigProgressComponent> CODEC = BuilderCodec
            .builder(ZigProgressComponent.class, ZigProgressComponent::new)
            .append(new KeyedCodec<>("QuestStatus", STRINGS, false), (c, v) -> {
                c.questStatus.clear();
                if (v != null) v.forEach((k, s) -> {
                    QuestStatus st = QuestStatus.fromString(s);
                    if (k != null && st != QuestStatus.NOT_STARTED) c.questStatus.put(k, st);
                });
            }, c -> names(c.questStatus)).add()
            .append(new KeyedCodec<>("QuestPayload", STRINGS, false), (c, v) -> load(c.questPayload, v),
                    c -> new LinkedHashMap<>(c.questPayload)).add()
            .append(new KeyedCodec<>("QuestCooldown", LONGS, false), (c, v) -> load(c.questCooldown, v),
                    c -> new LinkedHashMap<>(c.questCooldown)).add()
            .append(new KeyedCodec<>("QuestCompletions", STRINGS, false), (c, v) -> {
                c.questCompletions.clear();
                if (v != null) v.forEach((k, s) -> {
                    CompletionRecord r = decode(s);
                    if (k != null && r != null && !r.isEmpty()) c.questCompletions.put(k, r);
                });
            }, c -> {
                Map<String, String> out = new LinkedHashMap<>();
                c.questCompletions.forEach((k, r) -> out.put(k, encode(r)));
                return out;
            }).add()
            .append(new KeyedCodec<>("TrackedPins", LONGS, false), (c, v) -> load(c.trackedPins, v),
                    c -> new LinkedHashMap<>(c.trackedPins)).add()
            .append(new KeyedCodec<>("AchievementStatus", STRINGS, false), (c, v) -> {
                c.achievementStatus.clear();
                if (v != null) v.forEach((k, s) -> {
                    AchievementStatus st = achievementStatusOf(s);
                    if (k != null && st != null && st != AchievementStatus.LOCKED) c.achievementStatus.put(k, st);
                });
            }, c -> names(c.achievementStatus)).add()
            .append(new KeyedCodec<>("AchievementUnlockedAt", LONGS, false), (c, v) -> load(c.achievementUnlockedAt, v),
                    c -> new LinkedHashMap<>(c.achievementUnlockedAt)).add()
            .append(new KeyedCodec<>("AchievementProgress", LONGS, false), (c, v) -> load(c.achievementProgress, v),
                    c -> new LinkedHashMap<>(c.achievementProgress)).add()
            .append(new KeyedCodec<>("AchievementPins", LONGS, false), (c, v) -> load(c.achievementPins, v),
                    c -> new LinkedHashMap<>(c.achievementPins)).add()
            .append(new KeyedCodec<>("Milestones", STRINGS, false), (c, v) -> {
                c.milestoneStatus.clear();
                if (v != null) v.forEach((k, s) -> {
                    AchievementStatus st = achievementStatusOf(s);
                    try {
                        if (st != null && st != AchievementStatus.LOCKED) c.milestoneStatus.put(Integer.parseInt(k.trim()), st);
                    } catch (RuntimeException ignored) {
                        // a threshold that is not a number is dropped
                    }
                });
            }, c -> {
                Map<String, String> out = new LinkedHashMap<>();
                new TreeSet<>(c.milestoneStatus.keySet()).forEach(t -> out.put(String.valueOf(t), c.milestoneStatus.get(t).name()));
                return out;
            }).add()
            .append(new KeyedCodec<>("Title", Codec.STRING, false), (c, v) -> c.setSelectedTitle(v),
                    c -> c.selectedTitle).add()
            .append(new KeyedCodec<>("Migrations", Codec.STRING_ARRAY, false), (c, v) -> {
                c.migrations.clear();
                if (v != null) for (String s : v) if (s != null && !s.isBlank()) c.migrations.add(s);
            }, c -> new TreeSet<>(c.migrations).toArray(new String[0])).add()
            .build();
}
