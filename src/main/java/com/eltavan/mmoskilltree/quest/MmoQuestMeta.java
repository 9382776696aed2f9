package com.eltavan.mmoskilltree.quest;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.eltavan.common.progress.asset.ContentMeta;
import com.eltavan.common.quest.asset.QuestDefinition;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This mod's own authored keys on a quest, read from this mod's namespace in the quest's open {@code Meta} bag.
 */
public final class MmoQuestMeta {

    /** The namespace this mod owns under the open {@code Meta} bag. */
    public static final String NAMESPACE = "mmoskilltree";

    /** A key that no longer has any effect; it is still recognized so it gets its own warning. */
    private static final String RETIRED_FEATURE_KEY = "Feature";

    @Nullable
    protected Boolean npcOnly;

    public static final BuilderCodec<MmoQuestMeta> CODEC = BuilderCodec.builder(MmoQuestMeta.class, MmoQuestMeta::new)
            .append(new KeyedCodec<>("NpcOnly", Codec.BOOLEAN, false),
                    (o, v) -> o.npcOnly = v, o -> o.npcOnly)
                    .documentation("Only let the quest be taken from its giver in person, never from the quest log. "
                            + "For a quest whose whole point is going to see somebody. Unauthored means it can be taken either way.")
                    .add()
            .build();

    /**
     * This mod's meta carrier over a quest, decoded through {@link ContentMeta}; every key the codec does not know is
     * warned about.
     */
    @Nullable
    public static MmoQuestMeta of(@Nonnull QuestDefinition src) {
        // May return null; callers must handle a quest with no decodable meta.
        return ContentMeta.decode(src.meta(), NAMESPACE, CODEC, key -> warnUnknownKey(src.id(), key));
    }

    /**
     * Warns about a key this mod's codec does not know. The retired {@code Feature} key gets its own message pointing
     * at its replacement instead of the generic spelling hint.
     */
    private static void warnUnknownKey(@Nonnull String questId, @Nonnull String key) {
        // Matched case-insensitively, so any casing of the retired key gets the specific message.
        if (RETIRED_FEATURE_KEY.equalsIgnoreCase(key)) {
            SafeLog.warn("Quest '" + questId + "' sets Meta." + NAMESPACE + "." + RETIRED_FEATURE_KEY
                    + ", which no longer does anything. A feature switch is authored as a top-level Requires factor instead: "
                    + "{\"Factor\": \"mmoskilltree:feature\", \"Param\": \"<feature>\", \"Min\": 1}, which hides the quest "
                    + "wherever that feature is off.");
            return;
        }
        SafeLog.warn("Quest '" + questId + "' sets '" + key + "' under Meta." + NAMESPACE
                + ", which this mod has no knob for, so it does nothing. Check the spelling against the quest Meta fields "
                + "in CONTENT_PACKS.md.");
    }

    /** The quest is offered only by its giver in person: it cannot be taken from the quest log. Unset is
     *  {@code false}. */
    public boolean isNpcOnly() {
        // Null and false both mean the quest can be taken from the log.
        return npcOnly != null && npcOnly;
    }
}
