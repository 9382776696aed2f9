package com.eltavan.mmoskilltree.quest;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.dialogue.state.DialogueMemories;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.SubjectHandle;

import java.util.UUID;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MMO's {@link SubjectHandle} — a concrete {@link ZigProgressComponent} plus the optional live handles. Bound in-world
 * ({@link #live}) the store/ref/player handles are real and possession is read from {@link #possession}; offline
 * ({@link #saved}) it carries only the component and profile handles, with no possession. {@link #toSubject()} is the
 * uuid-bearing view that {@link #of(Subject)} resolves back to this handle.
 */
public record MmoQuestSubject(@Nonnull ZigProgressComponent quests,
                              @Nullable Store<EntityStore> store,
                              @Nullable Ref<EntityStore> ref,
                              @Nullable PlayerRef playerRef,
                              @Nullable Player player,
                              @Nullable SkillComponent skills,
                              @Nonnull BiPredicate<String, Integer> possession) implements SubjectHandle, Subject.HandleFacets, DialogueMemories.SubjectHandles {

    /// Serves this subject's handles one facet at a time, by type; {@code null} for an unsupported type.
    @Override
    @Nullable
    public Object facet(@Nonnull Class<?> type) {
        if (type == ZigProgressComponent.class) {
            return quests;
        }
        if (type == Player.class) {
            return player;
        }
        if (type == PlayerRef.class) {
            return playerRef;
        }
        if (type == GateSubject.class) {
            // A fresh GateSubject view over this subject's skills, progress and player handles.
            return GateSubject.builder(skills).progress(quests).player(player).playerRef(playerRef).build();
        }
        // Any other facet type yields null rather than failing, so callers must treat null as "not
        // available on this subject".
        return null;
    }

    /**
     * All-zero id that toSubject() uses when no player ref is bound; several offline handles can
     * share this one identity.
     */
    private static final java.util.UUID ANONYMOUS = new java.util.UUID(0L, 0L);

    /** No live inventory — possession reads absent for everything. */
    public static final BiPredicate<String, Integer> NO_POSSESSION = (itemId, min) -> false;

    @Nonnull
    public static MmoQuestSubject of(@Nonnull ZigProgressComponent quests) {
        // Progress-only handle: no store, ref, player or skills, and every possession query
        // answers false.
        return of(quests, NO_POSSESSION);
    }

    @Nonnull
    public static MmoQuestSubject of(@Nonnull ZigProgressComponent quests, @Nonnull BiPredicate<String, Integer> possession) {
        return new MmoQuestSubject(quests, null, null, null, null, null, possession);
    }

    /** Bound in-world: live handles + the caller's possession read. The player ref is resolved from {@code store} and
     *  {@code ref} only when both are present and the ref is valid. */
    @Nonnull
    public static MmoQuestSubject live(@Nonnull ZigProgressComponent quests, @Nullable Store<EntityStore> store,
                                       @Nullable Ref<EntityStore> ref, @Nullable Player player,
                                       @Nullable SkillComponent skills,
                                       @Nonnull BiPredicate<String, Integer> possession) {
        // The player ref is derived here instead of being passed in, so an invalid or half-bound
        // ref leaves it null and toSubject() falls back to the anonymous id.
        PlayerRef playerRef = (store != null && ref != null && ref.isValid()) ? PlayerAccess.playerRef(store, ref) : null;
        return new MmoQuestSubject(quests, store, ref, playerRef, player, skills, possession);
    }

    /** Offline: component + profile handles, no store/ref and no possession (absent). */
    @Nonnull
    public static MmoQuestSubject saved(@Nonnull ZigProgressComponent quests, @Nullable PlayerRef playerRef,
                                        @Nullable Player player, @Nullable SkillComponent skills) {
        // Offline handles always read possession as absent, so item checks against a saved subject
        // never pass.
        return new MmoQuestSubject(quests, null, null, playerRef, player, skills, NO_POSSESSION);
    }

    /** New possession snapshot (e.g. a rebuilt page's fresh inventory read). */
    @Nonnull
    public MmoQuestSubject withPossession(@Nonnull BiPredicate<String, Integer> other) {
        // Only possession changes; every other handle is carried over, so the copy stays bound to
        // the same player.
        return new MmoQuestSubject(quests, store, ref, playerRef, player, skills, other);
    }

    /** New live skill component. */
    @Nonnull
    public MmoQuestSubject withSkills(@Nullable SkillComponent other) {
        return new MmoQuestSubject(quests, store, ref, playerRef, player, other, possession);
    }

    /**
     * The grantee's subject view with this handle attached. Without a player ref the identity is the all-zero
     * anonymous id and an empty name.
     */
    @Nonnull
    public Subject toSubject() {
        // Id and name are both keyed off playerRef, so a player-only handle without a ref still
        // reads as anonymous.
        java.util.UUID id = playerRef != null ? playerRef.getUuid() : ANONYMOUS;
        String name = playerRef != null ? playerRef.getUsername() : "";
        return new Subject(id, name, this);
    }

    /** This grantee's subject handle for {@code subject} (null-safe — null for a wrong/absent handle set). */
    @Nullable
    public static MmoQuestSubject of(@Nullable Subject subject) {
        // Resolves only when the subject's attached handle is an MmoQuestSubject; a subject built
        // with other handles gives null.
        return subject == null ? null : subject.handleAs(MmoQuestSubject.class);
    }

    /** The grantee's quest component for {@code subject}, or null when {@link #of(Subject)} resolves nothing. */
    @Nullable
    public static ZigProgressComponent componentOf(@Nullable Subject subject) {
        MmoQuestSubject mmo = of(subject);
        return mmo == null ? null : mmo.quests();
    }
}
