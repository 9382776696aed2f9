// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.type;

import com.eltavan.common.ui.route.Destination;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * Something a chosen option (or a start beat) does. Each concrete class is one {@link DialogueActionType}; the built-in
 * ones are {@link OpenPage} and {@link MarkTalked}.
 */
public abstract class DialogueAction {

    /** Opens a UI destination for the talker (a quest list, a shop, ...). JSON: {@code {"Type": "OpenPage", "Target": {...}}}. */
    public static final class OpenPage extends DialogueAction {
        /** Its target is polymorphic; the dialogue reader decodes it through the destination's own type. */
        public static final BuilderCodec<OpenPage> CODEC = BuilderCodec.builder(OpenPage.class, OpenPage::new).build();

        @Nullable
        private Destination target;

        public OpenPage() {
        }

        public OpenPage(@Nullable Destination target) {
            this.target = target;
        }

        @Nullable
        public Destination getTarget() {
            return target;
        }
    }

    /** Remembers that the talker spoke to an NPC (feeds talk objectives). JSON: {@code {"Type": "MarkTalked", "Target": "npc"}}. */
    public static final class MarkTalked extends DialogueAction {
        public static final BuilderCodec<MarkTalked> CODEC = BuilderCodec.builder(MarkTalked.class, MarkTalked::new)
                .append(new KeyedCodec<>("Target", Codec.STRING, false),
                        (BiConsumer<MarkTalked, String>) (a, v) -> a.target = v, a -> a.target).add()
                .build();

        @Nullable
        String target;

        @Nullable
        public String getTarget() {
            return target;
        }
    }
}
