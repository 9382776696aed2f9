package com.eltavan.mmoskilltree.pages.render;

import com.eltavan.common.encounter.asset.EncounterBindingAsset;
import com.eltavan.common.encounter.asset.EncounterBindingConfig;
import com.eltavan.common.icon.IconSpec;
import com.eltavan.common.icon.Portraits;
import com.eltavan.common.inventory.ItemIds;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.runtime.ProgressionIconSource;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.classes.ClassDefinition;
import com.eltavan.mmoskilltree.config.ClassesConfig;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.TargetNameResolver;
import com.eltavan.mmoskilltree.skill.SkillLevelChannels;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link ProgressionIconSource} for MMO objectives: turns an objective's authored kind and named
 * target into an {@link IconSpec}.
 *
 * <p>Skill kinds ({@code REACH_LEVEL}/{@code GAIN_XP}) use the skill's icon, {@code STAT_THRESHOLD} the
 * icon of the channel's skill, {@code ABILITY_CAST} the ability asset's icon, {@code CLASS_SELECTED} the
 * class icon, and the encounter kinds the encounter's map marker texture. A {@code TURN_IN} with no
 * named target uses the role portrait of its turn-in lock id. Every other kind gets no icon.</p>
 */
public final class MmoObjectiveIcons implements ProgressionIconSource {

    public static final MmoObjectiveIcons INSTANCE = new MmoObjectiveIcons();

    /** Texture root for map-marker icons. */
    static final String MAP_MARKER_ROOT = "UI/WorldMap/MapMarkers/";

    /** Reserved turn-in lock id meaning the opening giver; it gets no portrait. */
    private static final String GIVER_SENTINEL = "giver";

    private MmoObjectiveIcons() {}

    @Nullable
    @Override
    public IconSpec objectiveIcon(@Nonnull String contentId, @Nonnull ObjectiveDef objective) {
        // An unparseable authored kind yields null, so the objective has no icon.
        ObjectiveType type = ObjectiveType.fromString(objective.authoredKind());
        // An unrecognized kind has no icon.
        if (type == null) return null;
        String target = objective.namedTarget();
        // A blank target has no icon, except TURN_IN, which uses its turn-in lock id's portrait.
        if (target.isBlank()) {
            return type == ObjectiveType.TURN_IN ? hostPortrait(objective.turnInLockId()) : null;
        }
        String id = target.trim();
        return switch (type) {
            // A "total" target has no single skill, so no icon is shown.
            case REACH_LEVEL, GAIN_XP -> TargetNameResolver.isTotal(id) ? null
                : itemOrNull(RewardIconResolver.iconForSkill(id));
            // The target names a level channel; it resolves to its skill's icon.
            case STAT_THRESHOLD -> itemOrNull(levelChannelIcon(id));
            case ABILITY_CAST -> itemOrNull(abilityIcon(id));
            case CLASS_SELECTED -> itemOrNull(classIcon(id));
            // Encounter icons are textures, not items, so they skip the item existence check.
            case ENCOUNTER_DEFEATED, ENCOUNTER_ATTEMPT, ENCOUNTER_PHASE,
                 ENCOUNTER_FEAT -> encounterIcon(id);
            default -> null;
        };
    }

    /**
     * The map-marker texture for an encounter, or null when the encounter has no binding row or its
     * discovery shows no map marker.
     */
    @Nullable
    static IconSpec encounterIcon(@Nonnull String encounterId) {
        EncounterBindingAsset row = EncounterBindingConfig.getInstance().forEncounter(encounterId);
        EncounterBindingAsset.Discovery discovery = row == null ? null : row.getDiscovery();
        // A marker is used only when the discovery turns the map marker on. The texture path is
        // the root plus the marker name.
        return discovery != null && discovery.mapMarker()
            ? IconSpec.ofTexture(MAP_MARKER_ROOT + discovery.markerIcon())
            : null;
    }

    /**
     * The role portrait for a TURN_IN host, or null when the id is blank or is the reserved
     * {@link #GIVER_SENTINEL}.
     */
    @Nullable
    private static IconSpec hostPortrait(@Nullable String npcId) {
        if (npcId == null || npcId.isBlank()) return null;
        String id = npcId.trim();
        // The sentinel is matched case-insensitively after trimming.
        if (GIVER_SENTINEL.equalsIgnoreCase(id)) return null;
        return Portraits.forRole(id);
    }

    /** The icon id for a level channel's skill, or null when the channel maps to no skill. */
    @Nullable
    private static String levelChannelIcon(@Nonnull String channelId) {
        String skillId = SkillLevelChannels.skillIdOf(channelId);
        return skillId == null || skillId.isBlank() ? null
            : RewardIconResolver.iconForSkill(skillId);
    }

    /** The icon id for a class, or null for an unknown class. */
    @Nullable
    private static String classIcon(@Nonnull String classId) {
        ClassDefinition def = ClassesConfig.getInstance().getClassById(classId);
        return def == null ? null : def.getIcon();
    }

    /**
     * The icon id from the ability asset's identity, or null when the ability is unknown, has no
     * identity, or its icon is blank.
     */
    @Nullable
    private static String abilityIcon(@Nonnull String abilityId) {
        AbilityAsset asset = AbilityCatalog.getInstance().getAbility(abilityId);
        if (asset == null || asset.getIdentity() == null) return null;
        String icon = asset.getIdentity().getIcon();
        return icon == null || icon.isBlank() ? null : icon;
    }

    /** Wraps an item id in an item {@link IconSpec} only when the item exists; otherwise null. */
    @Nullable
    private static IconSpec itemOrNull(@Nullable String itemId) {
        // An item that does not exist gives no icon, not a broken item icon.
        return ItemIds.exists(itemId) ? IconSpec.ofItem(itemId) : null;
    }
}
