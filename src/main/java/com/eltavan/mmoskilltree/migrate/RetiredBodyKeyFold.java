package com.eltavan.mmoskilltree.migrate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Moves body keys that the current codec no longer declares onto their
 * replacement groups.
 *
 * <p>A key the codec does not declare is ignored at load, so a document still
 * using one loads cleanly while the sound, particle, trail or meteor it drove
 * silently stops happening. Every key with a safe place to go is folded there;
 * the rest are left exactly as written and reported.
 *
 * <p>Pure Gson, no engine types.
 */
public final class RetiredBodyKeyFold {

  private RetiredBodyKeyFold() {}

  /** Where one retired key belongs: the group it nests under and its leaf there. */
  private record Rule(
      @Nonnull String group,
      @Nonnull String leaf,
      /** Documented destination, for the result and the detail text. */
      @Nonnull String path) {}

  /** Insertion order is the order used for reporting. */
  private static final Map<String, Rule> RETIRED_KEYS = buildRetiredKeys();

  private static final String DIRECTION_MODE = "DirectionMode";
  private static final String DIRECTION_MODE_PATH =
      "MmoDash Direction.Movement (present means steer by movement, absent means steer by look)";

  /** Bounds the recursion so a deeply nested document cannot overflow the stack. */
  private static final int MAX_DEPTH = 24;

  @Nonnull
  private static Map<String, Rule> buildRetiredKeys() {
    // Insertion order is the reporting order; a new key added here is reported in the position
    // where it is added.
    final java.util.Map<String, Rule> m = new java.util.LinkedHashMap<>();
    m.put("ImpactSound", new Rule("Impact", "Sound", "MmoZone Impact.Sound"));
    m.put("ImpactParticle", new Rule("Impact", "Particles", "MmoZone Impact.Particles"));
    m.put("TickSound", new Rule("Tick", "Sound", "MmoZone/MmoDot Tick.Sound"));
    m.put("TickParticle", new Rule("Tick", "Particles", "MmoZone Tick.Particles"));
    m.put("HitSound", new Rule("Hit", "Sound", "MmoBeam Hit.Sound"));
    m.put("TrailEffect", new Rule("Travel", "Effect", "MmoDash Travel.Effect"));
    m.put("MeteorProjectileAsset", new Rule("Meteor", "ProjectileAsset", "MmoZone Meteor.ProjectileAsset"));
    m.put("MeteorDropHeight", new Rule("Meteor", "DropHeight", "MmoZone Meteor.DropHeight"));
    m.put("VolleyArrowProjectileAsset", new Rule("Volley", "ProjectileAsset", "MmoZone Volley.ProjectileAsset"));
    m.put("VolleyArrowsPerTick", new Rule("Volley", "ArrowsPerTick", "MmoZone Volley.ArrowsPerTick"));
    m.put("VolleyArrowSkyHeight", new Rule("Volley", "SkyHeight", "MmoZone Volley.SkyHeight"));
    return m;
  }

  /**
   * Every retired key this fold knows about: the keys of {@link #RETIRED_KEYS}
   * plus {@link #DIRECTION_MODE}.
   */
  @Nonnull
  public static Set<String> knownKeys() {
    final java.util.Set<String> keys = new java.util.LinkedHashSet<>(RETIRED_KEYS.keySet());
    keys.add(DIRECTION_MODE);
    return keys;
  }

  /**
   * @param value   the folded copy of the document; the input is never modified
   * @param folded  retired keys, and {@link #DIRECTION_MODE}, that were moved to their replacement
   * @param left    retired keys, and {@link #DIRECTION_MODE}, left where they are because no
   *                replacement could be derived
   */
  public record Result(
      @Nonnull JsonElement value,
      @Nonnull List<String> folded,
      @Nonnull List<String> left) {
    /**
     * Defensive copies make the result lists immutable and throw on null elements.
     */
    public Result {
      folded = List.copyOf(folded);
      left = List.copyOf(left);
    }

    public boolean changed() {
      return !folded.isEmpty();
    }

    @Nonnull
    public List<String> allKeys() {
      // A key can be in both lists when it was folded in one object and left in another.
      final java.util.List<String> all = new java.util.ArrayList<>(folded);
      all.addAll(left);
      return orderAsTable(all);
    }

    @Nonnull
    public String detail() {
      final StringBuilder sb = new StringBuilder();
      if (!folded.isEmpty()) {
        sb.append(
                " Body key(s) the current codec no longer declares were moved onto their replacement group: ")
            .append(describe(folded))
            .append(
                ". A key the codec does not declare is ignored at load, so the sound, particle, trail or meteor "
                    + "each one drove would simply have stopped happening.");
      }
      if (!left.isEmpty()) {
        sb.append(
                " Retired body key(s) were left exactly as written because no replacement could be derived (the "
                    + "replacement leaf is already authored, or the value has no documented equivalent): ")
            .append(describe(left))
            .append(". Re-author each of those by hand.");
      }
      return sb.toString();
    }
  }

  @Nonnull
  public static Result fold(@Nonnull JsonElement document) {
    // Sets collapse a key seen in many objects into one entry, so the result names each retired
    // key once, however often it appears.
    final java.util.Set<String> folded = new java.util.LinkedHashSet<>();
    final java.util.Set<String> left = new java.util.LinkedHashSet<>();
    final JsonElement out = foldInto(document, folded, left, 0);
    // Both lists are re-sorted into table order rather than the order the keys were met while
    // walking the document.
    return new Result(out, orderAsTable(folded), orderAsTable(left));
  }

