// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.effect.buff;

/** Who a timed buff applies to: the one player, or everyone on the server. */
public enum BuffScope {
    PERSONAL,
    SERVER
}
