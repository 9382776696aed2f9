// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue;

import com.eltavan.common.dialogue.schema.NpcDialogue;
import com.eltavan.common.dialogue.state.DialogueMemories;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One open conversation: who talks (store, ref, player), to which NPC, in which dialogue, with the per-open payloads
 * mods captured (see {@link DialoguePayloads}) and the player's memories.
 */
public class DialogueContext {

    private final NpcDialogue dialogue;
    private final Store<EntityStore> store;
    private final Ref<EntityStore> ref;
    private final Player player;
    @Nullable private final PlayerRef playerRef;
    @Nullable private final String npcId;
    private final Map<Class<?>, Object> payloads;
    private final DialogueMemories.Flags flags;

    public DialogueContext(@Nonnull NpcDialogue dialogue, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull Player player, @Nullable PlayerRef playerRef,
                           @Nullable String npcId, @Nonnull Map<Class<?>, Object> payloads,
                           @Nonnull DialogueMemories.Flags flags) {
        this.dialogue = dialogue;
        this.store = store;
        this.ref = ref;
        this.player = player;
        this.playerRef = playerRef;
        this.npcId = npcId;
        this.payloads = Map.copyOf(payloads);
        this.flags = flags;
    }

    /** The same open, for another node and option (the context actions run in). */
    protected DialogueContext(@Nonnull DialogueContext other) {
        this(other.dialogue, other.store, other.ref, other.player, other.playerRef, other.npcId, other.payloads,
                other.flags);
    }

    @Nonnull public NpcDialogue dialogue() { return dialogue; }
    @Nonnull public Store<EntityStore> store() { return store; }
    @Nonnull public Ref<EntityStore> ref() { return ref; }
    @Nonnull public Player player() { return player; }
    @Nullable public PlayerRef playerRef() { return playerRef; }
    @Nullable public String npcId() { return npcId; }
    @Nonnull public DialogueMemories.Flags flags() { return flags; }

    /** The payload a mod captured for this open, or null. */
    @Nullable
    public <P> P payload(@Nonnull Class<P> type) {
        Object p = payloads.get(type);
        return type.isInstance(p) ? type.cast(p) : null;
    }
}
