package com.eltavan.mmoskilltree.util;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.command.CommandRunner;
import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.loot.FactorLookup;
import com.eltavan.common.loot.FactorSnapshot;
import com.eltavan.common.loot.GroundSpillSinks;
import com.eltavan.common.loot.LootCues;
import com.eltavan.common.loot.LootEngine;
import com.eltavan.common.loot.Roll;
import com.eltavan.common.loot.trigger.BonusChance;
import com.eltavan.common.loot.trigger.BonusPasses;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.asset.type.BonusDropsAsset;
import com.eltavan.mmoskilltree.config.BonusDropsConfig;
import com.eltavan.mmoskilltree.content.gate.GateFactors;
import com.eltavan.mmoskilltree.content.gate.MomentSkill;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.MmoNotify;
import com.eltavan.mmoskilltree.feedback.NotificationCategory;
import com.eltavan.mmoskilltree.feedback.NotificationThrottle;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.quest.MmoQuestSubject;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Luck-based bonus drops. On a qualifying action (block break / item pickup) a
 * {@link BonusDropsConfig} row is looked up; its chance (scaled by the player's luck)
 * decides whether the row's rolls run through Common's {@link BonusPasses}. This class
 * binds the context and sends the bonus notification.
 */
public class LuckUtil {

    /**
     * One shared generator decides whether a row's chance fires; the rolls themselves draw from
     * Math::random.
     */
    private static final Random random = new Random();

    private LuckUtil() {}

    public static boolean tryLuckBonusForBlockByName(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nullable SkillComponent skills,
            @Nullable String skillId,
            @Nonnull String blockId,
            @Nonnull Vector3i blockPosition) {

        // Without skill data or a skill to credit there is no luck to scale, so nothing is rolled.
        if (skills == null || skillId == null) return false;

        BonusDropsConfig.Entry row = BonusDropsConfig.getInstance().onBreakBlock(blockId);
        // A row that hands nothing over is skipped before any luck lookup or chance roll.
        if (row == null || row.handsNothingOver()) return false;

        double playerLuck = SkillTreeService.resolveLuckChance(store, ref, skills, skillId);
        // Evaluate in the moment's context (the block being broken).
        FactorContext about = momentContext(store, ref, null, skillId);
        // The row's chance is scaled by the player's luck and evaluated against this moment's
        // factors; a miss ends the attempt before the player component is read.
        if (!BonusChance.fires(row.chanceFraction(GateFactors.registry(), about, playerLuck),
                random::nextDouble)) return false;

        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return false;

        // Rolls are fetched only after the chance has fired, so an empty list simply means no
        // bonus.
        List<Roll> rolls = BonusDropsConfig.getInstance().rollsOf(row);
        if (rolls.isEmpty()) return false;

        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        Subject subject = bonusSubject(store, ref, player, skills);
        // The source id ties cues and diagnostics back to the broken block, for example "luck:"
        // followed by the block id.
        String sourceId = "luck:" + blockId;
        // Grants are placed at the broken block's position.
        BonusPasses.Outcome pass = BonusPasses.run(
                BonusPasses.atBlock(store, commandBuffer, blockPosition),
                new LootEngine.Resolved(rolls, List.of()), lookup(about),
                Math::random, null, subject, CommandRunner.CONSOLE,
                placeholders(playerRef, "block", blockId), sourceId, SafeLog::warn);
        LootCues.presentAll(pass.result().getCues(), subject, sourceId);

        // True is returned only when something was actually granted; the note additionally needs a
        // live player ref, at least one landed item and an enabled note.
        if (pass.result().anyGranted()) {
            if (playerRef != null && pass.landed() > 0 && notes(row)) {
                notifyBonus(BonusDropsAsset.Kind.BREAK_BLOCK, skills, playerRef, skillId,
                        pass.landed(), row.note());
            }
            return true;
        }
        return false;
    }

    /**
     * Luck bonus for {@code PickupItem}. The bonus roll and grant are deferred via
     * {@link BonusPasses#afterHarvest}; the picked-up stack is read from the event then.
     */
    public static void tryLuckBonusForPickup(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nullable String skillId,
            @Nonnull String itemId,
            @Nonnull InteractivelyPickupItemEvent event) {

        // Unlike block breaks, pickups need only a skill id; skill data is looked up later inside
        // the deferred pass.
        if (skillId == null) return;
        BonusDropsConfig.Entry row = BonusDropsConfig.getInstance().onPickupItem(itemId);
        if (row == null || row.handsNothingOver()) return;
        // The work is deferred until after the harvest so the picked-up stack can be read from the
        // event once it is settled; the row is captured now.
        BonusPasses.afterHarvest(store, () -> runPickupBonus(
                store, ref, skillId, itemId, row, event));
    }

    private static void runPickupBonus(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull String skillId, @Nonnull String itemId, @Nonnull BonusDropsConfig.Entry row,
            @Nonnull InteractivelyPickupItemEvent event) {
        // Runs outside the triggering call, so every failure is logged here instead of propagating
        // into the deferred runner.
        try {
            ItemStack harvest = harvestOf(event);
            // The entity may have gone away between the pickup and this deferred run, so the ref
            // is revalidated.
            if (harvest == null || !ref.isValid()) return;
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            // Peeks rather than creates the skill component; a null result still reaches the luck
            // lookup and the subject.
            SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                    .peekComponent(store, ref);
            double playerLuck = SkillTreeService.resolveLuckChance(store, ref, skills, skillId);
            // Unlike the block path, the harvested stack is put into the factor context so
            // item-based factors can see it.
            FactorContext about = momentContext(store, ref, harvest, skillId);
            if (!BonusChance.fires(row.chanceFraction(GateFactors.registry(), about, playerLuck),
                    random::nextDouble)) return;

            List<Roll> rolls = BonusDropsConfig.getInstance().rollsOf(row);
            if (rolls.isEmpty()) return;

            PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
            Subject subject = bonusSubject(store, ref, player, skills);
            String sourceId = "pickup:" + itemId;
            // Grants are placed at the harvesting player, and the picked-up stack is handed to the
            // pass.
            PickupPass pass = pickupBonusPass(
                    BonusPasses.atHarvester(ref, player), rolls, lookup(about),
                    Math::random, harvest, subject, CommandRunner.CONSOLE,
                    placeholders(playerRef, "item", itemId), sourceId,
                    SafeLog::warn);
            LootCues.presentAll(pass.result().getCues(), subject, sourceId);
            if (playerRef != null && pass.landed() > 0 && notes(row)) {
                notifyBonus(BonusDropsAsset.Kind.PICKUP_ITEM, skills, playerRef, skillId,
                        pass.landed(), row.note());
            }
        } catch (Throwable t) {
            SafeLog.warn("Pickup bonus error: " + t.getMessage());
        }
    }

    /** The picked-up stack carried by the event, or {@code null} if there is none. */
    @Nullable
    static ItemStack harvestOf(@Nonnull InteractivelyPickupItemEvent event) {
        return BonusPasses.harvestOf(event);
    }

    /** Result of a pickup bonus pass and the number of items that landed. */
    record PickupPass(@Nonnull LootEngine.Result result, int landed) {}

    /**
     * Runs the bonus rolls for a pickup bonus; the grant is placed by {@code preset}.
     */
    @Nonnull
    static PickupPass pickupBonusPass(
            @Nonnull GroundSpillSinks.Builder preset,
            @Nonnull List<Roll> rolls,
            @Nonnull FactorLookup factors,
            @Nonnull DoubleSupplier rng,
            @Nonnull ItemStack harvest,
            @Nonnull Subject subject,
            @Nullable CommandRunner.Dispatcher commands,
            @Nullable Map<String, String> placeholders,
            @Nonnull String sourceId,
            @Nonnull Consumer<String> diagnostic) {
        BonusPasses.Outcome pass = BonusPasses.run(
                preset, new LootEngine.Resolved(rolls, List.of()), factors, rng,
                harvest, subject, commands, placeholders, sourceId, diagnostic);
        return new PickupPass(pass.result(), pass.landed());
    }

    @Nonnull
    private static FactorContext momentContext(@Nonnull Store<EntityStore> store,
                                               @Nonnull Ref<EntityStore> ref,
                                               @Nullable ItemStack item,
                                               @Nullable String skillId) {
        // The skill is carried as the moment's payload so gate factors can tell which skill the
        // action belongs to.
        FactorContext.Builder ctx = FactorContext.builder().store(store).item(item)
                .payload(MomentSkill.of(skillId));
        // The subject is attached only while the ref is live; otherwise factors are evaluated
        // without one.
        if (ref.isValid()) ctx.subject(ref);
        return ctx.build();
    }

    /**
     * Bonus-action subject: the live {@link MmoQuestSubject} with no possession.
     */
    @Nonnull
    public static Subject bonusSubject(@Nullable Store<EntityStore> store,
                                       @Nullable Ref<EntityStore> ref,
                                       @Nullable Player player,
                                       @Nullable SkillComponent skills) {
        // A fresh progress component is passed in each time, so no objective progress carries over
        // between bonus actions.
        return MmoQuestSubject.live(new ZigProgressComponent(), store, ref, player, skills,
                MmoQuestSubject.NO_POSSESSION).toSubject();
    }

    @Nonnull
    private static Map<String, String> placeholders(@Nullable PlayerRef playerRef,
                                                    @Nonnull String key, @Nonnull String value) {
        String name = playerRef == null ? null : playerRef.getUsername();
        Map<String, String> map = new LinkedHashMap<>();
        // A missing player or username becomes an empty string so the substitution map never holds
        // null.
        map.put("player", name == null ? "" : name);
        // Insertion order keeps "player" first, then the action key such as "block" or "item".
        map.put(key, value);
        return map;
    }

    /** The action's factor snapshot over the gate factor registry. */
    @Nonnull
    private static FactorLookup lookup(@Nonnull FactorContext factors) {
        return new FactorSnapshot(GateFactors.registry(), factors);
    }

    /** {@code true} iff this entry's notification may fire. */
    private static boolean notes(@Nonnull BonusDropsConfig.Entry row) {
        // An entry with no note block counts as disabled.
        return row.note() != null && row.note().isEnabled();
    }

    /** Total items across grant counts. */
    public static int landedCount(@Nonnull Map<String, Integer> landed) {
        return BonusPasses.landedCount(landed);
    }

    // === Bonus-drop notification ===

    /**
     * Per-kind defaults for every axis {@link BonusDropsAsset.Notify} can override;
     * an unset or blank override falls back to these.
     */
    record NoteDefaults(@Nonnull String titleKey, @Nonnull String stackedTitleKey,
                        @Nonnull String subtitleKey, boolean subtitleNamesSkill,
                        @Nonnull Color color, @Nonnull String throttleType,
                        @Nullable String feedSubject) {}

    @Nonnull
    static NoteDefaults noteDefaults(@Nonnull BonusDropsAsset.Kind kind) {
        // Block-break and pickup bonuses share the luck note; only kill-mob drops use the mob-drop
        // note.
        return switch (kind) {
            case BREAK_BLOCK, PICKUP_ITEM ->
                    LUCK_NOTE;
            case KILL_MOB ->
                    MOB_DROP_NOTE;
        };
    }

    private static final NoteDefaults LUCK_NOTE = new NoteDefaults(
            "notify.luck_drop", "notify.luck_drop.stacked", "notify.luck_drop.hint",
            true, Color.decode("#ffff00"), "luck", null);

    /** Mob-drop notes throttle and feed under {@code mob_drop}. */
    private static final NoteDefaults MOB_DROP_NOTE = new NoteDefaults(
            "notify.mob_drop", "notify.mob_drop.stacked", "notify.mob_drop.hint",
            false, Color.decode("#ffaa00"), "mob_drop", "mob_drop");

    /** Resolved notification spec; {@code titleCount} is set only for the stacked default title. */
    record BonusNote(@Nonnull String titleKey, @Nullable Integer titleCount,
                     @Nonnull String subtitleKey, boolean subtitleNamesSkill,
                     @Nonnull Color color, @Nullable String icon,
                     @Nonnull String throttleType, @Nonnull String feedTag) {}

    /**
     * Resolve the {@link BonusDropsAsset.Notify} overrides over the per-kind defaults.
     * With no authored title, a {@code totalCount} above 1 selects the stacked title key
     * and passes the count as its argument; otherwise the singular key is used.
     * An authored subtitle never names the skill.
     */
    @Nonnull
    static BonusNote noteSpec(@Nonnull BonusDropsAsset.Kind kind, int totalCount,
                              @Nullable BonusDropsAsset.Notify n) {
        // Every axis is resolved separately, so a partial override keeps the remaining defaults.
        NoteDefaults d = noteDefaults(kind);
        String op = n == null ? null : n.getTitleKey();
        boolean hasTitle = op != null && !op.isBlank();
        // With no authored title and totalCount 3, the stacked key is used with argument 3; with
        // totalCount 1 or less the singular key takes no argument.
        String title = hasTitle ? op : (totalCount > 1 ? d.stackedTitleKey() : d.titleKey());
        Integer titleCount = (!hasTitle && totalCount > 1) ? totalCount : null;
        String subOp = n == null ? null : n.getSubtitleKey();
        boolean hasSub = subOp != null && !subOp.isBlank();
        String colorOp = n == null ? null : n.getColor();
        Color color = (colorOp != null && !colorOp.isBlank())
                ? decodeOr(colorOp, d.color()) : d.color();
        String iconOp = n == null ? null : n.getIcon();
        String icon = (iconOp == null || iconOp.isBlank()) ? null : iconOp;
        // The feed tag always comes from the luck-drop category; for mob drops it is qualified by
        // "mob_drop", for luck notes the subject is null.
        return new BonusNote(title, titleCount, hasSub ? subOp : d.subtitleKey(),
                hasSub ? false : d.subtitleNamesSkill(), color, icon, d.throttleType(),
                NotificationCategory.LUCK_DROP.feedTag(d.feedSubject()));
    }

    /** Tolerant color decode: a malformed value falls back to {@code fallback}. */
    @Nonnull
    private static Color decodeOr(@Nonnull String hex, @Nonnull Color fallback) {
        try { return Color.decode(hex); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Throttled bonus-drop notification. Accumulates the item count into the throttle,
     * resolves this kind's {@link BonusDropsAsset.Notify} via {@link #noteSpec}, and sends
     * it through {@link MmoNotify}.
     */
    public static void notifyBonus(
            @Nonnull BonusDropsAsset.Kind kind,
            @Nullable SkillComponent skills,
            @Nonnull PlayerRef playerRef,
            @Nullable String skillId,             // names the skill in the default subtitle
            int itemCount,
            @Nullable BonusDropsAsset.Notify note) {
        try {
            // Checked before accumulating so a disabled category doesn't feed the throttle.
            // An absent SkillComponent counts as enabled.
            if (skills != null && !skills.isNotifEnabled(NotificationCategory.LUCK_DROP)) return;

            // The throttle type comes from the per-kind defaults, so luck and mob-drop counts
            // build up separately per player.
            double combined = NotificationThrottle.accumulate(
                    playerRef, noteDefaults(kind).throttleType(), itemCount);
            if (combined < 0) return; // throttled: no note this time
            // The accumulated count is truncated to int; a combined 2.0 therefore selects the
            // stacked title with count 2.
            BonusNote spec = noteSpec(kind, (int) combined, note);

            // Pre-bake the dynamic args into one Message per line.
            Message title = spec.titleCount() == null
                    ? Msg.tr(spec.titleKey()) : Msg.tr(spec.titleKey(), spec.titleCount());
            // The skill is named only for default luck subtitles and only when a skill id is
            // present; otherwise the key is used with no argument.
            Message line2 = (spec.subtitleNamesSkill() && skillId != null)
                    ? Msg.tr(spec.subtitleKey(), Messages.skillNameMsg(skillId))
                    : Msg.tr(spec.subtitleKey());
            title = title.color(spec.color());
            line2 = line2.color(Color.WHITE);

            if (spec.icon() != null) {
                MmoNotify.withIcon(skills, playerRef, NotificationCategory.LUCK_DROP,
                        title, line2, spec.icon(), spec.feedTag());
            } else {
                MmoNotify.send(skills, playerRef, NotificationCategory.LUCK_DROP,
                        title, line2, spec.feedTag());
            }
        } catch (Exception e) { SafeLog.warn("Bonus note error: " + e.getMessage()); }
    }


}
