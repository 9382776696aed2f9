// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.leaderboard.statboard;

public final class StatSplit {
}
