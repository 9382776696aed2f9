// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Builds the quest and achievement subjects for an entity, or null when the entity keeps no progress. */
public interface ProgressionSubjectSource {

    @Nullable
    Subject questSubject(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef);

    @Nullable
    Subject achievementSubject(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef);
}
