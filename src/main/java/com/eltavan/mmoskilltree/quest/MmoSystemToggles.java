package com.eltavan.mmoskilltree.quest;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.progress.runtime.ProgressionSystem;
import com.eltavan.common.progress.runtime.ProgressionSystemGate;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.config.SkillConfig;

import javax.annotation.Nonnull;

// MMO's progression system-toggle gate. Resolves through the subject's player ref against the config's
// quests-enabled / achievements-enabled flags.
public final class MmoSystemToggles implements ProgressionSystemGate {

    /** The single MMO instance. */
    public static final MmoSystemToggles INSTANCE = new MmoSystemToggles();

    private MmoSystemToggles() {}

    /** The quest system reads the quests-enabled flag; every other system reads the achievements-enabled flag. */
    @Override
    public boolean enabled(@Nonnull ProgressionSystem system, @Nonnull Subject subject) {
        // The player ref may be null when the subject carries none; the config lookups receive it
        // as is.
        PlayerRef player = subject.handleAs(PlayerRef.class);
        SkillConfig config = SkillConfig.getInstance();
        // Only QUEST reads the quests flag; every other system value, including any added later,
        // falls through to the achievements flag.
        return system == ProgressionSystem.QUEST ? config.isQuestsEnabledFor(player) : config.isAchievementsEnabledFor(player);
    }
}
