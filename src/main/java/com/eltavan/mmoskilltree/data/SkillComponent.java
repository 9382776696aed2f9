package com.eltavan.mmoskilltree.data;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.ability.cast.CooldownStore;
import com.eltavan.mmoskilltree.ability.input.MmoSlot;
import com.eltavan.mmoskilltree.ability.input.TriggerKey;
import com.eltavan.mmoskilltree.classes.ClassGrants;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.feedback.NotificationCategory;
import com.eltavan.mmoskilltree.player.PlayerSkills;
import com.eltavan.mmoskilltree.power.PowerLevelCache;
import com.eltavan.mmoskilltree.skill.LevelCurve;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Entity Component that stores a player's skill data. Uses string-keyed maps for
 * dynamic skill support - skills can be added/removed without code changes.
 */
public class SkillComponent implements Component<EntityStore>, PlayerSkills, CooldownStore {

    public static ComponentType<EntityStore, SkillComponent> TYPE;

    // Dynamic skill data - string keys allow any skill
    public ConcurrentHashMap<String, Long> xpMap;
    public ConcurrentHashMap<String, Double> fractionalXpMap;
    public ConcurrentHashMap<String, List<String>> claimedRewards;
    public ConcurrentHashMap<String, List<Integer>> pendingRewards;

    // Cached result of walking claimedRewards → SkillReward objects, populated lazily.
    // Cleared via invalidateClaimedRewardsCache whenever claims mutate
    private transient List<SkillReward> claimedRewardsCache = null;
    private transient boolean claimedRewardsCacheDirty = true;

    /**
     * Transient memoization for the power-level score; never serialized. Invalidated
     * whenever per-skill XP, claimed rewards or unlocked abilities change. See PowerLevelCache.
     */
    private final transient PowerLevelCache powerLevel = new PowerLevelCache();

    // Rested-XP banked per skill
    public ConcurrentHashMap<String, Long> restedXpMap;

    // Last-seen stamp (epoch ms)
    public long lastSeenMs = 0L;

    // Personal notification toggles
    // Key = NotificationCategory.key (e.g. "XP_GAIN", "CRIT"). Always read via isNotifEnabled.
    public ConcurrentHashMap<String, Boolean> notificationToggles;

    // Personal HUD region visibility
    // Key = HudKey.key. Read via isHudVisible(HudKey)
    public ConcurrentHashMap<String, Boolean> hudVisibility;

    public long xpGainThreshold = 1;    // Min XP to show toast
    public boolean showOnlineStatus = true;
    public String questNotificationLevel = "all"; // Quest notification level
    // Legacy codec compat only: decoded from saves, never written back
    @Deprecated public boolean inventoryCastingModeLegacy = false;
    // Last applied cast-item restore stamp (ms). 0 = never scheduled
    public long lastCastItemRestoreMs = 0;
    // One-time gate for ability cast-item migration reconciliation
    @Deprecated public boolean abilityCastItemsBootstrapped = false;
    public String claimedCommandRewards = ""; // Comma-separated claimed command reward IDs

    // Personal boosts and boost tokens (values Base64-encoded on save), boost cooldowns (key -> expiry ms)
    public ConcurrentHashMap<String, String> personalBoosts;
    public ConcurrentHashMap<String, Long> boostCooldowns;
    public ConcurrentHashMap<String, String> boostTokens;

    // Unlocked abilities (abilityId -> unlocked-at ms) and cooldowns (abilityId -> ready-at ms)
    public ConcurrentHashMap<String, Long> unlockedAbilities;
    public ConcurrentHashMap<String, Long> abilityCooldowns;

    // Slot bindings (MmoSlot -> abilityId) and slot inputs (MmoSlot -> TriggerKey)
    public ConcurrentHashMap<MmoSlot, String> mmoSlotBindings;
    public ConcurrentHashMap<MmoSlot, TriggerKey> mmoSlotInputs;

    // Ability input preferences
    public int abilityInputLayout = 0;
    public boolean abilityStanceMode = false;
    public boolean abilityRuneStance = false;

    // Currency wallet (currencyId -> amount) and lifetime spend per currency
    public ConcurrentHashMap<String, Long> currencies;
    public ConcurrentHashMap<String, Long> lifetimeCurrencySpent;

    // Epoch day of the last claimed daily bounty
    public long lastBountyEpochDay = 0L;

    // Level Point Shop
    // Per-entry total and today counts are sparse maps; total persists across days, daily
    // resets on day rollover (detected lazily in recordShopPurchase).
    public ConcurrentHashMap<String, Long> shopPurchaseTotals;
    public ConcurrentHashMap<String, Long> shopPurchasesToday;
    public long shopPurchaseEpochDay = 0L;

    public ConcurrentHashMap<String, Long> slotRerolls;

    // Ability mod ids this player has been granted
    public Set<String> grantedAbilityModIds;

    /**
     * Tracks whether the player has seen the class-selection welcome prompt.
     */
    public boolean hasSeenClassWelcome() { return hasSeenClassWelcome; }

    /** Set whether the welcome flow has been seen. Persisted via component save. */
    public void setSeenClassWelcome(boolean v) { this.hasSeenClassWelcome = v; }

    public boolean hasSeenClassWelcome = false;

    /** Current consecutive-claim streak. */
    public long bountyStreakCurrent = 0L;

    /** Best consecutive-claim streak this component has ever achieved. */
    public long bountyStreakBest = 0L;

