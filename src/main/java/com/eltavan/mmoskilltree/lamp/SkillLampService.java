package com.eltavan.mmoskilltree.lamp;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.loot.GroundSpillSinks;
import com.eltavan.common.loot.reward.LootRewardKinds;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.classes.ClassService;
import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldRules;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Minting, handing out and rubbing Skill Lamps.
 */
public final class SkillLampService {

    /**
     * Source tag passed to the loot hand-off in give; every lamp handed out goes through it.
     */
    private static final String SOURCE = "mmolamp";

    /** Where a handed-out lamp ended up. */
    public enum Handed {
        /** In the bag. */
        BAG,
        /** Spilled at the player's feet because the bag could not take it. */
        FEET,
        /** Nothing landed; the lamp is gone. */
        LOST
    }

    /**
     * Why a given skill cannot be paid to, before any lamp is spent.
     */
    public enum Block {
        /** At the cap for the player's own effective level. */
        MAX_LEVEL,
        /** XP, or this skill, is disabled in the world this player stands in. */
        WORLD_OFF,
        /** The player's class cannot earn XP in this skill. */
        CLASS_LOCKED
    }

    /**
     * How a rub ended.
     */
    public enum Outcome {
        /** The lamp was spent and every chosen skill was paid. */
        PAID,
        /** The player held no matching Skill Lamp to rub; nothing moved. */
        NO_LAMP,
        /** The wrong number of skills were chosen for this lamp. */
        WRONG_COUNT,
        /** A named skill is not currently choosable from the lamp's pool. */
        NOT_CHOOSABLE,
        /** The player, their skill component, or a valid lamp could not be resolved. */
        NO_PLAYER,
        /**
         * A grant threw after the lamp was spent; the unpaid remainder was handed back as a new lamp.
         */
        STOPPED
    }

    /**
     * Result of rubbing: the {@link Outcome}, and the skills paid, in the order they were chosen.
     * Empty for every refused rub.
     */
    public record Rub(@Nonnull Outcome outcome, @Nonnull List<String> paid) {
        /**
         * List.copyOf makes the paid list unmodifiable and rejects null elements, so a paid list
         * can never hold null.
         */
        public Rub {
            paid = List.copyOf(paid);
        }

        @Nonnull
        static Rub of(@Nonnull Outcome outcome) {
            // Every refused rub carries an empty paid list.
            return new Rub(outcome, List.of());
        }
    }

    private SkillLampService() {
    }

    /** A single Skill Lamp item carrying {@code lamp}. */
    @Nonnull
    public static ItemStack mint(@Nonnull SkillLampMeta lamp) {
        // One lamp per stack. The lamp data travels as item metadata, which is what slotOf reads
        // back to find the lamp again.
        return new ItemStack("Mmo_SkillLamp", 1)
                .withMetadata(SkillLampMeta.KEYED_CODEC, lamp)
                .withMetadata(ItemDisplayMetadata.KEYED_CODEC, new ItemDisplayMetadata(null, description(lamp)));
    }

    /**
     * Its hover text, naming the lamp's pool when the pool has a label.
     */
    @Nonnull
    public static Message description(@Nonnull SkillLampMeta lamp) {
        // A pool without a label uses the shorter message key. Both keys take picks, then amount,
        // as their first two arguments.
        Message pool = lamp.pool().label();
        return pool == null
                ? Msg.tr("lamp.item.description", lamp.getPicks(), lamp.getAmount())
                : Msg.tr("lamp.item.description_from", lamp.getPicks(), lamp.getAmount(), pool);
    }

    /**
     * Put a lamp in the player's bag, spilling it at their feet when the bag cannot hold it.
     */
    @Nonnull
    public static Handed give(@Nonnull Player player, @Nonnull Ref<EntityStore> ref, @Nonnull SkillLampMeta lamp) {
        ItemStack stack = mint(lamp);
        // Without a live subject there is nowhere to hand the lamp, so it is logged and reported
        // LOST.
        Subject who = Subject.of(player);
        if (who == null) {
            SafeLog.warn("A Skill Lamp (" + lamp + ") had no live player to go to, so it is lost");
            return Handed.LOST;
        }
        List<ItemStack> one = List.of(stack);
        // Fit is checked before spilling, because once the hand-off has run the bag no longer
        // shows whether the lamp went to the bag or the feet.
        boolean fits = GroundSpillSinks.pickupFits(ref, ref.getStore(), one);
        // Sums the quantities over every destination the hand-off reports; a total of zero means
        // nothing landed anywhere.
        int landed = 0;
        for (int quantity : LootRewardKinds.handToPlayer(who, SOURCE, SafeLog::warn).build().spill(one).values())
            landed += quantity;
        if (landed <= 0) {
            return Handed.LOST;
        }
        // BAG versus FEET rests on the fit check taken before the spill, not on where the stack
        // was seen to go.
        return fits ? Handed.BAG : Handed.FEET;
    }

