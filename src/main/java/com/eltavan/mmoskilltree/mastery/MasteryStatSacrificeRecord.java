/*
 * Ties one stat sacrifice to a track id and a node id, so it can be found again by the node it
 * came from. Unlike MasteryStatSacrifice, the constructor stores stat and amount as given, without
 * upper-casing or clamping.
 */
package com.eltavan.mmoskilltree.mastery;

import javax.annotation.Nonnull;

/**
 * A stat sacrifice recorded for one mastery node of one track. Pure data.
 */
public final class MasteryStatSacrificeRecord {

    @Nonnull
    public final String trackId;
    @Nonnull
    public final String nodeId;
    @Nonnull
    public final String stat;
    @Nonnull
    public final MasteryStatSacrifice.Mode mode;
    public final int amount;

    public MasteryStatSacrificeRecord(@Nonnull String trackId, @Nonnull String nodeId,
                                      @Nonnull String stat, @Nonnull MasteryStatSacrifice.Mode mode,
                                      int amount) {
        this.trackId = trackId;
        this.nodeId = nodeId;
        this.stat = stat;
        this.mode = mode;
        this.amount = amount;
    }

    /**
     * Both ids must match exactly, with case counted.
     */
    public boolean matches(@Nonnull String trackId, @Nonnull String nodeId) {
        return this.trackId.equals(trackId) && this.nodeId.equals(nodeId);
    }
}
