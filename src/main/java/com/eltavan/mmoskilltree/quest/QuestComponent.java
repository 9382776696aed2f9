package com.eltavan.mmoskilltree.quest;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.quest.QuestProgressStore;
import com.eltavan.common.quest.QuestStatus;
import com.eltavan.common.subject.Subject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ECS Component storing quest state for a player.
 * Thread-safe using ConcurrentHashMap for concurrent access.
 * 
 * Quest state: "streetSweeps" -> "ACTIVE"/"COMPLETED"/"ABANDONED"
 * Quest progress: "streetSweeps" -> base64-encoded serialized objective progress
 * Quest cooldowns: "streetSweeps" -> Unix timestamp when can retry
 */
public class QuestComponent implements Component<EntityStore>, QuestProgressStore {

    /**
     * Assigned outside this class when the component is registered; it stays null until then.
     */
    public static ComponentType<EntityStore, QuestComponent> TYPE;

    /**
     * Hard cap on simultaneously-pinned quests, enforced in {@link #track}.
     */
    public static final int MAX_TRACKED = 5;

    // State fields use ConcurrentHashMap for thread-safe concurrent access
    public ConcurrentHashMap<String, String> questStates = new ConcurrentHashMap<>();
    /**
     * Values stored here are encoded again with Base64 on save, so payloads may hold '|' and '='
     * freely.
     */
    public ConcurrentHashMap<String, String> questProgress = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Long> questCooldowns = new ConcurrentHashMap<>();
    /**
     * Tracked (pinned) quests: questId → the pin's epoch-ms. See {@link #track}.
     */
    public ConcurrentHashMap<String, Long> trackedQuests = new ConcurrentHashMap<>();
    /** Per-quest completion history backing {@link #recordsCompletions()}. Cleared by {@link #wipeQuest}/{@link #resetAllQuests};
     *  {@link #resetQuest} deliberately keeps it. Persisted as one string-codec key (see {@link #serializeCompletions}). */
    public ConcurrentHashMap<String, CompletionRecord> questCompletions = new ConcurrentHashMap<>();
    
    /**
     * Every map is persisted as one flat string key, so an empty map saves as "" and loads back as
     * an empty map.
     */
    public static final BuilderCodec<QuestComponent> CODEC;

    private static final String COMPLETION_FIELD_SEPARATOR = ",";
    
    static {
        BuilderCodec.Builder<QuestComponent> builder = BuilderCodec.builder(QuestComponent.class, QuestComponent::new);
        
        // Keys and values here must not contain '|' or '=', and empty values are dropped on load.
        builder.append(new KeyedCodec<>("QuestStates", Codec.STRING),
                (comp, value, info) -> comp.questStates = deserializeStringMap(value),
                (comp, info) -> serializeStringMap(comp.questStates)).add();
        
        builder.append(new KeyedCodec<>("QuestProgress", Codec.STRING),
                (comp, value, info) -> comp.questProgress = deserializeBase64Map(value),
                (comp, info) -> serializeBase64Map(comp.questProgress)).add();
        
        builder.append(new KeyedCodec<>("QuestCooldowns", Codec.STRING),
                (comp, value, info) -> comp.questCooldowns = deserializeLongMap(value),
                (comp, info) -> serializeLongMap(comp.questCooldowns)).add();

        builder.append(new KeyedCodec<>("TrackedQuests", Codec.STRING),
                (comp, value, info) -> comp.trackedQuests = deserializeLongMap(value),
                (comp, info) -> serializeLongMap(comp.trackedQuests)).add();

        // Completions are first packed into a string map and then framed like QuestStates, so keys
        // follow the same '|' and '=' limits.
        builder.append(new KeyedCodec<>("QuestCompletions", Codec.STRING),
                (comp, value, info) -> comp.questCompletions = deserializeCompletions(value),
                (comp, info) -> serializeStringMap(serializeCompletions(comp.questCompletions))).add();

        CODEC = builder.build();
    }
    
    // === Serialization Helpers ===
    
    private static String serializeStringMap(ConcurrentHashMap<String, String> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }
    
    private static ConcurrentHashMap<String, String> deserializeStringMap(String str) {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) return map;
        
        // Entries without '=', with an empty key, or with an empty value are dropped; the first
        // '=' splits the entry, so values may hold '='.
        String[] entries = str.split("\\|");
        for (String entry : entries) {
            int eq = entry.indexOf('=');
            if (eq > 0 && eq < entry.length() - 1) {
                map.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        return map;
    }
    
    private static String serializeBase64Map(ConcurrentHashMap<String, String> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            // Uses the default charset, and the reader decodes with it too.
            String encodedValue = Base64.getEncoder().encodeToString(entry.getValue().getBytes());
            sb.append(entry.getKey()).append("=").append(encodedValue);
        }
        return sb.toString();
    }
    
