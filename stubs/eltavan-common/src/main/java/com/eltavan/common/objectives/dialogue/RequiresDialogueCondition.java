// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.dialogue;

import com.eltavan.common.dialogue.DialogueContext;
import com.eltavan.common.dialogue.DialogueEngine;
import com.eltavan.common.dialogue.type.DialogueCondition;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.progress.runtime.ProgressionGates;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * The {@code RequiresDialogue} condition type: {@code {"Type": "RequiresDialogue", "Requires": {gate}}} holds when
 * the talker passes the gate.
 */
public final class RequiresDialogueCondition {

    public static final String TYPE = "RequiresDialogue";

    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private RequiresDialogueCondition() {}

    /** Registers the condition type with the shared dialogue engine (once). */
    public static void register() {
        if (REGISTERED.compareAndSet(false, true)) {
            DialogueEngine.registerConditionShared("EltavanCommon", TYPE, Block.class, Block.CODEC);
        }
    }

    /** One guard: the gate the talker must pass. */
    public static final class Block extends DialogueCondition {

        public static final BuilderCodec<Block> CODEC = BuilderCodec.builder(Block.class, Block::new)
                .append(new KeyedCodec<>("Requires", GateSpec.CODEC, false), (b, v) -> b.requires = v,
                        b -> b.requires).add()
                .build();

        private GateSpec requires = GateSpec.OPEN;

        public Block() {
        }

        public Block(@Nonnull GateSpec requires) {
            this.requires = requires;
        }

        @Nonnull
        public GateSpec getRequires() {
            return requires == null ? GateSpec.OPEN : requires;
        }

        /** A talker the engine cannot make a subject of passes only an empty gate. */
        @Override
        public boolean test(@Nonnull DialogueContext ctx) {
            GateSpec gate = getRequires();
            if (gate.isEmpty()) return true;
            Subject subject = DialogueEngine.shared().subject(ctx);
            return subject != null && ProgressionGates.evaluator().passes(subject, gate);
        }
    }
}
