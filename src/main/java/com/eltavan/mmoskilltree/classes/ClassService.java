package com.eltavan.mmoskilltree.classes;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.MessageUtil;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.loot.reward.LootRewardKinds;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.ClassesConfig;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.content.gate.MmoGates;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.ClassTextUtil;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.player.PlayerDataRepository;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The global-rules read-merge for class grants. One active class + effective grants
 * (base + unlocked advancements) + the XP-multiplier lookup + the ability/mastery override
 * rules + {@link #canSelectClass gate evaluation} + the switch lifecycle. Read paths reuse
 * the effective grants cached on the {@code SkillComponent} (invalidated on every mutation).
 */
public final class ClassService {

    private static final ClassService INSTANCE = new ClassService();

    /** Source key prefix for class/advancement passive STAT modifiers. */
    private static final String CLASS_PASSIVE_PREFIX = "class:";

    /** The source label stamped on items handed directly to a player on class
     *  selection ({@link ClassGrants#getStartingItems()}). */
    private static final String STARTING_ITEMS_SOURCE = "class_starting_items";

    private ClassService() {}

    public static @Nonnull ClassService getInstance() { return INSTANCE; }

    public boolean isAvailable() {
        return ClassesConfig.getInstance().isAvailable();
    }

    // --- read path: active class ---------------------------------------------

    /**
     * The active class definition, or {@code null} if none / the system is off / the stored id
     * is orphaned (class removed from config).
     */
    public @Nullable ClassDefinition getCurrentClass(@Nonnull SkillComponent skills) {
        // Returns null while the system is off, even when an id is stored, so every read path
        // behind it falls back to the "no class" answers.
        if (!isAvailable()) return null;
        String id = skills.getCurrentClassId();
        // An empty id is the cleared state that adminClearClass writes; it is treated the same as
        // a null id.
        if (id == null || id.isEmpty()) return null;
        return ClassesConfig.getInstance().getClassById(id);
    }

    /** True when the component holds a class id the config no longer carries. */
    public boolean isCurrentClassOrphaned(@Nonnull SkillComponent skills) {
        String id = skills.getCurrentClassId();
        // Unlike getCurrentClass this does not check isAvailable, so an id left orphaned is still
        // reported while the system is off.
        if (id == null || id.isEmpty()) return false;
        return ClassesConfig.getInstance().getClassById(id) == null;
    }

    // --- read path: effective grants (memoized merge) -------------------------

    /**
     * Effective grants = active class's baseGrants merged with its UNLOCKED advancements'
     * grants, in advancement order. Cached on the component after the first compute;
     * empty when system off / no class / orphaned id.
     */
    public @Nonnull ClassGrants getEffectiveGrants(@Nonnull SkillComponent skills) {
        if (!isAvailable()) return ClassGrants.EMPTY;
        ClassGrants cached = skills.getCachedEffectiveClassGrants();
        // The cache holds until invalidateClassGrantsCache runs; every path that changes the class
        // id calls it before reading grants again.
        if (cached != null) return cached;
        ClassDefinition def = getCurrentClass(skills);
        if (def == null) {
            // EMPTY is cached too, so a player with no class or an orphaned id skips the config
            // lookup on later reads until invalidated.
            skills.cacheEffectiveClassGrants(ClassGrants.EMPTY);
            return ClassGrants.EMPTY;
        }
        ClassGrants grants = def.getBaseGrants();
        Set<String> unlocked = skills.getUnlockedAdvancements(def.getId());
        // Merging follows the class's advancement order, not the unlock order; later advancements
        // are merged on top of earlier ones.
        for (ClassAdvancement adv : def.getAdvancements()) {
            if (unlocked.contains(adv.getId())) {
                grants = grants.mergedWith(adv.getGrants());
            }
        }
        skills.cacheEffectiveClassGrants(grants);
        return grants;
    }

    /**
     * The class-chosen XP multiplier for a skill (1.0 when none or when the system is
     * off), looked up by the upper-cased skill id in {@code xpMultipliers}; never negative.
     */
    public double getXpMultiplier(@Nonnull SkillComponent skills, @Nonnull String skillId) {
        if (!isAvailable()) return 1.0;
        Map<String, Double> mults = getEffectiveGrants(skills).getXpMultipliers();
        // Keys are looked up upper-cased, so "mining" and "MINING" both hit the same entry; a
        // negative configured multiplier is clamped to 0.0, which removes XP for that skill.
        Double m = mults.get(skillId.toUpperCase(Locale.ROOT));
        return m == null ? 1.0 : Math.max(0.0, m);
    }

    /** Class ability rule. An empty {@code allow} list means everything is allowed; a non-empty
     *  list is the exclusive whitelist. Deny wins. {@code abilityId} compared case-insensitively. */
    public boolean isAbilityAllowed(@Nonnull SkillComponent skills, @Nonnull String abilityId) {
        if (!isAvailable()) return true;
        ClassGrants g = getEffectiveGrants(skills);
        String id = abilityId.toLowerCase(Locale.ROOT);
        // Deny is checked first, so an id that appears in both lists is refused.
        if (g.getAbilityDeny().contains(id)) return false;
        if (g.getAbilityAllow().isEmpty()) return true;
        return g.getAbilityAllow().contains(id);
    }

    /** Class mastery rule: {@code trackId} matched case-insensitively; {@code nodeId} (when
     *  present) matched against the full {@code "track:node"} ref, besides the track-level entry. */
    public boolean isMasteryAllowed(@Nonnull SkillComponent skills, @Nonnull String trackId,
                                    @Nullable String nodeId) {
        if (!isAvailable()) return true;
        ClassGrants g = getEffectiveGrants(skills);
        String track = trackId.toLowerCase(Locale.ROOT);
        // Only the node part is lower-cased here, after the track; with track "Combat" and node
        // "Slash" the ref is "combat:slash".
        String nodeRef = nodeId == null ? null : track + ":" + nodeId.toLowerCase(Locale.ROOT);
        // A track-level deny blocks every node in that track, even one listed in the allow list by
        // its full ref.
        if (g.getMasteryDeny().contains(track)) return false;
        if (nodeRef != null && g.getMasteryDeny().contains(nodeRef)) return false;
        if (g.getMasteryAllow().isEmpty()) return true;
        if (g.getMasteryAllow().contains(track)) return true;
        // With a non-empty allow list and no node id, only the track-level entry can grant access.
        return nodeRef != null && g.getMasteryAllow().contains(nodeRef);
    }

    /** Class skill-reward rule, matched by {@link com.eltavan.mmoskilltree.skilltree.SkillReward#getId reward id}. */
    public boolean isSkillRewardAllowed(@Nonnull SkillComponent skills, @Nonnull String rewardId) {
        if (!isAvailable()) return true;
        ClassGrants g = getEffectiveGrants(skills);
        // Reward ids are matched exactly, with no case folding, unlike the ability and mastery
        // rules.
        if (g.getSkillRewardDeny().contains(rewardId)) return false;
        if (g.getSkillRewardAllow().isEmpty()) return true;
        return g.getSkillRewardAllow().contains(rewardId);
    }

    /**
     * Passive rewards EXCLUDING the STAT_HEALTH/STAT_STAMINA/STAT_MANA types, which are
     * applied as stat modifiers by {@link #applyClassPassiveModifiers} instead.
     */
    public @Nonnull List<SkillReward> getPassiveCombatRewards(@Nonnull SkillComponent skills) {
        if (!isAvailable()) return Collections.emptyList();
        List<SkillReward> all = getEffectiveGrants(skills).getPassiveRewards();
        if (all.isEmpty()) return Collections.emptyList();
        List<SkillReward> out = new ArrayList<>(all.size());
        for (SkillReward r : all) {
            SkillRewardType t = r.getType();
            if (t == SkillRewardType.STAT_HEALTH || t == SkillRewardType.STAT_STAMINA
                || t == SkillRewardType.STAT_MANA) {
                // These three types map to stats in statNameFor and are applied through
                // applyClassPassiveModifiers, so returning them here too would count them twice.
                continue; // applied as stat modifiers
            }
            out.add(r);
        }
        return out;
    }

    // --- selection gates ------------------------------------------------------

    /** Typed outcome of a class-selection attempt. */
    public enum SelectStatus {
        OK, ALREADY_SELECTED, SYSTEM_OFF, UNKNOWN_CLASS, LOCKED, ON_COOLDOWN,
        CANNOT_AFFORD, PERMANENTLY_LOCKED
    }

    /** @param reason  plain-string detail ("; "-joined unlock-line prose) or "".
     *  @param cooldownRemainingMs/requiredCost/requiredCurrencyId filled for the matching status. */
    public record SelectResult(SelectStatus status, String reason,
                               long cooldownRemainingMs, long requiredCost, String requiredCurrencyId) {
        public boolean ok() { return status == SelectStatus.OK; }
        public static SelectResult of(SelectStatus s) { return new SelectResult(s, "", 0L, 0L, ""); }
        public static SelectResult locked(String reason) {
            return new SelectResult(SelectStatus.LOCKED, reason, 0L, 0L, "");
        }
        public static SelectResult cooldown(long remainingMs) {
            return new SelectResult(SelectStatus.ON_COOLDOWN, "", remainingMs, 0L, "");
        }
        public static SelectResult cost(long amount, String currencyId) {
            return new SelectResult(SelectStatus.CANNOT_AFFORD, "", 0L, amount, currencyId);
        }
    }

    /** Evaluate every selection rule for {@code classId} WITHOUT mutating anything. */
    public @Nonnull SelectResult canSelectClass(@Nonnull SkillComponent skills, @Nonnull GateSubject ctx,
                                                @Nullable Player player, @Nonnull String classId) {
        if (!isAvailable()) return SelectResult.of(SelectStatus.SYSTEM_OFF);
        ClassDefinition def = ClassesConfig.getInstance().getClassById(classId);
        if (def == null) return SelectResult.of(SelectStatus.UNKNOWN_CLASS);
        // Matched ignoring case; a null stored id never equals the requested id, so no class means
        // this check is skipped.
        if (classId.equalsIgnoreCase(skills.getCurrentClassId())) {
            return SelectResult.of(SelectStatus.ALREADY_SELECTED);
        }
        // Unlock requirements are checked before the policy, so a locked class reports LOCKED even
        // when it would also be on cooldown or unaffordable.
        List<Message> locked = MmoGates.lockLines(def.getUnlockRequirements(), ctx);
        if (!locked.isEmpty()) {
            List<String> reasons = new ArrayList<>();
            for (Message m : locked) {
                reasons.add(MessageUtil.formatMessageToPlainString(m.getFormattedMessage()));
            }
            return SelectResult.locked(String.join("; ", reasons));
        }
        SwitchPolicy policy = resolvePolicy(def);
        // Permanent lock only blocks once some class is held; the first selection still goes
        // through under a locked policy.
        if (policy.isPermanentLock() && skills.hasClass()) {
            return SelectResult.of(SelectStatus.PERMANENTLY_LOCKED);
        }
        long now = System.currentTimeMillis();
        long cdEnd = skills.lastClassSwitchMs + policy.getCooldownMs();
        // Cooldown only applies after at least one switch, so a fresh player is never on cooldown.
        // Example: a 24h cooldown and a switch 20h ago leave 4h, or 14,400,000 ms, remaining.
        if (policy.getCooldownMs() > 0L && skills.classSwitchCount > 0 && now < cdEnd) {
            return SelectResult.cooldown(cdEnd - now);
        }
        long cost = computeSwitchCost(skills, policy);
        if (cost > 0L && policy.getCostCurrencyId() != null && !policy.getCostCurrencyId().isEmpty()) {
            Subject subject = Subject.of(player);
            // Without a live subject the balance counts as 0, so any positive cost reports
            // CANNOT_AFFORD.
            long have = subject == null ? 0L
                : CommerceDefaults.currencyEngine().balance(subject, policy.getCostCurrencyId());
            if (have < cost) return SelectResult.cost(cost, policy.getCostCurrencyId());
        }
        return SelectResult.of(SelectStatus.OK);
    }

    /** Cost for the NEXT switch: free first (when so configured and no prior switch), then
     *  escalating per prior PAID switch. */
    private long computeSwitchCost(@Nonnull SkillComponent skills, @Nonnull SwitchPolicy policy) {
        // Example with first-switch-free, cost 100 and multiplier 2.0: counts 0, 1, 2 and 3 give
        // costs 0, 100, 200 and 400.
        if (skills.classSwitchCount == 0 && policy.isFirstSwitchFree()) return 0L;
        // paid switches so far = switchCount minus the free one (if that's what the first was)
        int paid = skills.classSwitchCount - (policy.isFirstSwitchFree() ? 1 : 0);
        // Clamped at 0 so a negative paid count can never reach effectiveCurrencyCost.
        return policy.effectiveCurrencyCost(Math.max(0, paid));
    }

    /** The effective switch policy for a selection: the class's own {@code switchPolicy}
     *  when present, else the global one. */
    public @Nonnull SwitchPolicy resolvePolicy(@Nonnull ClassDefinition def) {
        return def.getSwitchPolicy() != null
            ? def.getSwitchPolicy()
            : ClassesConfig.getInstance().getGlobalSwitchPolicy();
    }

    /**
     * Commit a selection: re-evaluate the gates, charge currency, strip the OLD class's
     * passive modifiers, swap the active class, stamp lifecycle bookkeeping, apply the new
     * passives, hand out starting items, recheck advancements, mark dirty + flush, and fire
     * {@code CLASS_SELECTED}. A repeated selection of the same class sees ALREADY_SELECTED.
     */
    public @Nonnull SelectResult selectClass(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                             @Nonnull SkillComponent skills, @Nonnull GateSubject ctx,
                                             @Nullable Player player, @Nonnull String classId) {
        // Re-verify before mutating anything.
        SelectResult check = canSelectClass(skills, ctx, player, classId);
        // Gates are checked again here because the state may have changed since the caller last
        // checked; a failed check returns before anything is charged or changed.
        if (!check.ok()) return check;
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        ClassDefinition def = ClassesConfig.getInstance().getClassById(classId);
        // Handles a class removed from config between the check above and this lookup.
        if (def == null) return SelectResult.of(SelectStatus.UNKNOWN_CLASS);
        SwitchPolicy policy = resolvePolicy(def);
        long cost = computeSwitchCost(skills, policy);
        // With a null player, canSelectClass already reported CANNOT_AFFORD for a positive cost,
        // so this skip is only reached when the cost is zero or no currency is set.
        if (cost > 0L && policy.getCostCurrencyId() != null && !policy.getCostCurrencyId().isEmpty()
            && player != null) {
            Subject s = Subject.of(player);
            boolean drained = s != null
                && CommerceDefaults.currencyEngine().debit(s, policy.getCostCurrencyId(), cost);
            if (!drained) {
                // A failed debit returns before any class state changes, so nothing is half
                // applied.
                return SelectResult.cost(cost, policy.getCostCurrencyId());
            }
            // Record the charge in the class spend ledger.
            skills.addClassSpentCurrency(policy.getCostCurrencyId(), cost);
        }
        // Strip the OLD class's passives before swapping (no-op when none held).
        removeClassPassiveModifiers(store, ref, skills);
        skills.currentClassId = def.getId();
        skills.lastClassSwitchMs = System.currentTimeMillis();
        skills.classSwitchCount++;
        // Invalidated before the refresh so the new passives are built from the new class's
        // grants, not the cached old ones.
        skills.invalidateClassGrantsCache();
        // Apply the NEW class's passives and mirror them into the skill tree state.
        refreshClassDerivedState(store, ref, skills);
        // Hand the new class's starting items to the player on actual selection.
        grantStartingItems(player, def);
        // Runs after the swap so advancements already passing for the new class unlock right away
        // and their passives are applied.
        recheckAdvancements(store, ref, skills, ctx);
        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(store, ref, PlayerDataDomain.SKILLS);
        // The event is only fired when the entity resolves to a player ref.
        if (playerRef != null) {
            // Runs after markDirtyAndFlush, so a failing event cannot undo the saved switch.
            try {
                ProgressEvents.fire(store, null, ref, ObjectiveType.CLASS_SELECTED, def.getId(), null, 1L);
            } catch (Throwable t) {
                // event delivery must never block the storage commit
            }
        }
        return SelectResult.of(SelectStatus.OK);
    }

    // --- admin: force-set (bypasses gates + cooldown + currency) --------------

    /** Force-set the class (admin path): bypasses gates, cooldown and currency cost. */
    public void adminSetClass(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                              @Nonnull SkillComponent skills, @Nonnull String classId) {
        if (!isAvailable()) return;
        ClassDefinition def = ClassesConfig.getInstance().getClassById(classId);
        if (def == null) return;
        removeClassPassiveModifiers(store, ref, skills);
        skills.currentClassId = def.getId();
        skills.lastClassSwitchMs = System.currentTimeMillis();
        // The count is raised here too, so an admin set counts toward the next switch's cost and
        // cooldown.
        skills.classSwitchCount++;
        skills.invalidateClassGrantsCache();
        refreshClassDerivedState(store, ref, skills);
        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(store, ref, PlayerDataDomain.SKILLS);
    }

    /** Clear the class (admin path): strips the class passives and empties the stored class id. */
    public void adminClearClass(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull SkillComponent skills) {
        // No isAvailable check here; when the system is off the strip becomes a no-op, but the id
        // is still cleared.
        removeClassPassiveModifiers(store, ref, skills);
        // The switch count and timestamp are left as they were, so cost escalation and cooldown
        // carry past a clear.
        skills.currentClassId = "";
        skills.invalidateClassGrantsCache();
        refreshClassDerivedState(store, ref, skills);
        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(store, ref, PlayerDataDomain.SKILLS);
    }

    /** Admin force-unlock of one advancement (bypasses requirements; validates the
     *  ids exist). Returns false when unknown ids or system off, else the unlock result. */
    public boolean adminUnlockAdvancement(@Nonnull SkillComponent skills, @Nonnull String classId,
                                          @Nonnull String advancementId) {
        if (!isAvailable()) return false;
        ClassDefinition def = ClassesConfig.getInstance().getClassById(classId);
        if (def == null || def.getAdvancement(advancementId) == null) return false;
        // Returns the component's unlock result; this path does not reapply passives or mark the
        // component dirty.
        return skills.unlockAdvancement(classId, advancementId);
    }

    // --- advancements ---------------------------------------------------------

    /**
     * Re-evaluate the active class's advancement gates and auto-unlock any that now pass.
     * Returns the newly granted advancement ids (empty = nothing changed; the component is
     * marked dirty only on non-empty).
     */
    public @Nonnull List<String> recheckAdvancements(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                     @Nonnull SkillComponent skills, @Nonnull GateSubject ctx) {
        if (!isAvailable()) return Collections.emptyList();
        ClassDefinition def = getCurrentClass(skills);
        if (def == null || def.getAdvancements().isEmpty()) return Collections.emptyList();
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        Set<String> already = skills.getUnlockedAdvancements(def.getId());
        List<String> newlyUnlocked = new ArrayList<>();
        for (ClassAdvancement adv : def.getAdvancements()) {
            // Already-unlocked ids are skipped so a recheck never fires the notification twice.
            if (already.contains(adv.getId())) continue;
            if (!MmoGates.passes(adv.getRequirements(), ctx)) continue;
            // Only counted when unlockAdvancement reports a real change.
            if (skills.unlockAdvancement(def.getId(), adv.getId())) {
                newlyUnlocked.add(adv.getId());
                notifyAdvancementUnlocked(playerRef, def, adv);
            }
        }
        if (!newlyUnlocked.isEmpty()) {
            // Grants changed — re-apply passives via the same seam selectClass uses.
            removeClassPassiveModifiers(store, ref, skills);
            refreshClassDerivedState(store, ref, skills);
            // Only marked dirty, not flushed; selectClass flushes right after calling this.
            MMOSkillTreePlugin.getInstance().players().markDirty(store, ref, PlayerDataDomain.SKILLS);
        }
        return newlyUnlocked;
    }

    /** Sends the unlock toast for a newly granted advancement; failures are only logged. */
    private void notifyAdvancementUnlocked(@Nullable PlayerRef ref,
                                          @Nonnull ClassDefinition def,
                                          @Nonnull ClassAdvancement adv) {
        if (ref == null) return;
        try {
            Message advName = ClassTextUtil.advNameMsg(def.getId(), adv);
            Message className = ClassTextUtil.classNameMsg(def);
            Message msg = Msg.tr("ui.class.advancement_unlocked", advName, className);
            NotificationUtil.sendNotification(ref.getPacketHandler(), msg.color(Color.ORANGE));
        } catch (Throwable t) {
            SafeLog.fine("ClassService: advancement unlock notification failed: " + t.getMessage());
        }
    }

    // --- passive application (EntityStatMap) ----------------------------------

    /**
     * Post switch/grant-change refresh: re-apply passives AND mirror them into the skill tree.
     * The single call site selectClass, the admin paths and recheckAdvancements funnel through.
     */
    private void refreshClassDerivedState(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull SkillComponent skills) {
        applyClassPassiveModifiers(store, ref, skills);
        SkillTreeService.mirrorClassPassives(store, ref, skills);
    }

    /** Apply the effective class passives as stat modifiers under the
     *  {@code class:} source prefix. No-op when the system is off. */
    public void applyClassPassiveModifiers(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                           @Nonnull SkillComponent skills) {
        if (!isAvailable()) return;
        // Rewards of any type other than health, stamina or mana are skipped here by the null stat
        // name.
        for (SkillReward r : getEffectiveGrants(skills).getPassiveRewards()) {
            String statName = statNameFor(r.getType());
            if (statName == null) continue;
            // The key depends only on the reward id, so two passives that share an id use the same
            // modifier key.
            StatModifierUtil.applyStatBonusByName(store, ref, statName, classPassiveKey(r),
                (float) r.getValue());
        }
    }

    /** Remove the class passives by computing the same key from the effective grants.
     *  Must run BEFORE the switch mutation. */
    public void removeClassPassiveModifiers(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                            @Nonnull SkillComponent skills) {
        if (!isAvailable()) return;
        // Keys are recomputed from the current effective grants; if the class or grants already
        // changed, the old modifiers are not found.
        for (SkillReward r : getEffectiveGrants(skills).getPassiveRewards()) {
            String statName = statNameFor(r.getType());
            if (statName == null) continue;
            StatModifierUtil.removeStatBonusByName(store, ref, statName, classPassiveKey(r));
        }
    }

    /** Stat name for the health/stamina/mana reward types; null for every other type. */
    private static @Nullable String statNameFor(@Nonnull SkillRewardType type) {
        return switch (type) {
            case STAT_HEALTH -> "HEALTH";
            case STAT_STAMINA -> "STAMINA";
            case STAT_MANA -> "MANA";
            default -> null;
        };
    }

    private static String classPassiveKey(@Nonnull SkillReward r) {
        return CLASS_PASSIVE_PREFIX + r.getId();
    }

    // --- starting items -------------------------------------------------------

    /**
     * Hand {@link ClassGrants#getStartingItems()} to the player when a class is selected
     * through {@link #selectClass}. Entries with a missing or non-positive count are skipped.
     * Items are handed via {@link LootRewardKinds#handToPlayer} (stamped with
     * {@link #STARTING_ITEMS_SOURCE}) and spilled.
     */
    private void grantStartingItems(@Nullable Player player, @Nonnull ClassDefinition def) {
        if (player == null) return;
        // Only base grants are used; advancement grants never add starting items.
        Map<String, Integer> items = def.getBaseGrants().getStartingItems();
        if (items.isEmpty()) return;
        Subject subject = Subject.of(player);
        if (subject == null) {
            SafeLog.warn("ClassService.grantStartingItems: no live player to give "
                + def.getId() + "'s starting items to");
            return;
        }
        List<ItemStack> stacks = new ArrayList<>();
        for (Map.Entry<String, Integer> e : items.entrySet()) {
            // A null or non-positive count is skipped, and a bad item id only fails its own entry.
            if (e.getValue() == null || e.getValue() <= 0) continue;
            try {
                stacks.add(new ItemStack(e.getKey(), e.getValue()));
            } catch (Throwable t) {
                SafeLog.warn("ClassService.grantStartingItems: failed to give "
                    + e.getKey() + " x" + e.getValue() + ": " + t.getMessage());
            }
        }
        if (!stacks.isEmpty()) {
            // Only called when at least one stack was built.
            LootRewardKinds.handToPlayer(subject, STARTING_ITEMS_SOURCE, SafeLog::warn).build().spill(stacks);
        }
    }

    // --- context building -----------------------------------------------------

    /**
     * Build the snapshot {@link GateSubject} for the selection gates from the live components:
     * skills, the player and player ref when present, and the progress component when it
     * exists (peeked, not created).
     */
    public @Nonnull GateSubject buildContext(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                             @Nullable Player player, @Nonnull SkillComponent skills) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        GateSubject.Builder b = GateSubject.builder().skills(skills);
        if (player != null) b.player(player);
        if (playerRef != null) b.playerRef(playerRef);
        PlayerDataRepository players = MMOSkillTreePlugin.getInstance().players();
        try {
            ZigProgressComponent progress = players.peekComponent(store, ref, ZigProgressComponent.TYPE);
            if (progress != null) b.progress(progress);
        } catch (Throwable t) {
            // Degrade to "no progress snapshot" rather than throwing.
            SafeLog.fine("gate subject progress-component read failed: " + t.getMessage());
        }
        return b.build();
    }

    /** Ids of classes currently loaded (for validation cross-checks / UI). */
    public @Nonnull Set<String> allKnownClassIds() {
        // LinkedHashSet keeps config order and drops duplicate ids.
        Set<String> ids = new LinkedHashSet<>();
        for (ClassDefinition d : ClassesConfig.getInstance().getClasses()) ids.add(d.getId());
        return ids;
    }
}
