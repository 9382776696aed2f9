// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import com.eltavan.common.i18n.ContentKeys;
import com.eltavan.common.i18n.NativeNames;
import com.hypixel.hytale.server.core.Message;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Display names of objective targets by kind: items and blocks by their item name, creatures by their role name. */
public final class ObjectiveTargetNames {

    private ObjectiveTargetNames() {}

    /** The target's native name for this kind, or null when the kind names no game object or the target is a wildcard. */
    @Nullable
    public static Message nameOf(@Nonnull String kindId, @Nullable String target) {
        if (target == null || target.isBlank() || "*".equals(target.trim())) return null;
        return switch (kindId.trim().toUpperCase(Locale.ROOT)) {
            case "BREAK_BLOCK", "PLACE_BLOCK", "CRAFT_ITEM", "PICKUP_ITEM", "TURN_IN", "CONSUME_ITEM", "USE_ITEM",
                 "CATCH_FISH", "LOOT_RECEIVED" -> NativeNames.itemNameMsg(target.trim(), ContentKeys::known);
            case "KILL_ENTITY", "TALK_TO_NPC" -> NativeNames.entityNameMsg(target.trim());
            default -> null;
        };
    }

    /** {@link #nameOf} or the prettified id. */
    @Nonnull
    public static Message nameOrPretty(@Nonnull String kindId, @Nonnull String target) {
        Message m = nameOf(kindId, target);
        return m != null ? m : Message.raw(NativeNames.prettify(target));
    }
}
