// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot;

import com.eltavan.common.command.CommandRunner;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.runtime.ProgressionGates;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Rolls loot: resolves a loot block to its rolls, draws each roll and hands over what fired. */
public final class LootEngine {

    private static final Logger LOG = Logger.getLogger(LootEngine.class.getName());

    /** A name standing for the harvested item in an item grant. */
    public static final String HARVEST = "@harvest";

    private LootEngine() {}

    /**
     * A loot block with its shared tables expanded.
     *
     * @param rolls   every roll to draw
     * @param missing table ids that did not resolve
     */
    public record Resolved(@Nonnull List<Roll> rolls, @Nonnull List<String> missing) {
        public Resolved {
            rolls = List.copyOf(rolls);
            missing = List.copyOf(missing);
        }
    }

    /** What a pass handed over. */
    public static final class Result {
        private final Map<String, Integer> items;
        private final List<String> dropLists;
        private final List<String> commands;
        private final List<RewardSpec> rewards;
        private final List<String> cues;

        Result(@Nonnull Map<String, Integer> items, @Nonnull List<String> dropLists, @Nonnull List<String> commands,
               @Nonnull List<RewardSpec> rewards, @Nonnull List<String> cues) {
            this.items = Collections.unmodifiableMap(items);
            this.dropLists = List.copyOf(dropLists);
            this.commands = List.copyOf(commands);
            this.rewards = List.copyOf(rewards);
            this.cues = List.copyOf(cues);
        }

        /** Item quantities that landed, by item id. */
        @Nonnull public Map<String, Integer> getItems() { return items; }

        @Nonnull public List<String> getDropLists() { return dropLists; }

        /** Commands that were dispatched. */
        @Nonnull public List<String> getCommands() { return commands; }

        /** Rewards that were delivered. */
        @Nonnull public List<RewardSpec> getRewards() { return rewards; }

        /** Cues of the rolls that fired. */
        @Nonnull public List<String> getCues() { return cues; }

        public boolean anyGranted() {
            return !items.isEmpty() || !dropLists.isEmpty() || !commands.isEmpty() || !rewards.isEmpty();
        }
    }

    /** Expands the block's shared tables (recursively, each once) and gathers every roll. */
    @Nonnull
    public static Resolved resolve(@Nonnull LootRef loot) {
        List<Roll> rolls = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        expand(loot, LootableAsset.tables(), new ArrayList<>(), rolls, missing);
        return new Resolved(rolls, missing);
    }

    private static void expand(@Nonnull LootRef loot, @Nonnull Map<String, LootableAsset> tables,
                               @Nonnull List<String> seen, @Nonnull List<Roll> rolls, @Nonnull List<String> missing) {
        rolls.addAll(loot.rolls());
        for (String id : loot.lootables()) {
            String key = id.toLowerCase(Locale.ROOT);
            if (seen.contains(key)) continue;
            seen.add(key);
            LootableAsset table = tables.get(key);
            if (table == null) missing.add(id);
            else expand(table.loot(), tables, seen, rolls, missing);
        }
    }

    /**
     * Draws every roll: a roll fires when the subject passes its Requires and a draw lands under its chance.
     * Items go to {@code sink}; commands are substituted and dispatched; rewards are granted. Native drop lists are
     * the server's to roll: the stand-in reports them and lists them in the result.
     */
    @Nonnull
    public static Result run(@Nonnull Resolved resolved, @Nonnull FactorLookup factors, @Nonnull DoubleSupplier rng,
                             @Nullable ItemStack harvest, @Nonnull Subject subject,
                             @Nullable CommandRunner.Dispatcher commands, @Nullable Map<String, String> placeholders,
                             @Nonnull GroundSpillSinks.Sink sink, @Nonnull String sourceId,
                             @Nonnull Consumer<String> warn) {
        List<ItemStack> stacks = new ArrayList<>();
        List<String> dropLists = new ArrayList<>();
        List<String> ran = new ArrayList<>();
        List<RewardSpec> paid = new ArrayList<>();
        List<String> cues = new ArrayList<>();
        for (Roll roll : resolved.rolls()) {
            if (roll.requires() != null && !ProgressionGates.evaluator().passes(subject, roll.requires())) continue;
            for (int t = 0; t < roll.times(); t++) {
                double percent = roll.chance() == null ? 100.0 : factors.percent(roll.chance());
                if (rng.getAsDouble() * 100.0 >= percent) continue;
                LootGrants g = roll.grants();
                for (LootGrants.Item item : g.items()) {
                    String id = HARVEST.equals(item.item()) && harvest != null ? harvest.getItemId() : item.item();
                    int count = item.min() + (int) Math.floor(rng.getAsDouble() * (item.max() - item.min() + 1));
                    if (id != null && !id.isBlank() && count > 0) stacks.add(new ItemStack(id, count));
                }
                dropLists.addAll(g.dropLists());
                for (String command : g.commands()) {
                    String line = CommandRunner.substitute(command, placeholders);
                    boolean ok = commands != null ? commands.dispatch(line) : CommandRunner.run(line, null, warn);
                    if (ok) ran.add(line);
                    else warn.accept(sourceId + ": loot command failed: " + line);
                }
                if (!g.rewards().isEmpty()) {
                    paid.addAll(RewardGrants.grantAll(g.rewards(), subject, sourceId, RewardKinds.shared(),
                            subject.playerRef() != null, null, warn).delivered());
                }
                if (roll.cue() != null && !roll.cue().isBlank()) cues.add(roll.cue());
            }
        }
        for (String id : dropLists) LOG.info(sourceId + ": native drop list '" + id + "' rolled for " + subject.name());
        Map<String, Integer> landed = stacks.isEmpty() ? new LinkedHashMap<>() : sink.spill(stacks);
        return new Result(landed, dropLists, ran, paid, cues);
    }
}
