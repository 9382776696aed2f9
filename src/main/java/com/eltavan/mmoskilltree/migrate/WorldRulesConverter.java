package com.eltavan.mmoskilltree.migrate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pure-Gson rewrite of per-match {@code rules} entries from the flat shape to the
 * predicate shape:
 * <pre>
 *   {"Match":"Forest_*", ...knobs}  -> {"Where":{"Match":["Forest_*"]}, ...knobs}
 * </pre>
 * Flat gameplay leaves are moved into the entry's nested {@code Rules} group.
 *
 * <p>Three refusals, all reported, none touched:
 * <ul>
 *   <li><b>{@code Match} and {@code Where} on one rule entry</b> are ambiguous, so
 *       the entry is reported via {@link Result#bothKeys()} rather than silently
 *       picking a winner.</li>
 *   <li><b>A {@code Names} {@code Where} selector</b> is not rewritten into
 *       {@code Where.Match}; it is reported via {@link Result#selectorKeys()} for
 *       hand migration.</li>
 *   <li><b>A flat gameplay leaf also present in the nested {@code Rules} group</b>
 *       is ambiguous and is reported via {@link Result#flatConflictKeys()}.</li>
 * </ul>
 */
public final class WorldRulesConverter {

  private WorldRulesConverter() {}

  /** Gameplay leaves that, written flat on a rule entry, move into its nested {@code Rules} group. */
  static final List<String> FLAT_GAMEPLAY_LEAVES = List.of(
      "XpMultiplier", "AbilitiesEnabled", "CombatBonusesEnabled", "StatBonusesEnabled",
      "DisabledSkills", "EnabledSkills");

  /** One rewrite pass over a whole bundle document. */
  public record Result(
      @Nonnull JsonObject value,
      int rewritten,
      int nested,
      @Nonnull List<String> bothKeys,
      @Nonnull List<String> selectorKeys,
      @Nonnull List<String> flatConflictKeys) {

    public Result {
      bothKeys = List.copyOf(bothKeys);
      selectorKeys = List.copyOf(selectorKeys);
      flatConflictKeys = List.copyOf(flatConflictKeys);
    }

    /** True when the document was rewritten into the canonical shape. */
    public boolean changed() {
      return rewritten > 0 || nested > 0;
    }
  }

  @Nonnull
  public static Result convert(@Nonnull JsonObject root) {
    // Work on a deep copy so the caller's root is never modified, even in the early return.
    final JsonObject out = root.deepCopy();
    final JsonElement rulesEl = out.get("rules");
    // A missing or non-object rules value gives changed() == false and empty reports.
    if (rulesEl == null || !rulesEl.isJsonObject()) {
      return new Result(out, 0, 0, List.of(), List.of(), List.of());
    }
    final JsonObject rules = rulesEl.getAsJsonObject();
    final JsonObject rewrittenRules = new JsonObject();
    final List<String> bothKeys = new ArrayList<>();
    final List<String> selectorKeys = new ArrayList<>();
    final List<String> flatConflictKeys = new ArrayList<>();
    int rewritten = 0;
    int nested = 0;
    for (Map.Entry<String, JsonElement> entry : rules.entrySet()) {
      final String id = entry.getKey();
      final JsonElement body = entry.getValue();
      // Non-object entries, including JSON null, pass through unchanged and are never counted.
      if (body == null || !body.isJsonObject()) {
        rewrittenRules.add(id, body);
        continue;
      }
      final JsonObject rule = body.getAsJsonObject();
      // The refusals are checked in this order, so an entry hitting several lands only in the
      // first list: bothKeys, then selectorKeys, then flatConflictKeys.
      if (hasFlatMatch(rule) && hasWhere(rule)) {
        // Refusal: ambiguous. Surface for hand migration, do not touch.
        bothKeys.add(id);
        // Refused entries are added as the same object from the copy, so the output keeps them
        // byte-for-byte.
        rewrittenRules.add(id, rule);
        continue;
      }
      if (namesSelector(rule)) {
        // Refusal: a `Names` selector is not rewritten.
        // Report it for hand migration, do not touch.
        selectorKeys.add(id);
        rewrittenRules.add(id, rule);
        continue;
      }
      if (hasFlatKnobConflict(rule)) {
        // Refusal: a flat gameplay knob ALSO present in an explicit nested
        // `Rules` group is ambiguous (which one does the author mean?). Report
        // for hand migration, do not touch.
        flatConflictKeys.add(id);
        rewrittenRules.add(id, rule);
        continue;
      }
      final boolean legacyMatch = hasFlatMatch(rule);
      final boolean legacyGameplay = hasFlatGameplayLeaf(rule);
      if (!legacyMatch && !legacyGameplay) {
        rewrittenRules.add(id, rule);
        continue;
      }
      rewrittenRules.add(id, rewriteRule(rule));
      // One entry can raise both counters, e.g. {"Match":"A","XpMultiplier":2} gives rewritten 1
      // and nested 1.
      if (legacyMatch) rewritten++;
      if (legacyGameplay) nested++;
    }
    // Replacing the whole object keeps the original entry order, since entries are re-added in
    // iteration order.
    out.add("rules", rewrittenRules);
    return new Result(out, rewritten, nested, bothKeys, selectorKeys, flatConflictKeys);
  }

  static boolean hasFlatMatch(@Nonnull JsonObject rule) {
    return rule.has("Match");
  }

  static boolean hasWhere(@Nonnull JsonObject rule) {
    return rule.has("Where");
  }

  static boolean hasFlatGameplayLeaf(@Nonnull JsonObject rule) {
    for (String leaf : FLAT_GAMEPLAY_LEAVES) {
      if (rule.has(leaf)) return true;
    }
    return false;
  }

  /**
   * Only a nested Rules that is an object counts; a non-object Rules is later replaced by a fresh
   * group.
   */
  static boolean hasFlatKnobConflict(@Nonnull JsonObject rule) {
    final JsonElement nestedEl = rule.get("Rules");
    if (nestedEl == null || !nestedEl.isJsonObject()) return false;
    final JsonObject nestedGroup = nestedEl.getAsJsonObject();
    for (String leaf : FLAT_GAMEPLAY_LEAVES) {
      if (rule.has(leaf) && nestedGroup.has(leaf)) return true;
    }
    return false;
  }

  static boolean namesSelector(@Nonnull JsonObject rule) {
    final JsonElement where = rule.get("Where");
    return where != null && where.isJsonObject() && where.getAsJsonObject().has("Names");
  }

  /** True when any {@code Where} object at any depth of {@code element} carries a {@code Names} selector. */
  public static boolean namesSelectorAnywhere(@Nullable JsonElement element) {
    if (element == null) {
      return false;
    }
    if (element.isJsonObject()) {
      for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
        final JsonElement value = entry.getValue();
        if (entry.getKey().equals("Where") && value != null && value.isJsonObject()
            && value.getAsJsonObject().has("Names")) {
          return true;
        }
        if (namesSelectorAnywhere(value)) {
          return true;
        }
      }
      return false;
    }
    if (element.isJsonArray()) {
      for (JsonElement one : element.getAsJsonArray()) {
        if (namesSelectorAnywhere(one)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The flat-to-nested rewrite of one rule entry. A flat {@code {"Match":X,...g}}
   * becomes {@code {"Where":{"Match":[X]},...g}}; the gameplay leaves merge into
   * an explicit nested {@code Rules} group and the top-level flat leaves are
   * dropped. The original field order is preserved where fields are kept.
   */
  @Nonnull
  static JsonObject rewriteRule(@Nonnull JsonObject rule) {
    final JsonObject mergedGroup;
    if (hasFlatGameplayLeaf(rule)) {
      final JsonElement existing = rule.get("Rules");
      // The existing group is deep-copied, so merging flat leaves never mutates the input entry.
      mergedGroup = existing != null && existing.isJsonObject()
          ? existing.getAsJsonObject().deepCopy()
          : new JsonObject();
      for (String leaf : FLAT_GAMEPLAY_LEAVES) {
        // Reached only when no conflict exists, so this add never overwrites a nested leaf
        // authored by hand.
        if (rule.has(leaf)) mergedGroup.add(leaf, rule.get(leaf));
      }
    } else {
      mergedGroup = null;
    }
    final JsonObject out = new JsonObject();
    boolean groupPlaced = false;
    for (Map.Entry<String, JsonElement> leaf : rule.entrySet()) {
      final String key = leaf.getKey();
      // When Where is present alongside Match this branch is skipped; convert already refuses that
      // case.
      if (key.equals("Match") && !hasWhere(rule)) {
        out.add("Where", whereFrom(leaf.getValue()));
      } else if (mergedGroup != null && (key.equals("Rules") || FLAT_GAMEPLAY_LEAVES.contains(key))) {
        // Place the merged nested Rules group once, in place of the original
        // leaves/group.
        if (!groupPlaced) {
          out.add("Rules", mergedGroup);
          groupPlaced = true;
        }
      } else {
        out.add(key, leaf.getValue());
      }
    }
    return out;
  }

  /** {@code Match} element (a single value or an array) -> {@code {"Match":[...]}}. */
  @Nonnull
  private static JsonObject whereFrom(@Nonnull JsonElement match) {
    final JsonArray patterns = new JsonArray();
    // Array elements are added to a new array, so {"Match":["A","B"]} becomes {"Match":["A","B"]}
    // and "A" becomes ["A"].
    if (match.isJsonArray()) {
      for (JsonElement one : match.getAsJsonArray()) {
        patterns.add(one);
      }
    } else {
      patterns.add(match);
    }
    final JsonObject where = new JsonObject();
    where.add("Match", patterns);
    return where;
  }
}
