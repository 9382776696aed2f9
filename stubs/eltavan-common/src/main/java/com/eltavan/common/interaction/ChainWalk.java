// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The result of walking a root's interaction graph: the nodes reached in walk order, and why it stopped early. */
public final class ChainWalk {

    @Nullable private final String rootId;
    private final boolean rootResolved;
    private final List<ChainNode> nodes;
    @Nullable private final ChainNode cycleAt;
    private final boolean depthExceeded;
    private final boolean nodeLimitExceeded;
    @Nullable private final String abortReason;

    private ChainWalk(Builder b) {
        this.rootId = b.rootId;
        this.rootResolved = b.rootResolved;
        this.nodes = Collections.unmodifiableList(new ArrayList<>(b.nodes));
        this.cycleAt = b.cycleAt;
        this.depthExceeded = b.depthExceeded;
        this.nodeLimitExceeded = b.nodeLimitExceeded;
        this.abortReason = b.abortReason;
    }

    @Nonnull
    public static Builder builder(@Nullable String rootId) {
        return new Builder(rootId);
    }

    @Nullable public String rootId() { return rootId; }
    public boolean rootResolved() { return rootResolved; }
    @Nonnull public List<ChainNode> nodes() { return nodes; }
    @Nullable public ChainNode cycleAt() { return cycleAt; }
    public boolean cycleDetected() { return cycleAt != null; }
    public boolean depthExceeded() { return depthExceeded; }
    public boolean nodeLimitExceeded() { return nodeLimitExceeded; }
    public boolean aborted() { return abortReason != null; }
    @Nullable public String abortReason() { return abortReason; }

    /** The interactions of the reached nodes that are of that type, in walk order. */
    @Nonnull
    public <T> List<T> nodesOfType(@Nonnull Class<T> type) {
        List<T> out = new ArrayList<>();
        for (ChainNode n : nodes) {
            if (type.isInstance(n.interaction())) out.add(type.cast(n.interaction()));
        }
        return out;
    }

    public static final class Builder {
        private final String rootId;
        private boolean rootResolved = true;
        private final List<ChainNode> nodes = new ArrayList<>();
        private ChainNode cycleAt;
        private boolean depthExceeded;
        private boolean nodeLimitExceeded;
        private String abortReason;

        private Builder(String rootId) {
            this.rootId = rootId;
        }

        public Builder rootResolved(boolean v) { rootResolved = v; return this; }
        public Builder node(@Nonnull ChainNode n) { nodes.add(n); return this; }
        public Builder cycleAt(@Nullable ChainNode n) { cycleAt = n; return this; }
        public Builder depthExceeded(boolean v) { depthExceeded = v; return this; }
        public Builder nodeLimitExceeded(boolean v) { nodeLimitExceeded = v; return this; }
        public Builder abortReason(@Nullable String v) { abortReason = v; return this; }

        int nodeCount() { return nodes.size(); }

        @Nonnull
        public ChainWalk build() {
            return new ChainWalk(this);
        }
    }
}
