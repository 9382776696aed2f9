// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue;

import com.eltavan.common.dialogue.schema.DialogueNode;
import com.eltavan.common.dialogue.schema.DialogueOption;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An open conversation on screen: the node's line and the options whose conditions hold, one button each. Choosing
 * one runs it through the {@link DialogueEngine}; the page moves to the next node, or closes when the conversation
 * ends and the option opened no other page.
 */
public final class DialoguePage extends InteractiveCustomUIPage<DialoguePage.Data> {

    static final String TEMPLATE = "Pages/ZigDialogue.ui";

    private final DialogueContext conversation;
    private String node;

    public DialoguePage(@Nonnull PlayerRef playerRef, @Nonnull DialogueContext conversation, @Nonnull String node) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, Data.CODEC);
        this.conversation = conversation;
        this.node = node;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        cmd.append(TEMPLATE);
        DialogueNode n = conversation.dialogue().getNode(node);
        cmd.set("#Line.TextSpans", n == null ? Message.raw("") : text(n.getTextKey(), n.getText()));
        List<DialogueOption> all = n == null ? List.of() : n.getOptions();
        List<DialogueOption> visible = DialogueEngine.shared().visibleOptions(conversation, node);
        int shown = 0;
        for (int i = 0; i < all.size(); i++) {
            DialogueOption o = all.get(i);
            if (!visible.contains(o)) continue;
            String sel = "#Options[" + shown++ + "]";
            cmd.append("#Options", "Common/ZigDialogueOption.ui");
            cmd.set(sel + " #Text.TextSpans", text(o.getTextKey(), o.getText()));
            events.addEventBinding(CustomUIEventBindingType.Activating, sel,
                    EventData.of("Action", "choose").append("Index", String.valueOf(i)), false);
        }
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "close"), false);
    }

    @Nonnull
    private static Message text(@Nullable String key, @Nullable String raw) {
        return key != null ? Message.translation(key) : Message.raw(raw == null ? "" : raw);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Data data) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        if (!"choose".equals(data.action) || data.index == null) {
            player.getPageManager().setPage(ref, store, Page.None);
            return;
        }
        DialogueEngine.Step step;
        try {
            step = DialogueEngine.shared().choose(conversation, node, Integer.parseInt(data.index.trim()));
        } catch (NumberFormatException e) {
            step = null;
        }
        if (step == null) return;
        if (step.nextNode() != null) {
            node = step.nextNode();
            player.getPageManager().openCustomPage(ref, store, this);
        } else if (player.getPageManager().getCustomPage() == this) {
            player.getPageManager().setPage(ref, store, Page.None);
        }
    }

    /** Event payload. */
    static final class Data {
        String action;
        String index;

        static final BuilderCodec<Data> CODEC = BuilderCodec.builder(Data.class, Data::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (d, v, ex) -> d.action = v, (d, ex) -> d.action).add()
                .append(new KeyedCodec<>("Index", Codec.STRING), (d, v, ex) -> d.index = v, (d, ex) -> d.index).add()
                .build();
    }
}
