package com.eltavan.mmoskilltree.achievement;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.progress.ConventionKeys;
import com.eltavan.mmoskilltree.i18n.LocalizedText;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.i18n.TemplateArgs;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves an achievement's display text — title and description. The authored key
 * is tried first, then the convention key derived from the achievement id, then the
 * authored text; template args are expanded from the achievement's required amount
 * and target.
 */
public final class AchievementTextUtil {

    private AchievementTextUtil() {
    }

    /** The title as a {@link Message}: convention-key (or authored override) first, authored name text as the last resort. */
    @Nonnull
    public static Message titleMsg(@Nonnull AchievementDefinition def) {
        Object[] args = TemplateArgs.expandMsg(
                def.getTitleArgs(), def.getRequiredAmount(), def.getTarget());
        // Lookup order is authored key, then the convention key from the id, then the authored
        // name.
        Message m = LocalizedText.resolveFormatMsg(def.getTitleKey(),
                ConventionKeys.achievementTitle(def.getId()), def.getDisplayName(), args);
        // When no text resolves, the display name is sent raw so a title is always produced.
        return m != null ? m : Msg.raw(def.getDisplayName());
    }

    /** The description as a {@link Message}; may be null. */
    @Nullable
    public static Message descMsg(@Nonnull AchievementDefinition def) {
        Object[] args = TemplateArgs.expandMsg(
                def.getDescriptionArgs(), def.getRequiredAmount(), def.getTarget());
        // Unlike the title, no raw fallback is applied, so a null result passes straight through.
        return LocalizedText.resolveFormatMsg(def.getDescriptionKey(),
                ConventionKeys.achievementDescription(def.getId()), def.getDescription(), args);
    }

    /**
     * The title for an id that may have no local definition — the local definition's
     * title first, the shared runtime's title second, the raw id last.
     */
    @Nonnull
    public static Message titleMsg(@Nonnull String achievementId,
                                   @Nullable AchievementDefinition def, @Nullable Achievement shared) {
        // A local definition wins even when a shared runtime is also given.
        if (def != null) return titleMsg(def);
        Message title = (shared == null) ? null : shared.text().title();
        return title != null ? title : Msg.raw(achievementId);
    }
}
