package com.eltavan.mmoskilltree.ability.modifier;

import com.eltavan.mmoskilltree.asset.type.AbilityModAsset;
import com.eltavan.mmoskilltree.data.SkillComponent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Maintains a player's <b>granted ability-mod set</b>
 * ({@link SkillComponent#grantedAbilityModIds}): ability-mod ids added by a grant
 * rather than contributed by a claimed skill reward.
 *
 * <p>Keeps the membership, the queries over it, and the grant/revoke operations in
 * one place. Mutates the component directly; ids are stored lowercase.</p>
 */
public final class AbilityModGrants {

    private AbilityModGrants() {}

    /** Adds a granted ability-mod id. Returns false if already granted. */
    public static boolean grant(@Nonnull SkillComponent skills, @Nonnull String modId) {
        // Lazily creates the set so a component whose set was never initialised can still be
        // granted to; later reads then see a concurrent key set.
        ensureSet(skills);
        // Lowercasing makes "Foo" and "foo" the same grant, so a second grant differing only in
        // case returns false.
        return skills.grantedAbilityModIds.add(modId.toLowerCase(Locale.ROOT));
    }

    /** Removes a granted ability-mod id. Returns false if it was not granted. */
    public static boolean revoke(@Nonnull SkillComponent skills, @Nonnull String modId) {
        ensureSet(skills);
        // The id is lowercased the same way as in grant, so revoke matches regardless of the
        // caller's casing.
        return skills.grantedAbilityModIds.remove(modId.toLowerCase(Locale.ROOT));
    }

    /** Read-only view (defensive copy) of the granted ability-mod ids. */
    @Nonnull
    public static Set<String> granted(@Nonnull SkillComponent skills) {
        ensureSet(skills);
        // Copying before wrapping means later grants or revokes do not show up in a view already
        // handed out.
        return Collections.unmodifiableSet(new HashSet<>(skills.grantedAbilityModIds));
    }

    /**
     * Whether a currently granted ability-mod contributes {@code abilityId} through a
     * {@code TRIGGER} modifier: either the modifier's own {@link AbilityModifier#targetAbilityId}
     * is {@code abilityId}, or the modifier is unscoped and the mod's target ability is
     * {@code abilityId}. Reads the mods' data from {@link AbilityModCatalog}.
     */
    public static boolean contributesAbilityViaTrigger(@Nonnull SkillComponent skills, @Nonnull String abilityId) {
        // A null set is treated as empty here rather than created, so this query never mutates the
        // component.
        if (skills.grantedAbilityModIds == null || skills.grantedAbilityModIds.isEmpty()) return false;
        String want = abilityId.toLowerCase(Locale.ROOT);
        AbilityModCatalog catalog = AbilityModCatalog.getInstance();
        for (String modId : skills.grantedAbilityModIds) {
            // Ids are looked up as stored, that is lowercase; an id with no loaded mod is skipped
            // rather than failing the query.
            AbilityModAsset asset = catalog.get(modId);
            if (asset == null) continue; // no loaded mod for this id
            for (AbilityModifier m : asset.getModifiers()) {
                if (m.shape != AbilityModifier.Shape.TRIGGER) continue;
                // A scoped modifier decides alone: when its target differs, the mod's own target
                // ability is not consulted.
                if (m.targetAbilityId != null) {
                    if (m.targetAbilityId.equalsIgnoreCase(want)) return true;
                } else if (asset.getTargetAbility().equalsIgnoreCase(want)) {
                    // Unscoped modifier: falls back to the mod's own target ability.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether {@code modifier} is, by identity, one of the modifiers of a currently
     * granted ability-mod.
     */
    public static boolean isGrantSourced(@Nonnull SkillComponent skills, @Nonnull AbilityModifier modifier) {
        // Like the trigger query, a null set reads as no grants and is not created.
        if (skills.grantedAbilityModIds == null || skills.grantedAbilityModIds.isEmpty()) return false;
        AbilityModCatalog catalog = AbilityModCatalog.getInstance();
        for (String modId : skills.grantedAbilityModIds) {
            AbilityModAsset asset = catalog.get(modId);
            if (asset == null) continue;
            for (AbilityModifier owned : asset.getModifiers()) {
                // An equal modifier from a claimed reward is not counted; only the very instance
                // held by a granted mod's asset matches.
                if (owned == modifier) return true; // identity, not equality
            }
        }
        return false;
    }

    /**
     * Called before every mutation or copy so those paths never see a null set.
     */
    private static void ensureSet(@Nonnull SkillComponent skills) {
        if (skills.grantedAbilityModIds == null) {
            skills.grantedAbilityModIds = ConcurrentHashMap.newKeySet();
        }
    }
}
