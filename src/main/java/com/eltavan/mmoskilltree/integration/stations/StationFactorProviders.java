package com.eltavan.mmoskilltree.integration.stations;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.rpgstations.api.FactorContext;
import com.eltavan.rpgstations.api.FactorRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registers this bridge's aggregate factor providers with rpgstations.
 *
 * <p>{@code mmoskilltree:station_luck} sums the player's luck chance, resolved through
 * {@link SkillTreeService#resolveLuckChance}, over a set of skills: the skills named in the
 * factor's {@code param}, or otherwise every skill named by the station's
 * {@code mmoskilltree:skill_xp} contributions.
 */
final class StationFactorProviders {

    private StationFactorProviders() {}

    static void registerAll(@Nonnull FactorRegistry factors) {
        factors.register("mmoskilltree:station_luck", StationFactorProviders::resolveStationLuck);
    }

    private static double resolveStationLuck(@Nonnull FactorContext ctx, @Nullable String param) {
        SkillComponent skills = resolveSkills(ctx);
        // A player without a loaded SkillComponent contributes no luck rather than failing the
        // roll.
        if (skills == null) return 0.0;
        Store<EntityStore> store = ctx.store();
        Ref<EntityStore> ref = resolveRef(ctx);
        // resolveSkills already rejected a null store or ref, but the ref is resolved again here,
        // so it is checked again before use.
        if (store == null || ref == null) return 0.0;

        double sum = 0.0;
        // The same skill id listed twice in param is summed twice, e.g. "mining,mining" doubles
        // mining's luck.
        for (String skillId : skillIdsFor(ctx, param)) {
            sum += SkillTreeService.resolveLuckChance(store, ref, skills, skillId);
        }
        return sum;
    }

    /**
     * A comma-separated {@code param} names the skills to resolve against; a missing or blank
     * param (or one with no non-empty entries) falls back to the params of the station's
     * {@code mmoskilltree:skill_xp} contributions.
     */
    @Nonnull
    private static List<String> skillIdsFor(@Nonnull FactorContext ctx, @Nullable String param) {
        if (param == null || param.isBlank()) {
            // With no explicit param, the skills come from the station's own skill_xp placements.
            return ctx.contributionParams("mmoskilltree:skill_xp");
        }
        List<String> out = new ArrayList<>();
        // Entries are trimmed and empties dropped: " mining, ,woodcutting," yields [mining,
        // woodcutting].
        for (String part : param.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
        // A param made only of commas or spaces falls back the same way a blank param does.
        return out.isEmpty() ? ctx.contributionParams("mmoskilltree:skill_xp") : out;
    }

    @Nullable
    private static Ref<EntityStore> resolveRef(@Nonnull FactorContext ctx) {
        PlayerRef playerRef = ctx.playerRef();
        if (playerRef == null) return null;
        Ref<EntityStore> ref = playerRef.getReference();
        // A stale ref is treated like no ref, so callers never act on an entity that is no longer
        // valid.
        return (ref != null && ref.isValid()) ? ref : null;
    }

    @Nullable
    private static SkillComponent resolveSkills(@Nonnull FactorContext ctx) {
        Store<EntityStore> store = ctx.store();
        Ref<EntityStore> ref = resolveRef(ctx);
        if (store == null || ref == null) return null;
        // peekComponent is used, so the lookup only reads the component and returns null when none
        // is present.
        return MMOSkillTreePlugin.getInstance().players().peekComponent(store, ref, SkillComponent.TYPE);
    }
}