    private static ConcurrentHashMap<String, String> deserializeBase64Map(String str) {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) return map;
        
        String[] entries = str.split("\\|");
        for (String entry : entries) {
            int eq = entry.indexOf('=');
            if (eq > 0 && eq < entry.length() - 1) {
                String key = entry.substring(0, eq);
                String encodedValue = entry.substring(eq + 1);
                try {
                    // A bad Base64 value drops only its own entry; the other entries still load.
                    String value = new String(Base64.getDecoder().decode(encodedValue));
                    map.put(key, value);
                } catch (IllegalArgumentException e) {
                    // Invalid base64, skip this entry
                }
            }
        }
        return map;
    }
    
    /**
     * {@link CompletionRecord} persist codec — each non-empty record packs as {@code last,period,total,claimed} into a
     * string map that rides the same `|`/`=` framing as the quest strings.
     */
    private static ConcurrentHashMap<String, String> serializeCompletions(ConcurrentHashMap<String, CompletionRecord> map) {
        ConcurrentHashMap<String, String> out = new ConcurrentHashMap<>();
        if (map == null) return out;
        for (Map.Entry<String, CompletionRecord> entry : map.entrySet()) {
            CompletionRecord record = entry.getValue();
            // Records that are null or empty are left out entirely, which matches setCompletions
            // removing empty records.
            if (record == null || record.isEmpty()) continue;   // empty records persist nothing
            out.put(entry.getKey(), record.lastCompletionMs() + COMPLETION_FIELD_SEPARATOR
                    + record.periodCount() + COMPLETION_FIELD_SEPARATOR + record.totalCount()
                    + COMPLETION_FIELD_SEPARATOR + record.claimedCount());
        }
        return out;
    }

    /**
     * Reads BOTH shapes: the 4-field current shape ({@code ms,period,total,claimed}) and the legacy 3-field one
     * ({@code ms,period,total}). Malformed records are skipped.
     */
    private static ConcurrentHashMap<String, CompletionRecord> deserializeCompletions(String serialized) {
        ConcurrentHashMap<String, CompletionRecord> out = new ConcurrentHashMap<>();
        for (Map.Entry<String, String> entry : deserializeStringMap(serialized).entrySet()) {
            // The -1 limit keeps trailing empty fields, so "5,1,2," yields four parts and then
            // fails parsing instead of being read as the 3-field form.
            String[] parts = entry.getValue().split(COMPLETION_FIELD_SEPARATOR, -1);
            // Only 3 or 4 fields are accepted, e.g. "1700,1,3" loads with no claimed tally and
            // "1700,1,3,2" loads fully.
            if (parts.length != 3 && parts.length != 4) continue; // lenient: a malformed record skips
            try {
                long ms = Long.parseLong(parts[0].trim());
                int period = Integer.parseInt(parts[1].trim());
                int total = Integer.parseInt(parts[2].trim());
                out.put(entry.getKey(), parts.length == 3
                        // Legacy 3-field: no collected tally.
                        ? CompletionRecord.withoutCollectedTally(ms, period, total)
                        // 4-field current shape.
                        : new CompletionRecord(ms, period, total, Integer.parseInt(parts[3].trim())));
            } catch (NumberFormatException ignored) {
                // Malformed tally, skip.
            }
        }
        return out;
    }
    
    // Serialize a Map<String, Long> using '|' delimiters (same convention as
    // serializeStringMap/serializeBase64Map). Format: "questId:value|questId2:value2".
    private static String serializeLongMap(ConcurrentHashMap<String, Long> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            sb.append(entry.getKey()).append(":").append(entry.getValue());
        }
        return sb.toString();
    }
    
    private static ConcurrentHashMap<String, Long> deserializeLongMap(String str) {
        ConcurrentHashMap<String, Long> map = new ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) return map;
        
        String[] entries = str.split("\\|");
        for (String entry : entries) {
            // Using lastIndexOf keeps a key like "a:b" intact in "a:b:42", which reads as key
            // "a:b" and value 42.
            int colon = entry.lastIndexOf(':');
            if (colon > 0 && colon < entry.length() - 1) {
                String key = entry.substring(0, colon);
                try {
                    long value = Long.parseLong(entry.substring(colon + 1));
                    map.put(key, value);
                } catch (NumberFormatException e) {
                    // Invalid number, skip this entry
                }
            }
        }
        return map;
    }
    
    // === Quest State Methods ===

    /**
     * Quest state (e.g. ACTIVE, COMPLETED) for {@code questId}.
     */
    public QuestState getQuestState(String questId) {
        String state = questStates.get(questId);
        return QuestState.fromString(state);
    }
    
    public void setQuestState(String questId, QuestState state) {
        // NOT_STARTED is stored as absence, so knownQuestIds and the saved string never list it.
        if (state == QuestState.NOT_STARTED) {
            // Remove from map when resetting to NOT_STARTED
            questStates.remove(questId);
        } else {
            questStates.put(questId, state.name());
        }
    }
    
    public boolean isQuestActive(String questId) {
        return "ACTIVE".equals(questStates.get(questId));
    }

    public boolean isQuestCompleted(String questId) {
        return "COMPLETED".equals(questStates.get(questId));
    }
    
    // === Quest Progress Methods ===
    
    public String getQuestProgressData(String questId) {
        return questProgress.getOrDefault(questId, "");
    }
    
    public void setQuestProgressData(String questId, String data) {
        // Null or empty progress removes the entry, so getQuestProgressData returns "" and
        // progressPayload returns null for it.
        if (data == null || data.isEmpty()) {
            questProgress.remove(questId);
        } else {
            questProgress.put(questId, data);
        }
    }
    
    // === Quest Cooldown Methods ===
    
    public long getQuestCooldownTimestamp(String questId) {
        Long ts = questCooldowns.get(questId);
        return ts != null ? ts : 0L;
    }
    
    public void setQuestCooldownTimestamp(String questId, long timestamp) {
        // Zero or a negative value clears the cooldown; the getter returns 0 for a missing entry,
        // so the two read the same.
        if (timestamp <= 0) {
            questCooldowns.remove(questId);
        } else {
            questCooldowns.put(questId, timestamp);
        }
    }

    // === Completion History ===

    /** Completion history for {@code questId}; {@link CompletionRecord#NONE} when never completed. */
    @Nonnull
    public CompletionRecord getCompletions(String questId) {
        CompletionRecord record = questCompletions.get(questId);
        return record == null ? CompletionRecord.NONE : record;
    }

    /** Overwrites {@code questId}'s completion history. An empty record REMOVES the entry instead of storing it. */
    public void setCompletions(String questId, @Nonnull CompletionRecord record) {
        if (record.isEmpty()) {
            questCompletions.remove(questId);
        } else {
            questCompletions.put(questId, record);
        }
    }

    /** Epoch millis of the last completion ({@link #getCompletions} shorthand). Not cleared by {@link #resetQuest}. */
    public long getLastCompletionMs(String questId) {
        return getCompletions(questId).lastCompletionMs();
    }

    // === Tracked (Pinned) Quests ===

    public boolean isTracked(String questId) {
        return trackedQuests.containsKey(questId);
    }

    /**
     * Pins {@code questId} (adds a fresh pin timestamp). Returns whether the quest IS tracked after the call: an already-tracked id
     * is a no-op returning {@code true} (no timestamp refresh); the {@link #MAX_TRACKED}-pin cap returns {@code false} — enforced
     * only for a NEW pin after pruning tracked ids whose quest is no longer ACTIVE.
     */
    public boolean track(String questId) {
        // Re-pinning keeps the original timestamp, so a quest's position in getTrackedIds does not
        // move.
        if (trackedQuests.containsKey(questId)) {
            return true;
        }
        // Pruning runs before the cap check, so a pin held by a finished or abandoned quest does
        // not block a new pin.
        pruneStaleTracked();
        if (trackedQuests.size() >= MAX_TRACKED) {
            return false;
        }
        trackedQuests.put(questId, System.currentTimeMillis());
        return true;
    }

    public boolean untrack(String questId) {
        return trackedQuests.remove(questId) != null;
    }

    /**
     * Drops tracked entries whose quest is no longer ACTIVE. Returns the number pruned. {@link #track} calls this before the
     * cap check.
     */
    public int pruneStaleTracked() {
        int before = trackedQuests.size();
        // Checks each id against questStates at the moment it runs; any id whose state is not
        // "ACTIVE", including one with no state, is removed.
        trackedQuests.keySet().removeIf(id -> !isQuestActive(id));
        return before - trackedQuests.size();
    }

    /** Current pin count. */
    public int getTrackedCount() {
        return trackedQuests.size();
    }

    /**
     * Tracked quest ids, oldest pin first.
     */
    public List<String> getTrackedIds() {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(trackedQuests.entrySet());
        // Sorts a snapshot copy; equal timestamps keep no guaranteed order because the map has
        // none.
        entries.sort(Comparator.comparingLong(Map.Entry::getValue));
        List<String> result = new ArrayList<>(entries.size());
        for (Map.Entry<String, Long> e : entries) {
            result.add(e.getKey());
        }
        return result;
    }

    // === QuestProgressStore contract — routes to this component's maps with the subject ignored. ===

    @Override
    @Nonnull
    public QuestStatus status(@Nonnull Subject subject, @Nonnull String questId) {
        // The subject parameter is ignored in this and the following overrides; this component
        // holds a single player's data.
        return QuestStatus.fromString(questStates.get(questId));
    }

    @Override
    public void setStatus(@Nonnull Subject subject, @Nonnull String questId, @Nonnull QuestStatus status) {
        if (status == QuestStatus.NOT_STARTED) {
            questStates.remove(questId);
        } else {
            questStates.put(questId, status.name());
        }
    }

    @Override
    @Nullable
    public String progressPayload(@Nonnull Subject subject, @Nonnull String questId) {
        return questProgress.get(questId);
    }

    @Override
    public void putProgressPayload(@Nonnull Subject subject, @Nonnull String questId, @Nonnull String payload) {
        setQuestProgressData(questId, payload);
    }

    @Override
    public long cooldownStamp(@Nonnull Subject subject, @Nonnull String questId) {
        return getQuestCooldownTimestamp(questId);
    }

    @Nonnull
    @Override
    public CompletionRecord completions(@Nonnull Subject subject, @Nonnull String questId) {
        return getCompletions(questId);
    }

    @Override
    public void setCompletions(@Nonnull Subject subject, @Nonnull String questId, @Nonnull CompletionRecord record) {
        setCompletions(questId, record);
    }

    /** MMO DOES persist {@link CompletionRecord}. */
    @Override
    public boolean recordsCompletions() {
        return true;
    }

    @Override
    public void setCooldownStamp(@Nonnull Subject subject, @Nonnull String questId, long epochMs) {
        setQuestCooldownTimestamp(questId, epochMs);
    }

    @Nonnull
    @Override
    public Set<String> knownQuestIds(@Nonnull Subject subject) {
        // Union of the state, progress, cooldown and completion maps (tracked pins are not included).
        LinkedHashSet<String> ids = new LinkedHashSet<>(questStates.keySet());
        ids.addAll(questProgress.keySet());
        ids.addAll(questCooldowns.keySet());
        ids.addAll(questCompletions.keySet());
        return ids;
    }

    /**
     * Clears a single quest via {@link #resetQuest}; the completion history is kept.
     */
    public void clearQuest(@Nonnull Subject subject, @Nonnull String questId) {
        resetQuest(questId);
    }

    @Nonnull
    @Override
    public Map<String, Long> trackedPins(@Nonnull Subject subject) {
        // Returns the backing map itself, so callers' edits change the pins directly and also skip
        // the MAX_TRACKED cap.
        return trackedQuests; // live view
    }

    @Override
    public void setTrackedPin(@Nonnull Subject subject, @Nonnull String questId, long pinnedAtMs) {
        // Writes the pin straight into the map, with no cap check, prune or ACTIVE check.
        trackedQuests.put(questId, pinnedAtMs);
    }

    @Override
    public boolean clearTrackedPin(@Nonnull Subject subject, @Nonnull String questId) {
        return untrack(questId);
    }

    /**
     * Resets a single quest (state + progress + cooldown + tracked pin). DELIBERATELY keeps {@link #questCompletions};
     * the full reset is {@link #wipeQuest} / {@link #resetAllQuests}.
     */
    public void resetQuest(String questId) {
        questStates.remove(questId);
        questProgress.remove(questId);
        questCooldowns.remove(questId);
        // The pin is removed along with the state, since a pin for a quest that is not active
        // would be pruned anyway.
        trackedQuests.remove(questId);
    }

    /**
     * FULL quest reset — {@link #resetQuest} plus the completion history.
     */
    public void wipeQuest(String questId) {
        resetQuest(questId);
        questCompletions.remove(questId);
    }

    /** Resets all quests for the player, including completions and pins. */
    public void resetAllQuests() {
        questStates.clear();
        questProgress.clear();
        questCooldowns.clear();
        trackedQuests.clear();
        questCompletions.clear();
    }
    
    @Override
    public QuestComponent clone() {
        QuestComponent copy = new QuestComponent();
        // Each map is copied one level deep; CompletionRecord values are shared between the copy
        // and this component.
        copy.questStates = new ConcurrentHashMap<>(this.questStates);
        copy.questProgress = new ConcurrentHashMap<>(this.questProgress);
        copy.questCooldowns = new ConcurrentHashMap<>(this.questCooldowns);
        copy.trackedQuests = new ConcurrentHashMap<>(this.trackedQuests);
        copy.questCompletions = new ConcurrentHashMap<>(this.questCompletions);
        return copy;
    }
}
