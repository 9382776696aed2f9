// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.type;

import com.eltavan.common.dialogue.DialogueContext;

import javax.annotation.Nonnull;

/** A guard on an option or a start beat; every condition must hold for it to show or run. */
public abstract class DialogueCondition {

    public abstract boolean test(@Nonnull DialogueContext ctx);
}
