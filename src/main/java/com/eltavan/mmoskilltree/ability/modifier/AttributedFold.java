package com.eltavan.mmoskilltree.ability.modifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The source-attributed sibling of {@link ParamFoldTable}: an active modifier list retaining each
 * survivor's {@link ModifierSource}, so a breakdown can show which category modified a param.
 *
 * <p>{@link #decompose} folds the categories sequentially over the active list to produce per-category
 * terms; {@link #table} yields the plain fold over all modifiers.
 *
 * <p>Immutable carrier: the held list is a copy and is exposed only as an unmodifiable view.
 */
public final class AttributedFold {

    /** One active modifier paired with the category it came from. */
    public record Sourced(@Nonnull ModifierSource source, @Nonnull AbilityModifier modifier) {}

    /**
     * Shared empty instance; of() returns it for any empty input, so empty folds are never
     * allocated.
     */
    private static final AttributedFold EMPTY = new AttributedFold(List.of());

    @Nonnull
    private final List<Sourced> active;

    private AttributedFold(@Nonnull List<Sourced> active) {
        this.active = active;
    }

    @Nonnull
    public static AttributedFold empty() {
        return EMPTY;
    }

    @Nonnull
    public static AttributedFold of(@Nonnull List<Sourced> active) {
        // Copied so later changes to the caller's sink cannot alter this fold.
        return active.isEmpty() ? EMPTY : new AttributedFold(List.copyOf(active));
    }

    /**
     * Tag a modifier list whose category is known by context (e.g. gear rides are all
     * {@link ModifierSource#GEAR}) into the {@link Sourced} shape. Empty list -> empty (no allocation).
     */
    @Nonnull
    public static List<Sourced> tag(@Nonnull ModifierSource source, @Nonnull List<AbilityModifier> modifiers) {
        // Returns an immutable empty list for empty input; non-empty results are mutable.
        if (modifiers.isEmpty()) return List.of();
        List<Sourced> out = new ArrayList<>(modifiers.size());
        for (AbilityModifier m : modifiers) out.add(new Sourced(source, m));
        return out;
    }

    @Nonnull
    public List<Sourced> active() {
        return Collections.unmodifiableList(active);
    }

    public boolean isEmpty() {
        return active.isEmpty();
    }

    /** The plain fold over these modifiers. */
    @Nonnull
    public ParamFoldTable table() {
        return ParamFoldTable.ofActive(modifiersOf(active));
    }

    /** Per-category contributions for the given param keys and base value. */
    @Nonnull
    public ParamBreakdown breakdown(@Nullable String[] paramKeys, double base) {
        return decompose(active, paramKeys, base);
    }

    @Nonnull
    public ParamBreakdown breakdownOne(@Nonnull String paramKey, double base) {
        return decompose(active, new String[]{paramKey}, base);
    }

    /**
     * Sequential category re-derivation. Deterministic: category order is {@link ModifierSource} enum
     * order. Each step folds all modifiers of the categories included so far; the delta to the previous
     * step is that category's term.
     */
    @Nonnull
    static ParamBreakdown decompose(@Nonnull List<Sourced> active,
                                    @Nullable String[] paramKeys,
                                    double base) {
        // Without modifiers or keys nothing can change the value, so the breakdown is just the
        // base.
        if (active.isEmpty() || paramKeys == null || paramKeys.length == 0) {
            return ParamBreakdown.plain(base);
        }
        Set<ModifierSource> included = EnumSet.noneOf(ModifierSource.class);
        List<ParamBreakdown.CategoryTerm> terms = new ArrayList<>();
        double running = base;
        // Categories are added cumulatively in enum order, so a category's term depends on the
        // ones before it. Example: base 10, SKILLS gives 12, then GEAR gives 18, so the terms are
        // SKILLS +2 and GEAR +6.
        for (ModifierSource source : ModifierSource.values()) {
            // Categories with no active modifier are skipped so they add no zero-effect fold pass.
            if (!contributes(active, source)) continue;
            included.add(source);
            // Each pass refolds from base over the included subset, keeping the original list
            // order, so non-additive shapes such as SET and multipliers interact as in the full
            // fold.
            double next = ParamFoldTable.ofActive(modifiersOf(active, included)).fold(paramKeys, base);
            double delta = next - running;
            // Categories whose inclusion leaves the value unchanged get no term, though running
            // still advances.
            if (delta != 0.0) terms.add(new ParamBreakdown.CategoryTerm(source, delta));
            running = next;
        }
        return new ParamBreakdown(base, running, terms, overrideSource(active, paramKeys));
    }

    private static boolean contributes(@Nonnull List<Sourced> active, @Nonnull ModifierSource source) {
        for (Sourced s : active) if (s.source() == source) return true;
        return false;
    }

    /**
     * Source of the last active SET per key; among keys that have one, the later key in
     * {@code paramKeys} wins. Null when no key is SET.
     */
    @Nullable
    private static ModifierSource overrideSource(@Nonnull List<Sourced> active, @Nonnull String[] paramKeys) {
        ModifierSource winner = null;
        for (String key : paramKeys) {
            // Null or blank keys can never match a SET, so they are skipped.
            if (key == null || key.isBlank()) continue;
            ModifierSource perKey = null;
            for (Sourced s : active) {
                AbilityModifier m = s.modifier();
                // Scanning the whole list keeps the last SET for the key, matching later modifiers
                // overriding earlier ones.
                if (m.shape == AbilityModifier.Shape.SET && key.equals(m.paramKey)) perKey = s.source();
            }
            // A later key without a SET leaves an earlier key's winner in place.
            if (perKey != null) winner = perKey;
        }
        return winner;
    }

    @Nonnull
    private static List<AbilityModifier> modifiersOf(@Nonnull List<Sourced> active) {
        List<AbilityModifier> out = new ArrayList<>(active.size());
        for (Sourced s : active) out.add(s.modifier());
        return out;
    }

    @Nonnull
    private static List<AbilityModifier> modifiersOf(@Nonnull List<Sourced> active,
                                                     @Nonnull Set<ModifierSource> included) {
        List<AbilityModifier> out = new ArrayList<>(active.size());
        for (Sourced s : active) {
            if (included.contains(s.source())) out.add(s.modifier());
        }
        return out;
    }
}
