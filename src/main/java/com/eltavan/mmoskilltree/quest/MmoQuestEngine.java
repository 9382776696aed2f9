package com.eltavan.mmoskilltree.quest;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.progress.ObjectiveKindRegistry;
import com.eltavan.common.progress.runtime.ProgressionRegistrar;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.QuestEngine;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.ability.damage.DeployableAttribution;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.content.gate.GateFactors;
import com.eltavan.mmoskilltree.content.objective.MatchMode;
import com.eltavan.mmoskilltree.content.objective.ObjectiveSpec;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.reward.PendingRewards;
import com.eltavan.mmoskilltree.event.MmoMomentReactions;
import com.eltavan.mmoskilltree.pages.render.MmoObjectiveIcons;
import com.eltavan.mmoskilltree.player.ProgressPersistence;
import com.eltavan.mmoskilltree.skill.SkillLevelChannels;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This mod's one seam into the shared quest runtime.
 *
 * <p>Registers the {@code REACH_LEVEL} objective kind (plus its {@code STAT_THRESHOLD} alias) and every non-built-in
 * {@link ObjectiveType}, then wires this mod's hooks (factors, icons, possession, inventory, subjects, scope, gates,
 * kill and completion qualifiers) into the shared registrar.
 */
public final class MmoQuestEngine {

    /** How many quests a player can track at once; the active-quest limit is {@link SkillConfig#getMaxActiveQuests()}. */
    public static final int MAX_TRACKED = 5;

    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private MmoQuestEngine() {}

    /** Idempotent. */
    public static void register() {
        // compareAndSet makes only the first caller run registration, even under concurrent calls;
        // a failure part-way through is not retried.
        if (!REGISTERED.compareAndSet(false, true)) return;
        ObjectiveKindRegistry kinds = ProgressionRuntime.objectiveKinds();
        String reachLevel = ObjectiveType.REACH_LEVEL.name();
        // Checked first so a kind another mod already registered is left as it is.
        if (!kinds.isRegistered(reachLevel)) kinds.register(reachLevel, "MMOSkillTree", true, false);
        // The alias is added on every first run, regardless of whether REACH_LEVEL was registered
        // here.
        kinds.alias(reachLevel, "STAT_THRESHOLD", "MMOSkillTree", SkillLevelChannels::channelFor);
        for (ObjectiveType t : ObjectiveType.values()) {
            // Built-in kinds belong to the shared runtime and are never re-registered under this
            // mod's name.
            if (!ObjectiveKindRegistry.isBuiltIn(t.name()) && !kinds.isRegistered(t.name())) {
                kinds.register(t.name(), "MMOSkillTree", t.isValueBased(), t.isQuestProducible());
            }
        }
        // The shared objective-kind default layer.
        ProgressionDefaults.register();

        // Install the progress persistence carrier.
        ProgressPersistence.install();

        // Register this mod's quest-objective axis enumerators (skills).
        MmoQuestAxes.register();

        // The registrar name matches the owner name used for the kinds above.
        ProgressionRegistrar r = ProgressionRuntime.registrar("MMOSkillTree");
        r.factors(GateFactors.registry()).iconSource(MmoObjectiveIcons.INSTANCE)
                .questFactorContext(GateFactors::contextForSubject)
                // Possession reads the subject's own probe; a subject that is not this mod's holds nothing.
                .questPossession((subject, itemId, min) -> possessionOf(subject).test(itemId, min))
                .questInventory(MmoQuestEngine::takeFromInventory)
                .rewardRetryQueue((subject, command) -> PendingRewards.queue(subject.id(), command))
                .warn(SafeLog::warn)
                .maxTrackedQuests(MAX_TRACKED)
                // Read live from config on each call.
                .maxActiveQuests(MmoQuestEngine::maxActiveQuests)
                .subjects(MmoProgressionSubjects.INSTANCE)
                // Publish this mod's record around each quest call.
                .questScope(MmoQuestCall.SCOPE)
                // This mod's per-system off switches.
                .systemGate(MmoSystemToggles.INSTANCE)
                // Moment-driven world effects.
                .momentListener(MmoMomentReactions.INSTANCE)
                // Attribute kill progress to the player even when a deployable lands the final blow.
                .killAttribution(DeployableAttribution.KILL_ATTRIBUTION)
                .killQualifier(MMOSkillTreeAPI::killRarity)
                .questCompletionQualifier(QuestService::completionQualifier);
    }

    private static int maxActiveQuests() {
        try {
            return SkillConfig.getInstance().getMaxActiveQuests();
        } catch (Throwable t) {
            // Falls back to zero when config cannot be read.
            return 0; // config not available
        }
    }

    @Nonnull
    public static QuestEngine engine() {
        // Ensures hooks are wired before any caller reaches the engine.
        register();
        return ProgressionRuntime.quests();
    }

    /**
     * The subject's possession probe, or {@link MmoQuestSubject#NO_POSSESSION} when the subject is not this mod's.
     */
    @Nonnull
    private static BiPredicate<String, Integer> possessionOf(@Nonnull Subject subject) {
        MmoQuestSubject mmo = MmoQuestSubject.of(subject);
        return mmo == null ? MmoQuestSubject.NO_POSSESSION : mmo.possession();
    }

    /**
     * The quest runtime's inventory seam: take up to {@code maxQuantity} of items matching {@code itemId} from the
     * player's backpack, storage and hotbar. Returns the units actually taken.
     */
    private static int takeFromInventory(@Nonnull Subject subject, @Nonnull String itemId, int maxQuantity) {
        MmoQuestSubject mmo = MmoQuestSubject.of(subject);
        Player p = mmo == null ? null : mmo.player();
        // Non-mod subjects, missing players and non-positive quantities take nothing.
        if (p == null || maxQuantity <= 0) return 0;
        CombinedItemContainer storage = PlayerAccess.combinedBackpackStorageHotbar(p);
        if (storage == null) return 0;
        int remaining = maxQuantity;
        int removed = 0;
        // Slots are walked in index order and stop once the quota is met; a short index caps
        // capacity at 32767 slots.
        for (short i = 0; i < storage.getCapacity() && remaining > 0; i++) {
            ItemStack stack = storage.getItemStack(i);
            // Matching uses CONTAINS, so any item id containing itemId counts as a match.
            if (ItemStack.isEmpty(stack) || !ObjectiveSpec.targetMatches(stack.getItemId(), itemId, MatchMode.CONTAINS)) continue;
            int take = Math.min(remaining, stack.getQuantity());
            if (take <= 0) continue;
            // A failed slot removal leaves the counters untouched and the loop moves on to the
            // next slot.
            if (storage.removeItemStackFromSlot(i, take).succeeded()) { removed += take; remaining -= take; }
        }
        return removed;
    }

    /** This mod's subject over a progress component. */
    @Nonnull
    static Subject subjectOf(@Nonnull ZigProgressComponent quests) {
        return MmoQuestSubject.of(quests).toSubject();
    }

    /** This mod's subject over a progress component plus a possession probe. */
    @Nonnull
    static Subject subjectOf(@Nonnull ZigProgressComponent quests, @Nonnull BiPredicate<String, Integer> possession) {
        return MmoQuestSubject.of(quests, possession).toSubject();
    }

    /** Null-safe {@link #subjectOf(ZigProgressComponent)}. */
    @Nullable
    static Subject subjectOrNull(@Nullable ZigProgressComponent quests) {
        // Lets callers pass an absent component without a separate null check.
        return quests == null ? null : subjectOf(quests);
    }
}