    // Serialization helpers
    // Serialize list to semicolon-separated string
    private static String serializeStringList(List<String> list) {
        if (list == null || list.isEmpty()) return "";
        return list.stream()
                   .map(s -> s == null ? "" : s)
                   .collect(java.util.stream.Collectors.joining(";"));
    }
    // Deserialize semicolon-separated string to list
    private static List<String> deserializeStringList(String str) {
        // String.split drops trailing empty strings. "a;;" loads as [a], while "a;;b" keeps the
        // middle "". Trailing unclaimed tiers therefore vanish on reload, which still reads as
        // unclaimed because out-of-range tiers are unclaimed.
        if (str == null || str.isEmpty()) return new ArrayList<>();
        return new ArrayList<>(java.util.Arrays.asList(str.split(";")));
    }
    private static String serializeIntList(List<Integer> list) {
        if (list == null || list.isEmpty()) return "";
        return list.stream()
                   .map(String::valueOf)
                   .collect(java.util.stream.Collectors.joining(","));
    }
    private static List<Integer> deserializeIntList(String str) {
        if (str == null || str.isEmpty()) return new ArrayList<>();
        List<Integer> result = new ArrayList<>();
        for (String s : str.split(",")) {
            try {
                // Each entry is trimmed and malformed entries are skipped. "1, x,3" loads as [1,
                // 3].
                result.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                // Skip malformed values
            }
        }
        return result;
    }
    private static String serializeStringSet(Set<String> set) {
        if (set == null || set.isEmpty()) return "";
        return String.join(";", set);
    }
    private static Set<String> deserializeStringSet(String str) {
        Set<String> set = ConcurrentHashMap.newKeySet();
        if (str == null || str.isEmpty()) return set;
        for (String s : str.split(";")) {
            // Empty segments from ";;" are skipped.
            if (!s.isEmpty()) set.add(s);
        }
        return set;
    }
    private static String serializeCustomLongMap(ConcurrentHashMap<String, Long> map, boolean excludeBuiltins) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            // With excludeBuiltins, entries owned by the per-skill codec keys are skipped so each
            // skill is stored in exactly one place.
            if (excludeBuiltins && SkillRegistry.isBuiltinSkill(entry.getKey())) {
                continue;
            }
            if (sb.length() > 0) sb.append("|");
            sb.append(entry.getKey()).append(":").append(entry.getValue());
        }
        return sb.toString();
    }
    private static void deserializeCustomLongMap(String str, ConcurrentHashMap<String, Long> target) {
        if (str == null || str.isEmpty()) return;
        for (String pair : str.split("\\|")) {
            // lastIndexOf lets keys contain ':'. "a:b:5" loads as key "a:b" with value 5. A value
            // cannot contain ':'.
            int colon = pair.lastIndexOf(':');
            // The colon may be neither first nor last. That rules out an empty key and an empty
            // value, and such pairs are skipped.
            if (colon > 0 && colon < pair.length() - 1) {
                String key = pair.substring(0, colon);
                try {
                    long value = Long.parseLong(pair.substring(colon + 1));
                    target.put(key, value);
                } catch (NumberFormatException e) {
                    // Skip malformed
                }
            }
        }
    }

    // Serialize Map<String, Double> to pipe-separated "key:value" pairs
    private static String serializeCustomDoubleMap(ConcurrentHashMap<String, Double> map, boolean excludeBuiltins) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            if (excludeBuiltins && SkillRegistry.isBuiltinSkill(entry.getKey())) {
                continue;
            }
            if (sb.length() > 0) sb.append("|");
            sb.append(entry.getKey()).append(":").append(entry.getValue());
        }
        return sb.toString();
    }
    private static void deserializeCustomDoubleMap(String str, ConcurrentHashMap<String, Double> target) {
        if (str == null || str.isEmpty()) return;
        for (String pair : str.split("\\|")) {
            int colon = pair.lastIndexOf(':');
            if (colon > 0 && colon < pair.length() - 1) {
                String key = pair.substring(0, colon);
                try {
                    double value = Double.parseDouble(pair.substring(colon + 1));
                    target.put(key, value);
                } catch (NumberFormatException e) {
                    // Skip malformed
                }
            }
        }
    }

    // Serialize Map<String, List<String>> to pipe-separated "key:list" pairs
    private static String serializeCustomStringListMap(ConcurrentHashMap<String, List<String>> map, boolean excludeBuiltins) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            if (excludeBuiltins && SkillRegistry.isBuiltinSkill(entry.getKey())) {
                continue;
            }
            if (sb.length() > 0) sb.append("|");
            sb.append(entry.getKey()).append(":").append(serializeStringList(entry.getValue()));
        }
        return sb.toString();
    }
    private static void deserializeCustomStringListMap(String str, ConcurrentHashMap<String, List<String>> target) {
        if (str == null || str.isEmpty()) return;
        for (String pair : str.split("\\|")) {
            // indexOf here, unlike the long maps, because the value is a ';' list whose ids may
            // themselves contain ':'. Keys therefore cannot contain ':'.
            int colon = pair.indexOf(':');
            if (colon > 0) {
                String key = pair.substring(0, colon);
                // A trailing colon means an empty list, which is still stored so the skill key
                // exists.
                String value = colon < pair.length() - 1 ? pair.substring(colon + 1) : "";
                target.put(key, deserializeStringList(value));
            }
        }
    }

    // Serialize Map<String, List<Integer>> to pipe-separated "key:list" pairs
    private static String serializeCustomIntListMap(ConcurrentHashMap<String, List<Integer>> map, boolean excludeBuiltins) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            if (excludeBuiltins && SkillRegistry.isBuiltinSkill(entry.getKey())) {
                continue;
            }
            if (sb.length() > 0) sb.append("|");
            sb.append(entry.getKey()).append(":").append(serializeIntList(entry.getValue()));
        }
        return sb.toString();
    }
    private static void deserializeCustomIntListMap(String str, ConcurrentHashMap<String, List<Integer>> target) {
        if (str == null || str.isEmpty()) return;
        for (String pair : str.split("\\|")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                String key = pair.substring(0, colon);
                String value = colon < pair.length() - 1 ? pair.substring(colon + 1) : "";
                target.put(key, deserializeIntList(value));
            }
        }
    }

    // Serialize Map<String, String> (boosts) to pipe-separated entries.
    // Values are Base64-encoded to support values with any characters (|, :, =, etc.)
    // Format: key=base64value
    private static String serializeBoostMap(ConcurrentHashMap<String, String> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            // Base64 keeps '|', '=' and ':' inside values from breaking the outer split. Keys are
            // written raw, so a key containing '|' or '=' still corrupts the entry.
            String encodedValue = java.util.Base64.getEncoder().encodeToString(entry.getValue().getBytes());
            sb.append(entry.getKey()).append("=").append(encodedValue);
        }
        return sb.toString();
    }

    // Deserialize boost map - handles Base64-encoded values
    private static ConcurrentHashMap<String, String> deserializeBoostMap(String str) {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) return map;
        for (String pair : str.split("\\|")) {
            int eq = pair.indexOf('=');
            // An empty encoded value is skipped, so a boost whose value is "" does not survive a
            // save and load.
            if (eq > 0 && eq < pair.length() - 1) {
                String key = pair.substring(0, eq);
                String encodedValue = pair.substring(eq + 1);
                try {
                    String value = new String(java.util.Base64.getDecoder().decode(encodedValue));
                    map.put(key, value);
                } catch (IllegalArgumentException e) {
                    // Skip malformed Base64
                }
            }
        }
        return map;
    }

    private static String serializeBooleanMap(ConcurrentHashMap<String, Boolean> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            sb.append(entry.getKey()).append(":").append(entry.getValue() ? "1" : "0");
        }
        return sb.toString();
    }

    private static ConcurrentHashMap<String, Boolean> deserializeBooleanMap(String str) {
        ConcurrentHashMap<String, Boolean> map = new ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) return map;
        for (String pair : str.split("\\|")) {
            int colon = pair.lastIndexOf(':');
            if (colon > 0 && colon < pair.length() - 1) {
                String key = pair.substring(0, colon);
                String value = pair.substring(colon + 1);
                // "1" and "true" (any case) read as true. Everything else reads as false.
                map.put(key, "1".equals(value) || "true".equalsIgnoreCase(value));
            }
        }
        return map;
    }

    // Serialize Map<String, Long> (cooldowns) to pipe-separated "key:timestamp" pairs
    private static String serializeCooldownMap(ConcurrentHashMap<String, Long> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            sb.append(entry.getKey()).append(":").append(entry.getValue());
        }
        return sb.toString();
    }

    // Deserialize cooldown map from pipe-separated "key:timestamp" pairs
    private static ConcurrentHashMap<String, Long> deserializeCooldownMap(String str) {
        ConcurrentHashMap<String, Long> map = new ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) return map;
        for (String pair : str.split("\\|")) {
            int colon = pair.lastIndexOf(':');
            if (colon > 0 && colon < pair.length() - 1) {
                String key = pair.substring(0, colon);
                try {
                    long value = Long.parseLong(pair.substring(colon + 1));
                    map.put(key, value);
                } catch (NumberFormatException e) {
                    // Skip malformed
                }
            }
        }
        return map;
    }

    // Serialize the slot bindings (MmoSlot -> abilityId). Format per entry:
    // "SLOT:abilityId" joined by '|'.
    private static String serializeMmoSlotBindings(ConcurrentHashMap<com.eltavan.mmoskilltree.ability.input.MmoSlot, String> map) {
        if (map == null || map.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<com.eltavan.mmoskilltree.ability.input.MmoSlot, String> e : map.entrySet()) {
            if (e.getKey() == null || e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) sb.append("|");
            sb.append(e.getKey().serialize()).append(":").append(e.getValue());
        }
        return sb.toString();
    }

    // Deserialize MmoSlot bindings; unparseable entries are dropped.
    private static ConcurrentHashMap<com.eltavan.mmoskilltree.ability.input.MmoSlot, String> deserializeMmoSlotBindings(String str) {
        ConcurrentHashMap<com.eltavan.mmoskilltree.ability.input.MmoSlot, String> map = new ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) {
            return map;
        }
        for (String pair : str.split("\\|")) {
            int colon = pair.indexOf(':');
            if (colon <= 0 || colon >= pair.length() - 1) {
                continue;
            }
            com.eltavan.mmoskilltree.ability.input.MmoSlot slot = com.eltavan.mmoskilltree.ability.input.MmoSlot.parse(pair.substring(0, colon));
            String value = pair.substring(colon + 1);
            if (slot != null && !value.isEmpty()) {
                map.put(slot, value);
            }
        }
        return map;
    }

    // Serialize the slot-to-physical-input bindings (MmoSlot -> TriggerKey). Format per
    // entry: "SLOT:input" joined by '|'
    private static String serializeMmoSlotInputs(ConcurrentHashMap<com.eltavan.mmoskilltree.ability.input.MmoSlot, com.eltavan.mmoskilltree.ability.input.TriggerKey> map) {
        if (map == null || map.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<com.eltavan.mmoskilltree.ability.input.MmoSlot, com.eltavan.mmoskilltree.ability.input.TriggerKey> e : map.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) sb.append("|");
            sb.append(e.getKey().serialize()).append(":").append(e.getValue().serialize());
        }
        return sb.toString();
    }

    // Deserialize slot input bindings (malformed entries dropped best-effort)
    private static ConcurrentHashMap<com.eltavan.mmoskilltree.ability.input.MmoSlot, com.eltavan.mmoskilltree.ability.input.TriggerKey> deserializeMmoSlotInputs(String str) {
        ConcurrentHashMap<com.eltavan.mmoskilltree.ability.input.MmoSlot, com.eltavan.mmoskilltree.ability.input.TriggerKey> map = new ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) {
            return map;
        }
        for (String pair : str.split("\\|")) {
            int colon = pair.indexOf(':');
            if (colon <= 0 || colon >= pair.length() - 1) {
                continue;
            }
            com.eltavan.mmoskilltree.ability.input.MmoSlot slot = com.eltavan.mmoskilltree.ability.input.MmoSlot.parse(pair.substring(0, colon));
            com.eltavan.mmoskilltree.ability.input.TriggerKey input = com.eltavan.mmoskilltree.ability.input.TriggerKey.parse(pair.substring(colon + 1));
            if (slot != null && input != null) {
                map.put(slot, input);
            }
        }
        return map;
    }

    /**
     * Best-effort fold of the legacy raw "trigger key -> abilityId" map
     * (HotbarAbilityBindings save field) into slot bindings:
     * ABILITY_2 -> SLOT_1, ABILITY_3 -> SLOT_2, ABILITY_2_CROUCH -> SLOT_3. Only fills
     * a slot not already bound; other triggers are dropped. Load-side read only,
     * never re-saved.
     */
    private static void deserializeLegacyTriggerKeyMap(String str, SkillComponent comp) {
        if (str == null || str.isEmpty()) {
            return;
        }
        if (comp.mmoSlotBindings == null) {
            comp.mmoSlotBindings = new ConcurrentHashMap<>();
        }
        for (String pair : str.split("\\|")) {
            int colon = pair.indexOf(':');
            if (colon <= 0 || colon >= pair.length() - 1) {
                continue;
            }
            com.eltavan.mmoskilltree.ability.input.TriggerKey key =
                    com.eltavan.mmoskilltree.ability.input.TriggerKey.parse(pair.substring(0, colon));
            String abilityId = pair.substring(colon + 1);
            if (key == null || abilityId.isEmpty()) {
                continue;
            }
            // Only these three legacy trigger types have a slot to go to. Any other trigger's
            // ability is dropped rather than guessed into a slot.
            com.eltavan.mmoskilltree.ability.input.MmoSlot home = switch (key.getType()) {
                case ABILITY_2 -> com.eltavan.mmoskilltree.ability.input.MmoSlot.SLOT_1;
                case ABILITY_3 -> com.eltavan.mmoskilltree.ability.input.MmoSlot.SLOT_2;
                case ABILITY_2_CROUCH -> com.eltavan.mmoskilltree.ability.input.MmoSlot.SLOT_3;
                default -> null;
            };
            if (home != null) {
                // putIfAbsent means a slot that is already bound keeps its ability. A legacy entry
                // never overwrites a current binding.
                comp.mmoSlotBindings.putIfAbsent(home, abilityId);
            }
        }
    }


    /**
     * Serialize a string -> long map. Format: "key:amount" pipe-separated
     * (e.g. "AP:120|ES:50").
     */
    private static String serializeStringLongMap(ConcurrentHashMap<String, Long> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            sb.append(entry.getKey()).append(":").append(entry.getValue());
        }
        return sb.toString();
    }
    private static ConcurrentHashMap<String, Long> deserializeStringLongMap(String str) {
        ConcurrentHashMap<String, Long> map = new ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) return map;
        for (String pair : str.split("\\|")) {
            int colon = pair.lastIndexOf(':');
            if (colon > 0 && colon < pair.length() - 1) {
                try {
                    map.put(pair.substring(0, colon), Long.parseLong(pair.substring(colon + 1)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return map;
    }

    /** Nested map serialization: outer|inner structure. Keys nest via '{' '}' ':' ','. */
    private static String serializeNestedMasteryMap(ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var trackEntry : map.entrySet()) {
            if (sb.length() > 0) sb.append("|");
            sb.append(trackEntry.getKey()).append("{");
            boolean first = true;
            for (var nodeEntry : trackEntry.getValue().entrySet()) {
                if (!first) sb.append(",");
                sb.append(nodeEntry.getKey()).append(":").append(nodeEntry.getValue());
                first = false;
            }
            sb.append("}");
        }
        return sb.toString();
    }

    /**
     * Serialize contributions to a string. Format: trackId[nodeId{component=value;...},...]|...
     * [] brackets the node level to disambiguate from nested components; ; separates components
     */
    private static String serializeMasteryContributions(ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var trackEntry : map.entrySet()) {
            var nodes = trackEntry.getValue();
            // Empty tracks and nodes are skipped, so a save and load never produces empty
            // placeholders.
            if (nodes == null || nodes.isEmpty()) continue;
            if (sb.length() > 0) sb.append("|");
            sb.append(trackEntry.getKey()).append("[");
            boolean firstNode = true;
            for (var nodeEntry : nodes.entrySet()) {
                var comps = nodeEntry.getValue();
                if (comps == null || comps.isEmpty()) continue;
                if (!firstNode) sb.append(",");
                sb.append(nodeEntry.getKey()).append("{");
                boolean firstComp = true;
                for (var compEntry : comps.entrySet()) {
                    if (!firstComp) sb.append(";");
                    sb.append(compEntry.getKey()).append("=").append(compEntry.getValue());
                    firstComp = false;
                }
                sb.append("}");
                firstNode = false;
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /** Parse component contributions back into the three-level map. Tolerates malformed entries. */
    private static ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>> deserializeMasteryContributions(String str) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>> map = new ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) return map;
        for (String trackBlock : str.split("\\|")) {
            // Track blocks are split on '|' first, so a '|' anywhere inside a track, node or
            // component id breaks the block apart.
            int open = trackBlock.indexOf('[');
            int close = trackBlock.lastIndexOf(']');
            if (open <= 0 || close <= open) continue;
            String trackId = trackBlock.substring(0, open);
            String body = trackBlock.substring(open + 1, close);
            ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> nodes = new ConcurrentHashMap<>();
            if (!body.isEmpty()) {
                // split on commas, but respect any commas inside { }
                int depth = 0;
                int start = 0;
                java.util.List<String> nodeBlocks = new java.util.ArrayList<>();
                for (int i = 0; i < body.length(); i++) {
                    char c = body.charAt(i);
                    if (c == '{') depth++;
                    else if (c == '}') depth--;
                    else if (c == ',' && depth == 0) {
                        nodeBlocks.add(body.substring(start, i));
                        start = i + 1;
                    }
                }
                nodeBlocks.add(body.substring(start));
                for (String nb : nodeBlocks) {
                    int o = nb.indexOf('{');
                    int cl = nb.lastIndexOf('}');
                    if (o <= 0 || cl <= o) continue;
                    String nodeId = nb.substring(0, o);
                    String compBody = nb.substring(o + 1, cl);
                    ConcurrentHashMap<String, Long> comps = new ConcurrentHashMap<>();
                    if (!compBody.isEmpty()) {
                        for (String pair : compBody.split(";")) {
                            // lastIndexOf lets component keys contain '='. "a=b=7" loads as key
                            // "a=b" with value 7.
                            int eq = pair.lastIndexOf('=');
                            if (eq <= 0 || eq >= pair.length() - 1) continue;
                            try {
                                comps.put(pair.substring(0, eq), Long.parseLong(pair.substring(eq + 1)));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                    // Nodes and tracks that end up with no valid components are dropped, mirroring
                    // the serializer, which skips empty ones.
                    if (!comps.isEmpty()) nodes.put(nodeId, comps);
                }
            }
            if (!nodes.isEmpty()) map.put(trackId, nodes);
        }
        return map;
    }

    private static ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> deserializeNestedMasteryMap(String str) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> map = new ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) return map;
        for (String trackBlock : str.split("\\|")) {
            int open = trackBlock.indexOf('{');
            int close = trackBlock.lastIndexOf('}');
            if (open <= 0 || close <= open) continue;
            String trackId = trackBlock.substring(0, open);
            String body = trackBlock.substring(open + 1, close);
            ConcurrentHashMap<String, Long> nodes = new ConcurrentHashMap<>();
            if (!body.isEmpty()) {
                for (String pair : body.split(",")) {
                    int colon = pair.lastIndexOf(':');
                    if (colon > 0 && colon < pair.length() - 1) {
                        try {
                            nodes.put(pair.substring(0, colon), Long.parseLong(pair.substring(colon + 1)));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            // Unlike contributions, an empty track body still keeps the track key, as a map with
            // no nodes.
            map.put(trackId, nodes);
        }
        return map;
    }

    /**
     * Serialize the permanent stat-modifier spend ledger. Format:
     * trackId:nodeId:statKey:MODE:amount joined by '|'. Fields are ids/enum names (no
     * reserved delimiters), so parsing is a delimiter split.
     */
    private static String serializeStatSacrificeLedger(java.util.List<com.eltavan.mmoskilltree.mastery.MasteryStatSacrificeRecord> ledger) {
        if (ledger == null || ledger.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (com.eltavan.mmoskilltree.mastery.MasteryStatSacrificeRecord r : ledger) {
            if (sb.length() > 0) sb.append('|');
            sb.append(r.trackId).append(':').append(r.nodeId).append(':').append(r.stat)
                    .append(':').append(r.mode.name()).append(':').append(r.amount);
        }
        return sb.toString();
    }

    /** Parse the ledger. Malformed records are dropped best-effort (logged, never thrown). */
    private static java.util.List<com.eltavan.mmoskilltree.mastery.MasteryStatSacrificeRecord> deserializeStatSacrificeLedger(String str) {
        java.util.List<com.eltavan.mmoskilltree.mastery.MasteryStatSacrificeRecord> out = new java.util.ArrayList<>();
        if (str == null || str.isEmpty()) return out;
        for (String rec : str.split("\\|")) {
            if (rec.isEmpty()) continue;
            // Any ':' inside an id changes the field count, and the record is dropped with a
            // warning.
            String[] p = rec.split(":");
            if (p.length != 5) {
                com.eltavan.mmoskilltree.util.SafeLog.warn(
                        "SkillComponent: dropping malformed mastery stat-sacrifice record '" + rec + "'");
                continue;
            }
            int amount;
            try {
                amount = Integer.parseInt(p[4].trim());
            } catch (NumberFormatException e) {
                com.eltavan.mmoskilltree.util.SafeLog.warn(
                        "SkillComponent: dropping mastery stat-sacrifice record with non-integer amount '" + rec + "'");
                continue;
            }
            // The mode string goes to Mode.fromString unchecked here. Whatever that returns for an
            // unknown name is stored as-is.
            out.add(new com.eltavan.mmoskilltree.mastery.MasteryStatSacrificeRecord(
                    p[0], p[1], p[2], com.eltavan.mmoskilltree.mastery.MasteryStatSacrifice.Mode.fromString(p[3]), amount));
        }
        return out;
    }

    private static String serializeStringSetMap(java.util.concurrent.ConcurrentHashMap<String, Set<String>> map) {
        if (map == null || map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (var entry : map.entrySet()) {
            Set<String> set = entry.getValue();
            // Classes with empty sets are not written, so they do not come back after a reload.
            if (set == null || set.isEmpty()) continue;
            if (sb.length() > 0) sb.append('|');
            sb.append(entry.getKey()).append(':');
            boolean first = true;
            for (String s : set) {
                if (!first) sb.append(',');
                sb.append(s);
                first = false;
            }
        }
        return sb.toString();
    }
    private static java.util.concurrent.ConcurrentHashMap<String, Set<String>> deserializeStringSetMap(String str) {
        java.util.concurrent.ConcurrentHashMap<String, Set<String>> map = new java.util.concurrent.ConcurrentHashMap<>();
        if (str == null || str.isEmpty()) return map;
        for (String block : str.split("\\|")) {
            int colon = block.indexOf(':');
            if (colon <= 0) continue;
            String classId = block.substring(0, colon);
            // A trailing colon keeps the class with an empty advancement set.
            String body = colon < block.length() - 1 ? block.substring(colon + 1) : "";
            Set<String> set = ConcurrentHashMap.newKeySet();
            if (!body.isEmpty()) {
                for (String adv : body.split(",")) {
                    if (!adv.isEmpty()) set.add(adv);
                }
            }
            map.put(classId, set);
        }
        return map;
    }

    /** Per-class fields: true when the player has a class assigned */
    public boolean hasClass() {
        return currentClassId != null && !currentClassId.isEmpty();
    }

    /** The currently-picked class id, or empty string when none */
    public String getCurrentClassId() {
        return currentClassId == null ? "" : currentClassId;
    }

    /**
     * Returns or lazily creates the advancement set bucket for the given class.
     * A null class id gets a fresh, unattached set.
     */
    public Set<String> getOrCreateUnlockedAdvancements(String classId) {
        // A null class id yields a fresh set that is not attached to anything, so additions to it
        // are discarded.
        if (classId == null) return ConcurrentHashMap.newKeySet();
        if (unlockedClassAdvancements == null) unlockedClassAdvancements = new ConcurrentHashMap<>();
        return unlockedClassAdvancements.computeIfAbsent(classId, k -> ConcurrentHashMap.newKeySet());
    }

    /** Returns an immutable view of advancements unlocked for the given class */
    public Set<String> getUnlockedAdvancements(String classId) {
        if (classId == null || unlockedClassAdvancements == null) return Collections.emptySet();
        Set<String> set = unlockedClassAdvancements.get(classId);
        // The unmodifiable wrapper still reflects later unlocks, because it is a view over the
        // live set rather than a copy.
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
    }

    /** Mark an advancement as unlocked (player chose it in the class UI) */
    public boolean unlockAdvancement(String classId, String advancementId) {
        if (classId == null || advancementId == null) return false;
        boolean added = getOrCreateUnlockedAdvancements(classId).add(advancementId);
        // Only an actual addition drops the grants cache. A repeat unlock leaves the cached
        // aggregate in place.
        if (added) invalidateClassGrantsCache();
        return added;
    }

    /** Cached aggregate of effective ability grants for the player's active class */
    public ClassGrants getCachedEffectiveClassGrants() {
        // A dirty cache reads as null, so null means "recompute". A cached null aggregate returned
        // after a clean set also reads as null.
        return effectiveClassGrantsDirty ? null : effectiveClassGrants;
    }

    /** Cache the freshly-computed aggregate and clear the dirty flag */
    public void cacheEffectiveClassGrants(@Nullable ClassGrants grants) {
        this.effectiveClassGrants = grants;
        this.effectiveClassGrantsDirty = false;
    }

    /** Mark the aggregate cache dirty so the next read recomputes */
    public void invalidateClassGrantsCache() {
        this.effectiveClassGrantsDirty = true;
        this.effectiveClassGrants = null;
    }

    /** Lifetime amount of {@code currencyId} spent on class advancement (0 if none) */
    public long getClassSpentCurrency(String currencyId) {
        if (currencyId == null || classSpentCurrency == null) return 0L;
        Long v = classSpentCurrency.get(currencyId);
        return v != null ? v : 0L;
    }

    /**
     * Record currency spent on a class advancement.
     * Silent no-op for non-positive amounts
     */
    public void addClassSpentCurrency(String currencyId, long amount) {
        if (currencyId == null || amount <= 0L) return;
        if (classSpentCurrency == null) classSpentCurrency = new ConcurrentHashMap<>();
        classSpentCurrency.merge(currencyId, amount, Long::sum);
    }

    /** Lifetime count of purchases of {@code entryId} (0 if never bought) */
    public long getShopPurchaseTotal(String entryId) {
        if (entryId == null || shopPurchaseTotals == null) return 0L;
        Long v = shopPurchaseTotals.get(entryId);
        return v != null ? v : 0L;
    }

    /**
     * {@code entryId} purchases on the given epoch day. Returns 0 when the stored
     * day is stale, since the daily counter effectively resets at day rollover even
     * though the map entry retains its old value
     */
    public long getShopPurchasesToday(String entryId, long currentEpochDay) {
        if (entryId == null || shopPurchasesToday == null) return 0L;
        // The map still holds the previous day's counts. Comparing the stored day means a stale
        // day reads as 0 without mutating anything. The map is actually cleared only in
        // recordShopPurchase.
        if (shopPurchaseEpochDay != currentEpochDay) return 0L;
        Long v = shopPurchasesToday.get(entryId);
        return v != null ? v : 0L;
    }

    /**
     * Record that {@code entryId} was purchased once on {@code currentEpochDay}
     * Clears {@link #shopPurchasesToday} on a detected day rollover before counting.
     * Total always increments
     */
    public void recordShopPurchase(String entryId, long currentEpochDay) {
        if (shopPurchaseTotals == null) shopPurchaseTotals = new ConcurrentHashMap<>();
        if (shopPurchasesToday == null) shopPurchasesToday = new ConcurrentHashMap<>();
        // The rollover check has to come before the merge. Otherwise yesterday's count would carry
        // into today's first purchase.
        if (shopPurchaseEpochDay != currentEpochDay) {
            shopPurchasesToday.clear();
            shopPurchaseEpochDay = currentEpochDay;
        }
        // A null entryId throws here, because ConcurrentHashMap rejects null keys.
        shopPurchaseTotals.merge(entryId, 1L, Long::sum);
        shopPurchasesToday.merge(entryId, 1L, Long::sum);
    }

    /** The backing map, lazily allocated. Callers may read although prefer the helpers below */
    public ConcurrentHashMap<String, Long> getCurrencies() {
        if (currencies == null) currencies = new ConcurrentHashMap<>();
        return currencies;
    }

    /** Convenience single-currency accessor (0 if absent) */
    public long getCurrency(String currencyId) {
        if (currencyId == null || currencies == null) return 0L;
        Long v = currencies.get(currencyId);
        return v != null ? v : 0L;
    }

    /** Lifetime spend per currency, lazily allocated */
    public ConcurrentHashMap<String, Long> getLifetimeCurrencySpent() {
        if (lifetimeCurrencySpent == null) lifetimeCurrencySpent = new ConcurrentHashMap<>();
        return lifetimeCurrencySpent;
    }

    public long getLifetimeSpent(String currencyId) {
        if (currencyId == null || lifetimeCurrencySpent == null) return 0L;
        Long v = lifetimeCurrencySpent.get(currencyId);
        return v != null ? v : 0L;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> getPurchasedMasteryNodes() {
        if (purchasedMasteryNodes == null) {
            purchasedMasteryNodes = new ConcurrentHashMap<>();
        }
        return purchasedMasteryNodes;
    }

    public boolean hasOwnedMasteryNode(String trackId, String nodeId) {
        return getMasteryNodePurchaseCount(trackId, nodeId) > 0;
    }

    public long getMasteryNodePurchaseCount(String trackId, String nodeId) {
        if (trackId == null || nodeId == null || purchasedMasteryNodes == null) {
            return 0L;
        }
        var nodes = purchasedMasteryNodes.get(trackId);
        if (nodes == null) {
            return 0L;
        }
        Long v = nodes.get(nodeId);
        return v != null ? v : 0L;
    }

    /**
     * Read a memoized per-skill mastery percent, keyed on the granting param and the
     * target skill. Returns null on miss so the caller does the live computation
     */
    public Double getCachedMasteryPercentBySkill(String paramKey, String skillId) {
        // Null signals a miss, which is distinct from a cached 0.0.
        if (masteryPercentBySkillCache == null || paramKey == null || skillId == null) return null;
        return masteryPercentBySkillCache.get(masteryPercentCacheKey(paramKey, skillId));
    }

    /**
     * Memoize a just-computed per-skill percent. No-ops on null keys
     */
    public void cacheMasteryPercentBySkill(String paramKey, String skillId, double value) {
        if (paramKey == null || skillId == null) return;
        if (masteryPercentBySkillCache == null) masteryPercentBySkillCache = new ConcurrentHashMap<>();
        masteryPercentBySkillCache.put(masteryPercentCacheKey(paramKey, skillId), value);
    }

    private static String masteryPercentCacheKey(String paramKey, String skillId) {
        // skillId uppercased so case variants of the same skill share a key
        return paramKey + "|" + skillId.toUpperCase(java.util.Locale.ROOT);
    }

    /** The ability-id set mastery grants as trigger abilities; null until cached */
    public Set<String> getCachedMasteryGrantedTriggerAbilityIds() {
        return masteryGrantedTriggerAbilityIds;
    }

    /**
     * Store the mastery-granted trigger ability set. Does not touch the class-grants
     * dirty flag
     */
    public void cacheMasteryGrantedTriggerAbilityIds(Set<String> ids) {
        // This stores the caller's set itself, not a copy. Later changes to that set show through
        // the cache.
        this.masteryGrantedTriggerAbilityIds = ids;
    }

    /**
     * Drop all memoized mastery-derived state (per-skill percents, granted trigger
     * abilities) and the cached power-level score so the next read recomputes
     */
    public void invalidateMasteryCaches() {
        masteryPercentBySkillCache = null;
        masteryGrantedTriggerAbilityIds = null;
        // Mastery changes also move the power score, so its memo is dropped together with the
        // mastery caches.
        invalidatePowerLevel();
    }

    /** Transient power-level memo; never null after construction */
    @Nonnull
    public PowerLevelCache powerLevel() {
        return powerLevel;
    }

    /** Drop the memoized power score */
    public void invalidatePowerLevel() {
        powerLevel.invalidate();
    }

    /** Component-type contributions, lazily allocated */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>> getMasteryContributions() {
        if (masteryContributions == null) masteryContributions = new ConcurrentHashMap<>();
        return masteryContributions;
    }

    /** Read the contribution for (track, node, component). Returns 0 if not yet recorded. */
    public long getMasteryContribution(String trackId, String nodeId, String componentKey) {
        if (trackId == null || nodeId == null || componentKey == null) return 0L;
        var map = masteryContributions;
        if (map == null) return 0L;
        var nodes = map.get(trackId);
        if (nodes == null) return 0L;
        var comps = nodes.get(nodeId);
        if (comps == null) return 0L;
        Long v = comps.get(componentKey);
        return v == null ? 0L : v;
    }

    /** Add delta to the (track, node, component) contribution; returns the new value */
    public long addMasteryContribution(String trackId, String nodeId, String componentKey, long delta) {
        // A non-positive delta or a null id changes nothing and returns the current value, so
        // contributions can never decrease through this method.
        if (trackId == null || nodeId == null || componentKey == null || delta <= 0L) {
            return getMasteryContribution(trackId, nodeId, componentKey);
        }
        var nodes = getMasteryContributions()
                .computeIfAbsent(trackId, k -> new ConcurrentHashMap<>());
        var comps = nodes.computeIfAbsent(nodeId, k -> new ConcurrentHashMap<>());
        // merge returns the summed value. Existing 30 plus delta 20 returns 50.
        return comps.merge(componentKey, delta, Long::sum);
    }

    /** Snapshot of recorded contributions for one node-level entry (component -> amount) */
    public Map<String, Long> getMasteryContributionsForNode(String trackId, String nodeId) {
        if (trackId == null || nodeId == null) return Collections.emptyMap();
        var nodes = masteryContributions;
        if (nodes == null) return Collections.emptyMap();
        var comps = nodes.get(trackId);
        if (comps == null) return Collections.emptyMap();
        var inner = comps.get(nodeId);
        return inner == null ? Collections.emptyMap() : Collections.unmodifiableMap(inner);
    }

    /** Clear all contributions recorded for one node-level entry. */
    public void clearMasteryContributions(String trackId, String nodeId) {
        if (trackId == null || nodeId == null) return;
        var nodes = masteryContributions;
        if (nodes == null) return;
        var inner = nodes.get(trackId);
        if (inner == null) return;
        inner.remove(nodeId);
        // An emptied track is removed too, so the serializer never has to write an empty "track[]"
        // block.
        if (inner.isEmpty()) nodes.remove(trackId);
    }

    // Mastery system save fields below

    /**
     * Mastery node purchases per track. Outer key = track id; inner key = node id;
     * value = purchase count.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> purchasedMasteryNodes;

    /**
     * Permanent mastery stat-modifier sacrifice ledger. One record per contribution;
     * per-stat totals are derived by summing the records targeting a stat
     */
    public List<com.eltavan.mmoskilltree.mastery.MasteryStatSacrificeRecord> permanentStatSacrifices = new ArrayList<>();

    /** Mastery contributions: trackId -> nodeId -> component key -> amount */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>> masteryContributions;


    // Class system save fields below

    /** Current selected class id; empty when none */
    public String currentClassId;

    /** classId -> advancement ids unlocked */
    public ConcurrentHashMap<String, Set<String>> unlockedClassAdvancements;

    /** Last successful switch stamp (epoch ms); 0 = never */
    public long lastClassSwitchMs;

    /** Lifetime count of class switches */
    public int classSwitchCount;

    /**
     * Lifetime spend per class-advancement currency (currencyId -> amount).
     */
    public ConcurrentHashMap<String, Long> classSpentCurrency;

    /**
     * Aggregate grants computed across every advancement unlocked in the current class.
     * Not serialized; null on deserialize
     */
    private transient ClassGrants effectiveClassGrants;

    /** Dirty flag set by invalidateClassGrantsCache and cleared by cacheEffectiveClassGrants */
    private transient boolean effectiveClassGrantsDirty = true;

    // Memoized per-skill mastery percents (key "paramKey|SKILL"); never serialized
    private transient ConcurrentHashMap<String, Double> masteryPercentBySkillCache;

    // Memoized ability ids mastery grants as triggers; never serialized
    private transient Set<String> masteryGrantedTriggerAbilityIds;

    // Serializable codec.
    // Key naming: "{SkillName}Xp", "{SkillName}Rewards", "{SkillName}Pending" for compatibility
    // Custom skills use "Custom" prefix maps
    public static final BuilderCodec<SkillComponent> CODEC;

    static {
        BuilderCodec.Builder<SkillComponent> builder = BuilderCodec.builder(SkillComponent.class, SkillComponent::new);

        // Add codec entries for each built-in skill
        // This maintains backward compatibility with existing save files
        for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
            // Each built-in skill gets its own top-level key such as "{SkillName}Xp". Renaming an
            // entry in BUILTIN_SKILL_NAMES changes the key, so values saved under the old key are
            // no longer read and fall to zero.
            builder.append(
                    new KeyedCodec<>(skillName + "Xp", Codec.LONG),
                    (c, v, extra) -> c.xpMap.put(skillName, v),
                    (c, extra) -> c.xpMap.getOrDefault(skillName, 0L)
            ).add();
        }

        // Fractional XP accumulation
        for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
            builder.append(
                    new KeyedCodec<>(skillName + "FracXp", Codec.DOUBLE),
                    (c, v, extra) -> c.fractionalXpMap.put(skillName, v),
                    (c, extra) -> c.fractionalXpMap.getOrDefault(skillName, 0.0)
            ).add();
        }

        // Claimed rewards map
        for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
            builder.append(
                    new KeyedCodec<>(skillName + "Rewards", Codec.STRING),
                    (c, v, extra) -> c.claimedRewards.put(skillName, deserializeStringList(v)),
                    (c, extra) -> serializeStringList(c.claimedRewards.getOrDefault(skillName, Collections.emptyList()))
            ).add();
        }

        // Pending rewards map
        for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
            builder.append(
                    new KeyedCodec<>(skillName + "Pending", Codec.STRING),
                    (c, v, extra) -> c.pendingRewards.put(skillName, deserializeIntList(v)),
                    (c, extra) -> serializeIntList(c.pendingRewards.getOrDefault(skillName, Collections.emptyList()))
            ).add();
        }

        // Rested XP bank per skill
        for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
            builder.append(
                    new KeyedCodec<>(skillName + "RestedXp", Codec.LONG),
                    (c, v, extra) -> {
                        // Only positive banks are kept. 0 is what the getter writes for an empty
                        // bank, so loading it back must not create an entry.
                        if (v != null && v > 0L) c.restedXpMap.put(skillName, v);
                    },
                    (c, extra) -> c.restedXpMap.getOrDefault(skillName, 0L)
            ).add();
        }

        // Show XP Gains -> XP_GAIN category
        builder.append(
                new KeyedCodec<>("ShowXpGains", Codec.BOOLEAN),
                (c, v, extra) -> c.setNotifEnabled(NotificationCategory.XP_GAIN, v),
                (c, extra) -> c.isNotifEnabled(NotificationCategory.XP_GAIN)
        ).add();

        // XP Gain Threshold
        builder.append(
                new KeyedCodec<>("XpGainThreshold", Codec.LONG),
                (c, v, extra) -> c.xpGainThreshold = v,
                (c, extra) -> c.xpGainThreshold
        ).add();

        // Show Combat Effects -> COMBAT_EFFECTS category
        builder.append(
                new KeyedCodec<>("ShowCombatEffects", Codec.BOOLEAN),
                (c, v, extra) -> c.setNotifEnabled(NotificationCategory.COMBAT_EFFECTS, v),
                (c, extra) -> c.isNotifEnabled(NotificationCategory.COMBAT_EFFECTS)
        ).add();

        // Show Crit Notifications: still written, but the loaded value is ignored
        builder.append(
                new KeyedCodec<>("ShowCritNotifications", Codec.BOOLEAN),
                (c, v, extra) -> { /* ignored */ },
                (c, extra) -> c.isNotifEnabled(NotificationCategory.CRIT)
        ).add();

        builder.append(
                new KeyedCodec<>("ShowLifestealNotifications", Codec.BOOLEAN),
                (c, v, extra) -> c.setNotifEnabled(NotificationCategory.LIFESTEAL, v),
                (c, extra) -> c.isNotifEnabled(NotificationCategory.LIFESTEAL)
        ).add();

        // Show Defense Notifications -> DEFENSE_BLOCK
        builder.append(
                new KeyedCodec<>("ShowDefenseNotifications", Codec.BOOLEAN),
                (c, v, extra) -> c.setNotifEnabled(NotificationCategory.DEFENSE_BLOCK, v),
                (c, extra) -> c.isNotifEnabled(NotificationCategory.DEFENSE_BLOCK)
        ).add();

        // Show Fall Notifications -> FALL_REDUCED
        builder.append(
                new KeyedCodec<>("ShowFallNotifications", Codec.BOOLEAN),
                (c, v, extra) -> c.setNotifEnabled(NotificationCategory.FALL_REDUCED, v),
                (c, extra) -> c.isNotifEnabled(NotificationCategory.FALL_REDUCED)
        ).add();

        // Show Combo Notifications -> COMBO
        builder.append(
                new KeyedCodec<>("ShowComboNotifications", Codec.BOOLEAN),
                (c, v, extra) -> c.setNotifEnabled(NotificationCategory.COMBO, v),
                (c, extra) -> c.isNotifEnabled(NotificationCategory.COMBO)
        ).add();

        // Personal notification toggles map
        builder.append(
                new KeyedCodec<>("NotificationToggles", Codec.STRING),
                (c, v, extra) -> {
                    // Merged with putAll rather than assigned, so a category already set by one of
                    // the legacy Show* keys is overwritten only when this map has its own entry
                    // for the same key.
                    var parsed = deserializeBooleanMap(v);
                    if (c.notificationToggles == null) {
                        c.notificationToggles = new ConcurrentHashMap<>();
                    }
                    c.notificationToggles.putAll(parsed);
                },
                (c, extra) -> serializeBooleanMap(c.notificationToggles)
        ).add();

        // HUD region visibility map
        builder.append(
                new KeyedCodec<>("HudVisibility", Codec.STRING),
                (c, v, extra) -> {
                    var parsed = deserializeBooleanMap(v);
                    if (c.hudVisibility == null) {
                        c.hudVisibility = new ConcurrentHashMap<>();
                    }
                    c.hudVisibility.putAll(parsed);
                },
                (c, extra) -> serializeBooleanMap(c.hudVisibility)
        ).add();

        // Show Online Status
        builder.append(
                new KeyedCodec<>("ShowOnlineStatus", Codec.BOOLEAN),
                (c, v, extra) -> c.showOnlineStatus = v,
                (c, extra) -> c.showOnlineStatus
        ).add();

        // Quest Notification Level
        builder.append(
                new KeyedCodec<>("QuestNotifications", Codec.STRING),
                (c, v, extra) -> c.questNotificationLevel = v != null ? v : "all",
                (c, extra) -> c.questNotificationLevel
        ).add();

        // Legacy toggle field -- read-only decode source; always written as false
        builder.append(
                new KeyedCodec<>("InventoryCastingMode", Codec.BOOLEAN),
                (c, v, extra) -> c.inventoryCastingModeLegacy = v,
                (c, extra) -> false
        ).add();

        // Cast-item restore stamp
        builder.append(
                new KeyedCodec<>("LastCastItemRestoreMs", Codec.LONG),
                (c, v, extra) -> c.lastCastItemRestoreMs = v,
                (c, extra) -> c.lastCastItemRestoreMs
        ).add();

        // Last-seen stamp (epoch ms)
        builder.append(
                new KeyedCodec<>("LastSeenMs", Codec.LONG),
                (c, v, extra) -> c.lastSeenMs = v,
                (c, extra) -> c.lastSeenMs
        ).add();

        // One-time gate for cast-item reconciliation
        builder.append(
                new KeyedCodec<>("AbilityCastItemsBootstrapped", Codec.BOOLEAN),
                (c, v, extra) -> c.abilityCastItemsBootstrapped = v,
                (c, extra) -> c.abilityCastItemsBootstrapped
        ).add();

        // Claimed command rewards (comma-separated list of claimed command reward IDs)
        builder.append(
                new KeyedCodec<>("CommandRewards", Codec.STRING),
                (c, v, extra) -> c.claimedCommandRewards = v != null ? v : "",
                (c, extra) -> c.claimedCommandRewards
        ).add();

        // Personal boosts
        builder.append(
                new KeyedCodec<>("PersonalBoosts", Codec.STRING),
                (c, v, extra) -> c.personalBoosts = deserializeBoostMap(v),
                (c, extra) -> serializeBoostMap(c.personalBoosts)
        ).add();

        // Boost cooldowns (key -> expiry timestamp in ms)
        builder.append(
                new KeyedCodec<>("BoostCooldowns", Codec.STRING),
                (c, v, extra) -> c.boostCooldowns = deserializeCooldownMap(v),
                (c, extra) -> serializeCooldownMap(c.boostCooldowns)
        ).add();

        // Boost tokens
        builder.append(
                new KeyedCodec<>("BoostTokens", Codec.STRING),
                (c, v, extra) -> c.boostTokens = deserializeBoostMap(v),
                (c, extra) -> serializeBoostMap(c.boostTokens)
        ).add();

        // Unlocked abilities (abilityId -> acquiredAt timestamp)
        builder.append(
                new KeyedCodec<>("UnlockedAbilities", Codec.STRING),
                (c, v, extra) -> c.unlockedAbilities = deserializeCooldownMap(v),
                (c, extra) -> serializeCooldownMap(c.unlockedAbilities)
        ).add();

        // Ability cooldowns (abilityId -> readyAt timestamp in ms)
        builder.append(
                new KeyedCodec<>("AbilityCooldowns", Codec.STRING),
                (c, v, extra) -> c.abilityCooldowns = deserializeCooldownMap(v),
                (c, extra) -> serializeCooldownMap(c.abilityCooldowns)
        ).add();

        // Legacy raw TriggerKey map -> slot fold, read-only; always written empty
        builder.append(
                new KeyedCodec<>("HotbarAbilityBindings", Codec.STRING),
                (c, v, extra) -> deserializeLegacyTriggerKeyMap(v, c),
                (c, extra) -> ""
        ).add();

        // Slot bindings (MmoSlot -> abilityId); only fills slots not already bound
        builder.append(
                new KeyedCodec<>("MmoSlotBindings", Codec.STRING),
                (c, v, extra) -> {
                    // The stored map only fills slots that are still free. Whichever decoder
                    // reaches a slot first keeps it, whether that is this one or the legacy
                    // HotbarAbilityBindings fold.
                    ConcurrentHashMap<com.eltavan.mmoskilltree.ability.input.MmoSlot, String> loaded =
                            deserializeMmoSlotBindings(v);
                    if (c.mmoSlotBindings == null) {
                        c.mmoSlotBindings = loaded;
                    } else {
                        loaded.forEach(c.mmoSlotBindings::putIfAbsent);
                    }
                },
                (c, extra) -> serializeMmoSlotBindings(c.mmoSlotBindings)
        ).add();

        // Slot-to-physical-input map (MmoSlot -> TriggerKey)
        builder.append(
                new KeyedCodec<>("MmoSlotInputs", Codec.STRING),
                (c, v, extra) -> c.mmoSlotInputs = deserializeMmoSlotInputs(v),
                (c, extra) -> serializeMmoSlotInputs(c.mmoSlotInputs)
        ).add();

        // Removed-legacy-skill shim (see SkillRegistry.LEGACY_REMOVED_BUILTIN_SKILL_NAMES).
        // Keep the codec fields so old saves still decode, but the getters return null so
        // the keys are dropped from the save on the next re-save
        for (String legacy : SkillRegistry.LEGACY_REMOVED_BUILTIN_SKILL_NAMES) {
            // Removed skills still decode into the live maps, but the null getters keep these keys
            // out of every later save. The data then only survives a save through the Custom* keys
            // if the skill is no longer registered as built-in.
            builder.append(
                    new KeyedCodec<>(legacy + "Xp", Codec.LONG),
                    (c, v, extra) -> c.xpMap.put(legacy, v),
                    (c, extra) -> null
            ).add();
            builder.append(
                    new KeyedCodec<>(legacy + "FracXp", Codec.DOUBLE),
                    (c, v, extra) -> c.fractionalXpMap.put(legacy, v),
                    (c, extra) -> null
            ).add();
            builder.append(
                    new KeyedCodec<>(legacy + "Rewards", Codec.STRING),
                    (c, v, extra) -> c.claimedRewards.put(legacy, deserializeStringList(v)),
                    (c, extra) -> null
            ).add();
            builder.append(
                    new KeyedCodec<>(legacy + "Pending", Codec.STRING),
                    (c, v, extra) -> c.pendingRewards.put(legacy, deserializeIntList(v)),
                    (c, extra) -> null
            ).add();
            builder.append(
                    new KeyedCodec<>(legacy + "RestedXp", Codec.LONG),
                    (c, v, extra) -> {
                        if (v != null && v > 0L) c.restedXpMap.put(legacy, v);
                    },
                    (c, extra) -> null
            ).add();
        }

        // Custom skill data maps (string-based format for dynamic skills)
        // These use distinct key names to avoid conflicts with built-in skill keys
        builder.append(
                new KeyedCodec<>("CustomXp", Codec.STRING),
                (c, v, extra) -> deserializeCustomLongMap(v, c.xpMap),
                (c, extra) -> serializeCustomLongMap(c.xpMap, true)
        ).add();

        builder.append(
                new KeyedCodec<>("CustomFracXp", Codec.STRING),
                (c, v, extra) -> deserializeCustomDoubleMap(v, c.fractionalXpMap),
                (c, extra) -> serializeCustomDoubleMap(c.fractionalXpMap, true)
        ).add();

        builder.append(
                new KeyedCodec<>("CustomRewards", Codec.STRING),
                (c, v, extra) -> deserializeCustomStringListMap(v, c.claimedRewards),
                (c, extra) -> serializeCustomStringListMap(c.claimedRewards, true)
        ).add();

        builder.append(
                new KeyedCodec<>("CustomPending", Codec.STRING),
                (c, v, extra) -> deserializeCustomIntListMap(v, c.pendingRewards),
                (c, extra) -> serializeCustomIntListMap(c.pendingRewards, true)
        ).add();

        // Custom-skill rested-XP bank (mirrors the CustomXp pattern)
        builder.append(
                new KeyedCodec<>("CustomRestedXp", Codec.STRING),
                (c, v, extra) -> deserializeCustomLongMap(v, c.restedXpMap),
                (c, extra) -> serializeCustomLongMap(c.restedXpMap, true)
        ).add();

        // Currency wallet and lifetime spend: decoded from saves, getters return null so
        // the keys are not written back
        builder.append(
                new KeyedCodec<>("Currencies", Codec.STRING),
                (c, v, extra) -> c.currencies = deserializeStringLongMap(v),
                (c, extra) -> null
        ).add();

        builder.append(
                new KeyedCodec<>("LifetimeCurrencySpent", Codec.STRING),
                (c, v, extra) -> c.lifetimeCurrencySpent = deserializeStringLongMap(v),
                (c, extra) -> null
        ).add();

        // Mastery-purchased node ids per track. Shape: trackId -> nodeId -> count.
        builder.append(
                new KeyedCodec<>("PurchasedMasteryNodes", Codec.STRING),
                (c, v, extra) -> c.purchasedMasteryNodes = deserializeNestedMasteryMap(v),
                (c, extra) -> serializeNestedMasteryMap(c.purchasedMasteryNodes)
        ).add();

        // Mastery permanent stat-modifier sacrifices
        builder.append(
                new KeyedCodec<>("PermanentStatSacrifices", Codec.STRING),
                (c, v, extra) -> c.permanentStatSacrifices = deserializeStatSacrificeLedger(v),
                (c, extra) -> serializeStatSacrificeLedger(c.permanentStatSacrifices)
        ).add();

        // Mastery contributions (trackId -> nodeId -> component-key -> amount)
        builder.append(
                new KeyedCodec<>("MasteryContributions", Codec.STRING),
                (c, v, extra) -> c.masteryContributions = deserializeMasteryContributions(v),
                (c, extra) -> serializeMasteryContributions(c.masteryContributions)
        ).add();

        // Per-class fields. CurrentClass falls back to "" when null
        builder.append(
                new KeyedCodec<>("CurrentClass", Codec.STRING),
                (c, v, extra) -> c.currentClassId = v != null ? v : "",
                (c, extra) -> c.currentClassId
        ).add();

        builder.append(
                new KeyedCodec<>("UnlockedClassAdvancements", Codec.STRING),
                (c, v, extra) -> c.unlockedClassAdvancements = deserializeStringSetMap(v),
                (c, extra) -> serializeStringSetMap(c.unlockedClassAdvancements)
        ).add();

        builder.append(
                new KeyedCodec<>("LastClassSwitchMs", Codec.LONG),
                (c, v, extra) -> c.lastClassSwitchMs = v,
                (c, extra) -> c.lastClassSwitchMs
        ).add();

        builder.append(
                new KeyedCodec<>("ClassSwitchCount", Codec.INTEGER),
                (c, v, extra) -> c.classSwitchCount = v,
                (c, extra) -> c.classSwitchCount
        ).add();

        // Lifetime currency spent on class advancement
        builder.append(
                new KeyedCodec<>("ClassSpentCurrency", Codec.STRING),
                (c, v, extra) -> c.classSpentCurrency = deserializeStringLongMap(v),
                (c, extra) -> serializeStringLongMap(c.classSpentCurrency)
        ).add();

        builder.append(
                new KeyedCodec<>("HasSeenClassWelcome", Codec.BOOLEAN),
                (c, v, extra) -> c.hasSeenClassWelcome = v,
                (c, extra) -> c.hasSeenClassWelcome
        ).add();

        builder.append(
                new KeyedCodec<>("BountyStreakCurrent", Codec.LONG),
                (c, v, extra) -> c.bountyStreakCurrent = v,
                (c, extra) -> c.bountyStreakCurrent
        ).add();
        builder.append(
                new KeyedCodec<>("BountyStreakBest", Codec.LONG),
                (c, v, extra) -> c.bountyStreakBest = v,
                (c, extra) -> c.bountyStreakBest
        ).add();

        // Epoch day of the last claimed bounty
        builder.append(
                new KeyedCodec<>("LastBountyEpochDay", Codec.LONG),
                (c, v, extra) -> c.lastBountyEpochDay = v,
                (c, extra) -> c.lastBountyEpochDay
        ).add();

        // Level Point Shop counters. Null getters drop these keys from saves; the fields
        // stay so older saves still decode
        builder.append(
                new KeyedCodec<>("ShopPurchaseTotals", Codec.STRING),
                (c, v, extra) -> c.shopPurchaseTotals = deserializeStringLongMap(v),
                (c, extra) -> null
        ).add();
        builder.append(
                new KeyedCodec<>("ShopPurchasesToday", Codec.STRING),
                (c, v, extra) -> c.shopPurchasesToday = deserializeStringLongMap(v),
                (c, extra) -> null
        ).add();
        builder.append(
                new KeyedCodec<>("ShopPurchaseEpochDay", Codec.LONG),
                (c, v, extra) -> c.shopPurchaseEpochDay = v,
                (c, extra) -> null
        ).add();

        // Slot rerolls: decoded only, not written back
        builder.append(
                new KeyedCodec<>("SlotRerolls", Codec.STRING),
                (c, v, extra) -> c.slotRerolls = deserializeStringLongMap(v),
                (c, extra) -> null
        ).add();

        // Granted ability modifiers (semicolon-separated modifier ids)
        builder.append(
                new KeyedCodec<>("GrantedAbilityModIds", Codec.STRING),
                (c, v, extra) -> c.grantedAbilityModIds = deserializeStringSet(v),
                (c, extra) -> serializeStringSet(c.grantedAbilityModIds)

        ).add();

        // Ability input preferences. Layout id default 0
        builder.append(
                new KeyedCodec<>("AbilityInputLayout", Codec.INTEGER),
                (c, v, extra) -> c.abilityInputLayout = v != null ? v : 0,
                (c, extra) -> c.abilityInputLayout
        ).add();
        builder.append(
                new KeyedCodec<>("AbilityStanceMode", Codec.BOOLEAN),
                (c, v, extra) -> c.abilityStanceMode = Boolean.TRUE.equals(v),
                (c, extra) -> c.abilityStanceMode
        ).add();
        // Rune-hand stance toggle
        builder.append(
                new KeyedCodec<>("AbilityRuneStance", Codec.BOOLEAN),
                (c, v, extra) -> c.abilityRuneStance = Boolean.TRUE.equals(v),
                (c, extra) -> c.abilityRuneStance
        ).add();

        CODEC = builder.build();
    }

    public SkillComponent() {
        this.xpMap = new ConcurrentHashMap<>();
        this.fractionalXpMap = new ConcurrentHashMap<>();
        this.claimedRewards = new ConcurrentHashMap<>();
        this.pendingRewards = new ConcurrentHashMap<>();
        this.restedXpMap = new ConcurrentHashMap<>();
        this.notificationToggles = new ConcurrentHashMap<>();
        this.hudVisibility = new ConcurrentHashMap<>();
        this.xpGainThreshold = 1;
        this.showOnlineStatus = true;
        this.questNotificationLevel = "all";
        this.claimedCommandRewards = "";
        this.personalBoosts = new ConcurrentHashMap<>();
        this.boostCooldowns = new ConcurrentHashMap<>();
        this.boostTokens = new ConcurrentHashMap<>();
        this.unlockedAbilities = new ConcurrentHashMap<>();
        this.abilityCooldowns = new ConcurrentHashMap<>();
        this.mmoSlotBindings = new ConcurrentHashMap<>();
        // Slot inputs start from the defaults, so a save without MmoSlotInputs still has working
        // inputs. When that key is present it replaces the whole map.
        this.mmoSlotInputs = new ConcurrentHashMap<>(
                com.eltavan.mmoskilltree.ability.input.MmoSlot.defaultInputs());
        this.currentClassId = "";
        this.unlockedClassAdvancements = new ConcurrentHashMap<>();
        this.lastClassSwitchMs = 0L;
        this.classSwitchCount = 0;
        this.classSpentCurrency = new ConcurrentHashMap<>();
        this.shopPurchaseTotals = new ConcurrentHashMap<>();
        this.shopPurchasesToday = new ConcurrentHashMap<>();
        this.slotRerolls = new ConcurrentHashMap<>();
        this.grantedAbilityModIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    }

    /** The slot reroll map, lazily allocated */
    public ConcurrentHashMap<String, Long> getOrCreateSlotRerolls() {
        if (slotRerolls == null) slotRerolls = new ConcurrentHashMap<>();
        return slotRerolls;
    }

    @Override
    public long getTotalXp() {
        long total = 0;
        // Only count skills that are listable (not hidden from UI) in total XP
        java.util.Set<String> listable = new java.util.HashSet<>(SkillRegistry.getInstance().listableSkillIds());
        for (java.util.Map.Entry<String, Long> entry : xpMap.entrySet()) {
            // Keys written through addByName or setXpByName are already uppercase. Keys loaded
            // from the Custom* strings keep whatever case was saved, so uppercasing here makes
            // both match.
            if (listable.contains(entry.getKey().toUpperCase(java.util.Locale.ROOT))) {
                total += entry.getValue();
            }
        }
        return total;
    }

    /**
     * Calculate level from XP (can be used without a component instance)
     */
    public static int calculateLevel(long xp) {
        // Static, so callers can compute levels for raw XP without a component. The curve itself
        // is LevelCurve's.
        return LevelCurve.calculateLevel(xp);
    }

    /**
     * Get the XP required to reach a specific level
     */
    public static long getXpForLevel(int targetLevel) {
        return LevelCurve.xpForLevel(targetLevel);
    }

    @Override
    public int getTotalLevel() {
        return calculateLevel(getTotalXp());
    }

    // Dynamic skill access by name
    @Override
    public long getXpByName(String skillName) {
        // A null skillName throws here, since it is uppercased before the lookup.
        return xpMap.getOrDefault(skillName.toUpperCase(Locale.ROOT), 0L);
    }

    public void addByName(String skillName, long amount) {
        String key = skillName.toUpperCase(Locale.ROOT);
        // This is read-then-put, not merge. Two threads adding to the same skill at once can lose
        // one addition. A negative amount lowers the XP with no floor.
        xpMap.put(key, xpMap.getOrDefault(key, 0L) + amount);
        invalidatePowerLevel();
    }

    public void setXpByName(String skillName, long amount) {
        xpMap.put(skillName.toUpperCase(Locale.ROOT), amount);
        invalidatePowerLevel();
    }

    public boolean removeByName(String skillName, long amount) {
        String key = skillName.toUpperCase(Locale.ROOT);
        long currentXp = xpMap.getOrDefault(key, 0L);
        // Strictly greater than. Removing exactly the current amount returns false and leaves the
        // XP untouched, so XP can never reach zero through this path. For example, 100 XP minus
        // 100 is refused, while 100 XP minus 99 leaves 1.
        if (currentXp > amount) {
            xpMap.put(key, currentXp - amount);
            invalidatePowerLevel();
            return true;
        }
        return false;
    }

    @Override
    public int getLevelByName(String skillName) {
        return calculateLevel(getXpByName(skillName));
    }

    @Override
    public double getFractionalXpByName(String skillName) {
        return fractionalXpMap.getOrDefault(skillName.toUpperCase(Locale.ROOT), 0.0);
    }

    public void setFractionalXpByName(String skillName, double amount) {
        // Fractional XP does not feed the power score, so the memo is left untouched.
        fractionalXpMap.put(skillName.toUpperCase(Locale.ROOT), amount);
    }

    /** Current banked rested-XP for a skill; 0 when never set. Read-tolerant of null */
    public long getRestedXpByName(String skillName) {
        if (skillName == null || restedXpMap == null) return 0L;
        return restedXpMap.getOrDefault(skillName.toUpperCase(Locale.ROOT), 0L);
    }

    /** Set a skill's banked rested-XP. Zero/negative removes the entry (keeps the map clean) */
    public void setRestedXpByName(String skillName, long amount) {
        // Unlike the other skill setters, a null name is silently ignored here rather than
        // throwing.
        if (skillName == null || restedXpMap == null) return;
        String key = skillName.toUpperCase(Locale.ROOT);
        // Zero or negative removes the key instead of storing 0, so the map holds only positive
        // banks. This matches the codec, which also ignores non-positive loads.
        if (amount <= 0L) restedXpMap.remove(key);
        else restedXpMap.put(key, amount);
    }

    /**
     * Bank up to delta rested-XP for a skill, hard-capped at cap. No-op when delta is
     * not positive or the bank is already at the cap. Never deducts
     */
    public void addRestedXpByName(String skillName, long delta, long cap) {
        // Example: 80 banked, delta 50, cap 100 gives 100. With 100 already banked nothing
        // changes. A cap below the current bank never reduces it.
        if (delta <= 0L) return;
        long cur = getRestedXpByName(skillName);
        if (cur >= cap) return;
        setRestedXpByName(skillName, Math.min(cap, cur + delta));
    }

    @Override
    public SkillComponent clone() {
        SkillComponent c = new SkillComponent();
        // Maps are copied one level deep. The per-tier lists are copied separately below so the
        // clone's claims cannot alias the original's.
        c.xpMap = new ConcurrentHashMap<>(this.xpMap);
        c.fractionalXpMap = new ConcurrentHashMap<>(this.fractionalXpMap);

        for (Map.Entry<String, List<String>> e : this.claimedRewards.entrySet()) {
            c.claimedRewards.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        for (Map.Entry<String, List<Integer>> e : this.pendingRewards.entrySet()) {
            c.pendingRewards.put(e.getKey(), new ArrayList<>(e.getValue()));
        }

        c.notificationToggles = (this.notificationToggles == null)
            ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(this.notificationToggles);
        c.hudVisibility = (this.hudVisibility == null)
            ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(this.hudVisibility);
        c.xpGainThreshold = this.xpGainThreshold;
        c.showOnlineStatus = this.showOnlineStatus;
        c.questNotificationLevel = this.questNotificationLevel;
        c.inventoryCastingModeLegacy = this.inventoryCastingModeLegacy;
        c.lastCastItemRestoreMs = this.lastCastItemRestoreMs;
        c.abilityCastItemsBootstrapped = this.abilityCastItemsBootstrapped;

        c.claimedCommandRewards = this.claimedCommandRewards;

        // These copies assume the maps are non-null. The constructor and the codec setters always
        // assign them.
        c.personalBoosts = new ConcurrentHashMap<>(this.personalBoosts);
        c.boostCooldowns = new ConcurrentHashMap<>(this.boostCooldowns);
        c.boostTokens = new ConcurrentHashMap<>(this.boostTokens);

        c.unlockedAbilities = new ConcurrentHashMap<>(this.unlockedAbilities);
        c.abilityCooldowns = new ConcurrentHashMap<>(this.abilityCooldowns);
        // Slot bindings/inputs are cloned from the backing maps directly rather than via
        // the lazily-allocating getters
        c.mmoSlotBindings = (this.mmoSlotBindings == null)
                ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(this.mmoSlotBindings);
        c.mmoSlotInputs = (this.mmoSlotInputs == null)
                ? new ConcurrentHashMap<>(com.eltavan.mmoskilltree.ability.input.MmoSlot.defaultInputs())
                : new ConcurrentHashMap<>(this.mmoSlotInputs);
        // Input-system preferences
        c.abilityInputLayout = this.abilityInputLayout;
        c.abilityStanceMode = this.abilityStanceMode;
        c.abilityRuneStance = this.abilityRuneStance;

        c.restedXpMap = (this.restedXpMap == null)
            ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(this.restedXpMap);

        c.lastSeenMs = this.lastSeenMs;

        c.bountyStreakCurrent = this.bountyStreakCurrent;
        c.bountyStreakBest = this.bountyStreakBest;
        c.lastBountyEpochDay = this.lastBountyEpochDay;

        c.shopPurchaseTotals = (this.shopPurchaseTotals == null)
                ? new ConcurrentHashMap<>()
                : new ConcurrentHashMap<>(this.shopPurchaseTotals);
        c.shopPurchasesToday = (this.shopPurchasesToday == null)
                ? new ConcurrentHashMap<>()
                : new ConcurrentHashMap<>(this.shopPurchasesToday);
        c.shopPurchaseEpochDay = this.shopPurchaseEpochDay;

        c.slotRerolls = (this.slotRerolls == null)
                ? new ConcurrentHashMap<>()
                : new ConcurrentHashMap<>(this.slotRerolls);

        c.grantedAbilityModIds = (this.grantedAbilityModIds == null)
                ? java.util.concurrent.ConcurrentHashMap.newKeySet()
                : copySet(this.grantedAbilityModIds);

        // Currency wallet + the mastery-spend ledger
        c.currencies = (this.currencies == null) ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(this.currencies);
        c.lifetimeCurrencySpent = (this.lifetimeCurrencySpent == null)
                ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(this.lifetimeCurrencySpent);
        c.purchasedMasteryNodes = copyNestedLongMap(this.purchasedMasteryNodes);
        c.masteryContributions = copyContributions(this.masteryContributions);
        // The list is copied but the records are shared, so mutating a record affects both
        // components.
        c.permanentStatSacrifices = (this.permanentStatSacrifices == null)
                ? new ArrayList<>() : new ArrayList<>(this.permanentStatSacrifices);

        c.currentClassId = this.currentClassId;
        c.lastClassSwitchMs = this.lastClassSwitchMs;
        c.classSwitchCount = this.classSwitchCount;
        c.hasSeenClassWelcome = this.hasSeenClassWelcome;
        c.classSpentCurrency = (this.classSpentCurrency == null)
                ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(this.classSpentCurrency);
        c.unlockedClassAdvancements = copySetMap(this.unlockedClassAdvancements);

        // effectiveClassGrants stays null + transient
        return c;
    }

    // Copy into a concurrent key set
    private static Set<String> copySet(Set<String> src) {
        Set<String> out = ConcurrentHashMap.newKeySet();
        out.addAll(src);
        return out;
    }

    // Two-level copy; a null source yields an empty map
    private static ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> copyNestedLongMap(
            ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> src) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> out = new ConcurrentHashMap<>();
        if (src == null) return out;
        for (Map.Entry<String, ConcurrentHashMap<String, Long>> e : src.entrySet()) {
            out.put(e.getKey(), new ConcurrentHashMap<>(e.getValue()));
        }
        return out;
    }

    // Three-level copy of mastery contributions; a null source yields an empty map
    private static ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>> copyContributions(
            ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>> src) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>> out = new ConcurrentHashMap<>();
        if (src == null) return out;
        for (Map.Entry<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>> e : src.entrySet()) {
            out.put(e.getKey(), copyNestedLongMap(e.getValue()));
        }
        return out;
    }

    // Copy of a class -> set map; a null source yields an empty map
    private static ConcurrentHashMap<String, Set<String>> copySetMap(ConcurrentHashMap<String, Set<String>> src) {
        ConcurrentHashMap<String, Set<String>> out = new ConcurrentHashMap<>();
        if (src == null) return out;
        for (Map.Entry<String, Set<String>> e : src.entrySet()) {
            out.put(e.getKey(), copySet(e.getValue()));
        }
        return out;
    }

    // Per-category effective visibility (chain parent-gated:
    // disabling a parent mutes descendants without touching their stored values). null-safe
    public boolean isNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory cat) {
        // A null category counts as enabled, so callers without a category still show the message.
        if (cat == null) return true;
        // Chain parent-gated; recursion terminates at the root
        if (cat.parent != null && !isNotifEnabled(cat.parent)) return false;
        if (notificationToggles == null) return cat.defaultEnabled;
        Boolean v = notificationToggles.get(cat.key);
        return v == null ? cat.defaultEnabled : v;
    }

    // Persist the new absolute state for a category.
    public void setNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory cat, boolean enabled) {
        if (cat == null) return;
        if (notificationToggles == null) notificationToggles = new ConcurrentHashMap<>();
        notificationToggles.put(cat.key, enabled);
    }

    // null key = treat as visible. Field-naive callers can't crash on a null.
    public boolean isHudVisible(com.eltavan.mmoskilltree.feedback.HudKey key) {
        if (key == null) return true;
        if (hudVisibility == null) return key.defaultVisible;
        Boolean v = hudVisibility.get(key.key);
        return v == null ? key.defaultVisible : v;
    }

    public void setHudVisible(com.eltavan.mmoskilltree.feedback.HudKey key, boolean visible) {
        if (key == null) return;
        if (hudVisibility == null) hudVisibility = new ConcurrentHashMap<>();
        hudVisibility.put(key.key, visible);
    }

    public boolean shouldShowXpGain(long xpAmount) {
        // Both conditions must hold. With a threshold of 10, a gain of 9 is hidden even when
        // XP_GAIN is enabled.
        return isNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.XP_GAIN) && xpAmount >= xpGainThreshold;
    }

    // Setter / getter delegates; all route through the unified map via the category helpers above
    public void setShowXpGains(boolean show) { setNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.XP_GAIN, show); }
    public boolean getShowXpGains() { return isNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.XP_GAIN); }

    public void setXpGainThreshold(long threshold) { this.xpGainThreshold = threshold; }
    public long getXpGainThreshold() { return xpGainThreshold; }

    public void setShowCombatEffects(boolean show) { setNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.COMBAT_EFFECTS, show); }
    public boolean getShowCombatEffects() { return isNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.COMBAT_EFFECTS); }

    public void setShowCritNotifications(boolean show) { setNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.CRIT, show); }
    public boolean getShowCritNotifications() { return isNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.CRIT); }

    public void setShowLifestealNotifications(boolean show) { setNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.LIFESTEAL, show); }
    public boolean getShowLifestealNotifications() { return isNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.LIFESTEAL); }

    public void setShowDefenseNotifications(boolean show) { setNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.DEFENSE_BLOCK, show); }
    public boolean getShowDefenseNotifications() { return isNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.DEFENSE_BLOCK); }

    public void setShowFallNotifications(boolean show) { setNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.FALL_REDUCED, show); }
    public boolean getShowFallNotifications() { return isNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.FALL_REDUCED); }

    public void setShowComboNotifications(boolean show) { setNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.COMBO, show); }
    public boolean getShowComboNotifications() { return isNotifEnabled(com.eltavan.mmoskilltree.feedback.NotificationCategory.COMBO); }

    public void setShowOnlineStatus(boolean show) { this.showOnlineStatus = show; }
    public boolean getShowOnlineStatus() { return showOnlineStatus; }

    public void setQuestNotificationLevel(String level) { this.questNotificationLevel = level != null ? level : "all"; }
    public String getQuestNotificationLevel() { return questNotificationLevel != null ? questNotificationLevel : "all"; }

    public void setLastCastItemRestoreMs(long ms) { this.lastCastItemRestoreMs = ms; }
    public long getLastCastItemRestoreMs() { return lastCastItemRestoreMs; }

    // Tiered Reward Methods
    //
    // A tier can hold multiple rewards (a "group"). Storage is a flat comma-separated
    // reward-id list per tier. getClaimedCountByName counts the claimed members of a tier

    @Override
    public boolean hasClaimedRewardByName(String skillName, int tier) {
        List<String> rewards = claimedRewards.get(skillName.toUpperCase(Locale.ROOT));
        // Tiers past the end of the list and null or empty slots all count as unclaimed.
        if (rewards == null || tier >= rewards.size()) return false;
        // An empty slot string still means "not claimed" (sparse null/empty slots)
        String tierRewards = rewards.get(tier);
        return tierRewards != null && !tierRewards.isEmpty();
    }

    /**
     * First claimed reward ID for a tier, or null. A tier can hold several;
     * see getClaimedRewardIdsByName()
     */
    public String getClaimedRewardIdByName(String skillName, int tier) {
        List<String> ids = getClaimedRewardIdsByName(skillName, tier);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Gets the list of claimed reward IDs for a tier (may be empty).
     * Tiers past the end return an empty list
     */
    public List<String> getClaimedRewardIdsByName(String skillName, int tier) {
        List<String> rewards = claimedRewards.get(skillName.toUpperCase(Locale.ROOT));
        if (rewards == null || tier >= rewards.size()) return Collections.emptyList();
        String tierRewards = rewards.get(tier);
        if (tierRewards == null || tierRewards.isEmpty()) return Collections.emptyList();
        // Arrays.asList returns a fixed-size view. Callers that need to change the list must copy
        // it first, as claimRewardByName does.
        return Arrays.asList(tierRewards.split(","));
    }

    /**
     * How many distinct group members are claimed for a tier
     */
    public int getClaimedCountByName(String skillName, int tier) {
        return getClaimedRewardIdsByName(skillName, tier).size();
    }

    /**
     * Whether a SPECIFIC reward id is claimed at a tier
     */
    public boolean hasClaimedSpecificRewardByName(String skillName, int tier, String rewardId) {
        return getClaimedRewardIdsByName(skillName, tier).contains(rewardId);
    }

    @Override
    public List<String> getClaimedRewardsByName(String skillName) {
        return claimedRewards.getOrDefault(skillName.toUpperCase(Locale.ROOT), Collections.emptyList());
    }

    public boolean claimRewardByName(String skillName, int tier, String rewardId) {
        String key = skillName.toUpperCase(Locale.ROOT);
        List<String> rewards = claimedRewards.computeIfAbsent(key, k -> new ArrayList<>());
        // The per-tier list is positional, so gaps are padded with null. Claiming tier 3 on an
        // empty list gives [null, null, null, id].
        while (rewards.size() <= tier) {
            rewards.add(null);
        }
        // Idempotent per member: the same member can never land twice on the same tier
        String currentTierRewards = rewards.get(tier);
        // A tier holds comma-joined member ids, so a reward id containing ',' would be split into
        // separate members on read. A ';' would be split when the list is saved.
        if (currentTierRewards != null && !currentTierRewards.isEmpty()) {
            // Append - the tier holds a group and another member already claimed
            List<String> rewardList = new ArrayList<>(Arrays.asList(currentTierRewards.split(",")));
            // Re-claiming a member already on this tier returns false and leaves the cache valid.
            if (rewardList.contains(rewardId)) return false;
            rewards.set(tier, currentTierRewards + "," + rewardId);
        } else {
            // First claim for this tier
            rewards.set(tier, rewardId);
        }
        invalidateClaimedRewardsCache();
        return true;
    }

    public void removeClaimedRewardByName(String skillName, int tier, String rewardId) {
        String key = skillName.toUpperCase(Locale.ROOT);
        List<String> rewards = claimedRewards.get(key);
        if (rewards == null || tier >= rewards.size()) {
            return;
        }

        String currentTierRewards = rewards.get(tier);
        if (currentTierRewards == null || currentTierRewards.isEmpty()) {
            return;
        }

        // Parse the comma-separated list, remove the specific reward ID
        List<String> rewardList = new ArrayList<>(Arrays.asList(currentTierRewards.split(",")));
        // This removes the first equal id only. Duplicates cannot normally exist because
        // claimRewardByName rejects repeats.
        rewardList.remove(rewardId);

        // Setting the slot to null rather than removing the index keeps the positions of later
        // tiers unchanged.
        if (rewardList.isEmpty()) {
            // 0 members left - the tier is wholly unclaimed again
            rewards.set(tier, null);
        } else {
            // 1..n members remain - reform the list (still claimed)
            rewards.set(tier, String.join(",", rewardList));
        }
        invalidateClaimedRewardsCache();
    }

    public void addPendingRewardByName(String skillName, int tier) {
        String key = skillName.toUpperCase(Locale.ROOT);
        List<Integer> pending = pendingRewards.computeIfAbsent(key, k -> new ArrayList<>());
        // Pending tiers are kept unique. Adding the same tier twice stores it once.
        if (!pending.contains(tier)) {
            pending.add(tier);
        }
    }

    public boolean hasPendingRewardByName(String skillName, int tier) {
        List<Integer> pending = pendingRewards.get(skillName.toUpperCase(Locale.ROOT));
        return pending != null && pending.contains(tier);
    }

    public List<Integer> getPendingRewardsByName(String skillName) {
        return pendingRewards.getOrDefault(skillName.toUpperCase(Locale.ROOT), Collections.emptyList());
    }

    public boolean hasAnyPendingRewards() {
        for (List<Integer> pending : pendingRewards.values()) {
            if (!pending.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public int getTotalPendingRewardCount() {
        int count = 0;
        for (List<Integer> pending : pendingRewards.values()) {
            count += pending.size();
        }
        return count;
    }

    public int getClaimedRewardCountByName(String skillName) {
        List<String> rewards = claimedRewards.get(skillName.toUpperCase(Locale.ROOT));
        if (rewards == null) return 0;
        int count = 0;
        // This counts members, not tiers. A tier holding "a,b" adds 2. getClaimedTierCountByName
        // would add 1 for the same tier.
        for (int tier = 0; tier < rewards.size(); tier++) {
            count += getClaimedCountByName(skillName, tier);
        }
        return count;
    }

    /**
     * How many TIERS have something claimed - the group-unit count, as opposed to
     * the member count
     */
    public int getClaimedTierCountByName(String skillName) {
        List<String> rewards = claimedRewards.get(skillName.toUpperCase(Locale.ROOT));
        if (rewards == null) return 0;
        int count = 0;
        for (String tierRewards : rewards) {
            if (tierRewards != null && !tierRewards.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    public int getTotalClaimedRewardCount() {
        int count = 0;
        // This walks allSkillIds, so hidden skills are included here, unlike getTotalXp. Claims
        // stored under ids the registry no longer knows are not counted.
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            count += getClaimedRewardCountByName(skillId);
        }
        return count;
    }

    public void resetRewardsByName(String skillName) {
        String key = skillName.toUpperCase(Locale.ROOT);
        claimedRewards.remove(key);
        pendingRewards.remove(key);
        invalidateClaimedRewardsCache();
    }

    /**
     * Clear all claimed and pending rewards from all skills.
     */
    public void resetAllRewards() {
        claimedRewards.clear();
        pendingRewards.clear();
        invalidateClaimedRewardsCache();
    }

    // Claimed rewards cache
    /**
     * Returns the cached flat list of all SkillReward objects this player has
     * claimed, rebuilding from claimedRewards if dirty
     */
    public List<SkillReward> getClaimedRewardsCache() {
        // A null cache also triggers a rebuild, so the first read after construction or clone
        // always builds the list.
        if (claimedRewardsCacheDirty || claimedRewardsCache == null) {
            rebuildClaimedRewardsCache();
        }
        return claimedRewardsCache;
    }

    /**
     * Marks the claimed-rewards cache dirty and also drops the cached power-level score
     */
    public void invalidateClaimedRewardsCache() {
        // Claimed rewards feed the power score, so every claim mutation has to drop both caches
        // together.
        this.claimedRewardsCacheDirty = true;
        invalidatePowerLevel();
    }

    private void rebuildClaimedRewardsCache() {
        List<SkillReward> out = new ArrayList<>();
        SkillTreeConfig config = SkillTreeConfig.getInstance();
        for (String skillId : claimedRewards.keySet()) {
            // The cache is built from the current skill-tree config. Claims for a skill whose tree
            // is missing or empty contribute nothing, and the cache must be invalidated again if
            // the config changes.
            List<SkillTreeNode> nodes = config.getSkillTreeByName(skillId);
            if (nodes == null || nodes.isEmpty()) continue;
            for (SkillTreeNode node : nodes) {
                if (node == null) continue;
                // Every claimed member of the tier, resolved against the template.
                // A stale member id silently drops
                List<String> ids = getClaimedRewardIdsByName(skillId, node.getTier());
                if (ids.isEmpty()) continue;
                for (String id : ids) {
                    // An id the node no longer offers resolves to null and is skipped, so removing
                    // a choice from config silently removes it from the cache without touching the
                    // stored claim.
                    SkillReward r = node.getChoiceById(id);
                    if (r != null) out.add(r);
                }
            }
        }
        this.claimedRewardsCache = out;
        this.claimedRewardsCacheDirty = false;
    }

    public Map<Integer, List<String>> getAllClaimedRewardsByName(String skillName) {
        List<String> rewards = claimedRewards.get(skillName.toUpperCase(Locale.ROOT));
        // Returns null rather than an empty map, both when the skill has no list and when every
        // tier is unclaimed. Callers must check for null.
        if (rewards == null || rewards.isEmpty()) return null;

        Map<Integer, List<String>> result = new HashMap<>();
        for (int tier = 0; tier < rewards.size(); tier++) {
            List<String> ids = getClaimedRewardIdsByName(skillName, tier);
            if (!ids.isEmpty()) {
                result.put(tier, new ArrayList<>(ids));
            }
        }
        return result.isEmpty() ? null : result;
    }

    public void clearClaimedRewardsForTierByName(String skillName, int tier) {
        String key = skillName.toUpperCase(Locale.ROOT);
        List<String> rewards = claimedRewards.get(key);
        if (rewards == null || tier >= rewards.size()) {
            return;
        }

        // Clear the tier (any group) back to unclaimed
        rewards.set(tier, null);

        // Also remove from pending if present
        List<Integer> pending = pendingRewards.get(key);
        if (pending != null) {
            // Integer.valueOf forces remove(Object). A plain int would call remove(index) and
            // delete whatever entry sits at that position.
            pending.remove(Integer.valueOf(tier));
        }
        invalidateClaimedRewardsCache();
    }

    @Override
    public int getSummedTotalLevel() {
        int total = 0;
        for (String skillId : SkillRegistry.getInstance().listableSkillIds()) {
            int level = getLevelByName(skillId);
            // A level of 1 or below contributes nothing. Skills at levels 1, 1 and 5 sum to 5, not
            // 7.
            if (level > 1) {
                total += level;
            }
        }
        return total;
    }

    /**
     * Returns the configured default language
     */
    @Deprecated
    public String getLanguage() {
        // This comes from the shared config, not from any per-player value.
        return SkillConfig.getInstance().getDefaultLanguage();
    }

    public int getHighestSkillLevel() {
        // Starts at 0, so with no listable skills the result is 0, not level 1.
        int max = 0;
        // listableSkillIds (not allSkillIds) — a hidden skill must not count
        for (String skillId : SkillRegistry.getInstance().listableSkillIds()) {
            int level = getLevelByName(skillId);
            if (level > max) {
                max = level;
            }
        }
        return max;
    }

    /**
     * Read the level the player reaches in a reach target's channel. Delegates to
     * {@link com.eltavan.mmoskilltree.skill.SkillLevelChannels#readLevel}
     */
    public int levelForReachTarget(String target) {
        // The level comes from the channel the target resolves to, not directly from the skill's
        // own XP.
        return com.eltavan.mmoskilltree.skill.SkillLevelChannels.readLevel(
            this, com.eltavan.mmoskilltree.skill.SkillLevelChannels.channelFor(target));
    }

    /**
     * Check if a command reward has been claimed
     * @param rewardId The command reward ID to check
     * @return true if this command reward has been claimed
     */
    public boolean hasClaimedCommandReward(String rewardId) {
        if (claimedCommandRewards == null || claimedCommandRewards.isEmpty()) {
            return false;
        }

        // Check if the reward ID is in the comma-separated list
        String[] claimed = claimedCommandRewards.split(",");
        for (String id : claimed) {
            // Matching is exact and case-sensitive. Ids containing ',' cannot be matched because
            // the split breaks them apart.
            if (id.equals(rewardId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mark a command reward as claimed
     * @param rewardId The command reward ID to mark as claimed
     */
    public void claimCommandReward(String rewardId) {
        if (hasClaimedCommandReward(rewardId)) {
            return; // Already claimed
        }

        if (claimedCommandRewards == null || claimedCommandRewards.isEmpty()) {
            claimedCommandRewards = rewardId;
        } else {
            // Claiming an already present id returns early, so the list stays free of duplicates.
            claimedCommandRewards = claimedCommandRewards + "," + rewardId;
        }
    }

    /**
     * Get all claimed command reward IDs
     * @return List of claimed command reward IDs
     */
    public List<String> getClaimedCommandRewardIds() {
        if (claimedCommandRewards == null || claimedCommandRewards.isEmpty()) {
            return Collections.emptyList();
        }
        // Returns a fixed-size view; add and remove on it throw.
        return Arrays.asList(claimedCommandRewards.split(","));
    }

    /**
     * Remove a command reward from claimed list
     * @param rewardId The command reward ID to remove
     * @return true if the reward was removed, false if it wasn't claimed
     */
    public boolean removeCommandReward(String rewardId) {
        if (claimedCommandRewards == null || claimedCommandRewards.isEmpty()) {
            return false;
        }
        List<String> ids = new ArrayList<>(Arrays.asList(claimedCommandRewards.split(",")));
        // Removing the last id leaves "", which every reader treats as no claims.
        boolean removed = ids.remove(rewardId);
        if (removed) {
            claimedCommandRewards = String.join(",", ids);
        }
        return removed;
    }

    /**
     * Reset all command rewards
     */
    public void resetCommandRewards() {
        claimedCommandRewards = "";
    }

    public ConcurrentHashMap<String, String> getPersonalBoosts() {
        if (personalBoosts == null) personalBoosts = new ConcurrentHashMap<>();
        return personalBoosts;
    }

    public ConcurrentHashMap<String, Long> getBoostCooldowns() {
        if (boostCooldowns == null) boostCooldowns = new ConcurrentHashMap<>();
        return boostCooldowns;
    }

    public ConcurrentHashMap<String, String> getBoostTokens() {
        if (boostTokens == null) boostTokens = new ConcurrentHashMap<>();
        return boostTokens;
    }

    public ConcurrentHashMap<String, Long> getUnlockedAbilities() {
        if (unlockedAbilities == null) unlockedAbilities = new ConcurrentHashMap<>();
        return unlockedAbilities;
    }

    public ConcurrentHashMap<String, Long> getAbilityCooldowns() {
        if (abilityCooldowns == null) abilityCooldowns = new ConcurrentHashMap<>();
        return abilityCooldowns;
    }

    /** Whether the player has unlocked the given ability. Null-safe and case-insensitive */
    @Override
    public boolean hasUnlockedAbility(String abilityId) {
        // Case-insensitive at lookup; unlockAbility stores everything lowercased
        if (abilityId == null) return false;
        return getUnlockedAbilities().containsKey(abilityId.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Grant an ability permanently. Idempotent
     *
     * @param abilityId the ability definition id
     */
    public void unlockAbility(String abilityId) {
        if (abilityId == null) return;
        // Ids are lowercased on store and on every lookup, so "Fireball" and "fireball" are one
        // ability. putIfAbsent keeps the original unlock time on repeat calls.
        getUnlockedAbilities().putIfAbsent(
            abilityId.toLowerCase(java.util.Locale.ROOT), System.currentTimeMillis());
        // Power level counts unlocked abilities — refresh the memoized score
        invalidatePowerLevel();
    }

    /**
     * Revoke a previously granted ability: removes it from the unlocked set, clears
     * its cooldown, and unbinds it from any slot. An unknown abilityId is simply not
     * present to remove
     *
     * @param abilityId the ability definition id to lock
     */
    public void lockAbility(String abilityId) {
        if (abilityId == null) return;
        final String key = abilityId.toLowerCase(java.util.Locale.ROOT);
        getUnlockedAbilities().remove(key);
        clearCooldown(key);
        // Unbind from any MmoSlot so no slot references a locked ability
        getMmoSlotBindings().values().removeIf(key::equals);
        // Power level counts unlocked abilities — refresh the memoized score
        invalidatePowerLevel();
    }

    /**
     * Ready-at timestamp (epoch ms) for the given ability.
     * Returns 0 if the ability has no recorded cooldown or it has expired.
     *
     * @param abilityId the ability definition id
     * @return ready-at timestamp in ms, or 0
     */
    @Override
    public long getAbilityReadyAtMs(String abilityId) {
        if (abilityId == null) return 0L;
        final Long readyAt = getAbilityCooldowns().get(abilityId.toLowerCase(java.util.Locale.ROOT));
        if (readyAt == null) return 0L;
        // An expired cooldown reads as 0 but the entry is not removed. getCooldownAbilityIds can
        // therefore still list it.
        if (readyAt <= System.currentTimeMillis()) return 0L;
        return readyAt;
    }

    /**
     * Stamp a cooldown on an ability.
     *
     * @param abilityId the ability definition id
     * @param durationMs cooldown duration in milliseconds
     */
    @Override
    public void stampAbilityCooldown(String abilityId, long durationMs) {
        if (abilityId == null || durationMs <= 0) return;
        // This uses wall-clock time. Non-positive durations are ignored rather than clearing an
        // existing cooldown.
        getAbilityCooldowns().put(abilityId.toLowerCase(java.util.Locale.ROOT), System.currentTimeMillis() + durationMs);
    }

    /** Every ability id that has a recorded cooldown entry (may contain stale/expired entries) */
    @Override
    public java.util.Set<String> getCooldownAbilityIds() {
        // Returns the live key set, so removing from it also removes the cooldown.
        return getAbilityCooldowns().keySet();
    }

    /** Remove the recorded cooldown entry for an ability. Silent no-op if absent */
    @Override
    public void clearCooldown(String abilityId) {
        if (abilityId == null) return;
        getAbilityCooldowns().remove(abilityId.toLowerCase(java.util.Locale.ROOT));
    }

    /** The backing slot bindings map, lazily allocated */
    public ConcurrentHashMap<com.eltavan.mmoskilltree.ability.input.MmoSlot, String> getMmoSlotBindings() {
        if (mmoSlotBindings == null) {
            mmoSlotBindings = new ConcurrentHashMap<>();
        }
        return mmoSlotBindings;
    }

    /** The backing slot-to-physical-input map, lazily seeded with defaults */
    public ConcurrentHashMap<com.eltavan.mmoskilltree.ability.input.MmoSlot,
            com.eltavan.mmoskilltree.ability.input.TriggerKey> getMmoSlotInputs() {
        if (mmoSlotInputs == null) {
            mmoSlotInputs = new ConcurrentHashMap<>(
                    com.eltavan.mmoskilltree.ability.input.MmoSlot.defaultInputs());
        } else if (mmoSlotInputs.isEmpty()) {
            // Refill an empty map in place rather than replacing the reference
            mmoSlotInputs.putAll(com.eltavan.mmoskilltree.ability.input.MmoSlot.defaultInputs());
        }
        return mmoSlotInputs;
    }

    /** The ability bound to a slot, or null when empty */
    public String getAbilityForSlot(com.eltavan.mmoskilltree.ability.input.MmoSlot slot) {
        if (slot == null) return null;
        return getMmoSlotBindings().get(slot);
    }

    /** Bind an ability id (stored lowercased) to a slot */
    public void bindAbilityToSlot(com.eltavan.mmoskilltree.ability.input.MmoSlot slot, String abilityId) {
        if (slot == null || abilityId == null || abilityId.isEmpty()) return;
        getMmoSlotBindings().put(slot, abilityId.toLowerCase(java.util.Locale.ROOT));
    }

    /** Clear a slot's binding. Returns the freed ability id, or null when already empty */
    public String unbindSlot(com.eltavan.mmoskilltree.ability.input.MmoSlot slot) {
        if (slot == null) return null;
        // remove returns the previous binding, which is null when the slot was already free.
        return getMmoSlotBindings().remove(slot);
    }

    /** The physical input a slot fires on, or null when the slot fires on nothing */
    public com.eltavan.mmoskilltree.ability.input.TriggerKey getInputForSlot(
            com.eltavan.mmoskilltree.ability.input.MmoSlot slot) {
        if (slot == null) return null;
        return getMmoSlotInputs().get(slot);
    }

    /** The slot an input fires -- linear scan over the input map */
    public com.eltavan.mmoskilltree.ability.input.MmoSlot getSlotForInput(
            com.eltavan.mmoskilltree.ability.input.TriggerKey input) {
        if (input == null) return null;
        for (var e : getMmoSlotInputs().entrySet()) {
            // If two slots share an input, whichever the map iteration reaches first wins.
            // ConcurrentHashMap gives no fixed order.
            if (input.equals(e.getValue())) return e.getKey();
        }
        return null;
    }

    /** The selected input layout id */
    public int getAbilityInputLayout() { return abilityInputLayout; }

    public void setAbilityInputLayout(int layout) { this.abilityInputLayout = layout; }

    /** The stance toggle state */
    public boolean isAbilityStanceMode() { return abilityStanceMode; }

    public void setAbilityStanceMode(boolean on) { this.abilityStanceMode = on; }

    /** The rune-hand stance toggle state */
    public boolean isAbilityRuneStance() { return abilityRuneStance; }

    public void setAbilityRuneStance(boolean runeStance) { this.abilityRuneStance = runeStance; }

    /**
     * Bind an input to a slot with swap semantics: if another slot already uses the
     * input, that slot inherits this slot's previous input
     */
    public void setInputForSlot(com.eltavan.mmoskilltree.ability.input.MmoSlot slot,
                                com.eltavan.mmoskilltree.ability.input.TriggerKey input) {
        if (slot == null || input == null) return;
        final ConcurrentHashMap<com.eltavan.mmoskilltree.ability.input.MmoSlot,
                com.eltavan.mmoskilltree.ability.input.TriggerKey> inputs = getMmoSlotInputs();
        final com.eltavan.mmoskilltree.ability.input.TriggerKey previous = inputs.get(slot);
        // The conflicting slot is found before the put. Scanning afterwards would find this slot
        // itself.
        final com.eltavan.mmoskilltree.ability.input.MmoSlot conflicting = getSlotForInput(input);
        // Swap example: slot A has X, slot B has Y, and A is set to Y. B takes X and A takes Y. If
        // A had no previous input, B keeps Y as well, so two slots can share one input.
        if (conflicting != null && conflicting != slot && previous != null) {
            inputs.put(conflicting, previous);
        }
        inputs.put(slot, input);
    }
}
