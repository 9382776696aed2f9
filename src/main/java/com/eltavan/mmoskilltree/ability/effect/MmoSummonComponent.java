package com.eltavan.mmoskilltree.ability.effect;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tags an entity as a player-summoned minion owned by a specific player.
 *
 * <p>Carries the owner's UUID, the id of the summoning ability (empty when none) and the
 * skills the summon's XP is credited to.
 */
public final class MmoSummonComponent implements Component<EntityStore> {

    @Nullable private final UUID ownerUuid;
    @Nonnull private final String abilityId;
    @Nonnull private final List<String> xpSkills;

    // No-arg constructor: an ownerless component with an empty ability id and no XP skills.
    public MmoSummonComponent() {
        this.ownerUuid = null;
        this.abilityId = "";
        this.xpSkills = List.of();
    }

    public MmoSummonComponent(@Nullable UUID ownerUuid, @Nonnull String abilityId, @Nonnull List<String> xpSkills) {
        this.ownerUuid = ownerUuid;
        this.abilityId = abilityId;
        // The list is copied into an immutable one, so later changes to the caller's list do not
        // reach the component; a null element makes List.copyOf throw.
        this.xpSkills = List.copyOf(xpSkills);
    }

    @Nullable public UUID getOwnerUuid() { return ownerUuid; }
    @Nonnull public String getAbilityId() { return abilityId; }
    @Nonnull public List<String> getXpSkills() { return xpSkills; }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // The skill list is an immutable copy, so sharing it across clones is safe.
        return new MmoSummonComponent(ownerUuid, abilityId, xpSkills);
    }

    @Nonnull
    public static ComponentType<EntityStore, MmoSummonComponent> getComponentType() {
        return MMOSkillTreePlugin.getInstance().getSummonComponentType();
    }
}
