// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.icon;

import javax.annotation.Nullable;

/** NPC portraits: one texture per NPC role, named after the role id. */
public final class Portraits {

    /** Folder (under the client's UI assets) holding one {@code <role>.png} per NPC role. */
    public static final String ROOT = "UI/Custom/Portraits/";

    private Portraits() {}

    /** The portrait icon of a role; null for a blank role id. */
    @Nullable
    public static IconSpec forRole(@Nullable String roleId) {
        if (roleId == null || roleId.isBlank()) return null;
        String file = roleId.trim().replaceAll("[^A-Za-z0-9_\\-]", "_");
        return IconSpec.ofTexture(ROOT + file + ".png");
    }
}
