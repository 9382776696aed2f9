package com.eltavan.mmoskilltree.quest;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.progress.runtime.ProgressionSubjectSource;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.achievement.MmoAchievementSubject;
import com.eltavan.mmoskilltree.data.SkillComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This mod's answer to "who is this progression check about, and where do its objective counters live?".
 *
 * <p>A ref becomes a subject by reading the progress component and the skill component off the entity and wrapping
 * them in {@link MmoQuestSubject} or {@link MmoAchievementSubject}. Holds no player state of its own; every call
 * re-reads off the ref it was handed.
 */
public final class MmoProgressionSubjects implements ProgressionSubjectSource {

    public static final MmoProgressionSubjects INSTANCE = new MmoProgressionSubjects();

    private MmoProgressionSubjects() {}

    @Override
    @Nullable
    public Subject questSubject(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef) {
        // Without a progress component there is nothing to count against, so the entity is not a
        // subject.
        ZigProgressComponent quests = peek(store, entityRef, ZigProgressComponent.TYPE);
        if (quests == null) return null;
        // Player may be null here; the subject and possession probe are built from whatever was
        // found.
        Player player = playerOf(store, entityRef);
        return MmoQuestSubject.live(quests, store, entityRef, player,
                peek(store, entityRef, SkillComponent.TYPE),
                QuestService.possessionProbeFor(player)).toSubject();
    }

    @Override
    @Nullable
    public Subject achievementSubject(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef) {
        // Achievement subjects are gated on the same progress component as quests.
        ZigProgressComponent quests = peek(store, entityRef, ZigProgressComponent.TYPE);
        if (quests == null) return null;
        return MmoAchievementSubject.live(quests, store, entityRef, playerOf(store, entityRef),
                peek(store, entityRef, SkillComponent.TYPE)).toSubject();
    }

    /**
     * Any lookup failure reads as an absent component, so subject building never throws from here.
     */
    @Nullable
    private static <T extends Component<EntityStore>> T peek(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull ComponentType<EntityStore, T> type) {
        try {
            return MMOSkillTreePlugin.getInstance().players().peekComponent(store, ref, type);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns null for non-player entities or a failing store read.
     */
    @Nullable
    private static Player playerOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        try {
            return store.getComponent(ref, Player.getComponentType());
        } catch (Throwable e) {
            return null;
        }
    }
}
