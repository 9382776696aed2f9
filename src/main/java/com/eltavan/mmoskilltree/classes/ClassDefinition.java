package com.eltavan.mmoskilltree.classes;

import com.eltavan.common.progress.gate.GateSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A selectable player class.
 *
 * <p>A class can grant any combination of the grant knobs in {@link ClassGrants} (skill XP
 * multipliers, ability/mastery/skill-reward allow/deny, passive perks, starting items, starting
 * mastery nodes, class quests) but is not required to configure all of them.
 */
public final class ClassDefinition {

    private final String id;
    @Nullable private final String icon;
    /** Theme colour, e.g. {@code "#6fcf6f"}. */
    @Nullable private final String color;
    @Nonnull private final GateSpec unlockRequirements;
    /** Optional per-class switch policy; may be null. */
    @Nullable private final SwitchPolicy switchPolicy;
    @Nonnull private final ClassGrants baseGrants;
    @Nonnull private final List<ClassAdvancement> advancements;

    public ClassDefinition(@Nonnull String id,
                           @Nullable String icon,
                           @Nullable String color,
                           @Nonnull GateSpec unlockRequirements,
                           @Nullable SwitchPolicy switchPolicy,
                           @Nonnull ClassGrants baseGrants,
                           @Nonnull List<ClassAdvancement> advancements) {
        this.id = id;
        this.icon = icon;
        this.color = color;
        this.unlockRequirements = unlockRequirements;
        this.switchPolicy = switchPolicy;
        this.baseGrants = baseGrants;
        // The list is copied before it is wrapped, so later changes to the caller's list never
        // reach this definition, and getAdvancements cannot be used to change it.
        this.advancements = Collections.unmodifiableList(new ArrayList<>(advancements));
    }

    @Nonnull public String getId() { return id; }
    @Nullable public String getIcon() { return icon; }
    @Nullable public String getColor() { return color; }
    @Nonnull public GateSpec getUnlockRequirements() { return unlockRequirements; }
    @Nullable public SwitchPolicy getSwitchPolicy() { return switchPolicy; }
    @Nonnull public ClassGrants getBaseGrants() { return baseGrants; }
    @Nonnull public List<ClassAdvancement> getAdvancements() { return advancements; }

    /**
     * Ids are compared ignoring case, so "Knight" finds an advancement stored as "knight".
     */
    @Nullable
    public ClassAdvancement getAdvancement(@Nonnull String advancementId) {
        // This is a linear scan in list order, so on a case-insensitive duplicate id the earlier
        // advancement wins. It returns null when nothing matches, including when the list is
        // empty.
        for (ClassAdvancement adv : advancements) {
            if (adv.getId().equalsIgnoreCase(advancementId)) return adv;
        }
        return null;
    }
}
