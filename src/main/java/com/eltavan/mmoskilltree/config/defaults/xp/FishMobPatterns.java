package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Name patterns that mark a mob type or an item id as a fish. They split fishing XP from combat
 * XP: a fish mob killed while a fishing integration is active is left to that integration.
 */
public final class FishMobPatterns {

    private FishMobPatterns() {}

    /** Lower-case substrings of the aquatic mob names in MobKillXpDefaults, plus "fish". */
    private static final List<String> PATTERNS = List.of(
            "fish", "minnow", "tang", "bluegill", "trout", "salmon", "piranha", "frostgill",
            "snapjaw", "eel", "trilobite", "shark", "crab", "lobster");

    public static boolean isFishMob(@Nullable String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        // Lower-casing with Locale.ROOT makes the check ignore case without depending on the
        // server's locale.
        String lower = id.toLowerCase(Locale.ROOT);
        // Any contained pattern marks the id as a fish. A short pattern such as "eel" or "tang"
        // also catches longer unrelated names, so adding one widens the fish set.
        for (String p : PATTERNS) {
            if (lower.contains(p)) {
                return true;
            }
        }
        return false;
    }
}
