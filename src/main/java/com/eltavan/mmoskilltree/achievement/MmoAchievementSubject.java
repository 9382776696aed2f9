package com.eltavan.mmoskilltree.achievement;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.SubjectHandle;
import com.eltavan.mmoskilltree.quest.MmoQuestSubject;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The live part of a player when an achievement is judged or granted: the
 * achievement record, the entity handles and the skill data.
 *
 * <p>Carried inside a {@link Subject} as its handle; {@link #facet} exposes the
 * pieces and the providers built over them.
 */
public record MmoAchievementSubject(@Nonnull ZigProgressComponent achievements,
                                    @Nullable Store<EntityStore> store,
                                    @Nullable Ref<EntityStore> ref,
                                    @Nullable PlayerRef playerRef,
                                    @Nullable Player player,
                                    @Nullable SkillComponent skills)
        implements SubjectHandle, Subject.HandleFacets {

    /**
     * The facets an achievement requirement or reward may ask for: the handles
     * this record holds, a {@link GateSubject} and a {@link MmoQuestSubject} built
     * over them. Any other type gives null.
     */
    @Nullable
    @Override
    public Object facet(@Nonnull Class<?> type) {
        // Types are compared by exact class, not assignability, so subclasses or interfaces of
        // these types get null.
        if (type == ZigProgressComponent.class) {
            return achievements;
        }
        if (type == Player.class) {
            return player;
        }
        if (type == PlayerRef.class) {
            return playerRef;
        }
        // A new GateSubject is built on every request. Callers should not expect the same instance
        // twice.
        if (type == GateSubject.class) {
            return GateSubject.builder(skills)
                    .progress(achievements)
                    .player(player)
                    .playerRef(playerRef)
                    .build();
        }
        // The quest view is built with no possession provider.
        if (type == MmoQuestSubject.class) {
            return MmoQuestSubject.live(achievements, store, ref, player, skills,
                    MmoQuestSubject.NO_POSSESSION);
        }
        return null;
    }

    /** The placeholder identity for a call with no {@link PlayerRef} (see {@link #toSubject}). */
    private static final UUID ANONYMOUS = new UUID(0L, 0L);

    /** A DETACHED bundle: only the achievement data, no entity handles or skills. */
    @Nonnull
    public static MmoAchievementSubject of(@Nonnull ZigProgressComponent achievements) {
        return new MmoAchievementSubject(achievements, null, null, null, null, null);
    }

    /**
     * A LIVE bundle for an online player. Resolves the {@link PlayerRef} from
     * {@code (store, ref)} when both are given and the ref is valid.
     */
    @Nonnull
    public static MmoAchievementSubject live(@Nonnull ZigProgressComponent achievements,
                                             @Nullable Store<EntityStore> store,
                                             @Nullable Ref<EntityStore> ref,
                                             @Nullable Player player,
                                             @Nullable SkillComponent skills) {
        // PlayerRef stays null when the ref is missing or no longer valid. The bundle then behaves
        // as detached for MmoAchievementCall.current().
        PlayerRef playerRef = (store != null && ref != null && ref.isValid())
                ? PlayerAccess.playerRef(store, ref) : null;
        return new MmoAchievementSubject(achievements, store, ref, playerRef, player, skills);
    }

    /** This bundle with a different skill side. */
    @Nonnull
    public MmoAchievementSubject withSkills(@Nullable SkillComponent other) {
        return new MmoAchievementSubject(achievements, store, ref, playerRef, player, other);
    }

    /**
     * The achievement domain's {@link Subject} for this bundle, built fresh on each
     * call. Without a {@link PlayerRef} the id is the all-zero placeholder and the
     * name is empty.
     */
    @Nonnull
    public Subject toSubject() {
        UUID id = playerRef != null ? playerRef.getUuid() : ANONYMOUS;
        String name = playerRef != null ? playerRef.getUsername() : "";
        // The UUID is guarded again here, because a PlayerRef may return a null UUID.
        return new Subject(id == null ? ANONYMOUS : id, name, this);
    }

    /** This bundle carried by the subject, or null for a detached or foreign one. */
    @Nullable
    public static MmoAchievementSubject of(@Nullable Subject subject) {
        // Null when the subject carries another handle type or none at all.
        return subject == null ? null : subject.handleAs(MmoAchievementSubject.class);
    }

    /**
     * The player's persistent achievement record off the subject. Null for a
     * subject that does not carry this bundle.
     */
    @Nullable
    public static ZigProgressComponent componentOf(@Nullable Subject subject) {
        MmoAchievementSubject mmo = of(subject);
        return mmo == null ? null : mmo.achievements();
    }
}
