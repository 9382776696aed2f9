package com.eltavan.mmoskilltree.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.ui.toast.RewardToastLines;
import com.eltavan.common.ui.toast.ToastKind;
import com.eltavan.common.ui.toast.ToastLine;
import com.eltavan.common.ui.toast.ToastSpec;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.pages.render.RewardListRenderer;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base for this plugin's custom pages: adds reward-toast helpers over {@link com.eltavan.common.ui.toast.ToastablePage}.
 */
public abstract class ToastablePage<T> extends com.eltavan.common.ui.toast.ToastablePage<T> {

    /**
     * Only subclasses construct this class. The arguments are handed unchanged to the common base
     * class.
     */
    protected ToastablePage(@Nonnull PlayerRef playerRef,
                            @Nonnull CustomPageLifetime lifetime,
                            @Nonnull BuilderCodec<T> eventDataCodec) {
        super(playerRef, lifetime, eventDataCodec);
    }

    /** The locale used by these pages. */
    @Nonnull
    protected String lang() {
        // Always returns "en". Subclasses override this to use a different locale.
        return "en";
    }

    /** Show a reward toast whose lines are rendered from the given rewards. */
    protected void showRewardToast(@Nonnull Message headline, @Nullable SkillComponent skills,
                                   @Nonnull List<RewardSpec> rewards) {
        // The renderer builds the lines from the skill component, which may be null, together with
        // the reward specs.
        showRewardRows(headline, RewardListRenderer.toastLines(skills, rewards));
    }

    /** Show a reward toast from pre-built lines, capped with a "more rewards" line. */
    protected void showRewardToast(@Nonnull Message headline, @Nonnull List<ToastLine> lines) {
        // Lines beyond the cap are folded into a single line produced by moreRewards.
        showRewardRows(headline, RewardToastLines.cap(lines, RewardListRenderer::moreRewards));
    }

    /** Shared tail: shows the lines as a {@code REWARD} toast. */
    private void showRewardRows(@Nonnull Message headline, @Nonnull List<ToastLine> rows) {
        showToast(ToastSpec.of(ToastKind.REWARD, headline).withLines(rows));
    }
}
