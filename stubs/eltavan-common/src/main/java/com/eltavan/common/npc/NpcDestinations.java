// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc;

import com.eltavan.common.dialogue.DialogueContext;
import com.eltavan.common.dialogue.DialogueEngine;
import com.eltavan.common.dialogue.DialoguePage;
import com.eltavan.common.dialogue.asset.DialogueAssetStore;
import com.eltavan.common.dialogue.schema.NpcDialogue;
import com.eltavan.common.objectives.questlist.NpcQuestPages;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationContext;
import com.eltavan.common.ui.route.DestinationType;
import com.eltavan.common.ui.route.Destinations;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The destinations an NPC opens: a conversation ({@value #DIALOGUE}) or its quest list ({@value #QUESTS}). */
public final class NpcDestinations {

    public static final String DIALOGUE = "Zig_NpcDialogue";
    public static final String QUESTS = "Zig_NpcQuests";

    /** Opens a dialogue by id, on behalf of the NPC the context names. */
    public static final class Dialogue extends Destination {
        public static final BuilderCodec<Dialogue> CODEC = BuilderCodec.builder(Dialogue.class, Dialogue::new)
                .append(new KeyedCodec<>("Dialogue", Codec.STRING, false), (d, v) -> d.dialogue = v, d -> d.dialogue).add()
                .build();

        @Nullable private String dialogue;

        public Dialogue() {}

        @Nonnull
        public static Dialogue of(@Nullable String dialogueId) {
            Dialogue d = new Dialogue();
            d.dialogue = dialogueId;
            return d;
        }

        @Nullable public String getDialogue() { return dialogue; }
    }

    /** Opens the quest list of an NPC id (the context's NPC when blank). */
    public static final class Quests extends Destination {
        public static final BuilderCodec<Quests> CODEC = BuilderCodec.builder(Quests.class, Quests::new)
                .append(new KeyedCodec<>("Npc", Codec.STRING, false), (d, v) -> d.npc = v, d -> d.npc).add()
                .build();

        @Nullable private String npc;

        public Quests() {}

        @Nonnull
        public static Quests of(@Nullable String npcId) {
            Quests q = new Quests();
            q.npc = npcId;
            return q;
        }

        @Nullable public String getNpc() { return npc; }
    }

    /** Registers both destination types (done when the library's progression defaults start; idempotent). */
    public static void register() {
        Destinations.register("EltavanCommon", DestinationType.of(DIALOGUE, Dialogue.class, Dialogue.CODEC,
                NpcDestinations::openDialogue));
        Destinations.register("EltavanCommon", DestinationType.of(QUESTS, Quests.class, Quests.CODEC,
                (d, ctx) -> {
                    String npc = d.getNpc() != null && !d.getNpc().isBlank() ? d.getNpc().trim() : ctx.npcId();
                    return npc != null && NpcQuestPages.open(npc, ctx.store(), ctx.playerReference(), ctx.player());
                }));
    }

    private NpcDestinations() {}

    private static boolean openDialogue(@Nonnull Dialogue d, @Nonnull DestinationContext ctx) {
        NpcDialogue dialogue = DialogueAssetStore.getInstance().dialogue(d.getDialogue());
        if (dialogue == null) return false;
        DialogueEngine engine = DialogueEngine.shared();
        DialogueContext conversation = engine.open(ctx.store(), ctx.playerReference(), ctx.player(), dialogue,
                ctx.npcId());
        String node = engine.start(conversation);
        System.out.println("[dialogue] " + d.getDialogue() + " opened at " + node + " for " + ctx.playerReference());
        if (node == null || ctx.playerRef() == null) return false;
        ctx.player().getPageManager().openCustomPage(ctx.playerReference(), ctx.store(),
                new DialoguePage(ctx.playerRef(), conversation, node));
        return true;
    }
}
