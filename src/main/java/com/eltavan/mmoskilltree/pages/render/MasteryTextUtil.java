package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.i18n.LocalizationConfig;
import com.eltavan.mmoskilltree.i18n.LocalizedText;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.mastery.MasteryNode;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Display-text fallback chains for mastery tracks and nodes.
 *
 * <p>Track title: {@code titleKey} → {@code mastery.<id>.title} → raw id. Node title:
 * {@code titleKey} → {@code mastery.<id>.title} → structural tier key {@code mastery.node.<tail>.title}
 * combined with the track title → {@code null}. Node description: {@code descriptionKey} →
 * {@code mastery.<id>.desc} → structural key {@code mastery.node.<tail>.desc} (non-global tracks) →
 * {@code null}.</p>
 */
public final class MasteryTextUtil {

    private MasteryTextUtil() {}

    /** Track title with the full fallback chain. Never null — bottom is the raw track id. */
    @Nonnull
    public static Message trackTitleMsg(@Nonnull MasteryTrack track) {
        Message m = LocalizedText.resolveMsg(track.titleKey,
            "mastery." + track.id + ".title", track.id);
        // The fallback to the raw id guards the non-null contract in case the resolver returns
        // null despite the last default.
        return m != null ? m : Msg.raw(track.id);
    }

    /** Node title with the full fallback chain, or {@code null} when nothing resolves. The combined
     *  track/tier title is used only when the tier lang key exists. */
    @Nullable
    public static Message nodeTitleMsg(@Nonnull MasteryTrack track, @Nonnull MasteryNode node) {
        // A null final default lets an unresolved node title fall through to the structural chain
        // instead of returning a raw id.
        Message v = LocalizedText.resolveMsg(node.titleKey,
            "mastery." + node.id + ".title", null);
        if (v != null) return v;
        String tail = structuralTail(node.id);
        if (tail != null) {
            String tierKey = "mastery.node." + tail + ".title";
            // The key's presence is checked first so a missing tier key never renders as the raw
            // key inside the combined title.
            if (LocalizationConfig.getInstance().hasKey(tierKey)) {
                // "{0}: {1}" — the track title then the tier.
                return Msg.tr("mastery.node_title.format",
                    trackTitleMsg(track), Msg.tr(tierKey));
            }
        }
        return null;
    }

    /** Node description with the full fallback chain, or {@code null}. The shared structural
     *  description ({@code mastery.node.<tail>.desc}) gets the track title and the skill name
     *  substituted; global tracks skip it. */
    @Nullable
    public static Message nodeDescMsg(@Nonnull MasteryTrack track, @Nonnull MasteryNode node) {
        Message v = LocalizedText.resolveMsg(node.descriptionKey,
            "mastery." + node.id + ".desc", null);
        if (v != null) return v;
        // Global tracks have no single skill to substitute, so they skip the structural
        // description.
        String tail = track.scope == MasteryTrack.Scope.GLOBAL ? null : structuralTail(node.id);
        if (tail != null) {
            String descKey = "mastery.node." + tail + ".desc";
            if (LocalizationConfig.getInstance().hasKey(descKey)) {
                // Arguments go in order: the track title, then the skill name of the track's
                // target.
                return Msg.tr(descKey, trackTitleMsg(track),
                    Messages.skillNameMsg(track.targetId));
            }
        }
        return null;
    }

    /** The part of a node id after its first underscore ({@code tree_fell_first} → {@code fell_first}),
     *  or {@code null} when there is no underscore, it leads the id, or nothing follows it. */
    @Nullable
    private static String structuralTail(@Nonnull String nodeId) {
        int us = nodeId.indexOf('_');
        // "_tail" and "tree_" both give null, and only the first underscore splits, so "a_b_c"
        // gives "b_c".
        return us > 0 && us < nodeId.length() - 1 ? nodeId.substring(us + 1) : null;
    }
}
