package com.eltavan.mmoskilltree.mastery;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.commerce.fold.CommerceEngines;
import com.eltavan.common.cost.Cost;
import com.eltavan.common.cost.CostEngine;
import com.eltavan.common.cost.ItemCost;
import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.currency.CurrencyEngine;
import com.eltavan.common.currency.NativeItemWallet;
import com.eltavan.common.loot.reward.LootRewardKinds;
import com.eltavan.common.stats.StatMirror;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.ability.cast.AbilitySpec;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierService;
import com.eltavan.mmoskilltree.ability.modifier.ModifierCondition;
import com.eltavan.mmoskilltree.ability.modifier.ModifierContext;
import com.eltavan.mmoskilltree.ability.modifier.ParamClampTable;
import com.eltavan.mmoskilltree.classes.ClassService;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.content.gate.MmoGates;
import com.eltavan.mmoskilltree.content.objective.TargetNameResolver;
import com.eltavan.mmoskilltree.content.reward.PendingRewards;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.CostRenderer;
import com.eltavan.mmoskilltree.pages.render.MasteryTextUtil;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.reward.MmoStats;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads per-player mastery progress from
 * {@link SkillComponent#getPurchasedMasteryNodes()} and resolves track /
 * node availability, purchase validity and respec math.
 *
 * <p><b>Purchase counter.</b> {@code purchasedMasteryNodes.get(track).get(node)}
 * is a purchase count: each {@link #purchase} {@code merge}-increments
 * it and {@link #respecNode} decrements it, so the value is the number of owned
 * ranks of a repeatable node. A single-purchase node simply holds {@code 0}/{@code 1}.
 * A legacy timestamp-shaped persisted value (above {@link #LEGACY_TIMESTAMP_THRESHOLD})
 * is collapsed to {@code 1} by {@link #migrateLegacyMasteryNodeCounts}.
 */
public final class MasteryService implements AbilityModifierService.ModifierProducer {

    private static final MasteryService INSTANCE = new MasteryService();

    /** Modifier param key for damage values. */
    private static final String DAMAGE_PARAM_KEY = "damage";

    /** Modifier param key for the per-school resist value. */
    public static final String SCHOOL_RESIST_PARAM_KEY = "schoolResist";

    private MasteryService() {
    }

    @Nonnull
    public static MasteryService getInstance() {
        return INSTANCE;
    }

    /**
     * Dev grant toggle: when {@code true}, {@link #purchase} skips the cost
     * deduction so a tester can buy any node for free. Prerequisite / choice-group
     * gating is unaffected. Static and not persisted, so it resets on restart.
     */
    private static volatile boolean bypassCost = false;

    /**
     * Dev toggle: when {@code true}, {@link #canPurchase} skips the prerequisite chain,
     * choice-group exclusion and {@code MmoGates} requirements. The enabled toggle,
     * class allowance and purchase cap ({@link #checkGates}) still apply, so a node can
     * never exceed its purchase cap. Resets to {@code false} on restart.
     */
    private static volatile boolean bypassRequirements = false;

    /** Source tag for mastery respec item refunds. */
    private static final String REFUND_SOURCE = "mastery_respec";

    /**
     * Modifier param key for per-skill loot-multiplier percent bonuses, mirrored
     * onto each skill's luck stat by {@link #rebuildStatSubstrate}.
     */
    public static final String LOOT_PARAM_KEY = "lootMultiplier";

    /**
     * Legacy timestamp-shaped purchased-node values are epoch-millisecond longs
     * (~1.7e12). No realistic repeatable-node purchase count approaches this, so a
     * stored value above it is treated as a pre-count-model timestamp and counts as
     * one purchase. See {@link #migrateLegacyMasteryNodeCounts}.
     */
    private static final long LEGACY_TIMESTAMP_THRESHOLD = 1_000_000L;

    public static boolean isBypassCost()                { return bypassCost; }

    public static boolean isBypassRequirements()        { return bypassRequirements; }

    public static void setBypassCost(boolean v)         { bypassCost = v; }

    public static void setBypassRequirements(boolean v) { bypassRequirements = v; }

    /**
     * Registers this service as a
     * {@link AbilityModifierService.ModifierProducer}.
     */
    public void registerWithModifierService() {
        AbilityModifierService.getInstance().registerProducer(this);
    }

    /**
     * @param skills  player progression snapshot
     * @param trackId track id
     * @param nodeId  node id
     * @return {@code true} if the player has at least one purchase recorded for
     *         this mastery node
     */
    public boolean isOwned(@Nonnull SkillComponent skills,
                           @Nonnull String trackId,
                           @Nonnull String nodeId) {
        return skills.hasOwnedMasteryNode(trackId, nodeId);
    }

    /**
     * The cost to buy the next rank of {@code node} given how many ranks are already
     * owned. A flat node ({@link MasteryNode#costScaling} null) returns its base cost;
     * a scaling node returns {@code node.cost.scaled(owned, scaling)}. Shared by the
     * purchase check and the drain.
     */
    @Nonnull
    public MasteryCost effectiveCost(@Nonnull SkillComponent skills,
                                     @Nonnull MasteryTrack track,
                                     @Nonnull MasteryNode node) {
        if (node.costScaling == null) return node.cost;
        long count = skills.getMasteryNodePurchaseCount(track.id, node.id);
        // Clamps the long purchase count into the int that scaled() takes, so a huge stored count
        // cannot wrap to a negative rank.
        int safeCount = (int) Math.min(count, Integer.MAX_VALUE);
        return node.cost.scaled(safeCount, node.costScaling);
    }

    /**
     * @param skills  player progression snapshot
     * @param trackId track id
     * @return unmodifiable set of owned node ids on {@code trackId}
     */
    @Nonnull
    public Set<String> getOwnedNodeIds(@Nonnull SkillComponent skills,
                                       @Nonnull String trackId) {
        var nodes = skills.getPurchasedMasteryNodes().get(trackId);
        if (nodes == null) return Collections.emptySet();
        // Unmodifiable view over the live key set.
        return Collections.unmodifiableSet(nodes.keySet());
    }

    /**
     * Evaluates whether {@code node} on {@code track} can be purchased by
     * the supplied context. Reasons are short Message suitable for both
     * card UI hints and toast feedback. Cost check uses
     * {@link GateSubject#player}; with no player attached nothing is held,
     * so a non-free cost fails.
     *
     * @param skills progression snapshot
     * @param track  source track
     * @param node   target node
     * @param ctx    criteria evaluation context
     * @return non-null {@link PurchaseCheck}
     */
    @Nonnull
    public PurchaseCheck canPurchase(@Nonnull SkillComponent skills,
                                     @Nonnull MasteryTrack track,
                                     @Nonnull MasteryNode node,
                                     @Nonnull GateSubject ctx) {
        return canPurchase(skills, track, node, ctx, true);
    }

    /**
     * {@link #canPurchase(SkillComponent, MasteryTrack, MasteryNode, GateSubject)} with
     * control over how many requirement reasons are listed.
     *
     * @param listEveryReason {@code true} to list every unmet requirement gate;
     *                        {@code false} to list only the first
     */
    @Nonnull
    public PurchaseCheck canPurchase(@Nonnull SkillComponent skills,
                                     @Nonnull MasteryTrack track,
                                     @Nonnull MasteryNode node,
                                     @Nonnull GateSubject ctx,
                                     boolean listEveryReason) {
        PurchaseCheck gates = checkGates(skills, track, node, ctx, listEveryReason);
        if (!gates.passed) return gates;

        if (bypassCost) {
            // Dev grant: the requirement gates (incl. the cap) have passed; the cost is
            // waived. The actual deduction is skipped in purchase() via the same flag.
            return PurchaseCheck.PASS;
        }

        PurchaseCheck costCheck = checkCost(ctx, skills, track, node);
        if (!costCheck.passed) return costCheck;

        return PurchaseCheck.PASS;
    }

    /**
     * Evaluates every gate EXCEPT the resource cost: toggle, class allowance,
     * repeat cap, prerequisite, choice group, and requirements. Lets a caller
     * decide a node is "requirement-met" independent of what the player
     * currently holds.
     *
     * @param skills progression snapshot
     * @param track  source track
     * @param node   target node
     * @param ctx    criteria evaluation context
     * @return non-null {@link PurchaseCheck}
     */
    @Nonnull
    public PurchaseCheck canPurchaseIgnoringCost(@Nonnull SkillComponent skills,
                                                 @Nonnull MasteryTrack track,
                                                 @Nonnull MasteryNode node,
                                                 @Nonnull GateSubject ctx) {
        return checkGates(skills, track, node, ctx, /*listEveryReason*/false);
    }

    /**
     * The requirement half of the purchase check — disabled toggle, class gate,
     * repeat cap, prerequisite, choice group, and {@code MmoGates} requirements.
     * Excludes the resource cost ({@link #checkCost}), which the full
     * {@link #canPurchase} adds on top.
     *
     * @param listEveryReason forwarded to {@link #requirementRefusal}: {@code true}
     *        lists every unmet requirement gate; {@code false} keeps only the first
     */
    @Nonnull
    private PurchaseCheck checkGates(@Nonnull SkillComponent skills,
                                     @Nonnull MasteryTrack track,
                                     @Nonnull MasteryNode node,
                                     @Nonnull GateSubject ctx,
                                     boolean listEveryReason) {
        // The order matters: disabled, then class, then cap, and only after those the dev bypass.
        // This keeps bypassRequirements from ever pushing a node past its cap.
        if (!MasteryConfig.getInstance().isEnabled()) {
            return PurchaseCheck.fail(
                    Msg.tr("ui.mastery.locked_disabled"));
        }
        // Class gate: the player's class must allow this node.
        if (!ClassService.getInstance().isMasteryAllowed(skills, track.id, node.id)) {
            return PurchaseCheck.fail(
                    Msg.tr("ui.mastery.locked_class"));
        }
        // Repeat-cap check. See MasteryNode.effectiveCap().
        long count = skills.getMasteryNodePurchaseCount(track.id, node.id);
        int cap = node.effectiveCap();
        // count is a long and cap is an int, so a legacy timestamp value that has not been
        // migrated also reads as capped.
        if (count >= cap) {
            return PurchaseCheck.fail(cap == 1
                    ? Msg.tr("ui.mastery.locked_owned")
                    : Msg.tr("ui.mastery.locked_max_purchases", cap));
        }
        // Dev grant (requirements): skip prerequisite / choice-group / MmoGates
        // gating so any node is buyable. The cap check above still holds.
        if (bypassRequirements) {
            return PurchaseCheck.PASS;
        }
        // Prerequisites — every prereq id must be owned.
        for (String prereq : node.prerequisites) {
            if (!isOwned(skills, track.id, prereq)) {
                // The prerequisite id may not exist on this track. In that case the raw id is
                // shown in place of a title.
                MasteryNode prereqNode = track.nodesById.get(prereq);
                Message name = prereqNode != null
                        ? MasteryTextUtil.nodeTitleMsg(track, prereqNode) : null;
                return PurchaseCheck.fail(
                        Msg.tr("ui.mastery.locked_requires_node",
                                name != null ? name : Msg.raw(prereq)));
            }
        }
        // choiceGroup exclusion — if any other node in the same group is
        // owned, this node is mutually exclusive.
        if (node.choiceGroup != null) {
            for (MasteryNode sibling : track.nodes) {
                // The comparison is by reference, so only the node itself is skipped. A sibling
                // with the same id would still count.
                if (sibling == node) continue;
                if (!node.choiceGroup.equals(sibling.choiceGroup)) continue;
                if (isOwned(skills, track.id, sibling.id)) {
                    Message name = MasteryTextUtil.nodeTitleMsg(track, sibling);
                    return PurchaseCheck.fail(
                            Msg.tr("ui.mastery.locked_excluded_sibling",
                                    name != null ? name : Msg.raw(sibling.id)));
                }
            }
        }
        // Requirement gates (track first, then node; see requirementRefusal).
        List<Message> locked = requirementRefusal(track, node, ctx, listEveryReason);
        if (!locked.isEmpty()) {
            return PurchaseCheck.unmet(locked);
        }
        return PurchaseCheck.PASS;
    }

    /**
     * A node's unmet requirement gates as the LOCKED reason(s) — empty when met.
     * The track's requirements take precedence; only when they are all met are
     * the node's own requirements listed.
     */
    @Nonnull
    private static List<Message> requirementRefusal(@Nonnull MasteryTrack track,
                                                    @Nonnull MasteryNode node,
                                                    @Nonnull GateSubject ctx,
                                                    boolean listEveryReason) {
        // The node's own requirements are checked only once the track's requirements are met, so
        // the player first sees the wider lock.
        List<Message> lines = MmoGates.lockLines(track.requirements, ctx);
        if (lines.isEmpty()) lines = MmoGates.lockLines(node.requirements, ctx);
        if (lines.isEmpty()) return List.of();
        // When only the first reason is wanted, the list is trimmed. Purchase and contribute
        // toasts call with false and show a single line.
        return listEveryReason ? lines : List.of(lines.get(0));
    }

    /**
     * Whether the player holds anything that could pay part of {@code node}'s cost
     * right now: a positive balance of ≥1 currency component, or ≥1 of any item
     * component, that still has remaining need and is open under the locked method.
     *
     * @param skills progression snapshot (current contribution tally)
     * @param track  source track
     * @param node   target node
     * @param ctx    subject (player + inventory + char)
     * @return {@code true} if ≥1 component has positive remaining need AND the player
     *         holds ≥1 of it
     */
    public boolean hasAnyContributableComponent(@Nonnull SkillComponent skills,
                                                @Nonnull MasteryTrack track,
                                                @Nonnull MasteryNode node,
                                                @Nonnull GateSubject ctx) {
        MasteryCost cost = effectiveCost(skills, track, node);
        Subject subject = Subject.of(ctx.player());
        // Subject.of is evaluated before the player null check, so a null player has to be
        // accepted there. Either null or a free cost means nothing can be contributed.
        if (cost.isFree() || ctx.player() == null || subject == null) return false;
        Map<String, Long> contribs = skills.getMasteryContributionsForNode(track.id, node.id);
        // Once any method is being paid, only that method can still progress.
        String lockedKey = cost.anyLockedKey(contribs);
        for (var e : cost.currencies.entrySet()) {
            String key = MasteryCost.currencyKey(e.getKey());
            if (lockedKey != null && !lockedKey.equals(key)) continue;
            if (MasteryCost.remaining(contribs, key, e.getValue()) <= 0) continue;
            if (CommerceDefaults.currencyEngine().balance(subject, e.getKey()) > 0) return true;
        }
        for (ItemCost it : cost.items) {
            String key = MasteryCost.itemKey(it.item());
            if (lockedKey != null && !lockedKey.equals(key)) continue;
            if (MasteryCost.remaining(contribs, key, it.count()) <= 0) continue;
            if (countItem(ctx.player(), it.item()) > 0) return true;
        }
        return false;
    }

    /**
     * Per-component cost check. For each currency / item in the cost, compares
     * (need - contribution-already-banked) against the player's actual
     * wallet and collects a discrete fail message; the result follows
     * {@link com.eltavan.common.cost.Cost.Combine}.
     *
     * @return {@link PurchaseCheck#PASS} when the combine semantics are
     *         satisfied; otherwise a {@code PurchaseCheck} carrying the
     *         first failure (ANY) or all per-component failures (ALL)
     */
    @Nonnull
    private PurchaseCheck checkCost(@Nonnull GateSubject ctx,
                                    @Nonnull SkillComponent skills,
                                    @Nonnull MasteryTrack track,
                                    @Nonnull MasteryNode node) {
        // The LOCKED method: if any method has contributions > 0, only
        // that exact method may still be paid. With none paid yet, every
        // method is open. Free short-circuits in every combine mode.
        MasteryCost cost = effectiveCost(skills, track, node);
        if (cost.isFree()) return PurchaseCheck.PASS;
        Map<String, Long> contribs =
                skills.getMasteryContributionsForNode(track.id, node.id);
        String anyLockedKey = cost.anyLockedKey(contribs);
        List<Message> componentResults = new ArrayList<>();
        boolean anyPassed = false;
        CurrencyEngine currency = CommerceDefaults.currencyEngine();
        Subject subject = Subject.of(ctx.player());
        for (var entry : cost.currencies.entrySet()) {
            String key = MasteryCost.currencyKey(entry.getKey());
            if (anyLockedKey != null && !anyLockedKey.equals(key)) continue;
            long remaining = MasteryCost.remaining(contribs, key, entry.getValue());
            // A component already covered by contributions counts as passed whatever the wallet
            // holds.
            if (remaining == 0L) { anyPassed = true; continue; }
            long have = subject == null ? 0L : currency.balance(subject, entry.getKey());
            if (have >= remaining) { anyPassed = true; continue; }
            componentResults.add(Msg.tr("ui.mastery.locked_need_currency",
                    CostRenderer.currencyAmountMsg(entry.getKey(), remaining), have));
        }
        for (ItemCost item : cost.items) {
            String key = MasteryCost.itemKey(item.item());
            if (anyLockedKey != null && !anyLockedKey.equals(key)) continue;
            long remaining = MasteryCost.remaining(contribs, key, item.count());
            if (remaining == 0L) { anyPassed = true; continue; }
            long have = ctx.player() != null ? countItem(ctx.player(), item.item()) : 0L;
            if (have >= remaining) { anyPassed = true; continue; }
            componentResults.add(Msg.tr("ui.mastery.locked_need_more", remaining,
                    costNameMsg(item.item()), have));
        }
        // statSacrifice — checked only when it is open (nothing paid yet) or the locked method.
        if (cost.statSacrifice != null
                && (anyLockedKey == null || "statSacrifice".equals(anyLockedKey))) {
            Ref<EntityStore> ref = ctx.player() != null
                    ? ctx.player().getReference() : null;
            Store<EntityStore> store = ref != null ? ref.getStore() : null;
            if (canAffordSacrifice(store, ref, cost.statSacrifice)) {
                anyPassed = true;
            } else {
                componentResults.add(Msg.tr("ui.mastery.locked_stat_sacrifice",
                        cost.statSacrifice.stat, cost.statSacrifice.amount));
            }
        }
        // ANY: every method is an alternative route; one passing is enough.
        if (cost.combine == Cost.Combine.ANY) {
            // Under ANY, a failure shows only the first unmet component. An empty list can occur
            // only when every method was filtered out by the lock, and then the generic cost
            // message is shown.
            if (anyPassed) return PurchaseCheck.PASS;
            return PurchaseCheck.fail(componentResults.isEmpty()
                    ? Msg.tr("ui.mastery.locked_cost") : componentResults.get(0));
        }
        // ALL: every component must be affordable.
        if (!componentResults.isEmpty()) return PurchaseCheck.unmet(componentResults);
        return PurchaseCheck.PASS;
    }

    /**
     * Attempts to purchase {@code node} for the given context. Runs the
     * full {@link #canPurchase} checks; on success, drains the cost and
     * increments the node's purchase count. Caller is responsible for
     * event firing.
     *
     * @param skills             progression snapshot — read for current state, mutated on success
     * @param track              source track
     * @param node               target node
     * @param ctx                purchase context (player + inventory + char)
     * @param chosenComponentKey method to pay with under an ANY cost when none is locked yet
     * @return non-null {@link PurchaseResult} with success + message
     */
    @Nonnull
    public PurchaseResult purchase(@Nonnull SkillComponent skills,
                                   @Nonnull MasteryTrack track,
                                   @Nonnull MasteryNode node,
                                   @Nonnull GateSubject ctx,
                                   @Nullable String chosenComponentKey) {
        // Full check INCLUDING cost.
        PurchaseCheck check = canPurchase(skills, track, node, ctx, false);
        if (!check.passed) {
            return new PurchaseResult(false, check.reasons.isEmpty()
                    ? Msg.tr("ui.mastery.toast.purchase_failed") : check.reasons.get(0));
        }

        MasteryCost effCost = effectiveCost(skills, track, node);
        String paidRoute = drainCost(ctx, skills, track, node, effCost,
                chosenComponentKey);
        // drainCost consults the live wallet at purchase time — balances can
        // vanish between canPurchase and here. Never mutate state optimistically;
        // if the debit wasn't honored, the buy didn't happen.
        if (paidRoute == null) {
            return new PurchaseResult(false,
                    Msg.tr("ui.mastery.toast.purchase_failed"));
        }
        // The count goes up only after drainCost has returned a paid route, so a failed debit
        // never leaves a rank owned without payment. merge adds one to an existing count or starts
        // a missing entry at 1.
        skills.getPurchasedMasteryNodes().computeIfAbsent(track.id, k -> new ConcurrentHashMap<>())
                .merge(node.id, 1L, Long::sum);
        // statSacrifice persists ONLY when it was the paid route (the locked method, or
        // the full "all" charge), and only on the first purchase — repeatable upgrades
        // never re-sacrifice stats. PER_CAST never persists here.
        MasteryStatSacrifice sac = effCost.statSacrifice;
        // The count is read back after the merge, so a value of 1 means this purchase was the
        // node's first rank.
        long newCount = skills.getMasteryNodePurchaseCount(track.id, node.id);
        // The sacrifice is recorded and applied only when it was the route actually charged. A
        // currency or item route under ANY, the "bypass" route and later ranks leave the stat
        // alone.
        if (sac != null
                && sac.mode != MasteryStatSacrifice.Mode.PER_CAST
                && newCount == 1L
                && ("all".equals(paidRoute) || "statSacrifice".equals(paidRoute))) {
            Ref<EntityStore> ref = ctx.player() != null ? ctx.player().getReference() : null;
            Store<EntityStore> store = ref != null ? ref.getStore() : null;
            if (sac.mode == MasteryStatSacrifice.Mode.PERMANENT_MAX) {
                appendStatSacrifice(skills, track.id, node.id, sac);
                if (store != null && ref != null) {
                    StatModifierUtil.applyStatBonusByName(store, ref, sac.stat,
                            sacrificeRewardId(track.id, node.id), -(float) sac.amount);
                }
            }
        }
        // The contributions paid for this rank; the next rank starts fresh.
        skills.clearMasteryContributions(track.id, node.id);
        skills.invalidateMasteryCaches();
        markSkillsDirty(ctx.player());
        // Re-assert the stat substrate for the new count.
        rebuildSubstrateFor(ctx.player(), skills);
        return new PurchaseResult(true,
                Msg.tr("ui.mastery.toast.purchased", MasteryTextUtil.nodeTitleMsg(track, node)));
    }

    /**
     * Records a partial contribution toward {@code node}'s cost. Validates
     * eligibility via {@link #checkGates}, deducts up to the remaining need of the
     * {@code componentKey} component from the player's wallet, and
     * adds the deposited amount to {@link SkillComponent#getMasteryContributionsForNode}
     * for the (track, node, componentKey) tuple.
     *
     * <p>Never grants ownership of the node; that happens on the next successful
     * {@link #purchase} call.
     *
     * <p>Once a method has been contributed to, contributions to a different
     * method are refused.
     *
     * @param skills       progression snapshot
     * @param track        source track
     * @param node         target node
     * @param ctx          purchase context
     * @param componentKey currency or item component key
     * @return non-null {@link ContributeResult} with deposited amount + message
     */
    @Nonnull
    public ContributeResult contribute(@Nonnull SkillComponent skills,
                                       @Nonnull MasteryTrack track,
                                       @Nonnull MasteryNode node,
                                       @Nonnull GateSubject ctx,
                                       @Nonnull String componentKey) {
        // The checks run cheapest first and refuse early. Nothing is debited until every one of
        // them has passed.
        if (!MasteryConfig.getInstance().isEnabled()) {
            return new ContributeResult(false, 0L,
                    Msg.tr("ui.mastery.locked_disabled"));
        }
        // Free nodes have no cost pool to contribute to; use purchase() instead.
        MasteryCost cost = effectiveCost(skills, track, node);
        if (cost.isFree()) {
            return new ContributeResult(false, 0L,
                    Msg.tr("ui.mastery.toast.contribute_failed"));
        }
        // Non-cost gates only; the wallet bounds the deposit below.
        PurchaseCheck gates = checkGates(skills, track, node, ctx, false);
        if (!gates.passed) {
            return new ContributeResult(false, 0L, gates.reasons.isEmpty()
                    ? Msg.tr("ui.mastery.toast.contribute_failed")
                    : gates.reasons.get(0));
        }
        // owed is 0 for a key that is not in the cost, including the statSacrifice and items route
        // keys, so contributions go only to a single currency or item.
        long owed = componentOwed(cost, componentKey);
        if (owed <= 0) {
            // Component not in this node's cost
            return new ContributeResult(false, 0L,
                    Msg.tr("ui.mastery.toast.contribute_failed"));
        }
        // One method may be paid at a time. A first contribution locks the
        // method; a contribution to a DIFFERENT method is refused.
        Map<String, Long> contribs =
                skills.getMasteryContributionsForNode(track.id, node.id);
        String lockedKey = cost.anyLockedKey(contribs);
        if (lockedKey != null && !lockedKey.equals(componentKey)) {
            return new ContributeResult(false, 0L,
                    Msg.tr("ui.mastery.contribute_locked_to", componentNameMsg(lockedKey)));
        }
        // remaining never goes above owed. For example, with owed 50 and 30 already banked, at
        // most 20 more is taken.
        long remaining = MasteryCost.remaining(contribs, componentKey, owed);
        if (remaining <= 0) {
            return new ContributeResult(false, 0L,
                    Msg.tr("ui.mastery.toast.contribute_funded"));
        }
        // Drain up to `remaining` from the chosen component's wallet.
        Player player = ctx.player();
        if (player == null) {
            return new ContributeResult(false, 0L,
                    Msg.tr("ui.mastery.toast.contribute_failed"));
        }
        Subject subject = Subject.of(player);
        if (subject == null) {
            return new ContributeResult(false, 0L,
                    Msg.tr("ui.mastery.toast.contribute_failed"));
        }
        String cid = MasteryCost.parseCurrencyKey(componentKey);
        String iid = MasteryCost.parseItemKey(componentKey);
        long deposit;
        if (cid != null) {
            {
                CurrencyEngine currency = CommerceDefaults.currencyEngine();
                long have = currency.balance(subject, cid);
                // The deposit is capped by both the balance and the remaining need, so a
                // contribution never overpays a component.
                deposit = Math.min(have, remaining);
                if (deposit <= 0) {
                    return new ContributeResult(false, 0L,
                            Msg.tr("ui.mastery.toast.contribute_none", costNameMsg(cid)));
                }
                // The debit can still fail after the balance read, and in that case the tally is
                // not touched.
                if (!currency.debit(subject, cid, deposit)) {
                    return new ContributeResult(false, 0L,
                            Msg.tr("ui.mastery.toast.contribute_failed"));
                }
            }
        } else if (iid != null) {
            {
                long have = countItem(player, iid);
                deposit = Math.min(have, remaining);
                if (deposit <= 0) {
                    return new ContributeResult(false, 0L,
                            Msg.tr("ui.mastery.toast.contribute_none", costNameMsg(iid)));
                }
                // The (int) cast is bounded because deposit is no more than remaining, and
                // remaining is no more than the item's int count.
                if (!drainSingleItem(subject, iid, (int) deposit)) {
                    return new ContributeResult(false, 0L,
                            Msg.tr("ui.mastery.toast.contribute_failed"));
                }
            }
        } else {
            return new ContributeResult(false, 0L,
                    Msg.tr("ui.mastery.toast.contribute_failed"));
        }
        // The tally is recorded only after the wallet debit has succeeded.
        skills.addMasteryContribution(track.id, node.id, componentKey, deposit);
        // Persist the drained wallet + tally immediately so a crash can't lose the contribution.
        markSkillsDirty(player);
        return new ContributeResult(true, deposit,
                Msg.tr("ui.mastery.toast.contributed", deposit, componentNameMsg(componentKey)));
    }

    /**
     * Display {@link Message} for a cost component: a CURRENCY name when the
     * currency engine defines the id, an ITEM name otherwise.
     */
    @Nonnull
    private static Message costNameMsg(@Nonnull String id) {
        // A currency definition takes precedence, so an id that is both a currency and an item is
        // shown as the currency.
        CurrencyDef def = CommerceDefaults.currencyEngine().definition(id);
        if (def != null) return CostRenderer.currencyNameMsg(id);
        return TargetNameResolver.itemNameMsg(id);
    }

    /** Raw component key → its display {@link Message} (via {@link #costNameMsg}). */
    @Nonnull
    private static Message componentNameMsg(@Nonnull String componentKey) {
        String cid = MasteryCost.parseCurrencyKey(componentKey);
        if (cid != null) return costNameMsg(cid);
        String iid = MasteryCost.parseItemKey(componentKey);
        if (iid != null) return costNameMsg(iid);
        // This is the fallback for keys that are neither a currency nor an item.
        return Msg.raw(componentKey);  // fallback for keys that are neither currency nor item
    }

    /** Total amount the SPECIFIC component must reach to clear its share of the cost. 0 if absent. */
    private static long componentOwed(@Nonnull MasteryCost cost, @Nonnull String componentKey) {
        String cid = MasteryCost.parseCurrencyKey(componentKey);
        if (cid != null) {
            Long v = cost.currencies.get(cid);
            return v != null ? v : 0L;
        }
        String iid = MasteryCost.parseItemKey(componentKey);
        if (iid != null) {
            for (ItemCost it : cost.items) {
                if (it.item().equals(iid)) return it.count();
            }
        }
        // Duplicate item entries are not summed. Only the first matching ItemCost's count is
        // returned.
        return 0;
    }

    /**
     * True when the banked contributions cover the cost: any one component
     * under ANY, every component under ALL. A free cost is always funded.
     */
    public boolean isFullyFunded(@Nonnull SkillComponent skills,
                                 @Nonnull MasteryTrack track,
                                 @Nonnull MasteryNode node) {
        MasteryCost cost = effectiveCost(skills, track, node);
        if (cost.isFree()) return true;  // free always full-funded
        Map<String, Long> contribs =
                skills.getMasteryContributionsForNode(track.id, node.id);
        // statSacrifice is paid at purchase time, not contributed, so it never
        // blocks "fully funded" — only the currency/item components count here.
        boolean any = cost.combine == Cost.Combine.ANY;
        // Under ANY, one covered component is enough for true. Under ALL, one uncovered component
        // gives false.
        for (var e : cost.currencies.entrySet()) {
            boolean covered = MasteryCost.remaining(contribs,
                    MasteryCost.currencyKey(e.getKey()), e.getValue()) == 0;
            if (any && covered) return true;
            if (!any && !covered) return false;
        }
        for (ItemCost it : cost.items) {
            boolean covered = MasteryCost.remaining(contribs,
                    MasteryCost.itemKey(it.item()), it.count()) == 0;
            if (any && covered) return true;
            if (!any && !covered) return false;
        }
        // ANY: no component covered; ALL: every component covered.
        return !any;
    }

    /** Per-component remaining need, net of the banked contributions. */
    public long remainingOwed(@Nonnull SkillComponent skills,
                              @Nonnull MasteryTrack track,
                              @Nonnull MasteryNode node,
                              @Nonnull String componentKey) {
        return MasteryCost.remaining(
                skills.getMasteryContributionsForNode(track.id, node.id),
                componentKey,
                componentOwed(effectiveCost(skills, track, node), componentKey));
    }

    /**
     * Deducts the cost for a purchase and reports WHICH method was paid:
     * {@code "bypass"} (dev free-grant), {@code "all"} (conjunctive full
     * charge or a free cost), {@code "items"} (ANY locked to the item set),
     * {@code "statSacrifice"} (ANY alternative — applied by the caller on
     * first purchase), or a currency/item component key (ANY — paid the
     * remaining balance). A {@code null} return is the failure signal;
     * callers must never commit on a failed drain.
     */
    @Nullable
    private String drainCost(@Nonnull GateSubject ctx,
                             @Nonnull SkillComponent skills,
                             @Nonnull MasteryTrack track,
                             @Nonnull MasteryNode node,
                             @Nonnull MasteryCost cost,
                             @Nullable String chosen) {
        // Dev grant: the cost is waived entirely (nothing deducted).
        if (bypassCost) return "bypass";
        if (cost.isFree()) return "all";
        Map<String, Long> contribs =
                skills.getMasteryContributionsForNode(track.id, node.id);
        Subject subject = Subject.of(ctx.player());
        CurrencyEngine currency = CommerceDefaults.currencyEngine();
        CostEngine costs = CommerceEngines.costs();
        // ── ANY: one method pays in full ──
        if (cost.combine == Cost.Combine.ANY) {
            // A method that already holds contributions overrides the caller's choice, because
            // contribute() refuses deposits to any other method once one is started.
            String routeKey = cost.anyLockedKey(contribs);
            // No prior contributions → the caller committed to `chosen`.
            if (routeKey == null) routeKey = chosen;
            for (var entry : cost.currencies.entrySet()) {
                String key = MasteryCost.currencyKey(entry.getKey());
                if (routeKey != null && !routeKey.equals(key)) continue;
                long remaining = MasteryCost.remaining(contribs, key, entry.getValue());
                // Contributions alone have covered this method in full, so nothing is debited and
                // the key is still reported as the paid route.
                if (remaining == 0L) return key;
                if (subject != null && currency.debit(subject, entry.getKey(), remaining)) return key;
                // With a committed route, a failed debit ends the attempt. With no route, the loop
                // goes on and tries the next method as an alternative.
                if (routeKey != null) return null;
            }
            for (ItemCost item : cost.items) {
                String key = MasteryCost.itemKey(item.item());
                if (routeKey != null && !routeKey.equals(key)) continue;
                long remaining = MasteryCost.remaining(contribs, key, item.count());
                if (remaining == 0L) return key;
                // Item methods need a live subject to take from. A missing subject fails the whole
                // drain instead of moving on to the statSacrifice fallback.
                if (subject == null) return null;
                // The (int) cast holds because remaining cannot exceed item.count(), which is an
                // int.
                if (drainSingleItem(subject, item.item(), (int) remaining)) return key;
                if (routeKey != null) return null;
            }
            // Locked-to-items: pay the entire item set as ONE all-or-nothing drain.
            if ("items".equals(routeKey) && !cost.items.isEmpty() && subject != null
                    && removeItems(subject, cost.items)) return "items";
            // The sacrifice itself is applied by the caller on first purchase.
            if (routeKey == null || "statSacrifice".equals(routeKey)) {
                if (cost.statSacrifice != null) return "statSacrifice";
            }
            return null;
        }
        // ── ALL (default): conjunctive — every leg paid at once ──
        // Remaining currency components, net of contributions.
        Map<String, Long> owedCurrencies = new LinkedHashMap<>();
        for (var entry : cost.currencies.entrySet()) {
            long remaining = MasteryCost.remaining(contribs,
                    MasteryCost.currencyKey(entry.getKey()), entry.getValue());
            if (remaining > 0) owedCurrencies.put(entry.getKey(), remaining);
        }
        // Remaining item components, net of contributions.
        List<ItemCost> owedItems = new ArrayList<>();
        for (ItemCost item : cost.items) {
            long remaining = MasteryCost.remaining(contribs,
                    MasteryCost.itemKey(item.item()), item.count());
            if (remaining > 0) {
                // Only the unpaid part of each item leg is charged. For example, with a cost of 10
                // and 4 already contributed, a stack of 6 is drained.
                owedItems.add(item.withCount((int) Math.min(Integer.MAX_VALUE, remaining)));
            }
        }
        // Every leg is already covered by contributions, so the purchase goes ahead without
        // touching the wallet.
        if (owedCurrencies.isEmpty() && owedItems.isEmpty()) return "all";
        if (subject == null) {
            SafeLog.warn("Mastery: cost drain failed (no player)");
            return null;
        }
        // All owed legs are drained in one ALL call so that partial success cannot debit some legs
        // and leave others unpaid.
        if (!costs.drain(subject,
                Cost.of(Cost.Combine.ALL, owedCurrencies, owedItems, null)).ok()) {
            SafeLog.warn("Mastery: cost drain failed mid-purchase");
            return null;
        }
        return "all";
    }

    /**
     * Removes {@code count} copies of {@code itemId} from the subject's inventory
     * through the native item wallet. A non-positive count succeeds trivially.
     */
    private static boolean drainSingleItem(@Nonnull Subject subject,
                                           @Nonnull String itemId, int count) {
        // count at or below zero returns true without calling the wallet, which matches the case
        // where nothing is owed.
        return count <= 0 || NativeItemWallet.INSTANCE.take(subject, itemId, count);
    }

    /**
     * Returns an item refund to the player in one pass. What lands is granted at
     * once; whatever does not land is parked via {@link #parkRefund} for the next
     * connect.
     *
     * @param subject owning player for a live grant, or {@code null} when none is reachable
     * @param stacks  itemized stacks to return
     */
    private static void refundItems(@Nullable Subject subject, @Nonnull List<ItemStack> stacks) {
        if (stacks.isEmpty()) return;
        // The residual is read per itemId rather than off whole stacks.
        Map<String, Integer> owed = new LinkedHashMap<>();
        for (ItemStack stack : stacks) {
            owed.merge(stack.getItemId(), stack.getQuantity(), Integer::sum);
        }
        List<String> notes = new ArrayList<>();
        Map<String, Integer> landed = subject == null
                ? Map.of()
                : LootRewardKinds.handToPlayer(subject, REFUND_SOURCE, notes::add)
                        .build().spill(stacks);
        boolean lost = false;
        for (var entry : owed.entrySet()) {
            // For example, 12 owed with 8 landed parks 4. An item missing from landed counts as
            // zero landed.
            int rest = entry.getValue() - landed.getOrDefault(entry.getKey(), 0);
            if (rest > 0 && !parkRefund(subject, entry.getKey(), rest)) lost = true;
        }
        // The per-stack notes are only worth logging when something was lost.
        if (lost) notes.forEach(SafeLog::warn);
    }

    /**
     * Parks the unlandable remainder of one refunded item for the player's next connect
     * via the pending-reward queue. Without a live subject it is lost.
     *
     * @return {@code true} when the refund was parked, {@code false} when it was lost
     */
    private static boolean parkRefund(@Nullable Subject subject,
                                      @Nonnull String itemId, int owed) {
        if (subject == null) {
            SafeLog.warn("Mastery: " + owed + " x " + itemId
                    + " of a respec refund had no live player to go to, so it is lost");
            return false;
        }
        try {
            // The parked entry is a give command replayed on the player's next connect, and it
            // carries the remaining quantity.
            PendingRewards.queue(subject.id(),
                    "give " + subject.name() + " " + itemId + " --quantity=" + owed);
        } catch (Throwable t) {
            SafeLog.warn("Mastery: " + owed + " x " + itemId + " of a respec refund for "
                    + subject.name() + " had nowhere to land and could not be parked, so it is lost"
                    + ": " + t.getMessage());
            return false;
        }
        SafeLog.info("Mastery: " + owed + " x " + itemId + " of a respec refund for "
                + subject.name() + " had nowhere to land, so it waits for their next connect");
        return true;
    }

    // ── respec ───────────────────────────────────────────────────────────

    /**
     * Refunds the configured percentage of the cost of the last owned rank of
     * {@code node} ({@code refundBasis = node.cost.scaled(n-1)}; for a non-scaling
     * node this is the flat {@code node.cost}). Currencies and items are refunded at
     * {@code floor(amount * pct / 100)}; items only under an ALL cost.
     *
     * <p>For a repeatable node with remaining copies, the count decrements and
     * ownership stays intact. For a single-purchase node or the last rank of a
     * repeatable chain, ownership is fully revoked, the node's contributions
     * and stat-sacrifice records are cleared, and a PERMANENT_MAX stat-sacrifice
     * modifier is removed so the player gets their max stat back.
     *
     * <p>Returns {@code success=false} with a message when the node is not owned.
     */
    @Nonnull
    public RespecResult respecNode(@Nullable Player player,
                                   @Nonnull SkillComponent skills,
                                   @Nonnull MasteryTrack track,
                                   @Nonnull MasteryNode node) {
        long ownedCount = skills.getMasteryNodePurchaseCount(track.id, node.id);
        if (ownedCount <= 0) {
            return new RespecResult(false, 0L, Msg.tr("ui.mastery.toast.refund_failed"));
        }
        // The removed n-th copy was bought at the (n-1)th escalated cost.
        int refundBasisCount = (int) Math.max(0L, ownedCount - 1L);
        MasteryCost refundBasis = node.costScaling != null
                ? node.cost.scaled(refundBasisCount, node.costScaling)
                : node.cost;
        int refundPct = MasteryConfig.getInstance().resolveRefundPercent(track, node);
        // A null player runs the bookkeeping only.
        Subject refundSubject = Subject.of(player);
        // ── Refund each currency component at the configured %, floored. ──
        long totalRefunded = 0L;
        for (var entry : refundBasis.currencies.entrySet()) {
            // The percentage is floored per component. For example, 75 at 50% refunds 37, and 1 at
            // 50% refunds 0, which is skipped and not counted.
            long refund = (long) Math.floor(entry.getValue() * refundPct / 100.0D);
            if (refund > 0) {
                // A null player still counts the refund in the total, but no currency is paid out.
                if (refundSubject != null) {
                    CommerceDefaults.currencyEngine().refund(refundSubject, entry.getKey(), refund);
                }
                totalRefunded += refund;
            }
        }
        // ── Refund each item component at floor(count * pct / 100). ──
        // Under ANY the items are a parallel route rather than a paid leg, so
        // they are only refunded under ALL.
        if (player != null && refundBasis.combine == Cost.Combine.ALL
                && !refundBasis.items.isEmpty()) {
            // Itemize every refund leg, then hand it back through one call.
            List<ItemStack> itemsBack = new ArrayList<>();
            for (ItemCost item : refundBasis.items) {
                // For example, 5 items at 40% floors to 2.
                int back = (int) Math.floor(item.count() * refundPct / 100.0D);
                if (back > 0) {
                    try {
                        itemsBack.add(new ItemStack(item.item(), back));
                    } catch (Throwable t) {
                        SafeLog.warn("Mastery: item refund failed for " + item.item() + ": " + t.getMessage());
                    }
                }
            }
            try {
                // refundItems parks whatever will not fit.
                refundItems(refundSubject, itemsBack);
            } catch (Throwable t) {
                SafeLog.warn("Mastery: item refund failed for node " + node.id + ": " + t.getMessage());
            }
        }
        // ── Decrement the purchase count (repeatable partial-respec) or remove
        // ownership (single-purchase or last-rank). ──
        var ownedNodes = skills.getPurchasedMasteryNodes().get(track.id);
        long remainingCount = ownedCount - 1L;
        // A node that is not repeatable is fully removed even if its stored count is above one.
        if (remainingCount > 0 && node.isRepeatable()) {
            // Repeatable partial-respec. Stat-sacrifice modifiers are tied to
            // the original purchase; we leave them alone here so they persist
            // for the remaining copies.
            if (ownedNodes != null) ownedNodes.put(node.id, remainingCount);
            // Drop cached sums derived from the old count.
            skills.invalidateMasteryCaches();
            markSkillsDirty(player);
            // Rebuild so the removed rank's contributions detach.
            rebuildSubstrateFor(player, skills);
            return new RespecResult(true, totalRefunded,
                    Msg.tr("ui.mastery.toast.refunded_remaining", totalRefunded, refundPct, remainingCount));
        }
        // Single-purchase or last-rank: full ownership removal + sacrifice
        // reversal.
        MasteryStatSacrifice sac = node.cost.statSacrifice;
        if (player != null && sac != null
                && sac.mode == MasteryStatSacrifice.Mode.PERMANENT_MAX) {
            Ref<EntityStore> ref = player.getReference();
            if (ref != null) {
                StatModifierUtil.removeStatBonusByName(ref.getStore(), ref, sac.stat,
                        sacrificeRewardId(track.id, node.id));
            }
        }
        // Drop this node's stat-sacrifice ledger records.
        removeStatSacrifice(skills, track.id, node.id);
        // The track's entry is dropped once it is empty, so getOwnedNodeIds and
        // forEachOwnedModifier see no leftover track.
        if (ownedNodes != null) {
            ownedNodes.remove(node.id);
            if (ownedNodes.isEmpty()) {
                skills.getPurchasedMasteryNodes().remove(track.id);
            }
        }
        // Contribution-bookkeeping is wiped in tandem so a future rebuy of
        // this node starts fresh.
        skills.clearMasteryContributions(track.id, node.id);
        skills.invalidateMasteryCaches();
        markSkillsDirty(player);
        // Rebuild the stat substrate so the refunded node's modifiers detach.
        rebuildSubstrateFor(player, skills);
        return new RespecResult(true, totalRefunded,
                Msg.tr("ui.mastery.toast.refunded", totalRefunded, refundPct));
    }

    /**
     * Best-effort substrate rebuild used after every ownership change. Skips when
     * the player, Ref or store isn't reachable.
     */
    private void rebuildSubstrateFor(@Nullable Player player,
                                     @Nonnull SkillComponent skills) {
        if (player == null) return;
        Ref<EntityStore> ref = player.getReference();
        Store<EntityStore> store = ref != null ? ref.getStore() : null;
        if (store == null || ref == null) return;
        rebuildStatSubstrate(store, ref, skills);
    }

    /**
     * Marks the player's skill data dirty after a mastery purchase / contribution /
     * respec so the change is persisted. No-op without a player.
     */
    private static void markSkillsDirty(@Nullable Player player) {
        if (player == null) return;
        Ref<EntityStore> ref = player.getReference();
        Store<EntityStore> store = ref != null ? ref.getStore() : null;
        MMOSkillTreePlugin.getInstance().players().markDirty(store, ref, PlayerDataDomain.SKILLS);
    }

    /**
     * Respecs every owned node on {@code track}, returning aggregated
     * refunded amounts + an overall message. Walks {@code track.nodes} in
     * reverse declaration order and loops up to each node's cap to
     * clean up repeatables.
     */
    @Nonnull
    public RespecResult respecTrack(@Nullable Player player,
                                    @Nonnull SkillComponent skills,
                                    @Nonnull MasteryTrack track) {
        long total = 0L;
        // The safety limit caps the per-node loop in case respecNode
        // keeps the node owned.
        List<MasteryNode> reversed = new ArrayList<>(track.nodes);
        // Nodes are refunded in reverse declaration order so later nodes, which may depend on
        // earlier ones, are removed first.
        Collections.reverse(reversed);
        for (MasteryNode node : reversed) {
            // A node's loop is bounded by its cap, so a respec that keeps the node owned cannot
            // spin forever.
            int safetyLimit = node.effectiveCap();
            while (isOwned(skills, track.id, node.id) && safetyLimit-- > 0) {
                RespecResult r = respecNode(player, skills, track, node);
                if (!r.success) break;
                total += r.refunded;
            }
        }
        return new RespecResult(true, total,
                Msg.tr("ui.mastery.toast.refunded_track", total,
                        MasteryTextUtil.trackTitleMsg(track)));
    }

    /**
     * Respecs every configured track.
     */
    @Nonnull
    public RespecResult respecAll(@Nullable Player player,
                                  @Nonnull SkillComponent skills) {
        long total = 0L;
        for (MasteryTrack t : MasteryConfig.getInstance().getTracks()) {
            RespecResult r = respecTrack(player, skills, t);
            // A failed track adds nothing, but the overall result still reports success with the
            // summed total.
            if (r.success) total += r.refunded;
        }
        return new RespecResult(true, total,
                Msg.tr("ui.mastery.toast.refunded_all", total));
    }

    // ── swing modifiers ──────────────────────────────────────────────────

    /**
     * Sums the {@code lifesteal} FLAT modifier contributions across the
     * player's owned mastery nodes filtered to the given swing, clamped
     * via {@link ParamClampTable}.
     *
     * @param skills      player progression snapshot — read for owned nodes
     * @param swing       resolved swing result; {@code null} yields {@code 0}
     * @param selfHpPct   current player HP fraction — drives self-HP conditions
     * @param targetHpPct current target HP fraction — drives target-HP conditions
     * @return total flat lifesteal bonus
     */
    public double getSwingFlatLifestealBonus(@Nonnull SkillComponent skills,
                                             @Nullable com.eltavan.mmoskilltree.util.CombatWeaponUtil.CombatSkillResult swing,
                                             double selfHpPct,
                                             double targetHpPct) {
        return sumSwingModifiers(skills, swing, /*swingAbilityId*/ null, selfHpPct, targetHpPct,
                "lifesteal", AbilityModifier.Shape.FLAT);
    }

    /**
     * Sums the {@code comboFinisherBonus} FLAT modifier contributions
     * across the player's owned mastery nodes filtered to the given swing
     * and swing ability id, clamped via {@link ParamClampTable}.
     *
     * @param skills         player progression snapshot
     * @param swing          resolved swing result; {@code null} yields {@code 0}
     * @param swingAbilityId swing ability id for the {@code targetAbilityId} filter;
     *                       {@code null} never matches an ability-targeted modifier
     * @param selfHpPct      current player HP fraction — drives self-HP conditions
     * @param targetHpPct    current target HP fraction — drives target-HP conditions
     * @return total combo-finisher bonus
     */
    public double getSwingFlatComboFinisherBonus(@Nonnull SkillComponent skills,
                                                 @Nullable com.eltavan.mmoskilltree.util.CombatWeaponUtil.CombatSkillResult swing,
                                                 @Nullable String swingAbilityId,
                                                 double selfHpPct,
                                                 double targetHpPct) {
        return sumSwingModifiers(skills, swing, swingAbilityId, selfHpPct, targetHpPct,
                "comboFinisherBonus", AbilityModifier.Shape.FLAT);
    }

    private double sumSwingModifiers(@Nonnull SkillComponent skills,
                                     @Nullable CombatWeaponUtil.CombatSkillResult swing,
                                     @Nullable String swingAbilityId,
                                     double selfHpPct,
                                     double targetHpPct,
                                     @Nonnull String paramKey,
                                     @Nonnull AbilityModifier.Shape shape) {
        if (!MasteryConfig.getInstance().isEnabled()) return 0.0;
        if (swing == null) return 0.0;
        // One-element arrays let the lambda add to a sum and build the context lazily inside
        // effectively-final captures.
        double[] sum = {0.0};
        ModifierContext[] condCtx = {null};
        forEachOwnedModifier(MasteryConfig.getInstance().getTracks(), skills, (track, node, mod, count) -> {
            if (!mod.appliesToSwing(swing)) return;
            // An ability-targeted modifier only counts on its own ability's swing.
            if (mod.targetAbilityId != null
                    && (swingAbilityId == null || !mod.targetAbilityId.equalsIgnoreCase(swingAbilityId))) return;
            if (mod.condition != null) {
                // Built lazily, once per call.
                if (condCtx[0] == null) {
                    condCtx[0] = ModifierContext.hp(selfHpPct, targetHpPct);
                }
                if (!mod.condition.evaluate(condCtx[0], swingAbilityId)) return;
            }
            // The filters on the swing, ability and condition run before the shape and key checks,
            // so the HP context may be built even when no modifier matches.
            if (mod.shape != shape) return;
            if (!paramKey.equals(mod.paramKey)) return;
            // Each rank adds the full value. For example, 0.02 at 3 ranks adds 0.06 before
            // clamping.
            sum[0] += mod.numberValue * count;
        });
        return ParamClampTable.getInstance().clampValue(paramKey, sum[0]);
    }

    /**
     * Sums HP-conditional {@code damage} PERCENT contributions whose damage route covers
     * the struck swing / ability, WITHOUT clamping; the caller clamps the total.
     * Unconditional damage modifiers are excluded — they ride the damage mirror channels.
     */
    public double getConditionalDamagePercentResidual(@Nonnull SkillComponent skills,
                                                      @Nullable com.eltavan.mmoskilltree.util.CombatWeaponUtil.CombatSkillResult swing,
                                                      @Nullable String swingAbilityId,
                                                      double selfHpPct,
                                                      double targetHpPct) {
        return sumConditionalDamage(skills, swing, swingAbilityId, selfHpPct, targetHpPct,
                AbilityModifier.Shape.PERCENT);
    }

    /** FLAT counterpart to {@link #getConditionalDamagePercentResidual} (same no-clamp contract). */
    public double getConditionalDamageFlatResidual(@Nonnull SkillComponent skills,
                                                   @Nullable com.eltavan.mmoskilltree.util.CombatWeaponUtil.CombatSkillResult swing,
                                                   @Nullable String swingAbilityId,
                                                   double selfHpPct,
                                                   double targetHpPct) {
        return sumConditionalDamage(skills, swing, swingAbilityId, selfHpPct, targetHpPct,
                AbilityModifier.Shape.FLAT);
    }

    private double sumConditionalDamage(@Nonnull SkillComponent skills,
                                        @Nullable com.eltavan.mmoskilltree.util.CombatWeaponUtil.CombatSkillResult swing,
                                        @Nullable String swingAbilityId,
                                        double selfHpPct,
                                        double targetHpPct,
                                        @Nonnull AbilityModifier.Shape shape) {
        if (!MasteryConfig.getInstance().isEnabled()) return 0.0;
        double[] sum = {0.0};
        final ModifierContext[] condCtx = {null};
        forEachOwnedModifier(MasteryConfig.getInstance().getTracks(), skills, (track, node, mod, count) -> {
            // Unconditional damage is already written to the StatMirror channels. Counting it here
            // as well would apply it twice.
            if (mod.condition == null) return;  // unconditional damage rides the mirror channels
            AbilityModifier leaf = mod;
                if (leaf.shape != shape) return;
                if (!DAMAGE_PARAM_KEY.equals(leaf.paramKey)) return;
                // Skip a mod whose damage route doesn't cover the struck swing/ability.
                if (!damageRoute(track, mod).covers(swing, swingAbilityId)) return;
                if (condCtx[0] == null) {
                    condCtx[0] = ModifierContext.hp(selfHpPct, targetHpPct);
                }
                ModifierCondition cond = mod.condition;
                if (cond != null && !cond.evaluate(condCtx[0], swingAbilityId)) {
                    return;
                }
                sum[0] += leaf.numberValue * count;
        });
        // This sum is left unclamped because the caller combines it with the mirrored totals
        // before clamping.
        return sum[0];
    }

    // ── ModifierProducer ─────────────────────────────────────────────────

    @Override
    @Nonnull
    public List<AbilityModifier> produce(@Nonnull SkillComponent skills,
                                         @Nonnull AbilitySpec base,
                                         @Nonnull ModifierContext ctx) {
        if (!MasteryConfig.getInstance().isEnabled()) return Collections.emptyList();
        List<AbilityModifier> out = new ArrayList<>();
        forEachOwnedModifier(MasteryConfig.getInstance().getTracks(), skills, (track, node, mod, count) -> {
            // Track scoping is applied per ability. A track that does not apply to this ability
            // contributes nothing.
            if (!track.appliesTo(base.id(), base.xpSkills())) return;
                // Damage and schoolResist modifiers go through StatMirror. Also emitting them here
                // would apply them twice.
                if (isChannelMirroredModifier(mod)) {
                    // damage + schoolResist ride the StatMirror channels written by
                    // rebuildStatSubstrate; folding them here too would double-count.
                    return;
                }
                if (count == 1L) {
                    // Single rank — pass through unchanged.
                    out.add(mod);
                } else {
                    // The scaled copy carries no condition, so the condition is checked here.
                    if (mod.condition != null && !mod.condition.evaluate(ctx, base.id())) return;
                    // Emit a scaled copy so consumers see the count× total
                    // without multiplying by ownership count themselves.
                    out.add(scaleByCount(mod, count));
                }
        });
        return out;
    }

    // ── helpers ──────────────────────────────────────────────────────────

    /**
     * Visitor for {@link #forEachOwnedModifier}: receives each modifier of each
     * owned node with the node's purchase count attached.
     */
    @FunctionalInterface
    interface ModifierVisitor {
        void accept(@Nonnull MasteryTrack track,
                    @Nonnull MasteryNode node,
                    @Nonnull AbilityModifier mod,
                    long count);
    }

    /**
     * Iterates every owned {@link MasteryNode} on every supplied track,
     * yielding the embedded {@link MasteryNode#modifiers} with the
     * purchase count attached. Every shape is visited; callers filter.
     */
    static void forEachOwnedModifier(@Nonnull Collection<MasteryTrack> tracks,
                                     @Nonnull SkillComponent skills,
                                     @Nonnull ModifierVisitor visitor) {
        var ownedByTrack = skills.getPurchasedMasteryNodes();
        // This exits early for players who own nothing, so tracks are not scanned.
        if (ownedByTrack.isEmpty()) return;
        for (MasteryTrack track : tracks) {
            var owned = ownedByTrack.get(track.id);
            if (owned == null || owned.isEmpty()) continue;
            for (var entry : owned.entrySet()) {
                Long boxed = entry.getValue();
                if (boxed == null) continue;
                long count = boxed;
                // Null, zero and negative counts are skipped. An owned node id that is missing
                // from the track config is also skipped.
                if (count <= 0) continue;
                MasteryNode node = track.nodesById.get(entry.getKey());
                if (node == null) continue;
                for (AbilityModifier mod : node.modifiers) {
                    visitor.accept(track, node, mod, count);
                }
            }
        }
    }

    /**
     * Copy of {@code m} with its number multiplied by {@code count}.
     */
    @Nonnull
    private static AbilityModifier scaleByCount(@Nonnull AbilityModifier m, long count) {
        // A modifier's condition is not copied. A scaled copy from produce() therefore carries no
        // condition, even when the original had one.
        AbilityModifier.Builder b = AbilityModifier.builder()
                .paramKey(m.paramKey)
                .shape(m.shape)
                .number(m.numberValue * count)
                .targetAbility(m.targetAbilityId)
                .targetSkill(m.targetSkillId)
                .school(m.school);
        if (m.customCombatTargetId != null) b.combatTarget(m.customCombatTargetId);
        else if (m.combatTarget != null) b.combatTarget(m.combatTarget);
        return b.build();
    }

    /**
     * Sums the percent contributions of {@code paramKey} that target the given
     * skill, clamped via {@link ParamClampTable#clampValue}, and caches the result on
     * the {@link SkillComponent} so repeated lookups reuse it instead of re-walking
     * the owned nodes.
     */
    private double sumPercentForSkill(@Nonnull SkillComponent skills,
                                      @Nonnull String paramKey,
                                      @Nonnull String skillId) {
        if (!MasteryConfig.getInstance().isEnabled()) return 0.0;
        Double cached = skills.getCachedMasteryPercentBySkill(paramKey, skillId);
        // The cached value is reused until invalidateMasteryCaches clears it on purchase, respec
        // or migration.
        if (cached != null) return cached;
        double[] sum = {0.0};
        String upper = skillId.toUpperCase(Locale.ROOT);
        forEachOwnedModifier(MasteryConfig.getInstance().getTracks(), skills, (track, node, m, count) -> {
                if (!paramKey.equals(m.paramKey)) return;
                if (m.shape != AbilityModifier.Shape.PERCENT) return;
                // Only modifiers with an explicit targetSkillId count here. Modifiers scoped by
                // track or combat target do not add to this sum.
                if (m.targetSkillId != null && upper.equalsIgnoreCase(m.targetSkillId)) {
                    sum[0] += m.numberValue * count;
                    return;
                }
        });
        // Storage stays as a fraction (e.g. 1.0 = +100%).
        //
        // Clamp BEFORE caching so consumers never see the raw sum.
        double clamped = ParamClampTable.getInstance().clampValue(paramKey, sum[0]);
        skills.cacheMasteryPercentBySkill(paramKey, skillId, clamped);
        return clamped;
    }

    /**
     * Returns true when the player owns at least one mastery node with a
     * trigger-shape modifier targeting {@code abilityId}.
     *
     * <p>Memoized on the {@link SkillComponent}. The cached value is the
     * lowercased set of {@code targetAbilityId}s of owned trigger-shape
     * modifiers, so the case-insensitive membership check reduces to a single
     * {@code contains(abilityId.toLowerCase())}.
     */
    public boolean contributesAbilityViaTrigger(@Nonnull SkillComponent skills,
                                                @Nonnull String abilityId) {
        if (!MasteryConfig.getInstance().isEnabled()) return false;
        Set<String> cached = skills.getCachedMasteryGrantedTriggerAbilityIds();
        if (cached == null) {
            cached = collectMasteryGrantedTriggerAbilityIds(skills);
            skills.cacheMasteryGrantedTriggerAbilityIds(cached);
        }
        // Ability ids are compared lowercased on both sides, because the cached set was built in
        // lowercase.
        return !cached.isEmpty() && cached.contains(abilityId.toLowerCase(Locale.ROOT));
    }

    /**
     * Walks every owned mastery node and collects the {@code targetAbilityId}
     * of every trigger-shape modifier, lowercased so
     * {@link #contributesAbilityViaTrigger} matches case-insensitively.
     */
    @Nonnull
    private static Set<String> collectMasteryGrantedTriggerAbilityIds(
            @Nonnull SkillComponent skills) {
        Set<String> out = new HashSet<>();
        forEachOwnedModifier(MasteryConfig.getInstance().getTracks(), skills, (track, node, mod, count) -> {
                if (mod.shape != AbilityModifier.Shape.TRIGGER) return;
                if (mod.targetAbilityId != null) out.add(mod.targetAbilityId.toLowerCase(Locale.ROOT));
        });
        return out;
    }

    /**
     * Collapses purchased-node values above {@link #LEGACY_TIMESTAMP_THRESHOLD}
     * (timestamps from the old storage model) to a single purchase.
     */
    public void migrateLegacyMasteryNodeCounts(@Nonnull SkillComponent skills) {
        ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> map = skills.purchasedMasteryNodes;
        if (map == null || map.isEmpty()) return;
        int repaired = 0;
        for (ConcurrentHashMap<String, Long> nodes : map.values()) {
            if (nodes == null) continue;
            for (Map.Entry<String, Long> e : nodes.entrySet()) {
                Long v = e.getValue();
                // Any count above the threshold is a timestamp from the old storage model, so it
                // is reset to a single purchase.
                if (v != null && v > LEGACY_TIMESTAMP_THRESHOLD) {
                    nodes.put(e.getKey(), 1L);
                    repaired++;
                }
            }
        }
        if (repaired > 0) {
            SafeLog.info("MasteryService: migrated " + repaired + " legacy timestamp entries to purchase counts");
            // Cached sums were computed from the inflated counts and are cleared so they rebuild.
            skills.invalidateMasteryCaches();
        }
    }

    /** Count of {@code itemId} held by {@code player}; 0 when no subject resolves. */
    public static long countItem(@Nonnull Player player, @Nonnull String itemId) {
        Subject subject = Subject.of(player);
        return subject == null ? 0L : NativeItemWallet.INSTANCE.count(subject, itemId);
    }

    /** Drains the whole item list as one ALL cost. */
    private static boolean removeItems(@Nonnull Subject subject, @Nonnull List<ItemCost> items) {
        return CommerceEngines.costs().drain(subject, Cost.of(Cost.Combine.ALL, null, items, null)).ok();
    }

    private static void appendStatSacrifice(@Nonnull SkillComponent skills,
                                            @Nonnull String trackId,
                                            @Nonnull String nodeId,
                                            @Nonnull MasteryStatSacrifice sac) {
        if (skills.permanentStatSacrifices == null) {
            skills.permanentStatSacrifices = new ArrayList<>();
        }
        skills.permanentStatSacrifices.add(new MasteryStatSacrificeRecord(trackId, nodeId, sac.stat, sac.mode,
                sac.amount));
    }

    private static void removeStatSacrifice(@Nonnull SkillComponent skills,
                                            @Nonnull String trackId,
                                            @Nonnull String nodeId) {
        if (skills.permanentStatSacrifices == null || skills.permanentStatSacrifices.isEmpty()) return;
        skills.permanentStatSacrifices.removeIf(r -> r.matches(trackId, nodeId));
    }

    /** Stat-modifier id for a node's stat sacrifice. */
    @Nonnull
    private static String sacrificeRewardId(@Nonnull String trackId, @Nonnull String nodeId) {
        return "mastery:" + trackId + ":" + nodeId;
    }

    /**
     * Whether the player's max of the sacrificed stat stays at or above the configured
     * minimum after the sacrifice. Passes when the store / ref is unavailable or the
     * max reads negative.
     */
    public boolean canAffordSacrifice(@Nullable Store<EntityStore> store,
                                      @Nullable Ref<EntityStore> ref,
                                      @Nonnull MasteryStatSacrifice sac) {
        // A missing entity, or a max that reads negative and so cannot be resolved, does not block
        // the purchase.
        if (store == null || ref == null) return true;
        float max = StatModifierUtil.getMaxStatByName(store, ref, sac.stat);
        if (max < 0.0F) return true;
        int floor = MasteryConfig.getInstance().getStatSacrificeMinRemaining(sac.stat);
        // For example, a max of 100, a sacrifice of 30 and a floor of 50 passes, because 70 is at
        // least 50.
        return max - sac.amount >= floor;
    }

    /**
     * Re-applies the PERMANENT_MAX stat sacrifices recorded in the ledger, dropping
     * records whose node is no longer owned. With mastery disabled, removes them all.
     *
     * @return number of sacrifices applied
     */
    public int reapplyStatSacrifices(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull SkillComponent skills) {
        if (!MasteryConfig.getInstance().isEnabled()) {
            removeAllStatSacrifices(store, ref, skills);
            return 0;
        }
        // Counts are migrated before ownership is checked, so ledger records of legacy nodes keep
        // their timestamp-owned status.
        migrateLegacyMasteryNodeCounts(skills);
        List<MasteryStatSacrificeRecord> ledger = skills.permanentStatSacrifices;
        if (ledger == null || ledger.isEmpty()) return 0;
        List<MasteryStatSacrificeRecord> kept = new ArrayList<>(ledger.size());
        int applied = 0;
        for (MasteryStatSacrificeRecord rec : ledger) {
            // Records for nodes that are no longer owned are dropped from the ledger and not
            // reapplied.
            if (!skills.hasOwnedMasteryNode(rec.trackId, rec.nodeId)) continue;
            kept.add(rec);
            if (rec.mode == MasteryStatSacrifice.Mode.PERMANENT_MAX && rec.amount > 0) {
                String id = sacrificeRewardId(rec.trackId, rec.nodeId);
                // Remove first so a re-apply never stacks.
                StatModifierUtil.removeStatBonusByName(store, ref, rec.stat, id);
                StatModifierUtil.applyStatBonusByName(store, ref, rec.stat, id, -(float) rec.amount);
                applied++;
            }
        }
        // The ledger is swapped for the filtered list, so dropped records are persisted away.
        skills.permanentStatSacrifices = kept;
        return applied;
    }

    public void removeAllStatSacrifices(@Nonnull Store<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull SkillComponent skills) {
        if (skills.permanentStatSacrifices == null) return;
        for (MasteryStatSacrificeRecord rec : skills.permanentStatSacrifices) {
            StatModifierUtil.removeStatBonusByName(store, ref, rec.stat, sacrificeRewardId(rec.trackId, rec.nodeId));
        }
    }

    public void removeAllStatSacrifices(@Nonnull Holder<EntityStore> holder,
                                        @Nonnull SkillComponent skills) {
        if (skills.permanentStatSacrifices == null) return;
        for (MasteryStatSacrificeRecord rec : skills.permanentStatSacrifices) {
            StatModifierUtil.removeStatBonusByName(holder, rec.stat, sacrificeRewardId(rec.trackId, rec.nodeId));
        }
    }

    /** Mastery contributions to the writer stats; currently none. */
    public Map<String, Double> computeMasteryStatContributions(@Nonnull SkillComponent skills) {
        return new HashMap<>();
    }

    /**
     * Rewrites every mastery-owned stat modifier and StatMirror channel for the player:
     * writer stats, loot multipliers, damage channels, school resists and skill levels.
     */
    public void rebuildStatSubstrate(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull SkillComponent skills) {
        Map<String, Double> contrib = computeMasteryStatContributions(skills);
        for (String statId : MmoStats.WRITER_STATS) {
            // The contribution map is currently empty, so every writer stat has its mastery
            // modifier removed.
            double amount = contrib.getOrDefault(statId, 0.0);
            if (amount != 0.0) {
                StatModifierUtil.putModifier(store, ref, statId, "mmoskilltree:mastery", amount);
                continue;
            }
            StatModifierUtil.removeModifier(store, ref, statId, "mmoskilltree:mastery");
        }
        mirrorLootMultipliers(store, ref, skills);
        mirrorDamageContributions(store, ref, skills);
        mirrorSchoolResists(store, ref, skills);
        SkillService.mirrorAllLevelsByName(store, ref, skills);
    }

    private void mirrorLootMultipliers(@Nonnull Store<EntityStore> store,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull SkillComponent skills) {
        mirrorPercentFamily(store, ref, skills, LOOT_PARAM_KEY, MmoStats::luckStatId, "mmoskilltree:mastery_loot");
    }

    /** Mirrors each skill's percent sum of {@code paramKey} (as a percentage) onto its channel. */
    private void mirrorPercentFamily(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull SkillComponent skills,
                                     @Nonnull String paramKey,
                                     @Nonnull Function<String, String> channelIdFn,
                                     @Nonnull String mirrorKey) {
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            if (skillId == null || skillId.isEmpty()) continue;
            double fraction = sumPercentForSkill(skills, paramKey, skillId);
            String channelId = channelIdFn.apply(skillId);
            // Each skill channel gets a value or is cleared, so a skill that lost all its bonuses
            // does not keep a stale mirror.
            if (fraction != 0.0) {
                // Fractions are stored and percentages are mirrored. For example, 0.25 becomes 25.
                StatMirror.set(store, ref, channelId, mirrorKey, fraction * 100.0);
                continue;
            }
            StatMirror.remove(store, ref, channelId, mirrorKey);
        }
    }

    /** Writes (or clears) every damage channel a mastery modifier can route to. */
    private void mirrorDamageContributions(@Nonnull Store<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull SkillComponent skills) {
        // With mastery disabled the contribution map is empty, so the sweep below clears every
        // channel.
        Map<String, Double> contrib = computeDamageMirrorContributions(MasteryConfig.getInstance().isEnabled()
                ? MasteryConfig.getInstance().getTracks() : Collections.emptyList(), skills);
        mirrorChannel(store, ref, contrib, "MMO_Damage");
        mirrorChannel(store, ref, contrib, "MMO_DamageFlat");
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            if (skillId == null || skillId.isEmpty()) continue;
            mirrorChannel(store, ref, contrib, MmoStats.damageStatId(skillId));
            mirrorChannel(store, ref, contrib, MmoStats.damageFlatStatId(skillId));
        }
        for (String school : DamageSchools.SCHOOL_IDS) {
            for (String channelId : DamageSchools.bonusStatIds(school)) {
                mirrorChannel(store, ref, contrib, channelId);
            }
            for (String channelId : DamageSchools.bonusFlatStatIds(school)) {
                mirrorChannel(store, ref, contrib, channelId);
            }
        }
        // Ability channels are listed from every configured node, not only owned ones, so channels
        // of refunded nodes are cleared too.
        for (String abilityId : damageChannelAbilityIds(MasteryConfig.getInstance().getTracks())) {
            mirrorChannel(store, ref, contrib, MmoStats.abilityDamageStatId(abilityId));
            mirrorChannel(store, ref, contrib, MmoStats.abilityDamageFlatStatId(abilityId));
        }
    }

    /** Writes (or clears) every school resist channel. */
    private void mirrorSchoolResists(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull SkillComponent skills) {
        Map<String, Double> contrib = computeSchoolResistMirrorContributions(MasteryConfig.getInstance().isEnabled()
                ? MasteryConfig.getInstance().getTracks() : Collections.emptyList(), skills);
        // A LinkedHashSet drops resist stat ids that more than one school shares, so each is
        // written once.
        Set<String> swept = new LinkedHashSet<>();
        for (String school : DamageSchools.ROSTER) {
            swept.addAll(DamageSchools.resistStatIds(school));
        }
        for (String statId : swept) {
            mirrorChannel(store, ref, contrib, statId);
        }
    }

    private static void mirrorChannel(@Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull Map<String, Double> contrib,
                                      @Nonnull String channelId) {
        double amount = contrib.getOrDefault(channelId, 0.0);
        if (amount != 0.0) {
            StatMirror.set(store, ref, channelId, "mmoskilltree:mastery_damage", amount);
        } else {
            StatMirror.remove(store, ref, channelId, "mmoskilltree:mastery_damage");
        }
    }

    /**
     * Unconditional damage modifiers summed per channel: PERCENT totals clamped via
     * {@code clampTotalPercent} and scaled to percentages, FLAT totals via
     * {@code clampValue}. Zero totals are omitted.
     */
    @Nonnull
    public static Map<String, Double> computeDamageMirrorContributions(@Nonnull Collection<MasteryTrack> tracks,
                                                                       @Nonnull SkillComponent skills) {
        Map<String, Double> percentFractions = new HashMap<>();
        Map<String, Double> flatSums = new HashMap<>();
        forEachOwnedModifier(tracks, skills, (track, node, mod, count) -> {
            // Conditional damage is left out here and is summed per hit by sumConditionalDamage.
            if (!isDamageValueModifier(mod) || mod.condition != null) return;
            boolean percent = mod.shape == AbilityModifier.Shape.PERCENT;
            double amount = mod.numberValue * count;
            if (amount == 0.0) return;
            Map<String, Double> into = percent ? percentFractions : flatSums;
            for (String channelId : damageRoute(track, mod).channelIds(percent)) {
                into.merge(channelId, amount, Double::sum);
            }
        });
        Map<String, Double> out = new HashMap<>();
        ParamClampTable clamps = ParamClampTable.getInstance();
        for (Map.Entry<String, Double> e : percentFractions.entrySet()) {
            // Percent totals are clamped as a total and then scaled. For example, 0.3 is mirrored
            // as 30.
            double clamped = clamps.clampTotalPercent(DAMAGE_PARAM_KEY, e.getValue());
            if (clamped != 0.0) out.put(e.getKey(), clamped * 100.0);
        }
        for (Map.Entry<String, Double> e : flatSums.entrySet()) {
            double clamped = clamps.clampValue(DAMAGE_PARAM_KEY, e.getValue());
            if (clamped != 0.0) out.put(e.getKey(), clamped);
        }
        return out;
    }

    /** School resist fractions summed per resist stat, clamped and scaled to percentages. */
    @Nonnull
    public static Map<String, Double> computeSchoolResistMirrorContributions(@Nonnull Collection<MasteryTrack> tracks,
                                                                             @Nonnull SkillComponent skills) {
        Map<String, Double> fractions = new HashMap<>();
        forEachOwnedModifier(tracks, skills, (track, node, mod, count) -> {
            if (!isSchoolResistValueModifier(mod)) return;
            double fraction = mod.numberValue * count;
            if (fraction == 0.0) return;
            for (String statId : DamageSchools.resistStatIds(mod.school)) {
                fractions.merge(statId, fraction, Double::sum);
            }
        });
        Map<String, Double> out = new HashMap<>();
        for (Map.Entry<String, Double> e : fractions.entrySet()) {
            double clamped = ParamClampTable.getInstance().clampValue(SCHOOL_RESIST_PARAM_KEY, e.getValue());
            // Resist fractions are mirrored as percentages, so 0.1 becomes 10.
            if (clamped != 0.0) out.put(e.getKey(), clamped * 100.0);
        }
        return out;
    }

    private static boolean isDamageValueModifier(@Nonnull AbilityModifier m) {
        return DAMAGE_PARAM_KEY.equals(m.paramKey)
                && (m.shape == AbilityModifier.Shape.PERCENT || m.shape == AbilityModifier.Shape.FLAT);
    }

    private static boolean isSchoolResistValueModifier(@Nonnull AbilityModifier m) {
        return SCHOOL_RESIST_PARAM_KEY.equals(m.paramKey) && m.shape == AbilityModifier.Shape.PERCENT
                && m.school != null;
    }

    /** Modifiers delivered through StatMirror channels rather than the modifier producer. */
    private static boolean isChannelMirroredModifier(@Nonnull AbilityModifier m) {
        return isDamageValueModifier(m) || isSchoolResistValueModifier(m);
    }

    /**
     * Where a damage modifier lands: a school, a single ability, a list of skills,
     * or (all null) the global channel.
     */
    record DamageRoute(@Nullable String abilityId, @Nullable List<String> skillIds, @Nullable String school) {
        static final DamageRoute GLOBAL = new DamageRoute(null, null, null);

        @Nonnull
        static DamageRoute ability(@Nonnull String abilityId) {
            // Ability ids are lowercased here so that ability channel ids stay consistent across
            // modifiers.
            return new DamageRoute(abilityId.toLowerCase(Locale.ROOT), null, null);
        }

        @Nonnull
        static DamageRoute skills(@Nonnull List<String> skillIds) {
            return new DamageRoute(null, skillIds, null);
        }

        @Nonnull
        static DamageRoute school(@Nonnull String school) {
            return new DamageRoute(null, null, school);
        }

        /** Mirror channel ids for this route, percent or flat. */
        @Nonnull
        List<String> channelIds(boolean percent) {
            if (school != null) {
                return percent ? DamageSchools.bonusStatIds(school) : DamageSchools.bonusFlatStatIds(school);
            }
            if (abilityId != null) {
                return List.of(percent ? MmoStats.abilityDamageStatId(abilityId)
                        : MmoStats.abilityDamageFlatStatId(abilityId));
            }
            if (skillIds == null) {
                return List.of(percent ? "MMO_Damage" : "MMO_DamageFlat");
            }
            List<String> out = new ArrayList<>(skillIds.size());
            for (String skillId : skillIds) {
                out.add(percent ? MmoStats.damageStatId(skillId) : MmoStats.damageFlatStatId(skillId));
            }
            return out;
        }

        /** Whether this route applies to the given swing / ability. School routes never do. */
        boolean covers(@Nullable CombatWeaponUtil.CombatSkillResult swing, @Nullable String swingAbilityId) {
            // School routes feed school bonus channels only and never match a specific swing or
            // ability.
            if (school != null) return false;
            if (abilityId != null) {
                return swingAbilityId != null && abilityId.equalsIgnoreCase(swingAbilityId);
            }
            // Null skillIds means the global route, which covers every hit. An empty list covers
            // nothing.
            if (skillIds == null) return true;
            if (swing == null) return false;
            for (String skillId : skillIds) {
                if (skillId.equalsIgnoreCase(swing.getSkillId())) return true;
            }
            return false;
        }
    }

    /**
     * Resolves a damage modifier's route, in order: school, target ability,
     * ability-scoped track, custom combat target, combat target, target skill,
     * global track, else the track's own skill.
     */
    @Nonnull
    private static DamageRoute damageRoute(@Nonnull MasteryTrack track, @Nonnull AbilityModifier mod) {
        // The order sets precedence. A school overrides every target, and a target ability
        // overrides an ability-scoped track.
        String school = DamageSchools.canonicalSchool(mod.school);
        if (school != null) return DamageRoute.school(school);
        String targetAbility = mod.targetAbilityId;
        if (targetAbility != null) return DamageRoute.ability(targetAbility);
        if (track.scope == MasteryTrack.Scope.ABILITY) return DamageRoute.ability(track.targetId);
        String custom = mod.customCombatTargetId;
        if (custom != null) return DamageRoute.skills(List.of(custom));
        CombatTarget target = mod.combatTarget;
        if (target != null) {
            // ALL maps to the global channel rather than one channel per skill, so the bonus is
            // not applied once for every skill.
            if (target == CombatTarget.ALL) return DamageRoute.GLOBAL;
            List<String> ids = new ArrayList<>();
            for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
                if (skillId != null && !skillId.isEmpty() && target.appliesToByName(skillId)) {
                    ids.add(skillId);
                }
            }
            return DamageRoute.skills(ids);
        }
        String targetSkill = mod.targetSkillId;
        if (targetSkill != null) return DamageRoute.skills(List.of(targetSkill));
        if (track.scope == MasteryTrack.Scope.GLOBAL) return DamageRoute.GLOBAL;
        return DamageRoute.skills(List.of(track.targetId));
    }

    public static boolean damageValueCoversHit(@Nonnull MasteryTrack track,
                                               @Nonnull AbilityModifier mod,
                                               @Nullable CombatWeaponUtil.CombatSkillResult swing,
                                               @Nullable String abilityId) {
        return isDamageValueModifier(mod) && damageRoute(track, mod).covers(swing, abilityId);
    }

    @Nullable
    public static String damageValueAbilityId(@Nonnull MasteryTrack track, @Nonnull AbilityModifier mod) {
        return damageRoute(track, mod).abilityId();
    }

    @Nullable
    public static List<String> damageValueSkillIds(@Nonnull MasteryTrack track, @Nonnull AbilityModifier mod) {
        return damageRoute(track, mod).skillIds();
    }

    /** Ability ids that unconditional damage modifiers on {@code tracks} route to. */
    @Nonnull
    public static Set<String> damageChannelAbilityIds(@Nonnull Collection<MasteryTrack> tracks) {
        Set<String> out = new LinkedHashSet<>();
        for (MasteryTrack track : tracks) {
            for (MasteryNode node : track.nodes) {
                for (AbilityModifier mod : node.modifiers) {
                    if (!isDamageValueModifier(mod) || mod.condition != null) continue;
                    String abilityId = damageRoute(track, mod).abilityId();
                    if (abilityId != null) out.add(abilityId);
                }
            }
        }
        return out;
    }

    public void removeStatSubstrate(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        for (String statId : MmoStats.WRITER_STATS) {
            StatModifierUtil.removeModifier(store, ref, statId, "mmoskilltree:mastery");
            StatModifierUtil.removeModifier(store, ref, statId, "mmoskilltree:mastery_damage");
        }
    }

    public void removeStatSubstrate(@Nonnull Holder<EntityStore> holder) {
        for (String statId : MmoStats.WRITER_STATS) {
            StatModifierUtil.removeModifier(holder, statId, "mmoskilltree:mastery");
            StatModifierUtil.removeModifier(holder, statId, "mmoskilltree:mastery_damage");
        }
    }

    // ── nested types ─────────────────────────────────────────────────────

    /**
     * Pre-purchase eligibility result. {@code reasons} carries the
     * player-facing failure description(s); empty when {@link #passed}
     * is {@code true}. A list (not a single message) so the UI can surface
     * every unmet requirement gate at once.
     */
    public static final class PurchaseCheck {
        /**
         * This is a shared instance with an empty, unmodifiable reason list.
         */
        public static final PurchaseCheck PASS = new PurchaseCheck(true, Collections.emptyList());

        public final boolean passed;
        public final List<Message> reasons;

        public PurchaseCheck(boolean passed, @Nonnull List<Message> reasons) {
            this.passed = passed;
            this.reasons = Collections.unmodifiableList(reasons);
        }

        /** Single-reason fail. */
        @Nonnull
        public static PurchaseCheck fail(@Nonnull Message reason) {
            return new PurchaseCheck(false, Collections.singletonList(reason));
        }

        /** Multi-reason fail. */
        @Nonnull
        public static PurchaseCheck unmet(@Nonnull List<Message> reasons) {
            return new PurchaseCheck(false, reasons);
        }
    }

    /** Result of {@link #purchase}. */
    public static final class PurchaseResult {
        public final boolean success;
        public final Message message;

        public PurchaseResult(boolean success, @Nonnull Message message) {
            this.success = success;
            this.message = message;
        }
    }

    /** Result of {@link #respecNode} / {@link #respecTrack} / {@link #respecAll}. */
    public static final class RespecResult {
        public final boolean success;
        public final long refunded;
        public final Message message;

        public RespecResult(boolean success, long refunded, @Nonnull Message message) {
            this.success = success;
            this.refunded = refunded;
            this.message = message;
        }
    }

    /** Result of {@link #contribute}. */
    public static final class ContributeResult {
        public final boolean success;
        public final long deposited;
        public final Message message;

        public ContributeResult(boolean success, long deposited, @Nonnull Message message) {
            this.success = success;
            this.deposited = deposited;
            this.message = message;
        }
    }
}
