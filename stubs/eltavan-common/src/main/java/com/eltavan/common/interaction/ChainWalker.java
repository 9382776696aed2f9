// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.CollectorTag;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Walks the interaction graph of a root (a RootInteraction id, or a single Interaction id) through the
 * interactions' own {@code walk}, bounded by depth and node count. A cycle, a cap or a throwing step ends the
 * walk; the nodes reached so far are kept. The walk runs with no live context.
 */
public final class ChainWalker {

    private ChainWalker() {}

    @Nonnull
    public static ChainWalk walk(@Nullable String rootId, @Nonnull InteractionType type, int maxDepth, int maxNodes) {
        ChainWalk.Builder out = ChainWalk.builder(rootId);
        if (rootId == null || rootId.isBlank()) return out.rootResolved(false).build();
        String[] steps;
        RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
        if (root != null) {
            steps = root.getInteractionIds();
        } else if (Interaction.getAssetMap().getAsset(rootId) != null) {
            steps = new String[] {rootId};
        } else {
            return out.rootResolved(false).build();
        }
        Walker walker = new Walker(out, maxDepth, maxNodes);
        try {
            for (String id : steps) {
                Interaction step = id == null ? null : Interaction.getAssetMap().getAsset(id);
                if (step == null) {
                    if (!walker.add(new ChainNode(id, null, 0, "Root"))) break;
                    continue;
                }
                if (walker.visit("Root", step)) break;
            }
        } catch (RuntimeException e) {
            out.abortReason(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return out.build();
    }

    private static final class Walker implements Collector {
        private final ChainWalk.Builder out;
        private final int maxDepth;
        private final int maxNodes;
        private final Deque<String> path = new ArrayDeque<>();

        Walker(ChainWalk.Builder out, int maxDepth, int maxNodes) {
            this.out = out;
            this.maxDepth = maxDepth;
            this.maxNodes = maxNodes;
        }

        /** Records a node; false when the node cap is reached. */
        boolean add(ChainNode node) {
            if (out.nodeCount() >= maxNodes) {
                out.nodeLimitExceeded(true);
                return false;
            }
            out.node(node);
            return true;
        }

        /** Visits a top-level step and its subtree; true when the walk ended. */
        boolean visit(String tag, Interaction step) {
            if (collect(tag, step)) return true;
            into(null, step);
            try {
                return step.walk(this, null);
            } finally {
                outof();
            }
        }

        private boolean collect(String tag, Interaction interaction) {
            int depth = path.size();
            ChainNode node = new ChainNode(interaction.getId(), interaction, depth, tag);
            if (interaction.getId() != null && path.contains(interaction.getId())) {
                out.cycleAt(node);
                return true;
            }
            if (depth > maxDepth) {
                out.depthExceeded(true);
                return true;
            }
            return !add(node);
        }

        @Override
        public boolean collect(CollectorTag tag, InteractionContext context, Interaction interaction) {
            return collect(String.valueOf(tag), interaction);
        }

        @Override
        public void into(InteractionContext context, Interaction interaction) {
            path.push(String.valueOf(interaction.getId()));
        }

        @Override
        public void outof() {
            path.pop();
        }
    }
}
