// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.playerstats;

public final class PlayerStatsComponent {
}
