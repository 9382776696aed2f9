// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.effect.grid;

import com.google.gson.JsonObject;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** JSON bodies for runtime-generated entity effects. */
public final class EffectBodies {

    private EffectBodies() {}

    /**
     * An effect body that modifies damage: under {@code channel} (e.g. {@code OutgoingDamage}) one entry per
     * root damage cause, each {@code {"CalculationType": calculationType, "Amount": amount}}. The effect shows
     * no icon unless {@code visible}.
     */
    @Nonnull
    public static JsonObject damageModifiers(@Nonnull String channel, @Nonnull List<String> causes,
                                             @Nonnull String calculationType, double amount,
                                             @Nullable String comment, boolean visible) {
        JsonObject body = new JsonObject();
        if (comment != null && !comment.isEmpty()) body.addProperty("_comment", comment);
        JsonObject perCause = new JsonObject();
        for (String cause : causes) {
            JsonObject mod = new JsonObject();
            mod.addProperty("CalculationType", calculationType);
            mod.addProperty("Amount", amount);
            perCause.add(cause, mod);
        }
        body.add(channel, perCause);
        body.addProperty("Invisible", !visible);
        return body;
    }
}
