package com.eltavan.mmoskilltree.integration.stations;

import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.rpgstations.api.RpgStationsApi;
import com.eltavan.rpgstations.api.StationContribution;
import com.eltavan.rpgstations.api.StationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Content-authoring diagnostic for the station bridge. Inspects every station's contributions and
 * flags {@code mmoskilltree:} placements that cannot award anything:
 * <ul>
 *   <li>a {@code mmoskilltree:} channel other than {@code mmoskilltree:skill_xp}</li>
 *   <li>a {@code skill_xp} placement with no {@code Param}</li>
 *   <li>a {@code skill_xp} placement whose {@code Param} names a skill id the registry does not
 *       know</li>
 * </ul>
 *
 * <p>Returns an empty list when the rpgstations plugin is absent.
 */
final class StationBridgeValidator {

    private static final String DOMAIN = "station_bridge";
    private static final String MMO_NAMESPACE = "mmoskilltree:";

    private StationBridgeValidator() {}

    @Nonnull
    static List<Finding> validate() {
        List<Finding> findings = new ArrayList<>();
        // Without rpgstations loaded the API below cannot be used, so the check returns an empty
        // list before touching it.
        if (!RpgStationsBridge.isPresent()) {
            return findings;
        }
        SkillRegistry registry = SkillRegistry.getInstance();
        for (StationView view : RpgStationsApi.get().stations()) {
            for (StationContribution c : view.contributions()) {
                // Null entries in a station's contribution list are skipped rather than reported.
                if (c == null) continue;
                checkContribution(view.id(), c, registry, findings);
            }
        }
        return findings;
    }

    private static void checkContribution(@Nonnull String stationId, @Nonnull StationContribution c,
            @Nonnull SkillRegistry registry, @Nonnull List<Finding> out) {
        String channel = c.channel();
        if (channel == null || channel.isBlank()) return;
        // Matching is case-insensitive and ignores surrounding whitespace, so "
        // MMOSkillTree:Skill_XP " counts as skill_xp; the warning still quotes the channel as
        // written.
        String normalized = channel.trim().toLowerCase(Locale.ROOT);
        if (!normalized.startsWith(MMO_NAMESPACE)) {
            // Channels outside this mod's namespace are not this bridge's concern.
            return;
        }
        // Any other channel under this namespace gets one warning and no further checks, since its
        // Param has no defined meaning here.
        if (!"mmoskilltree:skill_xp".equals(normalized)) {
            out.add(Finding.warning(DOMAIN, "UNKNOWN_MMO_CHANNEL",
                "Station '" + stationId + "' posts to unknown channel '" + channel
                + "' - the only channel this bridge declares is mmoskilltree:skill_xp",
                stationId));
            return;
        }
        String skillId = c.param();
        // A blank Param is treated the same as a missing one.
        if (skillId == null || skillId.isBlank()) {
            out.add(Finding.warning(DOMAIN, "MISSING_XP_SKILL",
                "Station '" + stationId + "' posts mmoskilltree:skill_xp"
                + " with no Param - that Param carries the skill id to credit",
                stationId));
            return;
        }
        // The skill id is passed to the registry untrimmed and with its original case, unlike the
        // channel.
        if (!registry.isKnownSkill(skillId)) {
            out.add(Finding.warning(DOMAIN, "UNKNOWN_XP_SKILL",
                "Station '" + stationId + "' awards unknown skill '" + skillId + "'",
                stationId));
        }
    }
}
