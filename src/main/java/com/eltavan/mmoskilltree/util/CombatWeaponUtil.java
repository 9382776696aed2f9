package com.eltavan.mmoskilltree.util;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.ItemLineage;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.config.XpMapsConfig;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skill.TriggerType;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility for resolving combat weapon skills and XP values from held items.
 *
 * <h3>Resolution Strategy</h3>
 * Weapon-type → skill resolution is a <b>contains-match</b> against each skill's configured
 * XP_Map keys; there is no hardcoded item-id → skill table here.
 *
 * <p>Three layers, tried in order:
 * <ol>
 *   <li>The item id vs each skill's keys (most-specific match wins).</li>
 *   <li>The item's raw {@code MMO_Weapon_Type} tags, when one names a known skill.</li>
 *   <li><b>Inheritance</b>: the item's {@link ItemLineage} ancestors, re-running the id match on each.</li>
 * </ol>
 */
public final class CombatWeaponUtil {

    /** Routing-key prefixes in XP maps. */
    public static final String CAUSE_KEY_PREFIX = "cause:";
    /**
     * Both prefixes are compared case-insensitively, so "Cause:" and "TAG:" also count as routing
     * keys.
     */
    public static final String TAG_KEY_PREFIX = "tag:";

    private CombatWeaponUtil() {}

    /** True for a routing key ({@code cause:}/{@code tag:}), which must not bind to an item. */
    private static boolean isRoutingKey(@Nonnull String key) {
        // Routing keys are skipped in item-id matching, so a key such as "tag:Sword" can never
        // match an item id that contains it.
        return hasPrefix(key, CAUSE_KEY_PREFIX) || hasPrefix(key, TAG_KEY_PREFIX);
    }

