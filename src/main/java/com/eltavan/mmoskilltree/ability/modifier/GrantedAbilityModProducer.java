package com.eltavan.mmoskilltree.ability.modifier;

import com.eltavan.mmoskilltree.ability.cast.AbilitySpec;
import com.eltavan.mmoskilltree.asset.type.AbilityModAsset;
import com.eltavan.mmoskilltree.data.SkillComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Emits the modifiers of every ability mod the player has been granted ({@link SkillComponent#grantedAbilityModIds}) whose
 * target ability matches the base ability's id (case-insensitive). Unstamped {@code ADD_STEP} modifiers are re-emitted with the
 * granting mod's id as their source; all other modifiers are passed through unchanged. Mod ids that do not resolve in
 * {@link AbilityModCatalog} are skipped.
 */
public final class GrantedAbilityModProducer implements AbilityModifierService.ModifierProducer {

    @Override
    @Nonnull
    public List<AbilityModifier> produce(@Nonnull SkillComponent skills, @Nonnull AbilitySpec base,
                                         @Nonnull ModifierContext ctx) {
        Set<String> grantedIds = skills.grantedAbilityModIds;
        if (grantedIds == null || grantedIds.isEmpty()) {
            // Returns the shared immutable empty list, which callers must not modify.
            return Collections.emptyList(); // nothing granted -> the shared immutable empty list, no allocation.
        }
        List<AbilityModifier> emitted = new ArrayList<>();
        for (String modId : grantedIds) {
            AbilityModAsset asset = AbilityModCatalog.getInstance().get(modId);
            // Unknown mod ids are skipped without a log. Matching is case-insensitive on the base
            // ability id.
            if (asset == null || !asset.getTargetAbility().equalsIgnoreCase(base.id())) {
                continue;
            }
            for (AbilityModifier m : asset.getModifiers()) {
                // The rebuilt ADD_STEP carries only the target ability, anchor, payload and
                // source. Any other fields of the original, such as a combat target or skill
                // target, are not copied.
                if (m.shape == AbilityModifier.Shape.ADD_STEP && m.sourceId == null
                        && m.stepPayload != null && m.insertAnchor != null) {
                    // Stamp the granting mod's id as the ADD_STEP's source.
                    emitted.add(AbilityModifier.addStep(base.id(), m.insertAnchor, m.stepPayload, asset.getId()).build());
                } else {
                    // An already-stamped ADD_STEP keeps its own sourceId, and non-ADD_STEP
                    // modifiers are emitted as the same instance.
                    emitted.add(m);
                }
            }
        }
        return emitted;
    }

}
