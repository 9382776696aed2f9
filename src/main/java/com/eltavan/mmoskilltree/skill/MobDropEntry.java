package com.eltavan.mmoskilltree.skill;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorFormula;
import com.eltavan.common.factor.FactorRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration for a single mob drop entry, including:
 * - Drop pools (each with its own commands)
 * - Notification settings
 *
 * Each pool has its own set of commands that are executed when that pool is selected.
 * This allows different items to trigger different command sets (e.g., a rare drop
 * might trigger additional giveitem commands or special effects).
 *
 * Example:
 * pools: [
 *   {
 *     commands: ["giveitem stone_chunk"],
 *     chance: { base: 100, min: 25, max: 100, perLevel: 1.33, factor: "GATHERING" }
 *   },
 *   {
 *     commands: ["giveitem rare_gem 1", "showto:@a Rare drop!"],
 *     chance: 2
 *   },
 *   {
 *     commands: ["giveitem legendary_sword 1", "showto:@a Legendary drop!"],
 *     chance: 0.5
 *   }
 * ]
 */
public class MobDropEntry {

    private final List<MobDropPool> pools;
    private final boolean disabled;

    public MobDropEntry(
            @Nonnull List<MobDropPool> pools,
            boolean disabled
    ) {
        // A defensive copy; a null list becomes empty despite the Nonnull annotation.
        this.pools = pools != null ? new ArrayList<>(pools) : new ArrayList<>();
        this.disabled = disabled;
    }

    // Getters

