// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.style;

/** How an option is drawn: a neutral line, an accepting one (take, complete) or a declining one. */
public enum DialogueOptionStyle {
    NEUTRAL,
    ACCEPT,
    DECLINE
}
