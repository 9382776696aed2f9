package com.eltavan.mmoskilltree.quest;

import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.asset.QuestAxisRow;
import com.eltavan.common.quest.asset.QuestEnumeratorRegistry;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This mod's quest-objective axis enumerators, advertised to the shared quest editor so a node-objective target picks
 * from a real value instead of a free string field.
 *
 * <p>{@link #SOURCE_SKILLS} lists every skill; {@link #SOURCE_LISTABLE_SKILLS} lists only the listable skills.
 *
 * <p>Both enumerators accept an optional {@code Category} filter, authored like {@code "Category=Combat"}, to narrow
 * the picker to one skill category.
 */
public final class MmoQuestAxes {

    private MmoQuestAxes() {}

    /** The source id of the axis over every skill. */
    public static final String SOURCE_SKILLS = "mmoskilltree:skills";

    /** The source id of the axis over the listable skills only. */
    public static final String SOURCE_LISTABLE_SKILLS = "mmoskilltree:listable_skills";

    /** The optional category filter key on a source value, {@code "Category=Combat"}. */
    private static final String FILTER_CATEGORY = "Category";

    /** The {@link ProgressionRuntime#questAxes()} instance we last registered into, so {@link #register()} re-wires onto a
     *  rebuilt registry rather than holding a stale one. */
    private static volatile QuestEnumeratorRegistry registeredInto;

    /** Registers the axes if needed and returns the shared quest axis registry. */
    @Nonnull
    public static QuestEnumeratorRegistry registry() {
        // Registering on every read keeps the axes present after a registry rebuild.
        register();
        return ProgressionRuntime.questAxes();
    }

    /** Idempotent; re-runs after the registry is rebuilt so the axes stay live. */
    public static void register() {
        QuestEnumeratorRegistry qa = ProgressionRuntime.questAxes();
        // Identity comparison: a rebuilt registry is a new instance and triggers re-registration;
        // the same one returns early.
        if (qa == registeredInto) return;
        ProgressionRuntime.registrar("MMOSkillTree")
                .questAxis(SOURCE_SKILLS, filter -> rows(
                        SkillRegistry.getInstance().allSkillIds(), filter))
                .questAxis(SOURCE_LISTABLE_SKILLS, filter -> rows(
                        SkillRegistry.getInstance().listableSkillIds(), filter));
        // Recorded only after both axes are registered, so an exception above leaves the next call
        // to retry.
        registeredInto = qa;
    }

    /**
     * Apply an optional {@code "Category=X"} filter, then project to rows. With no filter the whole list is returned.
     */
    @Nonnull
    private static List<QuestAxisRow> rows(@Nonnull List<String> ids, @Nonnull Map<String, String> filter) {
        String cat = filter.get(FILTER_CATEGORY);
        // With no usable filter the caller's list is projected unchanged, in its original order.
        List<String> out = ids;
        if (cat != null && !cat.isBlank()) {
            // Uppercase the Category token only; membership is checked case-insensitively.
            List<String> inCat = SkillRegistry.getInstance().allSkillIdsByCategory(
                    cat.trim().toUpperCase(Locale.ROOT));
            List<String> filtered = new ArrayList<>();
            for (String id : ids) {
                // Keeps the source list's order and spelling; only membership is taken from the
                // category list.
                if (containsIgnoreCase(inCat, id)) filtered.add(id);
            }
            out = filtered;
        }
        List<QuestAxisRow> rows = new ArrayList<>(out.size());
        // Null and blank ids are dropped in both the filtered and unfiltered paths.
        for (String id : out) if (id != null && !id.isBlank()) rows.add(QuestAxisRow.of(id));
        return rows;
    }

    /** Case-insensitive membership. */
    private static boolean containsIgnoreCase(@Nonnull List<String> ids, @Nonnull String needle) {
        for (String id : ids) if (id != null && id.equalsIgnoreCase(needle)) return true;
        return false;
    }
}
