/*
 * Holds one player's achievement data in five concurrent maps: criterion progress, achievement
 * states, milestone states, pins and unlock times. CODEC saves each map as one flat string through
 * a matching serialize and deserialize helper. The AchievementProgressStore methods ignore their
 * Subject argument and map AchievementStatus to the stored words UNLOCKED and CLAIMED, where a
 * missing entry means LOCKED. Direct helpers build "id#idx" progress keys, cap pins at MAX_PINNED
 * and read unlock times. Zero or negative amounts and null or empty words remove entries, so a
 * missing entry and a zero or locked value read the same.
 */
package com.eltavan.mmoskilltree.achievement;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.achievement.AchievementProgressStore;
import com.eltavan.common.achievement.AchievementStatus;
import com.eltavan.common.subject.Subject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Entity component tracking a player's achievement progress, unlock states,
 * and pinned achievements.
 *
 * State per achievement:
 *   LOCKED   (absent)
 *   UNLOCKED
 *   CLAIMED
 *
 * Progress values are keyed by criterion ("id#idx"). Raw-id keys ("id") are
 * also recognized when reading progress.
 *
 * All maps are persisted as flat string-encoded values.
 */
public class AchievementComponent implements Component<EntityStore>, AchievementProgressStore {

    /**
     * Not final and never assigned in this class, so it reads null until other code sets it.
     */
    public static ComponentType<EntityStore, AchievementComponent> TYPE;

    // Sub-state literals — the shared tracker / store contract operates on
    // LOCKED / UNLOCKED / CLAIMED; this component persists the latter two as
    // these words and treats absence as LOCKED (see statusOfWord).
    public static final String STATE_UNLOCKED = "UNLOCKED";
    /**
     * Words are matched with equals, so any other string stored in states or milestoneStates reads
     * as LOCKED in statusOfWord, yet it is still saved and loaded unchanged.
     */
    public static final String STATE_CLAIMED = "CLAIMED";

    // Maximum number of pinned achievements allowed
    public static final int MAX_PINNED = 5;

    public static final AchievementComponent EMPTY = new AchievementComponent();

    // ==================== Fields ====================

    /** achievementId -> current progress value */
    public ConcurrentHashMap<String, Long> progress = new ConcurrentHashMap<>();

    /** achievementId -> state literal (UNLOCKED or CLAIMED; absent = LOCKED) */
    public ConcurrentHashMap<String, String> states = new ConcurrentHashMap<>();

    /** Reward tier progress: requiredAmount -> "UNLOCKED" or "CLAIMED" */
    public ConcurrentHashMap<Integer, String> milestoneStates = new ConcurrentHashMap<>();

    /** Pinned achievements for HUD: achievementId -> pinnedAtTimestamp (epoch millis) */
    public ConcurrentHashMap<String, Long> pinnedAchievements = new ConcurrentHashMap<>();

    /** achievementId -> unlock timestamp (epoch millis) */
    public ConcurrentHashMap<String, Long> unlockTimestamps = new ConcurrentHashMap<>();

    // ==================== Codec (string-encoded maps) ====================

    public static final BuilderCodec<AchievementComponent> CODEC = BuilderCodec.builder(
                    AchievementComponent.class, AchievementComponent::new)
            .append(new KeyedCodec<>("Progress", Codec.STRING),
                    (c, v, info) -> c.progress = deserializeLongMap(v),
                    (c, info) -> serializeLongMap(c.progress))
            .add()
            .append(new KeyedCodec<>("States", Codec.STRING),
                    (c, v, info) -> c.states = deserializeStringMap(v),
                    (c, info) -> serializeStringMap(c.states))
            .add()
            .append(new KeyedCodec<>("MilestoneStates", Codec.STRING),
                    (c, v, info) -> c.milestoneStates = deserializeIntStringMap(v),
                    (c, info) -> serializeIntStringMap(c.milestoneStates))
            .add()
            .append(new KeyedCodec<>("PinnedAchievements", Codec.STRING),
                    (c, v, info) -> c.pinnedAchievements = deserializeLongMap(v),
                    (c, info) -> serializeLongMap(c.pinnedAchievements))
            .add()
            .append(new KeyedCodec<>("UnlockTimestamps", Codec.STRING),
                    (c, v, info) -> c.unlockTimestamps = deserializeLongMap(v),
                    (c, info) -> serializeLongMap(c.unlockTimestamps))
            .add()
            .build();

    // ==================== Serialization Helpers ====================