    @Nonnull
    public List<MobDropPool> getPools() {
        // A read-only view: callers cannot change the pools, but the entry may still change the
        // list.
        return Collections.unmodifiableList(pools);
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public String toString() {
        return "MobDropEntry{" +
                "pools=" + pools.size() +
                ", disabled=" + disabled +
                '}';
    }

    /**
     * Represents a single drop pool with its own commands.
     * When this pool is selected, all its commands are executed.
     */
    public static class MobDropPool {
        private final List<String> commands;
        /** The drop list this pool sources from; empty when none was given. */
        private final String dropList;
        /** Parsed chance formula as a percent; null means always-drop. */
        @Nullable private final FactorFormula chance;
        @Nullable private final JsonElement authoredChance;
        private final MobDropNotification notification;

        public MobDropPool(
                @Nonnull List<String> commands,
                @Nullable String dropList,
                @Nullable FactorFormula chance,
                @Nullable JsonElement authoredChance,
                @Nullable MobDropNotification notification
        ) {
            this.commands = commands != null ? new ArrayList<>(commands) : new ArrayList<>();
            this.dropList = dropList != null ? dropList : "";
            this.chance = chance;
            this.authoredChance = authoredChance;
            this.notification = notification;
        }

        @Nonnull
        public List<String> getCommands() {
            return Collections.unmodifiableList(commands);
        }

        @Nonnull
        public String getDropList() {
            return dropList;
        }

        /** Null (or empty) means always-drop. */
        @Nullable
        public FactorFormula getChance() {
            return chance;
        }

        /** Drop chance as a fraction in [0,1]: 1.0 without a formula, the formula's percent
         *  otherwise. A throwing formula yields 0.0 ("never"). */
        public double chanceFraction(@Nonnull FactorRegistry factors, @Nonnull FactorContext ctx) {
            // No formula, or an empty one, means the pool always drops.
            if (chance == null || chance.isEmpty()) return 1.0;
            try {
                // The formula yields a percent; it is divided by 100 and clamped, so 150 gives 1.0
                // and -5 gives 0.0.
                return Math.max(0.0, Math.min(1.0, chance.evaluate(factors, ctx) / 100.0));
            } catch (Throwable t) {
                // Catching Throwable keeps one bad expression from failing the other pools of the
                // same entry.
                return 0.0;   // per-pool guard: a throwing expression never drops
            }
        }

        /** The authored chance as given; null means always-drop. */
        @Nullable
        public JsonElement getAuthoredChance() {
            return authoredChance;
        }

        /** @return notification settings, or null for default */
        @Nullable
        public MobDropNotification getNotification() {
            return notification;
        }

        @Override
        public String toString() {
            return "MobDropPool{" +
                    "commands=" + commands.size() +
                    ", chance=" + (authoredChance == null ? "always" : (Object) authoredChance) +
                    '}';
        }

        public static PoolBuilder builder() {
            return new PoolBuilder();
        }

        /** Builder for constructing MobDropPool instances programmatically. */
        public static class PoolBuilder {
            private List<String> commands = new ArrayList<>();
            private String dropList = "";
            private FactorFormula chance;
            private JsonElement authoredChance;
            private MobDropNotification notification;

            private PoolBuilder() {}

            public PoolBuilder commands(@Nonnull List<String> commands) {
                this.commands = new ArrayList<>(commands);
                return this;
            }

            public PoolBuilder addCommand(@Nonnull String command) {
                this.commands.add(command);
                return this;
            }

            /** Drop list this pool sources from; null becomes empty. */
            public PoolBuilder dropList(@Nullable String dropList) {
                this.dropList = dropList != null ? dropList : "";
                return this;
            }

            /** Convenience: constant drop chance as a fraction in [0,1]; 1 or more means always-drop. */
            public PoolBuilder chance(double chance) {
                // The clamp runs before storing, so the authored form records the clamped value:
                // 2.5 is stored as 1.0.
                double clamped = Math.max(0.0, Math.min(1.0, chance));
                this.authoredChance = new JsonPrimitive(clamped);
                // A chance of 1 or more becomes a null formula (always-drop). Below that it
                // becomes a percent formula, e.g. 0.02 becomes 2.0.
                this.chance = clamped >= 1.0 ? null
                    : FactorFormula.of(clamped * 100.0, null, null);
                return this;
            }

            /** Pre-parsed chance formula + its authored form. A null {@code formula} means always-drop. */
            public PoolBuilder chance(@Nullable FactorFormula formula, @Nullable JsonElement authored) {
                this.chance = formula;
                this.authoredChance = authored;
                return this;
            }

            public PoolBuilder notification(@Nullable MobDropNotification notification) {
                this.notification = notification;
                return this;
            }

            public MobDropPool build() {
                // The builder's command list is passed along and copied by the constructor, so
                // reusing the builder does not change pools already built.
                return new MobDropPool(commands, dropList, chance, authoredChance, notification);
            }
        }
    }

    /**
     * Notification settings for mob drops.
     * All text uses i18n keys for localization.
     *
     * Example JSON:
     * "notification": {
     * "enabled": true,
     * "color": "#ffaa00",
     * "icon": "Fish_Rainbow_Trout",
     * "primaryKey": "notify.msg.reward_items",
     * "secondaryKey": "mob.notify.drop.secondary"
     * }
     */
    public static class MobDropNotification {
        private final boolean enabled;
        private final String color;
        private final String icon;
        private final String primaryKey;
        private final String secondaryKey;

        public MobDropNotification(
                boolean enabled,
                @Nullable String color,
                @Nullable String icon,
                @Nullable String primaryKey,
                @Nullable String secondaryKey
        ) {
            this.enabled = enabled;
            // A null color falls back to gold; the other null texts fall back to the empty string,
            // so the getters never return null.
            this.color = color != null ? color : "#ffaa00";  // Default gold color
            this.icon = icon != null ? icon : "";
            this.primaryKey = primaryKey != null ? primaryKey : "";
            this.secondaryKey = secondaryKey != null ? secondaryKey : "";
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Nonnull
        public String getColor() {
            return color;
        }

        @Nonnull
        public String getIcon() {
            return icon;
        }

        @Nonnull
        public String getPrimaryKey() {
            return primaryKey;
        }

        @Nonnull
        public String getSecondaryKey() {
            return secondaryKey;
        }
    }
}