    /** Case-insensitive prefix check. */
    private static boolean hasPrefix(@Nonnull String key, @Nonnull String prefix) {
        return key.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** The routed id after {@code prefix} (e.g. {@code cause:FIRE} → {@code FIRE}), or {@code null} if {@code key} isn't routed there. */
    @Nullable
    private static String routedId(@Nonnull String key, @Nonnull String prefix) {
        // The remainder keeps its original case. Callers compare it with equalsIgnoreCase.
        return hasPrefix(key, prefix) ? key.substring(prefix.length()) : null;
    }

    /** Result of combat weapon skill resolution. */
    public static class CombatSkillResult {
        private final String skillId;

        private CombatSkillResult(@Nonnull String skillId) {
            this.skillId = skillId;
        }

        /**
         * The skill id is not checked here. The resolvers only pass registry ids, or "UNARMED".
         */
        public static CombatSkillResult of(@Nonnull String skillId) {
            return new CombatSkillResult(skillId);
        }

        public static CombatSkillResult unarmed() {
            // The resolvers check this literal to decide whether to fall through to the next
            // layer, so the spellings must stay the same.
            return of("UNARMED");
        }

        @Nonnull public String getSkillId() { return skillId; }

        /**
         * Returns the skill id, which getWeaponXpValue uses as the XP map name.
         */
        @Nonnull public String getSkillName() { return skillId; }
    }

    /**
     * Resolve combat skill from the entity's active hotbar item.
     *
     * @param store The entity store
     * @param ref The entity reference
     * @return weapon skill info, or unarmed if no known weapon
     */
    public static CombatSkillResult resolveCombatSkill(Store<EntityStore> store, Ref<EntityStore> ref) {
        return resolveCombatSkillFromItem(PlayerAccess.activeHotbarItem(store, ref));
    }

    /**
     * Resolve a weapon skill from a held item, in precedence order:
     * <ol>
     *   <li><b>id match</b>: the item id contains a configured skill key; else</li>
     *   <li><b>raw tags</b>: its {@code MMO_Weapon_Type} names a known skill; else</li>
     *   <li><b>inheritance</b>: an ancestor's id matches.</li>
     * </ol>
     * Unarmed when nothing matches.
     */
    public static CombatSkillResult resolveCombatSkillFromItem(@Nullable ItemStack stack) {
        String itemId = stack != null ? stack.getItemId() : null;
        CombatSkillResult primary = resolveCombatSkillFromItemId(itemId);
        // A match on the item's own id ends the search, so tags and ancestors are only consulted
        // when the id itself matches no skill.
        if (!"UNARMED".equals(primary.getSkillId())) return primary;
        CombatSkillResult tagged = resolveFromRawTags(stack);
        if (!"UNARMED".equals(tagged.getSkillId())) return tagged;
        // A null itemId still reaches ItemLineage.of here.
        return resolveCombatSkillFromAncestors(ItemLineage.of(itemId));
    }

    /** Runs the id match on each ancestor of a lineage (skipping the item itself at index 0). */
    @Nonnull
    static CombatSkillResult resolveCombatSkillFromAncestors(@Nonnull List<String> lineage) {
        // Starts at 1 to skip the item itself, which layer 1 has already tried.
        for (int i = 1; i < lineage.size(); i++) {
            CombatSkillResult inherited = resolveCombatSkillFromItemId(lineage.get(i));
            if (!"UNARMED".equals(inherited.getSkillId())) return inherited;
        }
        return CombatSkillResult.unarmed();
    }

    /**
     * The weapon-XP identifier for a swing/hit by {@code itemId}: the first id in its lineage that has a
     * {@link TriggerType#DEAL_DAMAGE_PHYSICAL} trigger match, otherwise the item id itself.
     * A {@code null} id yields {@code Unarmed}.
     *
     * @param itemId the held item's id
     * @return the first matching lineage id, or the item id when none matches; {@code Unarmed} for null
     */
    @Nonnull
    public static String damageXpIdentifier(@Nullable String itemId) {
        // The result is "Unarmed" in mixed case, unlike the "UNARMED" skill id.
        if (itemId == null) return "Unarmed";
        String matched = ItemLineage.firstMatching(itemId,
                id -> SkillService.bestTriggerMatch(id, TriggerType.DEAL_DAMAGE_PHYSICAL) != null);
        return matched != null ? matched : itemId;
    }

    /**
     * Layer 2: the item's raw {@code MMO_Weapon_Type} tags. Returns the first tag (upper-cased) that names a
     * known skill; {@code Unarmed} when the item carries no such tag.
     */
    @Nonnull
    private static CombatSkillResult resolveFromRawTags(@Nullable ItemStack stack) {
        if (stack == null) return CombatSkillResult.unarmed();
        Item asset = stack.getItem();
        if (asset == null) return CombatSkillResult.unarmed();
        AssetExtraInfo.Data data = asset.getData();
        if (data == null) return CombatSkillResult.unarmed();
        // Raw tag values are upper-cased before the registry lookup, so "sword" and "SWORD"
        // resolve the same way.
        String[] values = data.getRawTags().get("MMO_Weapon_Type");
        if (values == null || values.length == 0) return CombatSkillResult.unarmed();
        SkillRegistry registry = SkillRegistry.getInstance();
        for (String value : values) {
            if (value == null || value.isEmpty()) continue;
            String normalized = value.toUpperCase(Locale.ROOT);
            if (registry.isKnownSkill(normalized)) {
                return CombatSkillResult.of(normalized);
            }
        }
        return CombatSkillResult.unarmed();
    }

    /**
     * Resolves an item id to a weapon skill by contains-match against each
     * {@link TriggerType#DEAL_DAMAGE_PHYSICAL} skill's XP map keys; the longest matching key wins.
     * Routing keys and non-positive entries are ignored. Returns {@code UNARMED} when nothing matches.
     */
    public static CombatSkillResult resolveCombatSkillFromItemId(@Nullable String itemId) {
        if (itemId == null) {
            return CombatSkillResult.unarmed();
        }
        String bestSkillId = null;
        String bestPattern = null;
        XpMapsConfig xpMapsConfig = XpMapsConfig.getInstance();
        SkillRegistry registry = SkillRegistry.getInstance();
        for (String skillId : registry.allSkillIds()) {
            // Only skills with a DEAL_DAMAGE_PHYSICAL trigger can claim a weapon.
            if (!registry.hasTrigger(skillId, TriggerType.DEAL_DAMAGE_PHYSICAL)) {
                continue;
            }
            // The item-id contains check is case-sensitive, unlike the prefix checks.
            for (Map.Entry<String, Double> e : xpMapsConfig.getXpMapByName(skillId).entrySet()) {
                // An entry of 0 or less claims nothing, so a skill can list a key without binding
                // items to it.
                if (e.getValue() <= 0 || isRoutingKey(e.getKey())) {
                    continue;
                }
                // The longest key wins, so "Sword_Iron" beats "Sword". On equal length the first
                // key seen keeps the match, which depends on the iteration order of skills and
                // maps.
                if (itemId.contains(e.getKey())
                        && (bestPattern == null || e.getKey().length() > bestPattern.length())) {
                    bestPattern = e.getKey();
                    bestSkillId = skillId;
                }
            }
        }
        if (bestSkillId != null) {
            return CombatSkillResult.of(bestSkillId);
        }
        return CombatSkillResult.unarmed();
    }

    /**
     * The skill whose DEAL_DAMAGE_PHYSICAL XP map has a positive {@code cause:<causeId>} routing key,
     * or null when none routes that cause.
     */
    @Nullable
    public static String resolveCombatSkillFromDamageCause(@Nullable String causeId) {
        if (causeId == null || causeId.isEmpty()) {
            return null;
        }
        // Only a null or empty cause is rejected before the walk.
        return firstRoutedSkill(CAUSE_KEY_PREFIX, List.of(causeId));
    }

    /**
     * The skill whose DEAL_DAMAGE_PHYSICAL XP map has a positive {@code tag:} routing key matching one of
     * {@code hitTags}, or null when none matches.
     */
    @Nullable
    public static String resolveCombatSkillFromHitTags(@Nonnull List<String> hitTags) {
        return hitTags.isEmpty() ? null : firstRoutedSkill(TAG_KEY_PREFIX, hitTags);
    }

    /** The authored routing key of {@code trigger} whose entry routes to {@code ids} (first match wins), or null. */
    @Nullable
    public static String routingKey(@Nonnull com.eltavan.mmoskilltree.skill.TriggerType trigger,
                                    @Nonnull String prefix, @Nonnull List<String> ids) {
        // Returns the key exactly as written, with its case kept, rather than the owning skill.
        return ids.isEmpty() ? null : firstRouted(trigger, prefix, ids, (skillId, key, routed) -> key);
    }

    @Nullable
    private static String firstRoutedSkill(@Nonnull String prefix, @Nonnull List<String> ids) {
        return firstRouted(com.eltavan.mmoskilltree.skill.TriggerType.DEAL_DAMAGE_PHYSICAL,
                prefix, ids, (skillId, key, routed) -> skillId);
    }

    /** Produces a routing row's answer from its owner skill, full routing key, and parsed id. */
    @FunctionalInterface
    private interface RowVisitor<T> {
        @Nullable
        T visit(@Nonnull String skillId, @Nonnull String key, @Nonnull String routed);
    }

    /** The answer for the first of {@code trigger}'s {@code prefix} rows whose routed id is one of {@code ids}. */
    @Nullable
    private static <T> T firstRouted(@Nonnull com.eltavan.mmoskilltree.skill.TriggerType trigger,
                                     @Nonnull String prefix, @Nonnull List<String> ids,
                                     @Nonnull RowVisitor<T> answer) {
        return walkRoutingRows(trigger, prefix, (skillId, key, routed) -> {
            for (String id : ids) {
                // Routed ids match the given ids case-insensitively. The first row in walk order
                // wins, not the first id in the list.
                if (routed.equalsIgnoreCase(id)) {
                    return answer.visit(skillId, key, routed);
                }
            }
            return null;
        });
    }

    /**
     * Walk every positive-weight row of {@code prefix} keys across the DEAL_DAMAGE_PHYSICAL skills,
     * handing each row's owner skill + parsed id to {@code visitor} until one returns non-null.
     */
    @Nullable
    public static <T> T visitRoutingRows(@Nonnull String prefix,
                                         @Nonnull BiFunction<String, String, T> visitor) {
        return walkRoutingRows(com.eltavan.mmoskilltree.skill.TriggerType.DEAL_DAMAGE_PHYSICAL, prefix,
                (skillId, key, routed) -> visitor.apply(skillId, routed));
    }

    /** Walk one trigger's positive-weight rows of {@code prefix} keys, handing owner skill + full key
     *  + parsed id to {@code visitor} until it returns non-null. The shared routing-key walk. */
    @Nullable
    private static <T> T walkRoutingRows(@Nonnull com.eltavan.mmoskilltree.skill.TriggerType trigger,
                                         @Nonnull String prefix,
                                         @Nonnull RowVisitor<T> visitor) {
        XpMapsConfig xpMapsConfig = XpMapsConfig.getInstance();
        SkillRegistry registry = SkillRegistry.getInstance();
        for (String skillId : registry.allSkillIds()) {
            if (!registry.hasTrigger(skillId, trigger)) continue;
            for (Map.Entry<String, Double> e : xpMapsConfig.getXpMapByName(skillId).entrySet()) {
                // A null value would throw here when it is unboxed.
                if (e.getValue() <= 0) continue; // zero-weight entries claim nothing
                String routed = routedId(e.getKey(), prefix);
                // A bare prefix such as "cause:" leaves an empty routed id, so the row is skipped.
                if (routed == null || routed.isEmpty()) continue;
                T answer = visitor.visit(skillId, e.getKey(), routed);
                // Stops at the first non-null answer. A visitor that returns null lets the walk go
                // on.
                if (answer != null) return answer;
            }
        }
        return null;
    }

    /**
     * Get the base XP value for a weapon swing.
     * Looks up the weapon id (or the first lineage id that matches) in the skill's XP_Map using contains-match
     * (same as resolveCombatSkillFromItemId). No fallback/default — if no key matches, returns 0.0.
     *
     * @param result The resolved combat skill
     * @param itemId The held item ID
     * @return base XP for this swing (0.0 if no matching key)
     */
    public static double getWeaponXpValue(CombatSkillResult result, @Nullable String itemId) {
        if (itemId == null) {
            return 0.0;
        }

        // Only the resolved skill's own map is searched, so an ancestor id that matches a
        // different skill adds nothing here.
        Map<String, Double> xpMap = XpMapsConfig.getInstance().getXpMapByName(result.getSkillName());
        // Uses the first lineage id with positive XP, so an item inherits an ancestor's XP when
        // its own id matches no key.
        String source = ItemLineage.firstMatching(itemId, id -> bestWeaponXp(xpMap, id) > 0);
        return source != null ? bestWeaponXp(xpMap, source) : 0.0;
    }

    /** The XP value of the most-specific XP-map key contained in {@code itemId}; 0 if none matches. */
    private static double bestWeaponXp(@Nonnull Map<String, Double> xpMap, @Nonnull String itemId) {
        String bestPattern = null;
        double bestXp = 0.0;
        for (Map.Entry<String, Double> entry : xpMap.entrySet()) {
            // Uses the same longest-key rule as resolveCombatSkillFromItemId, so both pick the
            // same key for the same id.
            if (entry.getValue() > 0 && !isRoutingKey(entry.getKey())
                    && itemId.contains(entry.getKey())
                    && (bestPattern == null || entry.getKey().length() > bestPattern.length())) {
                bestPattern = entry.getKey();
                bestXp = entry.getValue();
            }
        }
        return bestXp;
    }
}
