/*
 * Converts a per-ability overrides body to its current shape without touching the caller's object.
 * It deep-copies the root and walks each entry of its "abilities" map. Each object body first gets
 * the top-level renames, and the result then goes through the retired-key fold. The reports from
 * every ability are merged into ordered, duplicate-free lists. Result turns them into one
 * explanation for the user.
 */
package com.eltavan.mmoskilltree.migrate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.mmoskilltree.ability.catalog.AbilityTopLevelRenames;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Pure fold for the per-ability overrides body: the retired top-level spellings are
 * renamed onto their current keys, the {@code Cost.Costs} leaf is dropped, and the
 * retired body keys fold the same way every other body is folded.
 *
 * <p>Stateless and IO-free.
 */
public final class AbilityOverridesConverter {

    private static final String ABILITIES_KEY = "abilities";

    private AbilityOverridesConverter() {
    }

    /** Outcome of one fold. {@link #value} is a fresh copy; the input is never mutated. */
    public record Result(@Nonnull JsonObject value, @Nonnull List<String> renamedIds,
                         @Nonnull List<String> renames, @Nonnull List<String> renamesLeft,
                         boolean droppedCosts, @Nonnull RetiredBodyKeyFold.Result fold) {

        /**
         * Copying makes the record's lists unmodifiable, and List.copyOf rejects null elements.
         */
        public Result {
            renamedIds = List.copyOf(renamedIds);
            renames = List.copyOf(renames);
            renamesLeft = List.copyOf(renamesLeft);
        }

        /** True when any override was renamed or any retired body key was folded. */
        public boolean changed() {
            // Only renamedIds and the fold are read, so droppedCosts and renamesLeft do not count
            // here on their own.
            return !renamedIds.isEmpty() || fold.changed();
        }

        @Nonnull
        public String detail() {
            StringBuilder sb = new StringBuilder();
            if (!renames.isEmpty()) {
                sb.append("Top-level spelling(s) the 1.6.0 schema renamed were moved onto their current key on override(s) ")
                        .append(String.join(", ", renamedIds)).append(": ")
                        .append(String.join(", ", renames))
                        .append(". The old spelling is ignored at decode, so the value it carried would simply have stopped applying.");
            }
            if (droppedCosts) {
                // Each sentence group is separated by a single space, and only when text already
                // precedes it.
                if (sb.length() > 0) sb.append(' ');
                sb.append("Cost.Costs is deleted with no replacement (it described a price no released build ever charged)")
                        .append("; the leaf was dropped.");
            }
            if (!renamesLeft.isEmpty()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append("Top-level spelling(s) were left exactly as written because the current key is already authored beside the old one: ")
                        .append(String.join(", ", renamesLeft)).append(". Delete whichever of the two you do not mean.");
            }
            String foldDetail = fold.detail();
            if (!foldDetail.isBlank()) {
                // When the fold text comes first it is trimmed, so the detail does not start with
                // whitespace. Otherwise it is appended unchanged, so any separator must come from
                // the fold's own text.
                sb.append(sb.isEmpty() ? foldDetail.trim() : foldDetail);
            }
            return sb.isEmpty() ? "Already in the current shape." : sb.toString();
        }
    }

    /** Fold {@code root} (a per-ability overrides body) into its current shape. */
    @Nonnull
    public static Result convert(@Nonnull JsonObject root) {
        // All edits go to this copy, which is what keeps the input unmutated.
        JsonObject out = root.deepCopy();
        JsonElement abilitiesEl = out.get(ABILITIES_KEY);
        // A missing map, or a non-object value such as an array, returns the copy as is with an
        // empty fold report.
        if (abilitiesEl == null || !abilitiesEl.isJsonObject()) {
            // No abilities map: nothing authored, nothing to do.
            return new Result(out, List.of(), List.of(), List.of(), false,
                    RetiredBodyKeyFold.fold(new JsonObject()));
        }
        JsonObject rewritten = new JsonObject();
        List<String> renamedIds = new ArrayList<>();
        // Sets collapse a rename repeated across abilities into one listing. If two abilities
        // apply the same rename, renames lists it once while renamedIds lists both ids.
        Set<String> renames = new LinkedHashSet<>();
        Set<String> renamesLeft = new LinkedHashSet<>();
        boolean droppedCosts = false;
        Set<String> folded = new LinkedHashSet<>();
        Set<String> left = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> e : abilitiesEl.getAsJsonObject().entrySet()) {
            String id = e.getKey();
            JsonElement body = e.getValue();
            // Non-object bodies are carried across as written, keeping their position in the map.
            if (body == null || !body.isJsonObject()) {
                rewritten.add(id, body);
                continue;
            }
            // Renames run before the fold, so the fold sees the body under its current top-level
            // keys.
            AbilityTopLevelRenames.Outcome top = AbilityTopLevelRenames.apply(body.getAsJsonObject());
            // An id whose only change came from the fold is not listed here.
            if (top.changed()) renamedIds.add(id);
            renames.addAll(top.applied());
            renamesLeft.addAll(top.left());
            droppedCosts |= top.droppedCosts();
            RetiredBodyKeyFold.Result one = RetiredBodyKeyFold.fold(top.value());
            folded.addAll(one.folded());
            left.addAll(one.left());
            rewritten.add(id, one.value());
        }
        // Only the abilities map is replaced; every other root key stays as copied.
        out.add(ABILITIES_KEY, rewritten);
        // The combined fold report's value is the rewritten abilities map, not the whole root.
        RetiredBodyKeyFold.Result combined = new RetiredBodyKeyFold.Result(rewritten,
                new ArrayList<>(folded), new ArrayList<>(left));
        return new Result(out, renamedIds, new ArrayList<>(renames), new ArrayList<>(renamesLeft),
                droppedCosts, combined);
    }
}