    /**
     * Why {@code skill} cannot be paid to, or {@code null} when it can.
     */
    @Nullable
    public static Block blockOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull SkillComponent skills, @Nullable Player player, @Nonnull String skill) {
        // Checks run in this order: world, then class, then cap. The first block found is the one
        // reported, so a capped skill in a disabled world reports WORLD_OFF.
        WorldRules rules = WorldScope.rulesFor(store);
        if (rules.xpDisabled() || rules.isSkillDisabled(skill))
            return Block.WORLD_OFF;
        // A class multiplier of zero or below means no XP can be earned, so the skill is locked
        // rather than capped.
        if (ClassService.getInstance().getXpMultiplier(skills, skill) <= 0.0)
            return Block.CLASS_LOCKED;
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        // The cap can differ per player. The username is passed as null when no PlayerRef
        // resolves.
        int effectiveCap = PermissionUtil.getEffectiveLevelCap(player,
            playerRef == null ? null : playerRef.getUsername(),
            skill, CustomSkillsConfig.getInstance().getMaxLevel(skill));
        // Compares total XP with the XP for the cap level, so a player exactly on that threshold
        // is already blocked.
        if (skills.getXpByName(skill) >= SkillComponent.getXpForLevel(effectiveCap))
            return Block.MAX_LEVEL;
        return null;
    }

    /** The skills in {@code lamp}'s pool that are open to this player right now, in pool order. */
    @Nonnull
    public static List<String> choosable(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                         @Nonnull SkillComponent skills, @Nullable Player player,
                                         @Nonnull SkillLampMeta lamp) {
        List<String> out = new ArrayList<>();
        // Keeps pool order, which matchOf relies on for its first-match rule.
        for (String skill : lamp.pool().available(player))
            if (blockOf(store, ref, skills, player, skill) == null)
                out.add(skill);
        return out;
    }

    /**
     * How many picks this lamp really owes: its pick count capped at what is still choosable.
     */
    public static int required(@Nonnull SkillLampMeta lamp, int choosable) {
        // Capped at what is choosable and floored at zero. For example, a 3-pick lamp with 2 open
        // skills owes 2, and a negative count owes 0.
        return Math.min(lamp.getPicks(), Math.max(0, choosable));
    }

    /**
     * Rub the lamp for {@code chosen} skills, each granted {@link SkillLampMeta#getAmount()} XP.
     *
     * <p>Every chosen id is matched against the skills open now, and the count must equal what the
     * lamp owes. The lamp is taken from the bag before any XP is granted; if a grant throws, the
     * unpaid remainder is handed back as a new lamp and the rub reports {@link Outcome#STOPPED}.
     */
    @Nonnull
    public static Rub rub(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                          @Nonnull SkillLampMeta lamp, @Nonnull List<String> chosen) {
        Player player = store.getComponent(ref, Player.getComponentType());
        SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
            .peekComponent(store, ref, SkillComponent.TYPE);
        if (player == null || skills == null || !lamp.isValid())
            return Rub.of(Outcome.NO_PLAYER);
        // Recomputed at rub time, so a skill that closed after it was offered is refused as
        // NOT_CHOOSABLE.
        List<String> choosable = choosable(store, ref, skills, player, lamp);
        int required = required(lamp, choosable.size());
        // Validate every pick before spending anything.
        Set<String> picked = new LinkedHashSet<>();
        // A single null or unmatched id refuses the whole rub before anything is spent.
        for (String stored : chosen) {
            String match = matchOf(choosable, stored);
            if (match == null)
                return Rub.of(Outcome.NOT_CHOOSABLE);
            // Case and space variants of one id collapse here. For example, chosen [mining,
            // MINING] gives a picked size of 1 against a chosen size of 2, which is WRONG_COUNT.
            picked.add(match);
        }
        // The distinct picks must match exactly what the lamp owes, with no duplicates.
        if (required <= 0 || picked.size() != required || picked.size() != chosen.size())
            return Rub.of(Outcome.WRONG_COUNT);
        // Spend the lamp before any XP is granted.
        if (!takeOne(player, lamp))
            return Rub.of(Outcome.NO_LAMP);
        List<String> paid = new ArrayList<>(picked.size());
        // Iterates the LinkedHashSet, so skills are paid and reported in the order chosen.
        for (String skill : picked) {
            // XP before the grant, to tell whether a throwing grant still changed the skill.
            long before = xpOf(skills, skill);
            try {
                SkillService.addXpByName(store, ref, skills, skill, lamp.getAmount());
            } catch (Throwable t) {
                // A throwing grant counts as paid when the XP moved or was unreadable beforehand.
                // Only an unchanged, readable XP leaves the skill unpaid, which keeps the
                // hand-back from paying it a second time.
                if (before < 0 || xpOf(skills, skill) != before) // changed or unreadable: counted as paid
                    paid.add(skill);
                SafeLog.severe("A Skill Lamp (" + lamp + ") stopped paying at " + skill + " after "
                    + paid.size() + " of " + required + " skill(s)", t);
                // Picks after the failing one are never attempted; handBack returns them as a new
                // lamp.
                return handBack(player, ref, lamp, required, paid);
            }
            paid.add(skill);
        }
        return new Rub(Outcome.PAID, paid);
    }

    /**
     * After a payment that stopped: hand back the unpaid remainder of the lamp. With nothing paid the
     * original lamp comes back whole; otherwise a lamp for only the unpaid picks. When every pick was
     * paid anyway there is nothing to hand back.
     */
    @Nonnull
    private static Rub handBack(@Nonnull Player player, @Nonnull Ref<EntityStore> ref,
                                @Nonnull SkillLampMeta lamp, int required, @Nonnull List<String> paid) {
        // For example, required 3 and paid 1 give a new lamp for 2 picks, with the same amount and
        // skills.
        int unpaid = required - paid.size();
        if (unpaid <= 0)
            return new Rub(Outcome.PAID, paid);
        // With nothing paid, the original meta is reused, so the returned lamp matches the one
        // taken.
        SkillLampMeta back = paid.isEmpty()
            ? lamp : new SkillLampMeta(lamp.getAmount(), unpaid, lamp.getSkills());
        // A failed hand-back is only logged; the rub still reports STOPPED with whatever was paid.
        try { give(player, ref, back); } catch (Throwable t) {
            SafeLog.severe("A Skill Lamp (" + back + ") could not be handed back after a failed rub", t);
        }
        return new Rub(Outcome.STOPPED, paid);
    }

    /** A skill's XP, or -1 when it cannot be read. */
    private static long xpOf(@Nonnull SkillComponent skills, @Nonnull String skill) {
        // The -1 sentinel makes rub count a throwing grant as paid.
        try { return skills.getXpByName(skill); } catch (Throwable t) { return -1; }
    }

    /** Whether the player still holds a lamp matching {@code lamp}. */
    public static boolean holds(@Nonnull Player player, @Nonnull SkillLampMeta lamp) {
        // Any stack with the same numbers counts; a lamp is not tracked by identity.
        return slotOf(PlayerAccess.combinedBackpackStorageHotbar(player), lamp) >= 0;
    }

    /**
     * Remove one matching lamp from the bag.
     */
    private static boolean takeOne(@Nonnull Player player, @Nonnull SkillLampMeta lamp) {
        CombinedItemContainer bag = PlayerAccess.combinedBackpackStorageHotbar(player);
        short slot = slotOf(bag, lamp);
        // Removes a single item even when the slot holds a larger stack.
        return slot >= 0 && bag.removeItemStackFromSlot(slot, 1).succeeded();
    }

    private static short slotOf(@Nullable CombinedItemContainer bag, @Nonnull SkillLampMeta lamp) {
        if (bag == null)
            return -1;
        short capacity = bag.getCapacity();
        // The first slot in container order whose lamp has the same numbers is taken.
        for (short slot = 0; slot < capacity; slot++)
            if (lamp.sameNumbers(SkillLampMeta.of(bag.getItemStack(slot))))
                return slot;
        return -1;
    }

    /** Resolve a stored id against the live choices, insensitive to case and surrounding space. */
    @Nullable
    private static String matchOf(@Nonnull List<String> choosable, @Nullable String stored) {
        if (stored == null)
            return null;
        // Only the stored id is trimmed; pool ids are compared as they stand, and the first match
        // in pool order wins.
        for (String id : choosable)
            if (id.equalsIgnoreCase(stored.trim()))
                return id;
        return null;
    }
}
