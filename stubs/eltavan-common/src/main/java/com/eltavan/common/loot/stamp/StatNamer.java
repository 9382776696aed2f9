// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.stamp;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Names a stamped stat line for the stats a mod owns; null for any other stat. */
public interface StatNamer {

    @Nullable
    Message name(@Nonnull String statId, double points);
}
