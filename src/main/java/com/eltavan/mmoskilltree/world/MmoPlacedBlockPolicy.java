package com.eltavan.mmoskilltree.world;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.world.placed.PlacedBlockLedger;
import com.eltavan.mmoskilltree.config.LegacyOwnerFile;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * The mod's settings for the shared placed-block ledger.
 *
 * <p>The ledger itself lives in the shared library. What belongs HERE is only the mod's answers to its questions: whether to track
 * at all, whose placements are guarded, and how long an item-owned block is remembered. Those values come from
 * {@code skill-config.json}.
 */
public final class MmoPlacedBlockPolicy implements PlacedBlockLedger.Policy {

    @Override
    public boolean enabled() {
        try {
            // A config that cannot be read yet throws here, so the policy falls back to the
            // library default instead of failing the ledger's query.
            return SkillConfig.getInstance().isTrackPlacedBlocks();
        } catch (Throwable unavailable) {
            // Config not available — fall back to the library's own default rather than guess.
            return PlacedBlockLedger.Policy.DEFAULT.enabled();
        }
    }

    @Override
    public boolean guardsPlacementsBy(@Nonnull PlayerRef placer) {
        // Exemption is decided by the mod's permission rules in one place.
        try {
            // Inverted, because the permission check answers "exempt" while the ledger asks
            // "guarded"; an exempt placer's blocks go untracked.
            return !PermissionUtil.isPlacedBlockGuardExempt(placer);
        } catch (Throwable unavailable) {
            return PlacedBlockLedger.Policy.DEFAULT.guardsPlacementsBy(placer);
        }
    }

    @Override
    public int itemExpireMinutes() {
        try {
            // The value is passed through as read, with no clamping here; the ledger decides what
            // zero or a negative value means.
            return SkillConfig.getInstance().getPlacedItemExpireMinutes();
        } catch (Throwable unavailable) {
            return PlacedBlockLedger.Policy.DEFAULT.itemExpireMinutes();
        }
    }

    /**
     * Points the shared ledger at this mod.
     *
     * <p>Besides wiring the policy up, it retires the file that older versions of this mod kept the ledger in, with a notice
     * explaining where placed-block tracking went (see {@link LegacyOwnerFile}).
     */
    public static void install() {
        try {
            // The "mmoskilltree" key names this mod to the ledger; a failure is only logged, so
            // the legacy-file notice below still runs.
            PlacedBlockLedger.getInstance().setPolicy("mmoskilltree", new MmoPlacedBlockPolicy());
        } catch (Exception e) {
            SafeLog.warn("Failed to install the placed-block policy: " + e.getMessage());
        }

        // Runs whether or not tracking is switched on: a pack upgrading with the ledger disabled still has its old file on disk, and
        // deserves the same explanation as everyone else.
        LegacyOwnerFile.of("placed-blocks.json")
            .rename()
            .headline("Placed-block tracking moved to the shared library")
            .replacement("A placement is now kept on the chunk it belongs to, saved and loaded with it, and read there by XP, statistics,"
                + " quests and achievements alike, so they can never disagree about whether you put a block there yourself.\n"
                + "Two knobs remain in skill-config.json: trackPlacedBlocks and placedItemExpireMinutes.\n"
                + "Blocks placed before this upgrade are not carried over; place them again and they are remembered as usual.")
            .retire();
    }
}