  @Nonnull
  private static JsonElement foldInto(
      @Nonnull JsonElement value,
      @Nonnull Set<String> folded,
      @Nonnull Set<String> left,
      int depth) {
    // Past this depth the subtree is copied untouched, so retired keys nested deeper than
    // MAX_DEPTH stay where they are and are reported in neither list.
    if (depth > MAX_DEPTH) {
      return value.deepCopy();
    }
    if (value.isJsonArray()) {
      final JsonArray out = new JsonArray();
      for (JsonElement child : value.getAsJsonArray()) {
        out.add(foldInto(child, folded, left, depth + 1));
      }
      return out;
    }
    if (!value.isJsonObject()) {
      return value.deepCopy();
    }
    final JsonObject out = new JsonObject();
    // Children are folded before this object's own keys, so each object's keys are resolved
    // against groups that were already folded inside them.
    for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
      out.add(e.getKey(), foldInto(e.getValue(), folded, left, depth + 1));
    }

    // Rules run in table order, so two retired keys sharing a group (for example
    // MeteorProjectileAsset and MeteorDropHeight) fill the same Meteor object one after the other.
    for (Map.Entry<String, Rule> entry : RETIRED_KEYS.entrySet()) {
      final String key = entry.getKey();
      if (!out.has(key)) {
        continue;
      }
      final Rule rule = entry.getValue();
      final JsonElement existing = out.get(rule.group());
      if (existing != null && !existing.isJsonObject()) {
        // The replacement group is authored as something other than an object
        // (a string, an array, a bare value). Folding would replace it, so
        // leave the retired key in place rather than destroy anything.
        left.add(key);
        continue;
      }
      // An existing group is the object already in the copy, so adding the leaf edits it directly;
      // re-adding it below keeps its position and puts a new group at the end.
      final JsonObject group = existing == null ? new JsonObject() : existing.getAsJsonObject();
      // The group already authors the replacement leaf. The two values may
      // disagree, so neither can be chosen: leave the retired key as it is.
      if (group.has(rule.leaf())) {
        left.add(key);
        continue;
      }
      // Folding moves the value unchanged; a null or array value lands as the leaf just as it was
      // written.
      group.add(rule.leaf(), out.get(key));
      out.remove(key);
      out.add(rule.group(), group);
      folded.add(key);
    }

    foldDirectionMode(out, folded, left);
    return out;
  }

  /**
   * Replaces the {@code DirectionMode} word with the presence rule of
   * {@code Direction.Movement}.
   *
   * <p>{@code "LOOK"} means the same as an absent {@code Direction}, so only the
   * word is removed. {@code "MOVEMENT"} becomes an empty {@code Direction.Movement},
   * but never overwrites a {@code Direction} the document already authors. Any
   * other value is left as written.
   */
  private static void foldDirectionMode(
      @Nonnull JsonObject out, @Nonnull Set<String> folded, @Nonnull Set<String> left) {
    if (!out.has(DIRECTION_MODE)) {
      return;
    }
    final JsonElement mode = out.get(DIRECTION_MODE);
    // Only a JSON primitive yields a word; an object, array or JSON null becomes null and falls
    // through to left.
    final String word = mode != null && mode.isJsonPrimitive() ? mode.getAsString() : null;
    if ("LOOK".equals(word)) {
      out.remove(DIRECTION_MODE);
      folded.add(DIRECTION_MODE);
    } else if ("MOVEMENT".equals(word) && !out.has("Direction")) {
      // A present, empty Movement object means steer by movement.
      out.remove(DIRECTION_MODE);
      final JsonObject direction = new JsonObject();
      direction.add("Movement", new JsonObject());
      out.add("Direction", direction);
      folded.add(DIRECTION_MODE);
    } else {
      left.add(DIRECTION_MODE);
    }
  }

  @Nonnull
  private static String describe(@Nonnull List<String> keys) {
    final java.util.List<String> parts = new java.util.ArrayList<>(keys.size());
    for (String key : keys) {
      final Rule rule = RETIRED_KEYS.get(key);
      // Any key that has no rule can only be DirectionMode, because orderAsTable drops every key
      // outside the table and DirectionMode.
      parts.add(key + " is now " + (rule == null ? DIRECTION_MODE_PATH : rule.path()));
    }
    return String.join(", ", parts);
  }

  /** Orders keys as {@link #RETIRED_KEYS} does, with {@link #DIRECTION_MODE} last. */
  @Nonnull
  private static List<String> orderAsTable(@Nonnull Iterable<String> keys) {
    // Set first so duplicates passed in by allKeys collapse; a key found in both folded and left
    // appears once.
    final java.util.Set<String> present = new java.util.LinkedHashSet<>();
    for (String key : keys) {
      present.add(key);
    }
    final java.util.List<String> ordered = new java.util.ArrayList<>();
    for (String key : RETIRED_KEYS.keySet()) {
      if (present.contains(key)) {
        ordered.add(key);
      }
    }
    if (present.contains(DIRECTION_MODE)) {
      ordered.add(DIRECTION_MODE);
    }
    return ordered;
  }
}
