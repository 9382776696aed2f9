// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.route;

/** The kind of content a destination opens, used to pick an icon or a verb for it. */
public enum DestinationKind {
    BOOK,
    QUEST,
    TROPHY,
    SHOP,
    BOARD
}
