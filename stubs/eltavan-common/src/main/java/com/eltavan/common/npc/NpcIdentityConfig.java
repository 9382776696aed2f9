// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc;

public final class NpcIdentityConfig {
}
