// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction.type;

import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.entity.InteractionContext;

import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/** Runs an interaction's body and sets the interaction's state from it: true finishes, false or a throw fails. */
public final class InteractionOutcome {

    private static final Logger LOG = Logger.getLogger(InteractionOutcome.class.getName());

    private InteractionOutcome() {}

    /** Runs {@code body}; returns whether it succeeded. A throw is logged under {@code typeName}. */
    public static boolean guard(@Nonnull InteractionContext ctx, @Nonnull String typeName, @Nonnull BooleanSupplier body) {
        boolean ok;
        try {
            ok = body.getAsBoolean();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, typeName + " failed", e);
            ok = false;
        }
        ctx.getState().state = ok ? InteractionState.Finished : InteractionState.Failed;
        return ok;
    }
}