    /** Format: "key1:val1|key2:val2|..." e.g. "ability#0:500|boss#0:1" */
    private static String serializeLongMap(ConcurrentHashMap<String, Long> map) {
        // A null or empty map becomes "", which deserializeLongMap turns back into an empty map.
        // Entry order follows ConcurrentHashMap iteration, so the saved string's order may vary
        // between saves.
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            // The separator goes only between entries. Keys must not contain '|', because loading
            // splits on it.
            if (sb.length() > 0) sb.append("|");
            sb.append(entry.getKey()).append(":").append(entry.getValue());
        }
        return sb.toString();
    }

    /** Uses lastIndexOf(':') to handle IDs containing colons. */
    private static ConcurrentHashMap<String, Long> deserializeLongMap(String str) {
        var map = new ConcurrentHashMap<String, Long>();
        if (str == null || str.isEmpty()) return map;
        for (String pair : str.split("\\|")) {
            // Splitting at the last colon lets keys hold colons, for example "a:b#0:500" loads as
            // key "a:b#0" with value 500. The bounds check skips pairs with an empty key or empty
            // value, and pairs whose value is not a valid long are dropped without error.
            int colon = pair.lastIndexOf(':');
            if (colon > 0 && colon < pair.length() - 1) {
                try {
                    map.put(pair.substring(0, colon), Long.parseLong(pair.substring(colon + 1)));
                } catch (NumberFormatException ignored) {}
            }
        }
        return map;
    }

    /** Format: "key1=val1|key2=val2|..." */
    private static String serializeStringMap(ConcurrentHashMap<String, String> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            // Loading splits at the first '=', so keys must not contain '=' while values may, for
            // example "x=y=z" loads as key "x" with value "y=z".
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    /** Splits each pair at the first '='. */
    private static ConcurrentHashMap<String, String> deserializeStringMap(String str) {
        var map = new ConcurrentHashMap<String, String>();
        if (str == null || str.isEmpty()) return map;
        for (String pair : str.split("\\|")) {
            int eq = pair.indexOf('=');
            // Pairs with an empty key or empty value are skipped, which matches setState, since it
            // never stores an empty word.
            if (eq > 0 && eq < pair.length() - 1) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    /** Same format as serializeStringMap but with Integer keys. */
    private static String serializeIntStringMap(ConcurrentHashMap<Integer, String> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Pairs whose key is not a valid int are dropped without error, as are pairs with an empty key
     * or value.
     */
    private static ConcurrentHashMap<Integer, String> deserializeIntStringMap(String str) {
        var map = new ConcurrentHashMap<Integer, String>();
        if (str == null || str.isEmpty()) return map;
        for (String pair : str.split("\\|")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && eq < pair.length() - 1) {
                try {
                    map.put(Integer.parseInt(pair.substring(0, eq)), pair.substring(eq + 1));
                } catch (NumberFormatException ignored) {}
            }
        }
        return map;
    }

    // ==================== AchievementProgressStore (per-subject shared impl) ====================
    //
    // Per-player impl of the shared store contract — `subject` is unused
    // (the component is already the player's). Translation to the persisted
    // form (the sub-state words) happens in these adapters.

    @Override
    public long progress(@Nonnull Subject subject, @Nonnull String key) {
        // A missing key reads as 0, the same value that putProgress removes.
        Long v = progress.get(key);
        return v != null ? v : 0L;
    }

    @Override
    public void putProgress(@Nonnull Subject subject, @Nonnull String key, long progressValue) {
        // A zero or negative amount deletes the key, so every stored progress value set here is
        // positive.
        if (progressValue <= 0L) progress.remove(key);
        else progress.put(key, progressValue);
    }

    @Override
    @Nonnull
    public Set<String> progressKeys(@Nonnull Subject subject) {
        // Returns a copy, so callers can iterate while progress keeps changing or while they
        // remove keys.
        return new LinkedHashSet<>(progress.keySet());
    }

    @Override
    @Nonnull
    public AchievementStatus status(@Nonnull Subject subject, @Nonnull String achievementId) {
        return statusOf(achievementId);
    }

    @Override
    public void setStatus(@Nonnull Subject subject, @Nonnull String achievementId,
                           @Nonnull AchievementStatus status) {
        // LOCKED becomes null, which setState treats as a removal, so locking an achievement
        // deletes its entry.
        setState(achievementId, switch (status) {
            case LOCKED -> null;
            case UNLOCKED -> STATE_UNLOCKED;
            case CLAIMED -> STATE_CLAIMED;
        });
    }

    @Override
    @Nonnull
    public Set<String> knownAchievementIds(@Nonnull Subject subject) {
        // The ids are the union of achievements with a state and achievements with an unlock time.
        // State ids come first, and an id found in both maps appears once.
        Set<String> ids = new LinkedHashSet<>(states.keySet());
        ids.addAll(unlockTimestamps.keySet());
        return ids;
    }

    @Override
    public long unlockedAt(@Nonnull Subject subject, @Nonnull String achievementId) {
        return getUnlockedAt(achievementId);
    }

    @Override
    public void setUnlockedAt(@Nonnull Subject subject, @Nonnull String achievementId,
                               long epochMs) {
        // putIfAbsent keeps the first unlock time, for example setting 1000 and then 2000 leaves
        // 1000. Only a zero or negative value clears it.
        if (epochMs <= 0L) unlockTimestamps.remove(achievementId);
        else unlockTimestamps.putIfAbsent(achievementId, epochMs);
    }

    @Override
    @Nonnull
    public AchievementStatus milestoneStatus(@Nonnull Subject subject, int threshold) {
        // Per-player per-threshold word, mapped the same way as achievement states.
        return statusOfWord(milestoneStates.get(threshold));
    }

    @Override
    public void setMilestoneStatus(@Nonnull Subject subject, int threshold,
                                    @Nonnull AchievementStatus status) {
        setMilestoneState(threshold, switch (status) {
            case LOCKED -> null;
            case UNLOCKED -> STATE_UNLOCKED;
            case CLAIMED -> STATE_CLAIMED;
        });
    }

    @Override
    @Nonnull
    public Set<Integer> knownMilestones(@Nonnull Subject subject) {
        return new LinkedHashSet<>(milestoneStates.keySet());
    }

    @Override
    @Nonnull
    public Map<String, Long> pins(@Nonnull Subject subject) {
        // A copy whose order follows map iteration, not pin time. getPinnedIds is the method that
        // sorts by time.
        return new LinkedHashMap<>(pinnedAchievements);
    }

    @Override
    public void setPin(@Nonnull Subject subject, @Nonnull String achievementId, long pinnedAtMs) {
        // Unlike pin, this does not check MAX_PINNED and overwrites any existing pin time.
        pinnedAchievements.put(achievementId, pinnedAtMs);
    }

    @Override
    public boolean clearPin(@Nonnull Subject subject, @Nonnull String achievementId) {
        // Returns true only when a pin was actually removed.
        return pinnedAchievements.remove(achievementId) != null;
    }

    // ==================== Sub-State Helpers ====================

    /** Maps the persisted sub-state word to the shared trinary (absent = LOCKED). */
    @Nonnull
    public AchievementStatus statusOf(@Nonnull String achievementId) {
        return statusOfWord(states.get(achievementId));
    }

    @Nonnull
    private static AchievementStatus statusOfWord(String state) {
        // A null word or an unrecognized word falls through to LOCKED.
        if (STATE_CLAIMED.equals(state)) return AchievementStatus.CLAIMED;
        if (STATE_UNLOCKED.equals(state)) return AchievementStatus.UNLOCKED;
        return AchievementStatus.LOCKED;
    }

    /**
     * Build the composite key used by the progress map for a criterion.
     * Single-criterion achievements still use this form ("id#0") for consistency.
     */
    public static String criterionKey(String achievementId, int criterionIndex) {
        // For example criterionKey("boss", 1) gives "boss#1". getProgress and clearAllProgress
        // depend on the '#' separator.
        return achievementId + "#" + criterionIndex;
    }

    public long getCriterionProgress(String achievementId, int criterionIndex) {
        // Returns 0 when the criterion has no stored value.
        Long v = progress.get(criterionKey(achievementId, criterionIndex));
        return v != null ? v : 0L;
    }

    public void setCriterionProgress(String achievementId, int criterionIndex, long value) {
        String key = criterionKey(achievementId, criterionIndex);
        // Uses the same removal rule as putProgress, so the "id#idx" key is deleted rather than
        // stored as 0 or a negative value.
        if (value <= 0L) progress.remove(key);
        else progress.put(key, value);
    }

    /**
     * Falls back only to criterion 0, for example with just "boss#0"=3 stored, getProgress("boss")
     * returns 3, but if "boss"=5 is also stored it returns 5.
     */
    public long getProgress(String achievementId) {
        // Exact hit (raw-id key)
        Long v = progress.get(achievementId);
        if (v != null) return v;
        // Composite fallback: single-criterion achievements are stored at "id#0"
        Long v0 = progress.get(criterionKey(achievementId, 0));
        return v0 != null ? v0 : 0L;
    }

    public void setProgress(String achievementId, long value) {
        // Writes the raw-id key, which getProgress then prefers over any "id#0" value.
        if (value <= 0L) progress.remove(achievementId);
        else progress.put(achievementId, value);
    }

    public boolean isUnlocked(String achievementId) {
        String s = states.get(achievementId);
        // CLAIMED also counts as unlocked, so a claimed achievement passes this check.
        return STATE_UNLOCKED.equals(s) || STATE_CLAIMED.equals(s);
    }

    public boolean isClaimed(String achievementId) {
        return STATE_CLAIMED.equals(states.get(achievementId));
    }

    public void setState(String achievementId, String state) {
        // A null or empty state removes the entry, which makes it LOCKED. Any other string is
        // stored as given, without checking it.
        if (state == null || state.isEmpty()) states.remove(achievementId);
        else states.put(achievementId, state);
    }

    public boolean isMilestoneUnlocked(int requiredAmount) {
        String s = milestoneStates.get(requiredAmount);
        // Like isUnlocked, a claimed milestone also counts as unlocked.
        return STATE_UNLOCKED.equals(s) || STATE_CLAIMED.equals(s);
    }

    public boolean isMilestoneClaimed(int requiredAmount) {
        return STATE_CLAIMED.equals(milestoneStates.get(requiredAmount));
    }

    public void setMilestoneState(int requiredAmount, String state) {
        // A null or empty state removes the threshold, which makes it LOCKED.
        if (state == null || state.isEmpty()) milestoneStates.remove(requiredAmount);
        else milestoneStates.put(requiredAmount, state);
    }

    public boolean isPinned(String achievementId) {
        return pinnedAchievements.containsKey(achievementId);
    }

    /** Returns true if pinned or already pinned, false if the cap is reached. */
    public boolean pin(String achievementId) {
        // Re-pinning returns true without refreshing the timestamp, so the achievement keeps its
        // place in pin order.
        if (pinnedAchievements.containsKey(achievementId)) return true;
        // With five achievements already pinned, a new id is refused and returns false.
        if (pinnedAchievements.size() >= MAX_PINNED) return false;
        pinnedAchievements.put(achievementId, System.currentTimeMillis());
        return true;
    }

    public boolean unpin(String achievementId) {
        return pinnedAchievements.remove(achievementId) != null;
    }

    public int getPinnedCount() {
        return pinnedAchievements.size();
    }

    public long getUnlockedAt(String achievementId) {
        Long v = unlockTimestamps.get(achievementId);
        return v != null ? v : 0L;
    }

    public boolean hasUnlockTimestamp(String achievementId) {
        return unlockTimestamps.containsKey(achievementId);
    }

    public List<String> getPinnedIds() {
        // Sorted by pinnedAt timestamp (oldest first)
        var entries = new ArrayList<>(pinnedAchievements.entrySet());
        // The sort is stable, so pins with equal timestamps keep their map iteration order.
        entries.sort(Comparator.comparingLong(Map.Entry::getValue));
        var result = new ArrayList<String>(entries.size());
        for (var e : entries) result.add(e.getKey());
        return result;
    }

    /** Clears all progress for an achievement: the raw key and all "id#N" composites. */
    public void clearAllProgress(String achievementId) {
        // For "boss" this removes "boss", "boss#0" and "boss#1", but keeps "boss2#0" because the
        // prefix includes '#'.
        progress.remove(achievementId);
        String prefix = achievementId + "#";
        progress.keySet().removeIf(k -> k.startsWith(prefix));
        // States and timestamps are left untouched
    }

    // ==================== Clone ====================

    @Override
    @Nonnull
    public AchievementComponent clone() {
        // Each map is copied into a new ConcurrentHashMap, so later changes to the clone's maps do
        // not affect this instance, and the reverse also holds.
        var c = new AchievementComponent();
        c.progress = new ConcurrentHashMap<>(progress);
        c.states = new ConcurrentHashMap<>(states);
        c.milestoneStates = new ConcurrentHashMap<>(milestoneStates);
        c.pinnedAchievements = new ConcurrentHashMap<>(pinnedAchievements);
        c.unlockTimestamps = new ConcurrentHashMap<>(unlockTimestamps);
        return c;
    }
}
