package com.eltavan.mmoskilltree.ability.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The table of top-level leaf renames for ability assets.
 *
 * <p>Every rename made to an {@code .ability.json} leaf is one row of {@link #RENAMES};
 * detection ({@link #staleMarkers}) and migration ({@link #apply}) both derive from this
 * one table so they cannot disagree about what is stale.
 */
public final class AbilityTopLevelRenames {

    private AbilityTopLevelRenames() {}

    /**
     * One leaf rename: {@code Group.OldLeaf} → {@code Group.NewLeaf}.
     *
     * @param wrapScalarIntoArray the leaf changes shape as well as name — the value
     *     is carried into a single-element array
     */
    public record Rename(@Nonnull String group, @Nonnull String oldLeaf,
                         @Nonnull String newLeaf, boolean wrapScalarIntoArray) {

        @Nonnull
        public String describe() {
            // Example: Casting, HeldWeaponCategory, HeldWeaponCategories, true gives
            // "Casting.HeldWeaponCategory is now the list Casting.HeldWeaponCategories".
            return group + "." + oldLeaf + " is now "
                    + (wrapScalarIntoArray ? "the list " : "") + group + "." + newLeaf;
        }
    }

    /** Leaf renames, in the order they are detected and applied. */
    public static final List<Rename> RENAMES = List.of(
            new Rename("Identity", "NameKey", "TitleKey", false),
            new Rename("Identity", "DescKey", "DescriptionKey", false),
            new Rename("XpRouting", "HeldExclude", "ExcludeSkills", false),
            new Rename("Casting", "HeldWeaponCategory",
                    "HeldWeaponCategories", true),
            new Rename("PassiveTrigger", "RequiresWeaponSkill",
                    "WeaponSkills", true));

    // ---- PassiveTrigger.On values: snake_case → the new spelling ----

    public static final String ON_GROUP = "PassiveTrigger";
    public static final String ON_LEAF = "On";

    /** Old snake trigger token → its new spelling. */
    public static final Map<String, String> ON_VALUES = buildOnValues();

    @Nonnull
    private static Map<String, String> buildOnValues() {
        // LinkedHashMap keeps insertion order, so iteration over ON_VALUES is stable.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("on_hit_dealt", "HitDealt");
        m.put("on_kill", "Kill");
        m.put("on_finisher", "Finisher");
        m.put("dodge_armed", "DodgeArmed");
        return m;
    }

    /** "PassiveTrigger.On 'on_hit_dealt' is spelled 'HitDealt' now". */
    @Nonnull
    public static String describeOnValue(@Nonnull String oldValue) {
        // Only meaningful for a key of ON_VALUES; any other value prints "null" as the new
        // spelling.
        return "PassiveTrigger.On '" + oldValue + "' is spelled '"
                + ON_VALUES.get(oldValue) + "' now";
    }

    // ---- Cost.Costs: deleted with no replacement ----

    public static final String DROPPED_GROUP = "Cost";
    public static final String DROPPED_LEAF = "Costs";

    public static final String DROPPED_COSTS_CLAUSE =
            DROPPED_GROUP + "." + DROPPED_LEAF + " is deleted with no replacement "
                    + "(it described a price no released build ever charged)";

    // ---- Detection ----

    /**
     * Human-readable markers for every stale top-level shape in {@code root}, in {@link #RENAMES}
     * order, then the {@code PassiveTrigger.On} value, then the dropped {@code Cost.Costs}. Empty
     * when the file has nothing stale. A marker names exactly the edit {@link #apply} performs.
     */
    @Nonnull
    public static List<String> staleMarkers(@Nonnull JsonObject root) {
        List<String> markers = new ArrayList<>();
        for (Rename rename : RENAMES) {
            JsonObject group = groupOf(root, rename.group());
            // Matches the same condition apply uses, so each marker corresponds to one edit or one
            // entry in Outcome.left.
            if (group != null && group.has(rename.oldLeaf())) {
                markers.add(rename.describe());
            }
        }
        String oldOn = oldOnValue(root);
        if (oldOn != null) {
            markers.add(describeOnValue(oldOn));
        }
        JsonObject cost = groupOf(root, DROPPED_GROUP);
        if (cost != null && cost.has(DROPPED_LEAF)) {
            markers.add(DROPPED_COSTS_CLAUSE);
        }
        return markers;
    }

    // ---- Migration ----

    /**
     * Result of {@link #apply}: the migrated tree plus an account of what
     * moved and what was left for a human.
     */
    public record Outcome(@Nonnull JsonObject value, @Nonnull List<String> applied,
                          @Nonnull List<String> left, boolean droppedCosts) {

        public Outcome {
            // Copies make the outcome immutable even though apply keeps building its own lists.
            applied = List.copyOf(applied);
            left = List.copyOf(left);
        }

        public boolean changed() {
            // A file with only left entries is not changed, because it had nothing rewritten.
            return !applied.isEmpty() || droppedCosts;
        }
    }

    /**
     * Rewrite every stale shape in a copy of {@code root}, in {@link #RENAMES} order, then the
     * {@code PassiveTrigger.On} value, then the dropped {@code Cost} leaf.
     *
     * <p>Idempotent — running it over its own output changes nothing, because it only acts on a
     * leaf that is still present in its old spelling.
     *
     * <p>A group that carries both the old leaf and the new one is left untouched and reported
     * in {@link Outcome#left()}, since renaming would overwrite the new leaf.
     */
    @Nonnull
    public static Outcome apply(@Nonnull JsonObject root) {
        // Works on a deep copy so the caller's tree is never modified, even on partial migration.
        JsonObject out = root.deepCopy();
        List<String> applied = new ArrayList<>();
        List<String> left = new ArrayList<>();

        for (Rename rename : RENAMES) {
            JsonObject group = groupOf(out, rename.group());
            if (group == null || !group.has(rename.oldLeaf())) {
                continue;
            }
            // Reported but not applied: both leaves present means a rename would silently drop the
            // new value.
            if (group.has(rename.newLeaf())) {
                left.add(rename.describe());
                continue;
            }
            // Rebuild the group rather than mutate it, so the new key lands in the
            // old key's position.
            out.add(rename.group(), renameLeaf(group, rename));
            applied.add(rename.describe());
        }

        String oldOn = oldOnValue(out);
        if (oldOn != null) {
            // Overwrites the leaf in place, so a JsonObject's key order is kept.
            out.getAsJsonObject(ON_GROUP).addProperty(ON_LEAF, ON_VALUES.get(oldOn));
            applied.add(describeOnValue(oldOn));
        }

        boolean droppedCosts = false;
        JsonObject cost = groupOf(out, DROPPED_GROUP);
        if (cost != null && cost.has(DROPPED_LEAF)) {
            // Removed without any check of its value; the deleted leaf is gone whatever it held.
            cost.remove(DROPPED_LEAF);
            droppedCosts = true;
        }

        return new Outcome(out, applied, left, droppedCosts);
    }

    @Nonnull
    private static JsonObject renameLeaf(@Nonnull JsonObject group, @Nonnull Rename rename) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> leaf : group.entrySet()) {
            if (leaf.getKey().equals(rename.oldLeaf())) {
                // Only the renamed leaf is wrapped; with wrapping, a value that is already an
                // array is kept as is, not nested.
                out.add(rename.newLeaf(), rename.wrapScalarIntoArray()
                        ? asList(leaf.getValue()) : leaf.getValue());
            } else {
                out.add(leaf.getKey(), leaf.getValue());
            }
        }
        return out;
    }

    /**
     * The old snake token authored in {@code PassiveTrigger.On}, or {@code null} when
     * the leaf is absent, not a primitive, or not one of the {@link #ON_VALUES} keys.
     */
    @Nullable
    private static String oldOnValue(@Nonnull JsonObject root) {
        JsonObject group = groupOf(root, ON_GROUP);
        if (group == null) return null;
        JsonElement on = group.get(ON_LEAF);
        if (on == null || !on.isJsonPrimitive()) return null;
        // A number or boolean primitive is read as its string form and then simply fails the key
        // lookup.
        String word = on.getAsString();
        return ON_VALUES.containsKey(word) ? word : null;
    }

    @Nullable
    private static JsonObject groupOf(@Nonnull JsonObject root, @Nonnull String group) {
        JsonElement value = root.get(group);
        return (value != null && value.isJsonObject()) ? value.getAsJsonObject() : null;
    }

    /** A scalar carried into a list slot; an array passes through untouched. */
    @Nonnull
    private static JsonArray asList(@Nonnull JsonElement value) {
        if (value.isJsonArray()) {
            return value.getAsJsonArray();
        }
        JsonArray list = new JsonArray();
        list.add(value);
        return list;
    }
}
