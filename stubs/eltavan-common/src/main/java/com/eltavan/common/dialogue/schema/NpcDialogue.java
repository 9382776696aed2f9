// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.schema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One conversation ({@code Server/EltavanCommon/Dialogues/<id>.json}): the NPC it belongs to, how it starts, and its
 * nodes by id in authored order (the first node is the entry when no start beat names one).
 */
public final class NpcDialogue {

    private final String id;
    @Nullable private final String npcId;
    private final DialogueStart start;
    private final Map<String, DialogueNode> nodes;

    public NpcDialogue(@Nonnull String id, @Nullable String npcId, @Nonnull DialogueStart start,
                       @Nonnull Map<String, DialogueNode> nodes) {
        this.id = id;
        this.npcId = npcId;
        this.start = start;
        this.nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));
    }

    @Nonnull public String getId() { return id; }
    @Nullable public String getNpcId() { return npcId; }
    @Nonnull public DialogueStart getStart() { return start; }
    @Nonnull public Map<String, DialogueNode> getNodes() { return nodes; }

    @Nullable
    public DialogueNode getNode(@Nullable String nodeId) {
        return nodeId == null ? null : nodes.get(nodeId);
    }

    /** The first authored node, or null for a dialogue with none. */
    @Nullable
    public String entryNodeId() {
        return nodes.isEmpty() ? null : nodes.keySet().iterator().next();
    }
}
