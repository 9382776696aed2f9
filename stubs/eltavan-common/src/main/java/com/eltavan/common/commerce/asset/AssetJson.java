// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.asset;

import com.eltavan.common.cost.Cost;
import com.eltavan.common.cost.ItemCost;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.asset.ContentRewardsAsset;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.asset.QuestDefinition;
import com.eltavan.common.world.WorldSelector;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Reads the commerce assets' JSON bodies (text, gates, selectors, costs, rewards). */
public final class AssetJson {

    private AssetJson() {}

    @Nullable
    public static String string(@Nullable JsonObject o, @Nonnull String key) {
        JsonElement el = o == null ? null : o.get(key);
        return el != null && el.isJsonPrimitive() && !el.getAsString().isBlank() ? el.getAsString().trim() : null;
    }

    @Nullable
    public static JsonObject object(@Nullable JsonObject o, @Nonnull String key) {
        JsonElement el = o == null ? null : o.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    @Nonnull
    public static JsonArray array(@Nullable JsonObject o, @Nonnull String key) {
        JsonElement el = o == null ? null : o.get(key);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : new JsonArray();
    }

    public static long longOr(@Nullable JsonObject o, @Nonnull String key, long fallback) {
        JsonElement el = o == null ? null : o.get(key);
        try {
            return el != null && el.isJsonPrimitive() ? el.getAsLong() : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static boolean bool(@Nullable JsonObject o, @Nonnull String key, boolean fallback) {
        JsonElement el = o == null ? null : o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsBoolean() : fallback;
    }

    @Nonnull
    public static List<String> strings(@Nullable JsonObject o, @Nonnull String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement el : array(o, key)) if (el.isJsonPrimitive()) out.add(el.getAsString());
        return out;
    }

    /** The {@code Text} block: TitleKey, FlavorKey, TitleArgs. */
    @Nullable
    public static CommerceTextAsset text(@Nullable JsonObject o) {
        JsonObject t = object(o, "Text");
        if (t == null) return null;
        return new CommerceTextAsset(string(t, "TitleKey"), string(t, "FlavorKey"), strings(t, "TitleArgs"));
    }

    /** A gate block, or null when absent (an unreadable block reads as open). */
    @Nullable
    public static GateSpec gate(@Nonnull String id, @Nullable JsonObject o, @Nonnull String key) {
        JsonObject block = object(o, key);
        return block == null ? null : QuestDefinition.gate(id, block, f -> { });
    }

    /** A {@code Where} world selector, or null for everywhere. */
    @Nullable
    public static WorldSelector where(@Nullable JsonObject o) {
        JsonObject block = object(o, "Where");
        if (block == null) return null;
        try {
            return WorldSelector.CODEC.decodeJson(RawJsonReader.fromJsonString(block.toString()), new ExtraInfo());
        } catch (Exception e) {
            return null;
        }
    }

    /** A reward list ({@code [{Kind, Params}]}). */
    @Nonnull
    public static List<RewardSpec> rewards(@Nonnull String id, @Nullable JsonElement list) {
        return QuestDefinition.rewards(id, list, f -> { });
    }

    /** A {@code Rewards} block: either a list (auto) or {@code {Auto:[...], Claim:[...]}}. */
    @Nullable
    public static ContentRewardsAsset rewardsBlock(@Nonnull String id, @Nullable JsonObject o) {
        JsonElement el = o == null ? null : o.get("Rewards");
        if (el == null) return null;
        if (el.isJsonArray()) return new ContentRewardsAsset(rewards(id, el), List.of());
        if (!el.isJsonObject()) return null;
        JsonObject r = el.getAsJsonObject();
        return new ContentRewardsAsset(rewards(id, r.get("Auto")), rewards(id, r.get("Claim")));
    }

    /** A {@code Cost} block in the shared grammar: Currencies {id: amount}, Items [{Item, Count}], Combine. */
    @Nonnull
    public static Cost cost(@Nullable JsonObject block) {
        if (block == null) return Cost.FREE;
        Map<String, Long> currencies = new LinkedHashMap<>();
        JsonObject c = object(block, "Currencies");
        if (c != null) {
            for (Map.Entry<String, JsonElement> e : c.entrySet()) {
                if (e.getValue().isJsonPrimitive()) currencies.put(e.getKey(), longOr(c, e.getKey(), 0L));
            }
        }
        List<ItemCost> items = new ArrayList<>();
        for (JsonElement el : array(block, "Items")) {
            if (!el.isJsonObject()) continue;
            String item = string(el.getAsJsonObject(), "Item");
            if (item != null) items.add(ItemCost.of(item, (int) longOr(el.getAsJsonObject(), "Count", 1L)));
        }
        Cost.Combine combine = "ANY".equalsIgnoreCase(string(block, "Combine")) ? Cost.Combine.ANY : Cost.Combine.ALL;
        return Cost.of(combine, currencies, items, null);
    }
}
