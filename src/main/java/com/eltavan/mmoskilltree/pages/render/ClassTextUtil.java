package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.classes.ClassAdvancement;
import com.eltavan.mmoskilltree.classes.ClassDefinition;
import com.eltavan.mmoskilltree.i18n.LocalizedText;
import com.eltavan.mmoskilltree.i18n.Msg;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolved Message accessors for class / advancement display strings.
 */
public final class ClassTextUtil {

    private ClassTextUtil() {
    }

    /** Display name of a class: {@code class.<id>.name}, else the raw id. */
    @Nonnull
    public static Message classNameMsg(@Nonnull ClassDefinition def) {
        // The raw id is passed as the fallback too; the null check below covers a null result
        // anyway, so the name is never null.
        Message n = LocalizedText.resolveMsg(null, "class." + def.getId() + ".name", def.getId());
        return n != null ? n : Msg.raw(def.getId());
    }

    /** Flavor line ({@code class.<id>.flavor}), else null. */
    @Nullable
    public static Message classFlavorMsg(@Nonnull ClassDefinition def) {
        // Null when no flavor line is defined, so callers can skip the line entirely.
        return LocalizedText.resolveMsg(null, "class." + def.getId() + ".flavor", null);
    }

    /**
     * Longer class description ({@code class.<id>.desc}), else null.
     */
    @Nullable
    public static Message classDescMsg(@Nonnull ClassDefinition def) {
        return LocalizedText.resolveMsg(null, "class." + def.getId() + ".desc", null);
    }

    /** Display name of an advancement: {@code class.<id>.<advId>.name}, else the id. */
    @Nonnull
    public static Message advNameMsg(@Nonnull String classId, @Nonnull ClassAdvancement adv) {
        // Advancement keys are nested under the class id, so the same advancement id in two
        // classes can carry different names.
        Message n = LocalizedText.resolveMsg(null, "class." + classId + "." + adv.getId() + ".name", adv.getId());
        return n != null ? n : Msg.raw(adv.getId());
    }

    /**
     * Advancement flavor line (class.<classId>.<advId>.flavor), else null.
     */
    @Nullable
    public static Message advFlavorMsg(@Nonnull String classId, @Nonnull ClassAdvancement adv) {
        return LocalizedText.resolveMsg(null, "class." + classId + "." + adv.getId() + ".flavor", null);
    }
}
