package com.eltavan.mmoskilltree.achievement;

import com.eltavan.mmoskilltree.content.objective.MatchMode;
import com.eltavan.mmoskilltree.content.objective.ObjectiveSpec;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One criterion inside an achievement: an objective spec with trigger, target
 * and amount, plus a per-criterion display string.
 *
 * <p>{@link #index} is the position within the parent achievement's criteria
 * list; the progress key defaults to it when no explicit key is given.
 */
public class AchievementCriterion {

    /** Typed, evaluable objective spec used for matching. */
    @Nonnull
    private final ObjectiveSpec spec;

    /**
     * Optional i18n key for localized per-criterion text. Null/blank = literal
     * {@link #displayText} renders as-is.
     */
    @Nullable
    private final String textKey;
    /**
     * This text is shown as it is whenever textKey is null.
     */
    private final String displayText;
    /**
     * The position in the parent achievement's criteria list. It also serves as the fallback
     * progress key.
     */
    private final int index;
    @Nonnull
    private final String progressKey;

    /** Convenience constructor. */
    public AchievementCriterion(@Nonnull ObjectiveType triggerType,
                                @Nonnull String target,
                                @Nonnull MatchMode matchMode,
                                @Nullable String qualifier,
                                long requiredAmount,
                                @Nonnull String displayText,
                                int index) {
        // Building the spec inline means the criterion has no localisation key and no explicit
        // progress key.
        this(new ObjectiveSpec(triggerType, target, matchMode, qualifier, requiredAmount), null, displayText, index);
    }

    /** Localized-text constructor without an explicit progress key (it falls back to the index). */
    public AchievementCriterion(@Nonnull ObjectiveSpec spec, @Nullable String textKey,
                                @Nonnull String displayText, int index) {
        this(spec, textKey, displayText, index, null);
    }

    /**
     * @param progressKey the store key this criterion persists under.
     *                    Null/blank derives it from the index.
     */
    public AchievementCriterion(@Nonnull ObjectiveSpec spec, @Nullable String textKey,
                                @Nonnull String displayText, int index,
                                @Nullable String progressKey) {
        this.spec = spec;
        // A blank key is normalised to null, so callers only need to check for null.
        this.textKey = (textKey == null || textKey.isBlank()) ? null : textKey;
        this.displayText = displayText;
        this.index = index;
        // When no key is given, the index becomes the key; index 2 gives "2". Note that this is
        // just the bare index, not the "id#N" form produced by criterionKey.
        this.progressKey = (progressKey == null || progressKey.isBlank())
                ? Integer.toString(index) : progressKey;
    }

    @Nonnull
    public ObjectiveSpec spec() {
        return spec;
    }

    @Nullable
    public String getTextKey() {
        return textKey;
    }

    @Nonnull
    public ObjectiveType getTriggerType() {
        return spec.type();
    }

    @Nonnull
    public String getTarget() {
        return spec.target();
    }

    @Nonnull
    public MatchMode getMatchMode() {
        return spec.matchMode();
    }

    @Nullable
    public String getQualifier() {
        return spec.qualifier();
    }

    @Nonnull
    public MatchMode getQualifierMatchMode() {
        return spec.qualifierMatchMode();
    }

    public long getRequiredAmount() {
        return spec.amount();
    }

    @Nonnull
    public String getDisplayText() {
        return displayText;
    }

    public int getIndex() {
        return index;
    }

    @Nonnull
    public String progressKey() {
        return progressKey;
    }
}
