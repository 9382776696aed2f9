package com.eltavan.mmoskilltree.dialogue;

import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.mmoskilltree.data.SkillComponent;

import javax.annotation.Nullable;

/**
 * MMOSkillTree's per-open dialogue payload: the player's quest store and skill component, captured when a conversation
 * opens. The quest store is {@code null} when the player has none.
 */
public record MmoDialoguePayload(@Nullable ZigProgressComponent quests, @Nullable SkillComponent skills) {}
