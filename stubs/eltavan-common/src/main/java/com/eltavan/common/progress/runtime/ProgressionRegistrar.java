// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorRegistry;
import com.eltavan.common.quest.asset.QuestAxisRow;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The hooks one owner plug-in hands the shared runtime. Every setter replaces that hook for this owner and returns
 * the registrar for chaining; the runtime reads the hooks of all owners (the first owner that set a hook wins,
 * except moment listeners, which all run).
 */
public final class ProgressionRegistrar {

    /** Whether the subject holds at least {@code min} of an item. */
    @FunctionalInterface
    public interface Possession {
        boolean test(@Nonnull Subject subject, @Nonnull String itemId, int min);
    }

    /** Takes up to {@code max} of an item from the subject, returning the units taken. */
    @FunctionalInterface
    public interface Inventory {
        int take(@Nonnull Subject subject, @Nonnull String itemId, int max);
    }

    /** The qualifier a kill carries (a rarity, a tier), or null. */
    @FunctionalInterface
    public interface KillQualifier {
        @Nullable
        String qualify(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> victimRef);
    }

    private final String owner;
    private volatile FactorRegistry factors;
    private volatile ProgressionIconSource iconSource;
    private volatile Function<Subject, FactorContext> questFactorContext;
    private volatile Function<Subject, FactorContext> achievementFactorContext;
    private volatile Possession questPossession;
    private volatile Inventory questInventory;
    private volatile BiConsumer<Subject, String> rewardRetryQueue;
    private volatile Consumer<String> warn;
    private volatile int maxTrackedQuests;
    private volatile IntSupplier maxActiveQuests;
    private volatile int maxPinnedAchievements;
    private volatile ProgressionSubjectSource subjects;
    private volatile ProgressionCallScope questScope;
    private volatile ProgressionCallScope achievementScope;
    private volatile ProgressionSystemGate systemGate;
    private volatile MomentListener momentListener;
    private volatile KillAttribution killAttribution;
    private volatile KillQualifier killQualifier;
    private volatile UnaryOperator<String> questCompletionQualifier;

    ProgressionRegistrar(@Nonnull String owner) {
        this.owner = owner;
    }

    @Nonnull public String owner() { return owner; }

    public ProgressionRegistrar factors(@Nullable FactorRegistry v) { factors = v; return this; }
    public ProgressionRegistrar iconSource(@Nullable ProgressionIconSource v) { iconSource = v; return this; }
    public ProgressionRegistrar questFactorContext(@Nullable Function<Subject, FactorContext> v) { questFactorContext = v; return this; }
    public ProgressionRegistrar achievementFactorContext(@Nullable Function<Subject, FactorContext> v) { achievementFactorContext = v; return this; }
    public ProgressionRegistrar questPossession(@Nullable Possession v) { questPossession = v; return this; }
    public ProgressionRegistrar questInventory(@Nullable Inventory v) { questInventory = v; return this; }
    public ProgressionRegistrar rewardRetryQueue(@Nullable BiConsumer<Subject, String> v) { rewardRetryQueue = v; return this; }
    public ProgressionRegistrar warn(@Nullable Consumer<String> v) { warn = v; return this; }
    public ProgressionRegistrar maxTrackedQuests(int v) { maxTrackedQuests = v; return this; }
    public ProgressionRegistrar maxActiveQuests(@Nullable IntSupplier v) { maxActiveQuests = v; return this; }
    public ProgressionRegistrar maxPinnedAchievements(int v) { maxPinnedAchievements = v; return this; }
    public ProgressionRegistrar subjects(@Nullable ProgressionSubjectSource v) { subjects = v; return this; }
    public ProgressionRegistrar questScope(@Nullable ProgressionCallScope v) { questScope = v; return this; }
    public ProgressionRegistrar achievementScope(@Nullable ProgressionCallScope v) { achievementScope = v; return this; }
    public ProgressionRegistrar systemGate(@Nullable ProgressionSystemGate v) { systemGate = v; return this; }
    public ProgressionRegistrar momentListener(@Nullable MomentListener v) { momentListener = v; return this; }
    public ProgressionRegistrar killAttribution(@Nullable KillAttribution v) { killAttribution = v; return this; }
    public ProgressionRegistrar killQualifier(@Nullable KillQualifier v) { killQualifier = v; return this; }
    public ProgressionRegistrar questCompletionQualifier(@Nullable UnaryOperator<String> v) { questCompletionQualifier = v; return this; }

    /** Registers a quest generator axis ({@code ForEach.Source}) under this owner into the shared axis registry. */
    public ProgressionRegistrar questAxis(@Nonnull String source,
                                          @Nonnull Function<Map<String, String>, List<QuestAxisRow>> rows) {
        ProgressionRuntime.questAxes().register(source, rows);
        return this;
    }

    // ------------------------------------------------------------------ reads (runtime side)

    @Nullable FactorRegistry factors() { return factors; }
    @Nullable ProgressionIconSource iconSource() { return iconSource; }
    @Nullable Function<Subject, FactorContext> questFactorContext() { return questFactorContext; }
    @Nullable Function<Subject, FactorContext> achievementFactorContext() { return achievementFactorContext; }
    @Nullable Possession questPossession() { return questPossession; }
    @Nullable Inventory questInventory() { return questInventory; }
    @Nullable BiConsumer<Subject, String> rewardRetryQueue() { return rewardRetryQueue; }
    @Nullable Consumer<String> warn() { return warn; }
    int maxTrackedQuests() { return maxTrackedQuests; }
    @Nullable IntSupplier maxActiveQuests() { return maxActiveQuests; }
    int maxPinnedAchievements() { return maxPinnedAchievements; }
    @Nullable ProgressionSubjectSource subjects() { return subjects; }
    @Nullable ProgressionCallScope questScope() { return questScope; }
    @Nullable ProgressionCallScope achievementScope() { return achievementScope; }
    @Nullable ProgressionSystemGate systemGate() { return systemGate; }
    @Nullable MomentListener momentListener() { return momentListener; }
    @Nullable KillAttribution killAttribution() { return killAttribution; }
    @Nullable KillQualifier killQualifier() { return killQualifier; }
    @Nullable UnaryOperator<String> questCompletionQualifier() { return questCompletionQualifier; }
}
